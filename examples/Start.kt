/*
 * The start: launches MainActivity under Robolectric as Android would, then plays the Dart side
 * and the host from a calls file (-Dcalls=PATH), one line each, printing every reply and event.
 *   mvn -q -B test -Pstart -Dcalls=examples/display.calls
 * Lines: call CHANNEL METHOD [json] | listen CHANNEL [json] | wait MS | launch | recreate |
 * usb attach {json} | usb grant|deny|detach SERIAL | usb send SERIAL hex:..|text:.. |
 * usb control SERIAL hex:.. | usb sent SERIAL | display add | activity NAME [json extras] |
 * started | restart | toast | focus | main METHOD | exit crash|anr [description] | files DIR |
 * installer PACKAGE INSTALLER | installs allowed|denied | write PATH [text]; $cache is the cache dir,
 * and the host lines of the *Host objects beside this file. As on Android, the app's main process
 * has a pid and is listed as running; restart starts the last started RestartActivity intent in
 * the helper process (its own pid, process name ...:restart) and prints the pids it killed.
 */
package sipo.start

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.renvelia.sipo.MainActivity
import com.renvelia.sipo.RestartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A single JUnit test plays a whole calls file under Robolectric, one line at a time.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * The controller of the launched MainActivity, replaced on recreate; it stays null until the
     * first line that needs the activity.
     */
    private var main: ActivityController<MainActivity>? = null
    private var restartIntent: Intent? = null
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each name in HOSTS is loaded as a Kotlin object through its INSTANCE field and getLines
     * getter. A host that fails to load is skipped, and on a duplicate key the later host's line
     * wins. Loading a class runs its init, so TerminalHost installs its services here.
     */
    private val hostLines = HOSTS.mapNotNull { name ->
        runCatching {
            @Suppress("UNCHECKED_CAST")
            Class.forName("sipo.start.$name").getField("INSTANCE").get(null).let {
                it.javaClass.getMethod("getLines").invoke(it) as Map<String, (List<String>) -> Unit>
            }
        }.getOrNull()
    }.fold(emptyMap<String, (List<String>) -> Unit>()) { all, lines -> all + lines }

    @Test
    fun run() {
        // As on a device, an exception on the main looper ends the process through the default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            println("process ended: uncaught on ${thread.name}: $error")
        }
        // Fails the test when no calls file is given.
        val path = System.getProperty("calls") ?: error("give -Dcalls=PATH")
        for (raw in File(path).readLines()) {
            // $cache becomes the app's cache dir before anything else. Blank lines and lines
            // starting with # are skipped.
            val line = raw.trim().replace("\$cache", app.cacheDir.absolutePath)
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                run(line)
            } catch (error: Throwable) {
                // A RuntimeException thrown on the main looper thread goes to the default handler,
                // as a crash would on a device. Anything else prints "failed". Either way, the
                // next line still runs.
                if (Looper.myLooper() == Looper.getMainLooper() && error is RuntimeException) {
                    Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), error)
                } else {
                    println("failed: $error")
                }
            }
        }
        // Gives late replies and events 100 ms to arrive before the end.
        Dart.idle(100)
        println("done")
    }

    private fun launched(): MainActivity {
        // Builds the activity once, after the host services and the main pid are set, so the app
        // starts in the main process. Later calls return the same activity.
        if (main == null) {
            Dart.host()
            inProcess(MAIN_PID)
            main = Robolectric.buildActivity(MainActivity::class.java).setup()
        }
        return main!!.get()
    }

    private fun run(line: String) {
        // A limit of 4 keeps JSON with spaces whole in the fourth word: "call ch m {"a": 1}" gives
        // {"a": 1} as words[3].
        val words = line.split(Regex("\\s+"), limit = 4)
        // Everything after the first word. Host lines split it again, and usb drops its verb from
        // it.
        val rest = line.substringAfter(' ', "")
        when (words[0]) {
            "call" -> {
                launched()
                // Waits up to 6000 ms for the answer and prints it, or "no reply".
                println(Dart.call(words[1], words[2], Dart.parse(words.getOrNull(3)), 6000))
            }
            "listen" -> {
                launched()
                val channel = words[1]
                // Events are printed as they arrive, during later waits too.
                Dart.listen(channel, Dart.parse(words.getOrNull(2))).onEvent = { println("event $channel ${Dart.show(it)}") }
            }
            "wait" -> Dart.idle(words[1].toLong())
            "launch" -> launched()
            "recreate" -> main = main?.recreate()
            "usb" -> usb(words[1], rest.substringAfter(' ').trim())
            "display" -> println("display ${Dart.addPresentationDisplay()} added")
            "activity" -> {
                // The extras come from a JSON object, and each value is stored as its toString. A
                // number 5 becomes "5", and null stays null.
                val intent = Intent(app, Class.forName("com.renvelia.sipo.${words[1]}"))
                (Dart.parse(rest.substringAfter(' ', "")) as? Map<*, *>)?.forEach { (k, v) -> intent.putExtra(k as String, v?.toString()) }
                Robolectric.buildActivity(Class.forName("com.renvelia.sipo.${words[1]}") as Class<android.app.Activity>, intent).setup()
                println("${words[1]} started")
            }
            "started" -> started()
            "restart" -> {
                // Drains the started intents first, so restartIntent is the latest one. The killed
                // list is cleared, so only kills made by the helper are reported.
                started()
                val intent = restartIntent ?: return println("no RestartActivity started")
                ShadowProcess.clearKilledProcesses()
                // RestartActivity is created as the helper process, and the main pid is restored
                // after the report.
                inProcess(HELPER_PID)
                Robolectric.buildActivity(RestartActivity::class.java, intent).create()
                println("restart helper $HELPER_PID killed ${listOf(MAIN_PID, HELPER_PID).filter { ShadowProcess.wasKilled(it) }}")
                inProcess(MAIN_PID)
            }
            "toast" -> println("toast ${ShadowToast.getTextOfLatestToast()}")
            "focus" -> {
                val activity = launched()
                Dart.idle(50)
                // Prints the class name of the focused view, or null when no view has focus.
                println("focus ${activity.window.decorView.findFocus()?.javaClass?.simpleName}")
            }
            "main" -> MainActivity::class.java.getMethod(words[1]).invoke(launched())
            "exit" -> {
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Records a crash exit unless the word is anr, with status 1 and the text after
                // the reason as its description.
                val info = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setReason(if (words[1] == "anr") ApplicationExitInfo.REASON_ANR else ApplicationExitInfo.REASON_CRASH)
                    .setTimestamp(System.currentTimeMillis()).setDescription(rest.substringAfter(' ', ""))
                    .setStatus(1).setProcessName(app.packageName).build()
                shadowOf(am).addApplicationExitInfo(info)
                println("exit reason recorded")
            }
            "installer" -> shadowOf(app.packageManager).setInstallSourceInfo(words[1], words[2], words[2])
            "installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(words[1] == "allowed")
            "write" -> File(words[1]).apply { parentFile?.mkdirs() }.writeText(words.getOrElse(2) { "" })
            "files" -> File(app.filesDir, words[1]).listFiles()?.sorted()?.forEach {
                // Files are sorted by path, and the first two lines of each are joined with " | ".
                println("file ${it.name}: ${it.readText().lineSequence().take(2).joinToString(" | ")}")
            }
            else -> hostLines[words[0]]?.invoke(rest.split(Regex("\\s+")).filter { it.isNotEmpty() })
                ?: println("unknown line")
        }
    }

    /**
     * nextStartedActivity gives null once the started intents are drained, which ends the
     * sequence. Each intent is printed, and the last RestartActivity intent is kept.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
        if (intent.component?.className == RestartActivity::class.java.name) restartIntent = intent
        // Prints the extras as a map and the flags in hex.
        println("started $intent ${Dart.show(intent.extras?.keySet()?.associateWith { intent.extras?.get(it) })} flags=0x%x".format(intent.flags))
    }

    /** Runs as process PID, listed among the app's running processes with the main one. */
    private fun inProcess(pid: Int) {
        // The main pid gets the app's process name; any other pid gets that name plus ":restart".
        val name = { p: Int -> app.applicationInfo.processName + if (p == MAIN_PID) "" else ":restart" }
        ShadowProcess.setPid(pid)
        ShadowProcess.setProcessName(name(pid))
        // A set of the main pid and the given pid, so the main process is always listed, and
        // listed once when pid is MAIN_PID.
        val processes = setOf(MAIN_PID, pid).map { ActivityManager.RunningAppProcessInfo(name(it), it, null).apply { uid = Process.myUid() } }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(processes)
    }

    private fun usb(verb: String, rest: String) {
        // The serial is the first word and the data is the rest. text: data has its \r and \n
        // escapes turned into control characters; any other data is read as hex, with or without
        // the hex: prefix.
        val serial = rest.substringBefore(' ')
        val data = rest.substringAfter(' ', "")
        fun bytes() = if (data.startsWith("text:")) data.substring(5).replace("\\r", "\r").replace("\\n", "\n").toByteArray() else unhex(data.removePrefix("hex:"))
        when (verb) {
            "attach" -> {
                // attach parses the whole rest as one JSON object. When values are missing, the
                // endpoint type defaults to 2 and max to 64, sub and proto to 0, granted to true
                // and the name to "USB device"; each interface's id is its index.
                val spec = Dart.parse(rest) as Map<*, *>
                val interfaces = (spec["interfaces"] as? List<*>)?.mapIndexed { index, i ->
                    i as Map<*, *>
                    val endpoints = (i["endpoints"] as List<*>).map { e ->
                        e as Map<*, *>
                        Usb.ep(e["address"] as Int, e["type"] as? Int ?: 2, e["max"] as? Int ?: 64)
                    }
                    Usb.iface(i["class"] as Int, i["sub"] as? Int ?: 0, i["proto"] as? Int ?: 0, *endpoints.toTypedArray(), id = index)
                } ?: Usb.defaultInterfaces()
                Usb.attach(
                    spec["serial"] as String, spec["vendor"] as Int, spec["product"] as Int, interfaces,
                    spec["granted"] as? Boolean ?: true, spec["name"] as? String ?: "USB device",
                )
                println("attached ${spec["serial"]}")
            }
            "grant" -> Usb.grant(serial)
            "deny" -> Usb.deny(serial)
            "detach" -> Usb.detach(serial)
            "send" -> Usb.devices.getValue(serial).send(bytes())
            "control" -> Usb.devices.getValue(serial).control(bytes())
            "sent" -> {
                // getValue throws for an unknown serial, and run reports it. What the device was
                // sent is printed, then cleared.
                val device = Usb.devices.getValue(serial)
                device.sent.forEach { println("sent $it") }
                device.sent.clear()
                println("closed=${device.closed}")
            }
            "requests" -> println("permission requests ${Usb.permissionRequests}")
        }
    }

    companion object {
        /**
         * The pids are fixed numbers, so printed pids are the same on every run.
         */
        const val MAIN_PID = 4100
        const val HELPER_PID = 4101
        /**
         * The order counts: a later host's line replaces an earlier one with the same first word.
         */
        val HOSTS = listOf(
            "TerminalHost", "A0Host", "PrintingHost", "UsbPrintHost", "MoreFunHost", "FaceHost",
        )
    }
}
