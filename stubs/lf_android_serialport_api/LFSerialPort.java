/*
 * Stand-in for the RF reader maker's serial port library: opens the device file for reading and
 * writing and hands out its streams. The baud rate and flags are not applied here.
 */
package lf_android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class LFSerialPort {
    private final RandomAccessFile port;
    private final FileInputStream input;
    private final FileOutputStream output;

    public LFSerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (device.exists() && !(device.canRead() && device.canWrite())) throw new SecurityException("No read/write access to " + device);
        port = new RandomAccessFile(device, "rw");
        input = new FileInputStream(port.getFD());
        output = new FileOutputStream(port.getFD());
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() throws IOException {
        port.close();
    }
}
