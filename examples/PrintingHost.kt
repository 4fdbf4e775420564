/*
 * Host lines of the printing group: a loopback network printer, the barcode and PT settings examples.
 *   tcp listen PORT | tcp show
 *   barcode FORMAT WIDTH HEIGHT FILE TEXT…  QR_CODE through Create2DCode, another format through
 *                                           encodeBitmap; the PNG is written to FILE
 *   ptsettings MODEL [COPIES] [QUALITY] [COPY_TO_MODEL]
 * What the library refuses is printed as "refused".
 */
package sipo.start

import android.graphics.Bitmap
import com.galvedex.printerlib.util.BarcodeEncoder
import com.google.zxing.BarcodeFormat
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import com.obvovan.sdk.lmprinter.setting.PrintImageSettings.PrintQuality
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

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

    private fun png(bitmap: Bitmap, path: String) {
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("barcode wrote $path ${bitmap.width}x${bitmap.height}")
    }

    private fun show(s: PTPrintSettings) =
        "${s.printerModel}: ${s.printQuality} ${s.scaleMode} ${s.labelSize} copies=${s.numCopies} threshold=${s.halftoneThreshold}"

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
        "barcode" to { args ->
            val (width, height) = args[1].toInt() to args[2].toInt()
            val text = args.drop(4).joinToString(" ")
            try {
                val bitmap = if (args[0] == "QR_CODE") BarcodeEncoder.Create2DCode(text, width, height)
                else BarcodeEncoder().encodeBitmap(text, BarcodeFormat.valueOf(args[0]), width, height)
                if (bitmap == null) println("barcode refused: no bitmap") else png(bitmap, args[3])
            } catch (error: Exception) {
                println("barcode refused: $error")
            }
        },
        "ptsettings" to { args ->
            try {
                val settings = PTPrintSettings(PrinterModel.valueOf(args[0]))
                args.getOrNull(1)?.let { settings.numCopies = it.toInt() }
                args.getOrNull(2)?.let { settings.printQuality = PrintQuality.valueOf(it) }
                println("ptsettings ${show(settings)}")
                args.getOrNull(3)?.let { println("ptsettings copy ${show(settings.copyPrintSettings(PrinterModel.valueOf(it)))}") }
            } catch (error: IllegalArgumentException) {
                println("ptsettings refused: $error")
            }
        },
    )
}
