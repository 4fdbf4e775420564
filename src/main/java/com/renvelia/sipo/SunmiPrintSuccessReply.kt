/*
 * Completes a Sunmi print call successfully with a null value.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class SunmiPrintSuccessReply(
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        result.success(null)
    }
}
