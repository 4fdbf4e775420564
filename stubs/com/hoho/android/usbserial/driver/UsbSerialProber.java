/* Stand-in for the usb-serial library's prober: lists the attached USB serial adapters. */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * No vendor and product ID table is consulted here, unlike the library's prober.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialDriver driver = new UsbSerialDriver(device);
            if (!driver.getPorts().isEmpty()) drivers.add(driver);
        }
        return drivers;
    }
}
