/*
 * Stand-in for the SUNMI terminal's built-in printer service, a bound service of the package
 * "com.sunmi.devices". It keeps the raw bytes and the cash drawer pulses it is sent until the
 * start takes them.
 */
package com.sunmi.devices

import android.os.Binder
import java.io.ByteArrayOutputStream

class PrinterService : Binder() {
    private val bytes = ByteArrayOutputStream()
    private var pulses = 0

    @Synchronized
    fun sendRawData(data: ByteArray) = bytes.write(data)

    @Synchronized
    fun openDrawer() {
        pulses++
    }

    /** The bytes and drawer pulses received since the last take. */
    @Synchronized
    fun take(): Pair<ByteArray, Int> = (bytes.toByteArray() to pulses).also {
        bytes.reset()
        pulses = 0
    }
}
