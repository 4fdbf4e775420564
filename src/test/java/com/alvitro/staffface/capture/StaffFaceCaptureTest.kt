/*
 * Robolectric tests drive the staff face capture plugin through the sipo_staff_face_capture
 * channel, with front camera 1 and back camera 0 added before each test. startCamera launches the
 * app, grants the camera permission, starts device 1 and checks that no frame is waiting yet. It
 * then puts a 2x2 picture on the ProcessCameraProvider test double and polls until a frame
 * arrives. The picture and the log of sent commands are static, so the @After step clears both and
 * no test sees another's leftovers.
 */
package com.alvitro.staffface.capture

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import java.awt.image.BufferedImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sipo.start.Dart
import sipo.start.FaceHost

const val CAPTURE = "sipo_staff_face_capture"

/** Starts the front camera, sets a 2x2 picture (red, green / blue, white) before it and waits for a frame. */
fun startCamera(): Map<*, *> {
    Dart.launch()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    assertEquals("success", Dart.call(CAPTURE, "start", mapOf("deviceId" to "1")).kind)
    // No frame may exist before the picture is set, so the frame returned later must come from
    // this picture.
    assertNull(Dart.call(CAPTURE, "nextFrame").value)
    val picture = BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)
    // Index i goes to x = i % 2 and y = i / 2, so 0 is red at (0,0), 1 is green at (1,0), 2 is
    // blue at (0,1) and 3 is white at (1,1).
    intArrayOf(0xff0000, 0x00ff00, 0x0000ff, 0xffffff).forEachIndexed { i, rgb -> picture.setRGB(i % 2, i / 2, rgb) }
    ProcessCameraProvider.image = picture
    return nextFrame()
}

fun nextFrame(): Map<*, *> {
    var frame: Any? = null
    // Polls for up to 3000 ms and keeps the value from the poll that succeeded; if none arrives,
    // the cast below fails on null.
    Dart.waitFor(3000) { Dart.call(CAPTURE, "nextFrame").value.also { frame = it } != null }
    return frame as Map<*, *>
}

@RunWith(RobolectricTestRunner::class)
class StaffFaceCaptureTest {
    @Before
    fun cameras() {
        // The 270 here is the rotationDegrees the captured frame is expected to report.
        FaceHost.addCamera("1", front = true, sensorDegrees = 270, autoFocus = true)
        FaceHost.addCamera("0", front = false)
    }

    @After
    fun noPicture() {
        ProcessCameraProvider.image = null
        ProcessCameraProvider.sent.clear()
    }

    @Test
    fun capturesFramesOfTheCameraPicture() {
        val frame = startCamera()
        assertEquals(
            setOf(
                mapOf("id" to "1", "name" to "Front camera (1)", "front" to true),
                mapOf("id" to "0", "name" to "Back camera (0)", "front" to false),
            ),
            (Dart.call(CAPTURE, "listDevices").value as List<*>).toSet(),
        )
        // rowStride 2560 is 640 pixels times 4 bytes for rgba8888, so rows carry no padding.
        assertEquals(
            listOf(1L, 640, 480, 2560, "rgba8888", 270),
            listOf("captureId", "width", "height", "rowStride", "pixelFormat", "rotationDegrees").map(frame::get),
        )
        val bytes = frame["bytes"] as ByteArray
        // A pixel's bytes start at (y * 640 + x) * 4, and masking with 0xff reads each channel as
        // 0..255.
        fun pixel(x: Int, y: Int) = (0..3).map { bytes[(y * 640 + x) * 4 + it].toInt() and 0xff }
        // The 2x2 picture is stretched over 640x480, so each corner takes its quadrant's colour
        // with alpha 255.
        assertEquals(listOf(255, 0, 0, 255), pixel(0, 0))
        assertEquals(listOf(0, 0, 255, 255), pixel(0, 479))
        assertEquals(listOf(255, 255, 255, 255), pixel(639, 479))
        assertEquals("success", Dart.call(CAPTURE, "stop").kind)
        // Bind, one centred focus request and unbind must be logged in this order; binding asks
        // for rotation 0 even though the frame reports 270.
        assertEquals(
            listOf("bind 1 640x480 rgba8888 rotation 0", "focus 0.5,0.5 size 0.3 flags 3 cancel 2000ms", "unbind 1"),
            ProcessCameraProvider.sent,
        )
    }

    @Test
    fun startIsRefusedWithoutPermissionAndWhileOpen() {
        Dart.launch()
        FaceHost.denyCamera()
        assertEquals("camera_denied", Dart.call(CAPTURE, "start", mapOf("deviceId" to "1")).code)
        startCamera()
        // Once a session is open, starting another camera is refused.
        assertEquals("camera_unavailable", Dart.call(CAPTURE, "start", mapOf("deviceId" to "0")).code)
    }
}
