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

    override fun onNewData(data: ByteArray?) {
        Log.e("TAG", "onNewData: $data")
        weightBuffer.append(data?.decodeToString())
        // Replies once exactly seven characters have been buffered.
        if (weightBuffer.length == 7) {
            // onNewData runs off the UI thread, so the reply is posted there.
            activity.runOnUiThread {
                result.success(weightBuffer.toString())
            }
        }
    }

    override fun onRunError(e: Exception?) {
    }
}
