// The Datalogic USB scanner-scale through MainActivity's magellan_serial channels.
package com.renvelia.sipo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.Events
import sipo.start.Usb

@RunWith(RobolectricTestRunner::class)
class DatalogicUsbTest {
    private val channel = "com.sipocloudpos.app/magellan_serial"
    private lateinit var events: Events

    @Before
    fun launch() {
        Usb.reset()
        Dart.launch()
        // Events arrive on the channel's name followed by _events.
        events = Dart.listen("${channel}_events")
    }

    // The device answers "$!" with its name and release.
    private fun attach(serial: String, vararg interfaces: android.hardware.usb.UsbInterface, granted: Boolean = true) =
        Usb.attach(serial, 0x05F9, 0x4011, interfaces.toList().ifEmpty { Usb.defaultInterfaces() }, granted, "Scanner")
            .apply { onWrite = { if (String(it.bytes) == "$!\r") send("Magellan 9600i 1.0\r".toByteArray()) } }

    /**
     * A device is chosen by its serial number.
     */
    private fun start(id: String) = Dart.call(channel, "startDatalogicUsb", mapOf("deviceId" to id))

    private fun types() = events.list.map { (it as Map<*, *>)["type"] }

    @Test
    fun scansAndWeighs() {
        val usb = attach("DL1")
        val listed = (Dart.call(channel, "listDatalogicUsbDevices").value as List<*>).single() as Map<*, *>
        assertEquals(
            listOf("DL1", 0x05F9, "Scanner", true, "VENDOR"),
            listOf("serialNumber", "vendorId", "productName", "permissionGranted", "connectionType").map(listed::get),
        )

        assertEquals(true, (start("DL1").value as Map<*, *>)["connected"])
        // Start writes $S, $! and $s, each ending in CR, in that order.
        assertEquals("\$S\r\$!\r\$s\r", String(usb.sentBytes()))
        // One transfer holds a barcode line ending in CR LF and a weight line ending in CR, and it
        // must give two events.
        usb.send("LEAN13:4006381333931\r\nW0:1.250:KG\r".toByteArray())
        // The first event is the connected event, so it is skipped.
        val (barcode, scale) = events.await(3).drop(1).map { it as Map<*, *> }
        assertEquals(listOf("connected", "barcode", "scale"), types())
        assertEquals(listOf("4006381333931", "EAN13"), listOf(barcode["barcode"], barcode["message"]))
        // W0:1.250:KG gives status 0, weight 1.25 and unit KG.
        assertEquals(listOf(0, 1.25, "KG"), listOf(scale["status"], scale["weight"], scale["unit"]))
        assertEquals(true, Dart.call(channel, "enableScanner").value)
        assertEquals(true, Dart.call(channel, "requestWeight").value)
        assertEquals(true, Dart.call(channel, "stop").value)
        assertTrue(usb.closed)
    }

    @Test
    fun detachEndsTheSessionWithAFatalError() {
        val usb = attach("DL1")
        start("DL1")
        Usb.detach("DL1")
        val error = events.await(2).last() as Map<*, *>
        // A detach during a session gives one fatal error event naming the device, and the port is
        // closed.
        assertEquals(listOf("error", true, "DL1"), listOf(error["type"], error["fatal"], error["serialNumber"]))
        assertTrue(usb.closed)
    }

    @Test
    fun failedStartsLeaveNothingOpen() {
        fun message(id: String) = start(id).message
        // An id that is only a space counts as no selection.
        assertEquals("Select a Datalogic USB device", message(" "))
        assertEquals("Datalogic USB device DL9 is not connected", message("DL9"))

        attach("DL2", granted = false)
        // Without permission, start asks for it once and tells the user to connect again.
        assertEquals("USB permission requested for Scanner. Approve it, then press Connect again.", message("DL2"))
        assertEquals(listOf("DL2"), Usb.permissionRequests)

        // A CDC data interface carries labels only: the scale check fails and the device is closed.
        val usb = attach("DL3", Usb.iface(0x0A, 0, 0, Usb.ep(0x81), Usb.ep(0x02)))
        assertEquals(
            "Magellan 9600i 1.0 is connected, but its current USB interface does not expose the scale",
            message("DL3"),
        )
        assertTrue(usb.closed)
        // Failed starts emit no events, not even connected.
        assertEquals(emptyList<Any?>(), types())
    }
}
