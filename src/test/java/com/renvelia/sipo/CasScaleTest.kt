/* CAS_PDN and CAS_USB (job 12) over USB serial adapters, through the scale channel. */
package com.renvelia.sipo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.Usb

@RunWith(RobolectricTestRunner::class)
class CasScaleTest {
    private val scale = "com.outlogics.dev/scale"
    private val first = mapOf("usbIndex" to 0, "driverIndex" to 0)

    @Before
    fun setUp() {
        Usb.reset()
        Dart.launch()
    }

    @Test
    fun casPdnReadsOneSevenByteReplyOrAnswersZero() {
        val device = Usb.attach("PDN1", 0x067B, 0x2303)
        device.onWrite = { if (it.kind == "bulk") device.send("\u0002 1.250".toByteArray()) }
        assertEquals("success \"1.25\"", Dart.call(scale, "CAS_PDN", first).toString())
        // 9600 baud, 1 stop bit, even parity, 7 data bits
        assertEquals("control type=0x21 req=0x20 value=0x0000 index=0 80250000000207", device.sent[0].toString())
        assertEquals("W", String(device.sentBytes()))
        assertTrue(device.closed)

        device.onWrite = null
        assertEquals("success \"0\"", Dart.call(scale, "CAS_PDN", first).toString())
    }

    @Test
    fun casUsbJoinsTheWeightAcrossChunks() {
        val device = Usb.attach("USB1", 0x1A86, 0x7523)
        device.onWrite = {
            device.send("W".toByteArray())
            device.send(" 12.34".toByteArray())
        }
        assertEquals("success \"12.34\"", Dart.call(scale, "CAS_USB", first).toString())
        assertEquals("W", String(device.sentBytes()))
        // The job leaves its reader running; unplugging ends it.
        Usb.detach("USB1")
    }
}
