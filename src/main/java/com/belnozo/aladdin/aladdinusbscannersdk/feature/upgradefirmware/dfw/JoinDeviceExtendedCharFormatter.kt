/*
 * Turns a byte into the char of its signed value, so 0x41 gives "A" and negative bytes give U+FF80
 * and up.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

private val JoinDeviceExtendedCharFormatter: (Byte) -> CharSequence
    get() = { b ->
        b.toInt().toChar().toString()
    }
