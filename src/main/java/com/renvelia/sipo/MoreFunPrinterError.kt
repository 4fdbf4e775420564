/*
 * Reports a printer failure with a fallback message and attaches bridge.diagnostics() as the error
 * details.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal fun replyMoreFunPrinterError(
    result: MethodChannel.Result,
    error: Exception,
    bridge: MoreFunPrinterBridge,
) {
    result.error(
        "MORE_FUN_PRINTER_ERROR",
        error.message ?: "Built-in printer call failed",
        bridge.diagnostics(),
    )
}
