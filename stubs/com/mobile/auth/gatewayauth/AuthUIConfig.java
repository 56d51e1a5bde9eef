/*
 * Stand-in for the carrier gateway sign-in SDK's page configuration (a sign-in service, not
 * rebuilt): the builder keeps each setting by name; the stand-in login page reads the slogan.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
  final Map<String, Object> values;

  AuthUIConfig(Map<String, Object> values) {
    this.values = values;
  }

  public static class Builder {
    private final Map<String, Object> values = new HashMap<>();

    private Builder put(String name, Object value) {
      values.put(name, value);
      return this;
    }

    public Builder setCheckBoxHeight(int value) {
      return put("CheckBoxHeight", value);
    }

    public Builder setCheckBoxWidth(int value) {
      return put("CheckBoxWidth", value);
    }

    public Builder setDialogHeight(int value) {
      return put("DialogHeight", value);
    }

    public Builder setDialogWidth(int value) {
      return put("DialogWidth", value);
    }

    public Builder setLogBtnHeight(int value) {
      return put("LogBtnHeight", value);
    }

    public Builder setLogBtnOffsetY(int value) {
      return put("LogBtnOffsetY", value);
    }

    public Builder setLogoHeight(int value) {
      return put("LogoHeight", value);
    }

    public Builder setLogoOffsetY(int value) {
      return put("LogoOffsetY", value);
    }

    public Builder setLogoWidth(int value) {
      return put("LogoWidth", value);
    }

    public Builder setNavColor(int value) {
      return put("NavColor", value);
    }

    public Builder setNumFieldOffsetY(int value) {
      return put("NumFieldOffsetY", value);
    }

    public Builder setPrivacyAlertAlignment(int value) {
      return put("PrivacyAlertAlignment", value);
    }

    public Builder setPrivacyAlertBackgroundColor(int value) {
      return put("PrivacyAlertBackgroundColor", value);
    }

    public Builder setPrivacyAlertBtnHeigth(int value) {
      return put("PrivacyAlertBtnHeigth", value);
    }

    public Builder setPrivacyAlertBtnTextColor(int value) {
      return put("PrivacyAlertBtnTextColor", value);
    }

    public Builder setPrivacyAlertBtnTextSize(int value) {
      return put("PrivacyAlertBtnTextSize", value);
    }

    public Builder setPrivacyAlertBtnWidth(int value) {
      return put("PrivacyAlertBtnWidth", value);
    }

    public Builder setPrivacyAlertContentAlignment(int value) {
      return put("PrivacyAlertContentAlignment", value);
    }

    public Builder setPrivacyAlertContentBaseColor(int value) {
      return put("PrivacyAlertContentBaseColor", value);
    }

    public Builder setPrivacyAlertContentColor(int value) {
      return put("PrivacyAlertContentColor", value);
    }

    public Builder setPrivacyAlertContentHorizontalMargin(int value) {
      return put("PrivacyAlertContentHorizontalMargin", value);
    }

    public Builder setPrivacyAlertContentMarginBottom(int value) {
      return put("PrivacyAlertContentMarginBottom", value);
    }

    public Builder setPrivacyAlertContentMarginTop(int value) {
      return put("PrivacyAlertContentMarginTop", value);
    }

    public Builder setPrivacyAlertContentTextSize(int value) {
      return put("PrivacyAlertContentTextSize", value);
    }

    public Builder setPrivacyAlertContentVerticalMargin(int value) {
      return put("PrivacyAlertContentVerticalMargin", value);
    }

    public Builder setPrivacyAlertHeight(int value) {
      return put("PrivacyAlertHeight", value);
    }

    public Builder setPrivacyAlertTitleColor(int value) {
      return put("PrivacyAlertTitleColor", value);
    }

    public Builder setPrivacyAlertTitleTextSize(int value) {
      return put("PrivacyAlertTitleTextSize", value);
    }

    public Builder setPrivacyAlertWidth(int value) {
      return put("PrivacyAlertWidth", value);
    }

    public Builder setPrivacyMargin(int value) {
      return put("PrivacyMargin", value);
    }

    public Builder setPrivacyOffsetY(int value) {
      return put("PrivacyOffsetY", value);
    }

    public Builder setPrivacyOperatorIndex(int value) {
      return put("PrivacyOperatorIndex", value);
    }

    public Builder setScreenOrientation(int value) {
      return put("ScreenOrientation", value);
    }

    public Builder setSloganOffsetY(int value) {
      return put("SloganOffsetY", value);
    }

    public Builder setSloganTextColor(int value) {
      return put("SloganTextColor", value);
    }

    public Builder setSloganTextSizeDp(int value) {
      return put("SloganTextSizeDp", value);
    }

    public Builder setStatusBarColor(int value) {
      return put("StatusBarColor", value);
    }

    public Builder setSwitchAccTextColor(int value) {
      return put("SwitchAccTextColor", value);
    }

    public Builder setSwitchAccTextSizeDp(int value) {
      return put("SwitchAccTextSizeDp", value);
    }

    public Builder setSwitchOffsetY(int value) {
      return put("SwitchOffsetY", value);
    }

    public Builder setWebNavColor(int value) {
      return put("WebNavColor", value);
    }

    public Builder setWebNavTextColor(int value) {
      return put("WebNavTextColor", value);
    }

    public Builder setWebNavTextSizeDp(int value) {
      return put("WebNavTextSizeDp", value);
    }

    public Builder setWebViewStatusBarColor(int value) {
      return put("WebViewStatusBarColor", value);
    }

    public Builder setLogBtnToastHidden(boolean value) {
      return put("LogBtnToastHidden", value);
    }

    public Builder setNavHidden(boolean value) {
      return put("NavHidden", value);
    }

    public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
      return put("PrivacyAlertIsNeedAutoLogin", value);
    }

    public Builder setPrivacyAlertIsNeedShow(boolean value) {
      return put("PrivacyAlertIsNeedShow", value);
    }

    public Builder setSloganHidden(boolean value) {
      return put("SloganHidden", value);
    }

    public Builder setStatusBarHidden(boolean value) {
      return put("StatusBarHidden", value);
    }

    public Builder setSwitchAccHidden(boolean value) {
      return put("SwitchAccHidden", value);
    }

    public Builder setLogoImgPath(String value) {
      return put("LogoImgPath", value);
    }

    public Builder setPrivacyBefore(String value) {
      return put("PrivacyBefore", value);
    }

    public Builder setPrivacyEnd(String value) {
      return put("PrivacyEnd", value);
    }

    public Builder setSloganText(String value) {
      return put("SloganText", value);
    }

    public Builder setSwitchAccText(String value) {
      return put("SwitchAccText", value);
    }

    public Builder setVendorPrivacyPrefix(String value) {
      return put("VendorPrivacyPrefix", value);
    }

    public Builder setVendorPrivacySuffix(String value) {
      return put("VendorPrivacySuffix", value);
    }

    public Builder setAppPrivacyOne(String name, String url) {
      return put("AppPrivacyOne", name + " " + url);
    }

    public Builder setAppPrivacyTwo(String name, String url) {
      return put("AppPrivacyTwo", name + " " + url);
    }

    public Builder setAppPrivacyColor(int baseColor, int linkColor) {
      return put("AppPrivacyColor", new int[] {baseColor, linkColor});
    }

    public Builder setPrivacyAlertMaskAlpha(float value) {
      return put("PrivacyAlertMaskAlpha", value);
    }

    public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
      return put("PrivacyAlertCornerRadiusArray", value);
    }

    public Builder setPrivacyConectTexts(String[] value) {
      return put("PrivacyConectTexts", value);
    }

    public Builder setPrivacyAlertBtnBackgroundImgDrawable(Drawable value) {
      return put("PrivacyAlertBtnBackgroundImgDrawable", value);
    }

    public AuthUIConfig create() {
      return new AuthUIConfig(new HashMap<>(values));
    }
  }
}
