/*
 * Prints captured PNG receipts on a built-in printer by binding a vendor device service and
 * calling it through hand-built binder parcels. A call to getPrinterBinder goes through
 * awaitService, which starts a bind if needed and waits for the ServiceConnection callback. It
 * then asks the service for a printer binder with discoverPrinter and caches it. printPng scales
 * the image, sends it with a callback binder and blocks until that callback reports a code or the
 * timeout ends. All connection state changes under connectionLock, and each change checks the
 * current connection by identity so callbacks from a released binding are ignored; close() is
 * final.
 */
package com.renvelia.sipo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Prints on the MoreFun built-in printer by binding the vendor YSDK device
 * service and talking to it with raw binder transactions.
 */
class MoreFunPrinterBridge @JvmOverloads constructor(
    context: Context,
    private val serviceTimeoutMs: Long = SERVICE_TIMEOUT_MS,
) {
    /**
     * The application context is used so the binding does not depend on the lifetime of the
     * context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Guards connection, service, printer, connectionStage and closed, and is the monitor
     * awaitService waits on and the callbacks notify.
     */
    private val connectionLock = Object()

    @Volatile private var closed = false
    @Volatile private var connection: ServiceConnection? = null
    @Volatile private var service: IBinder? = null
    @Volatile private var printer: IBinder? = null
    /**
     * Free-form state label reported by diagnostics(); each transition in this class overwrites
     * it.
     */
    @Volatile private var connectionStage = "not_started"
    @Volatile private var lastExceptionType: String? = null
    /**
     * Only incremented inside connectionLock, but diagnostics() reads it without the lock.
     */
    @Volatile private var bindAttempts = 0

    /** Begins an asynchronous bind without blocking the caller. */
    fun start() {
        synchronized(connectionLock) {
            // A non-null connection means a bind is already pending, so repeated calls while
            // binding do not register a second ServiceConnection.
            if (closed || service?.isBinderAlive == true || connection != null) return
            val nextConnection = newConnection()
            // Stored before bindService so the callbacks, which may arrive on another thread, can
            // recognise themselves as the current connection.
            connection = nextConnection
            connectionStage = "binding"
            bindAttempts += 1
            try {
                val flags = Context.BIND_AUTO_CREATE
                val serviceIntent = Intent(SERVICE_ACTION).setComponent(
                    ComponentName(SERVICE_PACKAGE, SERVICE_CLASS),
                )
                val bound = appContext.bindService(
                    serviceIntent,
                    nextConnection,
                    flags,
                )
                if (!bound) {
                    // A false result means no binding exists, so the state is cleared and
                    // awaitService sees a null connection.
                    releaseConnection(nextConnection, "bind_rejected")
                    Log.w(TAG, "MoreFun built-in printer service is unavailable")
                }
            } catch (error: Exception) {
                lastExceptionType = error.javaClass.simpleName
                releaseConnection(
                    nextConnection,
                    if (error is SecurityException) "permission_denied" else "bind_failed",
                )
                Log.w(TAG, "Unable to bind the MoreFun built-in printer service", error)
            }
            // The ServiceConnection delivers completion asynchronously.
        }
    }

    /** Verifies that the vendor printer binder can be obtained. */
    fun isAvailable(): Boolean = getPrinterBinder() != null

    /** Re-checks that the vendor printer binder can be obtained. */
    fun reset(): Boolean = isAvailable()

    /**
     * Fields are read without connectionLock, so the map may combine values from slightly
     * different moments.
     */
    fun diagnostics(): Map<String, Any?> {
        val values = linkedMapOf<String, Any?>(
            "stage" to connectionStage,
            "exception_type" to lastExceptionType,
            "bind_attempts" to bindAttempts,
            "service_connected" to (service?.isBinderAlive == true),
            "printer_connected" to (printer?.isBinderAlive == true),
            "service_package" to SERVICE_PACKAGE,
            "service_class" to SERVICE_CLASS,
            "android_sdk" to Build.VERSION.SDK_INT,
            "device_model" to Build.MODEL,
            "printer_permission_granted" to (
                appContext.checkSelfPermission(PRINTER_PERMISSION) == PackageManager.PERMISSION_GRANTED
            ),
        )

        try {
            // MATCH_DISABLED_COMPONENTS lets a disabled service still be found, so it shows up as
            // service_enabled=false rather than service_installed=false.
            val serviceInfo = appContext.packageManager.getServiceInfo(
                ComponentName(SERVICE_PACKAGE, SERVICE_CLASS),
                PackageManager.MATCH_DISABLED_COMPONENTS,
            )
            values["service_installed"] = true
            values["service_enabled"] = serviceInfo.enabled && serviceInfo.applicationInfo.enabled
            values["service_exported"] = serviceInfo.exported
            // Parsed as (flags and FLAG_STOPPED) != 0, because infix calls bind tighter than !=.
            values["vendor_package_stopped"] = serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_STOPPED != 0
            values["required_permission"] = serviceInfo.permission
            // True when the service demands no permission, or when this app holds the one it
            // demands.
            values["required_permission_granted"] =
                serviceInfo.permission.isNullOrEmpty() ||
                appContext.checkSelfPermission(serviceInfo.permission) ==
                PackageManager.PERMISSION_GRANTED
        } catch (_: PackageManager.NameNotFoundException) {
            values["service_installed"] = false
        } catch (error: Exception) {
            // Any other failure leaves the service_* keys out and records only the exception class
            // name.
            values["service_inspection_error"] = error.javaClass.simpleName
        }
        return values
    }

    /**
     * Serialises whole print jobs on this instance's monitor, which getPrinterBinder also uses, so
     * binder lookup and printing never interleave.
     */
    @Synchronized
    fun printPng(png: ByteArray): Boolean {
        require(png.isNotEmpty()) { "A captured PNG receipt is required" }
        val source = BitmapFactory.decodeByteArray(png, 0, png.size)
            ?: throw IllegalArgumentException("The captured receipt PNG is invalid")
        // May return source itself when it already fits, which the finally block accounts for.
        val printable = fitPrinterWidth(source)
        try {
            val printerBinder = getPrinterBinder()
                ?: throw IllegalStateException("MoreFun built-in printer is unavailable")

            val callback = PrintResultCallback()
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            val callReturned = try {
                data.writeInterfaceToken(PRINTER_DESCRIPTOR)
                // The leading 1 follows the AIDL convention that marks a parcelable argument as
                // present before its contents are written.
                data.writeInt(1) // Non-null AIDL Bitmap argument.
                printable.writeToParcel(data, 0)
                data.writeStrongBinder(callback)
                data.writeInt(1) // Non-null AIDL Bundle argument.
                Bundle().apply { putInt(PRINTER_GRAY_LEVEL, DEFAULT_GRAY_LEVEL) }
                    .writeToParcel(data, 0)

                // transact returns false when the remote side does not handle this transaction
                // code.
                if (!printerBinder.transact(
                        TRANSACTION_PRINT_IMAGE,
                        data,
                        reply,
                        0,
                    )
                ) {
                    throw IllegalStateException("MoreFun image print transaction was rejected")
                }
                // Rethrows any exception the remote side wrote into the reply before its return
                // value is read.
                reply.readException()
                // The int return value of the remote call; it is only a first-stage status, and
                // the final result arrives later through the callback.
                reply.readInt()
            } finally {
                reply.recycle()
                data.recycle()
            }

            // A non-zero immediate code means the job was refused, so the method returns without
            // waiting for the callback.
            if (callReturned != PRINT_SUCCESS) {
                Log.w(TAG, "MoreFun rejected image print with code $callReturned")
                return false
            }

            // Blocks for up to PRINT_TIMEOUT_SECONDS; null means no result was delivered in time.
            val callbackCode = callback.await(PRINT_TIMEOUT_SECONDS)
            if (callbackCode == null) {
                Log.w(TAG, "Timed out waiting for MoreFun printer completion")
                return false
            }

            Log.i(TAG, "MoreFun image print completed with code $callbackCode")
            return callbackCode == PRINT_SUCCESS
        } finally {
            // The scaled copy is recycled only when it is a separate bitmap, and source always,
            // once the transaction and wait are finished.
            if (printable !== source) printable.recycle()
            source.recycle()
        }
    }

    /** Releases the connection; a closed bridge does not bind again. */
    fun close() {
        synchronized(connectionLock) {
            // Set before releasing so a waiting awaitService loop exits and later start() calls
            // return without binding.
            closed = true
            releaseConnection(connection, stage = "closed")
        }
    }

    private fun newConnection(): ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            synchronized(connectionLock) {
                // Ignores a connection this bridge has already replaced or released, and any
                // connection after close().
                if (connection !== this || closed) return
                service = binder
                // Cleared so getPrinterBinder discovers the printer again from the new service
                // binder.
                printer = null
                connectionStage = "service_connected"
                lastExceptionType = null
                // Wakes awaitService, which re-checks its loop condition.
                connectionLock.notifyAll()
            }
            Log.i(TAG, "Connected to the MoreFun YSDK printer service")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            synchronized(connectionLock) {
                // After close() the connection is already null, so this identity check alone
                // filters late callbacks.
                if (connection !== this) return
                service = null
                printer = null
                connectionStage = "service_disconnected"
                connectionLock.notifyAll()
            }
            Log.w(TAG, "MoreFun built-in printer service disconnected")
        }

        override fun onBindingDied(name: ComponentName) {
            // Clears connection, so the next awaitService goes through start() and binds again.
            releaseConnection(this, stage = "binding_died")
            Log.w(TAG, "MoreFun built-in printer binding died")
        }

        override fun onNullBinding(name: ComponentName) {
            releaseConnection(this, stage = "null_binding")
            Log.w(TAG, "MoreFun built-in printer returned a null binding")
        }
    }

    /**
     * Acts only when expected is still the current connection. With both null, as in close()
     * before any bind, it just sets the stage and unbinds nothing.
     */
    private fun releaseConnection(expected: ServiceConnection?, stage: String) {
        synchronized(connectionLock) {
            if (connection !== expected) return
            connection = null
            service = null
            printer = null
            connectionStage = stage
            connectionLock.notifyAll()
        }
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, which a rejected bind leaves behind.
            expected?.let(appContext::unbindService)
        } catch (_: IllegalArgumentException) {
            // The service was not bound; nothing to unbind.
        }
    }

    /**
     * Returns a live service binder, starting a bind and waiting up to serviceTimeoutMs when none
     * is connected.
     */
    private fun awaitService(): IBinder? {
        service?.takeIf(IBinder::isBinderAlive)?.let { return it }

        start()
        val deadline = SystemClock.elapsedRealtime() + serviceTimeoutMs
        synchronized(connectionLock) {
            // Null here means start() left no connection: the bridge is closed or the bind was
            // rejected or threw.
            val waitingFor = connection ?: return null
            while (
                service?.isBinderAlive != true &&
                connection === waitingFor &&
                !closed
            ) {
                // Recomputed after every wakeup, so an early notifyAll or a spurious wakeup still
                // respects the original deadline.
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) break
                connectionLock.wait(remaining)
            }
            service?.takeIf(IBinder::isBinderAlive)?.let { return it }

            // Drop a bind that did not complete in time.
            if (connection === waitingFor) releaseConnection(waitingFor, "service_timeout")
        }
        return null
    }

    @Synchronized
    private fun getPrinterBinder(): IBinder? {
        // Fast path: a live cached printer binder needs no service round trip.
        printer?.takeIf(IBinder::isBinderAlive)?.let { return it }

        // Two attempts: a failed discovery releases the connection, so the second awaitService
        // starts a fresh bind.
        repeat(2) {
            val observedService = awaitService() ?: return@repeat
            // Snapshot used after discovery to detect that the connection changed while the
            // transaction ran.
            val observedConnection = connection
            try {
                val discoveredPrinter = discoverPrinter(observedService)
                if (discoveredPrinter?.isBinderAlive == true) {
                    synchronized(connectionLock) {
                        // If a reconnect or close happened during discovery, the discovered binder
                        // belongs to stale state and is discarded.
                        if (connection !== observedConnection ||
                            service !== observedService ||
                            closed
                        ) {
                            return@repeat
                        }
                        printer = discoveredPrinter
                        connectionStage = "printer_ready"
                        return discoveredPrinter
                    }
                } else {
                    // A null or dead printer binder forces a rebind instead of caching it.
                    releaseConnection(observedConnection, "printer_binder_null")
                }
            } catch (error: Exception) {
                lastExceptionType = error.javaClass.simpleName
                releaseConnection(observedConnection, "printer_discovery_failed")
                Log.w(TAG, "Unable to obtain the MoreFun printer binder", error)
            }
        }
        return null
    }

    /**
     * Sends only the interface token and reads the printer binder from the reply; an exception
     * from readException propagates to getPrinterBinder.
     */
    private fun discoverPrinter(serviceBinder: IBinder): IBinder? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DEVICE_SERVICE_DESCRIPTOR)
            if (!serviceBinder.transact(TRANSACTION_GET_MULTIPLE_APP_PRINTER, data, reply, 0)) {
                throw IllegalStateException("MoreFun printer discovery transaction was rejected")
            }
            reply.readException()
            return reply.readStrongBinder()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Only shrinks images wider than the printer, keeping the aspect ratio; for example 768×1000
     * becomes 384×500, and height never drops below 1.
     */
    private fun fitPrinterWidth(bitmap: Bitmap): Bitmap {
        if (bitmap.width <= PRINTER_WIDTH_DOTS) return bitmap
        val height = (
            bitmap.height.toDouble() * PRINTER_WIDTH_DOTS / bitmap.width
        ).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, PRINTER_WIDTH_DOTS, height, true)
    }

    /**
     * One-shot local binder that plays the print listener role: the first result releases the
     * latch that printPng waits on.
     */
    private class PrintResultCallback : Binder() {
        private val latch = CountDownLatch(1)
        @Volatile private var resultCode: Int? = null

        init {
            // Sets the descriptor reported by getInterfaceDescriptor without attaching a local
            // interface object.
            attachInterface(null, PRINT_LISTENER_DESCRIPTOR)
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return when (code) {
                TRANSACTION_ON_PRINT_RESULT -> {
                    // Throws SecurityException if the caller did not write the listener token
                    // first.
                    data.enforceInterface(PRINT_LISTENER_DESCRIPTOR)
                    // Stored before countDown so the thread woken in await sees the value.
                    resultCode = data.readInt()
                    latch.countDown()
                    reply?.writeNoException()
                    true
                }
                // Answers the standard descriptor query that binder clients send.
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(PRINT_LISTENER_DESCRIPTOR)
                    true
                }
                else -> super.onTransact(code, data, reply, flags)
            }
        }

        fun await(timeoutSeconds: Long): Int? {
            return if (latch.await(timeoutSeconds, TimeUnit.SECONDS)) resultCode else null
        }
    }

    private companion object {
        const val TAG = "MoreFunPrinterBridge"
        const val SERVICE_PACKAGE = "com.morefun.ysdk"
        const val SERVICE_CLASS = "com.morefun.ysdk.DeviceService"
        const val SERVICE_ACTION = "com.morefun.ysdk.service"
        const val DEVICE_SERVICE_DESCRIPTOR =
            "com.morefun.yapi.engine.DeviceServiceEngine"
        const val PRINTER_DESCRIPTOR =
            "com.morefun.yapi.device.printer.MultipleAppPrinter"
        const val PRINT_LISTENER_DESCRIPTOR =
            "com.morefun.yapi.device.printer.OnPrintListener"
        const val PRINTER_PERMISSION =
            "com.morefun.permission.CLOUDPOS_PRINTER"
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, matching the positions of the
         * remote methods as AIDL numbers them.
         */
        const val TRANSACTION_GET_MULTIPLE_APP_PRINTER =
            IBinder.FIRST_CALL_TRANSACTION + 27
        const val TRANSACTION_ON_PRINT_RESULT = IBinder.FIRST_CALL_TRANSACTION
        const val TRANSACTION_PRINT_IMAGE = IBinder.FIRST_CALL_TRANSACTION + 1
        const val PRINT_SUCCESS = 0
        const val PRINTER_WIDTH_DOTS = 384
        const val DEFAULT_GRAY_LEVEL = 30
        const val PRINTER_GRAY_LEVEL = "graylevel"
        /**
         * Default for serviceTimeoutMs when the constructor is called without it.
         */
        const val SERVICE_TIMEOUT_MS = 3_000L
        const val PRINT_TIMEOUT_SECONDS = 45L
    }
}
