/*
 * Lists attached USB receipt printers, resolves one requested printer, checks or requests access
 * to it, and prints a byte receipt over a bulk OUT endpoint, for a Flutter plugin. Each operation
 * takes a scheduler Job: it calls check between steps, reports errors through failure codes and
 * sets phase while printing. Device matching goes through one UsbDeviceIdentity instance, which is
 * narrowed by vendor and product, then by address, serial or connection id. Attach, detach and
 * permission broadcasts each trigger a fresh device list for the event stream. Call detach to
 * unregister the receiver and drop pending stream results.
 */
package com.example.flutter_thermal_printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class UsbPrinter implements EventChannel.StreamHandler {
    /**
     * The same action is used for the permission PendingIntent and in the receiver filter, so
     * every permission result also refreshes the device list stream.
     */
    private static final String PERMISSION = "com.example.flutter_thermal_printer.USB_PERMISSION";

    private final Context context;
    private final UsbJobScheduler scheduler;
    private final UsbJobScheduler.Owner owner;
    /**
     * getUsbDevicesList passes this instance the names of all attached devices, and the receiver
     * passes it each attached or detached device name.
     */
    private final UsbDeviceIdentity identities = new UsbDeviceIdentity();
    private BroadcastReceiver receiver;
    private EventChannel.EventSink events;
    /**
     * onListen and onCancel both increment this, and stream callbacks compare it with the value
     * they captured, so a list computed for an older subscription is not delivered.
     */
    private int streamGeneration;

    UsbPrinter(Context context, UsbJobScheduler scheduler, UsbJobScheduler.Owner owner) {
        // The application context is kept because the receiver registration and service lookups
        // outlive any single caller.
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
        this.owner = owner;
    }

    private UsbManager manager(UsbJobScheduler.Job job) throws UsbJobScheduler.Failure {
        job.check();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) throw job.failure("USB_UNAVAILABLE", "USB service unavailable");
        return usb;
    }

    private UsbDevice device(
        UsbManager usb,
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        UsbJobScheduler.Job job
    ) throws UsbJobScheduler.Failure {
        // Candidates are first narrowed by vendor and product ids, then resolve picks a single
        // device using the address, serial number and connection id.
        return identities.resolve(usb, identities.candidates(usb, vendorId, productId, job), address, serialNumber, connectionId, job);
    }

    private Map<String, Object> describe(
        UsbManager usb,
        UsbDevice item,
        boolean reportDisconnected
    ) {
        // "connected" means the app holds permission, unless reportDisconnected forces false;
        // every caller in this class passes false. Ids become decimal strings, so vendor 1208 is
        // reported as "1208".
        Map<String, Object> value = new HashMap<>();
        String product = item.getProductName();
        value.put("name", product == null ? "USB printer" : product);
        value.put("address", item.getDeviceName());
        value.put("vendorId", String.valueOf(item.getVendorId()));
        value.put("productId", String.valueOf(item.getProductId()));
        value.put(
            "connected",
            !reportDisconnected && usb.hasPermission(item)
        );
        value.put("serialNumber", identities.uniqueSerial(usb, item));
        value.put("connectionId", identities.binding(usb, item));
        return value;
    }

    List<Map<String, Object>> getUsbDevicesList(UsbJobScheduler.Job job) throws Exception {
        UsbManager usb = manager(job);
        List<Map<String, Object>> values = new ArrayList<>();
        // Names of all attached devices are collected, printers or not, before retain is called
        // with them.
        Set<String> addresses = new HashSet<>();
        for (UsbDevice item : usb.getDeviceList().values()) {
            job.check();
            addresses.add(item.getDeviceName());
            // Only devices that pass isPrinter are reported, but the loop still visits every
            // device.
            if (UsbDeviceIdentity.isPrinter(item)) values.add(describe(usb, item, false));
        }
        identities.retain(addresses);
        return values;
    }

    Map<String, Object> resolveDevice(
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        UsbJobScheduler.Job job
    ) throws Exception {
        UsbManager usb = manager(job);
        UsbDevice item = device(usb, vendorId, productId, address, serialNumber, connectionId, job);
        // Unlike connect, this method does not ask for permission; it fails instead.
        if (!usb.hasPermission(item)) {
            throw job.failure(
                "USB_PERMISSION_REQUIRED",
                "Allow USB access to identify the printer"
            );
        }
        Map<String, Object> value = describe(usb, item, false);
        // A non-empty serial supplied by the caller replaces the one that describe put in the map.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            value.put("serialNumber", serialNumber);
        }
        // A connection id with the explicit-attachment prefix is rebuilt from that prefix and the
        // device's current attachment value.
        if (connectionId != null && connectionId.startsWith(UsbDeviceIdentity.EXPLICIT_ATTACHMENT)) {
            value.put("connectionId", UsbDeviceIdentity.EXPLICIT_ATTACHMENT + identities.attachment(item));
        }
        return value;
    }

    /**
     * Returns true only when the selected device already has permission; false means a system
     * request was made, and its result arrives as a PERMISSION broadcast.
     */
    boolean connect(
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        UsbJobScheduler.Job job
    ) throws Exception {
        UsbManager usb = manager(job);
        List<UsbDevice> candidates = identities.candidates(usb, vendorId, productId, job);
        // With a serial number, each candidate must hold permission before resolve runs, and only
        // one request is made per call. For example, two matching printers without access need two
        // calls returning false before matching happens.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            for (UsbDevice item : candidates) {
                if (!usb.hasPermission(item)) {
                    requestPermission(usb, item, job);
                    return false;
                }
            }
        }
        UsbDevice selected = identities.resolve(
            usb,
            candidates,
            address,
            serialNumber,
            connectionId,
            job
        );
        if (usb.hasPermission(selected)) return true;
        requestPermission(usb, selected, job);
        return false;
    }

    private void requestPermission(
        UsbManager usb,
        UsbDevice item,
        UsbJobScheduler.Job job
    ) throws UsbJobScheduler.Failure {
        // An explicit package limits the permission result to this app. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent, and Android requires a mutability flag on
        // newer releases: mutable, so that the system can add the device to the result.
        Intent request = new Intent(PERMISSION).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            0,
            request,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        job.check();
        usb.requestPermission(item, pending);
    }

    /**
     * Not-found and permission-required failures become false; any other failure is rethrown.
     */
    boolean isConnected(
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        UsbJobScheduler.Job job
    ) throws Exception {
        UsbManager usb = manager(job);
        try {
            return usb.hasPermission(device(usb, vendorId, productId, address, serialNumber, connectionId, job));
        } catch (UsbJobScheduler.Failure failure) {
            if (
                "USB_DEVICE_NOT_FOUND".equals(failure.code)
                    || "USB_PERMISSION_REQUIRED".equals(failure.code)
            ) return false;
            throw failure;
        }
    }

    boolean disconnect(
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        UsbJobScheduler.Job job
    ) throws Exception {
        // This class holds no open connection outside printText, so disconnect only reports the
        // current permission state.
        return isConnected(vendorId, productId, address, serialNumber, connectionId, job);
    }

    boolean printText(
        String vendorId,
        String productId,
        String address,
        String serialNumber,
        String connectionId,
        List<Integer> bytes,
        UsbJobScheduler.Job job
    ) throws Exception {
        // The receipt is validated before any USB call. Each value must be 0 to 255, so 200 is
        // stored through byteValue as the signed byte -56.
        if (bytes == null || bytes.isEmpty()) {
            throw job.failure("USB_INVALID_ARGUMENT", "Receipt is empty");
        }
        byte[] receipt = new byte[bytes.size()];
        for (int index = 0; index < receipt.length; index++) {
            Integer value = bytes.get(index);
            if (value == null || value < 0 || value > 0xff) {
                throw job.failure("USB_INVALID_ARGUMENT", "Invalid receipt byte");
            }
            receipt[index] = value.byteValue();
        }
        UsbManager usb = manager(job);
        UsbDevice item = device(usb, vendorId, productId, address, serialNumber, connectionId, job);
        // Printing never asks for permission; connect is the path that requests it.
        if (!usb.hasPermission(item)) {
            throw job.failure("USB_PERMISSION_DENIED", "USB permission is not granted");
        }
        if (item.getInterfaceCount() == 0) {
            throw job.failure("USB_INTERFACE_NOT_FOUND", "USB device has no interface");
        }
        UsbInterface printingInterface = null;
        UsbEndpoint out = null;
        int printerCandidates = 0;
        int fallbackCandidates = 0;
        UsbInterface fallbackInterface = null;
        UsbEndpoint fallbackEndpoint = null;
        // Only printer-class and vendor-specific interfaces are scanned. Each bulk OUT endpoint is
        // counted, and the last one seen of each kind is kept.
        for (int index = 0; index < item.getInterfaceCount(); index++) {
            job.check();
            UsbInterface current = item.getInterface(index);
            int interfaceClass = current.getInterfaceClass();
            if (
                interfaceClass != UsbConstants.USB_CLASS_PRINTER &&
                    interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC
            ) continue;
            for (
                int endpointIndex = 0;
                endpointIndex < current.getEndpointCount();
                endpointIndex++
            ) {
                UsbEndpoint endpoint = current.getEndpoint(endpointIndex);
                if (
                    endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ) {
                    if (interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                        printerCandidates++;
                        printingInterface = current;
                        out = endpoint;
                    } else {
                        fallbackCandidates++;
                        fallbackInterface = current;
                        fallbackEndpoint = endpoint;
                    }
                }
            }
        }
        // Printer-class endpoints take priority over vendor-specific ones. For example, one
        // printer endpoint and three vendor endpoints select the printer endpoint, two printer
        // endpoints fail, and no printer endpoint with two vendor endpoints fails.
        if (
            printerCandidates > 1
                || (printerCandidates == 0 && fallbackCandidates > 1)
        ) {
            throw job.failure(
                "USB_INTERFACE_AMBIGUOUS",
                "USB device has multiple possible receipt outputs"
            );
        }
        // With no printer-class endpoint, the vendor-specific fallback is used, and it may be
        // null.
        if (printerCandidates != 1) {
            printingInterface = fallbackInterface;
            out = fallbackEndpoint;
        }
        if (out == null) {
            throw job.failure(
                "USB_ENDPOINT_NOT_FOUND",
                "USB device has no supported receipt output endpoint"
            );
        }
        job.check();
        // phase moves through open, claim, write (set in UsbReceiptWriter) and cleanup.
        job.phase = "open";
        UsbDeviceConnection connection;
        try {
            // A SecurityException maps to USB_PERMISSION_DENIED. Any other runtime error, or a
            // null connection, maps to USB_OPEN_FAILED.
            connection = usb.openDevice(item);
        } catch (SecurityException error) {
            throw job.failure(
                "USB_PERMISSION_DENIED",
                "USB permission denied while opening printer"
            );
        } catch (RuntimeException error) {
            throw job.failure("USB_OPEN_FAILED", "Cannot open USB printer: " + error);
        }
        if (connection == null) {
            throw job.failure("USB_OPEN_FAILED", "Cannot open USB printer");
        }
        // Claim and write errors are stored here rather than thrown, so release and close still
        // run.
        Exception failure = null;
        boolean claimed = false;
        try {
            job.check();
            job.phase = "claim";
            try {
                // force=true lets Android detach a kernel driver bound to the interface.
                claimed = connection.claimInterface(printingInterface, true);
            } catch (RuntimeException error) {
                throw job.failure(
                    "USB_CLAIM_FAILED",
                    "Cannot claim USB printer interface: " + error
                );
            }
            if (!claimed) {
                throw job.failure("USB_CLAIM_FAILED", "Cannot claim USB printer interface");
            }
            // out is reassigned above, so the lambda captures this effectively final copy.
            UsbEndpoint endpoint = out;
            UsbReceiptWriter.send(
                job,
                receipt,
                (data, offset, length, timeout) ->
                    connection.bulkTransfer(endpoint, data, offset, length, timeout),
                milliseconds -> Thread.sleep(milliseconds)
            );
        } catch (Exception error) {
            failure = error;
        } finally {
            job.phase = "cleanup";
            // job.cleanup is true only while release and close run.
            job.cleanup = true;
            // The latest cleanup failure replaces any earlier error.
            try {
                // The interface is released only if the claim succeeded; a false result counts as
                // a cleanup failure.
                if (claimed && !connection.releaseInterface(printingInterface)) {
                    failure = job.failure(
                        "USB_CLEANUP_FAILED",
                        "USB interface release was not confirmed"
                    );
                }
            } catch (Exception error) {
                failure = job.failure(
                    "USB_CLEANUP_FAILED",
                    "USB interface release failed: " + error
                );
            } finally {
                try {
                    // close runs even when releaseInterface throws.
                    connection.close();
                } catch (Exception error) {
                    failure = job.failure(
                        "USB_CLEANUP_FAILED",
                        "USB close failed: " + error
                    );
                }
            }
            job.cleanup = false;
        }
        // Scheduler failures are rethrown unchanged. Any other exception, such as one from
        // bulkTransfer or Thread.sleep, is wrapped as USB_TRANSFER_FAILED.
        if (failure != null) {
            if (failure instanceof UsbJobScheduler.Failure) {
                throw (UsbJobScheduler.Failure) failure;
            }
            throw job.failure("USB_TRANSFER_FAILED", failure.toString());
        }
        job.check();
        return true;
    }

    void startMonitoring() {
        // A second call does nothing while a receiver is registered.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                UsbDevice item = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Broadcasts without a device extra are ignored.
                if (item == null) return;
                String action = intent.getAction();
                if (
                    UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                        || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                ) {
                    // Only attach and detach clear identity state; a permission result only
                    // triggers a refresh.
                    identities.invalidate(item.getDeviceName());
                }
                // The sink and generation are captured when the broadcast arrives. If onCancel or
                // a new onListen happens before the job finishes, both callbacks drop the result.
                EventChannel.EventSink sink = events;
                final int generation = streamGeneration;
                if (sink == null) return;
                scheduler.submit(owner, false, job -> getUsbDevicesList(job), new UsbJobScheduler.Callback() {
                    @Override
                    public void success(Object value) {
                        if (events == sink && streamGeneration == generation) sink.success(value);
                    }

                    @Override
                    public void error(UsbJobScheduler.Failure failure) {
                        if (events == sink && streamGeneration == generation) {
                            sink.error(failure.code, failure.getMessage(), failure.details());
                        }
                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter(PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported. Attach and detach broadcasts
        // come from the system, and permission results return through this app's own
        // package-limited PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        streamGeneration++;
        events = sink;
    }

    @Override
    public void onCancel(Object arguments) {
        streamGeneration++;
        events = null;
    }

    /**
     * The stream is cancelled first, so results still in flight are dropped. The receiver is then
     * set to null, which lets startMonitoring register again.
     */
    void detach() {
        onCancel(null);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver was not registered.
            }
            receiver = null;
        }
    }
}
