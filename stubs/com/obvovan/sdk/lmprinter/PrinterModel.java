package com.obvovan.sdk.lmprinter;

/** Stand-in for the printer SDK's model list: the PT models PTPrintSettings is built for. */
public enum PrinterModel { PT_E550W, PT_P750W, PT_P900W, PT_P950NW }
