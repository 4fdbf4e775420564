/*
 * A0 USB scale through MainActivity's com.outlogics.dev/scale channel, and Longfly_Scale's
 * frame parsing and return codes, with a CH34x device played by the start's USB side.
 */
package com.renvelia.sipo

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import cn.wch.ch34xuartdriver.CH34xUARTDriver
import com.zensavik.Longfly_Scale
import com.zensavik.Scale_USB_LoadDrv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sipo.start.A0Host
import sipo.start.Dart
import sipo.start.Usb

@RunWith(RobolectricTestRunner::class)
class A0ScaleTest {
    private val scaleChannel = "com.outlogics.dev/scale"

    @After
    fun tearDown() = Usb.reset()

    /**
     * Scale frames end in CR LF.
     */
    private fun frame(text: String) = "$text\r\n".toByteArray()

    @Test
    fun readsTaresAndClosesThroughTheScaleChannel() {
        val device = Usb.attach("A0", 0x1A86, 0x7523)
        Dart.launch()
        val events = Dart.listen("scaleReadEvent")
        // Start answers true once the adapter has been set up with the four control transfers
        // checked below.
        assertEquals(true, Dart.call(scaleChannel, "startA0Scale").value)
        // init, baud divisor 0xB282 (9600), line control 0xC3 (8N1), modem control
        assertEquals(listOf(0xA1, 0x9A, 0x9A, 0xA4), device.sent.map { it.request })
        // The divisor and line control are carried in the index field of their transfers.
        assertEquals(0xB282, device.sent[1].index)
        assertEquals(0xC3, device.sent[2].index)
        // The setup transfers are cleared so that sentBytes below holds only the tare commands.
        device.sent.clear()

        device.send(frame("W+001250,000000,01,030"))
        // The event carries the net weight of the frame, 1250.
        assertEquals(listOf(1250), events.await(1))
        Dart.call(scaleChannel, "TARE")
        // The last frame's tare field was zero, so TARE sends "T".
        assertEquals("T\r\n", String(device.sentBytes()))
        device.sent.clear()
        device.send(frame("W+000000,001250,01,030"))
        // Waiting for the second event makes sure its tare of 1250 is parsed before TARE is asked
        // again.
        events.await(2)
        Dart.call(scaleChannel, "TARE")
        // With a nonzero tare, the same TARE call sends "C" instead.
        assertEquals("C\r\n", String(device.sentBytes()))

        assertEquals(true, Dart.call(scaleChannel, "restartA0Scale").value)
        assertEquals(true, Dart.call(scaleChannel, "disconnectA0Scale").value)
        assertTrue(device.closed)
    }

    @Test
    fun anUnpluggedAdapterEndsTheSessionUntilItIsBack() {
        Usb.attach("A0", 0x1A86, 0x7523)
        Dart.launch()
        val events = Dart.listen("scaleReadEvent")
        assertEquals(true, Dart.call(scaleChannel, "startA0Scale").value)
        // The reader is found by its thread name; single fails if no reader is running or if more
        // than one is.
        val reader = Thread.getAllStackTraces().keys.single { it.name == "Longfly_Scale" && it.isAlive }
        Usb.detach("A0")
        Dart.waitFor(2000) { !reader.isAlive }
        assertFalse(reader.isAlive)
        // The session has ended and the device is gone, so a new start cannot find it.
        assertEquals("A0_SCALE_NOT_FOUND", Dart.call(scaleChannel, "startA0Scale").code)

        val device = Usb.attach("A0", 0x1A86, 0x7523)
        assertEquals(true, Dart.call(scaleChannel, "startA0Scale").value)
        device.send(frame("W+000300,000000,01,030"))
        // After the adapter comes back, start works again and new frames reach Dart.
        assertEquals(listOf(300), events.await(1))
        // Disconnect so the reader thread does not outlive the test.
        Dart.call(scaleChannel, "disconnectA0Scale")
    }

    @Test
    fun startFailsWithoutDeviceOrPermission() {
        Dart.launch()
        assertEquals("A0_SCALE_NOT_FOUND", Dart.call(scaleChannel, "startA0Scale").code)

        Usb.attach("A0", 0x1A86, 0x7523, granted = false)
        // A0Host.later leaves the reply pending while permission is asked, so no answer comes
        // before the user decides.
        val replies = A0Host.later(scaleChannel, "startA0Scale")
        assertEquals(listOf("A0"), Usb.permissionRequests)
        assertTrue(replies.isEmpty())
        Usb.deny("A0")
        Dart.waitFor(2000) { replies.isNotEmpty() }
        // A denied request answers with its own code rather than not found.
        assertEquals("A0_USB_PERMISSION_DENIED", replies.single().code)
    }

    @Test
    fun parsesFramesAndReturnsCodes() {
        val device = Usb.attach("A0", 0x1A86, 0x7523)
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val speeds = mutableListOf<Int>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // One message with what 100 arrives for each parsed frame, so the list's size
                // tracks how many frames were read.
                if (msg.what == 100) speeds.add(msg.arg1)
            }
        }
        // Single-element arrays receive the weights.
        val net = IntArray(1); val tare = IntArray(1); val status = IntArray(1); val max = IntArray(1)
        // The driver is static and shared by every Longfly_Scale("USB", ...), so it is set to null
        // again at the end.
        Scale_USB_LoadDrv.driver = CH34xUARTDriver(manager, context, "permission")
        val scale = Longfly_Scale("USB", context, handler)
        fun read() = scale.get_weights_longfly(net, tare, status, max)
        // No frame has arrived yet, so the read answers -2.
        assertEquals(-2, read())

        // a frame split over two transfers, then a line that is no frame (dropped)
        device.send("W-000500,00".toByteArray())
        device.send("0200,01,015\r\nnoise\r\n".toByteArray())
        Dart.waitFor(2000) { speeds.size == 1 }
        assertEquals(0, read())
        // W-000500,000200,01,015 gives net -500, tare 200, status 1 and max 15; the noise line
        // produced no message.
        assertEquals(listOf(-500, 200, 1, 15), listOf(net[0], tare[0], status[0], max[0]))
        // moving: -1, over range: -5, both with their values
        device.send(frame("W+000700,000000,00,015"))
        Dart.waitFor(2000) { speeds.size == 2 }
        // Status 00 reads as moving, -1.
        assertEquals(-1, read())
        device.send(frame("W+099999,000000,03,015"))
        Dart.waitFor(2000) { speeds.size == 3 }
        assertEquals(-5, read())
        // Status 03 answers -5, yet the net weight is still filled in.
        assertEquals(99999, net[0])

        // Stop closes the device; after that, every read and Order_Tare answer -3.
        scale.stop()
        assertTrue(device.closed)
        assertEquals(-3, read())
        assertEquals(-3, scale.Order_Tare())
        Scale_USB_LoadDrv.driver = null
        // A new scale with no driver set also answers -3.
        assertEquals(-3, Longfly_Scale("USB", context, handler).get_weights_longfly(net, tare, status, max))
    }
}
