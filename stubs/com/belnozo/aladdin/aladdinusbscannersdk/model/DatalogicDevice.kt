// Stands in for the Datalogic USB SDK's device: one attached scanner(-scale), read and written with
// bulkTransfer on the bulk IN and OUT endpoints of its first interface that has both.
//
// Frames are plain ASCII records, each ended by CR or LF:
//   device -> host  L<type>:<data>             a label, e.g. "LEAN13:4006381333931"
//                   W<status>:<weight>:<unit>  a weight, e.g. "W0:1.250:KG" (unit KG or LB)
//                   any other record           the answer to a command
//   host -> device  on open "$S\r" (config mode), "$!\r" (answered with name and release), "$s\r";
//                   firmware blocks from UpgradeDFW.
// A vendor-specific interface (class 0xFF) carries labels and weights (VENDOR); another one
// labels only (CDC).
package com.belnozo.aladdin.aladdinusbscannersdk.model

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.belnozo.aladdin.aladdinusbscannersdk.utils.commonutils.HHSDevice
import com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners.UsbScaleListener
import com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners.UsbScanListener
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class DatalogicDevice(val usbDevice: UsbDevice, private val manager: UsbManager) {
    enum class ConnectionType { VENDOR, CDC }

    private val iface: UsbInterface? = (0 until usbDevice.interfaceCount).map(usbDevice::getInterface)
        .firstOrNull { endpoint(it, UsbConstants.USB_DIR_IN) != null && endpoint(it, UsbConstants.USB_DIR_OUT) != null }
    val id: String = descriptor { usbDevice.serialNumber } ?: usbDevice.deviceName
    var displayName: String = descriptor { usbDevice.productName }.orEmpty()
        private set
    val connectionType =
        if (iface?.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) ConnectionType.VENDOR else ConnectionType.CDC
    val isScaleAvailable: Boolean get() = connectionType == ConnectionType.VENDOR

    private val scanListeners = CopyOnWriteArrayList<UsbScanListener>()
    private val scaleListeners = CopyOnWriteArrayList<UsbScaleListener>()
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var scaleOn = false
    @Volatile private var reader: Thread? = null
    private val pending = ByteArrayOutputStream()

    fun checkUsbConnectionPermission(): Boolean = manager.hasPermission(usbDevice)

    fun requestPermissionForDevice(usbDevice: UsbDevice, context: Context) {
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val answer = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        manager.requestPermission(usbDevice, answer)
    }

    /** 0 when open; 1 no bulk interface, 2 the device does not open, 3 the interface is not claimed. */
    fun openDevice(context: Context): Int {
        val iface = iface ?: return 1
        val conn = manager.openDevice(usbDevice) ?: return 2
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            return 3
        }
        connection = conn
        write(HHSDevice.ENTER_CONFIG_MODE.toByteArray())
        write(HHSDevice.DEVICE_NAME_AND_SW_RELEASE.toByteArray())
        readRecord(ANSWER_TIMEOUT_MILLIS)?.let { displayName = String(it) }
        write(HHSDevice.EXIT_CONFIG_MODE.toByteArray())
        reader = Thread {
            while (connection != null) readRecord(READ_TIMEOUT_MILLIS)?.let(::dispatch)
        }.apply { isDaemon = true; start() }
        return 0
    }

    fun registerUsbScanListener(listener: UsbScanListener) { scanListeners += listener }
    fun unregisterUsbScanListener(listener: UsbScanListener) { scanListeners -= listener }
    fun registerUsbScaleListener(listener: UsbScaleListener) { scaleListeners += listener }
    fun unregisterUsbScaleListener(listener: UsbScaleListener) { scaleListeners -= listener }

    /** Weight frames reach the scale listeners only between startScale and stopScale. */
    fun startScale(): Boolean {
        scaleOn = connection != null
        return scaleOn
    }

    fun stopScale() {
        scaleOn = false
    }

    fun closeDevice(context: Context) {
        val conn = connection ?: return
        connection = null
        reader?.join(2 * READ_TIMEOUT_MILLIS.toLong())
        conn.releaseInterface(iface)
        conn.close()
    }

    internal fun write(bytes: ByteArray): Boolean {
        val out = iface?.let { endpoint(it, UsbConstants.USB_DIR_OUT) } ?: return false
        return connection?.bulkTransfer(out, bytes, bytes.size, WRITE_TIMEOUT_MILLIS) == bytes.size
    }

    /** The next record without its end, or null when none comes within the timeout. */
    private fun readRecord(timeoutMillis: Int): ByteArray? {
        val input = endpoint(iface!!, UsbConstants.USB_DIR_IN)!!
        val buffer = ByteArray(input.maxPacketSize)
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val bytes = pending.toByteArray()
            val end = bytes.indexOfFirst { it == CR || it == LF }
            if (end >= 0) {
                pending.reset()
                pending.write(bytes, end + 1, bytes.size - end - 1)
                if (end > 0) return bytes.copyOf(end) else continue
            }
            val left = deadline - System.currentTimeMillis()
            val conn = connection
            if (left <= 0 || conn == null) return null
            val count = conn.bulkTransfer(input, buffer, buffer.size, left.toInt())
            if (count > 0) pending.write(buffer, 0, count) else Thread.sleep(ERROR_PAUSE_MILLIS)
        }
    }

    private fun dispatch(record: ByteArray) {
        val text = String(record)
        when (text[0]) {
            'L' -> {
                val raw = record.copyOfRange(record.indexOf(':'.code.toByte()) + 1, record.size)
                val scan = UsbScanData(raw, String(raw), text.substring(1).substringBefore(':'))
                scanListeners.forEach { it.onScan(scan) }
            }
            'W' -> if (scaleOn) {
                val fields = text.substring(1).split(':')
                val data = runCatching {
                    ScaleData(fields[0].toInt(), fields[1].toDouble(), WeightUnit.valueOf(fields[2]))
                }.getOrNull() ?: return
                scaleListeners.forEach { it.onScale(data) }
            }
        }
    }

    private fun endpoint(iface: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until iface.endpointCount).map(iface::getEndpoint)
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

    private fun descriptor(read: () -> String?): String? = try { read() } catch (_: SecurityException) { null }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.belnozo.aladdin.USB_PERMISSION"
        const val ANSWER_TIMEOUT_MILLIS = 1000
        const val READ_TIMEOUT_MILLIS = 200
        const val WRITE_TIMEOUT_MILLIS = 1000
        const val ERROR_PAUSE_MILLIS = 10L
        const val CR: Byte = 13
        const val LF: Byte = 10
    }
}
