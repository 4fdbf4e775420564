/*
 * Routes Flutter method channel calls to a MoreFunPrinterBridge, running the possibly blocking
 * bridge work on the caller's coroutine context and then switching to the main dispatcher to
 * answer. Successful responses and errors each go to a separate reply helper.
 */
package com.renvelia.sipo

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bridge calls can block for seconds, so callers need to run this off the main thread; only the
 * replies switch to Dispatchers.Main.
 */
internal suspend fun handleMoreFunPrinterCall(
    call: MethodCall,
    bridge: MoreFunPrinterBridge,
    result: MethodChannel.Result,
) {
    try {
        val response = when (call.method) {
            "isAvailable" -> bridge.isAvailable()
            "reset" -> bridge.reset()
            "diagnostics" -> bridge.diagnostics()
            "printPng" -> {
                // The standard codec delivers a Dart Uint8List as ByteArray; any other argument
                // type is rejected.
                val png = call.arguments as? ByteArray
                    ?: throw IllegalArgumentException("A captured PNG receipt is required")
                bridge.printPng(png)
            }
            else -> null
        }
        // Unknown method names give a null response, which is still passed to
        // deliverMoreFunPrinterResponse.
        withContext(Dispatchers.Main) { deliverMoreFunPrinterResponse(response, result) }
    } catch (error: Exception) {
        // Covers validation errors, binder failures and unavailable-printer exceptions raised by
        // the bridge.
        Log.e("MoreFunPrinterBridge", "Built-in printer call failed", error)
        withContext(Dispatchers.Main) { replyMoreFunPrinterError(result, error, bridge) }
    }
}
