/*
 * Stand-in for Tencent push's XGPushConfig: settings kept in the app's preferences. The vendor
 * channel token and type are those registration made on a vendor device, or null.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
  static final String PREFS = "tpush_stand_in";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void setMiPushAppId(Context context, String appId) {
    prefs(context).edit().putString("mipush_app_id", appId).apply();
  }

  public static void setMiPushAppKey(Context context, String appKey) {
    prefs(context).edit().putString("mipush_app_key", appKey).apply();
  }

  public static void enableOtherPush(Context context, boolean enable) {
    prefs(context).edit().putBoolean("other_push", enable).apply();
  }

  public static String getOtherPushToken(Context context) {
    return prefs(context).getBoolean("other_push", false)
        ? prefs(context).getString("other_push_token", null) : null;
  }

  public static String getOtherPushType(Context context) {
    return prefs(context).getBoolean("other_push", false)
        ? prefs(context).getString("other_push_type", null) : null;
  }
}
