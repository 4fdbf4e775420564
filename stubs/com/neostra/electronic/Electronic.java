/*
 * Stand-in for the iMin terminal's scale SDK class: it opens the scale's serial device at the path
 * given (stty sets the baud rate, raw), reads the scale's lines on a thread and calls back with
 * the weight and status of each. builder() throws when the device cannot be opened.
 *
 * Lines the scale sends, ASCII, one per reading, ending in \n (a \r before it is ignored):
 *   STATUS WEIGHT     e.g. "stable 0.125": a status word, then the weight in kilograms as text
 *   STATUS [TEXT]     other statuses (e.g. "info 1.02"); the callback gets TEXT as the weight
 * turnZero sends the zero command "Z\r\n".
 */
package com.neostra.electronic;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Electronic {
    public interface ReceiveCallback {
        void onReceive(String weight, String status);
    }

    private final FileInputStream in;
    private final FileOutputStream out;
    private volatile boolean closed;

    private Electronic(String path, int baud, ReceiveCallback callback) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", path, String.valueOf(baud), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) throw new IOException("Cannot set up " + path);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
                for (String line; !closed && (line = lines.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+", 2);
                    if (!parts[0].isEmpty()) callback.onReceive(parts.length > 1 ? parts[1] : null, parts[0]);
                }
            } catch (IOException ignored) {
                // closed
            }
        }, "electronic-" + path);
        reader.setDaemon(true);
        reader.start();
    }

    public void turnZero() throws IOException {
        out.write("Z\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public void closeElectronic() throws IOException {
        closed = true;
        try {
            in.close();
        } finally {
            out.close();
        }
    }

    public static class Builder {
        private String path;
        private int baud;
        private ReceiveCallback callback;

        public Builder setDevicePath(String path) {
            this.path = path;
            return this;
        }

        public Builder setBaudrate(int baud) {
            this.baud = baud;
            return this;
        }

        public Builder setReceiveCallback(ReceiveCallback callback) {
            this.callback = callback;
            return this;
        }

        public Electronic builder() throws IOException {
            return new Electronic(path, baud, callback);
        }
    }
}
