/*
 * Stand-in for the usb-serial library's driver: a USB serial adapter (FTDI, Prolific, Silicon
 * Labs or WCH CH34x by vendor id, or any CDC ACM device) and its ports, one per data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        int family;
        switch (device.getVendorId()) {
            case 0x0403: family = UsbSerialPort.FTDI; break;
            case 0x067B: family = UsbSerialPort.PROLIFIC; break;
            case 0x10C4: family = UsbSerialPort.SILABS; break;
            case 0x1A86: family = UsbSerialPort.WCH; break;
            default: family = UsbSerialPort.CDC;
        }
        // Vendor chips carry their data on a vendor-class interface; CDC ACM on a data-class
        // interface whose line coding goes to the communication interface before it.
        int control = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = iface.getId();
            if (family != UsbSerialPort.CDC && iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                ports.add(new UsbSerialPort(iface, family, iface.getId()));
            } else if (family == UsbSerialPort.CDC && iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && control >= 0) {
                ports.add(new UsbSerialPort(iface, family, control));
            }
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
