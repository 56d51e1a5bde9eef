/*
 * Warms up vendor push at cold start on OPPO-family and VIVO-family devices and keeps a static
 * Application reference as a fallback context. onApplicationCreate stores the Application, returns
 * early for other manufacturers or when privacy consent is missing, and otherwise logs and calls
 * PushServiceModule.ensureVendorPushForColdStart. ensureReady repeats the consent check and
 * initialisation for later callers, without checking the manufacturer.
 */
package com.galtanix.phone.push;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;
import com.galtanix.phone.voippush.VendorVoipProcessHelper;

/**
 * 冷启动时为 OPPO/VIVO 设备预热厂商推送。
 */
public final class VivoPushBootstrap {

    public static final String TAG = "TPush.Vivo";

    /**
     * Volatile so that a value written by attachApplication or resolveAppContext on one thread is
     * visible to callers on other threads.
     */
    private static volatile Application sApp;

    private VivoPushBootstrap() {
    }

    /** 绑定 Application，供 Service / Activity 在进程尚未缓存 app 时兜底。 */
    public static void attachApplication(Application application) {
        if (application == null) {
            return;
        }
        sApp = application;
        Log.i(TAG, "Application attached for Vivo push cold start");
    }

    /**
     * 在 Application 创建时调用：仅 OPPO/VIVO 设备且隐私已同意时预热厂商推送。
     */
    public static void onApplicationCreate(Application application) {
        attachApplication(application);
        boolean oppo = isOppoDevice();
        boolean vivo = isVivoDevice();
        if (!oppo && !vivo) {
            return;
        }
        // Consent is checked only after the manufacturer test, so other devices return without
        // reading the privacy preference.
        if (!PushPrivacyPrefs.isPrivacyAgreed(application)) {
            Log.i(TAG, "冷启动：用户尚未 Register，跳过厂商 VoIP SDK 预初始化");
            return;
        }
        // If a manufacturer string matched both families, the label would be OPPO.
        String vendor = oppo ? "OPPO" : "VIVO";
        Log.i(TAG, "冷启动：隐私已同意，预热厂商 VoIP（" + vendor + "）");
        VendorVoipProcessHelper.logProcess(application, "onApplicationCreate");
        VendorVoipMonitorDebugLog.emit(
                application,
                "进程·冷启",
                "debug",
                "VivoPushBootstrap.onApplicationCreate",
                vendor
        );
        PushServiceModule.ensureVendorPushForColdStart(application);
    }

    /**
     * 隐私已同意时确保厂商推送已初始化。
     *
     * @param anyContext 任意 Context（优先 Application）
     * @return Application Context；无法获取时为 null
     */
    public static Context ensureReady(Context anyContext) {
        // Returns the application context even when consent is missing, so a non-null result does
        // not mean the vendor push was initialised.
        Context app = resolveAppContext(anyContext);
        if (app == null) {
            Log.e(TAG, "ensureReady 失败：无 Application Context");
            return null;
        }
        if (!PushPrivacyPrefs.isPrivacyAgreed(app)) {
            Log.w(TAG, "ensureReady：隐私未同意，无法初始化 Vivo SDK");
            return app;
        }
        PushServiceModule.ensureVendorPushForColdStart(app);
        return app;
    }

    /**
     * Refreshes sApp whenever the given context's application context is an Application. A null
     * argument falls back to the cached sApp, which is null until some context has been attached.
     */
    public static Context resolveAppContext(Context anyContext) {
        if (anyContext != null) {
            Context app = anyContext.getApplicationContext();
            if (app instanceof Application) {
                sApp = (Application) app;
            }
            return app;
        }
        return sApp;
    }

    /**
     * Case-insensitive substring match on the manufacturer, so the OnePlus and realme brands also
     * count as OPPO-family.
     */
    static boolean isOppoDevice() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return m.contains("oppo") || m.contains("oneplus") || m.contains("realme");
    }

    static boolean isVivoDevice() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return m.contains("vivo") || m.contains("iqoo");
    }
}
