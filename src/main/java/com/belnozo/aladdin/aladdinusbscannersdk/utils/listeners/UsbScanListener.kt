/*
 * Single callback through which UsbScanData results are handed to an implementer.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

import com.belnozo.aladdin.aladdinusbscannersdk.model.UsbScanData

interface UsbScanListener {
    fun onScan(scanData: UsbScanData)
}
