package com.renvelia.sipo

import android.util.Log
import com.hoho.android.usbserial.util.SerialInputOutputManager
import io.flutter.plugin.common.MethodChannel

internal class UsbWeightListener(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : SerialInputOutputManager.Listener {
    /**
     * Collects chunks across callbacks, since one reading may arrive split over several calls.
     */
    private val weightBuffer = StringBuilder()
    private var answered = false

    override fun onNewData(data: ByteArray?) {
        Log.e("TAG", "onNewData: $data")
        weightBuffer.append(data?.decodeToString())
        // Replies once, with the first seven characters, as soon as they have been buffered.
        if (weightBuffer.length >= 7 && !answered) {
            answered = true
            // onNewData runs off the UI thread, so the reply is posted there, with the text taken
            // here before more data arrives.
            val weight = weightBuffer.substring(0, 7)
            activity.runOnUiThread {
                result.success(weight)
            }
        }
    }

    override fun onRunError(e: Exception?) {
        if (answered) return
        answered = true
        activity.runOnUiThread { result.error("USB_WEIGHT_ERROR", e?.message, null) }
    }
}
