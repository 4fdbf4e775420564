/*
 * Formats a byte as two uppercase hex digits, so -1 becomes "FF".
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val SendFirmwareBlockDataAltFormatter: (Byte) -> CharSequence
    get() = { b ->
        String.format("%02X", b)
    }
