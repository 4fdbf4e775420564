/* The flutter_thermal_printer plugin through its channels, and its scheduler's timeout and busy rules. */
package com.example.flutter_thermal_printer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.Usb
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ThermalPrinterPluginTest {
    /**
     * Vendor and product ids go over the channel as decimal strings that equal the integers passed
     * to Usb.attach.
     */
    private val printer = mapOf("vendorId" to "1155", "productId" to "22304")

    /**
     * The printer has interface class 7 with OUT endpoint 0x01 and IN endpoint 0x81; permission is
     * granted unless a test says otherwise.
     */
    private fun attach(serial: String, granted: Boolean = true) =
        Usb.attach(serial, 1155, 22304, listOf(Usb.iface(7, 1, 2, Usb.ep(0x01), Usb.ep(0x81))), granted)

    /**
     * Calls send the printer's ids unless other arguments are given; the device listing passes
     * null.
     */
    private fun call(method: String, args: Map<String, Any?>? = printer) = Dart.call("flutter_thermal_printer", method, args)

    @Suppress("UNCHECKED_CAST")
    private fun list() = call("getUsbDevicesList", null).value as List<Map<String, Any?>>

    @Before
    fun reset() = Usb.reset()

    @Test
    fun listsConnectsAndPrints() {
        val device = attach("PRN1", granted = false)
        // This second device has interface class 3 with an interrupt endpoint, and the listing
        // below leaves it out.
        Usb.attach("KBD1", 1133, 49948, listOf(Usb.iface(3, 1, 1, Usb.ep(0x81, type = 3))))
        Dart.launch()
        val events = Dart.listen("flutter_thermal_printer/events")
        assertEquals(listOf(device.device.deviceName), list().map { it["address"] })
        // Without permission, connect answers false and asks for permission exactly once.
        assertEquals(false, call("connect").value)
        assertEquals(listOf("PRN1"), Usb.permissionRequests)
        Usb.grant("PRN1")
        // The answer names the device, so the list is sent again.
        assertEquals(1, events.await(1).size)
        assertEquals(true, call("connect").value)
        // Bytes are sent as ints from 0 to 255; it % 256 keeps every value in range.
        assertEquals(true, call("printText", printer + ("bytes" to List(2500) { it % 256 })).value)
        // 2500 bytes go out in transfers of at most 1024: 1024 + 1024 + 452.
        assertEquals(listOf(1024, 1024, 452), device.sent.map { it.bytes.size })
        assertArrayEquals(ByteArray(2500) { it.toByte() }, device.sentBytes())
    }

    @Test
    fun refusesBadBytesAndMissingPrinter() {
        attach("PRN1")
        Dart.launch()
        // Both an empty list and a value above 255 are rejected before anything is sent.
        assertEquals("USB_INVALID_ARGUMENT", call("printText", printer + ("bytes" to emptyList<Int>())).code)
        assertEquals("USB_INVALID_ARGUMENT", call("printText", printer + ("bytes" to listOf(27, 256))).code)
        assertEquals("USB_DEVICE_NOT_FOUND", call("printText", mapOf("vendorId" to "1046", "productId" to "1", "bytes" to listOf(65))).code)
    }

    @Test
    fun attachAndDetachRefreshTheList() {
        Dart.launch()
        val events = Dart.listen("flutter_thermal_printer/events")
        val device = attach("PRN1")
        // Each attach and detach sends the whole device list, so the first event holds the one
        // printer and the second is empty.
        assertEquals(device.device.deviceName, ((events.await(1)[0] as List<*>)[0] as Map<*, *>)["address"])
        Usb.detach("PRN1")
        assertEquals(emptyList<Any>(), events.await(2)[1])
    }

    @Test
    fun identicalPrintersNeedTheirSerialOrHandle() {
        attach("A1")
        val b = attach("B2")
        Dart.launch()
        val listed = list().first { it["serialNumber"] == "B2" }
        // Two printers share vendor and product ids, so those ids alone match both.
        assertEquals("USB_DEVICE_AMBIGUOUS", call("printText", printer + ("bytes" to listOf(65))).code)
        // With serialNumber set to null, the remaining fields of the listed entry still pick out
        // B2.
        assertEquals(true, call("printText", listed + mapOf("serialNumber" to null, "bytes" to listOf(66))).value)
        assertEquals(true, call("printText", printer + mapOf("serialNumber" to "B2", "bytes" to listOf(67))).value)
        assertArrayEquals(byteArrayOf(66, 67), b.sentBytes())
        // A second B2 makes even the serial number match two devices.
        attach("B2")
        assertEquals("USB_DEVICE_AMBIGUOUS", call("connect", printer + ("serialNumber" to "B2")).code)
    }

    @Test
    fun schedulerTimesOutAndRefusesWhenBusy() {
        val answers = CopyOnWriteArrayList<String>()
        val callback = object : UsbJobScheduler.Callback {
            override fun success(value: Any?) { answers.add("success $value") }
            override fun error(failure: UsbJobScheduler.Failure) { answers.add(failure.code) }
        }
        val owner = UsbJobScheduler.Owner()
        val release = CountDownLatch(1)
        // With 1 and 200, the trace below fits one waiting job and a 200 ms deadline.
        val scheduler = UsbJobScheduler({ it.run() }, 1, 200)
        // The first job ignores the interrupt and stays stuck past its deadline.
        scheduler.submit(owner, false, { while (release.count > 0) runCatching { release.await() }; "late" }, callback)
        // The sleep lets the first job start before the others are queued.
        Thread.sleep(50)
        scheduler.submit(owner, false, { "queued" }, callback)
        // The queue is full, so this job is refused at once; USB_BUSY is the first answer.
        scheduler.submit(owner, false, { "over capacity" }, callback)
        // Past the deadline, the queued job is cancelled before the stuck job's USB_TIMEOUT is
        // answered.
        Thread.sleep(300)
        // The stuck job still holds the scheduler, so new work is refused.
        scheduler.submit(owner, false, { "while stuck" }, callback)
        release.countDown()
        Thread.sleep(50)
        // The released job's "late" result gives no answer, because it had already timed out.
        scheduler.submit(owner, false, { "after" }, callback)
        Thread.sleep(50)
        assertEquals(listOf("USB_BUSY", "USB_QUEUE_CANCELLED", "USB_TIMEOUT", "USB_BUSY", "success after"), answers)
    }
}
