/*
 * Gets the current process name and checks it against the push subprocess suffix; results feed
 * logging and the debug-log process tags.
 */
package com.galtanix.phone.voippush;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * 进程名工具，用于区分主进程与 TPNS 子进程。
 */
public final class VendorVoipProcessHelper {
    private static final String TAG = "Voip.Process";

    private VendorVoipProcessHelper() {
    }

    /**
     * A null context returns null even on API 28+, where the static Application.getProcessName is
     * used. Older versions match the own pid among running processes and return null when none
     * matches or the lookup throws.
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info != null && info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getProcessName failed", e);
        }
        return null;
    }

    /**
     * A plain substring test on the name; an unknown name gives false.
     */
    public static boolean isTpnsSubprocess(Context context) {
        String name = getProcessName(context);
        return name != null && name.contains(":xg_vip_service");
    }

    public static void logProcess(Context context, String phase) {
        Log.i(TAG, phase + " process=" + getProcessName(context));
    }
}
