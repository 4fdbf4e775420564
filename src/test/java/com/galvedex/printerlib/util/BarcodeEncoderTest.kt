/*
 * Robolectric tests check BarcodeEncoder against zxing's own encoders. A QR bitmap from
 * Create2DCode must match QRCodeWriter's matrix pixel for pixel. encodeBitmap crops 2D codes to
 * their outermost dark modules but leaves 1D codes uncropped. Codes 0 to 16 map onto the
 * BarcodeFormat entries in order, and writer failures either throw WriterException or give null
 * from Create2DCode.
 */
package com.galvedex.printerlib.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeEncoderTest {
    @Test fun qrCodeHasTheSizeAndDarkModules() {
        val qr = BarcodeEncoder.Create2DCode("sipo", 200, 200)
        val m = QRCodeWriter().encode("sipo", BarcodeFormat.QR_CODE, 200, 200)
        assertEquals(200 to 200, qr.width to qr.height)
        for (y in 0 until 200) for (x in 0 until 200)
            // A set module must become BLACK and a clear one WHITE, for all 40000 pixels.
            assertEquals(if (m.get(x, y)) BarcodeEncoder.BLACK else BarcodeEncoder.WHITE, qr.getPixel(x, y))
        // Quiet zone, then the finder pattern's dark corner.
        assertEquals(BarcodeEncoder.WHITE, qr.getPixel(36, 36))
        // At 200 px, the quiet zone ends at 36 and the first dark module is at 37.
        assertEquals(BarcodeEncoder.BLACK, qr.getPixel(37, 37))
    }

    @Test fun encodeBitmapCropsToTheOnBitCorners() {
        val enc = BarcodeEncoder()
        val m = enc.encode("sipo", BarcodeFormat.QR_CODE, 200, 200)
        val qr = enc.encodeBitmap("sipo", BarcodeFormat.QR_CODE, 200, 200)
        val (left, top) = m.topLeftOnBit
        val (right, bottom) = m.bottomRightOnBit
        // The bitmap's size is the span between the first and last dark bits, so the quiet zone is
        // gone and its corner pixel is dark.
        assertEquals(right - left to bottom - top, qr.width to qr.height)
        assertEquals(BarcodeEncoder.BLACK, qr.getPixel(0, 0))
        // A 1D code's bars reach the top row, so it is not cropped.
        val bars = enc.encodeBitmap("SIPO-000123", BarcodeFormat.CODE_128, 400, 120)
        assertEquals(400 to 120, bars.width to bars.height)
    }

    @Test fun mapsCodes0To16ToTheFormats() {
        assertEquals(BarcodeFormat.entries, (0..16).map { BarcodeEncoder.barCodeFormat[it] })
        // There is no code past 16, so code 17 looks up to null.
        assertNull(BarcodeEncoder.barCodeFormat[17])
    }

    @Test fun writerFailuresSurfaceAsWriterException() {
        // 8000 characters are too many for a QR code, and letters are not valid EAN-13 content, so
        // both writers throw.
        assertThrows(WriterException::class.java) { BarcodeEncoder().encode("x".repeat(8000), BarcodeFormat.QR_CODE, 100, 100) }
        assertThrows(WriterException::class.java) { BarcodeEncoder().encodeBitmap("letters", BarcodeFormat.EAN_13, 100, 50) }
        // Create2DCode answers null where encode throws.
        assertNull(BarcodeEncoder.Create2DCode("x".repeat(8000), 100, 100))
    }
}
