/*
 * Starts the React context in the background when a vendor VoIP ring arrives before JS is up, so
 * the ring and the user's answer can reach JS.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

/**
 * 厂商 VoIP 来电时确保 RN 上下文已在后台创建。
 */
public final class VendorVoipRnBootstrap {
    private static final String TAG = "Voip.RnBootstrap";

    private VendorVoipRnBootstrap() {
    }

    public static void ensureReactContextInBackground(Context context) {
        if (context == null || !(context.getApplicationContext() instanceof ReactApplication)) {
            return;
        }
        try {
            ReactInstanceManager manager = ((ReactApplication) context.getApplicationContext())
                    .getReactNativeHost().getReactInstanceManager();
            if (manager.getCurrentReactContext() == null) {
                Log.i(TAG, "creating React context in background");
                manager.createReactContextInBackground();
            }
        } catch (Exception e) {
            Log.w(TAG, "ensureReactContextInBackground failed", e);
        }
    }
}
