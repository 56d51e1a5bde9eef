/*
 * Forwards the activity's multi-window and picture-in-picture changes to React Native JavaScript
 * as a device event, then hides the soft keyboard. The constructor stores the React context in a
 * static field so the static callbacks, which the activity calls, can reach it. Each change emits
 * a map holding a reason string and two flags, and keyboard dismissal runs whether or not the emit
 * happened.
 */
package com.galtanix.phone.windowmode;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WindowModeBridgeModule extends ReactContextBaseJavaModule {
    public static final String EVENT_WINDOW_DISPLAY_MODE_CHANGED =
        "com.galtanix.phone.windowDisplayModeChanged";
    private static final String TAG = "WindowModeBridge";

    /**
     * Volatile because activity callbacks read it from static code; each new module instance
     * overwrites it with its own context.
     */
    private static volatile ReactApplicationContext sReactContext;

    public WindowModeBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    public static void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) {
        // Only the multi-window flag is reported here; the picture-in-picture flag is always sent
        // as false, and the reverse holds below.
        notifyDisplayModeChanged(activity, "multiWindow", isInMultiWindowMode, false);
    }

    public static void onPictureInPictureModeChanged(
        Activity activity,
        boolean isInPictureInPictureMode
    ) {
        notifyDisplayModeChanged(activity, "pip", false, isInPictureInPictureMode);
    }

    private static void notifyDisplayModeChanged(
        Activity activity,
        String reason,
        boolean isMultiWindow,
        boolean isPictureInPicture
    ) {
        // Copied to a local so the null check and the emit use the same context.
        ReactApplicationContext reactContext = sReactContext;
        // With no context or no active instance the event is dropped, since nothing here queues
        // it.
        if (reactContext != null && reactContext.hasActiveReactInstance()) {
            WritableMap params = Arguments.createMap();
            params.putString("reason", reason);
            params.putBoolean("isMultiWindow", isMultiWindow);
            params.putBoolean("isPictureInPicture", isPictureInPicture);

            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_WINDOW_DISPLAY_MODE_CHANGED, params);
        }

        // Runs even when the emit was skipped.
        dismissKeyboard(activity);
    }

    /**
     * 窗口模式变化时强制收起键盘。
     * 先同步尝试一次，再延迟重试（立即 post、32ms、120ms 各一次）。
     */
    private static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        dismissKeyboardOnce(activity, window, decorView, imm, "sync");

        // The retry reads the window and input service again instead of reusing the captured ones,
        // and gives up once the activity is finishing or destroyed.
        Runnable retry = () -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Window win = activity.getWindow();
            if (win == null) {
                return;
            }
            View rootView = win.getDecorView();
            InputMethodManager delayedImm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (delayedImm == null) {
                return;
            }
            dismissKeyboardOnce(activity, win, rootView, delayedImm, "retry");
        };
        // All three posts run on the decor view's UI thread, after the synchronous attempt.
        decorView.post(retry);
        decorView.postDelayed(retry, 32);
        decorView.postDelayed(retry, 120);
    }

    private static void dismissKeyboardOnce(
        Activity activity,
        Window window,
        View decorView,
        InputMethodManager imm,
        String stage
    ) {
        // The insets controller hides the IME first; the token-based calls below cover cases where
        // that alone does not close it.
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(window, decorView);
        if (wic != null) {
            wic.hide(WindowInsetsCompat.Type.ime());
        }
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Clearing focus stops the focused field from bringing the keyboard back.
            focused.clearFocus();
        }
        // Uses the decor view's token, so this still runs when no view has focus.
        imm.hideSoftInputFromWindow(decorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
