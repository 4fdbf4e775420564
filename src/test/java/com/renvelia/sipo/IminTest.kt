/*
 * Calls each iMin scale method and the iMin drawer method on the scale channel after Dart.launch,
 * and compares the replies, flattened to text, with fixed expectations. The drawer test steers
 * IminSDKManager through its static kicks and fault fields, which outlive a single test.
 */
package com.renvelia.sipo

import com.galvedex.library.IminSDKManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sipo.start.Dart

/** The iMin scale and drawer through MainActivity's channel; this machine has no /dev/ttyS4. */
@RunWith(RobolectricTestRunner::class)
class IminTest {
    private val channel = "com.outlogics.dev/scale"

    /**
     * Gives "kind code" for an error and "kind value" otherwise, for example "error
     * IMIN_SCALE_UNAVAILABLE" or "success false".
     */
    private fun call(method: String) = Dart.call(channel, method).let { "${it.kind} ${it.code ?: it.value}" }

    @Test
    fun scaleCallsReportTheMissingDevice() {
        Dart.launch()
        assertEquals(
            listOf(
                "success false", "success false", "error IMIN_SCALE_UNAVAILABLE",
                "error IMIN_SCALE_UNAVAILABLE", "success true", "success false",
            ),
            listOf(
                "IMIN_SCALE_AVAILABLE", "IMIN_SCALE_CONNECT", "IMIN_SCALE_GET_WEIGHT",
                "IMIN_SCALE_TARE", "IMIN_SCALE_DISCONNECT", "IMIN_SCALE_RESTART",
            ).map(::call),
        )
    }

    @Test
    fun drawerKicksOrReportsTheFault() {
        Dart.launch()
        IminSDKManager.kicks = 0
        assertEquals("success true", call("OPEN_DRAWER_IMIN_S2"))
        assertEquals(1, IminSDKManager.kicks)
        IminSDKManager.fault = "drawer jammed"
        // The finally clears the fault so later tests do not get a failing drawer.
        try {
            assertEquals("error IMIN_CASHBOX_ERROR", call("OPEN_DRAWER_IMIN_S2"))
        } finally {
            IminSDKManager.fault = null
        }
    }
}
