package com.renvelia.sipo

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sipo.start.Dart
import sipo.start.TerminalHost
import java.time.Duration

/** The SUNMI scale, printer and drawer through MainActivity's channel, and the scale bridge's rules. */
@RunWith(RobolectricTestRunner::class)
class SunmiScaleTest {
    private val channel = "com.outlogics.dev/scale"
    private val scale = TerminalHost.scale
    private val printer = TerminalHost.printer

    private fun call(method: String, args: Any? = null) = Dart.call(channel, method, args).toString()

    @Before
    fun terminal() {
        TerminalHost.install()
        Dart.launch()
        printer.take()
    }

    @Test
    fun scaleConnectsReadsTaresAndDisconnects() {
        val events = Dart.listen("scaleReadEvent")
        val tares = scale.tares
        assertEquals("success true", call("SUNMI_SCALE_AVAILABLE"))
        assertEquals("success true", call("SUNMI_SCALE_CONNECT"))
        scale.report(1250, 40, "stable")
        assertEquals(listOf(1250), events.await(1))
        assertEquals("success 1250", call("GET_WEIGHT"))
        assertEquals("success true", call("SUNMI_SCALE_TARE"))
        assertEquals(tares + 1, scale.tares)
        assertEquals("success true", call("SUNMI_SCALE_DISCONNECT"))
    }

    @Test
    fun printSendsTheRawBytes() {
        val bytes = byteArrayOf(0x1b, 0x40, 0x41, 0x0a, 0x1d, 0x56, 0x00)
        assertEquals("success null", call("PRINT", bytes))
        // take gives the printed bytes first and the drawer pulse count second.
        assertArrayEquals(bytes, printer.take().first)
    }

    @Test
    fun drawerPulseReachesThePrinterService() {
        assertEquals("success true", call("OPEN_DRAWER"))
        assertEquals(1, printer.take().second)
    }

    @Test
    fun bridgeFailsPendingReadsTimesOutAndWaitsAfterTare() {
        val answers = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            override fun success(value: Any?) { answers += "success $value" }
            override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
            override fun notImplemented() { answers += "notImplemented" }
        }
        val looper = shadowOf(Looper.getMainLooper())
        val weights = mutableListOf<Int>()
        val bridge = SunmiScaleBridge(RuntimeEnvironment.getApplication()) { weights += it }
        val tares = scale.tares

        // A read before connect stays pending; disconnect fails it with SUNMI_SCALE_DISCONNECTED
        // and then answers true itself.
        bridge.readWeight(result)
        looper.idle()
        bridge.disconnect(result)
        bridge.readWeight(result)
        looper.idle()
        // The second read gets no reading, and five seconds of looper time end it with
        // SUNMI_SCALE_TIMEOUT.
        looper.idleFor(Duration.ofSeconds(5))
        // With no read pending, the reading of 500 still reaches the callback.
        scale.report(500, 0, "stable")
        looper.idle()
        bridge.tare(result)
        bridge.readWeight(result)
        // After a tare the read waits: the unstable 300 reaches neither the read nor the callback,
        // and the stable 0 answers it.
        scale.report(300, 500, "unstable")
        looper.idle()
        scale.report(0, 500, "stable")
        looper.idle()
        bridge.tare(result)
        bridge.readWeight(result)
        // dispose fails the read left pending after the second tare with SUNMI_SCALE_DISPOSED.
        bridge.dispose()

        assertEquals(
            listOf(
                "error SUNMI_SCALE_DISCONNECTED", "success true", "error SUNMI_SCALE_TIMEOUT",
                "success true", "success 0", "success true", "error SUNMI_SCALE_DISPOSED",
            ),
            answers,
        )
        assertEquals(listOf(500, 0), weights)
        assertEquals(tares + 2, scale.tares)
    }
}
