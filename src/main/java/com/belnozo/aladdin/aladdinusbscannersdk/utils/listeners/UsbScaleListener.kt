/*
 * Single callback through which ScaleData readings are handed to an implementer.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

import com.belnozo.aladdin.aladdinusbscannersdk.model.ScaleData

interface UsbScaleListener {
    fun onScale(scaleData: ScaleData)
}
