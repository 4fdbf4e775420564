/*
 * Stand-in for CameraX's ProcessCameraProvider and the camera behind it. The cameras are the ones
 * Android's CameraManager lists (under Robolectric, those the start adds); a bound camera feeds
 * RGBA frames of the picture in `image` (one the start gives it), scaled to the size
 * asked for, to the analyzer, holding one frame at a time. What the app sends the camera (bind,
 * focus, unbind) is kept in `sent`.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor(private val context: Context) {
    val availableCameraInfos: List<CameraInfo>
        get() {
            val manager = context.getSystemService(CameraManager::class.java)!!
            return manager.cameraIdList.map { id ->
                val traits = manager.getCameraCharacteristics(id)
                CameraInfo(
                    id,
                    traits.get(CameraCharacteristics.LENS_FACING) ?: CameraSelector.LENS_FACING_BACK,
                    traits.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                    traits.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0,
                )
            }
        }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, analysis: ImageAnalysis): Camera {
        val info = availableCameraInfos.firstOrNull { it.id == selector.cameraId }
            ?: throw IllegalArgumentException("No camera ${selector.cameraId}")
        check(analysis.format == ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888) { "The camera makes RGBA frames only" }
        val size = analysis.resolutionSelector.resolutionStrategy?.boundSize ?: android.util.Size(640, 480)
        analysis.cameraId = info.id
        sent += "bind ${info.id} ${size.width}x${size.height} rgba8888 rotation ${analysis.rotation * 90}"
        val busy = AtomicBoolean()
        thread(isDaemon = true, name = "camera ${info.id}") {
            while (analysis.cameraId == info.id) {
                val target = analysis.analyzer
                val picture = image
                if (target != null && picture != null && busy.compareAndSet(false, true)) {
                    val frame = frame(picture, size.width, size.height, info, analysis) { busy.set(false) }
                    target.first.execute { target.second.analyze(frame) }
                }
                Thread.sleep(33)
            }
        }
        return Camera(info, CameraControl { sent += it })
    }

    fun unbind(analysis: ImageAnalysis) {
        analysis.cameraId?.let { sent += "unbind $it" }
        analysis.cameraId = null
    }

    private fun frame(picture: BufferedImage, width: Int, height: Int, info: CameraInfo, analysis: ImageAnalysis, onClose: () -> Unit): ImageProxy {
        val bytes = ByteBuffer.allocate(width * height * 4)
        for (y in 0 until height) for (x in 0 until width) {
            val argb = picture.getRGB(x * picture.width / width, y * picture.height / height)
            bytes.putInt(argb shl 8 or (argb ushr 24))
        }
        bytes.flip()
        // CameraX's relative rotation: the sensor's orientation against the display's rotation.
        val display = analysis.rotation * 90
        val degrees = if (info.lensFacing == CameraSelector.LENS_FACING_FRONT) (info.sensorDegrees + display) % 360
        else (info.sensorDegrees - display + 360) % 360
        val plane = ImageProxy.PlaneProxy(bytes, 4, width * 4)
        return ImageProxy(width, height, arrayOf(plane), ImageInfo(degrees, System.nanoTime()), onClose)
    }

    companion object {
        /** The picture the camera sees; none means no frames. */
        @Volatile @JvmStatic var image: BufferedImage? = null
        @JvmField val sent: MutableList<String> = CopyOnWriteArrayList()

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(ProcessCameraProvider(context.applicationContext))
    }
}
