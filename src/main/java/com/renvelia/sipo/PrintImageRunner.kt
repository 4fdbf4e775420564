/*
 * Calls the activity's printImage with values taken from the channel arguments, then returns its
 * text to the caller on the main thread.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrintImageRunner(
    private val activity: MainActivity,
    private val args: Map<*, *>,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        // A wrongly typed image or count throws here, while toString turns a missing ip or
        // paperType into the text "null".
        val response =
            activity.printImage(
                args["ip"].toString(),
                args["image"] as ByteArray,
                args["count"] as Int,
                args["paperType"].toString(),
            )
        withContext(Dispatchers.Main) {
            PrintImageSuccessReply(result, response).invoke()
        }
    }
}
