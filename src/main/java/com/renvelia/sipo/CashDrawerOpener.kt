/*
 * Writes the ASCII text "1" to the cash drawer control path, then answers the method channel on
 * the main thread with either a success or an error reply object.
 */
package com.renvelia.sipo

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CashDrawerOpener(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        // Any exception from opening, writing or flushing the file is caught, logged and turned
        // into the error reply instead of propagating.
        try {
            FileOutputStream(activity.TY07D_CASH_DRAWER_PATH).use { output ->
                output.write("1".toByteArray(StandardCharsets.US_ASCII))
                output.flush()
            }
            withContext(Dispatchers.Main) {
                CashDrawerSuccessReply(result).invoke()
            }
        } catch (exception: Exception) {
            Log.e("TY07DCashDrawer", "Unable to open the cash drawer", exception)
            withContext(Dispatchers.Main) {
                CashDrawerErrorReply(result, activity).invoke()
            }
        }
    }
}
