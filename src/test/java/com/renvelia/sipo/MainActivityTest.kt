/*
 * Checks MainActivity's platform side through the Dart helper: most tests launch it with
 * Dart.launch, call methods on its channels and inspect the reply's kind, value, code or details.
 * Side effects are read from Robolectric shadows (started activities, toasts, the package
 * manager), from files under filesDir/crash_logs, and from the activity's private handler field by
 * reflection. Some tests build MainActivity or SecondActivity directly to control its lifecycle.
 */
package com.renvelia.sipo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowToast
import sipo.start.Dart
import sipo.start.TerminalHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val scale = "com.outlogics.dev/scale"
    private val display = "com.outlogics.customerDisplay/DISPLAY"

    /**
     * Files in crash_logs whose names start with prefix, or an empty list while the directory does
     * not exist.
     */
    private fun crashLogs(prefix: String) =
        File(app.filesDir, "crash_logs").listFiles().orEmpty().filter { it.name.startsWith(prefix) }

    /**
     * Reads the private field "handler" by reflection, so renaming or retyping it breaks this
     * helper only when the test runs.
     */
    private fun presentation(activity: MainActivity) =
        MainActivity::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(activity) as PresentationHandler?

    @Test
    fun everyChannelIsRegisteredAndDisplayMetricsAreAnswered() {
        Dart.launch()
        for (channel in listOf(
            scale, "com.sipocloudpos.app/restart", "com.sipocloudpos.app/cash_drawer", "sipo/diagnosis",
            "com.sipocloudpos.app/display_size", "com.sipocloudpos.app/morefun_printer",
            "com.sipocloudpos.app/morefun_aux_display", "com.sipocloudpos.app/magellan_serial",
            "com.sipocloudpos.app/magellan_serial_events", "com.renvelia.sipo/paysuite_flex",
            "scaleReadEvent", "scaleReadEvent2", "sipo_staff_face_capture", "sipo/staff-face/inference",
        )) {
            // A non-null messenger means a handler is registered on that channel; the channel name
            // is the failure message.
            assertTrue(channel, Dart.messenger(channel) != null)
        }
        val metrics = Dart.call("com.sipocloudpos.app/display_size", "getDisplayMetrics").value as Map<*, *>
        // 320 by 470 pixels at 160 dpi are the Robolectric default screen, answered unchanged.
        assertEquals(320, metrics["widthPx"])
        assertEquals(470, metrics["heightPx"])
        assertEquals(160.0, metrics["xdpi"])
    }

    @Test
    fun restartStartsOneRestartActivityOnTheMainDisplay() {
        val activity = Dart.launch()
        // Two calls in a row, both answered with success (the first with null), must still start
        // only one RestartActivity, as the final null check confirms.
        assertNull(Dart.call("com.sipocloudpos.app/restart", "restartApp").value)
        assertEquals("success", Dart.call("com.sipocloudpos.app/restart", "restartApp").kind)
        Dart.idle(20)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RestartActivity::class.java.name, started.intent.component?.className)
        // The restart intent carries this process's pid and asks for display 0, the main display.
        assertEquals(Process.myPid(), started.intent.getIntExtra("sipo_restart_main_pid", -1))
        assertEquals(0, started.options.getInt("android.activity.launchDisplayId", -1))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun restartActivityIgnoresAMissingOrOwnPid() {
        // With no pid extra, or with its own pid, RestartActivity finishes at once and starts
        // nothing.
        for (intent in listOf(
            Intent(app, RestartActivity::class.java),
            Intent(app, RestartActivity::class.java).putExtra("sipo_restart_main_pid", Process.myPid()),
        )) {
            val restart = Robolectric.buildActivity(RestartActivity::class.java, intent).create().get()
            assertTrue(restart.isFinishing)
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun cashDrawerWriteFailureCarriesThePath() {
        Dart.launch()
        val reply = Dart.call("com.sipocloudpos.app/cash_drawer", "openTy07dCashDrawer")
        // The sysfs file is absent here, so the write fails and the details name the path.
        assertEquals("TY07D_CASH_DRAWER_WRITE_FAILED", reply.code)
        assertEquals(mapOf("path" to "/sys/class/cashbox/dev/enable_gpio"), reply.details)
    }

    @Test
    fun crashJvmIsWrittenAsACrashLog() {
        Dart.launch()
        assertEquals("success", Dart.call("sipo/diagnosis", "crashJvm").kind)
        // crashJvm answers first and throws later on the main looper; running the looper rethrows
        // it from idleFor, where it is caught.
        val crash = runCatching { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }.exceptionOrNull()
        assertEquals("Diagnosis test platform crash", crash?.message)
        // Android hands an exception on the main looper to the default handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash!!)
        // The jvm_ log exists only after the default handler has run, so that handler, not
        // crashJvm, writes it.
        assertTrue(crashLogs("jvm_").single().readText().contains("Diagnosis test platform crash"))
    }

    @Test
    fun anExitRecordedBeforeTheLaunchIsWrittenOnce() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // An ANR exit record from the current time, naming this package, is present before any
        // launch.
        shadowOf(am).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis()).setDescription("Input dispatching timed out")
                .setProcessName(app.packageName).build(),
        )
        Dart.host()
        // The first activity writes the exit_ log; the second launch must not write it again,
        // which single() checks.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        Dart.launch()
        assertTrue(crashLogs("exit_").single().readText().contains("ANR"))
    }

    @Test
    fun installerLookup() {
        Dart.launch()
        shadowOf(app.packageManager).setInstallSourceInfo("com.example.menu", "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", Dart.call(scale, "getInstaller", mapOf("packageName" to "com.example.menu")).value)
        assertEquals("NULL_PACKAGE", Dart.call(scale, "getInstaller", emptyMap<String, Any>()).code)
    }

    @Test
    fun customerDisplayShowsOnAPresentationDisplayAndGetsScaleReadings() {
        TerminalHost.install()
        val activity = Dart.launch()
        // A blank code is refused before any display is looked for.
        assertEquals("INVALID_DISPLAY_CODE", Dart.call(scale, "SECOND_DISPLAY_START", mapOf("DISPLAY_CODE" to " ")).code)
        val request = mapOf("DISPLAY_CODE" to "CD-7", "LOCAL_SYNC_URL" to "http://127.0.0.1:8080")
        // With no presentation display the start answers false, yet the request is kept: adding a
        // display afterwards shows it.
        assertEquals(false, Dart.call(scale, "SECOND_DISPLAY_START", request).value)
        Dart.addPresentationDisplay()
        Dart.idle(20)
        val shown = presentation(activity)!!
        assertTrue(shown.isShowing)
        // While the presentation shows, the display channel answers with the code and URL of the
        // start request.
        assertEquals("CD-7", Dart.call(display, "SECOND_DISPLAY_CODE").value)
        assertEquals("http://127.0.0.1:8080", Dart.call(display, "LOCAL_SYNC_URL").value)
        // Scanner focus: the presentation never takes focus from the main display.
        assertTrue(shown.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        // The first child inside the content view's top view group is not focusable either.
        assertFalse((shown.window!!.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0).isFocusable)
        // A SUNMI reading reaches the customer display through the activity that owns it.
        assertEquals(true, Dart.call(scale, "SUNMI_SCALE_CONNECT").value)
        val readings = Dart.listen("scaleReadEvent")
        TerminalHost.scale.report(1250, 0, "stable")
        // The reading of 1250 arrives on scaleReadEvent while the presentation is showing.
        assertEquals(listOf(1250), readings.await(1))
        assertEquals(true, Dart.call(scale, "SECOND_DISPLAY_STOP").value)
        assertFalse(shown.isShowing)
        // Stopping dismisses the presentation and removes the display channel's handler, so its
        // methods go unanswered.
        assertEquals("notImplemented", Dart.call(display, "SECOND_DISPLAY_CODE").kind)
    }

    @Test
    fun secondActivityAnswersItsExtrasAndEndsItsEngine() {
        val second = Robolectric.buildActivity(
            SecondActivity::class.java,
            Intent(app, SecondActivity::class.java).putExtra("DISPLAY_ID", "CD-9"),
        ).setup()
        // Counted after setup, so the count includes this activity's engine.
        val engines = FlutterEngine.RUNNING.size
        assertEquals("CD-9", Dart.call(display, "SECOND_DISPLAY_CODE").value)
        // No LOCAL_SYNC_URL extra was set, so the answer is null.
        assertNull(Dart.call(display, "LOCAL_SYNC_URL").value)
        // Closing it ends the engine it made.
        second.destroy()
        assertEquals(engines - 1, FlutterEngine.RUNNING.size)
    }

    @Test
    fun installApk() {
        val activity = Dart.launch()
        // A missing file is answered with success null and a toast, not an error.
        assertEquals("success null", Dart.call(scale, "installAPK", mapOf("filePath" to "${app.cacheDir}/missing.apk")).toString())
        assertEquals("APK file not found", ShadowToast.getTextOfLatestToast())
        val apk = File(app.cacheDir, "update.apk").apply { writeText("PK") }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Dart.call(scale, "installAPK", mapOf("filePath" to apk.path), 50)
        // Without install permission, the app opens the unknown-sources settings screen instead of
        // the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Dart.call(scale, "installAPK", mapOf("filePath" to apk.path), 50)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The APK is shared through the app's file provider under the cache path, and the intent
        // carries the read grant flag.
        assertEquals("content://com.renvelia.sipo.fileprovider/cache/update.apk", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun paySuiteIsAbsent() {
        Dart.launch()
        // With no PaySuite service, isAvailable is false and pay fails with
        // PAYSUITE_NOT_AVAILABLE.
        assertEquals(false, Dart.call("com.renvelia.sipo/paysuite_flex", "isAvailable").value)
        assertEquals("PAYSUITE_NOT_AVAILABLE", Dart.call("com.renvelia.sipo/paysuite_flex", "pay").code)
    }

    @Test
    fun focusReturnsToTheFlutterViewAndOverlayPermissionIsAsked() {
        val activity = Dart.launch()
        Dart.idle(50)
        // After launch and some idle time, focus sits on the FlutterView.
        assertTrue(activity.window.decorView.findFocus() is FlutterView)
        activity.checkDrawOverlayPermission()
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.renvelia.sipo", overlay.dataString)
    }
}
