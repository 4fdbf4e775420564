/*
 * Stand-in for the MoreFun terminal's YSDK device service (com.morefun.ysdk/.DeviceService) and
 * its multiple-app printer, over the binder layouts MoreFunPrinterBridge writes. The printer keeps
 * what it is sent; its return code is the state the host gives it (0 = ready).
 */
package com.morefun.ysdk

import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

class DeviceService(val printer: Printer = Printer()) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION + 27) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.morefun.yapi.engine.DeviceServiceEngine")
        reply?.writeNoException()
        reply?.writeStrongBinder(printer)
        return true
    }
}

class Printer(@Volatile var state: Int = 0) : Binder() {
    @Volatile var image: Bitmap? = null
    @Volatile var options: Bundle? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION + 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.morefun.yapi.device.printer.MultipleAppPrinter")
        val bitmap = if (data.readInt() != 0) Bitmap.CREATOR.createFromParcel(data) else null
        val listener = data.readStrongBinder()
        options = if (data.readInt() != 0) data.readBundle() else null
        reply?.writeNoException()
        reply?.writeInt(state)
        if (state != 0) return true
        image = bitmap
        // The print's result: the image has to fit the 384-dot head.
        val result = if (bitmap != null && bitmap.width <= 384) 0 else ERROR_IMAGE
        val call = Parcel.obtain()
        try {
            call.writeInterfaceToken("com.morefun.yapi.device.printer.OnPrintListener")
            call.writeInt(result)
            listener?.transact(IBinder.FIRST_CALL_TRANSACTION, call, null, IBinder.FLAG_ONEWAY)
        } finally {
            call.recycle()
        }
        return true
    }

    companion object {
        const val ERROR_IMAGE = -3
    }
}
