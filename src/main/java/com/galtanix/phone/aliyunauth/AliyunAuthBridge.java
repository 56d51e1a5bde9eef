/*
 * Bridges a React Native promise API to the phone-number one-click login SDK. setSecretInfo must
 * first store a non-blank secret, or both token methods reject with NOT_INIT. getPreLoginToken
 * then warms up the login page, and getOneClickToken builds a UI config that follows the theme and
 * window size, opens the authorization page and settles the caller's promise from the SDK's token
 * callbacks. The in-flight promise, its auth token and the last helper are kept in static volatile
 * fields. This lets onWindowModeChanged close the page, plus any privacy dialog recorded by
 * notifyPrivacyDialogActivity, and reopen it 150 ms later with the same promise, while a flag and
 * a generation counter suppress the failure caused by that close.
 */
package com.galtanix.phone.aliyunauth;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.bridge.Promise;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.galtanix.phone.rnwebrtc.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AliyunAuthBridge {
    private static final String TAG = "AliyunAuthBridge";
    /** 协议 WebView 外壳 Activity 的类名 */
    public static final String GATEWAY_AUTH_WEB_ACTIVITY_NAME =
            "com.mobile.auth.gatewayauth.activity.AuthWebVeiwActivity";
    /** 协议 WebView 标题栏等（蓝） */
    private static final int WEB_PROTOCOL_BLUE = Color.parseColor("#1874CD");
    /** SDK 密钥信息，用于 setAuthSDKInfo */
    private static volatile String sSecretInfo = null;
    /**
     * 最近一次 getOneClickToken 使用的 helper，用于 quitLoginPage。
     */
    private static volatile PhoneNumberAuthHelper sLastHelper = null;
    /**
     * 窗口模式变化后重开授权页期间为 true，此时 onTokenFailed 不结算。
     */
    private static final AtomicBoolean sWindowModeReopening = new AtomicBoolean(false);
    /**
     * Bumped once per onWindowModeChanged call; each delayed reopen captures its own value and
     * runs only if no later change has bumped it again.
     */
    private static final AtomicInteger sWindowModeReopenGen = new AtomicInteger(0);
    /**
     * Auth token passed to the pending getOneClickToken call, kept so a reopen after a window-mode
     * change can repeat the call with the same argument.
     */
    private static volatile String sInFlightAuthToken = null;
    /**
     * Promise of the login that has not yet settled; cleared when a listener settles it, so
     * onWindowModeChanged and the delayed reopen become no-ops once a result has been delivered.
     */
    private static volatile Promise sInFlightPromise = null;
    /**
     * Weak so a tracked dialog activity can still be garbage-collected after it finishes without
     * being reported as hidden.
     */
    private static volatile WeakReference<Activity> sPrivacyDialogRef = null;

    /**
     * 记录 PrivacyDialogActivity 的显示与隐藏，便于窗口模式变化时将其关闭。
     */
    public static void notifyPrivacyDialogActivity(Activity act, boolean hiding) {
        // The check uses the exact runtime class name, so subclasses or other activities passed in
        // are ignored.
        String clsName = act.getClass().getName();
        if (!"com.mobile.auth.gatewayauth.PrivacyDialogActivity".equals(clsName)) {
            return;
        }
        // On hide, the reference is cleared only when it points at this same instance, so an older
        // dialog hiding after a newer one was shown does not drop the newer one.
        if (hiding) {
            WeakReference<Activity> ref = sPrivacyDialogRef;
            if (ref != null && ref.get() == act) {
                sPrivacyDialogRef = null;
            }
            return;
        }
        sPrivacyDialogRef = new WeakReference<>(act);
    }

    /**
     * 窗口模式变化时关闭当前授权页，并在短暂延迟后重新发起取号。
     */
    public static void onWindowModeChanged(Activity activity) {
        // Both values are read once into locals, so the delayed reopen reuses exactly this promise
        // and token even if the fields change in the meantime.
        final Promise pending = sInFlightPromise;
        final String authToken = sInFlightAuthToken;
        if (pending == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Log.d(TAG, "onWindowModeChanged → 关闭并重建授权页");
        // Example: two changes within 150 ms bump the counter to 1 and then 2; the first callback
        // sees 2 != 1 and returns, so only the second reopens the page.
        final int gen = sWindowModeReopenGen.incrementAndGet();
        // While this flag is set, the current listener's onTokenFailed drops any report, so
        // closing the page below cannot reject the promise that is about to be reused.
        sWindowModeReopening.set(true);
        // 关闭仍在显示的 PrivacyDialogActivity
        final WeakReference<Activity> privacyRef = sPrivacyDialogRef;
        if (privacyRef != null) {
            Activity privacyAct = privacyRef.get();
            if (privacyAct != null && !privacyAct.isFinishing() && !privacyAct.isDestroyed()) {
                // The dialog belongs to the page being closed, so it is finished explicitly; the
                // reference is cleared either way because the page is rebuilt from scratch.
                privacyAct.finish();
            }
            sPrivacyDialogRef = null;
        }
        final PhoneNumberAuthHelper helper = sLastHelper;
        if (helper != null) {
            try {
                // Errors from closing are swallowed so the reopen is still scheduled.
                helper.quitLoginPage();
            } catch (Throwable ignored) {}
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A stale callback returns before touching the flag, leaving suppression active for
            // the newer pending reopen.
            if (sWindowModeReopenGen.get() != gen) {
                return;
            }
            // The flag is cleared before the activity checks, so failures are no longer suppressed
            // even when no reopen happens.
            sWindowModeReopening.set(false);
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // If a callback settled the promise during the delay, the field is null and the page
            // is not reopened.
            if (sInFlightPromise == null) {
                return;
            }
            // Reusing the same promise keeps a single result for the JavaScript caller; the new
            // call installs a fresh listener with its own settled flag.
            getOneClickToken(activity, authToken, pending);
        }, 150);
    }

    /**
     * Builds a new rounded fill for each call, used as the privacy alert's confirm button
     * background; the corner radius is in pixels, as GradientDrawable expects.
     */
    private static GradientDrawable createBlueButtonDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(WEB_PROTOCOL_BLUE);
        d.setCornerRadius(24f);
        return d;
    }

    private static boolean isSystemDarkMode(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Only the night bits of uiMode are compared, so an undefined night mode counts as light.
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 是否为协议网页 Activity */
    public static boolean isGatewayAuthWebActivity(Activity activity) {
        // Matches the exact class name held in GATEWAY_AUTH_WEB_ACTIVITY_NAME.
        return activity != null
                && GATEWAY_AUTH_WEB_ACTIVITY_NAME.equals(activity.getClass().getName());
    }

    /** 是否为号码认证 SDK 的授权页或隐私弹窗 Activity */
    public static boolean isLoginAuthShellActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String className = activity.getClass().getName();
        // Covers both the SDK's login page and its privacy dialog, the same dialog class tracked
        // by notifyPrivacyDialogActivity.
        return "com.mobile.auth.gatewayauth.LoginAuthActivity".equals(className)
                || "com.mobile.auth.gatewayauth.PrivacyDialogActivity".equals(className);
    }

    /**
     * 导航栏使用 navigation_bar_surface 颜色；图标随深浅色反色。
     */
    public static void applyLoginAuthSystemNavigationBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        boolean dark = isSystemDarkMode(activity);
        int navSurface = ContextCompat.getColor(activity, R.color.navigation_bar_surface);
        // Keeps the content laid out inside the system bars, so the bar color shows behind the bar
        // and not over content.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setNavigationBarColor(navSurface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the system may add a contrast scrim over the navigation bar;
            // turning that off keeps the resource color exact.
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insets != null) {
            // Light appearance means dark icons, used on a light surface; in dark mode the icons
            // become light.
            insets.setAppearanceLightNavigationBars(!dark);
        }
    }

    public static void applyGatewayAuthWebStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        boolean dark = isSystemDarkMode(activity);
        // Status and navigation bars share one color: dark gray in dark mode, otherwise the blue
        // used for the web page's title bar.
        int bar = dark ? Color.parseColor("#2C2C2E") : WEB_PROTOCOL_BLUE;
        int nav = dark ? Color.parseColor("#2C2C2E") : WEB_PROTOCOL_BLUE;
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setStatusBarColor(bar);
        window.setNavigationBarColor(nav);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insets != null) {
            // Both backgrounds are dark enough for light icons, so light-appearance mode is
            // switched off in both themes.
            insets.setAppearanceLightStatusBars(false);
            insets.setAppearanceLightNavigationBars(false);
        }
    }

    /**
     * 设置 SDK 密钥信息，需在预取号/取号前调用。
     * @param secretInfo 密钥，空白时视为未设置
     */
    public static void setSecretInfo(String secretInfo) {
        // Surrounding whitespace is trimmed before storing; null, empty or whitespace-only input
        // stores null, so later token calls reject with NOT_INIT.
        sSecretInfo = secretInfo != null && !secretInfo.trim().isEmpty() ? secretInfo.trim() : null;
    }

    /**
     * 预取号，加速唤起授权页（超时 10s）。
     */
    public static void getPreLoginToken(Activity activity, Promise promise) {
        // Any exception thrown while setting up is turned into a SDK_ERROR rejection, so the
        // promise is always settled on the synchronous path.
        try {
            if (activity == null) {
                promise.reject("ERROR", "无法获取 Activity");
                return;
            }
            if (sSecretInfo == null) {
                promise.reject("NOT_INIT", "请先调用 initAliyunAuth");
                return;
            }
            // The no-op listener only satisfies getInstance; the result of this call arrives
            // through the PreLoginResultListener below.
            TokenResultListener emptyListener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String ret) {}
                @Override
                public void onTokenFailed(String ret) {}
            };
            PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), emptyListener);
            if (helper == null) {
                promise.reject("ERROR", "PhoneNumberAuthHelper.getInstance 返回 null");
                return;
            }
            if (sSecretInfo != null) {
                helper.setAuthSDKInfo(sSecretInfo);
            }
            // The timeout is given in milliseconds, so 10000 means 10 s.
            helper.accelerateLoginPage(10000, new PreLoginResultListener() {
                @Override
                public void onTokenSuccess(String accelerateToken) {
                    // A null or empty token still resolves, with an empty string, so the caller
                    // can rely only on resolve meaning success.
                    final String token = accelerateToken != null && accelerateToken.length() > 0 ? accelerateToken : "";
                    if (activity != null) {
                        activity.runOnUiThread(() -> promise.resolve(token));
                    } else {
                        promise.resolve(token);
                    }
                }
                @Override
                public void onTokenFailed(String vendor, String errorMsg) {
                    Log.d(TAG, "[AliyunAuth] getPreLoginToken onTokenFailed code=" + vendor + " msg=" + errorMsg);
                    String msg = errorMsg != null ? errorMsg : "预取号失败";
                    // The vendor code, when present, is put in front of the message; for example
                    // vendor "A1" with message "busy" rejects with "A1 busy", and a null message
                    // falls back to the default text.
                    if (vendor != null && !vendor.isEmpty()) {
                        msg = vendor + " " + msg;
                    }
                    final String out = msg;
                    if (activity != null) {
                        activity.runOnUiThread(() -> promise.reject("PRE_FAILED", out));
                    } else {
                        promise.reject("PRE_FAILED", out);
                    }
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "getPreLoginToken error", e);
            promise.reject("SDK_ERROR", e.getMessage() != null ? e.getMessage() : "预取号失败");
        }
    }

    /**
     * 调用阿里云号码认证 SDK 拉起一键登录授权页，取号成功后通过 Promise 返回 token。
     */
    public static void getOneClickToken(Activity activity, String authToken, Promise promise) {
        // Failures before the listener is set, including getInstance returning null and
        // exceptions, reject the promise directly and do not clear sInFlightPromise.
        try {
            if (activity == null) {
                promise.reject("ERROR", "无法获取 Activity，请确保在应用前台时重试");
                return;
            }
            if (sSecretInfo == null) {
                promise.reject("NOT_INIT", "请先调用 initAliyunAuth 并传入 aliyunNumberAuthSecret 配置");
                return;
            }
            // The request is recorded before anything is shown, so a window-mode change during
            // setup can already find the pending promise.
            sInFlightAuthToken = authToken;
            sInFlightPromise = promise;
            try {
                // 先关闭上一次可能残留的授权页
                TokenResultListener dummyListener = new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String ret) {}

                    @Override
                    public void onTokenFailed(String ret) {}
                };
                // A throwaway no-op listener is used here so nothing reported while closing the
                // old page reaches the new promise; any error is ignored so the request continues.
                PhoneNumberAuthHelper dummyHelper =
                        PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), dummyListener);
                if (dummyHelper != null) {
                    dummyHelper.quitLoginPage();
                }
            } catch (Throwable ignored) {
            }
            // One flag per call; once either callback settles the promise, later callbacks for
            // this call only log and return.
            final AtomicBoolean promiseSettled = new AtomicBoolean(false);
            // 监听取号结果
            TokenResultListener listener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String ret) {
                    Log.d(TAG, "[AliyunAuth] onTokenSuccess raw length=" + (ret != null ? ret.length() : "null"));
                    if (promiseSettled.get()) {
                        Log.d(TAG, "[AliyunAuth] onTokenSuccess 已结算，忽略");
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(ret);
                        // 只在 code 为 600000 且带 token 时 resolve，其余视为中间态
                        String code = json.optString("code", json.optString("resultCode", ""));
                        String parsedToken = json.optString("token", json.optString("accessToken", ""));
                        // Any other combination, such as a success code with an empty token, is
                        // logged as an intermediate state and leaves the promise pending for a
                        // later callback.
                        if ("600000".equals(code) && parsedToken != null && !parsedToken.isEmpty()) {
                            Log.d(TAG, "[AliyunAuth] onTokenSuccess 600000 resolve(token)");
                            // The flag and the shared field are cleared before resolving, so a
                            // late failure or window-mode change cannot act on this promise again.
                            promiseSettled.set(true);
                            sInFlightPromise = null;
                            if (activity != null) {
                                activity.runOnUiThread(() -> promise.resolve(parsedToken));
                            } else {
                                promise.resolve(parsedToken);
                            }
                            return;
                        }
                        Log.d(TAG, "[AliyunAuth] onTokenSuccess 中间态 code=" + code + " 不结算，等待 600000");
                    } catch (Exception ex) {
                        // 非 JSON 时把返回内容当作 token 直接透传
                        Log.w(TAG, "[AliyunAuth] onTokenSuccess 解析异常，当作 token 透传", ex);
                        // compareAndSet makes the pass-through resolve happen at most once per
                        // call, even if several unparsable replies arrive.
                        if (!promiseSettled.compareAndSet(false, true)) {
                            return;
                        }
                        sInFlightPromise = null;
                        if (activity != null) {
                            activity.runOnUiThread(() -> promise.resolve(ret));
                        } else {
                            promise.resolve(ret);
                        }
                    }
                }

                @Override
                public void onTokenFailed(String ret) {
                    Log.d(TAG, "[AliyunAuth] onTokenFailed raw=" + ret);
                    // This check comes before the settled check, so failures during a window-mode
                    // reopen are dropped even for an unsettled promise.
                    if (sWindowModeReopening.get()) {
                        Log.d(TAG, "[AliyunAuth] onTokenFailed 因窗口变化重开，忽略");
                        return;
                    }
                    if (promiseSettled.get()) {
                        Log.d(TAG, "[AliyunAuth] onTokenFailed 已结算，忽略");
                        return;
                    }
                    boolean isUserSwitch = false;
                    if (ret != null) {
                        // 用户切换登录方式或取消
                        if (ret.contains("600011") || ret.contains("切换") || ret.contains("其他方式") || ret.contains("取消")) {
                            isUserSwitch = true;
                        }
                    }
                    String code = isUserSwitch ? "USER_SWITCH" : "TOKEN_FAILED";
                    String extra = "";
                    if (ret != null && !isUserSwitch) {
                        // Extra guidance is added only for TOKEN_FAILED; the 600017 or
                        // secret-parse case is tested before the 600015 or timeout case, so a
                        // reply matching both gets only the secret hint.
                        if (ret.contains("600017") || ret.contains("AppID Secret解析失败") || ret.contains("Secret解析失败")) {
                            extra = " 请检查：1) 控制台方案中的「密钥」是否完整复制到「配置文件」的 aliyunNumberAuthSecret，无多余空格或换行；2) 当前应用包名、签名是否与方案一致（Gradle signingReport 查看）。";
                        } else if (ret.contains("600015") || ret.contains("请求超时")) {
                            extra = " 请稍后重试或切换网络（建议使用移动数据）后重试。";
                        }
                    }
                    // The raw reply is kept in front of any hint; a null reply becomes the default
                    // failure text.
                    String msg = (ret != null ? ret : "取号失败") + extra;
                    promiseSettled.set(true);
                    sInFlightPromise = null;
                    if (activity != null) {
                        activity.runOnUiThread(() -> promise.reject(code, msg));
                    } else {
                        promise.reject(code, msg);
                    }
                }
            };

            // The active listener is attached here, so every callback for this request goes
            // through the settle logic above.
            PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), listener);
            if (helper == null) {
                promise.reject("ERROR", "PhoneNumberAuthHelper.getInstance 返回 null");
                return;
            }
            if (sSecretInfo != null) {
                helper.setAuthSDKInfo(sSecretInfo);
            }
            boolean darkMode = isSystemDarkMode(activity);

            float density = activity.getResources().getDisplayMetrics().density;
            int windowWidthPx;
            int windowHeightPx;
            // On Android 11 and later the current window bounds are used, which in split screen
            // reflect this window rather than the whole display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                windowWidthPx = bounds.width();
                windowHeightPx = bounds.height();
            } else {
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                windowWidthPx = size.x;
                windowHeightPx = size.y;
            }
            // Pixels are converted to dp and truncated; for example 1080 px at density 2.75 gives
            // 392 dp.
            int windowWidthDp = (int) (windowWidthPx / density);
            int windowHeightDp = (int) (windowHeightPx / density);

            // 多窗口或窗口较小时使用紧凑布局
            boolean inMultiWindow = activity.isInMultiWindowMode();
            Log.d(TAG, "authUI layout: inMultiWindow=" + inMultiWindow + " windowH=" + windowHeightDp + " windowW=" + windowWidthDp);
            // Compact mode applies in multi-window mode, below 560 dp of height, or below 360 dp
            // of width; any one of these is enough.
            boolean useCompactLayout = inMultiWindow || windowHeightDp < 560 || windowWidthDp < 360;

            int logoW = 72;
            int logoH = 72;
            if (useCompactLayout) {
                logoW = 44;
                logoH = 44;
            }
            int logBtnHeight = 44;
            int switchTextSize = 14;
            int privacyMarginDp = 32;
            int privacyTextSize = 14;
            if (useCompactLayout) {
                logBtnHeight = 40;
                switchTextSize = 12;
                privacyMarginDp = 20;
                privacyTextSize = 12;
            }
            int privacyContentVerticalMarginDp = useCompactLayout ? 3 : 10;
            int privacyContentHorizontalMarginDp = useCompactLayout ? 16 : 32;

            // 隐私弹窗尺寸：宽为窗口的 85%，高不超过窗口高度减 32dp
            int alertWidthDp = (int) (windowWidthDp * 0.85f);
            // The floor of 80 dp keeps the cap positive in very short windows.
            int alertMaxHeightDp = Math.max(80, windowHeightDp - 32);
            int alertPreferredHeightDp = useCompactLayout
                    ? Math.max(200, Math.round(windowHeightDp * 0.42f))
                    : Math.max(100, Math.round(windowHeightDp * 0.25f));
            // Example: in normal mode an 800 dp tall window gives min(768, max(100, 200)) = 200
            // dp; in compact mode a 500 dp window gives min(468, max(200, 210)) = 210 dp.
            int alertHeightDp = Math.min(alertMaxHeightDp, alertPreferredHeightDp);

            int navBgColor = darkMode ? Color.parseColor("#1E1E1E") : Color.WHITE;

            // The page's own nav bar is hidden and the status bar is transparent, while the
            // protocol web page gets a colored title bar with white text that follows dark mode.
            AuthUIConfig.Builder uiBuilder = new AuthUIConfig.Builder()
                .setNavHidden(true)
                .setStatusBarHidden(false)
                .setStatusBarColor(Color.TRANSPARENT)
                .setNavColor(navBgColor)
                // 协议 WebView：蓝标题栏时文字/返回用白
                .setWebViewStatusBarColor(darkMode ? Color.parseColor("#2C2C2E") : WEB_PROTOCOL_BLUE)
                .setWebNavColor(darkMode ? Color.parseColor("#2C2C2E") : WEB_PROTOCOL_BLUE)
                .setWebNavTextColor(Color.WHITE)
                .setWebNavTextSizeDp(16)
                .setSwitchAccHidden(false)
                .setSwitchAccText("短信验证码登录")
                .setSwitchAccTextColor(WEB_PROTOCOL_BLUE)
                .setSwitchAccTextSizeDp(switchTextSize)
                .setPrivacyBefore("我已经阅读并同意")
                .setPrivacyEnd("")
                .setAppPrivacyOne("《服务条款》", "https://www.app.example/terms.html")
                .setAppPrivacyTwo("《隐私策略》", "https://www.app.example/privacy.html")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyColor(darkMode ? Color.parseColor("#98989D") : Color.parseColor("#666666"), WEB_PROTOCOL_BLUE)
                .setPrivacyConectTexts(new String[] {",", "和"})
                // 运营商协议排在最后
                .setPrivacyOperatorIndex(2)
                .setPrivacyMargin(privacyMarginDp)
                .setCheckBoxWidth(16)
                .setCheckBoxHeight(16)
                .setLogoImgPath("yemian_logo_n")
                .setLogoWidth(logoW)
                .setLogoHeight(logoH)
                .setLogBtnToastHidden(true)
                .setLogBtnHeight(logBtnHeight)
                .setSloganHidden(false)
                .setSloganText("YunPhone")
                .setSloganTextSizeDp(useCompactLayout ? 16 : 20)
                .setSloganTextColor(WEB_PROTOCOL_BLUE)
                // 未勾选协议时点登录弹出隐私弹窗，同意后自动登录
                .setPrivacyAlertIsNeedShow(true)
                .setPrivacyAlertIsNeedAutoLogin(true)
                .setPrivacyAlertAlignment(Gravity.CENTER)
                .setPrivacyAlertBackgroundColor(darkMode ? Color.parseColor("#2C2C2E") : Color.WHITE)
                .setPrivacyAlertCornerRadiusArray(new int[] {6, 6, 6, 6})
                .setPrivacyAlertContentVerticalMargin(privacyContentVerticalMarginDp)
                .setPrivacyAlertContentHorizontalMargin(privacyContentHorizontalMarginDp)
                .setPrivacyAlertContentMarginTop(3)
                .setPrivacyAlertContentMarginBottom(3)
                .setPrivacyAlertContentTextSize(privacyTextSize)
                .setPrivacyAlertContentAlignment(Gravity.LEFT)
                .setPrivacyAlertContentColor(WEB_PROTOCOL_BLUE)
                .setPrivacyAlertContentBaseColor(darkMode ? Color.parseColor("#EBEBF0") : Color.parseColor("#333333"))
                .setPrivacyAlertTitleTextSize(16)
                .setPrivacyAlertTitleColor(darkMode ? Color.parseColor("#EBEBF0") : Color.parseColor("#333333"))
                .setPrivacyAlertMaskAlpha(darkMode ? 0.6f : 0.4f)
                .setPrivacyAlertWidth(alertWidthDp)
                .setPrivacyAlertHeight(alertHeightDp)
                .setPrivacyAlertBtnTextColor(Color.WHITE)
                .setPrivacyAlertBtnBackgroundImgDrawable(createBlueButtonDrawable())
                .setPrivacyAlertBtnTextSize(16)
                .setPrivacyAlertBtnHeigth(42)
                .setPrivacyAlertBtnWidth(120)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // In compact mode the page is sized to the whole window and each element is positioned
            // explicitly instead of using the SDK's default layout.
            if (useCompactLayout) {
                float hf = windowHeightDp;
                // 各控件纵向偏移：不小于上一控件下沿加间距，也不小于窗口高度的固定比例
                int logoOffsetY = 0;
                int sloganOffsetY = logoH + 4;
                // Example for a 500 dp tall window with a 44 dp logo: slogan 48, number field
                // max(78, 110) = 110, button max(164, 180) = 180, switch max(228, 250) = 250,
                // privacy max(286, 310) = 310.
                int numFieldOffsetY = Math.max(sloganOffsetY + 20 + 10, Math.round(hf * 0.22f));
                int logBtnOffsetY = Math.max(numFieldOffsetY + 44 + 10, Math.round(hf * 0.36f));
                int switchOffsetY = Math.max(logBtnOffsetY + logBtnHeight + 8, Math.round(hf * 0.5f));
                int privacyOffsetY = Math.max(switchOffsetY + 28 + 8, Math.round(hf * 0.62f));
                uiBuilder = uiBuilder
                    .setDialogWidth(windowWidthDp)
                    .setDialogHeight(windowHeightDp)
                    .setLogoOffsetY(logoOffsetY)
                    .setSloganOffsetY(sloganOffsetY)
                    .setNumFieldOffsetY(numFieldOffsetY)
                    .setLogBtnOffsetY(logBtnOffsetY)
                    .setSwitchOffsetY(switchOffsetY)
                    .setPrivacyOffsetY(privacyOffsetY);
                Log.d(TAG, "compact offsetY h=" + windowHeightDp + " logo=" + logoOffsetY + " slogan=" + sloganOffsetY + " num=" + numFieldOffsetY + " btn=" + logBtnOffsetY + " switch=" + switchOffsetY + " privacy=" + privacyOffsetY);
            }
            // The config is built from the builder returned by the compact branch when it ran, so
            // its dialog size and offsets are included.
            AuthUIConfig config = uiBuilder.create();

            helper.setAuthUIConfig(config);
            // Stored before the page is requested, so dismissAuthPage and onWindowModeChanged can
            // close a page that is still opening.
            sLastHelper = helper;
            // The timeout is given in milliseconds, so 5000 means 5 s; the result arrives later
            // through the listener, not from this call.
            helper.getLoginToken(activity.getApplicationContext(), 5000);
        } catch (Throwable e) {
            Log.e(TAG, "getOneClickToken error", e);
            promise.reject("SDK_ERROR", e.getMessage() != null ? e.getMessage() : "SDK 调用异常");
        }
    }

    /** 关闭授权页（退出一键登录） */
    public static void dismissAuthPage(Activity activity) {
        // With a null activity nothing is posted, so the page stays open.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                if (sLastHelper != null) {
                    // Runs on the UI thread; the helper is cleared after closing, so a later
                    // window-mode change does not try to close it again.
                    sLastHelper.quitLoginPage();
                    sLastHelper = null;
                }
            } catch (Throwable e) {
                Log.w(TAG, "dismissAuthPage error", e);
            }
        });
    }

    /** 仅关闭授权页，不弹出失败提示。 */
    public static void dismissAuthPageAndShowFailureAlert(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // Does the same as dismissAuthPage: it closes the stored helper's page on the UI
                // thread and clears the reference, and nothing else is shown.
                if (sLastHelper != null) {
                    sLastHelper.quitLoginPage();
                    sLastHelper = null;
                }
            } catch (Throwable e) {
                Log.w(TAG, "dismissAuthPageAndShowFailureAlert error", e);
            }
        });
    }

}
