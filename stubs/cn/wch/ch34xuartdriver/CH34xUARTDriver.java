/*
 * Stand-in for WCH's CH34x USB-UART driver library (not served). Opens the attached CH34x device
 * (vendor 0x1A86), sets the UART up with the chip's vendor control requests and moves bytes with
 * bulkTransfer on its bulk IN and OUT endpoints. The caller asks for USB permission first. It
 * closes when its device is detached, learning of it through the context it is given.
 */
package cn.wch.ch34xuartdriver;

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

public class CH34xUARTDriver {
    private static final int VENDOR_ID = 0x1A86;
    private static final int TIMEOUT_MS = 500;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in, out;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_ID || !manager.hasPermission(device)) continue;
            UsbInterface candidate = device.getInterface(0);
            for (int i = 0; i < candidate.getEndpointCount(); i++) {
                UsbEndpoint endpoint = candidate.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
            }
            UsbDeviceConnection opened = in == null || out == null ? null : manager.openDevice(device);
            if (opened != null && opened.claimInterface(candidate, true)) {
                connection = opened;
                usbInterface = candidate;
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        UsbDevice gone = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (gone != null && gone.getDeviceName().equals(device.getDeviceName())) CloseDevice();
                    }
                }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            } else if (opened != null) {
                opened.close();
            }
            return;
        }
    }

    public synchronized boolean isConnected() {
        return connection != null;
    }

    /** Baud rate and line format: data bits 5-8, stop bits 1-2, parity 0 none / 1 odd / 2 even. */
    public synchronized boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (connection == null) return false;
        // Baud divisor: factor = 1532620800 / baud, scaled down by 8 per prescaler step.
        long factor = 1532620800L / baudRate;
        int prescaler = 3;
        while (factor > 0xFFF0 && prescaler > 0) {
            factor >>= 3;
            prescaler--;
        }
        int divisor = (int) ((0x10000 - factor) & 0xFF00) | prescaler | 0x80;
        // Line control: receive and transmit on, data bits, parity, two stop bits.
        int lcr = 0xC0 | (dataBits - 5) | (parity == 0 ? 0 : parity == 1 ? 0x08 : 0x18) | (stopBits == 2 ? 0x04 : 0);
        // Modem control (active low): DTR and RTS on.
        return control(0xA1, 0, 0) && control(0x9A, 0x1312, divisor)
                && control(0x9A, 0x2518, lcr) && control(0xA4, ~0x60 & 0xFFFF, 0);
    }

    private boolean control(int request, int value, int index) {
        return connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                request, value, index, null, 0, TIMEOUT_MS) >= 0;
    }

    /** Returns the bytes written, or -1. */
    public int WriteData(byte[] data, int length) {
        UsbDeviceConnection c = connection;
        return c == null ? -1 : c.bulkTransfer(out, data, length, TIMEOUT_MS);
    }

    /** Waits up to the driver's timeout; returns the bytes read, or -1 when none came. */
    public int ReadData(byte[] buffer, int length) {
        UsbDeviceConnection c = connection;
        return c == null ? -1 : c.bulkTransfer(in, buffer, length, TIMEOUT_MS);
    }

    public synchronized void CloseDevice() {
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }
}
