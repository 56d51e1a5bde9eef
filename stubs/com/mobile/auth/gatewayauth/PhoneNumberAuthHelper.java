/*
 * Stand-in for the carrier gateway sign-in SDK (a sign-in service, not rebuilt). One helper per
 * process; each getInstance hands it the caller's listener. Without the secret info every call is
 * refused (600017). Pre-login hands back a token made locally; getLoginToken opens the stand-in
 * login page (LoginAuthActivity), reports 600001, and the page's button reports 600000 with a
 * token made locally, its back key 700000 (cancelled).
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PhoneNumberAuthHelper {
  private static PhoneNumberAuthHelper instance;

  private TokenResultListener listener;
  private String secretInfo;
  private Activity loginPage;

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) {
      instance = new PhoneNumberAuthHelper();
    }
    instance.listener = listener;
    return instance;
  }

  static synchronized PhoneNumberAuthHelper current() {
    return instance;
  }

  public void setAuthSDKInfo(String secretInfo) {
    this.secretInfo = secretInfo;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
  }

  public void accelerateLoginPage(int timeoutMs, PreLoginResultListener preLoginListener) {
    if (secretInfo == null || secretInfo.isEmpty()) {
      preLoginListener.onTokenFailed("", "600017 AppID Secret解析失败");
      return;
    }
    preLoginListener.onTokenSuccess(UUID.randomUUID().toString());
  }

  public void getLoginToken(Context context, int timeoutMs) {
    if (secretInfo == null || secretInfo.isEmpty()) {
      listener.onTokenFailed(result("600017", "AppID Secret解析失败", null));
      return;
    }
    context.startActivity(new Intent(context, LoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    listener.onTokenSuccess(result("600001", "唤起授权页成功", null));
  }

  public void quitLoginPage() {
    if (loginPage != null) {
      loginPage.finish();
      loginPage = null;
    }
  }

  void onPageShown(Activity page) {
    loginPage = page;
  }

  void onLoginClicked() {
    listener.onTokenSuccess(result("600000", "获取token成功", UUID.randomUUID().toString()));
  }

  void onPageCancelled() {
    loginPage = null;
    listener.onTokenFailed(result("700000", "用户取消登录", null));
  }

  private static String result(String code, String msg, String token) {
    try {
      JSONObject json = new JSONObject().put("code", code).put("msg", msg);
      if (token != null) {
        json.put("token", token);
      }
      return json.toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
