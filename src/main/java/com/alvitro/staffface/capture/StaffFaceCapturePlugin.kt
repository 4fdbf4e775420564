/*
 * Flutter plugin that lists cameras, opens one through CameraX with an RGBA ImageAnalysis use
 * case, and hands frames to Dart one at a time. "start" stores a pending result and requests
 * camera permission if needed; open then binds the analysis and answers that result. stop tears
 * the session down and fails any result still waiting. The analyzer thread and "nextFrame" share a
 * Slot whose request flag lets the analyzer copy one frame per request. Frames sent to Dart carry
 * a captureId, so frameForInference can return the same pixels.
 */
package com.alvitro.staffface.capture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class StaffFaceCapturePlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener,
    DisplayManager.DisplayListener {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private var binding: ActivityPluginBinding? = null
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var pending: MethodChannel.Result? = null
    private var deviceId: String? = null
    /**
     * This single thread runs the analyzer, so captures never overlap; it is shut down when the
     * engine detaches.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val delivered = DeliveredCameraFrame()
    private var displayManager: DisplayManager? = null

    // Hand-off between the analyzer thread and "nextFrame" requests.
    private class Slot {
        /**
         * It starts true, so the first analyzed frame is captured before any "nextFrame" call.
         */
        val requested = AtomicBoolean(true)
        val latest = AtomicReference<Map<String, Any>?>(null)
        /**
         * Once a capture throws, every later "nextFrame" fails until a new start replaces the
         * slot.
         */
        val failed = AtomicBoolean(false)
    }
    /**
     * A non-null slot means a session is open, and start refuses while it is set. Each session
     * gets a fresh Slot, so flags from an earlier one cannot carry over.
     */
    private var slot: Slot? = null
    /**
     * This is true while the system permission dialog is showing; start refuses during that time
     * and onRequestPermissionsResult ignores answers when it is false.
     */
    private var permissionInFlight = false

    /**
     * Returns the frame last sent to Dart, but only if the id matches it.
     */
    fun frameForInference(id: Long): Map<String, Any>? = delivered.find(id)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "sipo_staff_face_capture")
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // stop runs while the binding is still set, so a waiting start result is answered with
        // "camera_cancelled".
        stop()
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
        permissionInFlight = false
    }

    /**
     * Configuration changes are treated as a full detach and reattach, so a running camera stops
     * and Dart must call "start" again.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onDetachedFromActivity()
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listDevices" -> withProvider(result) { _, cameras ->
                result.success(cameras.availableCameraInfos.map {
                    // A front camera with id "1" is listed as "Front camera (1)".
                    val id = cameraId(it)
                    mapOf("id" to id, "name" to "${when (it.lensFacing) {
                        CameraSelector.LENS_FACING_FRONT -> "Front camera"
                        CameraSelector.LENS_FACING_BACK -> "Back camera"
                        else -> "External camera"
                    }} ($id)", "front" to (it.lensFacing == CameraSelector.LENS_FACING_FRONT))
                })
            }
            "vaultDirectory" -> result.success(File(context.noBackupFilesDir, "staff_face").absolutePath)
            "start" -> {
                val activity = binding?.activity
                val id = call.argument<String>("deviceId")
                // Only one session may exist at a time. A second start fails immediately while a
                // start is pending, a session is running or a permission prompt is open.
                if (activity == null || id.isNullOrEmpty() || pending != null || slot != null || permissionInFlight) {
                    result.error("camera_unavailable", "Camera not ready", null)
                } else {
                    // The result is stored before opening so that withProvider's callback can
                    // check that this start is still the current one.
                    pending = result
                    deviceId = id
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        open(result, id)
                    } else {
                        permissionInFlight = true
                        // The answer arrives in onRequestPermissionsResult, which resumes with
                        // open.
                        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequest)
                    }
                }
            }
            "nextFrame" -> {
                if (slot?.failed?.get() == true) return result.error("camera_unavailable", "Invalid camera frame", null)
                // Takes the captured frame, if any, and re-arms the analyzer for the next one.
                // Dart gets null when nothing new was captured or no session is running.
                val frame = slot?.latest?.getAndSet(null)
                slot?.requested?.set(true)
                result.success(frame?.let(delivered::publish))
            }
            "stop" -> {
                stop()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<out String>,
        grants: IntArray,
    ): Boolean {
        // Answers with another request code, or ones arriving after detach cleared the flag, are
        // not consumed.
        if (code != permissionRequest || !permissionInFlight) return false
        permissionInFlight = false
        // If stop already cleared pending, the answer is consumed and nothing opens.
        val result = pending ?: return true
        // An empty grants array counts as a denial.
        if (grants.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            open(result, checkNotNull(deviceId))
        } else {
            pending = null
            result.error("camera_denied", "Camera permission is required", null)
        }
        return true
    }

    /**
     * Gets the CameraX provider asynchronously and runs onReady on the main thread. Any exception
     * is reported through result.
     */
    private fun withProvider(result: MethodChannel.Result, isOpening: Boolean = false, onReady: (Activity, ProcessCameraProvider) -> Unit) {
        val activity = binding?.activity ?: return result.error("camera_unavailable", "No foreground activity", null)
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            // When opening, a callback whose result is no longer pending is dropped; stop has
            // already answered that result with "camera_cancelled".
            if (!isOpening || pending === result) try {
                // Throws if the activity changed while the provider was loading, which leads to
                // the error path.
                check(activity === binding?.activity)
                onReady(activity, future.get())
            } catch (_: Exception) {
                // pending is cleared first so that stop tears down partial state without answering
                // the same result a second time.
                if (isOpening) { pending = null; stop() }
                result.error("camera_unavailable", "Could not open camera", null)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    @Suppress("DEPRECATION")
    private fun display(activity: Activity): Display = activity.windowManager.defaultDisplay

    @androidx.annotation.OptIn(ExperimentalCamera2Interop::class)
    private fun cameraId(info: CameraInfo) = Camera2CameraInfo.from(info).cameraId

    /**
     * If no camera has the requested id, first throws, and withProvider reports
     * "camera_unavailable".
     */
    private fun open(result: MethodChannel.Result, id: String) = withProvider(result, true) { activity, cameras ->
            val selector = cameras.availableCameraInfos
                .first { cameraId(it) == id }
                .cameraSelector
            val currentSlot = Slot()
            // Asks for 640x480, falling back to the closest larger size, then a smaller one.
            // KEEP_ONLY_LATEST drops frames the analyzer has not yet taken.
            val imageAnalysis = ImageAnalysis.Builder()
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(640, 480),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                            ),
                        )
                        .build(),
                )
                .setTargetRotation(display(activity).rotation)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // State is stored before binding, so a failure in bindToLifecycle leaves state that
            // stop can undo.
            slot = currentSlot
            analysis = imageAnalysis
            provider = cameras
            imageAnalysis.setAnalyzer(executor) { frame ->
                try {
                    // The flag is cleared atomically, so at most one frame is copied per
                    // "nextFrame" request; other frames are only closed.
                    if (currentSlot.requested.compareAndSet(true, false))
                        currentSlot.latest.set(captureFrame(frame))
                } catch (_: Exception) {
                    currentSlot.failed.set(true)
                } finally {
                    // Every image is closed, even on failure, so CameraX can deliver the next one.
                    frame.close()
                }
            }
            val camera = cameras.bindToLifecycle(activity as LifecycleOwner, selector, imageAnalysis)
            // Uses a normalized 1x1 space, so (.5, .5) is the center of the frame and .3 is the
            // region size.
            val focusPoint = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(.5f, .5f, .3f)
            val focusAction = FocusMeteringAction.Builder(
                focusPoint,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
            )
                .setAutoCancelDuration(2, TimeUnit.SECONDS)
                .build()
            // Focus and metering failures are ignored; the bound camera stays usable without them.
            try {
                if (camera.cameraInfo.isFocusMeteringSupported(focusAction)) {
                    camera.cameraControl.startFocusAndMetering(focusAction)
                }
            } catch (_: RuntimeException) {
            }
            val manager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayManager = manager
            // Rotation changes reach onDisplayChanged, which keeps the analysis target rotation
            // current.
            manager.registerDisplayListener(this, null)
            pending = null
            result.success(null)
    }

    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}

    /**
     * Only changes to the activity's default display update the rotation.
     */
    override fun onDisplayChanged(displayId: Int) {
        val activity = binding?.activity ?: return
        val display = display(activity)
        if (display.displayId == displayId) analysis?.setTargetRotation(display.rotation)
    }

    private fun stop() {
        // The waiting result is captured before fields are cleared and answered only after
        // teardown.
        val waitingResult = pending
        pending = null
        deviceId = null
        slot = null
        delivered.clear()
        displayManager?.unregisterDisplayListener(this)
        displayManager = null
        // The analyzer is cleared before unbinding so no further frames reach the old Slot.
        analysis?.let {
            it.clearAnalyzer()
            provider?.unbind(it)
        }
        analysis = null
        provider = null
        waitingResult?.error("camera_cancelled", "Camera start cancelled", null)
    }

    /**
     * The same code tags the request in start and is checked in onRequestPermissionsResult.
     */
    private companion object { const val permissionRequest = 24385 }
}
