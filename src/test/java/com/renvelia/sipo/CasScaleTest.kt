/* CAS_PDN and CAS_USB over USB serial adapters, through the scale channel. */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.Usb
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CasScaleTest {
    private val scale = "com.outlogics.dev/scale"
    private val first = mapOf("usbIndex" to 0, "driverIndex" to 0)
    private lateinit var activity: MainActivity

    /** Every answer a handler gives, where Dart.call keeps the first alone. */
    private val answers = CopyOnWriteArrayList<Any?>()
    /**
     * invokeMethod sends replies here, and a second answer from the same call would show up as a
     * second entry.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += errorCode }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /**
     * The call returns at once, and its answer arrives later in answers.
     */
    private fun invoke(method: String) = Dart.messenger(scale)!!.invokeMethod(scale, method, first, result)

    @Before
    fun setUp() {
        Usb.reset()
        activity = Dart.launch()
    }

    @Test
    fun casPdnReadsOneSevenByteReplyOrAnswersZero() {
        val device = Usb.attach("PDN1", 0x067B, 0x2303)
        // Only bulk writes get a reply, so the control setup transfers go unanswered.
        device.onWrite = { if (it.kind == "bulk") device.send("\u0002 1.250".toByteArray()) }
        // The 7-byte reply ends in 1.250, which is answered as the number 1.25.
        assertEquals("success \"1.25\"", Dart.call(scale, "CAS_PDN", first).toString())
        // 9600 baud, 1 stop bit, even parity, 7 data bits
        assertEquals("control type=0x21 req=0x20 value=0x0000 index=0 80250000000207", device.sent[0].toString())
        // The request is the single byte W.
        assertEquals("W", String(device.sentBytes()))
        assertTrue(Dart.waitFor(1000) { device.closed })

        // A silent scale is read off the main thread, which is free at once.
        device.onWrite = null
        val asked = System.currentTimeMillis()
        invoke("CAS_PDN")
        // invoke returns within a second even though the scale never answers.
        assertTrue(System.currentTimeMillis() - asked < 1000)
        assertTrue(Dart.waitFor(5000) { answers.isNotEmpty() })
        // A scale that stays silent is answered with "0".
        assertEquals(listOf("0"), answers)
    }

    @Test
    fun casUsbJoinsTheWeightAcrossChunksAndAnswersOnce() {
        val device = Usb.attach("USB1", 0x1A86, 0x7523)
        device.onWrite = {
            if (it.kind == "bulk") {
                device.send("W".toByteArray())
                // The weight arrives in two transfers, and the answer must join them.
                device.send(" 12.34".toByteArray())
            }
        }
        invoke("CAS_USB")
        assertTrue(Dart.waitFor(5000) { answers.isNotEmpty() })
        assertEquals("W", String(device.sentBytes()))
        // A later frame gets no second answer: the port is closed, and the next call reads it.
        device.onWrite = null
        device.send("W 13.00".toByteArray())
        // Gives a late frame 200 ms to produce a second answer, which must not appear.
        Dart.idle(200)
        assertEquals(listOf("12.34"), answers)
        assertTrue(device.closed)
        // 13.00 is answered in its shortest form, 13.0.
        assertEquals("success \"13.0\"", Dart.call(scale, "CAS_USB", first).toString())
    }

    @Test
    fun usbWeightListenerAnswersOnceSevenCharactersAreIn() {
        val listener = UsbWeightListener(activity, result)
        listener.onNewData("+01.".toByteArray())
        // Once seven characters have arrived, "+01.250" is answered and the CR LF is dropped.
        listener.onNewData("250\r\n".toByteArray())
        // Later data gets no second answer.
        listener.onNewData("+01.300".toByteArray())
        // Runs work posted to the main looper so that the answer is delivered.
        Dart.idle(0)
        assertEquals(listOf("+01.250"), answers)
    }
}
