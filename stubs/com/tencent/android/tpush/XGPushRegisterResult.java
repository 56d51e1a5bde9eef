/* Stand-in for Tencent push's XGPushRegisterResult: the token of a registration. */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
  String token;

  public String getToken() {
    return token;
  }
}
