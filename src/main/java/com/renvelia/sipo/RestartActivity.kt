/*
 * Restarts the app's main process through this helper activity. restart() launches the helper in a
 * new task on display 0, carrying the caller's process id. onCreate only goes on when that id
 * belongs to a live process with the same uid and process name, and not to its own process. It
 * then kills that process, starts MainActivity in a cleared task on display 0, finishes, and kills
 * its own process.
 */
package com.renvelia.sipo

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.Display

class RestartActivity: Activity() {

    companion object {
        private const val TAG = "AppRestart"
        private const val MAIN_PROCESS_PID = "sipo_restart_main_pid"

        fun restart(activity: Activity) {
            val intent = Intent(activity, RestartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MAIN_PROCESS_PID, Process.myPid())
            launchOnMainDisplay(activity, intent)
        }

        private fun launchOnMainDisplay(activity: Activity, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val options = ActivityOptions.makeBasic()
                // The default display (id 0), so the restart never lands on a secondary screen.
                options.launchDisplayId = Display.DEFAULT_DISPLAY
                activity.startActivity(intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields -1, which the <= 0 check below rejects.
        val mainProcessPid = intent.getIntExtra(MAIN_PROCESS_PID, -1)
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null; firstOrNull then also yields null and the restart is
        // ignored.
        val mainProcess = activityManager.runningAppProcesses?.firstOrNull { process ->
            process.pid == mainProcessPid &&
                process.uid == Process.myUid() &&
                process.processName == applicationInfo.processName
        }

        if (mainProcessPid <= 0 || mainProcessPid == Process.myPid() || mainProcess == null) {
            Log.e(TAG, "Ignoring restart without a live POS process")
            finish()
            return
        }

        Log.i(TAG, "Restarting POS process $mainProcessPid from helper ${Process.myPid()}")
        // The old process is killed before the relaunch, so MainActivity starts in a new process.
        Process.killProcess(mainProcessPid)

        val launchIntent = Intent.makeRestartActivityTask(ComponentName(packageName, MainActivity::class.java.name))
        launchOnMainDisplay(this, launchIntent)

        finish()
        // The helper then ends its own process too, leaving only the relaunched app.
        Process.killProcess(Process.myPid())
    }
}
