/*
 * Robolectric tests check PTPrintSettings defaults for each PrinterModel. Print quality defaults
 * to Fast only on PT_P900W and PT_P950NW, and Best on all other models. Each property set to null
 * reads back a default, although workPath stays null. copyPrintSettings keeps the source's quality
 * rather than the target model's default.
 */
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.setting.PrintImageSettings.PrintQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PTPrintSettingsTest {
    @Test fun fastOnlyForP900WAndP950NW() {
        for (model in PrinterModel.entries) {
            val fast = model == PrinterModel.PT_P900W || model == PrinterModel.PT_P950NW
            assertEquals(if (fast) PrintQuality.Fast else PrintQuality.Best, PTPrintSettings(model).printQuality)
        }
    }

    @Test fun nullsFallBackToTheDefaults() {
        val s = PTPrintSettings(PrinterModel.PT_P900W).apply {
            // Assigning null does not stick: each getter below answers its default instead.
            scaleMode = null; printOrientation = null; imageRotation = null; halftone = null
            hAlignment = null; vAlignment = null; compress = null; printQuality = null
            labelSize = null; resolution = null
        }
        assertEquals(
            "FitPageAspect Portrait Rotate0 Threshold Left Top Mode9 Best Width6mm Normal",
            listOf(s.scaleMode, s.printOrientation, s.imageRotation, s.halftone, s.hAlignment, s.vAlignment,
                s.compress, s.printQuality, s.labelSize, s.resolution).joinToString(" "),
        )
        assertNull(s.workPath)
    }

    @Test fun copyKeepsTheSourceQuality() {
        // E550W starts at Best, and the copy keeps Best even though P900W's own default is Fast.
        val best = PTPrintSettings(PrinterModel.PT_E550W).copyPrintSettings(PrinterModel.PT_P900W)
        assertEquals(PrinterModel.PT_P900W, best.printerModel)
        assertEquals(PrintQuality.Best, best.printQuality)
        val fast = PTPrintSettings(PrinterModel.PT_P950NW).copyPrintSettings(PrinterModel.PT_E550W)
        assertEquals(PrintQuality.Fast, fast.printQuality)
    }
}
