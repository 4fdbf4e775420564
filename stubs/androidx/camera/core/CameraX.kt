/*
 * Stand-in for CameraX's core (androidx.camera.core): camera selector and info, image analysis
 * with its RGBA frames, focus and metering. The stand-in camera that feeds the analyzer is
 * androidx.camera.lifecycle.ProcessCameraProvider.
 */
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class CameraSelector internal constructor(internal val cameraId: String) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

/** A camera as Camera2 describes it: facing, sensor orientation and auto-focus regions. */
class CameraInfo internal constructor(
    internal val id: String,
    val lensFacing: Int,
    internal val sensorDegrees: Int,
    private val focusRegions: Int,
) {
    val cameraSelector get() = CameraSelector(id)

    fun isFocusMeteringSupported(action: FocusMeteringAction) =
        action.flags and FocusMeteringAction.FLAG_AF == 0 || focusRegions > 0
}

class Camera internal constructor(val cameraInfo: CameraInfo, val cameraControl: CameraControl)

class CameraControl internal constructor(private val sent: (String) -> Unit) {
    /**
     * Returns nothing here and only records the action as text, unlike CameraX, whose
     * startFocusAndMetering returns a ListenableFuture of the focus result.
     */
    fun startFocusAndMetering(action: FocusMeteringAction) = with(action) {
        sent("focus ${point.x},${point.y} size ${point.size} flags $flags cancel ${autoCancelMs}ms")
    }
}

class ImageAnalysis private constructor(builder: Builder) {
    /**
     * build() throws here when no resolution selector was set, unlike CameraX, where the builder
     * works without one.
     */
    internal val resolutionSelector = checkNotNull(builder.resolutionSelector)
    internal val format = builder.format
    internal val strategy = builder.strategy
    @Volatile internal var rotation = builder.rotation
    @Volatile internal var analyzer: Pair<Executor, Analyzer>? = null
    /** Set while a camera is bound to this use case. */
    @Volatile internal var cameraId: String? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    fun setTargetRotation(rotation: Int) {
        this.rotation = rotation
    }

    class Builder {
        internal var resolutionSelector: ResolutionSelector? = null
        internal var rotation = 0
        internal var format = OUTPUT_IMAGE_FORMAT_YUV_420_888
        internal var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setOutputImageFormat(format: Int) = apply { this.format = format }
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(this)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int, val timestamp: Long)

class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val planes: Array<PlaneProxy>,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit,
) : AutoCloseable {
    class PlaneProxy internal constructor(val buffer: ByteBuffer, val pixelStride: Int, val rowStride: Int)

    override fun close() = onClose()
}

class MeteringPoint internal constructor(internal val x: Float, internal val y: Float, internal val size: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float, size: Float) = MeteringPoint(x / width, y / height, size)
}

class FocusMeteringAction private constructor(
    internal val point: MeteringPoint,
    internal val flags: Int,
    internal val autoCancelMs: Long,
) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancelMs = 5000L
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = apply { autoCancelMs = unit.toMillis(duration) }
        fun build() = FocusMeteringAction(point, flags, autoCancelMs)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}
