package com.galvedex.print.s;

import com.google.zxing.common.BitMatrix;

/** Stand-in for the barcode writer's bit matrix (a short name): wraps ZXing's BitMatrix. */
public class b {
    private final BitMatrix m;

    public b(BitMatrix m) {
        this.m = m;
    }

    /** Width. */
    public int h() { return m.getWidth(); }

    /** Height. */
    public int e() { return m.getHeight(); }

    /** The module at (x, y): true when dark. */
    public boolean b(int x, int y) { return m.get(x, y); }

    /** Top-left on-bit as {x, y}, or null when no bit is on. */
    public int[] g() { return m.getTopLeftOnBit(); }

    /** Bottom-right on-bit as {x, y}, or null when no bit is on. */
    public int[] c() { return m.getBottomRightOnBit(); }
}
