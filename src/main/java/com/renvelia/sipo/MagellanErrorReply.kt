/*
 * Turns a failed Magellan serial call into a channel error, using the exception message or a fixed
 * fallback text.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class MagellanErrorReply(
    private val result: MethodChannel.Result,
    private val error: Exception,
) {
    operator fun invoke() {
        result.error(
            "MAGELLAN_SERIAL_ERROR",
            error.message ?: "Magellan serial call failed",
            null,
        )
    }
}
