/*
 * Binds the SUNMI scale service on first need, queues callers until the bind answers, and turns
 * its stable readings into grams for Flutter results and for onWeight. connect, readWeight and
 * tare all go through withScale; a reading from the listener is posted to the main handler,
 * cached, and answers every waiting read. disconnect fails waiting reads, unbinds, answers waiting
 * binds with null and drops the cache. The fields are not locked, and readings are posted to the
 * main handler before they touch them.
 */
package com.renvelia.sipo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.sunmi.devices.ScaleService
import io.flutter.plugin.common.MethodChannel

/**
 * Android-only bridge for the SUNMI built-in scale, reached by binding the terminal's scale
 * service. Readings are net weights in grams.
 */
class SunmiScaleBridge(
    context: Context,
    private val onWeight: (Int) -> Unit,
) {
    companion object {
        private val SERVICE = ComponentName("com.sunmi.devices", ScaleService::class.java.name)
        private const val WEIGHT_TIMEOUT_MS = 5000L
        private const val STABLE = "stable"
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a bind is in progress or held; service callbacks compare against it by
     * identity.
     */
    private var connection: ServiceConnection? = null
    private var scale: ScaleService? = null
    // Work waiting for the bind; it gets the service, or null when binding failed.
    private val pendingBinds = mutableListOf<(ScaleService?) -> Unit>()
    /**
     * Cleared on tare and on every disconnect.
     */
    private var latestWeightGrams: Int? = null
    private val pendingWeightReads = mutableListOf<PendingWeightRead>()

    /**
     * Only checks that the service resolves; nothing is bound.
     */
    fun isAvailable(): Boolean = appContext.packageManager.resolveService(Intent().setComponent(SERVICE), 0) != null

    fun connect(result: MethodChannel.Result) {
        // Reports false instead of an error when binding fails.
        withScale { result.success(it != null) }
    }

    fun disconnect(result: MethodChannel.Result) {
        disconnect("SUNMI_SCALE_DISCONNECTED", "SUNMI scale disconnected")
        result.success(true)
    }

    /**
     * Waiting reads fail with SUNMI_SCALE_RESTARTED before a fresh bind starts.
     */
    fun restart(result: MethodChannel.Result) {
        disconnect("SUNMI_SCALE_RESTARTED", "SUNMI scale restarted")
        connect(result)
    }

    fun readWeight(result: MethodChannel.Result) = withScale { scale ->
        if (scale == null) {
            result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale service is unavailable", null)
            return@withScale
        }
        // The cached reading is cleared on tare and disconnect, so a stale value is never served.
        latestWeightGrams?.let {
            result.success(it)
            return@withScale
        }
        // Removes only the read with this same result; a reading that came first already removed
        // it and cancelled this runnable.
        val timeout = Runnable {
            pendingWeightReads.find { it.result === result }?.let {
                pendingWeightReads.remove(it)
                result.error("SUNMI_SCALE_TIMEOUT", "No SUNMI scale reading was received", null)
            }
        }
        pendingWeightReads += PendingWeightRead(result, timeout)
        // A read with no cached weight waits at most 5000 ms.
        mainHandler.postDelayed(timeout, WEIGHT_TIMEOUT_MS)
    }

    fun tare(result: MethodChannel.Result) = withScale { scale ->
        if (scale == null) {
            result.error("SUNMI_SCALE_UNAVAILABLE", "SUNMI scale service is unavailable", null)
            return@withScale
        }
        try {
            // Clear first so the next read waits for a post-tare reading.
            latestWeightGrams = null
            scale.tare()
            result.success(true)
        } catch (throwable: Throwable) {
            result.error("SUNMI_SCALE_TARE_FAILED", throwable.message ?: "Could not tare the SUNMI scale", null)
        }
    }

    fun dispose() {
        disconnect("SUNMI_SCALE_DISPOSED", "SUNMI scale bridge was disposed")
    }

    /** Runs [block] with the bound service, binding it first when needed. */
    private fun withScale(block: (ScaleService?) -> Unit) {
        // Already bound, the block runs at once; otherwise it queues.
        scale?.let { return block(it) }
        pendingBinds += block
        // A bind already in progress answers this block too, so no second bind starts.
        if (connection != null) return
        val next = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // A callback of a connection already given up is ignored.
                if (connection !== this) return
                val bound = service as? ScaleService
                if (bound == null) {
                    // A binder that is not a ScaleService is released, and waiting blocks get
                    // null.
                    release()
                } else {
                    scale = bound
                    // The listener is called off the main thread; its second value is ignored.
                    bound.setListener { net, _, status -> mainHandler.post { handleReading(net, status) } }
                }
                finishBinds(bound)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                if (connection === this) disconnect("SUNMI_SCALE_DISCONNECTED", "SUNMI scale service disconnected")
            }
        }
        connection = next
        val bound = try {
            appContext.bindService(Intent().setComponent(SERVICE), next, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            // Only SecurityException counts as a failed bind; other exceptions reach the caller.
            false
        }
        if (!bound) {
            // Binding failed: waiting blocks get null, so connect reports false and reads and
            // tares report unavailable.
            release()
            finishBinds(null)
        }
    }

    private fun finishBinds(scale: ScaleService?) {
        // Copied and cleared before running, so a block that calls withScale again queues for a
        // new bind instead of joining this pass.
        val pending = pendingBinds.toList()
        pendingBinds.clear()
        pending.forEach { it(scale) }
    }

    private fun handleReading(net: Int, status: String) {
        // Only settled readings are weights.
        if (status != STABLE || scale == null) return
        latestWeightGrams = net
        onWeight(net)
        // Two waiting reads and a stable reading of 1250 both get 1250, and both timeouts are
        // cancelled.
        val pending = pendingWeightReads.toList()
        pendingWeightReads.clear()
        for (entry in pending) {
            mainHandler.removeCallbacks(entry.timeout)
            entry.result.success(net)
        }
    }

    private fun disconnect(code: String, message: String) {
        val pending = pendingWeightReads.toList()
        pendingWeightReads.clear()
        for (entry in pending) {
            mainHandler.removeCallbacks(entry.timeout)
            entry.result.error(code, message, null)
        }
        // Release comes before finishBinds, so a block that binds again starts a new connection.
        release()
        finishBinds(null)
        latestWeightGrams = null
    }

    private fun release() {
        scale?.setListener(null)
        scale = null
        // The connection is nulled after unbinding, so any late callback of it fails the identity
        // checks.
        connection?.let { runCatching { appContext.unbindService(it) } }
        connection = null
    }

    /**
     * The timeout is kept so it can be cancelled when the read is answered.
     */
    private data class PendingWeightRead(
        val result: MethodChannel.Result,
        val timeout: Runnable,
    )
}
