/*
 * Robolectric tests send PRINT_BROTHER on the scale channel with a PNG and a copy count, to a
 * local listener on port 9100 that keeps each connection's bytes as a job. Each copy becomes its
 * own job: a P4 raw bitmap header, then rows of 1-bit pixels packed 8 to a byte with 1 for black.
 * The 100x50 image is scaled to the 696-dot width, giving 696x348 and 87 bytes per row.
 */
package com.renvelia.sipo

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.PrintingHost

// PRINT_BROTHER on the scale channel, to a loopback network printer on port 9100.
@RunWith(RobolectricTestRunner::class)
class BrotherPrintTest {
    @Before fun launch() { Dart.launch() }

    // 100x50, left half black: fitted to the 696-dot label it is 696x348.
    private fun print(ip: String): Any? {
        val image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        image.setPixels(IntArray(50 * 50) { Color.BLACK }, 0, 50, 0, 0, 50, 50)
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val args = mapOf("ip" to ip, "image" to png, "count" to 2, "paperType" to "redBlack")
        return Dart.call("com.outlogics.dev/scale", "PRINT_BROTHER", args).value
    }

    @Test fun sendsEachCopyAsARasterJob() {
        PrintingHost.Listener(9100).use { printer ->
            assertEquals("ERROR_NONE", print("127.0.0.1"))
            val until = System.currentTimeMillis() + 2000
            // Both copies may arrive after the call returns, so this polls for up to 2 s.
            while (printer.jobs.size < 2 && System.currentTimeMillis() < until) Thread.sleep(20)
            assertEquals(2, printer.jobs.size)
            for (job in printer.jobs) {
                val head = "P4\n696 348\n".toByteArray()
                assertEquals(String(head), String(job, 0, head.size))
                assertEquals(head.size + 87 * 348, job.size)
                // The first byte covers pixels 0 to 7 of the black left half, so all 8 bits are
                // set.
                assertEquals(0xff, job[head.size].toInt() and 0xff)
                // Byte 86 covers pixels 688 to 695 in the white right half.
                assertEquals(0, job[head.size + 86].toInt())
            }
        }
    }

    @Test fun answersErrors() {
        // No listener runs in this test, so the loopback connection fails.
        assertEquals("ERROR_COMMUNICATION_ERROR", print("127.0.0.1"))
        assertEquals("Invalid IP Address", print(""))
    }
}
