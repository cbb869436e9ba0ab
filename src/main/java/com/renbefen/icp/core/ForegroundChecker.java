/*
 * Answers from the system's list of running processes, judging by the entry named after this
 * package.
 */
package com.renbefen.icp.core;

import android.app.ActivityManager;
import android.content.Context;

// Tells whether the app's process is in the foreground
public class ForegroundChecker
{
    private final Context context;

    public ForegroundChecker(Context context) {
        this.context = context;
    }

    public boolean isForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list counts as background.
        if (am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.equals(context.getPackageName())) {
                // The first matching process decides; only IMPORTANCE_FOREGROUND counts, so a
                // visible but not foreground process gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
