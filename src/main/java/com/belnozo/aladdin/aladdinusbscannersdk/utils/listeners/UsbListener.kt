/*
 * Callback pair reporting when a USB device is attached or detached.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

import android.hardware.usb.UsbDevice

interface UsbListener {
    fun onDeviceAttachedListener(device: UsbDevice)
    fun onDeviceDetachedListener(device: UsbDevice)
}
