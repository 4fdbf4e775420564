/*
 * Connects Flutter method-channel callers to a USB scale behind a CH34x serial adapter, asking for
 * USB permission when it is missing. connect picks the first matching device, then either opens it
 * at once or registers permissionReceiver and a 30-second timeout before requesting access. The
 * grant, denial, detach and timeout paths all end in openScale or fail. Every waiting
 * MethodChannel.Result sits in pendingConnections and is answered together, either with
 * success(true) or with one error code. stopSession and clearPermissionRequest tear down the
 * driver, scale and broadcast registrations, and run on every failure as well as on disconnect.
 */
package com.renvelia.sipo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.wch.ch34xuartdriver.CH34xUARTDriver

import com.zensavik.Longfly_Scale
import com.zensavik.Scale_USB_LoadDrv

import io.flutter.plugin.common.MethodChannel

/**
 * readings is handed to Longfly_Scale as its Handler, and its messages with what value 100 are
 * removed whenever a session stops.
 */
class A0ScaleBridge(
    context: Context,
    private val readings: Handler,
) {
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val permissionContext = A0UsbContext(appContext)
    /**
     * Non-empty exactly while a connect attempt is unresolved; connect treats it as the in-flight
     * flag, so callers arriving meanwhile join this queue instead of starting a second attempt.
     */
    private val pendingConnections = mutableListOf<MethodChannel.Result>()
    private var driver: CH34xUARTDriver? = null
    var scale: Longfly_Scale? = null
        private set
    /**
     * Set only while a permission request is outstanding; permissionReceiver ignores every
     * broadcast while it is null.
     */
    private var permissionDevice: UsbDevice? = null
    private var permissionIntent: PendingIntent? = null
    private var sessionContext: A0UsbContext? = null

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val requested = permissionDevice ?: return
            val device =
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // Broadcasts about other devices are ignored, so unplugging an unrelated USB device
            // does not cancel this attempt.
            if (device.deviceName != requested.deviceName) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // The grant is checked through UsbManager rather than an intent extra; a
                    // refused dialog ends in ERROR_PERMISSION_DENIED.
                    if (usbManager.hasPermission(requested)) {
                        openScale()
                    } else {
                        fail(
                            ERROR_PERMISSION_DENIED,
                            "Allow SIPO to access the A0 USB scale, then try again.",
                        )
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> fail(
                    ERROR_NOT_CONNECTED,
                    "The A0 scale was disconnected. Check its power and USB cable.",
                )
            }
        }
    }

    /**
     * Posted when permission is requested and removed by clearPermissionRequest, so it fires only
     * if no grant, denial or detach arrived within 30 000 ms.
     */
    private val permissionTimeout = Runnable {
        fail(
            ERROR_PERMISSION_TIMEOUT,
            "USB access was not confirmed. Reconnect the A0 scale and try again.",
        )
    }

    fun connect(result: MethodChannel.Result) {
        // An attempt is already running, so this result is answered together with it.
        if (pendingConnections.isNotEmpty()) {
            pendingConnections.add(result)
            return
        }

        if (scale != null && driver?.isConnected == true) {
            result.success(true)
            return
        }

        // Drops any stale scale or driver, such as one whose driver no longer reports connected,
        // before queueing this result.
        stopSession()
        pendingConnections.add(result)

        try {
            // Takes the first device matching both CH34x constants; with several matching adapters
            // plugged in, the device map's iteration order decides.
            val device = usbManager.deviceList.values.firstOrNull { candidate ->
                candidate.vendorId == CH34X_VENDOR_ID &&
                    candidate.productId in CH34X_PRODUCT_IDS
            }
            if (device == null) {
                fail(
                    ERROR_DEVICE_NOT_FOUND,
                    "No A0 USB scale was found. Check its power and USB cable.",
                )
                return
            }

            permissionDevice = device
            if (usbManager.hasPermission(device)) {
                openScale()
                return
            }

            // Detaches are also watched, so unplugging during the system dialog fails the attempt
            // instead of waiting for the timeout.
            permissionContext.registerReceiver(
                permissionReceiver,
                IntentFilter(ACTION_USB_PERMISSION).apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                },
            )
            mainHandler.postDelayed(permissionTimeout, PERMISSION_TIMEOUT_MS)
            val intent = Intent(ACTION_USB_PERMISSION)
            permissionIntent = A0UsbCompatibility.getBroadcast(appContext, 0, intent, 0)
            usbManager.requestPermission(device, permissionIntent)
        } catch (error: Exception) {
            Log.e(TAG, "A0 USB startup failed", error)
            fail(ERROR_GENERAL, "Could not connect to the A0 scale. Reconnect it and try again.")
        }
    }

    fun restart(result: MethodChannel.Result) {
        // disconnect fails any pending callers with ERROR_DISCONNECTED before the new attempt
        // queues this result.
        disconnect()
        connect(result)
    }

    fun disconnect() {
        if (pendingConnections.isNotEmpty()) {
            fail(ERROR_DISCONNECTED, "A0 scale connection was cancelled.")
        }
        stopSession()
        clearPermissionRequest()
    }

    private fun openScale() {
        try {
            // A fresh wrapper per session, kept in sessionContext, so any receivers the driver
            // registers through it are unregistered by stopSession.
            val connectionContext = A0UsbContext(appContext)
            sessionContext = connectionContext
            val connectedDriver = CH34xUARTDriver(
                usbManager,
                connectionContext,
                DRIVER_USB_PERMISSION,
            )
            driver = connectedDriver
            // Shared static slot; stopSession clears it only while it still holds this bridge's
            // driver.
            Scale_USB_LoadDrv.driver = connectedDriver
            scale = Longfly_Scale("USB", connectionContext, readings)
            // Checked after the scale is built, so on failure stopSession calls scale.stop()
            // rather than CloseDevice().
            if (!connectedDriver.isConnected) {
                fail(
                    ERROR_CONNECTION_FAILED,
                    "The A0 USB port could not be opened. Reconnect the scale and try again.",
                )
                return
            }
            // Copied and cleared before answering, so a callback that calls connect again starts a
            // new attempt instead of joining this finished one.
            val results = pendingConnections.toList()
            pendingConnections.clear()
            // Also cancels the timeout, which would otherwise later call fail and stop an already
            // connected session.
            clearPermissionRequest()
            results.forEach { it.success(true) }
        } catch (error: Exception) {
            Log.e(TAG, "A0 scale initialisation failed", error)
            fail(ERROR_CONNECTION_FAILED, "Could not connect to the A0 scale. Reconnect it and try again.")
        }
    }

    private fun fail(code: String, message: String) {
        Log.w(TAG, "$code: $message")
        // Same copy-then-clear order as openScale; the session is torn down before callers see the
        // error, so a retry from the error callback finds nothing open.
        val results = pendingConnections.toList()
        pendingConnections.clear()
        clearPermissionRequest()
        stopSession()
        results.forEach { it.error(code, message, null) }
    }

    private fun clearPermissionRequest() {
        // Works with no request outstanding: each step tolerates a null intent or an empty
        // receiver set.
        mainHandler.removeCallbacks(permissionTimeout)
        permissionIntent?.cancel()
        permissionIntent = null
        permissionDevice = null
        permissionContext.close()
    }

    private fun stopSession() {
        try {
            // When a scale exists its stop() is used; only a driver without a scale gets
            // CloseDevice().
            val connectedScale = scale
            if (connectedScale != null) {
                connectedScale.stop()
            } else {
                driver?.CloseDevice()
            }
        } catch (error: Exception) {
            Log.w(TAG, "A0 USB cleanup failed", error)
        } finally {
            scale = null
            sessionContext?.close()
            sessionContext = null
            if (Scale_USB_LoadDrv.driver === driver) Scale_USB_LoadDrv.driver = null
            driver = null
            readings.removeMessages(100)
        }
    }

    companion object {
        private const val TAG = "A0ScaleBridge"
        private const val PERMISSION_TIMEOUT_MS = 30_000L
        private const val ACTION_USB_PERMISSION = "com.renvelia.sipo.A0_USB_PERMISSION"
        /**
         * Passed to CH34xUARTDriver; distinct from ACTION_USB_PERMISSION, which only
         * permissionReceiver listens for.
         */
        private const val DRIVER_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION"
        private const val ERROR_DEVICE_NOT_FOUND = "A0_SCALE_NOT_FOUND"
        private const val ERROR_NOT_CONNECTED = "A0_SCALE_NOT_FOUND"
        private const val ERROR_PERMISSION_DENIED = "A0_USB_PERMISSION_DENIED"
        private const val ERROR_PERMISSION_TIMEOUT = "A0_USB_PERMISSION_TIMEOUT"
        private const val ERROR_DISCONNECTED = "A0_SCALE_DISCONNECTED"
        private const val ERROR_CONNECTION_FAILED = "A0_SCALE_CONNECTION_FAILED"
        private const val ERROR_GENERAL = "A0_SCALE_CONNECTION_FAILED"

        private const val CH34X_VENDOR_ID = 0x1A86
        private val CH34X_PRODUCT_IDS = setOf(0x7523, 0x5523, 0x5512, 0xE010)
    }
}
