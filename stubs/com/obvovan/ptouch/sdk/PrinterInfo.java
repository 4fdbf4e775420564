package com.obvovan.ptouch.sdk;

/** Stand-in for the label printer SDK's printer settings: the fields MainActivity sets. */
public class PrinterInfo {
    public enum Model { QL_820NWB }
    public enum Port { NET }
    public enum PrintMode { FIT_TO_PAPER }

    public String ipAddress = "";
    public Model printerModel = Model.QL_820NWB;
    public Port port = Port.NET;
    public int labelNameIndex;
    public boolean isAutoCut;
    public PrintMode printMode = PrintMode.FIT_TO_PAPER;
    public String workPath;
    public int numberOfCopies = 1;
}
