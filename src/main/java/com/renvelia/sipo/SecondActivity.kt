/*
 * Shows the same Flutter "custom" entry point as PresentationHandler, but as a full
 * FlutterActivity. provideFlutterEngine creates the engine and starts Dart, and
 * configureFlutterEngine then registers the channels on it. Configuration comes from the intent
 * extras "DISPLAY_ID" and "LOCAL_SYNC_URL" instead of constructor values. The event sink is stored
 * when Dart starts listening on "scaleReadEvent".
 */
package com.renvelia.sipo

import android.content.Context

import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class SecondActivity : FlutterActivity(){

    private val DISPLAY = "com.outlogics.customerDisplay/DISPLAY"
    private var eventSink: EventChannel.EventSink? = null
    private var listenArguments: Any? = null
    private var channel: EventChannel? = null

    /**
     * Returns a new engine that already runs the "custom" entry point before FlutterActivity
     * attaches and configures it.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine {
        val flutterEngine = FlutterEngine(context)

        val entrypoint = DartExecutor.DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "package:sipo/all_type.dart", "custom")

        flutterEngine.dartExecutor.executeDartEntrypoint(entrypoint)

        return flutterEngine
    }

    /** The engine made above serves this activity alone, so it goes when the activity does. */
    override fun shouldDestroyEngineWithHost() = true

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,DISPLAY)
            .setMethodCallHandler { call, result ->
                if (call.method ==  "SECOND_DISPLAY_CODE"){
                    // getStringExtra gives null when the extra is absent, so Dart then receives
                    // null.
                    result.success(intent.getStringExtra("DISPLAY_ID"))
                }
                if (call.method ==  "LOCAL_SYNC_URL"){
                    result.success(intent.getStringExtra("LOCAL_SYNC_URL"))
                }
            }

        // Same channel name as PresentationHandler, so the Dart listener works the same under
        // either host.
        channel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "scaleReadEvent")
        channel?.setStreamHandler(object : EventChannel.StreamHandler{
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                this@SecondActivity.listenArguments = arguments
                this@SecondActivity.eventSink = eventSink
            }

            override fun onCancel(arguments: Any?) {

            }
        })
    }
}
