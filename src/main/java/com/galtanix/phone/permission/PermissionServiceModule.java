/*
 * Exposes a set of React Native calls, under the module name PermissionService, that send the user
 * to system settings screens the app depends on: notification listener access,
 * battery-optimization exemption, a vendor auto-start manager, and the app's notification
 * settings. Each entry point builds an action intent or an explicit-component intent and starts it
 * from the current activity. When the first launch throws, it falls back to a second screen or to
 * a hint string. The constructor stores the bridge context in a static field, which the toast and
 * the notification-settings extras read later. Only checkBatteryWhiteList and openAutoRunSet
 * report back to JavaScript, through their promise.
 */
package com.galtanix.phone.permission;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PermissionServiceModule extends ReactContextBaseJavaModule {
    // TAG
    private static final String TAG = "Permission.SelfSetting";

    // ReactContext
    private static ReactApplicationContext reactContext;

    // Constructor
    public PermissionServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        PermissionServiceModule.reactContext = reactContext;
    }

    // 返回Service Name
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.PermissionService, so changing the
        // string breaks every caller on that side.
        return "PermissionService";
    }

    @ReactMethod
    public void openNotificationReadSet() {
        Log.i(TAG, "openNotificationReadSet");
        // The boolean result is dropped here, so JavaScript gets no signal whether any settings
        // screen actually opened.
        gotoNotificationAccessSetting();
    }

    /**
     * Returns true once either launch succeeds and false after both fail. Only an
     * ActivityNotFoundException from the standard listener-settings action triggers the second
     * attempt. Any other exception from that first launch propagates to the caller.
     */
    protected boolean gotoNotificationAccessSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getCurrentActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fallback targets the settings app's notification-access activity by explicit
                // component, with the fragment extra naming the same screen, for builds where the
                // action has no handler.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                this.getCurrentActivity().startActivity(intent);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                // Shown only when both launches fail. The first exception is then printed as well
                // and the method returns false.
                Toast.makeText(reactContext, "对不起，您的手机暂不支持", Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
        }

        return false;
    }

    @ReactMethod
    public void checkBatteryWhiteList(Promise promise) {
        Log.i(TAG, "checkBatteryWhiteList");
        // If the app is not exempt, the system exemption dialog is launched and the promise
        // resolves false at once, without waiting for the user's answer. A later call is needed to
        // learn whether the user granted it.
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimizations();
            promise.resolve(false);
            return;
        }

        promise.resolve(true);
    }

    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        // A null PowerManager leaves the result false, which makes checkBatteryWhiteList show the
        // request dialog.
        PowerManager powerManager = (PowerManager) this.getCurrentActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(this.getCurrentActivity().getPackageName());
        }
        return isIgnoring;
    }

    public void requestIgnoreBatteryOptimizations() {
        try {
            // The request action needs a package URI naming this app. A launch failure is only
            // logged, so checkBatteryWhiteList still resolves false.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + this.getCurrentActivity().getPackageName()));
            this.getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            Log.w("Ignore Battery Optimizations Error", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void openAutoRunSet(Promise promise) {
        // The resolved value is an empty string when the vendor screen opened or no manufacturer
        // matched, and a manual-steps hint when the matched vendor screen failed to launch. The
        // promise is never rejected.
        String msg = "";
        Log.i(TAG, "openAutoRunSet");
        // The manufacturer is lowercased before every comparison, so matching ignores case. The
        // first matching branch resolves the promise and returns.
        Log.i(TAG, Build.MANUFACTURER.toLowerCase());

        this.getCurrentActivity().getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        // 华为设备
        if (Build.MANUFACTURER.toLowerCase().equals("huawei") || Build.MANUFACTURER.toLowerCase().equals("honor")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

// The target class is picked by SDK level, with API 28 as the split. A wrong target surfaces as a
// launch exception and produces the hint string below.
if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                intent.setComponent(comp);
} else {
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                intent.setComponent(comp);
}

                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                // Any launch exception lands here, and the hint text is handed to JavaScript for
                // display instead of rejecting the promise.
                msg = "操作步骤：应用启动管理 -> 关闭应用开关 -> 打开允许自启动、允许关联启动、允许后台活动";
            }

            promise.resolve(msg);
            return;
        }

        // 小米设备
        if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each vendor branch from here on has the same shape: an explicit component inside
                // the vendor's security app, an empty result when the launch succeeds, and a fixed
                // hint text when it throws.
                ComponentName comp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                intent.setComponent(comp);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：授权管理 -> 自启动管理 -> 打开应用开关";
            }

            promise.resolve(msg);
            return;
        }

        // 欧珀设备
        if (Build.MANUFACTURER.toLowerCase().equals("oppo")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                intent.setComponent(comp);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：应用管理 -> 自启动管理 -> 打开应用开关";
            }

            promise.resolve(msg);
            return;
        }

        // Vivo设备
        if (Build.MANUFACTURER.toLowerCase().equals("vivo")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                intent.setComponent(comp);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：应用与权限 -> 权限管理 -> 自启动 -> 打开应用开关";
            }

            promise.resolve(msg);
            return;
        }

        // 魅族手机
        if (Build.MANUFACTURER.toLowerCase().equals("meizu")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
                intent.setComponent(cn);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：应用管理 -> 点开应用 -> 权限管理 -> 打开自启动";
            }

            promise.resolve(msg);
            return;
        }

        // 三星手机
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                intent.setComponent(comp);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：智能管理器 -> 自动运行应用程序 -> 打开应用开关";
            }

            promise.resolve(msg);
            return;
        }

        // 一加
        if (Build.MANUFACTURER.toLowerCase().equals("oneplus")) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
                intent.setComponent(comp);
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                Log.w("openAutoRunSet Error", e.getMessage(), e);
                msg = "操作步骤：应用管理 -> 自启动管理 -> 打开应用开关";
            }

            promise.resolve(msg);
            return;
        }

        // 新设备适配
        promise.resolve(msg);
    }

    @ReactMethod
    public void openNotificationSet() {
        Log.i(TAG, "openNotificationSet");
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package and uid are set under the older string keys and under
            // Settings.EXTRA_APP_PACKAGE, so a settings screen reading either key finds this app.
            intent.putExtra("app_package", reactContext.getPackageName());

            int uid = reactContext.getApplicationInfo().uid;
            intent.putExtra("app_uid", uid);

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.getPackageName());

            this.getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            // Any failure of the notification-settings launch falls back to the app details
            // screen, addressed by a package URI built with fromParts. A second failure is only
            // logged.
            Log.w("openNotificationSet Error", e.getMessage(), e);
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", this.getCurrentActivity().getPackageName(), null));
                this.getCurrentActivity().startActivity(intent);
            } catch (Exception e1) {
                Log.w("openNotificationSet Error 2", e1.getMessage(), e1);
            }
        }
    }
}
