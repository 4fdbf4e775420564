/*
 * Sends a Magellan response back to the caller, but reports a null response as notImplemented
 * instead of as a null result.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class MagellanSuccessReply(
    private val response: Any?,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        if (response == null) {
            result.notImplemented()
        } else {
            result.success(response)
        }
    }
}
