/*
 * Sends a non-null response as success and turns null, as for unknown methods, into
 * notImplemented.
 */
package com.renvelia.sipo

import io.flutter.plugin.common.MethodChannel

internal fun deliverMoreFunAuxDisplayResponse(
    response: Any?,
    result: MethodChannel.Result,
) {
    if (response == null) {
        result.notImplemented()
    } else {
        result.success(response)
    }
}
