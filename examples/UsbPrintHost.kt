/*
 * Host lines of the USB receipt printer plugin and the RF reader library:
 *   receipt N [json]  printText of N bytes (0, 1, … 255, 0, …) with the json's other arguments
 *   chunks SERIAL     sizes of the bulk transfers the app wrote to that device, then clears them
 *   rf SECTOR BLOCK KEY DATA [NEW_KEY]
 *                     runs Longfly_RF through its calls, printing each return code: LoadPSW with
 *                     KEY, ReadBlock and WriteBlock of DATA (16 bytes) at SECTOR and BLOCK, and
 *                     ModifyPSW to NEW_KEY when given; keys and data in hex, DATA - for none
 *   mac               prints Lf_GetMac.Lf_GetMacInfo(context)
 */
package sipo.start

import com.example.longfly_sdk_rf.Longfly_RF
import com.zensavik.Lf_GetMac
import org.robolectric.RuntimeEnvironment

object UsbPrintHost {
    val lines: Map<String, (List<String>) -> Unit> = mapOf(
        "receipt" to { args ->
            val json = Dart.parse(args.drop(1).joinToString(" ")) as? Map<*, *> ?: emptyMap<Any, Any>()
            println(Dart.call("flutter_thermal_printer", "printText", json + ("bytes" to List(args[0].toInt()) { it % 256 }), 8000))
        },
        "chunks" to { args ->
            val device = Usb.devices.getValue(args[0])
            println("chunks ${args[0]} ${device.sent.filter { it.kind == "bulk" }.map { it.bytes.size }}")
            device.sent.clear()
        },
        "rf" to { args ->
            val (sector, block) = args[0].toInt() to args[1].toInt()
            val rf = Longfly_RF(RuntimeEnvironment.getApplication())
            val open = rf.OpenDev()
            println("OpenDev $open")
            if (open == 0) {
                val uid = ByteArray(6)
                val read = ByteArray(16)
                println("SerchCard ${rf.SerchCard()}")
                println("SerchCard_Ex ${rf.SerchCard_Ex(uid)} uid=${hex(uid)}")
                println("LoadPSW ${rf.LoadPSW(0, sector, unhex(args[2]))}")
                println("ReadBlock ${rf.ReadBlock(sector, block, read)} block=${hex(read)}")
                println("WriteBlock ${rf.WriteBlock(sector, block, args[3].takeIf { it != "-" }?.let(::unhex))}")
                args.getOrNull(4)?.let { println("ModifyPSW ${rf.ModifyPSW(sector, unhex(it))}") }
                println("Buzzer ${rf.Buzzer()}")
                println("CloseDev ${rf.CloseDev()}")
            }
        },
        "mac" to { _ -> println("Lf_GetMacInfo ${Lf_GetMac.Lf_GetMacInfo(RuntimeEnvironment.getApplication())}") },
    )
}
