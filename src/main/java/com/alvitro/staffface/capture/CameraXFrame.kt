/*
 * Validates one CameraX RGBA analysis frame and copies its pixels, with any row padding removed,
 * into a map of bytes plus frame metadata.
 */
package com.alvitro.staffface.capture

import androidx.camera.core.ImageProxy

// Copies a single-plane RGBA frame into a tightly packed byte array.
internal fun captureFrame(image: ImageProxy): Map<String, Any> {
    val width = image.width
    val height = image.height
    val rotation = image.imageInfo.rotationDegrees
    // The 4096 cap keeps rowStride * height within Int range: at most 4096 * 4 * 4096 = 67,108,864
    // bytes.
    require(width in 1..4096 && height in 1..4096 && rotation in setOf(0, 90, 180, 270))
    val plane = image.planes.single()
    val pixelBytes = 4
    val rowStride = width * pixelBytes
    require(plane.pixelStride == pixelBytes && plane.rowStride >= rowStride)
    val buffer = plane.buffer.duplicate().slice()
    // This is Long arithmetic for the start of the last row; that row only needs the packed
    // length, not a full stride.
    val lastOffset = (height - 1L) * plane.rowStride
    require(lastOffset + rowStride <= buffer.remaining())
    val bytes = ByteArray(rowStride * height)
    // A padded plane is copied row by row from each stride offset into packed positions, and an
    // unpadded one in a single bulk read.
    if (plane.rowStride == rowStride) buffer.get(bytes) else repeat(height) { row ->
        buffer.position(row * plane.rowStride)
        buffer.get(bytes, row * rowStride, rowStride)
    }
    return mapOf(
        "bytes" to bytes,
        "width" to width,
        "height" to height,
        "rowStride" to rowStride,
        "pixelFormat" to "rgba8888",
        "rotationDegrees" to rotation,
        "timestampMicros" to image.imageInfo.timestamp / 1_000L,
    )
}
