/*
 * The USB device side for the start and the tests. Devices are attached to Robolectric's
 * UsbManager; UsbManagerShadow opens connections only with permission (else null, as Android) and
 * records permission requests, UsbConnectionShadow plays the device: bytes a FakeUsb is given are
 * served to IN transfers, and what the app writes is recorded, and UsbDeviceShadow gives each
 * device its id from its name. All are installed by robolectric.properties.
 */
package sipo.start

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * One transfer the app made, as FakeUsb records it: bulk entries leave requestType, request, value
 * and index at 0, and control entries use endpoint 0.
 */
class Transfer(
    val kind: String,
    val endpoint: Int,
    val requestType: Int,
    val request: Int,
    val value: Int,
    val index: Int,
    val bytes: ByteArray,
) {
    /**
     * Endpoint 2 prints as "bulk ep=0x02" and a control value of 0x12 prints as "value=0x0012",
     * each followed by the hex of the bytes.
     */
    override fun toString() = if (kind == "bulk") "bulk ep=0x%02x ${hex(bytes)}".format(endpoint)
    else "control type=0x%02x req=0x%02x value=0x%04x index=%d ${hex(bytes)}".format(requestType, request, value, index)
}

/**
 * Per-device state shared by Usb and the two connection shadows: queues of replies the test gives,
 * a log of what the app wrote, and flags that transfers check.
 */
class FakeUsb(val serial: String, val device: UsbDevice) {
    /**
     * Chunks queued by send; bulkIn takes from the head and puts any unread rest back at the head,
     * so byte order is kept.
     */
    private val incoming = LinkedBlockingDeque<ByteArray>()
    /**
     * Replies to IN control transfers, one reply used per transfer.
     */
    private val controlReplies = LinkedBlockingDeque<ByteArray>()
    /**
     * A CopyOnWriteArrayList, so the test thread can read it while transfer threads add to it.
     */
    val sent = CopyOnWriteArrayList<Transfer>()
    /**
     * Runs after each OUT transfer is recorded, on the thread that made the transfer; it can queue
     * a reply with send.
     */
    var onWrite: ((Transfer) -> Unit)? = null
    /**
     * The flags are volatile because shadows and Usb.detach set them on one thread while bulkIn's
     * loop reads them on another.
     */
    @Volatile var closed = false
    @Volatile var claimed = false
    @Volatile var attached = true

    /**
     * One chunk per call; a bulk read returns at most one chunk, so two sends of 3 bytes need two
     * reads even with a 64-byte buffer.
     */
    fun send(bytes: ByteArray) = incoming.add(bytes)

    fun control(bytes: ByteArray) = controlReplies.add(bytes)

    /**
     * Joins only bulk OUT payloads, in the order written; control transfers are left out.
     */
    fun sentBytes(): ByteArray = sent.filter { it.kind == "bulk" }.fold(ByteArray(0)) { all, t -> all + t.bytes }

    internal fun bulkIn(buffer: ByteArray, offset: Int, length: Int, timeout: Int, open: () -> Boolean): Int {
        // A timeout of 0 or less waits without end; Long.MAX_VALUE / 2 leaves room so adding the
        // current time does not overflow.
        val deadline = System.currentTimeMillis() + if (timeout <= 0) Long.MAX_VALUE / 2 else timeout.toLong()
        while (open() && attached) {
            // Waits at most 20 ms per poll, so a close or detach is seen soon, and at least 1 ms.
            val chunk = incoming.poll(minOf(20L, maxOf(1L, deadline - System.currentTimeMillis())), TimeUnit.MILLISECONDS)
            if (chunk != null) {
                // A read whose connection closed meanwhile leaves the bytes for the next connection.
                if (!open()) return (-1).also { incoming.addFirst(chunk) }
                // With length 4 and a 10-byte chunk, 4 bytes are copied, the other 6 go back to
                // the head, and 4 is returned.
                val n = minOf(length, chunk.size)
                System.arraycopy(chunk, 0, buffer, offset, n)
                if (n < chunk.size) incoming.addFirst(chunk.copyOfRange(n, chunk.size))
                return n
            }
            if (System.currentTimeMillis() >= deadline) return -1
        }
        // Reached when the connection closed or the device was detached while waiting.
        return -1
    }

    /**
     * Recorded before onWrite runs, so the callback already finds the transfer in sent.
     */
    internal fun written(transfer: Transfer) {
        sent.add(transfer)
        onWrite?.invoke(transfer)
    }

    /**
     * With no queued reply this returns -1; bytes of a reply beyond length are dropped, and a null
     * buffer still uses up the reply and returns its count.
     */
    internal fun controlIn(buffer: ByteArray?, offset: Int, length: Int): Int {
        val reply = controlReplies.poll() ?: return -1
        val n = minOf(length, reply.size)
        if (buffer != null) System.arraycopy(reply, 0, buffer, offset, n)
        return n
    }
}

object Usb {
    /**
     * Keyed by serial in attach order; attaching the same serial again replaces the earlier
     * FakeUsb.
     */
    val devices = Collections.synchronizedMap(LinkedHashMap<String, FakeUsb>())
    /**
     * Serials in request order, repeats kept.
     */
    val permissionRequests = CopyOnWriteArrayList<String>()
    /**
     * Only the latest PendingIntent per serial is kept; answerPermission sends it once and removes
     * it.
     */
    internal val pendingIntents = Collections.synchronizedMap(HashMap<String, PendingIntent>())
    /**
     * Weak keys, so a connection the app drops without closing leaves the map once collected; a
     * connection missing here makes every transfer return -1.
     */
    internal val connections = Collections.synchronizedMap(WeakHashMap<UsbDeviceConnection, FakeUsb>())
    private var nextAddress = 1

    /**
     * Looked up on each use from the current application.
     */
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * The 0x80 bit of the address marks an IN endpoint, which bulkTransfer checks through
     * endpoint.direction.
     */
    fun ep(address: Int, type: Int = 2, maxPacket: Int = 64) = UsbEndpoint(address, type, maxPacket, 0)

    /**
     * id follows the vararg, so callers must pass it by name.
     */
    fun iface(cls: Int, sub: Int, proto: Int, vararg endpoints: UsbEndpoint, id: Int = 0) =
        UsbInterface(id, 0, null, cls, sub, proto).apply { setEndpoints(arrayOf(*endpoints)) }

    /**
     * One interface with IN endpoint 0x81 and OUT endpoint 0x02.
     */
    fun defaultInterfaces() = listOf(iface(0xFF, 0, 0, ep(0x81), ep(0x02)))

    fun attach(
        serial: String,
        vendorId: Int,
        productId: Int,
        interfaces: List<UsbInterface> = defaultInterfaces(),
        granted: Boolean = true,
        name: String = "USB device",
    ): FakeUsb {
        val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(interfaces.toTypedArray()) }
        val reader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = serial
        }
        // The first attach gives "/dev/bus/usb/001/001", id 1001; reset leaves the counter, so
        // names keep rising.
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(nextAddress++), vendorId, productId, 0, 0, 0,
            "sipo", name, "1.00", arrayOf(configuration), serial, false, false, false, false, false,
        ).build(reader)
        val fake = FakeUsb(serial, device)
        // The fake is registered before the broadcast, so openDevice finds it whenever a receiver
        // of the attach reacts.
        devices[serial] = fake
        // granted decides hasPermission, which openDevice checks.
        shadowOf(manager).addOrUpdateUsbDevice(device, granted)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        return fake
    }

    fun detach(serial: String) {
        // An unknown serial does nothing.
        val fake = devices.remove(serial) ?: return
        // Cleared first, so a waiting bulk read returns -1 within about 20 ms and later transfers
        // fail.
        fake.attached = false
        shadowOf(manager).removeUsbDevice(fake.device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, fake.device)
    }

    fun grant(serial: String) = answerPermission(serial, true)

    fun deny(serial: String) = answerPermission(serial, false)

    private fun answerPermission(serial: String, granted: Boolean) {
        // An unknown serial throws NoSuchElementException; permission is updated before the intent
        // is sent, so a receiver that opens the device sees the answer.
        val fake = devices.getValue(serial)
        shadowOf(manager).addOrUpdateUsbDevice(fake.device, granted)
        pendingIntents.remove(serial)?.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, fake.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    private fun broadcast(action: String, device: UsbDevice) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    /**
     * Clears the four collections only; nextAddress and the manager's device list are left as they
     * are.
     */
    fun reset() {
        devices.clear()
        permissionRequests.clear()
        pendingIntents.clear()
        connections.clear()
    }
}

@Implements(UsbManager::class)
class UsbManagerShadow : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        // Matched by device name, not by object; an unknown device gets null before permission is
        // checked.
        val fake = Usb.devices.values.firstOrNull { it.device.deviceName == device.deviceName } ?: return null
        if (!hasPermission(device)) return null
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java,
            ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, device),
        )
        // Reopening clears closed; two connections to one device share the fake, so closing either
        // sets closed for both.
        fake.closed = false
        Usb.connections[connection] = fake
        return connection
    }

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent?) {
        // An unknown device records nothing and stores no intent.
        val serial = Usb.devices.values.firstOrNull { it.device.deviceName == device.deviceName }?.serial ?: return
        Usb.permissionRequests.add(serial)
        if (pendingIntent != null) Usb.pendingIntents[serial] = pendingIntent
    }
}

@Implements(UsbDeviceConnection::class)
class UsbConnectionShadow {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    /**
     * Looked up on every call, so after close every method sees null.
     */
    private val fake get() = Usb.connections[real]

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        // Any interface is accepted, and claiming succeeds only while the connection is
        // registered.
        fake?.claimed = true
        return fake != null
    }

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    fun setInterface(intf: UsbInterface) = true

    @Implementation
    fun close() {
        fake?.closed = true
        Usb.connections.remove(real)
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray?, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
        val device = fake ?: return -1
        if (device.closed || !device.attached || buffer == null) return -1
        // The read stays open only while the map still holds this connection with this same fake.
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return device.bulkIn(buffer, offset, length, timeout) { Usb.connections[real] === device }
        // The copy keeps later changes to the app's buffer out of the record; the whole length is
        // reported written.
        device.written(Transfer("bulk", endpoint.address, 0, 0, 0, 0, buffer.copyOfRange(offset, offset + length)))
        return length
    }

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

    @Implementation
    fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int,
        buffer: ByteArray?, offset: Int, length: Int, timeout: Int,
    ): Int {
        val device = fake ?: return -1
        if (device.closed || !device.attached) return -1
        // IN requests are added to sent directly, not through written, so onWrite does not run for
        // them.
        if (requestType and UsbConstants.USB_DIR_IN != 0) {
            device.sent.add(Transfer("control", 0, requestType, request, value, index, ByteArray(0)))
            return device.controlIn(buffer, offset, length)
        }
        // A null buffer or length of 0 or less records empty data, and length is returned as
        // given.
        val bytes = if (buffer == null || length <= 0) ByteArray(0) else buffer.copyOfRange(offset, offset + length)
        device.written(Transfer("control", 0, requestType, request, value, index, bytes))
        return length
    }
}

/** As Android, a device's id comes from its name /dev/bus/usb/BUS/DEV: BUS * 1000 + DEV. */
@Implements(UsbDevice::class)
class UsbDeviceShadow {
    companion object {
        /**
         * "/dev/bus/usb/001/003" splits to "001" and "003", giving 1 * 1000 + 3 = 1003.
         */
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String) = name.split('/').takeLast(2).let { (bus, dev) -> bus.toInt() * 1000 + dev.toInt() }
    }
}
