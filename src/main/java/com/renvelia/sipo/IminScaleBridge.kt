/*
 * Drives a serial scale on a fixed device path and answers Flutter method-channel calls with its
 * readings. ensureConnected builds the SDK object lazily, with a receive callback that reposts
 * each reading to the main looper. There, handleReading drops non-weight statuses, caches the
 * weight, pushes it to onWeight and resolves any queued readWeight calls. readWeight answers from
 * the cache when it can; otherwise it queues the result with a timeout runnable. Disconnect,
 * restart and dispose fail queued reads, close the device and clear the cache.
 */
package com.renvelia.sipo

import android.os.Handler
import android.os.Looper
import com.neostra.electronic.Electronic
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Android-only bridge for devices whose integrated scale is exposed by iMin's
 * Neostra SDK on /dev/ttyS4.
 */
class IminScaleBridge(
    private val onWeight: (Double) -> Unit,
) {
    companion object {
        private const val DEVICE_PATH = "/dev/ttyS4"
        private const val BAUD_RATE = 9600
        private const val WEIGHT_TIMEOUT_MS = 5000L

        /**
         * Readings with any of these statuses are discarded before parsing, so they never update
         * the cache or resolve waiting reads.
         */
        private val NON_WEIGHT_STATUSES = setOf(
            "info",
            "setInfo",
            "result",
            "zeroWeightStudy",
            "fullWeightStudy",
            "AD",
            "56",
            "57",
        )
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var electronic: Electronic? = null
    /**
     * Null after tare or disconnect, which makes the next readWeight wait for a new reading.
     */
    private var latestWeightKilograms: Double? = null
    private val pendingWeightReads = mutableListOf<PendingWeightRead>()

    fun isAvailable(): Boolean = try {
        File(DEVICE_PATH).exists()
    } catch (e: Exception) {
        false
    }

    /**
     * A connection failure is reported as success(false), not as a channel error.
     */
    fun connect(result: MethodChannel.Result) {
        result.success(ensureConnected() == null)
    }

    fun disconnect(result: MethodChannel.Result) {
        disconnect("IMIN_SCALE_DISCONNECTED", "iMin scale disconnected")
        result.success(true)
    }

    fun readWeight(result: MethodChannel.Result) {
        ensureConnected()?.let { error ->
            result.error("IMIN_SCALE_UNAVAILABLE", error, null)
            return
        }

        // A cached weight is returned at once, so this is the last reading seen and not
        // necessarily a new one.
        latestWeightKilograms?.let {
            result.success(it)
            return
        }

        // The vendor SDK streams weight changes asynchronously, so wait and
        // resolve this request when the next weight arrives.
        val timeout = Runnable {
            // The lookup is by identity; if a reading or disconnect already answered this result,
            // the entry is gone and the timeout does nothing, so each result is answered once.
            pendingWeightReads.find { it.result === result }?.let {
                pendingWeightReads.remove(it)
                result.error("IMIN_SCALE_TIMEOUT", "No iMin scale reading was received", null)
            }
        }
        pendingWeightReads += PendingWeightRead(result, timeout)
        mainHandler.postDelayed(timeout, WEIGHT_TIMEOUT_MS)
    }

    fun restart(result: MethodChannel.Result) {
        disconnect("IMIN_SCALE_RESTARTED", "iMin scale restarted")
        result.success(ensureConnected() == null)
    }

    fun tare(result: MethodChannel.Result) {
        val error = ensureConnected()
        val scale = electronic
        if (error != null || scale == null) {
            result.error("IMIN_SCALE_UNAVAILABLE", error ?: "iMin scale is unavailable", null)
            return
        }
        try {
            // Cleared before turnZero so a following readWeight cannot return the pre-tare weight.
            latestWeightKilograms = null
            scale.turnZero()
            result.success(true)
        } catch (throwable: Throwable) {
            result.error("IMIN_SCALE_TARE_FAILED", throwable.message ?: "Could not tare the iMin scale", null)
        }
    }

    fun dispose() {
        disconnect("IMIN_SCALE_DISPOSED", "iMin scale bridge was disposed")
    }

    private fun ensureConnected(): String? {
        // An existing instance is reused without checking the device path again.
        if (electronic != null) return null
        if (!isAvailable()) return "iMin scale device $DEVICE_PATH is unavailable"

        return try {
            // Posting the callback to the main handler keeps handleReading and the pending list on
            // the same thread as the timeout runnables.
            electronic = Electronic.Builder()
                .setDevicePath(DEVICE_PATH)
                .setBaudrate(BAUD_RATE)
                .setReceiveCallback { weight, status ->
                    mainHandler.post { handleReading(weight, status) }
                }
                .builder()
            null
        } catch (throwable: Throwable) {
            electronic = null
            throwable.message ?: "Could not initialise the iMin scale"
        }
    }

    private fun handleReading(weight: String?, status: String?) {
        if (status in NON_WEIGHT_STATUSES) return
        // For example, "1.25" becomes 1.25; a null weight, "abc" or "NaN" is ignored.
        val kilograms = weight?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return

        latestWeightKilograms = kilograms
        onWeight(kilograms)
        completePendingWeightReads(kilograms)
    }

    private fun disconnect(code: String, message: String) {
        failPendingWeightReads(code, message)
        // A failing close is swallowed, so the fields below are still reset.
        runCatching { electronic?.closeElectronic() }
        electronic = null
        latestWeightKilograms = null
    }

    private fun completePendingWeightReads(weight: Double) {
        // The list is snapshotted and cleared first, so each entry is answered once and its
        // timeout is cancelled.
        val pending = pendingWeightReads.toList()
        pendingWeightReads.clear()
        for (entry in pending) {
            mainHandler.removeCallbacks(entry.timeout)
            entry.result.success(weight)
        }
    }

    private fun failPendingWeightReads(code: String, message: String) {
        val pending = pendingWeightReads.toList()
        pendingWeightReads.clear()
        for (entry in pending) {
            mainHandler.removeCallbacks(entry.timeout)
            entry.result.error(code, message, null)
        }
    }

    /**
     * Pairs a waiting result with its timeout, so a reading or a failure can cancel the timeout
     * via removeCallbacks.
     */
    private data class PendingWeightRead(
        val result: MethodChannel.Result,
        val timeout: Runnable,
    )
}
