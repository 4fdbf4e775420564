/*
 * Tests the staff-face inference channel on a minimal ONNX model written into
 * noBackupFilesDir/staff_face/models, with a front camera added through FaceHost, and also tests
 * the vault-key channel. The capture helpers startCamera and nextFrame decide which capture id
 * counts as current. The @After step clears ProcessCameraProvider's static image so no picture
 * leaks into the next test.
 */
package com.renvelia.sipo

import androidx.camera.lifecycle.ProcessCameraProvider
import com.alvitro.staffface.capture.nextFrame
import com.alvitro.staffface.capture.startCamera
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sipo.start.Dart
import sipo.start.FaceHost
import sipo.start.hex
import sipo.start.unhex

@RunWith(RobolectricTestRunner::class)
class StaffFaceInferenceTest {
    private val inference = "sipo/staff-face/inference"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on every access, so tests can write models without setting the folder up.
     */
    private val models get() = File(app.noBackupFilesDir, "staff_face/models").apply { mkdirs() }

    // No YuNet or SFace model can be had here: a one-node ONNX graph (Identity) loads as both.
    private val identity = unhex(
        "08073a3f0a100a017812017922084964656e746974791201675a130a0178120e0a0c080112080a0208010a0208" +
            "0462130a0179120e0a0c080112080a0208010a0208044202100b",
    )

    /**
     * One file serves as both detector and recognizer for session s1.
     */
    private fun open(file: File) = Dart.call(inference, "open", mapOf("session" to "s1", "detector" to file.path, "recognizer" to file.path))

    @After
    fun noPicture() {
        ProcessCameraProvider.image = null
    }

    @Test
    fun opensModelsAndWaitsForAFreshFrame() {
        FaceHost.addCamera("1", front = true)
        val first = startCamera()["captureId"]
        val model = File(models, "identity.onnx").apply { writeBytes(identity) }
        assertEquals(
            hex(MessageDigest.getInstance("SHA-256").digest(identity)),
            Dart.call(inference, "modelSha256", mapOf("path" to model.path)).value,
        )
        assertEquals("success", open(model).kind)
        // Moving to the next frame makes first stale.
        nextFrame()
        assertEquals(
            mapOf("faces" to 0, "message" to "Waiting for a fresh camera frame"),
            Dart.call(inference, "observe", mapOf("session" to "s1", "captureId" to first)).value,
        )
        // The current frame reaches the detector, which the Identity graph cannot serve.
        assertEquals("inference_unavailable", Dart.call(inference, "observe", mapOf("session" to "s1", "captureId" to 2L)).code)
    }

    @Test
    fun refusesFilesOutsideModelsMissingSessionsAndNonModels() {
        Dart.launch()
        val outside = File(app.cacheDir, "identity.onnx").apply { writeBytes(identity) }
        val text = File(models, "notes.onnx").apply { writeText("not a model") }
        // A valid model outside the models folder, observing a session never opened, and a text
        // file opened as a model all fail with inference_unavailable.
        assertEquals(
            listOf("inference_unavailable", "inference_unavailable", "inference_unavailable"),
            listOf(
                Dart.call(inference, "modelSha256", mapOf("path" to outside.path)),
                Dart.call(inference, "observe", mapOf("session" to "s1", "captureId" to 1L)),
                open(text),
            ).map { it.code },
        )
    }

    @Test
    fun vaultKeyIsKeptAcrossRecreation() {
        Dart.host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The key is 32 bytes, and the same key comes back on a second call and after the activity
        // is recreated.
        val key = Dart.call("sipo/staff-face/vault-key", "vaultKey").value as ByteArray
        assertEquals(32, key.size)
        assertArrayEquals(key, Dart.call("sipo/staff-face/vault-key", "vaultKey").value as ByteArray)
        activity.recreate()
        assertArrayEquals(key, Dart.call("sipo/staff-face/vault-key", "vaultKey").value as ByteArray)
    }
}
