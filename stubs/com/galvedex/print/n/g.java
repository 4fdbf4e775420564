package com.galvedex.print.n;

/** Stand-in for the barcode writer's encode hint types (a short name); each hands on to ZXing's. */
public enum g { CHARACTER_SET, ERROR_CORRECTION, MARGIN }
