/*
 * Stand-in for the carrier gateway sign-in SDK's page configuration (a sign-in service, not
 * rebuilt): the builder takes each setting the app calls and keeps none; the stand-in login page
 * is plain and uses no setting.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

public class AuthUIConfig {
  public static class Builder {
    public Builder setCheckBoxHeight(int value) {
      return this;
    }

    public Builder setCheckBoxWidth(int value) {
      return this;
    }

    public Builder setDialogHeight(int value) {
      return this;
    }

    public Builder setDialogWidth(int value) {
      return this;
    }

    public Builder setLogBtnHeight(int value) {
      return this;
    }

    public Builder setLogBtnOffsetY(int value) {
      return this;
    }

    public Builder setLogoHeight(int value) {
      return this;
    }

    public Builder setLogoOffsetY(int value) {
      return this;
    }

    public Builder setLogoWidth(int value) {
      return this;
    }

    public Builder setNavColor(int value) {
      return this;
    }

    public Builder setNumFieldOffsetY(int value) {
      return this;
    }

    public Builder setPrivacyAlertAlignment(int value) {
      return this;
    }

    public Builder setPrivacyAlertBackgroundColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnHeigth(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnTextColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnTextSize(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnWidth(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentAlignment(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentBaseColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentHorizontalMargin(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentMarginBottom(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentMarginTop(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentTextSize(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentVerticalMargin(int value) {
      return this;
    }

    public Builder setPrivacyAlertHeight(int value) {
      return this;
    }

    public Builder setPrivacyAlertTitleColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertTitleTextSize(int value) {
      return this;
    }

    public Builder setPrivacyAlertWidth(int value) {
      return this;
    }

    public Builder setPrivacyMargin(int value) {
      return this;
    }

    public Builder setPrivacyOffsetY(int value) {
      return this;
    }

    public Builder setPrivacyOperatorIndex(int value) {
      return this;
    }

    public Builder setScreenOrientation(int value) {
      return this;
    }

    public Builder setSloganOffsetY(int value) {
      return this;
    }

    public Builder setSloganTextColor(int value) {
      return this;
    }

    public Builder setSloganTextSizeDp(int value) {
      return this;
    }

    public Builder setStatusBarColor(int value) {
      return this;
    }

    public Builder setSwitchAccTextColor(int value) {
      return this;
    }

    public Builder setSwitchAccTextSizeDp(int value) {
      return this;
    }

    public Builder setSwitchOffsetY(int value) {
      return this;
    }

    public Builder setWebNavColor(int value) {
      return this;
    }

    public Builder setWebNavTextColor(int value) {
      return this;
    }

    public Builder setWebNavTextSizeDp(int value) {
      return this;
    }

    public Builder setWebViewStatusBarColor(int value) {
      return this;
    }

    public Builder setLogBtnToastHidden(boolean value) {
      return this;
    }

    public Builder setNavHidden(boolean value) {
      return this;
    }

    public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
      return this;
    }

    public Builder setPrivacyAlertIsNeedShow(boolean value) {
      return this;
    }

    public Builder setSloganHidden(boolean value) {
      return this;
    }

    public Builder setStatusBarHidden(boolean value) {
      return this;
    }

    public Builder setSwitchAccHidden(boolean value) {
      return this;
    }

    public Builder setLogoImgPath(String value) {
      return this;
    }

    public Builder setPrivacyBefore(String value) {
      return this;
    }

    public Builder setPrivacyEnd(String value) {
      return this;
    }

    public Builder setSloganText(String value) {
      return this;
    }

    public Builder setSwitchAccText(String value) {
      return this;
    }

    public Builder setVendorPrivacyPrefix(String value) {
      return this;
    }

    public Builder setVendorPrivacySuffix(String value) {
      return this;
    }

    public Builder setAppPrivacyOne(String name, String url) {
      return this;
    }

    public Builder setAppPrivacyTwo(String name, String url) {
      return this;
    }

    public Builder setAppPrivacyColor(int baseColor, int linkColor) {
      return this;
    }

    public Builder setPrivacyAlertMaskAlpha(float value) {
      return this;
    }

    public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
      return this;
    }

    public Builder setPrivacyConectTexts(String[] value) {
      return this;
    }

    public Builder setPrivacyAlertBtnBackgroundImgDrawable(Drawable value) {
      return this;
    }

    /**
     * Each call returns a new, empty config that carries nothing from the setters above, whereas
     * the SDK's built config carries the values that shape its login page and privacy dialog.
     */
    public AuthUIConfig create() {
      return new AuthUIConfig();
    }
  }
}
