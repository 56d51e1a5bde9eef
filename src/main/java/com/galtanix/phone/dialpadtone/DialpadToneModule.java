/*
 * Plays short dialpad key tones for JS, using one lazily created ToneGenerator per audio stream
 * (DTMF or music), chosen on each call. Both generators are instance fields guarded by a static
 * lock, so creation, lookup and release do not interleave across threads. Generators are freed
 * when the React instance is destroyed or when starting a tone throws, and the next play or
 * prewarm rebuilds them.
 */
package com.galtanix.phone.dialpadtone;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DialpadToneModule extends ReactContextBaseJavaModule {

    /**
     * ToneGenerator volume runs from 0 to 100, so 85 is a fixed level below maximum, applied to
     * both streams.
     */
    private static final int TONE_VOLUME = 85;
    /**
     * Each tone stops by itself after 150 ms, so play needs no matching stop call.
     */
    private static final int TONE_DURATION_MS = 150;

    /**
     * Static, so one lock is shared by every instance of this module even though the generators it
     * guards are per instance.
     */
    private static final Object LOCK = new Object();

    private ToneGenerator toneDtmf;
    private ToneGenerator toneMusic;

    public DialpadToneModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DialpadTone";
    }

    /**
     * Returns null when the ToneGenerator constructor throws, leaving the field null so the next
     * call retries creation.
     */
    private ToneGenerator getOrCreateGenerator(boolean useMusicStream) {
        synchronized (LOCK) {
            try {
                if (!useMusicStream) {
                    if (toneDtmf == null) {
                        toneDtmf = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
                    }
                    return toneDtmf;
                }
                if (toneMusic == null) {
                    toneMusic = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);
                }
                return toneMusic;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Fields are nulled after release, so getOrCreateGenerator builds fresh generators instead of
     * handing out released ones.
     */
    private void releaseGenerators() {
        synchronized (LOCK) {
            if (toneDtmf != null) {
                toneDtmf.release();
                toneDtmf = null;
            }
            if (toneMusic != null) {
                toneMusic.release();
                toneMusic = null;
            }
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        releaseGenerators();
    }

    /**
     * @param digit '0'-'9', '*', '#'
     * @param useMusicStream true：STREAM_MUSIC；false：STREAM_DTMF
     */
    @ReactMethod
    public void play(String digit, boolean useMusicStream) {
        if (digit == null || digit.isEmpty()) {
            return;
        }
        int tone;
        // Only the first character counts, e.g. "12" plays the 1 tone. Any character outside the
        // cases below returns without sound.
        char c = digit.charAt(0);
        switch (c) {
            case '0':
                tone = ToneGenerator.TONE_DTMF_0;
                break;
            case '1':
                tone = ToneGenerator.TONE_DTMF_1;
                break;
            case '2':
                tone = ToneGenerator.TONE_DTMF_2;
                break;
            case '3':
                tone = ToneGenerator.TONE_DTMF_3;
                break;
            case '4':
                tone = ToneGenerator.TONE_DTMF_4;
                break;
            case '5':
                tone = ToneGenerator.TONE_DTMF_5;
                break;
            case '6':
                tone = ToneGenerator.TONE_DTMF_6;
                break;
            case '7':
                tone = ToneGenerator.TONE_DTMF_7;
                break;
            case '8':
                tone = ToneGenerator.TONE_DTMF_8;
                break;
            case '9':
                tone = ToneGenerator.TONE_DTMF_9;
                break;
            case '*':
                // The * and # keys map to the star and pound DTMF tones.
                tone = ToneGenerator.TONE_DTMF_S;
                break;
            case '#':
                tone = ToneGenerator.TONE_DTMF_P;
                break;
            default:
                return;
        }
        try {
            // A null generator means creation failed, and the key press stays silent.
            ToneGenerator gen = getOrCreateGenerator(useMusicStream);
            if (gen != null) {
                gen.startTone(tone, TONE_DURATION_MS);
            }
        } catch (Exception ignored) {
            // A failure while starting a tone drops both generators, so the next press recreates
            // them rather than reusing one that failed.
            releaseGenerators();
        }
    }

    /** 预先创建两个发生器 */
    @ReactMethod
    public void prewarmFeedback() {
        // Java monitors are re-entrant, so taking LOCK here and again inside getOrCreateGenerator
        // does not deadlock, and both generators are created in one locked step. A failed creation
        // leaves that generator null for play to retry.
        synchronized (LOCK) {
            getOrCreateGenerator(false);
            getOrCreateGenerator(true);
        }
    }
}
