/*
 * Serves a Flutter method channel on a background queue that hashes model files and runs on-device
 * face analysis on camera frames with OpenCV. An "open" call loads the detector, the recognizer
 * and an optional presentation network, rebuilding them only when the path triple changes, and
 * stores the caller's session token. An "observe" call must carry that same token; it builds an
 * upright BGR image from either a capture frame or caller-supplied bytes, then runs detection,
 * quality gates, feature extraction and an optional liveness score. Calls and detach are
 * synchronized, so the model fields and session change under one lock, and any failure becomes one
 * "inference_unavailable" error.
 */
package com.renvelia.sipo

import android.os.SystemClock
import com.alvitro.staffface.capture.StaffFaceCapturePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.dnn.Dnn
import org.opencv.dnn.Net
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN
import org.opencv.objdetect.FaceRecognizerSF

/**
 * Runs YuNet face detection, SFace feature extraction and an optional presentation
 * classifier on camera frames, locally on the device.
 */
internal class StaffFaceInference(
    private val capture: StaffFaceCapturePlugin,
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var vaultKey: StaffFaceVaultKey
    private lateinit var modelsDirectory: File
    /**
     * Paths the current models came from; each open compares its own triple with this one, so
     * models are rebuilt only when a path differs.
     */
    private var modelPaths: Triple<String, String, String?>? = null
    private var detector: FaceDetectorYN? = null
    private var recognizer: FaceRecognizerSF? = null
    private var presentation: Net? = null
    /**
     * Token of the open session; observe fails its check unless it is given this exact value.
     */
    private var session: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        // Canonical form so the prefix check in modelSha256 compares resolved paths on both sides.
        modelsDirectory = File(
            binding.applicationContext.noBackupFilesDir,
            "staff_face/models",
        ).canonicalFile
        vaultKey = StaffFaceVaultKey(binding.applicationContext, messenger)
        channel = MethodChannel(
            messenger,
            "sipo/staff-face/inference",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        )
        channel.setMethodCallHandler(this)
    }

    @Synchronized
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        vaultKey.detach()
        session = null
        modelPaths = null
        detector = null
        recognizer = null
        presentation = null
    }

    @Synchronized
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
        if (call.method == "modelSha256") {
            // Canonicalising resolves ".." and symlinks before the prefix check, and the appended
            // separator stops a sibling such as "models2" from matching, so only regular files
            // under the models directory are hashed.
            val path = File(call.argument<String>("path")!!).canonicalFile
            require(
                path.path.startsWith(modelsDirectory.path + File.separator) &&
                    path.isFile,
            )
            val digest = MessageDigest.getInstance("SHA-256")
            path.inputStream().buffered().use { input ->
                val buffer = ByteArray(64 * 1024)
                // Streams the file in 64 KiB chunks, so a large model is never held whole in
                // memory.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
            result.success(digest.digest().joinToString("") { "%02x".format(it) })
            return
        }
        // Every other method needs a session argument; a missing one throws and is reported as
        // inference_unavailable.
        val callSession = call.argument<String>("session")!!
        when (call.method) {
            "open" -> {
                // Cleared first, so if loading below throws, the previous token no longer passes
                // observe.
                session = null
                val paths = Triple(
                    call.argument<String>("detector")!!,
                    call.argument<String>("recognizer")!!,
                    call.argument<String>("presentation"),
                )
                // Triple equality compares all three paths, and a null presentation path counts as
                // a value.
                if (modelPaths != paths) {
                    check(OpenCVLoader.initLocal())
                    // The 320x320 input size is only initial; observe sets the real size for each
                    // frame.
                    val newDetector = FaceDetectorYN.create(paths.first, "", Size(320.0, 320.0))
                    val newRecognizer = FaceRecognizerSF.create(paths.second, "")
                    val newPresentation = paths.third?.let { path ->
                        Dnn.readNetFromONNX(path).also { check(!it.empty()) }
                    }
                    // Assigned only after all three loads succeed, so a failed load leaves the
                    // previous models and paths intact.
                    detector = newDetector
                    recognizer = newRecognizer
                    presentation = newPresentation
                    modelPaths = paths
                }
                session = callSession
                result.success(null)
            }
            "close" -> {
                // A close carrying an older token leaves a newer session open.
                if (session == callSession) session = null
                result.success(null)
            }
            "observe" -> {
                check(session == callSession)
                val started = SystemClock.elapsedRealtimeNanos()
                // Requesting a presentation check when no presentation model was loaded fails
                // checkNotNull and returns the error.
                val classifier = if (call.argument<Boolean>("checkPresentation") == true) {
                    checkNotNull(presentation)
                } else {
                    null
                }
                val captureId = call.argument<Number>("captureId")?.toLong()
                val nativeFrame = captureId?.let(capture::frameForInference)
                // A capture id that yields no frame is answered with a waiting message rather than
                // an error.
                if (captureId != null && nativeFrame == null) {
                    result.success(
                        mapOf(
                            "faces" to 0,
                            "message" to "Waiting for a fresh camera frame",
                        ),
                    )
                    return
                }
                // Without a capture id the image comes from the call's own "bgr" bytes.
                val image = uprightBgr(call, nativeFrame)
                try {
                    result.success(
                        observe(
                            image,
                            detector!!,
                            recognizer!!,
                            classifier,
                        ) + (
                            "processingMs" to
                                (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0
                            ),
                    )
                } finally {
                    // The upright Mat is owned here and released whatever observe returns or
                    // throws.
                    image.release()
                }
            }
            else -> result.notImplemented()
        }
        } catch (_: Exception) {
            result.error("inference_unavailable", "Local face processing failed.", null)
        } catch (_: LinkageError) {
            // LinkageError covers native OpenCV code that cannot be loaded or linked.
            result.error("inference_unavailable", "Local face processing is unavailable.", null)
        }
    }

    private fun uprightBgr(call: MethodCall, frame: Map<String, Any>?): Mat {
        // A frame width that is not an Int falls back to the call's width argument; height is
        // handled the same way.
        val width = frame?.get("width") as? Int
            ?: call.argument<Number>("width")!!.toInt()
        val height = frame?.get("height") as? Int
            ?: call.argument<Number>("height")!!.toInt()
        // The 4096 cap keeps width * height * 4 at most 67,108,864, well inside Int range.
        require(width in 1..4096 && height in 1..4096)
        val native = frame?.get("bytes") as? ByteArray
        val oriented = Mat()
        try {
            if (native == null) {
                // Without a native frame the caller supplies an already upright BGR image.
                val bytes = call.argument<ByteArray>("bgr")!!
                // For example, a 640x480 image needs exactly 921,600 bytes.
                require(bytes.size == width * height * 3)
                oriented.create(height, width, CvType.CV_8UC3)
                oriented.put(0, 0, bytes)
                return oriented
            }
            // Capture frames carry four bytes per pixel in RGBA order.
            require(native.size == width * height * 4)
            val source = Mat(height, width, CvType.CV_8UC4)
            try {
                source.put(0, 0, native)
                Imgproc.cvtColor(source, oriented, Imgproc.COLOR_RGBA2BGR)
            } finally {
                source.release()
            }
            // A missing or non-Int rotation throws here.
            val rotation = frame?.get("rotationDegrees") as Int
            when (rotation) {
                0 -> Unit
                90 -> Core.rotate(oriented, oriented, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(oriented, oriented, Core.ROTATE_180)
                270 -> Core.rotate(oriented, oriented, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> throw IllegalArgumentException("Invalid frame rotation")
            }
            return oriented
        } catch (error: Throwable) {
            oriented.release()
            throw error
        }
    }

    private fun observe(
        oriented: Mat,
        detector: FaceDetectorYN,
        recognizer: FaceRecognizerSF,
        classifier: Net?,
    ): Map<String, Any> {
        // Detection runs on a copy whose longer side is at most 640; for example, 1280x720 gets
        // ratio 0.5 and becomes 640x360.
        val detectionPlane = if (
            max(oriented.cols(), oriented.rows()) > 640
        ) {
            Mat()
        } else {
            oriented
        }
        val faces = Mat()
        val aligned = Mat()
        val feature = Mat()
        try {
            if (detectionPlane !== oriented) {
                val ratio = 640.0 / max(oriented.cols(), oriented.rows())
                Imgproc.resize(
                    oriented,
                    detectionPlane,
                    Size(
                        max(1, (oriented.cols() * ratio).roundToInt()).toDouble(),
                        max(1, (oriented.rows() * ratio).roundToInt()).toDouble(),
                    ),
                )
            }
            detector.setInputSize(detectionPlane.size())
            detector.detect(detectionPlane, faces)
            val count = faces.rows()
            // Exactly one face is required; zero and several faces get different messages.
            if (count != 1) {
                return guidance(
                    count,
                    if (count == 0) "Position your face in the camera" else "Only one person in view",
                )
            }

            // Each detection row holds the box x, y, width and height followed by landmark
            // coordinates; indices 4 and 6 are the eye x values and 8 is the nose x. All sizes are
            // in detection-plane pixels.
            val face = FloatArray(15)
            faces.get(0, 0, face)
            // Reject faces whose box is narrower or shorter than 80px.
            if (min(face[2], face[3]) < 80f) {
                return guidance(count, "Move closer to the camera")
            }
            // The box must lie inside the plane, which also keeps the submat rectangle below in
            // bounds.
            if (
                face[0] < 0f ||
                face[1] < 0f ||
                face[0] + face[2] > detectionPlane.cols() ||
                face[1] + face[3] > detectionPlane.rows()
            ) {
                return guidance(count, "Keep your whole face in view")
            }

            // Uses only the horizontal spacing between the eyes, so a strongly turned face falls
            // under 10px.
            val eyeDistance = abs(face[4] - face[6])
            if (eyeDistance < 10f) return guidance(count, "Look towards the camera")

            // Aligns using the first and only detection row.
            recognizer.alignCrop(detectionPlane, faces, aligned)
            val (brightness, sharpness) = quality(aligned)
            if (brightness < 35.0 || brightness > 230.0) {
                return guidance(count, "Improve the lighting")
            }
            if (sharpness < 20.0) {
                return guidance(count, "Hold still; image is blurred")
            }

            recognizer.feature(aligned, feature)
            check(feature.total() == 128L)
            val values = FloatArray(128)
            feature.get(0, 0, values)
            // Horizontal nose offset from the eye midpoint, in eye distances.
            val yaw = (face[8] - (face[4] + face[6]) / 2.0) / eyeDistance
            val ready = guidance(count, "Face ready") + mapOf(
                "features" to values,
                "yaw" to yaw,
            )
            if (classifier == null) return ready
            // The liveness input is the unaligned box from the detection plane; the submat shares
            // its memory and is released before the plane.
            val faceRegion = detectionPlane.submat(
                Rect(
                    face[0].toInt(),
                    face[1].toInt(),
                    face[2].toInt(),
                    face[3].toInt(),
                ),
            )
            try {
                return ready + ("liveProbability" to liveProbability(faceRegion, classifier))
            } finally {
                faceRegion.release()
            }
        } finally {
            feature.release()
            aligned.release()
            faces.release()
            // The plane is released only when it was allocated here, because the original image
            // belongs to the caller.
            if (detectionPlane !== oriented) detectionPlane.release()
        }
    }

    private fun guidance(faces: Int, message: String): Map<String, Any> =
        mapOf("faces" to faces, "message" to message)

    /**
     * Resizes the face to 128x128, converts it to RGB floats, normalises each channel, runs the
     * network and returns the class 0 score.
     */
    private fun liveProbability(face: Mat, classifier: Net): Double {
        val resized = Mat()
        val rgb = Mat()
        val floating = Mat()
        var blob: Mat? = null
        var output: Mat? = null
        try {
            Imgproc.resize(face, resized, Size(128.0, 128.0))
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGR2RGB)
            rgb.convertTo(floating, CvType.CV_32FC3)
            // Per-channel mean and standard deviation normalisation.
            Core.subtract(
                floating,
                Scalar(151.2405, 119.5950, 107.8395),
                floating,
            )
            Core.divide(
                floating,
                Scalar(63.0105, 56.4570, 55.0035),
                floating,
            )
            // Packs the normalised image into a single-image blob and sets it as the network
            // input.
            blob = Dnn.blobFromImage(floating).also(classifier::setInput)
            output = classifier.forward()
            // Exactly two output values are expected.
            check(output.total() == 2L)
            val scores = FloatArray(2)
            output.get(0, 0, scores)
            // The output must be a two-class probability distribution; class 0 is "live".
            check(scores.all { it in 0f..1f })
            check(abs(scores.sum() - 1f) < 0.001f)
            return scores[0].toDouble()
        } finally {
            output?.release()
            blob?.release()
            floating.release()
            rgb.release()
            resized.release()
        }
    }

    /**
     * Brightness is the mean grey of interior pixels on a 0-255 scale; sharpness is the variance
     * of the 4-neighbour Laplacian there, so a flat image scores 0 and is rejected as blurred.
     */
    private fun quality(aligned: Mat): Pair<Double, Double> {
        val width = aligned.cols()
        val height = aligned.rows()
        // At least 3x3 is needed so that at least one interior pixel exists to divide by.
        require(width >= 3 && height >= 3)
        // Reads the crop as 8-bit, 3-channel BGR.
        val bgr = ByteArray(width * height * 3)
        aligned.get(0, 0, bgr)
        val gray = DoubleArray(width * height)
        for (index in gray.indices) {
            // The mask turns signed bytes into 0-255.
            val b = bgr[index * 3].toInt() and 0xff
            val g = bgr[index * 3 + 1].toInt() and 0xff
            val r = bgr[index * 3 + 2].toInt() and 0xff
            gray[index] = b * 0.114 + g * 0.587 + r * 0.299
        }
        var sum = 0.0
        var laplacianSum = 0.0
        var laplacianSquares = 0.0
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val center = gray[y * width + x]
                val value = 4.0 * center -
                    gray[y * width + x - 1] -
                    gray[y * width + x + 1] -
                    gray[(y - 1) * width + x] -
                    gray[(y + 1) * width + x]
                sum += center
                laplacianSum += value
                laplacianSquares += value * value
            }
        }
        // Border pixels are skipped; for example, a 112x112 crop gives 110 * 110 = 12,100 samples.
        val samples = (width - 2) * (height - 2)
        val laplacianMean = laplacianSum / samples
        return Pair(
            sum / samples,
            max(0.0, laplacianSquares / samples - laplacianMean * laplacianMean),
        )
    }

}
