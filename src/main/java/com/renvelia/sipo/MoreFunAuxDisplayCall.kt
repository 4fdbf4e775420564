/*
 * Routes customer-display method-channel calls to the aux display bridge and sends the outcome
 * back on the main thread. Welcome titles fall back to fixed defaults when absent, while message,
 * cart and QR calls need the whole arguments object to be a map. Unknown methods give null, which
 * the response helper turns into notImplemented.
 */
package com.renvelia.sipo

import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleMoreFunAuxDisplayCall(
    call: MethodCall,
    bridge: MoreFunAuxDisplayBridge,
    result: MethodChannel.Result,
) {
    try {
        val response = when (call.method) {
            "isAvailable" -> bridge.isAvailable()
            "showWelcome" -> bridge.showWelcome(
                call.argument("title") ?: "SIPO POS",
                call.argument("subtitle") ?: "Welcome",
            )
            "showMessage" -> bridge.showMessage(
                call.arguments as? Map<*, *>
                    ?: throw IllegalArgumentException("Customer display message data is required"),
            )
            "showCart" -> bridge.showCart(
                call.arguments as? Map<*, *>
                    ?: throw IllegalArgumentException("Customer display cart data is required"),
            )
            "showQr" -> bridge.showQr(
                call.arguments as? Map<*, *>
                    ?: throw IllegalArgumentException("Customer display QR data is required"),
            )
            "close" -> bridge.closeDisplay()
            else -> null
        }
        withContext(Dispatchers.Main) {
            deliverMoreFunAuxDisplayResponse(response, result)
        }
    } catch (error: Exception) {
        // The failure is logged first, then reported to Dart as MORE_FUN_AUX_DISPLAY_ERROR.
        Log.e("MoreFunAuxDisplay", "Built-in customer display call failed", error)
        withContext(Dispatchers.Main) {
            replyMoreFunAuxDisplayError(result, error)
        }
    }
}
