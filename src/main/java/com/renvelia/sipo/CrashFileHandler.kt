/*
 * Saves crash evidence as text files in the app's private storage, from two sources. install wraps
 * any existing default uncaught-exception handler, so a JVM crash is written to a file before the
 * earlier handler runs. On API 30+ it then reads the system's recent process-exit records and logs
 * crashes, native crashes and ANRs that are newer than a timestamp kept in shared preferences,
 * then moves that timestamp forward. For ANRs, readExitTrace scans a capped prefix of the trace
 * and keeps a header plus the main thread stack, or the last lines it saw. writeCrashFile applies
 * the file-count and size caps to every entry.
 */
package com.renvelia.sipo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Minimal crash-log safety net — file only.
 *
 * Records:
 *   (a) uncaught JVM exceptions, via the default uncaught exception handler, and
 *   (b) process deaths (crashes, native crashes, ANRs) reported by ApplicationExitInfo (API 30+),
 *       collected on the next launch after they happened.
 * Entries land in files/crash_logs/ as plain .txt. Never throws.
 */
object CrashFileHandler {

    private const val PREFS = "crash_file_handler"
    private const val KEY_LAST_EXIT_CHECK = "last_exit_check"
    private const val DIR_NAME = "crash_logs"
    private const val MAX_PENDING_FILES = 20
    private const val MAX_CONTENT_CHARS = 16_000
    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private const val MAX_EXIT_AGE_MS = 7L * 24 * 60 * 60 * 1000
    private const val MAX_TRACE_SCAN_CHARS = 512_000
    private const val MAX_TRACE_HEADER_CHARS = 2_500
    private const val MAX_MAIN_THREAD_CHARS = 11_000
    private const val MAX_TRACE_TAIL_CHARS = 1_500

    fun install(context: Context) {
        val app = context.applicationContext
        // jvm handler first — if it throws, exit-reason collection still runs below
        try {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    writeCrashFile(
                        app, "jvm",
                        "Uncaught JVM exception on thread ${thread.name}: " +
                            "$throwable\n${Log.getStackTraceString(throwable)}"
                    )
                } catch (_: Throwable) {
                    // the process is already dying — never block or throw here
                }
                // Handing off after the file is written lets the earlier crash behaviour still
                // run; with no earlier handler, the lambda just returns.
                previous?.uncaughtException(thread, throwable)
            }
        } catch (t: Throwable) {
            Log.w("CrashFileHandler", "jvm handler install failed", t)
        }

        try {
            collectExitReasons(app)
        } catch (t: Throwable) {
            Log.w("CrashFileHandler", "exit reason collection failed", t)
        }
    }

    private fun collectExitReasons(app: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This is 0 on the first run, so every returned record passes the "already handled" check
        // then.
        val lastCheck = prefs.getLong(KEY_LAST_EXIT_CHECK, 0L)
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var newestTimestamp = lastCheck
        val oldestWorthLogging = System.currentTimeMillis() - MAX_EXIT_AGE_MS
        // Asks for at most 10 records; a pid of 0 matches every process of the package.
        for (info in am.getHistoricalProcessExitReasons(app.packageName, 0, 10)) {
            if (info.timestamp <= lastCheck) continue // already handled on a previous launch
            // The stored timestamp moves forward even for records that are later skipped as too
            // old or of an unlogged reason, so they are not looked at again on the next launch.
            newestTimestamp = maxOf(newestTimestamp, info.timestamp)
            if (info.timestamp < oldestWorthLogging) continue // too old to log
            val kind = when (info.reason) {
                ApplicationExitInfo.REASON_CRASH -> "CRASH"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
                ApplicationExitInfo.REASON_ANR -> "ANR"
                else -> null // other exit reasons are not logged
            } ?: continue
            val description = info.description.orEmpty()
            val trace = if (info.reason == ApplicationExitInfo.REASON_ANR) {
                readExitTrace(info)
            } else ""
            writeCrashFile(
                app, "exit",
                buildString {
                    append("Process died: $kind (status ${info.status}, ts ${info.timestamp})")
                    if (description.isNotBlank()) {
                        append('\n'); append(description)
                    }
                    if (trace.isNotBlank()) {
                        append("\nAndroid trace:\n")
                        append(trace)
                    }
                }
            )
        }
        // When no record was ever seen, newestTimestamp is still 0, so the current time is stored
        // instead of leaving the key unset.
        prefs.edit()
            .putLong(KEY_LAST_EXIT_CHECK, if (newestTimestamp > 0) newestTimestamp else System.currentTimeMillis())
            .apply()
    }

    /** Reads a bounded prefix of the ANR trace: its first lines as a header, then the main thread
     *  stack, or the tail of the scanned part if the main thread isn't found. */
    private fun readExitTrace(exit: ApplicationExitInfo): String {
        return try {
            // A null trace stream yields an empty string through orEmpty.
            exit.traceInputStream?.bufferedReader()?.use { reader ->
                val summary = StringBuilder()
                val mainThread = StringBuilder()
                val rollingTail = StringBuilder()
                var scanned = 0
                var capturingMain = false
                var line: String?
                while (scanned < MAX_TRACE_SCAN_CHARS) {
                    line = reader.readLine() ?: break
                    // scanned counts each line plus its newline, capped at what is left. For
                    // example, with 100 chars left, a 300-char line is cut to 100, scanned reaches
                    // the limit and the loop ends.
                    val allowed = MAX_TRACE_SCAN_CHARS - scanned
                    val bounded = line.take(allowed)
                    scanned += minOf(line.length + 1, allowed)
                    // Every line, the main thread's included, feeds the header until it holds
                    // 2,500 chars.
                    appendLineBounded(summary, bounded, MAX_TRACE_HEADER_CHARS)
                    // Capture starts at the first line that begins with a quoted main, and the
                    // next line that looks like another thread header ends the scan.
                    if (!capturingMain && bounded.startsWith("\"main\"")) {
                        capturingMain = true
                    } else if (capturingMain && mainThread.isNotEmpty() && isThreadHeader(bounded)) {
                        break
                    }
                    if (capturingMain) {
                        appendLineBounded(mainThread, bounded, MAX_MAIN_THREAD_CHARS)
                        if (mainThread.length >= MAX_MAIN_THREAD_CHARS) break
                    } else {
                        // Only lines before the main thread reach the tail, so if it is never
                        // found the output ends with roughly the last 1,500 chars scanned.
                        appendRollingTail(rollingTail, bounded, MAX_TRACE_TAIL_CHARS)
                    }
                }
                // The joined text is cut to MAX_CONTENT_CHARS and then trimmed.
                buildString {
                    append(summary)
                    when {
                        mainThread.isNotBlank() -> {
                            append("\n\n[main thread]\n")
                            append(mainThread)
                        }
                        rollingTail.isNotBlank() -> {
                            append("\n\n[trace tail; main thread not found in bounded scan]\n")
                            append(rollingTail)
                        }
                    }
                }.take(MAX_CONTENT_CHARS).trim()
            }.orEmpty()
        } catch (t: Throwable) {
            Log.w("CrashFileHandler", "exit trace read failed", t)
            ""
        }
    }

    /**
     * A header starts with a quote and has a closing quote after at least one char. For
     * "\"Binder:1\" prio=5", indexOf returns 9, so it matches; an empty pair of quotes gives 1 and
     * does not.
     */
    private fun isThreadHeader(s: String): Boolean =
        s.startsWith('"') && s.indexOf('"', 1) > 1

    private fun appendLineBounded(target: StringBuilder, line: String, maxChars: Int) {
        // Once the builder is full, later lines add nothing, not even a separator.
        if (target.length >= maxChars) return
        if (target.isNotEmpty()) target.append('\n')
        // room is measured after the separator is added, so the builder never goes past maxChars.
        // For example, at length 2,495 adding '\n' gives 2,496, which leaves room for 4 chars.
        val room = maxChars - target.length
        target.append(line, 0, minOf(line.length, room))
    }

    private fun appendRollingTail(target: StringBuilder, line: String, maxChars: Int) {
        // A line at least as long as the cap replaces the whole tail with its own last maxChars
        // chars.
        if (line.length >= maxChars) {
            target.setLength(0)
            target.append(line.takeLast(maxChars))
            return
        }
        if (target.isNotEmpty()) target.append('\n')
        target.append(line)
        // Trimming from the front keeps the newest chars; the cut can fall in the middle of a
        // line.
        if (target.length > maxChars) target.delete(0, target.length - maxChars)
    }

    private fun writeCrashFile(context: Context, kind: String, content: String) {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists() && !dir.mkdirs()) return
        // Once 20 files exist, new entries are dropped without notice; nothing here deletes old
        // files.
        if ((dir.listFiles()?.size ?: 0) >= MAX_PENDING_FILES) return
        // The name joins the kind, wall-clock milliseconds and the last five digits of nanoTime,
        // so several entries written in the same millisecond, such as exit records in one loop,
        // are unlikely to overwrite each other.
        File(dir, "${kind}_${System.currentTimeMillis()}_${System.nanoTime() % 100000}.txt")
            .writeText(content.take(MAX_CONTENT_CHARS))
    }
}
