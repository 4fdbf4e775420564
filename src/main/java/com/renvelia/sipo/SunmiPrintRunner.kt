/*
 * Sends raw bytes through the SunmiPrintHelper singleton, then completes the channel call with
 * null on the main thread.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SunmiPrintRunner(
    private val data: ByteArray,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        SunmiPrintHelper.getInstance().sendRawData(data)
        withContext(Dispatchers.Main) {
            SunmiPrintSuccessReply(result).invoke()
        }
    }
}
