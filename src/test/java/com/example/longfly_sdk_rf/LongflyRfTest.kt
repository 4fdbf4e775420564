/* The RF card reader library over HID with a played reader, its reply rules, the serial quiet period, and the MAC lookup. */
package com.example.longfly_sdk_rf

import com.zensavik.Lf_GetMac
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sipo.start.Dart
import sipo.start.FakeUsb
import sipo.start.Usb
import sipo.start.hex
import sipo.start.unhex
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LongflyRfTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A reply frame: the body, then the 16-bit byte sum. */
    private fun frame(body: String) = unhex(body).let { it + byteArrayOf((it.sumOf { b -> b.toInt() and 0xff } shr 8).toByte(), it.sumOf { b -> b.toInt() and 0xff }.toByte()) }

    /** The played HID reader answers each command: a stale report, then report 01 with the frame. */
    private fun reader(vararg frames: ByteArray): FakeUsb = Usb.attach("RF1", 0x0416, 0x7012, listOf(Usb.iface(3, 0, 0, Usb.ep(0x81, 3), Usb.ep(0x01, 3)))).apply {
        frames.forEach { control(ByteArray(0)); control(byteArrayOf(1) + it) }
    }

    @Before
    fun reset() = Usb.reset()

    @Test
    fun runsOverHid() {
        val block = "303132333435363738393a3b3c3d3e3f"
        val device = reader(frame("4f4b8009001a2b3c4d"), frame("4f4b8009001a2b3c4d"), frame("4f4b840500"),
            frame("4f4b9114$block"), frame("4f4b920500"), frame("4f4b870500"))
        val rf = Longfly_RF(app)
        val uid = ByteArray(6)
        val read = ByteArray(16)
        assertEquals(0, rf.OpenDev())
        assertEquals(0, rf.SerchCard())
        assertEquals(0, rf.SerchCard_Ex(uid))
        assertEquals("151a2b3c4d39", hex(uid))
        assertEquals(0, rf.LoadPSW(0, 1, unhex("ffffffffffff")))
        assertEquals(0, rf.ReadBlock(1, 4, read))
        assertEquals(block, hex(read))
        assertEquals(0, rf.WriteBlock(1, 4, unhex(block)))
        assertEquals(0, rf.Buzzer())
        assertEquals(1, rf.CloseDev())
        val reports = device.sent.filter { it.requestType == 0x21 }.map { hex(it.bytes) }
        assertEquals(listOf("01071b1080000500b0", "01091b10910007010400c8"), listOf(reports[0], reports[3]))
    }

    @Test
    fun readerRules() {
        assertEquals(-1, Longfly_RF(app).OpenDev())
        // The serial class beeps without an open port, as with no reader at all.
        assertEquals(0, Longfly_RF(app).Buzzer())
        reader(frame("4f4b840500").also { it[it.size - 1]++ }, frame("4552840512"))
        val rf = Longfly_RF(app)
        assertEquals(-2, rf.LoadPSW(0, 1, ByteArray(6)))
        assertEquals(0x12, rf.LoadPSW(0, 1, ByteArray(6)))
        assertEquals(-4, rf.WriteBlock(1, 4, null))
    }

    @Test
    fun serialReplyInChunksIsReadWhole() {
        val com = Longfly_RF_Com(app)
        val reply = frame("4f4b840500")
        val chunks = listOf(0..1, 2..3, 4..4, 5..5, 6..6).map { range -> range.map { reply[it] } }
        val sent = CountDownLatch(1)
        // Once the frame is sent, the reader answers in chunks 10 ms apart over 40 ms.
        thread {
            sent.await()
            for (chunk in chunks) {
                com.myLock.lock()
                try { com.queue.addAll(chunk) } finally { com.myLock.unlock() }
                Thread.sleep(10)
            }
        }
        com.g_bComOpenFlg = true
        com.mOutputStream = object : OutputStream() {
            override fun write(b: Int) = sent.countDown()
        }
        // Robolectric's clock runs only while the main looper is idled, as the Dart side does.
        var status: Int? = null
        thread { status = com.LoadPSW(0, 1, ByteArray(6)) }
        Dart.waitFor(2000) { status != null }
        assertEquals(0, status)
    }

    @Test
    fun looksUpTheMac() {
        assertTrue(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(Lf_GetMac.Lf_GetMacInfo(app)))
    }
}
