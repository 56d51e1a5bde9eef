/* Stand-in for the vendor call kit's ServerCallBack: progress of a reported call. */
package com.voip.service;

public interface ServerCallBack {
  void onServerConnecting();

  void onServerReady();

  void onServerFail();
}
