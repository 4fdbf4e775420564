/*
 * Stamps each published frame with an increasing captureId and keeps only the newest, so lookups
 * by any older id return null.
 */
package com.alvitro.staffface.capture

internal class DeliveredCameraFrame {
    @Volatile private var latest: Map<String, Any>? = null
    private var nextId = 0L

    fun publish(frame: Map<String, Any>): Map<String, Any> {
        val captureId = ++nextId
        return (frame + ("captureId" to captureId)).also { latest = it }
    }

    fun find(id: Long): Map<String, Any>? = latest?.takeIf { it["captureId"] == id }

    fun clear() {
        latest = null
    }
}
