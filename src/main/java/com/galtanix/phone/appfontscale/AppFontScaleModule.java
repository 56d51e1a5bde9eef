/*
 * Reports the effective system font scale to React Native as the module "AppFontScale", through a
 * blocking synchronous call. It takes the current Activity's Resources, or the application's when
 * no Activity is attached. It derives the scale from the display metrics, then falls back to the
 * configuration's fontScale, and finally to 1.0.
 */
package com.galtanix.phone.appfontscale;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 返回当前有效字号缩放：优先 scaledDensity / density，其次 configuration.fontScale，默认 1.0。
 */
public class AppFontScaleModule extends ReactContextBaseJavaModule {

    /**
     * The first choice is scaledDensity/density, for example 3.3 / 3.0 = 1.1. The density guard
     * avoids dividing by near zero. A ratio that is non-positive, NaN or infinite falls through to
     * fontScale, and a non-positive or NaN fontScale yields 1.0.
     */
    private static double readEffectiveFontScale(@NonNull Resources resources) {
        DisplayMetrics m = resources.getDisplayMetrics();
        Configuration c = resources.getConfiguration();
        if (m.density > 0.01f) {
            float ratio = m.scaledDensity / m.density;
            if (ratio > 0f && !Float.isNaN(ratio) && !Float.isInfinite(ratio)) {
                return ratio;
            }
        }
        float fs = c.fontScale;
        if (fs > 0f && !Float.isNaN(fs)) {
            return fs;
        }
        return 1.0;
    }

    public AppFontScaleModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "AppFontScale";
    }

    /**
     * 同步返回；优先使用当前 Activity 的 resources。
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSystemFontScale() {
        // The call runs synchronously on the JS thread and returns the number directly. Activity
        // resources are preferred because they carry that Activity's configuration.
        Activity act = getCurrentActivity();
        Resources res;
        if (act != null) {
            res = act.getResources();
        } else {
            res = getReactApplicationContext().getResources();
        }
        return readEffectiveFontScale(res);
    }
}
