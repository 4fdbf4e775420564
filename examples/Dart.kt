/*
 * The Dart side for the start and the tests: reaches the handlers that the running Flutter
 * engines registered, by channel name, and runs the main looper (with Robolectric's clock kept
 * in step with real time) while it waits for replies and events.
 */
package sipo.start

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.hardware.display.DisplayManagerGlobal
import android.view.Display
import android.view.DisplayInfo
import com.renvelia.sipo.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Dart side of the platform channels. Dart.messenger finds a running engine whose
 * messenger has the channel, and call and listen send through it. waitFor pumps Robolectric's main
 * looper, moving its clock with the wall clock, until a reply or enough events arrive. Method
 * answers become Reply values, and event-channel output is gathered by Events, whose await uses
 * the same loop. Dart.parse turns JSON text from a calls file into maps, lists and byte arrays,
 * and Dart.show prints such values back in that notation, using hex and unhex for bytes.
 */
fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

/**
 * Reads two hex digits per byte, so "0aff" gives 10 and -1. Integer division drops an odd last
 * digit, and a non-hex digit throws NumberFormatException.
 */
fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/**
 * One answer from a channel. The kind is "success", "error", "notImplemented", "endOfStream" or
 * "no reply", and only the fields that kind uses are set.
 */
class Reply(
    val kind: String,
    val value: Any? = null,
    val code: String? = null,
    val message: String? = null,
    val details: Any? = null,
) {
    override fun toString() = when (kind) {
        "success" -> "success ${Dart.show(value)}"
        "error" -> "error $code $message ${Dart.show(details)}"
        else -> kind
    }
}

class Events(val channel: String) {
    val list = CopyOnWriteArrayList<Any?>()
    var onEvent: ((Any?) -> Unit)? = null

    /**
     * Errors and end of stream are stored as Reply objects in the same list as plain events, so
     * they count toward await.
     */
    val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) = add(event)
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
            add(Reply("error", code = errorCode, message = errorMessage, details = errorDetails))
        override fun endOfStream() = add(Reply("endOfStream"))
    }

    private fun add(event: Any?) {
        list.add(event)
        onEvent?.invoke(event)
    }

    /**
     * Returns a copy even when the time runs out first, so the list can hold fewer than count
     * items.
     */
    fun await(count: Int, timeoutMs: Long = 5000): List<Any?> {
        Dart.waitFor(timeoutMs) { list.size >= count }
        return list.toList()
    }
}

object Dart {
    /**
     * Searches the running engines from the end of the list, so the last-listed engine with the
     * channel wins; returns null when none has it.
     */
    fun messenger(channel: String): BinaryMessenger? = FlutterEngine.RUNNING.reversed()
        .map { it.dartExecutor.binaryMessenger }
        .firstOrNull { it.hasChannel(channel) }

    /** As Android: only installed services bind, and unbinding calls no onServiceDisconnected. */
    fun host() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val ysdk = ComponentName("com.morefun.ysdk", "com.morefun.ysdk.DeviceService")
        // getServiceInfo throws for a service that is not installed, and only then is the
        // component declared unbindable, so binding to it fails. MoreFunHost.install takes it off
        // that list again.
        if (runCatching { app.packageManager.getServiceInfo(ysdk, 0) }.isFailure) {
            shadowOf(app).declareComponentUnbindable(ysdk)
        }
    }

    /** A presentation display, as an external screen that Android lists for presentations. */
    fun addPresentationDisplay(): Int {
        val global = DisplayManagerGlobal.getInstance()
        // Copies the default display's info, so the new display keeps its size and density; only
        // its type, flags and names change.
        val info = DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY)).apply {
            type = Display.TYPE_EXTERNAL
            flags = Display.FLAG_PRESENTATION
            name = "Customer display"
            uniqueId = "customer-display"
        }
        val shadow = Shadow.extract<Any>(global)
        // addDisplay is not public on the shadow, so it is called by reflection; it returns the
        // new display's id.
        return shadow.javaClass.getDeclaredMethod("addDisplay", DisplayInfo::class.java)
            .apply { isAccessible = true }.invoke(shadow, info) as Int
    }

    fun launch(): MainActivity {
        host()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 5000): Reply {
        var reply: Reply? = null
        // Keeps only the first answer, whichever thread gives it; later answers are dropped.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", code = errorCode, message = errorMessage, details = errorDetails))
            override fun notImplemented() = answer(Reply("notImplemented"))

            @Synchronized
            private fun answer(answer: Reply) {
                if (reply == null) reply = answer
            }
        }
        // With no messenger for the channel, nothing is sent and the call reads as notImplemented.
        // A timeout without an answer reads as "no reply".
        val messenger = messenger(channel) ?: return Reply("notImplemented")
        messenger.invokeMethod(channel, method, args, result)
        waitFor(timeoutMs) { reply != null }
        return reply ?: Reply("no reply")
    }

    fun listen(channel: String, args: Any? = null): Events {
        val events = Events(channel)
        messenger(channel)?.listen(channel, args, events.sink) ?: error("nothing listens on $channel")
        // One looper pass delivers events that the handler posted while it started listening.
        idle(0)
        return events
    }

    /** Runs the main looper until the condition holds or the time is up. */
    fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            // Runs every task due at the current Robolectric time before the condition is checked,
            // so a timeout of 0 still makes one pass.
            looper.idle()
            if (condition()) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(5)
            val now = System.currentTimeMillis()
            // Advances Robolectric's clock by the real time since the last pass, so delayed posts
            // fire about when they would on a device; after the 5 ms sleep, that is about 5 ms.
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    fun idle(ms: Long) {
        // The condition never holds, so the looper runs for the full ms.
        waitFor(ms) { false }
    }

    /** JSON as the start writes it: a string "hex:…" or "file:PATH" is a byte array. */
    fun parse(text: String?): Any? {
        if (text.isNullOrBlank()) return null
        // Wrapping the text in brackets lets bare scalars such as 5 or "x" parse, not only objects
        // and arrays.
        return convert(JSONArray("[$text]").get(0))
    }

    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is String -> when {
            value.startsWith("hex:") -> unhex(value.substring(4))
            // The file is read when the line is parsed, and a missing file throws.
            value.startsWith("file:") -> File(value.substring(5)).readBytes()
            else -> value
        }
        else -> value
    }

    /**
     * A byte array over 64 bytes shows only its first 64 bytes as 128 hex digits, followed by the
     * total, such as "(100 bytes)".
     */
    fun show(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> if (value.size > 64) "hex:${hex(value.copyOf(64))}… (${value.size} bytes)" else "hex:${hex(value)}"
        is String -> JSONObject.quote(value)
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is IntArray -> value.joinToString(", ", "[", "]")
        is DoubleArray -> value.joinToString(", ", "[", "]")
        is FloatArray -> value.joinToString(", ", "[", "]")
        else -> value.toString()
    }
}

/**
 * As on Android, an activity's context is associated with its display (Robolectric gives
 * activities the application's context, which has none). Installed by robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ActivityContextShadow : ShadowContextImpl() {
    @RealObject
    private lateinit var context: Context

    /**
     * Returns what the real context's getDisplayNoVerify gives, called by reflection.
     */
    @Implementation
    fun getDisplay(): Display = ReflectionHelpers.callInstanceMethod(context, "getDisplayNoVerify")
}
