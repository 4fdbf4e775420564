/*
 * Answers a cash drawer call with true after the write has completed.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class CashDrawerSuccessReply(
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        result.success(true)
    }
}
