package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

/** Stand-in for the printer SDK's settings interface: the model the settings are for. */
public interface PrintSettings {
    PrinterModel getPrinterModel();
}
