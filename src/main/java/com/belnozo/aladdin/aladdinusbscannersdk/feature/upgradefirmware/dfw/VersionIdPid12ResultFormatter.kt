/*
 * Formats a byte as "0x" plus two uppercase hex digits, so -1 becomes "0xFF".
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val VersionIdPid12ResultFormatter: (Byte) -> CharSequence
    get() = { b ->
        String.format("0x%02X", b)
    }
