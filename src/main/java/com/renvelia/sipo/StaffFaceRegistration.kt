/*
 * Registers inference on an engine, reusing an already registered capture plugin or adding a new
 * one, and adds inference only once.
 */
package com.renvelia.sipo

import com.alvitro.staffface.capture.StaffFaceCapturePlugin
import io.flutter.embedding.engine.FlutterEngine

object StaffFaceRegistration {
    fun register(engine: FlutterEngine) {
        val capture = engine.plugins.get(StaffFaceCapturePlugin::class.java)
            as? StaffFaceCapturePlugin
            ?: StaffFaceCapturePlugin().also(engine.plugins::add)
        if (!engine.plugins.has(StaffFaceInference::class.java)) {
            engine.plugins.add(StaffFaceInference(capture))
        }
    }
}
