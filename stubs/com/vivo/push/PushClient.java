/*
 * Stand-in for the vivo push SDK's PushClient. Push (and its VoIP channel) is served by the phone's
 * system push service, which only vivo devices carry: here that is read off the manufacturer.
 */
package com.vivo.push;

import android.content.Context;
import android.os.Build;

public class PushClient {
  private static PushClient instance;

  private PushClient() {}

  public static synchronized PushClient getInstance(Context context) {
    if (instance == null) {
      instance = new PushClient();
    }
    return instance;
  }

  public boolean isSupport() {
    String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    return m.contains("vivo") || m.contains("iqoo");
  }

  public boolean isPushSupport(int feature) {
    return isSupport();
  }
}
