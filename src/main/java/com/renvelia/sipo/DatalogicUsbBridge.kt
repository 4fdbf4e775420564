/*
 * Bridges a USB scanner-scale, driven through a vendor SDK, to a single event callback.
 * listDevices and start find devices through detectDevices. start opens the chosen device,
 * attaches the scan and scale listeners and starts the scale. stop, or a detach broadcast for the
 * active device, tears everything down through closeDevice. Every connect, barcode, weight and
 * disconnect reaches onEvent as a map through emit. The shared state is activeDevice plus the
 * receiver flag, and both change only while this object's monitor is held, so start, stop and the
 * detach handler never interleave.
 */
package com.renvelia.sipo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.belnozo.aladdin.aladdinusbscannersdk.model.DatalogicDevice
import com.belnozo.aladdin.aladdinusbscannersdk.model.DatalogicDeviceManager
import com.belnozo.aladdin.aladdinusbscannersdk.model.ScaleData
import com.belnozo.aladdin.aladdinusbscannersdk.model.UsbScanData
import com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners.UsbScaleListener
import com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners.UsbScanListener
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class DatalogicUsbBridge(
    context: Context,
    private val onEvent: (Map<String, Any?>) -> Unit,
) {

    private val appContext = context.applicationContext

    /**
     * Written under the monitor but read without it by isConnected, requestWeight and both
     * listeners, hence volatile.
     */
    @Volatile
    private var activeDevice: DatalogicDevice? = null

    /**
     * Stops the detach receiver from being registered or unregistered twice; it is only touched
     * while the monitor is held.
     */
    private var detachReceiverRegistered = false

    val isConnected: Boolean get() = activeDevice != null

    /**
     * Blocks for a detection of up to the timeout and describes each device found as a map;
     * nothing is opened and no permission is requested here.
     */
    fun listDevices(): List<Map<String, Any?>> {
        return detectDevices().map { device ->
            val usb = device.usbDevice
            mapOf(
                "serialNumber" to device.id,
                "vendorId" to usb.vendorId,
                "productId" to usb.productId,
                "deviceId" to usb.deviceId,
                "deviceName" to usb.deviceName,
                "manufacturerName" to safeDescriptor { usb.manufacturerName },
                "productName" to device.displayName.ifBlank {
                    "Datalogic scanner-scale"
                },
                "permissionGranted" to device.checkUsbConnectionPermission(),
                "connectionType" to device.connectionType.name,
            )
        }
    }

    @Synchronized
    fun start(deviceId: String?): Map<String, Any?> {
        // Null or whitespace-only ids become empty and are rejected with IllegalArgumentException
        // before any active device is closed.
        val requestedId = deviceId?.trim().orEmpty()
        require(requestedId.isNotEmpty()) { "Select a Datalogic USB device" }

        // Closes any previously active device first, so at most one device is open and listening
        // through this bridge at a time.
        stop()
        // The vendor check repeats the filter in detectDevices; an id that is not found ends in
        // IOException.
        val device = detectDevices().firstOrNull {
            it.id == requestedId && it.usbDevice.vendorId == DATALOGIC_VENDOR_ID
        } ?: throw IOException("Datalogic USB device $requestedId is not connected")

        // Without permission, the system dialog is requested and start fails with
        // SecurityException; the request's outcome is not awaited, so the caller must call start
        // again after approval.
        if (!device.checkUsbConnectionPermission()) {
            val usbDevice = device.usbDevice
            device.requestPermissionForDevice(usbDevice, appContext)
            throw SecurityException(
                "USB permission requested for ${device.displayName}. " +
                    "Approve it, then press Connect again."
            )
        }

        // The SDK reports success as 0; any other code is put into the exception message.
        val result = device.openDevice(appContext)
        if (result != 0) {
            throw IOException(
                "Unable to open ${device.displayName} (SDK result $result)"
            )
        }

        try {
            // Listeners are registered before the scale checks, so that on any failure below
            // closeDevice has them to unregister.
            device.registerUsbScanListener(scanListener)
            device.registerUsbScaleListener(scaleListener)
            if (!device.isScaleAvailable) {
                throw IOException(
                    "${device.displayName} is connected, but its current USB " +
                        "interface does not expose the scale"
                )
            }
            if (!device.startScale()) {
                throw IOException("Unable to start the Datalogic scale service")
            }

            // activeDevice is set only after the scale starts, so events delivered before this
            // point carry an empty serialNumber, because the listeners read it from activeDevice.
            activeDevice = device
            registerDetachReceiver()
            emit(
                mapOf(
                    "type" to "connected",
                    "role" to "combined",
                    "serialNumber" to device.id,
                    "data" to ByteArray(0),
                    "message" to device.connectionType.name,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )
            return mapOf(
                "connected" to true,
                "profile" to "magellan9600i",
                "deviceId" to device.id,
                "connectionType" to device.connectionType.name,
                "scaleAvailable" to true,
            )
        } catch (error: Exception) {
            // Any failure after opening releases the device and rethrows, leaving activeDevice
            // null as the earlier stop left it.
            closeDevice(device)
            throw error
        }
    }

    /**
     * The result depends only on whether start has set an active device; nothing is sent to the
     * device here.
     */
    fun requestWeight(): Boolean {
        return activeDevice != null
    }

    @Synchronized
    fun stop(): Boolean {
        // State is cleared before the device is closed, so listener events arriving during the
        // close see no active device.
        val device = activeDevice
        activeDevice = null
        unregisterDetachReceiver()

        device?.let(::closeDevice)
        return true
    }

    fun dispose() {
        stop()
    }

    /**
     * Passes on the raw bytes, the decoded text, and the barcode type as message, on whatever
     * thread the SDK calls it from.
     */
    private val scanListener = object : UsbScanListener {
        override fun onScan(scanData: UsbScanData) {
            emit(
                mapOf(
                    "type" to "barcode",
                    "role" to "combined",
                    "serialNumber" to (activeDevice?.id ?: ""),
                    "data" to scanData.rawData,
                    "barcode" to scanData.barcodeData,
                    "message" to scanData.barcodeType,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Status, weight and unit name are forwarded exactly as the SDK gives them, with no
     * conversion.
     */
    private val scaleListener = object : UsbScaleListener {
        override fun onScale(scaleData: ScaleData) {
            emit(
                mapOf(
                    "type" to "scale",
                    "role" to "combined",
                    "serialNumber" to (activeDevice?.id ?: ""),
                    "data" to ByteArray(0),
                    "status" to scaleData.status,
                    "weight" to scaleData.weight,
                    "unit" to scaleData.unit.name,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Reacts only when the detached USB device is the one wrapped by the active device, matched by
     * deviceId; all other detaches are ignored.
     */
    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
            val detached = usbDeviceFrom(intent) ?: return
            // Locks the same monitor as start and stop. Because synchronized is inline, the
            // returns inside it leave onReceive entirely when nothing is active or the ids differ.
            val device = synchronized(this@DatalogicUsbBridge) {
                val current = activeDevice ?: return
                if (current.usbDevice.deviceId != detached.deviceId) return
                activeDevice = null
                unregisterDetachReceiver()
                current
            }
            // Closing and emitting happen outside the lock, and the fatal error event is sent even
            // though stop was never called.
            closeDevice(device)
            emit(
                mapOf(
                    "type" to "error",
                    "role" to "combined",
                    "serialNumber" to device.id,
                    "data" to ByteArray(0),
                    "message" to "Datalogic USB scanner-scale disconnected",
                    "fatal" to true,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Each step has its own try, so a failing step is logged and the later steps still run, ending
     * with closing the device.
     */
    private fun closeDevice(device: DatalogicDevice) {
        try {
            device.unregisterUsbScanListener(scanListener)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to unregister scanner listener", error)
        }
        try {
            device.unregisterUsbScaleListener(scaleListener)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to unregister scale listener", error)
        }
        try {
            device.stopScale()
        } catch (error: Exception) {
            Log.w(TAG, "Unable to stop scale", error)
        }
        try {
            device.closeDevice(appContext)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to close Datalogic USB device", error)
        }
    }

    /**
     * Turns the SDK's asynchronous detection callback into a blocking call. The latch waits up to
     * 3000 ms, and a timeout throws IOException. The AtomicReference carries the filtered list
     * from the callback's thread to the waiting one.
     */
    private fun detectDevices(): List<DatalogicDevice> {
        val latch = CountDownLatch(1)
        val devices = AtomicReference<List<DatalogicDevice>>(emptyList())
        DatalogicDeviceManager.detectDevice(appContext) { detected ->
            devices.set(detected.filter { device ->
                device.usbDevice.vendorId == DATALOGIC_VENDOR_ID
            })
            latch.countDown()
        }
        if (!latch.await(DETECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            throw IOException("Timed out while detecting Datalogic USB devices")
        }
        return devices.get()
    }

    @Suppress("DEPRECATION")
    private fun registerDetachReceiver() {
        // Idempotent through the flag, so registration happens once per successful start.
        if (detachReceiverRegistered) return
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // From API 33 the overload taking flags is used and the receiver is marked not exported;
        // older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                detachReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            appContext.registerReceiver(detachReceiver, filter)
        }
        detachReceiverRegistered = true
    }

    private fun unregisterDetachReceiver() {
        if (!detachReceiverRegistered) return
        try {
            appContext.unregisterReceiver(detachReceiver)
        } catch (_: IllegalArgumentException) {
            // The receiver was no longer registered.
        }
        // The flag is cleared even when the platform reported the receiver as already gone.
        detachReceiverRegistered = false
    }

    @Suppress("DEPRECATION")
    private fun usbDeviceFrom(intent: Intent): UsbDevice? {
        // API 33 added the typed getParcelableExtra; older releases fall back to the deprecated
        // untyped one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                UsbManager.EXTRA_DEVICE,
                UsbDevice::class.java,
            )
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    /**
     * Exceptions thrown by the callback are logged and swallowed, so a failing consumer cannot
     * abort start, a listener or the detach handler.
     */
    private fun emit(event: Map<String, Any?>) {
        try {
            onEvent(event)
        } catch (error: Exception) {
            Log.e(TAG, "Unable to emit Datalogic USB event", error)
        }
    }

    private fun safeDescriptor(block: () -> String?): String? {
        return try {
            block()
        } catch (_: SecurityException) {
            null
        }
    }

    companion object {
        private const val TAG = "DatalogicUsbBridge"
        private const val DATALOGIC_VENDOR_ID = 0x05F9
        private const val DETECTION_TIMEOUT_MILLIS = 3_000L
    }
}
