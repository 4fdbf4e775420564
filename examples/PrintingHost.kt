package sipo.start

import android.graphics.Bitmap
import com.galvedex.print.n.a
import com.galvedex.printerlib.util.BarcodeEncoder
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/** Host lines of the printing group: a loopback network printer, the barcode and PT settings examples. */
object PrintingHost {
    /** A network printer on 127.0.0.1:port; each connection's bytes are one job. */
    class Listener(val port: Int) : Closeable {
        val jobs: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

        init {
            thread(isDaemon = true) {
                while (true) jobs.add((runCatching { server.accept() }.getOrNull() ?: break).use { it.getInputStream().readBytes() })
            }
        }

        override fun close() = server.close()
    }

    private val listeners = mutableMapOf<Int, Listener>()

    /** "P4 W H" of a raster job, its size and its dark dots. */
    fun describe(job: ByteArray): String {
        val head = String(job, 0, minOf(job.size, 20)).split('\n').take(2)
        val dark = job.drop(head.sumOf { it.length + 1 }).sumOf { Integer.bitCount(it.toInt() and 0xff) }
        return "${head.joinToString(" ")}, ${job.size} bytes, $dark dark dots"
    }

    private fun png(bitmap: Bitmap, name: String) {
        File("target").mkdirs()
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("barcode wrote target/$name ${bitmap.width}x${bitmap.height}")
    }

    val lines: Map<String, (List<String>) -> Unit> = mapOf(
        // tcp listen PORT | tcp show: prints each job received since the last show
        "tcp" to { args ->
            if (args[0] == "listen") {
                listeners.getOrPut(args[1].toInt()) { Listener(args[1].toInt()) }
                println("tcp listening on 127.0.0.1:${args[1]}")
            } else {
                Thread.sleep(300)
                for (l in listeners.values) synchronized(l.jobs) {
                    println("tcp ${l.port}: ${l.jobs.size} jobs")
                    l.jobs.forEachIndexed { i, job -> println("  job ${i + 1}: ${describe(job)}") }
                    l.jobs.clear()
                }
            }
        },
        // barcode: a QR code (Create2DCode) and a CODE_128 barcode (encodeBitmap) as PNG files
        "barcode" to { _ ->
            png(BarcodeEncoder.Create2DCode("sipo label 0001", 240, 240), "qr.png")
            png(BarcodeEncoder().encodeBitmap("SIPO-000123", a.CODE_128, 400, 120), "code128.png")
        },
        // ptsettings: defaults, a model with Fast quality, a copy to another model
        "ptsettings" to { _ ->
            val e550 = PTPrintSettings(PrinterModel.PT_E550W)
            println("ptsettings PT_E550W: ${e550.printQuality} ${e550.scaleMode} ${e550.labelSize} copies=${e550.numCopies} threshold=${e550.halftoneThreshold}")
            val p900 = PTPrintSettings(PrinterModel.PT_P900W).apply { numCopies = 3; isAutoCut = true }
            println("ptsettings PT_P900W: ${p900.printQuality} copies=${p900.numCopies} autoCut=${p900.isAutoCut}")
            val copy = p900.copyPrintSettings(PrinterModel.PT_P750W)
            println("ptsettings copy to ${copy.printerModel}: ${copy.printQuality} copies=${copy.numCopies} autoCut=${copy.isAutoCut}")
        },
    )
}
