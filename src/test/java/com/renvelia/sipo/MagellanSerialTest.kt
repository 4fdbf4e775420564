/* The Magellan / Stratos serial scanner-scale and the direct scale port. */
package com.renvelia.sipo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.Events
import sipo.start.Usb
import sipo.start.hex
import sipo.start.unhex

@RunWith(RobolectricTestRunner::class)
class MagellanSerialTest {
    private val channel = "com.sipocloudpos.app/magellan_serial"
    /**
     * Every message seen on the "_events" channel since setUp, in arrival order; tests filter it
     * by its "type" key.
     */
    private lateinit var events: Events

    @Before
    fun setUp() {
        Usb.reset()
        Dart.launch()
        events = Dart.listen("${channel}_events")
    }

    @After
    fun tearDown() {
        Dart.call(channel, "stop")
    }

    private fun call(method: String, args: Map<String, Any?>? = null) = Dart.call(channel, method, args)

    private fun of(type: String) = events.list.map { it as Map<*, *> }.filter { it["type"] == type }

    /**
     * Waits, with a limit of 3000, until at least count events of that type are present. Frames
     * and errors are not there yet when the call that causes them returns.
     */
    private fun await(type: String, count: Int = 1) = Dart.waitFor(3000) { of(type).size >= count }

    @Test
    fun dualSerialListsStartsReportsRequestsAndStops() {
        val host = Usb.attach("B-HOST", 0x0403, 0x6001)
        val scale = Usb.attach("A-SCALE", 0x10C4, 0xEA60)
        val acm = listOf(Usb.iface(2, 2, 1, Usb.ep(0x83, 3), id = 0), Usb.iface(0x0A, 0, 0, Usb.ep(0x81), Usb.ep(0x02), id = 1))
        Usb.attach("C-ACM", 0x2341, 0x0043, acm)
        // Only the two plain adapters are listed, A-SCALE before B-HOST although B-HOST was
        // attached first; the CDC ACM device with its communication and data interfaces is left
        // out.
        assertEquals(listOf("A-SCALE", "B-HOST"), (call("listDevices").value as List<*>).map { (it as Map<*, *>)["serialNumber"] })

        val started = call("start", mapOf("hostSerialNumber" to "B-HOST", "scaleSerialNumber" to "A-SCALE")).value as Map<*, *>
        assertEquals(listOf(true, "magellan9600i"), listOf(started["connected"], started["profile"]))
        host.send(unhex("0160") + "0123\r".toByteArray()) // FTDI packets start with two status bytes
        // Together with start, these produce the writes checked below: "E" to the host adapter and
        // one "W" each to the scale adapter.
        assertEquals(true, call("requestWeight").value)
        assertEquals(true, call("requestMonitorWeight").value)
        await("frame")
        // Pulling the scale adapter while the session runs must surface as a fatal error tagged
        // with the scale role.
        Usb.detach("A-SCALE")
        await("error")

        assertEquals(listOf("host", "scale"), of("connected").map { it["role"] })
        // The frame is the host data without the two leading status bytes, and it keeps its
        // closing CR.
        assertEquals("0123\r", String(of("frame").single()["data"] as ByteArray))
        assertEquals(listOf("E", "W", "W"), of("write").map { String(it["data"] as ByteArray) })
        assertEquals(listOf("scale", true), of("error").single().let { listOf(it["role"], it["fatal"]) })
        assertEquals(listOf("E", "WW"), listOf(String(host.sentBytes()), String(scale.sentBytes())))
        assertEquals(true, call("stop").value)
        assertTrue(host.closed)
        // After stop, requests are refused with false rather than an error.
        assertEquals(false, call("requestWeight").value)
    }

    @Test
    fun adapterWithoutPermissionAsksForIt() {
        Usb.attach("P1", 0x067B, 0x2303, granted = false)
        val reply = call("start", mapOf("connectionMode" to "scaleOnlySerial", "scaleSerialNumber" to "P1"))
        // The adapter is not granted, so start fails and asks for permission once.
        assertTrue(reply.message!!.startsWith("USB permission requested for adapter P1."))
        assertEquals(listOf("P1"), Usb.permissionRequests)
    }

    @Test
    fun startRejectsBadRequests() {
        Usb.attach("S1", 0x1A86, 0x7523)
        // Each case yields "code message". singleCableSerial needs combinedSerialNumber; " S1 " is
        // trimmed and so equals the host S1; direct serial needs the Stratos profile; an unknown
        // profile is named; an unattached serial is reported.
        fun error(vararg args: Pair<String, Any?>) = call("start", mapOf(*args)).let { "${it.code} ${it.message}" }
        assertEquals(
            listOf(
                "MAGELLAN_SERIAL_ERROR Choose a serial port for the selected scanner-scale connection",
                "MAGELLAN_SERIAL_ERROR HOST and SCALE HOST must use different USB serial adapters",
                "MAGELLAN_SERIAL_ERROR Direct serial is supported for the Honeywell Stratos 2700 scale",
                "MAGELLAN_SERIAL_ERROR Unsupported scanner-scale profile: other",
                "MAGELLAN_SERIAL_ERROR USB serial adapter NONE is not connected",
            ),
            listOf(
                error("connectionMode" to "singleCableSerial", "scaleSerialNumber" to "S1"),
                error("hostSerialNumber" to "S1", "scaleSerialNumber" to " S1 "),
                error("connectionMode" to "directScaleSerial", "scaleSerialNumber" to "/dev/ttyS8"),
                error("profile" to "other", "scaleSerialNumber" to "S1"),
                error("scaleSerialNumber" to "NONE"),
            ),
        )
    }

    @Test
    fun directScalePortIsAbsentHere() {
        assertEquals(emptyList<Any>(), call("listDirectScalePorts").value)
        val reply = call(
            "start",
            mapOf("profile" to "honeywellStratos2700", "connectionMode" to "directScaleSerial", "scaleSerialNumber" to "/dev/ttyS8"),
        )
        // With the right profile and mode, start still fails because no direct port exists on this
        // machine.
        assertEquals("This terminal does not expose /dev/ttyS8.", reply.message)
    }

    @Test
    fun framesEndAtCrOrLfAndOversizeFramesAreDropped() {
        val scale = Usb.attach("F1", 0x067B, 0x2303)
        call("start", mapOf("profile" to "honeywellStratos2700", "connectionMode" to "scaleOnlySerial", "scaleSerialNumber" to "F1"))
        // Without flow control XOFF is data; LF after CR closes no second frame.
        scale.send("1.5\u0013\r\n".toByteArray())
        // 4097 bytes with no CR or LF pass the 4096-byte limit, so they raise an error and give no
        // frame.
        scale.send(ByteArray(4097) { '9'.code.toByte() })
        await("error")
        // The single frame ends at the CR and includes it.
        assertEquals(listOf("1.5\u0013\r"), of("frame").map { String(it["data"] as ByteArray) })
        assertEquals("Serial frame exceeded 4096 bytes", of("error").single()["message"])
    }

    @Test
    fun singleCableHoldsWritesBetweenXoffAndXon() {
        val cable = Usb.attach("X1", 0x1A86, 0x7523)
        call("start", mapOf("connectionMode" to "singleCableSerial", "combinedSerialNumber" to "X1"))
        // 0x13 arrives as a raw event, not a frame; the idle lets the reader act on it before the
        // next request.
        cable.send(byteArrayOf(0x13))
        await("raw")
        Dart.idle(50)
        // While XOFF holds, requestWeight answers false.
        assertEquals(false, call("requestWeight").value)
        cable.send(byteArrayOf(0x11))
        await("raw", 2)
        Dart.idle(50)
        assertEquals(true, call("requestMonitorWeight").value)
        // The refused requestWeight added nothing: the cable received only these two commands.
        assertEquals("S01\rS14\r", String(cable.sentBytes()))
        assertEquals(emptyList<Any>(), of("frame"))
    }

    @Test
    fun ncrCommandsEndWithXorChecksum() {
        val cable = Usb.attach("N1", 0x10C4, 0xEA60)
        call("start", mapOf("profile" to "honeywellStratos2700", "connectionMode" to "singleCableSerial", "combinedSerialNumber" to "N1"))
        // Start, requestWeight and requestMonitorWeight each send one command. For bytes 02 30 31
        // 0d the checksum is 30 xor 31 xor 0d = 0c, so the leading 02 is not included.
        call("requestWeight")
        call("requestMonitorWeight")
        assertEquals("023031" + "0d0c" + "023131" + "0d0d" + "023134" + "0d08", hex(cable.sentBytes()))
    }
}
