/*
 * Stand-in for HeytapPushManager of the OPPO (HeyTap) push SDK. Push and call kit are served by the
 * phone's system push service, which only OPPO-family devices carry: here that is read off the
 * device's manufacturer.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

public class HeytapPushManager {
  public static boolean isSupportPush(Context context) {
    String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    return m.contains("oppo") || m.contains("oneplus") || m.contains("realme");
  }

  public static boolean isSupportCallkit(Context context) {
    return isSupportPush(context);
  }
}
