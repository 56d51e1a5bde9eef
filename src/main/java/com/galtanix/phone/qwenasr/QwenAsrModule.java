/*
 * Exposes a React Native module that records 16 kHz mono PCM from the microphone and streams it to
 * a DashScope realtime Recognition session. It reports audio level, partial text, final text,
 * errors and timeouts to JavaScript as device events. startRecording runs setup and then a
 * blocking capture loop on a dedicated HandlerThread. stopRecording, cancelRecording and the
 * 30-second timeout clear the shared recording flag (cancel also drops later results). The loop's
 * finally block then does all teardown: it stops the recognizer, releases the recorder, quits the
 * thread and only then resolves any pending stop promise with the aggregated text, so a start made
 * from that promise finds nothing of the old session left. The recording flag and pending promise
 * are guarded by lock, and events are posted to the main looper.
 */
package com.galtanix.phone.qwenasr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.alibaba.dashscope.audio.asr.recognition.Recognition;
import com.alibaba.dashscope.audio.asr.recognition.RecognitionParam;
import com.alibaba.dashscope.audio.asr.recognition.RecognitionResult;
import com.alibaba.dashscope.common.ResultCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class QwenAsrModule extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "QwenAsr";

    /**
     * Event names JavaScript subscribes to: level carries {level}, partial and final carry {text},
     * error carries {message}, and timeout carries an empty map.
     */
    static final String EV_LEVEL = "qwen_asr_audio_level";
    static final String EV_PARTIAL = "qwen_asr_partial_result";
    static final String EV_FINAL = "qwen_asr_final_result";
    static final String EV_ERROR = "qwen_asr_error";
    static final String EV_TIMEOUT = "qwen_asr_timeout";

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Session length cap; the timeout runnable is posted on the main handler once the microphone
     * starts.
     */
    private static final int MAX_DURATION_MS = 30_000;
    private static final String ASR_MODEL = "paraformer-realtime-v2";

    /**
     * Main-looper handler used both for posting events and for scheduling the session timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created anew in each startRecording and quit via the main handler during teardown.
     */
    private volatile HandlerThread captureThread;
    private Handler captureHandler;

    private AudioRecord audioRecord;
    private Recognition recognizer;

    /**
     * Read by the capture loop on every iteration under lock, so stopping a session only needs to
     * clear this flag.
     */
    private volatile boolean recording = false;
    /**
     * Promise from stopRecording, resolved by the capture loop's teardown with the aggregated
     * text; cancelling nulls it so nothing is resolved.
     */
    private Promise pendingStopResolve;
    /** Set by cancelRecording: results the recognizer still delivers are dropped. */
    private volatile boolean cancelled;
    /**
     * Finalized sentences of the current session joined by single spaces; reset in
     * initRecognition.
     */
    private final StringBuilder sentenceAggregate = new StringBuilder();

    private Runnable timeoutRunnable;

    private final Object lock = new Object();

    public QwenAsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required by React Native's NativeEventEmitter.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required by React Native's NativeEventEmitter.
    }

    /**
     * The promise resolves once the microphone has started, not when recording ends. Setup
     * failures reject it with INIT_ERROR and also emit an error event.
     */
    @ReactMethod
    public void startRecording(String apiKey, String ignoredMode, Promise promise) {
        synchronized (lock) {
            // A new session is refused while the flag is set or a recognizer reference is still
            // held. The flag is set here, so a second start during this one's setup is refused.
            if (recording || recognizer != null) {
                promise.reject("ALREADY_RECORDING", "Already recording");
                return;
            }
            recording = true;
        }

        captureThread = new HandlerThread("QwenAsrCapture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());

        // Setup and the blocking loop both run on the capture thread, so this bridge call returns
        // at once.
        captureHandler.post(() -> {
            try {
                initRecognition(apiKey);
                initAudioRecord();

                // The flag was set by the start above; a stop during setup has cleared it, and
                // the loop then ends at its first check.
                audioRecord.startRecording();
                promise.resolve(null);

                // On timeout, a timeout event is emitted and the session stops like a normal stop,
                // so a stop promise already stored is still resolved.
                timeoutRunnable = () -> {
                    emitEvent(EV_TIMEOUT, null);
                    signalStopRecording(false);
                };
                mainHandler.postDelayed(timeoutRunnable, MAX_DURATION_MS);

                // Blocks this thread until the recording flag is cleared or an error ends the
                // loop.
                runCaptureLoop();
            } catch (Throwable t) {
                // Resets the flags, releases the recorder and quits the capture thread after a
                // failed setup, before the error is reported and a new start can come in.
                cleanupAll();
                WritableMap error = Arguments.createMap();
                error.putString("message", safeMsg(t));
                emitEvent(EV_ERROR, error);
                promise.reject("INIT_ERROR", safeMsg(t));
            }
        });
    }

    @ReactMethod
    public void stopRecording(Promise promise) {
        synchronized (lock) {
            // With no session running there is no text, and no teardown to resolve the promise.
            if (!recording && captureThread == null) {
                promise.resolve("");
                return;
            }
            pendingStopResolve = promise;
        }
        signalStopRecording(false);
    }

    @ReactMethod
    public void cancelRecording() {
        cancelled = true;
        mainHandler.removeCallbacks(timeoutRunnable);
        synchronized (lock) {
            pendingStopResolve = null;
        }
        signalStopRecording(true);
    }

    /**
     * The isCancel argument only adds clearing of the pending promise; both paths end by clearing
     * the recording flag.
     */
    private void signalStopRecording(boolean isCancel) {
        if (isCancel) {
            synchronized (lock) {
                pendingStopResolve = null;
            }
        }
        synchronized (lock) {
            recording = false;
        }
    }

    private void initRecognition(String apiKeyArg) throws Exception {
        if (apiKeyArg == null || apiKeyArg.trim().isEmpty()) {
            throw new IllegalArgumentException("empty apiKey");
        }

        // Clears text left over from a previous session.
        sentenceAggregate.setLength(0);
        cancelled = false;

        RecognitionParam param = RecognitionParam.builder()
                .model(ASR_MODEL)
                .format("pcm")
                .sampleRate(SAMPLE_RATE)
                .apiKey(apiKeyArg.trim())
                .build();

        Recognition rec = new Recognition();
        // Callbacks arrive on the SDK's own thread; every event is reposted to the main handler.
        rec.call(param, new ResultCallback<RecognitionResult>() {
            @Override
            public void onEvent(RecognitionResult result) {
                // Null results, complete-result markers, results without a sentence, and
                // heartbeats produce no events.
                if (cancelled || result == null || result.isCompleteResult() || result.getSentence() == null) {
                    return;
                }

                if (result.getSentence().isHeartbeat()) {
                    return;
                }

                String text = result.getSentence().getText();
                if (text == null) {
                    text = "";
                }
                text = text.trim();

                // Every other sentence update is emitted as a partial, even when its trimmed text
                // is empty.
                WritableMap partial = Arguments.createMap();
                partial.putString("text", text);
                mainHandler.post(() -> emitEvent(EV_PARTIAL, partial));

                Boolean sentenceEnd = result.isSentenceEnd();
                // A sentence counts as finished if the result flags a sentence end or the sentence
                // has an end time. The final event carries the whole aggregate: after "hello" and
                // then "world", it sends "hello world".
                boolean sentenceFinalized = Boolean.TRUE.equals(sentenceEnd)
                        || result.getSentence().getEndTime() != null;

                if (!text.isEmpty() && sentenceFinalized) {
                    if (sentenceAggregate.length() > 0) {
                        sentenceAggregate.append(' ');
                    }
                    sentenceAggregate.append(text);

                    WritableMap finalMap = Arguments.createMap();
                    finalMap.putString("text", sentenceAggregate.toString());
                    mainHandler.post(() -> emitEvent(EV_FINAL, finalMap));
                }
            }

            @Override
            public void onError(Exception e) {
                WritableMap error = Arguments.createMap();
                error.putString("message", safeMsg(e));
                mainHandler.post(() -> emitEvent(EV_ERROR, error));
            }

            @Override
            public void onComplete() {
                // Final results are already emitted from onEvent.
            }
        });

        // Assigned only after call() returns; the capture loop reads this field before each frame.
        recognizer = rec;
    }

    private void initAudioRecord() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        // One 20 ms frame is 16000 / 50 = 320 samples, or 640 bytes at 16 bits; the buffer is at
        // least that size or the platform minimum.
        int frameSamples = SAMPLE_RATE / 50;
        int frameBytes = frameSamples * 2;
        int recBufSize = Math.max(bufferSize, frameBytes);

        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL,
                ENCODING,
                recBufSize);
    }

    private void runCaptureLoop() {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        // Same size rule as initAudioRecord: the larger of the platform minimum and one 640-byte
        // frame.
        int readSize = Math.max(minBuf, SAMPLE_RATE / 50 * 2);
        byte[] readBuf = new byte[readSize];

        try {
            while (true) {
                synchronized (lock) {
                    if (!recording) {
                        break;
                    }
                }

                // Reads that return zero or an error code are skipped, and the loop goes back to
                // checking the flag.
                int n = audioRecord.read(readBuf, 0, readBuf.length);
                if (n <= 0) {
                    continue;
                }

                // Samples are rebuilt as little-endian 16-bit values; the loop bound skips a
                // trailing odd byte.
                int sampleCount = n / 2;
                long sumSq = 0;
                for (int i = 0; i < n - 1; i += 2) {
                    short s = (short) ((readBuf[i + 1] & 0xFF) << 8 | (readBuf[i] & 0xFF));
                    sumSq += (long) s * s;
                }

                if (sampleCount > 0) {
                    double rms = Math.sqrt((double) sumSq / sampleCount);
                    // The level is the RMS of one read, scaled by 1/32768 and boosted six times,
                    // then capped at 1. An RMS of 2730 gives about 0.5, and any RMS from about
                    // 5461 up gives 1.0.
                    double normalizedLevel = Math.min(1.0, (rms / 32768.0) * 6.0);
                    WritableMap levelMap = Arguments.createMap();
                    levelMap.putDouble("level", normalizedLevel);
                    mainHandler.post(() -> emitEvent(EV_LEVEL, levelMap));
                }

                Recognition rec = recognizer;
                if (rec != null) {
                    // Each frame gets a fresh direct buffer holding exactly n bytes, flipped so
                    // the recognizer reads from position zero.
                    ByteBuffer frame = ByteBuffer.allocateDirect(n);
                    frame.put(readBuf, 0, n);
                    frame.flip();
                    rec.sendAudioFrame(frame);
                }
            }
        } catch (Throwable t) {
            // Any failure in capture or sending ends the loop with an error event; teardown below
            // still runs.
            WritableMap error = Arguments.createMap();
            error.putString("message", safeMsg(t));
            mainHandler.post(() -> emitEvent(EV_ERROR, error));
        } finally {
            // Removing the timeout here stops it firing into a later session.
            mainHandler.removeCallbacks(timeoutRunnable);

            Recognition rec = recognizer;
            // The field is held until the teardown ends, so a new start is refused until then.
            // stop() may block, so it runs on a one-off executor; after 5 seconds or on failure
            // the future is cancelled and the executor shut down.
            if (rec != null) {
                // Stop the recognizer off this thread, waiting at most 5 seconds.
                ExecutorService stopExec = Executors.newSingleThreadExecutor();
                Future<?> stopFuture = stopExec.submit(() -> {
                    try {
                        rec.stop();
                    } catch (Throwable ignored) {
                        // Ignore stop failures.
                    }
                });
                try {
                    stopFuture.get(5, TimeUnit.SECONDS);
                } catch (Throwable ignored) {
                    stopFuture.cancel(true);
                }
                stopExec.shutdownNow();
            }

            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            } catch (Exception ignored) {
                // Ignore stop/release failures.
            }
            audioRecord = null;
            HandlerThread ct = captureThread;
            captureThread = null;
            captureHandler = null;
            if (ct != null) {
                // The quit is posted to the main thread rather than called from this runnable;
                // quitSafely lets queued messages finish first.
                mainHandler.post(ct::quitSafely);
            }
            // The flag (also when the loop ended through an error rather than a stop) and the
            // recognizer reference are cleared together, once the session is fully torn down.
            synchronized (lock) {
                recording = false;
                recognizer = null;
            }
            // Resolved last, after the recognizer stop has finished or been abandoned, with the
            // text aggregated up to this point.
            resolveStopPromiseSafely();
        }
    }

    private void resolveStopPromiseSafely() {
        synchronized (lock) {
            Promise stopPromise = pendingStopResolve;
            pendingStopResolve = null;
            if (stopPromise != null) {
                stopPromise.resolve(sentenceAggregate.toString());
            }
        }
    }

    private void cleanupAll() {
        Recognition rec = recognizer;
        // A recognizer that connected before the failure is stopped, ending its streaming session.
        if (rec != null) {
            try {
                rec.stop();
            } catch (Throwable ignored) {
                // Ignore stop failures.
            }
        }

        try {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } finally {
                    audioRecord.release();
                }
            }
        } catch (Exception ignored) {
            // Ignore stop/release failures.
        }
        audioRecord = null;

        HandlerThread ct = captureThread;
        captureThread = null;
        captureHandler = null;
        if (ct != null) {
            mainHandler.post(ct::quitSafely);
        }
        // The flags are reset last, so a new start is refused until this session is cleared.
        synchronized (lock) {
            recording = false;
            pendingStopResolve = null;
            recognizer = null;
        }
    }

    /**
     * Falls back to toString() when the message is null or empty, and to a fixed text for a null
     * throwable.
     */
    private static String safeMsg(Throwable t) {
        if (t == null) {
            return "unknown error";
        }
        String m = t.getMessage();
        return (m == null || m.isEmpty()) ? t.toString() : m;
    }

    private void emitEvent(String eventName, WritableMap body) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            // A null body is sent as an empty map; failures such as no active JavaScript context
            // are swallowed.
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                    eventName,
                    body != null ? body : Arguments.createMap());
        } catch (Exception ignored) {
            // Ignore event emit failures.
        }
    }
}
