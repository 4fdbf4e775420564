/*
 * Host lines of the SUNMI and iMin terminal stand-ins:
 *   sunmi scale NET TARE STATUS  the SUNMI scale service reports a reading (grams; status "stable", …)
 *   sunmi tares                  prints the tare commands the scale service got
 *   sunmi printed                prints and clears the bytes and drawer pulses the printer service got
 *   imin kicks                   prints and clears the iMin drawer kicks
 *   imin fault [MESSAGE]         later iMin drawer kicks fail with MESSAGE (none: they work again)
 * The SUNMI services are put on the terminal (the package manager and the binding) when this
 * object is first used; tests call install() for each new application.
 */
package sipo.start

import android.content.ComponentName
import android.content.Intent
import com.galvedex.library.IminSDKManager
import com.sunmi.devices.PrinterService
import com.sunmi.devices.ScaleService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TerminalHost {
    val scale = ScaleService()
    val printer = PrinterService()

    init {
        install()
    }

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        for (service in listOf(scale, printer)) {
            val name = ComponentName("com.sunmi.devices", service.javaClass.name)
            shadowOf(app.packageManager).addServiceIfNotPresent(name)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, service)
        }
    }

    val lines: Map<String, (List<String>) -> Unit> = mapOf(
        "sunmi" to { args ->
            when (args[0]) {
                "scale" -> scale.report(args[1].toInt(), args[2].toInt(), args[3])
                "tares" -> println("sunmi tares ${scale.tares}")
                "printed" -> printer.take().let { (bytes, pulses) -> println("sunmi printed hex:${hex(bytes)} drawer pulses $pulses") }
            }
        },
        "imin" to { args ->
            when (args[0]) {
                "kicks" -> println("imin kicks ${IminSDKManager.kicks}").also { IminSDKManager.kicks = 0 }
                "fault" -> IminSDKManager.fault = args.drop(1).joinToString(" ").ifEmpty { null }
            }
        },
    )
}
