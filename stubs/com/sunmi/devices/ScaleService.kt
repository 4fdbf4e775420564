/*
 * Stand-in for the SUNMI terminal's built-in scale service, a bound service of the package
 * "com.sunmi.devices". It reports the readings the start gives it (net and tare in grams, a status
 * word) to the listener of the app bound to it, and counts the tare commands it is sent.
 */
package com.sunmi.devices

import android.os.Binder

class ScaleService : Binder() {
    fun interface Listener {
        fun onReading(net: Int, tare: Int, status: String)
    }

    @Volatile private var listener: Listener? = null
    @Volatile var tares = 0
        private set

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun tare() {
        tares++
    }

    /** A reading from the scale's load cell; the start gives it. */
    fun report(net: Int, tare: Int, status: String) {
        listener?.onReading(net, tare, status)
    }
}
