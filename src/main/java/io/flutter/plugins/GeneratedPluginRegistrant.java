package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins the app carries with an engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.alvitro.staffface.capture.StaffFaceCapturePlugin());
        flutterEngine.getPlugins().add(new com.example.flutter_thermal_printer.FlutterThermalPrinterPlugin());
    }
}
