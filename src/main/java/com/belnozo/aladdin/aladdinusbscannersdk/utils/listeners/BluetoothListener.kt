/*
 * Callback pair reporting when a Bluetooth device is attached or detached.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

import android.bluetooth.BluetoothDevice

interface BluetoothListener {
    fun onDeviceAttachedListener(device: BluetoothDevice)
    fun onDeviceDetachedListener(device: BluetoothDevice)
}
