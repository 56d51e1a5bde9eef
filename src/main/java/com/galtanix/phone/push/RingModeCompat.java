/*
 * Decides how an incoming call should alert: ring and vibrate, vibrate only, ring only or silent.
 * It combines the AudioManager ringer mode, whether the ring stream volume is zero, and vibration
 * flags read from Settings.System under keys chosen by substrings of the lower-cased
 * Build.MANUFACTURER. resolveIncomingCallEffect gathers these inputs, hands them to a pure
 * decision table and then logs the outcome. Settings reads go through helpers that turn a missing
 * or unreadable key into a default or null, which lets vendor keys fall through to generic ones.
 * The class holds no mutable state, so every call re-reads the live system settings.
 */
package com.galtanix.phone.push;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

/**
 * 来电铃声/振动效果：按系统铃声模式、来电铃声音量与系统级「静音下是否震动」「来电时是否震动」判定。
 */
public final class RingModeCompat {

    /**
     * Also passed to Log.isLoggable, so debug output appears only when DEBUG logging is enabled
     * for this exact tag.
     */
    private static final String TAG = "TPush.RingModeCompat";

    /**
     * Effect codes returned by resolveIncomingCallEffect; callers compare against these values.
     */
    public static final int EFFECT_RING_AND_VIBRATE = 1;
    public static final int EFFECT_VIBRATE_ONLY = 2;
    public static final int EFFECT_SILENT = 3;
    public static final int EFFECT_RING_ONLY = 4;

    private RingModeCompat() {
    }

    /**
     * 根据当前系统铃声模式与来电铃声音量选择效果。
     */
    public static int resolveIncomingCallEffect(Context context) {
        Context app = context.getApplicationContext();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager, none of the inputs can be read, so the fullest effect, ring and
        // vibrate, is returned.
        if (am == null) {
            return EFFECT_RING_AND_VIBRATE;
        }
        ContentResolver cr = app.getContentResolver();
        String m = manufacturerLower();

        int ringMode = am.getRingerMode();
        int ringStream = AudioManager.STREAM_RING;
        // The maximum is clamped to at least 1 and used only in log text, so a reported maximum of
        // 0 is logged as "/1".
        int streamMax = Math.max(1, am.getStreamMaxVolume(ringStream));
        int streamVol = am.getStreamVolume(ringStream);
        // Only zero versus non-zero volume feeds the decision; the actual level is only logged.
        boolean ringVolumeNonZero = streamVol > 0;

        // Both flags are read up front even when the ringer mode makes one of them irrelevant, so
        // the log shows every input.
        boolean vibrateInSilent = readVibrateInSilent(cr, m);
        boolean vibrateWhenRinging = readVibrateWhenRinging(cr, m);

        int result = resolveEffectFromInputs(
                ringMode, ringVolumeNonZero, vibrateInSilent, vibrateWhenRinging, m, cr);

        // On vivo devices the result is logged at info level unconditionally, together with a dump
        // of the raw vibration keys. Other manufacturers log only when DEBUG is loggable.
        if (isVivoFamily(m)) {
            Log.i(TAG, "resolveIncomingCallEffect ringerMode=" + ringerModeName(ringMode)
                    + " ringVol=" + streamVol + "/" + streamMax
                    + " vSilent=" + vibrateInSilent
                    + " sysVRing=" + vibrateWhenRinging
                    + " effect=" + result
                    + " keys=" + dumpVivoRingVibrateKeys(cr)
                    + " note=vivo_sys_keys_may_not_match_ui");
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "resolveIncomingCallEffect"
                    + " m=" + m
                    + " ringerMode=" + ringMode
                    + " ringVol=" + streamVol + "/" + streamMax
                    + " vSilent=" + vibrateInSilent
                    + " vRing=" + vibrateWhenRinging
                    + " effect=" + result);
        }
        return result;
    }

    /**
     * Example: normal mode with ring volume 5 and vibrateWhenRinging false gives RING_ONLY. Normal
     * mode with volume 0 and vibrateInSilent true gives VIBRATE_ONLY.
     */
    private static int resolveEffectFromInputs(
            int ringerMode,
            boolean ringVolumeNonZero,
            boolean vibrateInSilent,
            boolean vibrateWhenRinging,
            String manufacturer,
            ContentResolver cr) {
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return vibrateInSilent ? EFFECT_VIBRATE_ONLY : EFFECT_SILENT;
        }
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            // Only on Xiaomi-family devices can vibrate mode end up fully silent, and only when
            // one of the silent-vibration keys is stored as 0.
            if (isXiaomiFamily(manufacturer) && xiaomiHyperOsSilentNoVibrate(cr)) {
                return EFFECT_SILENT;
            }
            return EFFECT_VIBRATE_ONLY;
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // A zero ring volume in normal mode is handled exactly like silent mode.
            if (!ringVolumeNonZero) {
                return vibrateInSilent ? EFFECT_VIBRATE_ONLY : EFFECT_SILENT;
            }
            return vibrateWhenRinging ? EFFECT_RING_AND_VIBRATE : EFFECT_RING_ONLY;
        }
        // 未知铃声模式：按响铃+震动处理
        return EFFECT_RING_AND_VIBRATE;
    }

    /**
     * vivo：效果为「仅响铃」时，若铃声模式为震动，或普通模式下铃声音量非零，则由调用方补充震动。
     */
    public static boolean vivoVoipShouldSupplementVibrate(Context context, int effect) {
        // Only a RING_ONLY effect on a vivo-family device can qualify; the ringer state is then
        // read again live.
        if (effect != EFFECT_RING_ONLY) {
            return false;
        }
        String m = manufacturerLower();
        if (!isVivoFamily(m)) {
            return false;
        }
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return false;
        }
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }
        // Any mode other than silent or vibrate, including unknown values, is decided by ring
        // volume alone.
        return am.getStreamVolume(AudioManager.STREAM_RING) > 0;
    }

    /**
     * 读取系统级「来电时是否震动」。
     */
    public static boolean readSysVibrateWhenRinging(Context context) {
        // Applies the same manufacturer-specific resolution that resolveIncomingCallEffect uses,
        // for callers that need only this flag.
        Context app = context.getApplicationContext();
        ContentResolver cr = app.getContentResolver();
        String m = manufacturerLower();
        return readVibrateWhenRinging(cr, m);
    }

    /**
     * vivo 系统设置键（尽力枚举）。同一项在 UI 与 {@link Settings.System} 中可能不为同一数字。
     */
    private static String dumpVivoRingVibrateKeys(ContentResolver cr) {
        // Produces space-separated key=value pairs, writing "null" for an absent key, e.g.
        // "vibrate_when_ringing=0 ring_vibration_intensity=null ...".
        StringBuilder sb = new StringBuilder();
        appendVivoScan(sb, "vibrate_when_ringing", readVivoVibrateWhenRingingFlag(cr));
        appendVivoScan(sb, "ring_vibration_intensity", readRingVibrationIntensity(cr));
        appendVivoScan(sb, "vivo_vibrate_when_ring", systemIntOrNull(cr, "vivo_vibrate_when_ring"));
        appendVivoScan(sb, "vivo_vibrate_when_ringing", systemIntOrNull(cr, "vivo_vibrate_when_ringing"));
        return sb.toString();
    }

    private static Integer readRingVibrationIntensity(ContentResolver cr) {
        return systemIntOrNull(cr, "ring_vibration_intensity");
    }

    /** 「来电时震动」标志已明确为 0，且铃声振动强度缺失或为 0。 */
    private static boolean vivoVibrateWhenRingingExplicitlyOff(ContentResolver cr) {
        Integer vWhen = readVivoVibrateWhenRingingFlag(cr);
        Integer ringInt = readRingVibrationIntensity(cr);
        // Counts as off only when the flag is present and 0; a flag of 0 with an intensity of 2 is
        // not off.
        if (vWhen == null || vWhen != 0) {
            return false;
        }
        return ringInt == null || ringInt == 0;
    }

    /** 是否明确开启（「来电时震动」应打开）。 */
    private static boolean vivoVibrateWhenRingingLikelyOn(ContentResolver cr) {
        // True if any of the three keys holds a positive or non-zero value. Absent keys count as
        // no evidence.
        Integer vWhen = readVivoVibrateWhenRingingFlag(cr);
        if (vWhen != null && vWhen != 0) {
            return true;
        }
        Integer ring = readRingVibrationIntensity(cr);
        if (ring != null && ring > 0) {
            return true;
        }
        Integer vivoWhen = systemIntOrNull(cr, "vivo_vibrate_when_ring");
        return vivoWhen != null && vivoWhen != 0;
    }

    private static Integer readVivoVibrateWhenRingingFlag(ContentResolver cr) {
        // Returns null when the key is absent, so callers can tell absence apart from 0.
        Integer v = systemIntOrNull(cr, Settings.System.VIBRATE_WHEN_RINGING);
        if (v != null) {
            return v;
        }
        return systemIntOrNull(cr, Settings.System.VIBRATE_WHEN_RINGING);
    }

    private static String ringerModeName(int ringMode) {
        if (ringMode == AudioManager.RINGER_MODE_SILENT) {
            return "silent(0)";
        }
        if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
            return "vibrate(1)";
        }
        if (ringMode == AudioManager.RINGER_MODE_NORMAL) {
            return "normal(2)";
        }
        return "unknown(" + ringMode + ")";
    }

    private static String manufacturerLower() {
        String s = Build.MANUFACTURER;
        // A null manufacturer becomes an empty string, which matches no family, so generic keys
        // are used. Locale.US keeps lower-casing independent of the device locale.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static boolean isXiaomiFamily(String m) {
        // Matching is by substring, so any manufacturer string that contains one of these words
        // counts.
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") || m.contains("blackshark");
    }

    private static boolean isHuaweiFamily(String m) {
        return m.contains("huawei") || m.contains("honor");
    }

    private static boolean isOppoFamily(String m) {
        return m.contains("oppo") || m.contains("oneplus") || m.contains("realme");
    }

    private static boolean isVivoFamily(String m) {
        return m.contains("vivo") || m.contains("iqoo");
    }

    private static boolean isMeizuFamily(String m) {
        return m.contains("meizu");
    }

    /**
     * Returns defaultValue both when the key is missing and when the read throws. Callers pass -1
     * and treat any negative result as absent, so a stored negative value is treated as absent
     * too.
     */
    private static int systemInt(ContentResolver cr, String name, int defaultValue) {
        try {
            return Settings.System.getInt(cr, name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Integer systemIntOrNull(ContentResolver cr, String name) {
        try {
            // getInt without a default throws when the key is missing or not an integer; mapping
            // that to null distinguishes absent from 0.
            return Settings.System.getInt(cr, name);
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer secureIntOrNull(ContentResolver cr, String name) {
        try {
            return Settings.Secure.getInt(cr, name);
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer globalIntOrNull(ContentResolver cr, String name) {
        try {
            return Settings.Global.getInt(cr, name);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean readVibrateInSilentXiaomi(ContentResolver cr) {
        // vibrate_when_silent takes precedence; vibrate_in_silent is consulted only when the first
        // key is absent, and false is returned when both are absent.
        Integer whenSilent = systemIntOrNull(cr, "vibrate_when_silent");
        if (whenSilent != null) {
            return whenSilent != 0;
        }
        Integer inSilent = systemIntOrNull(cr, "vibrate_in_silent");
        if (inSilent != null) {
            return inSilent != 0;
        }
        return false;
    }

    private static boolean xiaomiHyperOsSilentNoVibrate(ContentResolver cr) {
        Integer whenSilent = systemIntOrNull(cr, "vibrate_when_silent");
        // An absent key never forces silence. Note that when_silent=1 together with in_silent=0
        // still returns true, because the second key is checked whenever the first is not 0.
        if (whenSilent != null && whenSilent == 0) {
            return true;
        }
        Integer inSilent = systemIntOrNull(cr, "vibrate_in_silent");
        return inSilent != null && inSilent == 0;
    }

    private static boolean readVibrateInSilent(ContentResolver cr, String m) {
        // Branch order matters: a manufacturer string matching several families takes the first
        // match. Vendor branches never fall back to the generic keys, so a Huawei device with only
        // vibrate_when_silent set reads false.
        if (isXiaomiFamily(m)) {
            return readVibrateInSilentXiaomi(cr);
        }
        if (isHuaweiFamily(m)) {
            return readSilentVibrateFlag(cr, "hw_vibrate_when_silent");
        }
        if (isVivoFamily(m)) {
            return readSilentVibrateFlag(cr, "vivo_vibrate_when_silent");
        }
        if (isOppoFamily(m)) {
            return readSilentVibrateFlag(cr, "oplus_vibrate_when_silent", "oplus_vibrate_under_silent_mode");
        }
        if (isMeizuFamily(m)) {
            return readSilentVibrateFlag(cr, "mz_vibrate_when_silent");
        }
        return readSilentVibrateFlag(cr, "vibrate_when_silent", "vibrate_in_silent");
    }

    /**
     * Returns true at the first key holding a non-zero value. Keys that are absent or 0 are
     * skipped, e.g. oplus keys 0 and 1 give true.
     */
    private static boolean readSilentVibrateFlag(ContentResolver cr, String... keys) {
        for (String key : keys) {
            Integer v = systemIntOrNull(cr, key);
            if (v != null && v != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean readVibrateWhenRinging(ContentResolver cr, String m) {
        // If neither Oppo key is present, control falls through to the later family checks and
        // finally to the generic key. The vivo branch, by contrast, returns directly.
        if (isOppoFamily(m)) {
            int ringSwitch = systemInt(cr, "ring_vibrate_switch", -1);
            if (ringSwitch >= 0) {
                return ringSwitch != 0;
            }
            int oplusRinging = systemInt(cr, "oplus_vibrate_when_ringing", -1);
            if (oplusRinging >= 0) {
                return oplusRinging != 0;
            }
        }
        if (isVivoFamily(m)) {
            return resolveVivoVibrateWhenRinging(cr);
        }
        if (isMeizuFamily(m)) {
            int mzRinging = systemInt(cr, "mz_vibrate_when_ringing", -1);
            if (mzRinging >= 0) {
                return mzRinging != 0;
            }
        }
        if (isXiaomiFamily(m)) {
            int normal = systemInt(cr, "vibrate_in_normal", -1);
            if (normal >= 0) {
                return normal != 0;
            }
        }
        // A missing VIBRATE_WHEN_RINGING defaults to 1, so vibration is assumed on.
        return systemInt(cr, Settings.System.VIBRATE_WHEN_RINGING, 1) != 0;
    }

    /**
     * vivo：优先 {@code ring_vibration_intensity} 与 {@code vibrate_when_ringing}。
     */
    private static boolean resolveVivoVibrateWhenRinging(ContentResolver cr) {
        // The explicit-off test runs first, so flag 0 with zero intensity wins even when
        // vivo_vibrate_when_ring is 1.
        if (vivoVibrateWhenRingingExplicitlyOff(cr)) {
            return false;
        }
        if (vivoVibrateWhenRingingLikelyOn(cr)) {
            return true;
        }
        return systemInt(cr, Settings.System.VIBRATE_WHEN_RINGING, 1) != 0;
    }

    private static void appendVivoScan(StringBuilder sb, String key, Integer value) {
        // A separating space is written before every entry except the first.
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(key).append('=').append(value == null ? "null" : value);
    }
}
