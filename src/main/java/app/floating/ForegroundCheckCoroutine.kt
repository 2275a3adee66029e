package app.floating

import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context

/**
 * A foreground check: true when a process of this package runs with foreground importance.
 */
suspend fun isForeground(runningAppProcesses: List<RunningAppProcessInfo>?, context: Context): Boolean =
    runningAppProcesses?.let {
        // Returns true on the first process that matches both the package name and foreground
        // importance.
        for (processInfo in runningAppProcesses) {
            if (processInfo.processName == context.packageName &&
                processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return true
            }
        }
        // False when no process matches, and also when the list is null.
        false
    } ?: false
