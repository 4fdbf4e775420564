package com.renvelia.sipo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.sunmi.devices.PrinterService

/**
 * Sends raw ESC/POS bytes and the cash drawer pulse to the SUNMI built-in printer service, which
 * it binds once per process. Until the service is bound it logs and sends nothing.
 */
class SunmiPrintHelper private constructor() {
    companion object {
        private const val TAG = "SunmiPrintHelper"
        private val SERVICE = ComponentName("com.sunmi.devices", PrinterService::class.java.name)
        private val instance = SunmiPrintHelper()

        @JvmStatic
        fun getInstance() = instance
    }

    @Volatile private var printer: PrinterService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printer = service as? PrinterService
            if (printer == null) Log.w(TAG, "SUNMI printer service is unavailable")
        }

        // Android binds again when the service comes back.
        override fun onServiceDisconnected(name: ComponentName?) {
            printer = null
        }
    }

    fun initSunmiPrinterService(context: Context) {
        // Bound once; until then each call asks again, with the same connection.
        if (printer != null) return
        val bound = runCatching {
            context.applicationContext.bindService(Intent().setComponent(SERVICE), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) Log.w(TAG, "Could not bind the SUNMI printer service")
    }

    fun sendRawData(data: ByteArray) {
        printer?.sendRawData(data) ?: Log.w(TAG, "SUNMI printer service is not bound; ${data.size} bytes not sent")
    }

    /** True once the pulse has gone to the printer service. */
    fun openCashBox(): Boolean {
        val service = printer
        if (service == null) {
            Log.w(TAG, "SUNMI printer service is not bound; drawer not opened")
            return false
        }
        service.openDrawer()
        return true
    }
}
