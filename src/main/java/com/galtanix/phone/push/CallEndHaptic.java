/*
 * Plays a single short one-shot vibration after a call ends. play normalises the duration and
 * intensity on the caller's thread, then posts the vibrate call to the main looper. playOnMain
 * resolves the default vibrator for the OS level and chooses the vibrate API by SDK version,
 * logging and returning when there is no vibrator or the call throws.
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
 * 通话结束后的一次短触觉反馈（系统 {@link Vibrator}）。
 */
public final class CallEndHaptic {

    private static final String TAG = "YunPhone.CallEndHaptic";

    private static final long DEFAULT_DURATION_MS = 220L;
    private static final int DEFAULT_AMPLITUDE = 217; // ~0.85 * 255

    /**
     * play may be called from any thread, and all vibrate calls run on the main looper in posting
     * order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CallEndHaptic() {}

    /**
     * @param durationMs <=0 → {@code 220}
     * @param intensity 0~1；<=0 视为未配置，使用默认约 0.85
     */
    public static void play(Context context, long durationMs, double intensity) {
        if (context == null) return;
        // E.g. durationMs 0 or -5 becomes 220 ms, while 500 stays 500.
        long finalMs = durationMs <= 0 ? DEFAULT_DURATION_MS : durationMs;
        int amplitude = resolveAmplitude(intensity);
        // Capturing the application context keeps the posted task from holding a caller's Activity
        // or Service.
        Context app = context.getApplicationContext();
        MAIN.post(() -> playOnMain(app, finalMs, amplitude));
    }

    private static int resolveAmplitude(double intensity) {
        // Maps intensity to the 1..255 range that createOneShot accepts: 0.5 gives
        // round(127.5)=128, 1.4 clamps to 1.0 and gives 255, and 0.001 rounds to 0 and is raised
        // to 1, so a positive intensity never goes silent; zero or negative gives 217.
        if (intensity <= 0) {
            return DEFAULT_AMPLITUDE;
        }
        double clamped = intensity > 1.0 ? 1.0 : intensity;
        int amp = (int) Math.round(clamped * 255.0);
        if (amp < 1) return 1;
        if (amp > 255) return 255;
        return amp;
    }

    private static void playOnMain(Context context, long durationMs, int amplitude) {
        Vibrator vibrator = resolveVibrator(context);
        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.w(TAG, "play: no vibrator");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(durationMs, amplitude);
                // On API 33+ the effect is tagged as touch feedback through VibrationAttributes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    VibrationAttributes attrs = new VibrationAttributes.Builder()
                            .setUsage(VibrationAttributes.USAGE_TOUCH)
                            .build();
                    vibrator.vibrate(effect, attrs);
                } else {
                    vibrator.vibrate(effect);
                }
            } else {
                // Below API 26 there is no amplitude control, so this legacy call uses the
                // device's fixed strength and the amplitude is ignored.
                vibrator.vibrate(durationMs);
            }
            Log.i(TAG, "play ok durationMs=" + durationMs + " amplitude=" + amplitude);
        } catch (Exception e) {
            Log.w(TAG, "play failed", e);
        }
    }

    private static Vibrator resolveVibrator(Context context) {
        // API 31+ takes the default vibrator from VibratorManager and older versions use the
        // vibrator service; either may yield null, which playOnMain checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
