/*
 * The app's own ring for an incoming call: the default ringtone and the incoming-call vibration,
 * as RingModeCompat decides from the ringer mode and settings (on vivo a ring-only effect gets the
 * supplementary vibration). One alert plays at a time; stop with a uuid stops only that call's.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.galtanix.phone.push.IncomingCallVibrator;
import com.galtanix.phone.push.RingModeCompat;

/**
 * 来电辅助振铃（铃声 + 振动）。
 */
public final class VendorVoipRingAlert {
    private static final String TAG = "Voip.RingAlert";

    private static Ringtone ringtone;
    private static boolean vibrating;
    private static String ringUuid;

    private VendorVoipRingAlert() {
    }

    public static void start(Context context, String vendorCallUuid) {
        startForIncomingRing(context, vendorCallUuid);
    }

    public static synchronized void startForIncomingRing(Context context, String vendorCallUuid) {
        if (context == null) {
            return;
        }
        stopLocked();
        Context app = context.getApplicationContext();
        int effect = RingModeCompat.resolveIncomingCallEffect(app);
        ringUuid = vendorCallUuid;
        if (effect == RingModeCompat.EFFECT_RING_AND_VIBRATE || effect == RingModeCompat.EFFECT_RING_ONLY) {
            ringtone = RingtoneManager.getRingtone(app, Settings.System.DEFAULT_RINGTONE_URI);
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        }
        if (effect == RingModeCompat.EFFECT_RING_AND_VIBRATE || effect == RingModeCompat.EFFECT_VIBRATE_ONLY
                || RingModeCompat.vivoVoipShouldSupplementVibrate(app, effect)) {
            IncomingCallVibrator.start(app);
            vibrating = true;
        }
        Log.i(TAG, "start effect=" + effect + " uuid=" + vendorCallUuid);
    }

    public static synchronized boolean isPlaying() {
        return (ringtone != null && ringtone.isPlaying()) || vibrating;
    }

    /** Stops the alert if it rings for this uuid or for no particular call. */
    public static synchronized void stop(Context context, String vendorCallUuid) {
        if (ringUuid == null || vendorCallUuid == null || ringUuid.equalsIgnoreCase(vendorCallUuid)) {
            stopLocked();
        }
    }

    public static synchronized void stop(Context context) {
        stopLocked();
    }

    private static void stopLocked() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrating) {
            IncomingCallVibrator.stop();
            vibrating = false;
        }
        ringUuid = null;
    }
}
