/*
 * Runs a repeating ring vibration during an incoming VoIP call until stopped. start and stop may
 * be called from any thread; both post work to the main looper, so they take effect in the order
 * posted, and both hold LOCK around the static vibrator field, which holds the Vibrator currently
 * looping or null when idle. Every start cancels any earlier pattern before beginning a new one,
 * so repeated starts never stack.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/**
 * VoIP 来电振铃期间的循环振动触觉，直到 {@link #stop()} 被调用。
 */
public final class IncomingCallVibrator {

    private static final String TAG = "YunPhone.InCallVib";

    /**
     * Durations in milliseconds, off 300, on 400, off 300, on 400, a 1400 ms cycle; even positions
     * are silent both in buildWaveformAmplitudes and in the legacy pattern API.
     */
    private static final long[] VIBRATE_TIMINGS = new long[]{300, 400, 300, 400};

    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set only after vibrate succeeds, so stopLocked cancels only a vibrator that was actually
     * started; cleared on failure or stop.
     */
    private static Vibrator vibrator;

    private IncomingCallVibrator() {}

    /**
     * 启动来电振铃触觉。
     *
     * @param context android Context（任意 / app ctx 均可）
     */
    public static void start(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        MAIN.post(() -> startOnMain(app));
    }

    private static void startOnMain(Context context) {
        synchronized (LOCK) {
            // Cancels a pattern left from an earlier start before resolving the new vibrator.
            stopLocked();

            Vibrator v = resolveVibrator(context);
            if (v == null) {
                Log.w(TAG, "start: no Vibrator service");
                return;
            }
            if (!v.hasVibrator()) {
                Log.w(TAG, "start: device has no vibrator");
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole waveform until cancel is called.
                    VibrationEffect effect = VibrationEffect.createWaveform(
                            VIBRATE_TIMINGS,
                            buildWaveformAmplitudes(VIBRATE_TIMINGS.length),
                            0);
                    // On API 33+ the effect is tagged with ringtone usage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        VibrationAttributes attrs = new VibrationAttributes.Builder()
                                .setUsage(VibrationAttributes.USAGE_RINGTONE)
                                .build();
                        v.vibrate(effect, attrs);
                    } else {
                        v.vibrate(effect);
                    }
                } else {
                    // Pre-API 26 form: repeat index 0 loops the pattern, with no amplitude
                    // control.
                    v.vibrate(VIBRATE_TIMINGS, 0);
                }
                vibrator = v;
                Log.i(TAG, "start ok");
            } catch (Exception e) {
                Log.w(TAG, "start failed", e);
                vibrator = null;
            }
        }
    }

    /**
     * 停止来电振铃触觉（可安全重复调用）。
     */
    public static void stop() {
        // Posting rather than running directly means a stop issued right after start runs after
        // the queued startOnMain and cancels it; repeat calls find vibrator null and return.
        MAIN.post(IncomingCallVibrator::stopFromMain);
    }

    private static void stopFromMain() {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    private static void stopLocked() {
        Vibrator v = vibrator;
        if (v == null) {
            return;
        }
        try {
            // Cancel errors are swallowed and the field is cleared regardless, so the next start
            // begins clean.
            v.cancel();
        } catch (Exception ignore) {
        }
        vibrator = null;
    }

    // 偶数段静止、奇数段以默认强度振动
    private static int[] buildWaveformAmplitudes(int segments) {
        // E.g. segments 4 gives {0, DEFAULT, 0, DEFAULT}, lining up with the off/on timings.
        int[] amplitudes = new int[segments];
        for (int i = 0; i < segments; i++) {
            amplitudes[i] = (i % 2 == 1) ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
        }
        return amplitudes;
    }

    private static Vibrator resolveVibrator(Context context) {
        // API 31+ uses VibratorManager's default vibrator and older versions the vibrator service;
        // a null result is handled in startOnMain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
