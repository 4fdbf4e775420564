/* The MoreFun built-in printer and customer LCD through MainActivity's channels, on the device-service stand-ins. */
package com.renvelia.sipo

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart
import sipo.start.MoreFunHost
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MoreFunTest {
    private val printer = "com.sipocloudpos.app/morefun_printer"
    private val lcd = "com.sipocloudpos.app/morefun_aux_display"

    @Before
    fun clean() = MoreFunHost.remove()

    private fun installed() {
        MoreFunHost.install()
        Dart.launch()
    }

    private fun show(method: String, args: Any? = null): Bitmap {
        assertEquals("success true", Dart.call(lcd, method, args).toString())
        return MoreFunHost.lcd!!.frame!!
    }

    @Test
    fun printsReceiptScaledToTheHead() {
        installed()
        // A blank 576 by 900 PNG. Scaled to the 384-pixel head with its ratio kept, it prints at
        // 384 by 900 * 384 / 576 = 600.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(576, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertEquals("success true", Dart.call(printer, "printPng", png).toString())
        val printed = MoreFunHost.device!!.printer
        assertEquals(384 to 600, printed.image!!.width to printed.image!!.height)
        // The print options passed to the printer carry graylevel 30.
        assertEquals(30, printed.options!!.getInt("graylevel"))
    }

    @Test
    fun showsWelcomeOnTheLcd() {
        installed()
        show("showWelcome", mapOf("title" to "SIPO POS"))
        // The exact command sequence sent to the LCD for one welcome screen; changing any command
        // or value fails here.
        assertEquals(listOf("000070 0", "000071 1", "000073 135364", "000072 4"), MoreFunHost.lcd!!.commands)
        assertEquals("success true", Dart.call(lcd, "close").toString())
        // close answers true and turns the backlight off.
        assertEquals(false, MoreFunHost.lcd!!.backlight)
    }

    @Test
    fun withoutServicesNothingIsAvailable() {
        // With nothing installed, both report unavailable, diagnostics say the service is missing,
        // and drawing on the LCD fails with an error.
        Dart.launch()
        assertEquals("success false", Dart.call(printer, "isAvailable").toString())
        assertEquals(false, (Dart.call(printer, "diagnostics").value as Map<*, *>)["service_installed"])
        assertEquals("success false", Dart.call(lcd, "isAvailable").toString())
        assertEquals("MORE_FUN_AUX_DISPLAY_ERROR", Dart.call(lcd, "showWelcome").code)
    }

    @Test
    fun errorPaths() {
        installed()
        // Bytes that are not a PNG fail, and the details still report the service as installed.
        val invalid = Dart.call(printer, "printPng", byteArrayOf(1, 2, 3))
        assertEquals("MORE_FUN_PRINTER_ERROR", invalid.code)
        assertEquals(true, (invalid.details as Map<*, *>)["service_installed"])
        assertEquals("notImplemented", Dart.call(printer, "cut").kind)
        // A QR request with only a title is refused.
        assertEquals("MORE_FUN_AUX_DISPLAY_ERROR", Dart.call(lcd, "showQr", mapOf("title" to "Pay")).code)
    }

    @Test
    fun cartDropsBlankNamesKeepsLastFiveAndEmptyIsWelcome() {
        installed()
        fun line(name: String) = mapOf("quantity" to "1", "name" to name, "amount" to "2.00")
        val names = listOf("Tea", "Bun", "Jam", "Egg", "Ham", "Oat")
        // Six named lines plus one blank name: the blank is dropped and only the last five are
        // drawn, matching the five lines from Bun on.
        val all = show("showCart", mapOf("total" to "12.00", "lines" to names.map(::line) + line("  ")))
        val lastFive = show("showCart", mapOf("total" to "12.00", "lines" to names.drop(1).map(::line)))
        assertTrue(all.sameAs(lastFive))
        // A cart whose only line has a blank name draws the welcome screen, the same as
        // showWelcome without arguments.
        assertTrue(show("showCart", mapOf("lines" to listOf(line(" ")))).sameAs(show("showWelcome")))
    }

    @Test
    fun messageFillsFourLinesAndEndsACutOneWithEllipsis() {
        installed()
        // Each word fills a line of the message, so the fourth line is the fourth word.
        val words = listOf("Authorisation", "Confirmation", "Verification", "Registration", "Cancellation")
        // Five long words become four lines, the last ending with an ellipsis; this is the same
        // bitmap as four words followed by the ellipsis.
        val cut = show("showMessage", mapOf("message" to words.joinToString(" ")))
        assertTrue(show("showMessage", mapOf("message" to words.take(4).joinToString(" ") + "…")).sameAs(cut))
        // A fourth line keeps every word that fits it: "Registration Tea", not "Registration…".
        val whole = show("showMessage", mapOf("message" to "Authorisation Confirmation Authorisation Registration Tea"))
        assertFalse(show("showMessage", mapOf("message" to "Authorisation Confirmation Authorisation Registration…")).sameAs(whole))
    }
}
