/*
 * Reports a failed cash drawer write to the Flutter caller, with a fixed error code and the
 * control path in the details.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal class CashDrawerErrorReply(
    private val result: MethodChannel.Result,
    private val activity: MainActivity,
) {
    operator fun invoke() {
        result.error(
            "TY07D_CASH_DRAWER_WRITE_FAILED",
            "Unable to write to the TY07D cash drawer control.",
            mapOf("path" to activity.TY07D_CASH_DRAWER_PATH),
        )
    }
}
