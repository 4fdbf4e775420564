/*
 * Formats a byte as two uppercase hex digits with no prefix, so -1 becomes "FF".
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val HostEndHexFormatter: (Byte) -> CharSequence
    get() = { b ->
        String.format("%02X", b)
    }
