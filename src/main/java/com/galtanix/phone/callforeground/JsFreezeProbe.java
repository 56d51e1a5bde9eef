/*
 * Watches for a stalled React Native JS queue thread from a private HandlerThread and, when a
 * probe sits unrun for 6 s or more, writes the Hermes sampling profiler's trace to a .cpuprofile
 * file. start() creates the thread, turns the profiler on by reflection and schedules TICK. Each
 * TICK posts at most one probe, checks whether the pending probe has stalled long enough to dump,
 * then reschedules itself. sJsProbeInFlight is the shared flag: the probe thread sets it and the
 * JS thread clears it when the probe runs. stop() cancels pending ticks, quits the thread, clears
 * the flag and disables the profiler.
 */
package com.galtanix.phone.callforeground;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JS 线程冻结探针：
 *   1. 每 2s 从独立线程向 JS queue 线程 post 一个探针，探针执行后清除"在途"标记；
 *   2. Hermes 采样性能分析器常驻开启，探针 6s 仍未执行（JS 线程卡住）时，
 *      把采样结果转储为 .cpuprofile 文件写到外部文件目录，用于定位卡住时 JS 线程在跑什么代码。
 */
public final class JsFreezeProbe {

    private static final String NODE = "呼入监听";
    /**
     * Both the probe post and the stall check run at this cadence. Example: a probe posted at
     * t=10000 is still pending at t=12000 and t=14000 (stuck 2000 and 4000 ms, no dump), and the
     * tick at t=16000 sees stuck=6000 and dumps.
     */
    private static final long TICK_MS = 2000L;
    /** 转储条件：探针已 post 过去 6s 仍未执行（JS 卡死 6s+） */
    private static final long PROFILE_DUMP_AFTER_MS = 6_000L;
    /** 两次采样 dump 之间的最小间隔（免得长冻时刷屏、刷爆磁盘） */
    private static final long PROFILE_DUMP_INTERVAL_MS = 60_000L;
    private static final String HERMES_PROFILER_CLASS = "com.facebook.hermes.instrumentation.HermesSamplingProfiler";
    /**
     * compareAndSet on this flag keeps at most one probe queued on the JS thread. A frozen thread
     * therefore never piles up probes, and the post time stays that of the oldest pending one.
     */
    private static final AtomicBoolean sJsProbeInFlight = new AtomicBoolean(false);
    private static final Object LOCK = new Object();
    private static volatile boolean sRunning;
    private static Context sAppContext;
    private static volatile boolean sHermesProfilerEnabled;
    private static HandlerThread sThread;
    private static Handler sHandler;

    /**
     * Only written when a new probe is posted, so while one stays pending this value is frozen and
     * the measured stuck time keeps growing.
     */
    private static volatile long sJsProbePostElapsedMs;

    /**
     * 上次 dump 采样 profile 的时间（elapsedRealtime），用于节流
     */
    private static long sLastProfileDumpElapsedMs;
    /**
     * Pre-incremented, so the first file is numbered 1. start() and stop() never reset it, so
     * numbering continues across restarts.
     */
    private static int sProfileDumpSeq;
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that was already dequeued when stop() ran.
            if (!sRunning) {
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            postJsQueueProbe(nowMs);
            // JS 卡住了就 dump 采样 profiler，看冻结那几秒哪行 JS 占满 CPU
            maybeDumpHermesProfile(nowMs);
            // sHandler is read into a local because stop() may null it. sRunning is checked again
            // so no tick is rescheduled after stop().
            Handler h = sHandler;
            if (!sRunning || h == null) {
                return;
            }
            h.postDelayed(this, TICK_MS);
        }
    };

    private JsFreezeProbe() {
    }

    public static void start(Context appCtx) {
        synchronized (LOCK) {
            // A second start() is ignored, keeping the existing thread, context and profiler
            // state.
            if (sRunning) {
                return;
            }
            if (appCtx != null) {
                sAppContext = appCtx.getApplicationContext();
            }
            HandlerThread ht = new HandlerThread("yunphone-jsfreeze-probe");
            ht.start();
            sThread = ht;
            sHandler = new Handler(ht.getLooper());
            sRunning = true;
            // Zero means no dump yet, so the first stall after each start dumps without waiting
            // out the 60 s throttle.
            sLastProfileDumpElapsedMs = 0L;
            enableHermesProfiler();
            sHandler.postDelayed(TICK, TICK_MS);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (!sRunning) {
                return;
            }
            sRunning = false;
            Handler h = sHandler;
            if (h != null) {
                // Drops any queued TICK before quitting, so the loop cannot run on a dying looper.
                h.removeCallbacksAndMessages(null);
            }
            HandlerThread ht = sThread;
            if (ht != null) {
                ht.quitSafely();
            }
            sHandler = null;
            sThread = null;
            // Clearing the flag means the next start() posts a fresh probe instead of inheriting a
            // stale in-flight state.
            sJsProbeInFlight.set(false);
            disableHermesProfiler();
        }
    }

    private static void postJsQueueProbe(long nowMs) {
        if (!sJsProbeInFlight.compareAndSet(false, true)) {
            return;
        }
        ReactContext rc = null;
        try {
            Context app = sAppContext;
            if (app instanceof ReactApplication) {
                ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
                // The context is looked up on every tick because it may be absent or replaced. Any
                // exception is treated the same as no context.
                rc = host.getReactInstanceManager().getCurrentReactContext();
            }
        } catch (Throwable ignored) {
        }
        // With no context, the flag is released and no probe exists, so maybeDumpHermesProfile
        // returns early on this tick.
        if (rc == null) {
            sJsProbeInFlight.set(false);
            return;
        }
        // Set before posting so the stall is measured from the moment the probe was queued.
        sJsProbePostElapsedMs = nowMs;
        try {
            rc.runOnJSQueueThread(new Runnable() {
                @Override
                public void run() {
                    sJsProbeInFlight.set(false);
                }
            });
        } catch (Throwable t) {
            // If posting throws, the flag is released so the next tick retries.
            sJsProbeInFlight.set(false);
        }
    }

    /**
     * 通过反射开启 Hermes 采样 Profiler，常驻开着；
     * 卡顿时再反射调用 "dumpSampledTraceToFile" 写出 .cpuprofile 文件，
     * 用 Android Studio Profiler 或 speedscope 打开即可看到卡死时刻 JS 线程在跑什么代码
     */
    private static void enableHermesProfiler() {
        try {
            Class<?> cls = Class.forName(HERMES_PROFILER_CLASS);
            // The static enable() is invoked by reflection. Any failure, such as the class being
            // absent, leaves sHermesProfilerEnabled false, which turns off all dumping.
            cls.getMethod("enable").invoke(null);
            sHermesProfilerEnabled = true;
            VendorVoipMonitorDebugLog.emit(sAppContext, NODE, "info", "Hermes采样分析器·已开启", null);
        } catch (Throwable t) {
            sHermesProfilerEnabled = false;
            VendorVoipMonitorDebugLog.emit(sAppContext, NODE, "warn", "Hermes采样分析器·开启失败=" + t, null);
        }
    }

    private static void disableHermesProfiler() {
        // Skips the reflective call when enabling never succeeded.
        if (!sHermesProfilerEnabled) {
            return;
        }
        sHermesProfilerEnabled = false;
        try {
            Class<?> cls = Class.forName(HERMES_PROFILER_CLASS);
            cls.getMethod("disable").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * JS 队列探针已 {@link #PROFILE_DUMP_AFTER_MS} 仍未被执行（JS 线程冻结），
     * 且未被 {@link #PROFILE_DUMP_INTERVAL_MS} 节流 → dump 一份采样 profile
     */
    private static void maybeDumpHermesProfile(long nowMs) {
        if (!sHermesProfilerEnabled || !sJsProbeInFlight.get()) {
            return;
        }
        long stuckMs = nowMs - sJsProbePostElapsedMs;
        if (stuckMs < PROFILE_DUMP_AFTER_MS) {
            return;
        }
        // Throttle check. Example: after a dump at t=16000, later stalled ticks are skipped until
        // nowMs reaches 76000.
        if (sLastProfileDumpElapsedMs != 0L && nowMs - sLastProfileDumpElapsedMs < PROFILE_DUMP_INTERVAL_MS) {
            return;
        }
        // Recorded before the attempt, so a skipped or failed dump also starts a new 60 s window.
        sLastProfileDumpElapsedMs = nowMs;
        try {
            File store = sAppContext != null ? sAppContext.getExternalFilesDir(null) : null;
            if (store == null) {
                VendorVoipMonitorDebugLog.emit(sAppContext, NODE, "warn", "Hermes采样·dump跳过(无外部目录)", null);
                return;
            }
            // Combines sequence and wall-clock time so names stay distinct even if the sequence
            // restarts with the process.
            File out = new File(store, "hermes-profile-" + (++sProfileDumpSeq) + "-" + System.currentTimeMillis() + ".cpuprofile");
            Class<?> cls = Class.forName(HERMES_PROFILER_CLASS);
            cls.getMethod("dumpSampledTraceToFile", String.class).invoke(null, out.getAbsolutePath());
            VendorVoipMonitorDebugLog.emit(sAppContext, NODE, "warn",
                    "Hermes采样·JS卡=" + stuckMs + "ms·已dump=" + out.getAbsolutePath(), null);
        } catch (Throwable t) {
            VendorVoipMonitorDebugLog.emit(sAppContext, NODE, "warn", "Hermes采样·dump失败=" + t, null);
        }
    }
}
