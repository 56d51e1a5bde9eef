/* Stand-in for the carrier gateway sign-in SDK's token callback (a sign-in service, not rebuilt). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
