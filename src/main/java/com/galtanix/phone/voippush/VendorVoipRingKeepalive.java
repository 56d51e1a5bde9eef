/*
 * Keeps the process awake while the vendor's system call UI rings: the call foreground service
 * runs as a ring (no full-screen intent, the vendor UI is shown) for the ringing uuid, and is
 * stopped when that call is answered elsewhere, declined or ends.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galtanix.phone.callforeground.CallForegroundService;

/**
 * 厂商系统来电界面振铃期间的前台保活。
 */
public final class VendorVoipRingKeepalive {
    private static final String TAG = "Voip.RingKeepalive";
    private static final int NOTIFICATION_ID = 423;

    private VendorVoipRingKeepalive() {
    }

    public static void start(Context context, String callerLine, String vendorCallUuid) {
        if (context == null || vendorCallUuid == null || vendorCallUuid.isEmpty()) {
            return;
        }
        Intent svc = new Intent(context, CallForegroundService.class);
        svc.setAction(CallForegroundService.ACTION_START);
        svc.putExtra("notification_id", NOTIFICATION_ID);
        svc.putExtra("title", "YunPhone来电");
        svc.putExtra("text", callerLine != null ? callerLine : "");
        svc.putExtra("include_microphone_fg", false);
        svc.putExtra("ring_uuid", vendorCallUuid);
        svc.putExtra("suppress_full_screen_intent", true);
        try {
            ContextCompat.startForegroundService(context, svc);
        } catch (Exception e) {
            Log.w(TAG, "start failed uuid=" + vendorCallUuid, e);
        }
    }

    /** Stops only the ring of this uuid, so an answered call's foreground stays. */
    public static void stop(Context context, String vendorCallUuid) {
        String active = CallForegroundService.getActiveIncomingRingUuid();
        if (context == null || active == null || !active.equalsIgnoreCase(vendorCallUuid)) {
            return;
        }
        Intent svc = new Intent(context, CallForegroundService.class);
        svc.setAction(CallForegroundService.ACTION_STOP);
        svc.putExtra("ring_uuid", vendorCallUuid);
        try {
            context.startService(svc);
        } catch (Exception e) {
            Log.w(TAG, "stop failed uuid=" + vendorCallUuid, e);
        }
    }
}
