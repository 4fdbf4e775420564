/*
 * Host lines of the MoreFun terminal: install its device services as its system does, and show
 * what the stand-ins were sent. morefun install | state N (printer state) | printed PATH.png |
 * lcd [PATH.png] | receipt PATH.png (576 px wide)
 */
package sipo.start

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.IInterface
import com.morefun.hardware.MFFramework
import com.morefun.ysdk.DeviceService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Keeps the DeviceService and MFFramework objects that install made, so the host lines inspect the
 * same instances the app reached. Both stay null until install runs, and until then the state,
 * printed and lcd lines do nothing.
 */
object MoreFunHost {
    private val ysdk = ComponentName("com.morefun.ysdk", "com.morefun.ysdk.DeviceService")
    var device: DeviceService? = null
    var lcd: MFFramework? = null
    /**
     * Robolectric's static binder table, reached by reflection. Because it is static, every test
     * in the run shares it.
     */
    private val services get() = ReflectionHelpers.getStaticField<MutableMap<String, Any>>(ShadowServiceManager::class.java, "binderServices")

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.morefun.ysdk.service").setComponent(ysdk)
        // A bind with this intent gets this new DeviceService, and install keeps it in device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ysdk, DeviceService().also { device = it })
        // Adds the service when the package manager lacks it, and marks it exported.
        shadowOf(app.packageManager).addServiceIfNotPresent(ysdk).exported = true
        // Installed now, so it binds again (Dart.host declared it unbindable).
        ReflectionHelpers.getField<MutableList<ComponentName>>(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "unbindableComponents").remove(ysdk)
        // Robolectric's ServiceManager.addService keeps nothing: the binder goes in its table.
        val framework = MFFramework().also { lcd = it }
        ShadowServiceManager.addBinderService("MFFramework", IInterface::class.java, IInterface { framework })
        // cachedBinder is set to the framework itself, so a lookup of MFFramework yields that
        // object.
        ReflectionHelpers.setField(services.getValue("MFFramework"), "cachedBinder", framework)
    }

    /** That table outlives a test: a test without the services removes them first. */
    fun remove() {
        // Only the MFFramework entry is dropped; the bind registration made by install stays.
        services.remove("MFFramework")
    }

    private fun save(bitmap: Bitmap?, path: String) {
        // A null bitmap writes no file and prints "nothing shown".
        if (bitmap == null) return println("nothing shown")
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $path ${bitmap.width}x${bitmap.height}")
    }

    /**
     * A 576 by 400 white bitmap with four text rows at x 24, spaced 80 px apart at y 70, 150, 230
     * and 310.
     */
    private fun receipt() = Bitmap.createBitmap(576, 400, Bitmap.Config.ARGB_8888).apply {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f }
        Canvas(this).apply { drawColor(Color.WHITE) }.let { canvas ->
            listOf("SIPO POS", "2x Coffee   7.00", "1x Bagel    3.50", "TOTAL      10.50").forEachIndexed { i, text -> canvas.drawText(text, 24f, 70f + i * 80f, paint) }
        }
    }

    val lines: Map<String, (List<String>) -> Unit> = mapOf(
        "morefun" to { args ->
            when (args[0]) {
                "install" -> install().also { println("MoreFun device services installed") }
                "state" -> device?.printer?.state = args[1].toInt()
                "printed" -> device?.printer?.let {
                    // Prints the options bundle as a map from each key to its value.
                    println("printer options ${it.options?.let { o -> o.keySet().associateWith(o::get) }}")
                    save(it.image, args[1])
                }
                "lcd" -> lcd?.let {
                    println("lcd commands ${it.commands} backlight=${it.backlight}")
                    // Clearing after printing means the next lcd line shows only the commands sent
                    // since this one. The frame is saved only when a path is given.
                    it.commands.clear()
                    args.getOrNull(1)?.let { path -> save(it.frame, path) }
                }
                "receipt" -> save(receipt(), args[1])
            }
        },
    )
}
