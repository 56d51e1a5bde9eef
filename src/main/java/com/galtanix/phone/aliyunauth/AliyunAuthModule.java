/*
 * Exposes phone-number authentication to React Native as the module "AliyunAuth". initAliyunAuth
 * passes a secret string to AliyunAuthBridge. The two token calls hop to the main looper, read the
 * current Activity there, and hand it and the JS Promise to the bridge, which then settles that
 * Promise. The masked-number lookup reads the SIM line number through TelephonyManager and never
 * rejects.
 */
package com.galtanix.phone.aliyunauth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AliyunAuthModule extends ReactContextBaseJavaModule {

    /**
     * Tag shared by both warning logs in this module.
     */
    private static final String TAG = "AliyunAuth";

    public AliyunAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JS reaches this module under this name, so it must match what the JS side looks up.
        return "AliyunAuth";
    }

    /**
     * 初始化阿里云号码认证 Secret
     */
    @ReactMethod
    public void initAliyunAuth(String secretInfo, Promise promise) {
        try {
            // Any exception the bridge throws is logged and becomes a rejection with code
            // INIT_ERROR and the exception message.
            AliyunAuthBridge.setSecretInfo(secretInfo);
            promise.resolve(true);
        } catch (Exception e) {
            Log.w(TAG, "initAliyunAuth error", e);
            promise.reject("INIT_ERROR", e.getMessage());
        }
    }

    /**
     * 获取手机号脱敏
     */
    @ReactMethod
    public void getMaskedPhoneNumber(Promise promise) {
        try {
            String number = getMaskedPhoneNumberInternal();
            // JS always gets a string: a null result becomes "".
            promise.resolve(number != null ? number : "");
        } catch (Exception e) {
            Log.w(TAG, "getMaskedPhoneNumber error", e);
            // Failure resolves with "" instead of rejecting, so JS treats an error the same as "no
            // number".
            promise.resolve("");
        }
    }

    /**
     * Masks the middle four digits of an 11-digit line number, for example 13812345678 becomes
     * "138" + "****" + "5678". Any other length, a null number, a missing service or any exception
     * (getLine1Number can throw SecurityException without phone permission) gives "".
     */
    private String getMaskedPhoneNumberInternal() {
        try {
            android.content.Context ctx = getReactApplicationContext();
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (tm == null) return "";

            String phone = tm.getLine1Number();
            if (phone != null && phone.length() == 11) {
                return phone.substring(0, 3) + "****" + phone.substring(7);
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 阶段 1：获取预登录 Token（在主线程执行）
     */
    @ReactMethod
    public void getPreLoginToken(Promise promise) {
        // The Activity is read inside the posted block, so it is the one current when the main
        // thread runs it. With no Activity the Promise is rejected with "ERROR"; otherwise
        // settling it is left to the bridge.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("ERROR", "无法获取 Activity");
                return;
            }
            AliyunAuthBridge.getPreLoginToken(activity, promise);
        });
    }

    /**
     * 阶段 2：获取一键登录 Token（在主线程执行）
     */
    @ReactMethod
    public void getOneClickToken(String sdkToken, Promise promise) {
        // Same main-thread hop as the pre-login call; sdkToken is forwarded unchanged to the
        // bridge together with the Promise.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("ERROR", "无法获取 Activity，请确保在应用前台时重试");
                return;
            }
            AliyunAuthBridge.getOneClickToken(activity, sdkToken, promise);
        });
    }

    /**
     * 关闭授权页（在主线程执行）
     */
    @ReactMethod
    public void dismissAuthPage() {
        // Fire-and-forget: there is no Promise, and the Activity read on the main thread is
        // forwarded even when it is null.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = getCurrentActivity();
            AliyunAuthBridge.dismissAuthPage(activity);
        });
    }

    /**
     * 关闭授权页并提示失败（在主线程执行）
     */
    @ReactMethod
    public void dismissAuthPageAndShowFailureAlert() {
        // Same shape as dismissAuthPage; JS gets no completion or error signal.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = getCurrentActivity();
            AliyunAuthBridge.dismissAuthPageAndShowFailureAlert(activity);
        });
    }
}
