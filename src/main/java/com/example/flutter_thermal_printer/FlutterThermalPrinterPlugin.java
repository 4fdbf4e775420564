/*
 * Routes each Flutter method call to UsbPrinter as a job of one shared scheduler and hands the
 * job's value or failure back to Dart. onAttachedToEngine builds one scheduler, one owner and one
 * printer, and registers the method and event channels; onMethodCall reads the common device
 * arguments, picks the printer operation for the method name and submits it under that owner;
 * onDetachedFromEngine clears both handlers, then detaches the owner from the scheduler and
 * detaches the printer.
 */
package com.example.flutter_thermal_printer;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * Joins UsbPrinter to Flutter: the method channel "flutter_thermal_printer" runs each call as a
 * job of one UsbJobScheduler, and the event channel "flutter_thermal_printer/events" streams the
 * refreshed device list on USB attach, detach and permission broadcasts.
 */
public class FlutterThermalPrinterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private EventChannel events;
    private UsbJobScheduler scheduler;
    private UsbJobScheduler.Owner owner;
    private UsbPrinter printer;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Handler main = new Handler(Looper.getMainLooper());
        // The scheduler is given main::post, so whatever it posts runs on the main looper; the two
        // numbers are passed to it as they stand.
        scheduler = new UsbJobScheduler(main::post, 16, 30000);
        // A single Owner tags every job this engine submits, so one detach(owner) call reaches all
        // of them.
        owner = new UsbJobScheduler.Owner();
        printer = new UsbPrinter(binding.getApplicationContext(), scheduler, owner);
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_thermal_printer");
        channel.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), "flutter_thermal_printer/events");
        // The printer itself serves the event stream, and monitoring starts only after both
        // channels exist.
        events.setStreamHandler(printer);
        printer.startMonitoring();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // All five arguments are read up front for every method, and each is null when Dart left
        // it out; the lambdas below capture them.
        String vendorId = call.argument("vendorId");
        String productId = call.argument("productId");
        String address = call.argument("address");
        String serialNumber = call.argument("serialNumber");
        String connectionId = call.argument("connectionId");
        UsbJobScheduler.Operation operation;
        switch (call.method) {
            case "getUsbDevicesList":
                // getUsbDevicesList needs no device arguments, so its method reference takes the
                // job as its only argument.
                operation = printer::getUsbDevicesList;
                break;
            case "resolveDevice":
                operation = job -> printer.resolveDevice(vendorId, productId, address, serialNumber, connectionId, job);
                break;
            case "connect":
                operation = job -> printer.connect(vendorId, productId, address, serialNumber, connectionId, job);
                break;
            case "isConnected":
                operation = job -> printer.isConnected(vendorId, productId, address, serialNumber, connectionId, job);
                break;
            case "disconnect":
                operation = job -> printer.disconnect(vendorId, productId, address, serialNumber, connectionId, job);
                break;
            case "printText":
                List<Integer> bytes = call.argument("bytes");
                operation = job -> printer.printText(vendorId, productId, address, serialNumber, connectionId, bytes, job);
                break;
            default:
                // Unknown methods are answered at once and never reach the scheduler.
                result.notImplemented();
                return;
        }
        // The flag is true only for printText; every other operation is submitted with false.
        scheduler.submit(owner, "printText".equals(call.method), operation, new UsbJobScheduler.Callback() {
            @Override
            public void success(Object value) {
                result.success(value);
            }

            @Override
            public void error(UsbJobScheduler.Failure failure) {
                // The failure's code, message and details map one to one onto Flutter's error
                // triple.
                result.error(failure.code, failure.getMessage(), failure.details());
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handlers are cleared first, so no new calls or listeners arrive while the owner and
        // the printer detach.
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
        scheduler.detach(owner);
        printer.detach();
    }
}
