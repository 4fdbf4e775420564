package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the network label printer SDK's printer. printImage fits the bitmap to the 62 mm
 * label's width (696 dots at 300 dpi) and sends it as a plain raster job (a binary PBM: "P4",
 * width and height, then rows of 1-bit dots, 1 = black) to port 9100 of ipAddress, one
 * connection per copy.
 */
public class Printer {
    static final int LABEL_DOTS = 696;
    private PrinterInfo info = new PrinterInfo();

    public PrinterInfo getPrinterInfo() {
        return info;
    }

    public void setPrinterInfo(PrinterInfo info) {
        this.info = info;
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        byte[] job = raster(Bitmap.createScaledBitmap(bitmap, LABEL_DOTS,
                Math.max(1, bitmap.getHeight() * LABEL_DOTS / bitmap.getWidth()), true));
        try {
            for (int i = 0; i < info.numberOfCopies; i++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(info.ipAddress, 9100), 5000);
                    OutputStream out = socket.getOutputStream();
                    out.write(job);
                    out.flush();
                }
            }
            return new PrinterStatus(PrinterStatus.ErrorCode.ERROR_NONE);
        } catch (Exception e) {
            return new PrinterStatus(PrinterStatus.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
    }

    private static byte[] raster(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight(), row = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("P4\n" + w + " " + h + "\n").getBytes());
        byte[] bits = new byte[row];
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(bits, (byte) 0);
            for (int x = 0; x < w; x++) {
                int c = image.getPixel(x, y);
                int grey = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
                // Transparent and light pixels stay white.
                if (Color.alpha(c) >= 128 && grey < 128) bits[x / 8] |= (byte) (0x80 >> (x % 8));
            }
            out.writeBytes(bits);
        }
        return out.toByteArray();
    }
}
