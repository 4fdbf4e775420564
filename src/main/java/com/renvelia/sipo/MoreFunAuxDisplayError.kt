/*
 * Reports a customer display failure to Dart, with a fixed message when the exception has none.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal fun replyMoreFunAuxDisplayError(
    result: MethodChannel.Result,
    error: Exception,
) {
    result.error(
        "MORE_FUN_AUX_DISPLAY_ERROR",
        error.message ?: "Built-in customer display call failed",
        null,
    )
}
