/*
 * Stand-in for the carrier gateway sign-in SDK's login page (a sign-in service, not rebuilt): a
 * plain screen with one login button; the back key cancels.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class LoginAuthActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Button login = new Button(this);
    login.setText("本机号码一键登录");
    login.setOnClickListener(v -> {
      PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.current();
      if (helper != null) {
        helper.onLoginClicked();
      }
    });
    setContentView(login);
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.current();
    if (helper != null) {
      helper.onPageShown(this);
    }
  }

  @Override
  public void onBackPressed() {
    PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.current();
    if (helper != null) {
      helper.onPageCancelled();
    }
    finish();
  }
}
