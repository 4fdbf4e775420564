/*
 * Formats a byte as two uppercase hex digits, so 10 becomes "0A".
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val SendFirmwareBlockDataFormatter: (Byte) -> CharSequence
    get() = { b ->
        String.format("%02X", b)
    }
