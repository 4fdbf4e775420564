/*
 * Hosts the Flutter UI of a point-of-sale app and connects its Dart side to device hardware
 * through named method and event channels: scales, receipt and label printers, cash drawers, a
 * customer-facing second display, scanners, a payment bridge, app restart and APK install.
 * configureFlutterEngine registers the channels. Most handlers pass work to bridge objects or to
 * IO coroutines, which reply through the Flutter result on the main thread. Scale readings and
 * scanner events flow the other way, from bridge callbacks into EventChannel sinks that are set
 * only while Dart listens. The customer display is driven by a stored request that Dart calls,
 * display events and onResume all try to show, and onDestroy releases the bridges, the listener
 * and the presentation.
 */
package com.renvelia.sipo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obvovan.ptouch.sdk.LabelInfo
import com.obvovan.ptouch.sdk.Printer
import com.obvovan.ptouch.sdk.PrinterInfo
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import com.galvedex.library.IminSDKManager
import com.zensavik.Longfly_Scale

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : FlutterFragmentActivity() {
    /**
     * Each name has to equal the one the Dart side opens; the two scale event channels below use
     * the plain names scaleReadEvent and scaleReadEvent2 instead of constants.
     */
    private val SCALE_CHANNEL = "com.outlogics.dev/scale"
    private val RESTART_CHANNEL = "com.sipocloudpos.app/restart"
    private val PAYSUITE_CHANNEL = "com.renvelia.sipo/paysuite_flex"
    private val MORE_FUN_PRINTER_CHANNEL = "com.sipocloudpos.app/morefun_printer"
    private val MORE_FUN_AUX_DISPLAY_CHANNEL = "com.sipocloudpos.app/morefun_aux_display"
    private val MAGELLAN_SERIAL_CHANNEL = "com.sipocloudpos.app/magellan_serial"
    private val MAGELLAN_SERIAL_EVENT_CHANNEL = "com.sipocloudpos.app/magellan_serial_events"
    private val CASH_DRAWER_CHANNEL = "com.sipocloudpos.app/cash_drawer"
    private val DISPLAY_SIZE_CHANNEL = "com.sipocloudpos.app/display_size"
    /**
     * Internal visibility lets other classes in this module read this sysfs path.
     */
    internal val TY07D_CASH_DRAWER_PATH = "/sys/class/cashbox/dev/enable_gpio"
    /**
     * Main-thread handler used for the restart post, for the queued focus checks, and as the
     * thread on which the display listener's callbacks arrive.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards restartApp so that repeated calls schedule a single restart; it is reset only when
     * the restart throws.
     */
    private var restartRequested = false

    /**
     * What Dart last asked the customer display to show, kept so the presentation can be rebuilt
     * later when a display appears or the activity resumes.
     */
    private data class SecondDisplayRequest(
        val displayCode: String,
        val sipoCode: String?,
        val localSyncUrl: String?,
    )

    private val displayManager: DisplayManager by lazy {
        applicationContext.getSystemService(DISPLAY_SERVICE) as DisplayManager
    }
    /**
     * Null until SECOND_DISPLAY_START and again after SECOND_DISPLAY_STOP or onDestroy; while it
     * is set, every retry path rebuilds from it.
     */
    private var pendingSecondDisplayRequest: SecondDisplayRequest? = null

    /* ---------- A0 STATE ---------- */
    private var scaleEventChannel: EventChannel? = null
    private var iminScaleEventChannel: EventChannel? = null
    /**
     * Set only between onListen and onCancel; readings that arrive while it is null are dropped,
     * not queued.
     */
    private var scaleEventSink: EventChannel.EventSink? = null
    private var iminScaleEventSink: EventChannel.EventSink? = null
    private var scaleEventArguments: Any? = null
    private var iminScaleEventArguments: Any? = null
    private var sunmiScaleBridge: SunmiScaleBridge? = null
    private var iminScaleBridge: IminScaleBridge? = null
    private var a0ScaleBridge: A0ScaleBridge? = null
    /**
     * Reads through to the bridge, so it is null before configureFlutterEngine creates
     * a0ScaleBridge and after onDestroy clears it.
     */
    private val longflyScale: Longfly_Scale?
        get() = a0ScaleBridge?.scale

    /* ---------- SECOND DISPLAY STATE ---------- */
    private var handler: PresentationHandler? = null
    /**
     * Id of the display the current presentation sits on; onDisplayRemoved and
     * showPendingSecondDisplay compare against it.
     */
    private var activeSecondDisplayId: Int? = null
    /**
     * Lets onDestroy unregister the listener only if onCreate registered it.
     */
    private var displayListenerRegistered = false
    private var moreFunPrinterBridge: MoreFunPrinterBridge? = null
    private var moreFunAuxDisplayBridge: MoreFunAuxDisplayBridge? = null
    private var magellanSerialBridge: MagellanSerialBridge? = null
    private var datalogicUsbBridge: DatalogicUsbBridge? = null
    /**
     * One sink shared by both scanner bridges; their events are dropped while Dart is not
     * listening.
     */
    private var magellanSerialEventSink: EventChannel.EventSink? = null

    /**
     * Registered with mainHandler, so these callbacks run on the main thread and touch handler and
     * activeSecondDisplayId without locking.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            showPendingSecondDisplay()
        }

        override fun onDisplayChanged(displayId: Int) {
            if (handler?.isShowing == true) {
                return
            }

            // Only recover when the presentation is not already showing.
            showPendingSecondDisplay()
        }

        // Only forgets the presentation when its own display goes away; the pending request stays,
        // so a later onDisplayAdded can show it again on the new display.
        override fun onDisplayRemoved(displayId: Int) {
            if (activeSecondDisplayId == displayId) {
                handler = null
                activeSecondDisplayId = null
            }
        }
    }

    /**
     * Reports the full pixel size and the dpi of the activity's display, or null when no display
     * is attached. getRealMetrics counts the areas behind system bars, so a 1920x1080 panel
     * reports 1920 and 1080 even while a status bar is showing.
     */
    private fun displayMetricsForFlutter(): Map<String, Any>? {
        // Activity.display exists from API 30; earlier releases fall back to the deprecated
        // defaultDisplay.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        } ?: return null

        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)

        return mapOf(
            "widthPx" to metrics.widthPixels,
            "heightPx" to metrics.heightPixels,
            "xdpi" to metrics.xdpi.toDouble(),
            "ydpi" to metrics.ydpi.toDouble()
        )
    }

    /**
     * Each channel below gets one handler; a second setMethodCallHandler on the same name would
     * replace the first, so every name is registered once.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        StaffFaceRegistration.register(flutterEngine)
        CrashFileHandler.install(applicationContext)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DISPLAY_SIZE_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getDisplayMetrics" -> result.success(displayMetricsForFlutter())
                else -> result.notImplemented()
            }
        }

        // a0ScaleReadings is a property initializer, so it already exists when this runs.
        a0ScaleBridge = A0ScaleBridge(applicationContext, a0ScaleReadings)

        // Any exception while building the bridges or channels inside this block is swallowed. A
        // failure part way leaves the later channels in the block unregistered, while the four
        // register calls after it still run.
        try {
            scaleEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "scaleReadEvent")
            iminScaleEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "scaleReadEvent2")

            // scaleReadEvent receives readings from sunmiScaleBridge and from a0ScaleReadings;
            // scaleReadEvent2 receives only iminScaleBridge readings.
            scaleEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                    scaleEventArguments = arguments
                    scaleEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    scaleEventArguments = null
                    scaleEventSink = null
                }
            })

            iminScaleEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                    iminScaleEventArguments = arguments
                    iminScaleEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    iminScaleEventArguments = null
                    iminScaleEventSink = null
                }
            })

            // Bridge callbacks may come from other threads, and event sinks must be used on the
            // platform thread, hence runOnUiThread. Each reading also goes to the customer display
            // when one is held in handler.
            sunmiScaleBridge = SunmiScaleBridge(applicationContext) { grams ->
                runOnUiThread {
                    scaleEventSink?.success(grams)
                    handler?.scaleReading(grams)
                }
            }

            // These readings go only to scaleReadEvent2, never to the customer display.
            iminScaleBridge = IminScaleBridge { kilograms ->
                runOnUiThread {
                    iminScaleEventSink?.success(kilograms)
                }
            }

            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                RESTART_CHANNEL
            ).setMethodCallHandler { call, result ->

                if (call.method == "restartApp") {
                    // Dart gets its reply before the restart is posted, so the call completes
                    // before RestartActivity.restart runs.
                    result.success(null)
                    // A second restartApp that comes before the first has run is still answered,
                    // but it schedules nothing.
                    if (!restartRequested) {
                        restartRequested = true
                        mainHandler.post {
                            try {
                                RestartActivity.restart(this)
                            } catch (error: Exception) {
                                // Clearing the flag after a failure lets Dart try again.
                                restartRequested = false
                                Log.e("AppRestart", "Unable to restart the POS activity", error)
                            }
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }

            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CASH_DRAWER_CHANNEL
            ).setMethodCallHandler { call, result ->
                when (call.method) {
                    "openTy07dCashDrawer" -> {
                        // The opener runs on an IO coroutine and is handed result, so it sends the
                        // reply itself.
                        CoroutineScope(Dispatchers.IO).launch {
                            CashDrawerOpener(this@MainActivity, result).run()
                        }
                    }
                    else -> result.notImplemented()
                }
            }

            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "sipo/diagnosis").setMethodCallHandler { call, result ->
                when (call.method) {
                    "crashJvm" -> {
                        result.success(null)
                        // The 150 ms delay lets the null reply reach Dart before the uncaught
                        // exception on the main looper ends the process.
                        Handler(Looper.getMainLooper()).postDelayed({
                            throw RuntimeException("Diagnosis test platform crash")
                        }, 150)
                    }
                    else -> result.notImplemented()
                }
            }

            // Carries the scale methods and also unrelated calls: installer lookup, printing, cash
            // drawers, the customer display, USB scales, label printing and APK install. The when
            // block answers each SUNMI_ and IMIN_ method and returns at once; every other name
            // falls through to the separate if chains below.
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SCALE_CHANNEL)
                .setMethodCallHandler { call, result ->
                    // SUNMI and iMin scale methods
                    when (call.method) {
                        "SUNMI_SCALE_CONNECT" -> {
                            // With no bridge, connect answers false and disconnect answers true,
                            // while restart, weight and tare answer with an UNAVAILABLE error.
                            sunmiScaleBridge?.connect(result) ?: result.success(false)
                            return@setMethodCallHandler
                        }
                        "SUNMI_SCALE_DISCONNECT" -> {
                            sunmiScaleBridge?.disconnect(result) ?: result.success(true)
                            return@setMethodCallHandler
                        }
                        "SUNMI_SCALE_RESTART" -> {
                            sunmiScaleBridge?.restart(result)
                                ?: result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "SUNMI_SCALE_GET_WEIGHT" -> {
                            sunmiScaleBridge?.readWeight(result)
                                ?: result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "SUNMI_SCALE_TARE" -> {
                            sunmiScaleBridge?.tare(result)
                                ?: result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "SUNMI_SCALE_AVAILABLE" -> {
                            result.success(sunmiScaleBridge?.isAvailable() == true)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_AVAILABLE" -> {
                            result.success(iminScaleBridge?.isAvailable() == true)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_CONNECT" -> {
                            iminScaleBridge?.connect(result) ?: result.success(false)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_DISCONNECT" -> {
                            iminScaleBridge?.disconnect(result) ?: result.success(true)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_RESTART" -> {
                            iminScaleBridge?.restart(result)
                                ?: result.error("IMIN_SCALE_UNAVAILABLE", "iMin scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_TARE" -> {
                            iminScaleBridge?.tare(result)
                                ?: result.error("IMIN_SCALE_UNAVAILABLE", "iMin scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "IMIN_SCALE_GET_WEIGHT" -> {
                            iminScaleBridge?.readWeight(result)
                                ?: result.error("IMIN_SCALE_UNAVAILABLE", "iMin scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        "GET_WEIGHT" -> {
                            // GET_WEIGHT reads the same bridge as SUNMI_SCALE_GET_WEIGHT.
                            sunmiScaleBridge?.readWeight(result)
                                ?: result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                        // aliases for the SUNMI methods
                        "RESET_SCALE" -> {
                            // RESET_SCALE maps to connect, not to a reset call.
                            sunmiScaleBridge?.connect(result) ?: result.success(false)
                            return@setMethodCallHandler
                        }
                        "RESTART_SCALE" -> {
                            sunmiScaleBridge?.restart(result)
                                ?: result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale bridge is unavailable", null)
                            return@setMethodCallHandler
                        }
                    }

                    // Either lookup can return null, which reaches Dart as null; an unknown
                    // package name throws and is answered GET_INSTALLER_ERROR.
                    if (call.method == "getInstaller") {
                        val packageName = call.argument<String>("packageName")
                        if (packageName == null) {
                            result.error("NULL_PACKAGE", "Package name is null", null)
                        } else {
                            try {
                                // getInstallerPackageName is deprecated from API 30, where
                                // getInstallSourceInfo is available.
                                val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    val info = packageManager.getInstallSourceInfo(packageName)
                                    info.installingPackageName
                                } else {
                                    packageManager.getInstallerPackageName(packageName)
                                }
                                result.success(installer)
                            } catch (e: Exception) {
                                result.error("GET_INSTALLER_ERROR", e.message, null)
                            }
                        }
                    }

                    /* -------- A0 TARE -------- */
                    if (call.method == "TARE") {
                        // Answers true whatever happens; Order_Tare's own failures are swallowed
                        // as well.
                        try { Order_Tare() } catch (_: Exception) {}
                        result.success(true)
                    }

                    /* -------- PRINT -------- */
                    if (call.method == "PRINT") {
                        try {
                            // An argument that is not a byte array throws ClassCastException here
                            // and is answered PRINT_ERROR; once the coroutine starts,
                            // SunmiPrintRunner owns the reply.
                            val bytes = call.arguments as ByteArray
                            CoroutineScope(Dispatchers.IO).launch {
                                SunmiPrintRunner(bytes, result).run()
                            }
                        } catch (e: Exception) {
                            result.error("PRINT_ERROR", e.message, null)
                        }
                    }

                    /* -------- IMIN CASHBOX -------- */
                    if (call.method == "OPEN_DRAWER_IMIN_S2") {
                        try {
                            // OPEN_DRAWER_IMIN_S2 and OPEN_DRAWER exclude each other; OPEN_DRAWER
                            // replies with whatever openCashBox returns.
                            IminSDKManager.opencashBox(applicationContext)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("IMIN_CASHBOX_ERROR", e.message, null)
                        }
                    } else {
                        if (call.method == "OPEN_DRAWER") {
                            result.success(SunmiPrintHelper.getInstance().openCashBox())
                        }
                    }

                    /* -------- SECOND DISPLAY -------- */
                    if (call.method == "SECOND_DISPLAY_START") {
                        // A non-map argument becomes null here and then fails the display code
                        // check below.
                        val request = call.arguments as? Map<String, Any?>
                        val displayCode = request?.get("DISPLAY_CODE") as? String
                        if (displayCode.isNullOrBlank()) {
                            result.error(
                                "INVALID_DISPLAY_CODE",
                                "A customer display code is required",
                                null,
                            )
                            return@setMethodCallHandler
                        }
                        // The reply is false when there is no presentation display or showing
                        // fails. The request still stays pending and is shown later from a display
                        // event or onResume.
                        result.success(
                            setSecondDisplay(
                                displayCode,
                                request?.get("SIPO_CODE") as? String,
                                request?.get("LOCAL_SYNC_URL") as? String,
                            ),
                        )
                    } else if (call.method == "SECOND_DISPLAY_STOP") {
                        stopSecondDisplay()
                        result.success(true)
                    }

                    // startA0Scale leaves g_iTare as it is, while restart and disconnect reset it
                    // to 0, so the next TARE sends a tare rather than a cancel.
                    if (call.method == "startA0Scale") {
                        a0ScaleBridge?.connect(result)
                            ?: result.error("A0_SCALE_CONNECTION_FAILED", "A0 scale bridge is unavailable", null)
                    } else if (call.method == "restartA0Scale") {

                        g_iTare = 0

                        a0ScaleBridge?.restart(result)
                            ?: result.error("A0_SCALE_CONNECTION_FAILED", "A0 scale bridge is unavailable", null)

                    } else if (call.method == "disconnectA0Scale") {

                        a0ScaleBridge?.disconnect()
                        g_iTare = 0

                        result.success(true)

                    } else if (call.method == "CAS_PDN") {
                        // A missing or non-map argument, an index out of range, or a failed
                        // openDevice throws here, before the coroutine starts, and the channel
                        // reports the exception to Dart as an error.
                        val args = call.arguments as Map<String, Any>
                        // Missing or non-Int indexes default to 0, which means the first driver
                        // and its first port.
                        val usbIndex = args["usbIndex"] as? Int ?: 0
                        val driverIndex = args["driverIndex"] as? Int ?: 0

                        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                        val driver = UsbSerialProber.getDefaultProber()
                            .findAllDrivers(usbManager)[driverIndex]
                        val connection = usbManager.openDevice(driver.device)

                        val port = driver.ports[usbIndex]
                        port.open(connection)
                        // 9600 baud, 7 data bits, 1 stop bit, even parity; CAS_USB below uses the
                        // same settings but no parity.
                        port.setParameters(9600, UsbSerialPort.DATABITS_7, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN)

                        // The reads and pauses below take seconds when the scale is slow, so they
                        // run off the main thread and the reply is posted back to it.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val buffer = ByteArray(1024)
                                val received = ArrayList<Byte>()

                                // Ask the scale for the current weight.
                                port.write(byteArrayOf('W'.toByte()), 1000)

                                var attempts = 0
                                var dataReceived = false

                                // Up to three tries. A read that times out empty counts one try
                                // and waits 50 ms, and so does a read that leaves the buffer short
                                // of 7 bytes. Example: chunks of 4 and 3 bytes reach 7 on the
                                // second try. A first chunk of 8 bytes can never equal 7, so all
                                // three tries pass and the reply is "0".
                                while (!dataReceived && attempts < 3) {
                                    val len = port.read(buffer, 1000)

                                    if (len > 0) {
                                        received.addAll(buffer.copyOfRange(0, len).toList())

                                        if (received.size == 7) {
                                            // A complete reading is a 7-byte frame; the weight text follows the first byte
                                            val rawValue = received.subList(1, received.size).toByteArray()
                                                .toString(Charsets.UTF_8).trim()

                                            // Keep only digits, sign and decimal point for clean parsing
                                            val cleanWeightStr = rawValue.replace(Regex("[^0-9.-]"), "")
                                            val parsedWeight = cleanWeightStr.toDoubleOrNull() ?: 0.0

                                            Log.d("TAG", "Extracted Weight Value: $parsedWeight")

                                            // The Flutter result is answered on the main thread,
                                            // not on the IO thread that read the port.
                                            runOnUiThread {
                                                result.success(parsedWeight.toString())
                                            }
                                            dataReceived = true
                                        } else {
                                            attempts++
                                        }
                                    } else {
                                        attempts++
                                        Thread.sleep(50)
                                    }
                                }

                                // A timeout and an exception are both answered "0", the same text
                                // a zero reading could give.
                                if (!dataReceived) {
                                    runOnUiThread { result.success("0") }
                                }
                            } catch (e: Exception) {
                                Log.e("TAG", "Error: ${e.message}")
                                runOnUiThread { result.success("0") }
                            } finally {
                                // Runs on every path, after the reply has been posted.
                                try {
                                    port.close()
                                } catch (e: Exception) {
                                    Log.e("TAG", "Error closing port: ${e.message}")
                                }
                            }
                        }
                    } else
                    if (call.method == "CAS_USB") {
                        // Casts and lookups fail here in the same ways as in CAS_PDN, before any
                        // reader is started.
                        val args = call.arguments as Map<String, Any>
                        val usbIndex = args["usbIndex"] as? Int ?: 0
                        val driverIndex = args["driverIndex"] as? Int ?: 0

                        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)

                        val driver = drivers[driverIndex]
                        val connection = usbManager.openDevice(driver.device)
                        val serialPort = driver.ports[usbIndex]

                        serialPort.open(connection)
                        serialPort.setParameters(
                            9600,
                            UsbSerialPort.DATABITS_7,
                            UsbSerialPort.STOPBITS_1,
                            UsbSerialPort.PARITY_NONE
                        )

                        // Its callbacks run on the SerialInputOutputManager's own reader thread;
                        // it replies once, with the first W value it finds.
                        val listener = object : SerialInputOutputManager.Listener {
                            private var accumulatedWeight = StringBuilder() // To hold partial chunks
                            private var answered = false

                            // Flutter gets one answer. The port is then closed on the main
                            // thread, after the 'W' request below is written, which ends the
                            // reader and frees the device for the next call.
                            private fun answer(weight: String) {
                                if (answered) return
                                answered = true
                                runOnUiThread {
                                    try {
                                        serialPort.close()
                                    } catch (e: Exception) {
                                        Log.e("TAG", "Error closing port: ${e.message}")
                                    }
                                    result.success(weight)
                                }
                            }

                            override fun onRunError(e: Exception) {
                                answer("0")
                            }

                            override fun onNewData(data: ByteArray) {
                                // 1. Convert the incoming byte chunk to a clean string
                                val chunk = data.toString(Charsets.UTF_8).trim()

                                // Ignore empty chunks
                                if (chunk.isEmpty()) return

                                // 2. Append this chunk to our running buffer
                                accumulatedWeight.append(chunk)

                                // 3. Look for a "W" followed by the weight value
                                val frame = accumulatedWeight.toString()
                                // Example: "W 0012.50" captures "0012.50", parses to 12.5 and is
                                // answered "12.5". The pattern has no sign, so "W -3" does not
                                // match and waits for more data.
                                val weightMatch = Regex("""W\s*(\d+(\.\d+)?)""").find(frame)

                                if (weightMatch != null) {
                                    val rawValue = weightMatch.groupValues[1]
                                    val parsedWeight = rawValue.toDoubleOrNull() ?: 0.0

                                    // 4. Clear the buffer after extracting to prevent stacking old numbers
                                    accumulatedWeight.setLength(0)

                                    // 5. Send the decimal value back to Flutter
                                    answer(parsedWeight.toString())
                                } else {
                                    // Clear the buffer if it grows long without a W value
                                    if (accumulatedWeight.length > 100) {
                                        accumulatedWeight.setLength(0)
                                    }
                                }
                            }
                        }

                        // The reader starts before the W request goes out, so bytes the scale
                        // sends straight back already have a listener.
                        SerialInputOutputManager(serialPort, listener).start()

                        val command = "W".toByteArray(Charsets.UTF_8)
                        // Written on the main thread, where this call blocks for up to 1000 ms.
                        serialPort.write(command, 1000)
                    }

                    if (call.method == "PRINT_BROTHER") {

                        // Hard cast; PrintImageRunner gets the raw map and replies through result
                        // from the IO thread.
                        val args = call.arguments as Map<*, *>

                        GlobalScope.launch(Dispatchers.IO) {
                            PrintImageRunner(this@MainActivity, args, result).run()
                        }
                    } else if (call.method == "installAPK") {
                        // A null path is also answered with null, and nothing is installed.
                        val filePath = call.argument<String>("filePath")
                        if (filePath != null) {
                            installAPK(filePath)
                        }
                        // Dart gets null back; installAPK tells the user itself when the file is missing.
                        result.success(null)
                    }

                }

        } catch (_: Exception) {}

        // These calls sit outside the catch above, so an exception from any of them leaves
        // configureFlutterEngine.
        registerMoreFunPrinterBridge(flutterEngine)
        registerMoreFunAuxDisplayBridge(flutterEngine)
        registerMagellanSerialBridge(flutterEngine)
        registerPaySuiteFlexBridge(flutterEngine)
    }

    /**
     * The bridge is started once here and kept in moreFunPrinterBridge so that onDestroy can close
     * it. Each call on its channel is handled in a new IO coroutine, which also sends the reply.
     */
    private fun registerMoreFunPrinterBridge(flutterEngine: FlutterEngine) {
        val bridge = MoreFunPrinterBridge(applicationContext)
        moreFunPrinterBridge = bridge
        bridge.start()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MORE_FUN_PRINTER_CHANNEL
        ).setMethodCallHandler { call, result ->
            // Run printer calls off the UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                handleMoreFunPrinterCall(call, bridge, result)
            }
        }
    }

    /**
     * Same pattern as the printer bridge: started once, kept for dispose in onDestroy, calls
     * handled on IO coroutines.
     */
    private fun registerMoreFunAuxDisplayBridge(flutterEngine: FlutterEngine) {
        val bridge = MoreFunAuxDisplayBridge(applicationContext)
        moreFunAuxDisplayBridge = bridge
        bridge.start()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MORE_FUN_AUX_DISPLAY_CHANNEL
        ).setMethodCallHandler { call, result ->
            // Run auxiliary display calls off the UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                handleMoreFunAuxDisplayCall(call, bridge, result)
            }
        }
    }

    /**
     * The event channel is set up before either bridge exists, and both bridges post into the same
     * sink on the main thread. The USB bridge exists only on API 29 and up; below that the call
     * handler receives null for it.
     */
    private fun registerMagellanSerialBridge(flutterEngine: FlutterEngine) {
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MAGELLAN_SERIAL_EVENT_CHANNEL
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                magellanSerialEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                magellanSerialEventSink = null
            }
        })

        val bridge = MagellanSerialBridge(applicationContext) { event ->
            runOnUiThread {
                magellanSerialEventSink?.success(event)
            }
        }
        magellanSerialBridge = bridge
        val usbBridge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DatalogicUsbBridge(applicationContext) { event ->
                runOnUiThread {
                    magellanSerialEventSink?.success(event)
                }
            }
        } else {
            null
        }
        datalogicUsbBridge = usbBridge

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MAGELLAN_SERIAL_CHANNEL
        ).setMethodCallHandler { call, result ->
            // Run the scanner bridge calls on a worker thread so the UI stays responsive.
            CoroutineScope(Dispatchers.IO).launch {
                handleMagellanSerialCall(call, bridge, usbBridge, result)
            }
        }
    }

    /**
     * Loads the payment bridge by class name at run time, so builds without that class still
     * compile. The class needs a no-argument constructor and a register(MainActivity,
     * FlutterEngine) method. When it is absent, or anything else fails, a stub channel answers
     * isAvailable with false and every other method with an error carrying available=false, using
     * a different code in each case.
     */
    private fun registerPaySuiteFlexBridge(flutterEngine: FlutterEngine) {
        try {
            val bridgeClass = Class.forName("com.renvelia.sipo.paysuite.PaySuiteFlexBridge")
            val bridge = bridgeClass.getDeclaredConstructor().newInstance()
            val register = bridgeClass.getMethod(
                "register",
                MainActivity::class.java,
                FlutterEngine::class.java
            )
            register.invoke(bridge, this, flutterEngine)
        } catch (_: ClassNotFoundException) {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PAYSUITE_CHANNEL)
                .setMethodCallHandler { call, result ->
                    if (call.method == "isAvailable") {
                        result.success(false)
                    } else {
                        result.error(
                            "PAYSUITE_NOT_AVAILABLE",
                            "PaySuiteFLEX is only available in the sipoflex Android flavor",
                            mapOf("available" to false)
                        )
                    }
                }
        } catch (e: Exception) {
            Log.e("PaySuiteFLEX", "Unable to register PaySuiteFLEX bridge", e)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PAYSUITE_CHANNEL)
                .setMethodCallHandler { call, result ->
                    if (call.method == "isAvailable") {
                        result.success(false)
                    } else {
                        result.error(
                            "PAYSUITE_INITIALIZATION_ERROR",
                            "PaySuiteFLEX bridge could not be registered",
                            mapOf("available" to false)
                        )
                    }
                }
        }
    }

    /**
     * Opens the system overlay-permission screen with request code 0, which onActivityResult below
     * does not act on.
     */
    fun checkDrawOverlayPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        startActivityForResult(intent, 0)
    }

    /* ---------- ACTIVITY LIFECYCLE ---------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener uses mainHandler, so display callbacks arrive on the main thread; the flag
        // records it for onDestroy.
        super.onCreate(savedInstanceState)
        displayManager.registerDisplayListener(displayListener, mainHandler)
        displayListenerRegistered = true
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this)
    }

    override fun onResume() {
        super.onResume()
        // Retries a pending customer display that could not be shown earlier; with nothing pending
        // it returns false at once.
        showPendingSecondDisplay()
        // Posted, so it runs after the work already queued on the main looper.
        mainHandler.post { restoreFlutterViewFocusIfUnfocused() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            restoreFlutterViewFocusIfUnfocused()
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Otherwise it finds the Flutter
     * view under the content root, or under the decor view when there is no content view, and
     * passes it with the current focus to ScannerFocusGuard.
     */
    private fun restoreFlutterViewFocusIfUnfocused() {
        if (isFinishing || isDestroyed) {
            return
        }

        val focusTarget = findViewById<View>(android.R.id.content)
            ?: window?.decorView
        val flutterView = ScannerFocusGuard.findFlutterView(focusTarget)
        ScannerFocusGuard.restoreViewFocusIfUnfocused(currentFocus, flutterView)
    }

    /* ---------- SECOND DISPLAY CONTROL ---------- */
    private fun setSecondDisplay(
        displayCode: String,
        sipoCode: String?,
        localSyncUrl: String?,
    ): Boolean {
        // The request is stored before any attempt to show it, so it survives a failed attempt.
        pendingSecondDisplayRequest = SecondDisplayRequest(
            displayCode = displayCode,
            sipoCode = sipoCode,
            localSyncUrl = localSyncUrl,
        )
        // forceRecreate rebuilds the presentation even on the same display, so new codes or a new
        // URL take effect.
        return showPendingSecondDisplay(forceRecreate = true)
    }

    /**
     * Uses the first display in the presentation category. It returns false when nothing is
     * pending or no such display exists. Without forceRecreate, a presentation already showing on
     * that display is kept and counts as success.
     */
    private fun showPendingSecondDisplay(forceRecreate: Boolean = false): Boolean {
        val request = pendingSecondDisplayRequest ?: return false
        val display = displayManager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull()
            ?: return false

        if (!forceRecreate && activeSecondDisplayId == display.displayId && handler?.isShowing == true) {
            return true
        }

        return try {
            // The old presentation is dismissed before the new one is built, so handler holds at
            // most one.
            dismissActiveSecondDisplay()
            val presentation = PresentationHandler(
                outerContext = this,
                display = display,
                displayCode = request.displayCode,
                sipoCode = request.sipoCode,
                localSyncUrl = request.localSyncUrl,
            )
            presentation.setOwnerActivity(this)
            presentation.show()
            handler = presentation
            activeSecondDisplayId = display.displayId
            // Queued after show so the focus check runs once the presentation is up.
            mainHandler.post { restoreFlutterViewFocusIfUnfocused() }
            true
        } catch (t: Throwable) {
            dismissActiveSecondDisplay()
            Log.e("CustomerDisplay", "Unable to show the secondary presentation", t)
            false
        }
    }

    private fun stopSecondDisplay() {
        pendingSecondDisplayRequest = null
        dismissActiveSecondDisplay()
    }

    /**
     * finally clears both references even when dismiss throws, so a broken presentation is never
     * reused.
     */
    private fun dismissActiveSecondDisplay() {
        try {
            handler?.dismiss()
        } catch (t: Throwable) {
            Log.w("CustomerDisplay", "Unable to dismiss the secondary presentation", t)
        } finally {
            handler = null
            activeSecondDisplayId = null
        }
    }

    /**
     * The scale's tare as last reported by a0ScaleReadings; Order_Tare treats 0 and non-zero as
     * the choice between tare and cancel.
     */
    var g_iTare: Int = 0

    /* ---------- A0 READER ---------- */
    var a0ScaleReadings: Handler = object : Handler() {
        var iRet = 0
        var weight = 0.0

        // One-element arrays used as out-parameters, filled by get_weights_longfly.
        val p_net = IntArray(1)
        val p_tare = IntArray(1)
        val p_status = IntArray(1)
        val p_maxkg = IntArray(1)

        override fun handleMessage(msg: Message) {
            if (msg.what == 100 && longflyScale != null) {
                iRet = longflyScale!!
                    .get_weights_longfly(p_net, p_tare, p_status, p_maxkg)

                // Return codes 0 and up, -5 and -1 all update weight and g_iTare, but -5 sends
                // nothing to Dart. Example: p_net 1250 sets weight to 1.25 and sends the raw 1250
                // on scaleReadEvent.
                if (iRet >= 0 || iRet == -5 || iRet == -1) {
                    weight = p_net[0].toDouble() * 0.001

                    if (iRet != -5) {
                        scaleEventSink?.success(p_net[0])
                    }

                    g_iTare = p_tare[0]
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * When there is no scale, the !! throws and the exception is swallowed, so the call does
     * nothing.
     */
    fun Order_Tare() {
        try {
            if (g_iTare == 0) longflyScale!!.Order_Tare()
            else longflyScale!!.Order_Cancel_Tare()
        } catch (_: Exception) {}
    }


    /* ---------- PRINTER ---------- */
    fun printImage(ip: String?, image: ByteArray?, count: Int, paperType: String?): String {
        return try {
            if (ip.isNullOrEmpty()) return "Invalid IP Address"
            if (image == null) return "Image path is null"

            val printer = Printer()
            val printInfo = printer.getPrinterInfo()

            printInfo.ipAddress = ip
            printInfo.printerModel = PrinterInfo.Model.QL_820NWB
            printInfo.port = PrinterInfo.Port.NET
            // paperType "redBlack" selects the W62RB label and any other value, null included,
            // selects W62; the SDK takes the enum ordinal.
            printInfo.labelNameIndex =
                if (paperType == "redBlack") LabelInfo.QL700.W62RB.ordinal
                else LabelInfo.QL700.W62.ordinal

            printInfo.isAutoCut = true
            printInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER
            printInfo.workPath = cacheDir.absolutePath
            printInfo.numberOfCopies = count

            printer.setPrinterInfo(printInfo)
            val bitmap =
                BitmapFactory.decodeByteArray(image, 0, image.size)
            printer.printImage(bitmap)
                .errorCode.name
        } catch (e: Exception) {
            Log.e("error", e.message ?: "Unknown error occurred")
            e.message ?: "Unknown error occurred"
        }
    }

    /**
     * Request code used for the unknown-sources settings screen and checked in both result
     * callbacks below.
     */
    private val REQUEST_PERMISSION = 1002
    // The APK that waits for the user to allow installs from this app.
    private var apkAwaitingPermission: String? = null

    /**
     * Shows a toast and stops when the file does not exist. On API 26 and up, when this app may
     * not install packages, it stores the path and opens the unknown-sources settings, and
     * onActivityResult calls back in here once installs are allowed. Otherwise it hands a content
     * URI to the system installer.
     */
    private fun installAPK(filePath: String) {
        val apkFile = File(filePath)
        if (!apkFile.exists()) {
            Toast.makeText(this, "APK file not found", Toast.LENGTH_LONG).show()
            return
        }

        // For Android 8.0+ (Oreo) and above, we need permission to install APKs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            apkAwaitingPermission = filePath
            startActivityForResult(intent, REQUEST_PERMISSION)
            return
        }

        // Intent to install the APK
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider declared in the manifest, and getUriForFile
        // throws for a file outside that provider's configured paths.
        val apkUri: Uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile
        )
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Gives the installer read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, continue with installation
                val filePath = Environment.getExternalStorageDirectory().absolutePath + "/your_app.apk"
                installAPK(filePath)
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * canRequestPackageInstalls exists only from API 26, and only that branch of installAPK starts
     * an activity with this request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The unknown-sources screen answers here; the installation goes on once it is allowed.
        if (requestCode == REQUEST_PERMISSION && packageManager.canRequestPackageInstalls()) {
            apkAwaitingPermission?.let { installAPK(it) }
        }
    }

    /**
     * The pending request is cleared and the presentation dismissed before the listener is
     * removed, so no display callback can rebuild it. Each bridge is released and its field set to
     * null, and the shared scanner sink is dropped with them.
     */
    override fun onDestroy() {
        a0ScaleBridge?.disconnect()
        a0ScaleBridge = null
        stopSecondDisplay()
        if (displayListenerRegistered) {
            displayManager.unregisterDisplayListener(displayListener)
            displayListenerRegistered = false
        }
        sunmiScaleBridge?.dispose()
        sunmiScaleBridge = null
        iminScaleBridge?.dispose()
        iminScaleBridge = null
        moreFunPrinterBridge?.close()
        moreFunPrinterBridge = null
        moreFunAuxDisplayBridge?.dispose()
        moreFunAuxDisplayBridge = null
        magellanSerialBridge?.dispose()
        magellanSerialBridge = null
        datalogicUsbBridge?.dispose()
        datalogicUsbBridge = null
        magellanSerialEventSink = null
        super.onDestroy()
    }
}
