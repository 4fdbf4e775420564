/*
 * Shows a Flutter UI on a secondary display inside an Android Presentation. It runs its own
 * FlutterEngine from the "custom" entry point in all_type.dart. onCreate makes the window
 * non-focusable and fills it with a FlutterView. It then starts the engine and attaches the view.
 * It also registers a method channel that answers with the constructor's display code and sync
 * URL, plus an event channel for scale readings. The sink captured when Dart listens is shared
 * with scaleReading, which pushes values from the owner activity's UI thread. onStop tears the
 * channels, view and engine down.
 */
package com.renvelia.sipo

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class PresentationHandler(
    outerContext: Context,
    display: Display,
    val displayCode: String,
    val sipoCode: String?,
    val localSyncUrl: String?) : Presentation(outerContext, display){

    /**
     * Channel name the Dart side calls for configuration; SecondActivity uses the same string.
     */
    private val DISPLAY:String = "com.outlogics.customerDisplay/DISPLAY"
    private var flutterEngine: FlutterEngine? = null
    private var flutterView: FlutterView? = null
    /**
     * Non-null only between onListen and onCancel or onStop; scaleReading sends nothing while it
     * is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var listenArguments: Any? = null
    private var channel: EventChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // FLAG_NOT_FOCUSABLE is set before any content is added, so this window never takes input
        // focus from the main display.
        ScannerFocusGuard.configureNonFocusablePresentationWindow(window)

        try {
            val root = FrameLayout(context)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            root.layoutParams = params
            setContentView(root)

            // Create the FlutterView
            flutterView = FlutterView(context).also {
                ScannerFocusGuard.configureNonFocusablePresentationView(it)
                root.addView(it, params)
            }

            // A fresh engine is built on every onCreate, and onStop destroys it, so no Dart state
            // survives a stop and recreate.
            flutterEngine = FlutterEngine(context)

            val entrypoint = DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                "package:sipo/all_type.dart", "custom")

            // The engine runs the "custom" function from package:sipo/all_type.dart rather than
            // the default main.
            flutterEngine!!.dartExecutor.executeDartEntrypoint(entrypoint)

            // No activity drives this engine's lifecycle, so the resumed state is reported to Dart
            // by hand.
            flutterEngine!!.lifecycleChannel.appIsResumed()

            flutterView!!.attachToFlutterEngine(flutterEngine!!)

            // Each method name gets its constructor value; both checks run independently of each
            // other.
            MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger,DISPLAY)
                .setMethodCallHandler { call, result ->
                    if (call.method ==  "SECOND_DISPLAY_CODE"){
                        result.success(displayCode)
                    }
                    if (call.method ==  "LOCAL_SYNC_URL"){
                        result.success(localSyncUrl)
                    }
                }

            channel = EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "scaleReadEvent")

            channel?.setStreamHandler(object : EventChannel.StreamHandler{
                override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                    this@PresentationHandler.listenArguments = arguments
                    this@PresentationHandler.eventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    this@PresentationHandler.listenArguments = null
                    this@PresentationHandler.eventSink = null
                }
            })

        }catch (ex:Exception){
            // Setup failures are printed and shown as a long toast rather than thrown out of
            // onCreate.
            ex.printStackTrace()
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears the sink before the stream handler and detaches the view before the engine is paused
     * and destroyed, so no view or channel points at a dead engine.
     */
    override fun onStop() {
        eventSink = null
        listenArguments = null
        channel?.setStreamHandler(null)
        channel = null
        flutterView?.detachFromFlutterEngine()
        flutterView = null
        flutterEngine?.lifecycleChannel?.appIsPaused()
        flutterEngine?.destroy()
        flutterEngine = null
        super.onStop()
    }

    /**
     * Callable from any thread; the value reaches Dart on the UI thread, and nothing is sent when
     * ownerActivity is null or no listener is attached.
     */
    fun scaleReading(scaleValue: Int) {
        ownerActivity?.runOnUiThread{
            eventSink?.success(scaleValue)
        }
    }
}
