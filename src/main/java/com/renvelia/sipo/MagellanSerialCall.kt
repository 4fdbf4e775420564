/*
 * Routes a Flutter method-channel call to the serial bridge or the optional USB bridge, then sends
 * the reply on the main thread. The bridge work runs in the caller's coroutine context, and only
 * the reply is switched to Dispatchers.Main. Any exception from an argument check or a bridge call
 * is logged and sent back as an error reply instead of being thrown further.
 */
package com.renvelia.sipo

import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleMagellanSerialCall(
    call: MethodCall,
    bridge: MagellanSerialBridge,
    usbBridge: DatalogicUsbBridge?,
    result: MethodChannel.Result,
) {
    try {
        val response = when (call.method) {
            "listDevices" -> bridge.listDevices()
            "listDirectScalePorts" -> DirectScalePort.listDevices()
            "listDatalogicUsbDevices" -> {
                // A null usbBridge is reported as an error rather than as an empty device list.
                if (usbBridge == null) {
                    throw IllegalArgumentException("Datalogic USB SDK requires Android 10 or newer")
                }
                usbBridge.listDevices()
            }

            "start" -> {
                // Stops any USB session before starting the serial one, and startDatalogicUsb does
                // the reverse, so these start calls do not leave both transports running.
                usbBridge?.stop()
                bridge.start(
                    call.argument("profile"),
                    call.argument("connectionMode"),
                    call.argument("hostSerialNumber"),
                    call.argument("scaleSerialNumber"),
                    call.argument("combinedSerialNumber"),
                )
            }

            "startDatalogicUsb" -> {
                bridge.stop()
                if (usbBridge == null) {
                    throw IllegalArgumentException("Datalogic USB SDK requires Android 10 or newer")
                }
                usbBridge.start(call.argument("deviceId"))
            }
            "stop" -> {
                // Both stops run before the results are combined, so the USB bridge is stopped
                // even when the serial stop returns false; a missing USB bridge counts as stopped.
                val serialStopped = bridge.stop()
                val usbStopped = usbBridge?.stop() ?: true
                serialStopped && usbStopped
            }
            "enableScanner" -> {
                // A connected USB device answers true without the serial scanner being touched.
                if (usbBridge?.isConnected == true) true else bridge.enableScanner()
            }
            "requestWeight" -> {
                if (usbBridge?.isConnected == true) {
                    usbBridge.requestWeight()
                } else {
                    bridge.requestWeight()
                }
            }
            "requestMonitorWeight" -> bridge.requestMonitorWeight()
            else -> null
        }
        // Channel result callbacks are invoked on the main thread.
        withContext(Dispatchers.Main) {
            MagellanSuccessReply(response, result).invoke()
        }
    } catch (error: Exception) {
        Log.e("MagellanSerialBridge", "Magellan serial call failed", error)
        withContext(Dispatchers.Main) {
            MagellanErrorReply(result, error).invoke()
        }
    }
}
