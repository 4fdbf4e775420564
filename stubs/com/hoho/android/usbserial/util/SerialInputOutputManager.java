/* Stand-in for the usb-serial library's reader: reads a port on its own thread for a listener. */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.util.Arrays;

public class SerialInputOutputManager {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;
    public int readTimeout;
    public int readBufferSize = 4096;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::run, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    private void run() {
        byte[] buffer = new byte[readBufferSize];
        try {
            while (running) {
                int count = port.read(buffer, readTimeout);
                if (count > 0) listener.onNewData(Arrays.copyOf(buffer, count));
            }
        } catch (Exception e) {
            // A read failing after stop() comes from closing the port.
            if (running) listener.onRunError(e);
        }
        running = false;
    }
}
