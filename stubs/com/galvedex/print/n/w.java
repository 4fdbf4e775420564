package com.galvedex.print.n;

/** Stand-in for the barcode writer's exception (a short name). */
public class w extends Exception {
    public w(Throwable cause) {
        super(cause);
    }
}
