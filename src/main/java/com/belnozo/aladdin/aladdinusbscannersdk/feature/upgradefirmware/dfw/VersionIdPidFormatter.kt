/*
 * Formats a byte as "0x" plus two uppercase hex digits, so 10 becomes "0x0A".
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val VersionIdPidFormatter: (Byte) -> CharSequence
    get() = { b ->
        String.format("0x%02X", b)
    }
