/*
 * Records and reads one boolean, whether the user agreed to the push privacy terms, kept in
 * private SharedPreferences under the application context.
 */
package com.galtanix.phone.push;

import android.content.Context;

/**
 * 推送/厂商通道隐私协议同意状态。
 */
final class PushPrivacyPrefs {
    private static final String PREFS = "yunphone_push_privacy";
    private static final String KEY_AGREED = "privacy_agreed";

    private PushPrivacyPrefs() {
    }

    /**
     * 用户同意隐私授权后调用。
     * 传入任意 Context 即可（内部用 getApplicationContext 持久化）。
     */
    static void setPrivacyAgreed(Context context) {
        // A null context is ignored and nothing is stored.
        if (context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AGREED, true)
                .apply();
    }

    static boolean isPrivacyAgreed(Context context) {
        if (context == null) {
            return false;
        }
        Context appCtx = context.getApplicationContext();
        return appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
    }
}
