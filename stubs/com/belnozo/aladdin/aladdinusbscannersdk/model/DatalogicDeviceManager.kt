// Stands in for the Datalogic USB SDK's device manager: finds the attached USB devices.
package com.belnozo.aladdin.aladdinusbscannersdk.model

import android.content.Context
import android.hardware.usb.UsbManager

object DatalogicDeviceManager {
    /** Calls back on a worker thread with a device for each attached USB device. */
    fun detectDevice(context: Context, onDetected: (List<DatalogicDevice>) -> Unit) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        Thread { onDetected(manager.deviceList.values.map { DatalogicDevice(it, manager) }) }.start()
    }
}
