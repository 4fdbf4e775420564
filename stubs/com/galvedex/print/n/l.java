package com.galvedex.print.n;

import com.galvedex.print.s.b;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the barcode writer (a short name): hands on to ZXing's MultiFormatWriter. */
public class l {
    public b encode(String contents, a format, int width, int height) throws w {
        return encode(contents, format, width, height, null);
    }

    public b encode(String contents, a format, int width, int height, Map<g, ?> hints) throws w {
        Map<EncodeHintType, Object> zx = new EnumMap<>(EncodeHintType.class);
        if (hints != null) hints.forEach((k, v) -> zx.put(EncodeHintType.valueOf(k.name()), v));
        try {
            return new b(new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format.name()),
                    width, height, zx));
        } catch (WriterException e) {
            throw new w(e);
        }
    }
}
