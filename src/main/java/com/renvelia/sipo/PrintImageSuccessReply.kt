/*
 * Returns the text produced by printImage to the Flutter caller as the successful result.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class PrintImageSuccessReply(
    private val result: MethodChannel.Result,
    private val response: String,
) {
    operator fun invoke() {
        result.success(response)
    }
}
