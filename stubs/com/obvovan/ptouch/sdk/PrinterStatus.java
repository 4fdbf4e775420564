package com.obvovan.ptouch.sdk;

/** Stand-in for the label printer SDK's print result: the error code whose name goes to Dart. */
public class PrinterStatus {
    public enum ErrorCode { ERROR_NONE, ERROR_COMMUNICATION_ERROR }

    public final ErrorCode errorCode;

    PrinterStatus(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
