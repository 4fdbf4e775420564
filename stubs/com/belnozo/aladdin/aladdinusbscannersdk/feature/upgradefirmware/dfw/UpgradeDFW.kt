// Stands in for the Datalogic USB SDK's firmware (DFW) upgrade: writes firmware blocks to the device.
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

import com.belnozo.aladdin.aladdinusbscannersdk.model.DatalogicDevice
import java.io.IOException

class UpgradeDFW(private val device: DatalogicDevice) {
    class GlobalProgress {
        var bytes = 0L
            private set

        fun add(count: Int) {
            bytes += count
        }
    }

    /** Writes one block: its address bytes as given (little-endian hex), then the data. */
    fun sendFirmwareBlock(index: Int, chunk: ByteArray, addressLE: String) {
        val address = addressLE.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (!device.write(address + chunk)) throw IOException("Firmware block $index was not written")
    }
}
