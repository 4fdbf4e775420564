// Stands in for the Datalogic USB SDK's scanned label, as parsed from a label frame.
package com.belnozo.aladdin.aladdinusbscannersdk.model

class UsbScanData(val rawData: ByteArray, val barcodeData: String, val barcodeType: String)
