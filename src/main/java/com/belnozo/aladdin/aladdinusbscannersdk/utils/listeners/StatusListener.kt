/*
 * Callbacks delivering a device's product ID, status and name, or an integer error status.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

import com.belnozo.aladdin.aladdinusbscannersdk.utils.enums.DeviceStatus

interface StatusListener {
    fun onStatus(productId: String, status: DeviceStatus, deviceName: String)
    fun onError(errorStatus: Int)
}
