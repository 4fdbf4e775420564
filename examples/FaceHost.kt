/*
 * Lets calls files shape the camera side. addCamera registers a camera with Robolectric's camera
 * manager, giving its facing, its sensor orientation and whether it reports an autofocus region.
 * The camera lines set the image given to ProcessCameraProvider, grant or deny the camera
 * permission, and print and clear ProcessCameraProvider.sent. A denial also answers the next
 * permission request of the resumed activity, found by polling on the main looper. The face line
 * writes bytes given as hex: or file: text to a file.
 */
package sipo.start

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import java.io.File
import javax.imageio.ImageIO

/**
 * Staff face host lines: camera add ID front|back [sensorDegrees] [af] | camera image PATH |
 * camera grant|deny | camera sent | face write PATH hex:..|file:..
 */
object FaceHost {
    private val app get() = RuntimeEnvironment.getApplication()

    fun addCamera(id: String, front: Boolean, sensorDegrees: Int = 0, autoFocus: Boolean = false) {
        val traits = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(traits).apply {
            set(CameraCharacteristics.LENS_FACING, if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensorDegrees)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, if (autoFocus) 1 else 0)
        }
        Shadow.extract<ShadowCameraManager>(app.getSystemService(CameraManager::class.java)).addCamera(id, traits)
    }

    /** Denies the camera permission, and the activity's next request for it. */
    fun denyCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Pairs the last resumed activity with the last permission request recorded on it; gives
        // null when no activity is resumed.
        fun request() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .lastOrNull()?.let { it to shadowOf(it).lastRequestedPermission }
        val before = request()?.second
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                val (activity, asked) = request() ?: (null to null)
                // Checks again every 20 ms until a request other than the one seen at the start
                // appears, so an older request is never answered. After answering once, it stops
                // posting.
                if (activity == null || asked == null || asked === before) return Unit.also { handler.postDelayed(this, 20) }
                // Every requested permission is denied, not only the camera.
                val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
                println("camera permission denied to request ${asked.requestCode}")
            }
        })
    }

    /**
     * For add, sensor degrees default to 0 when the fourth word is missing or not a number, so
     * "add 1 back af" gives 0 degrees with autofocus on. The face line puts its data in quotes so
     * that Dart.parse turns hex: or file: text into the byte array that is written.
     */
    val lines: Map<String, (List<String>) -> Unit> = mapOf(
        "camera" to { args ->
            when (args[0]) {
                "add" -> addCamera(args[1], args[2] == "front", args.getOrNull(3)?.toIntOrNull() ?: 0, "af" in args)
                "image" -> ProcessCameraProvider.image = ImageIO.read(File(args[1]))
                "grant" -> shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
                "deny" -> denyCamera()
                "sent" -> ProcessCameraProvider.sent.apply { forEach { println("camera $it") } }.clear()
            }
        },
        "face" to { args ->
            File(args[1]).apply { parentFile?.mkdirs() }.writeBytes(Dart.parse("\"${args[2]}\"") as ByteArray)
        },
    )
}
