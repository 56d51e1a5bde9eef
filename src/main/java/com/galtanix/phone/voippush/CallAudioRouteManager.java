/*
 * Translates audio routes between the string names used on the JavaScript side and the integer
 * codes of the vendor call UI, and builds the event map that describes a route change.
 */
package com.galtanix.phone.voippush;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * CallKit 厂商侧语音路由协议。
 * <p>
 * CallKit 路由码：
 * <ul>
 *   <li>1 — 听筒</li>
 *   <li>8 — 扬声器</li>
 *   <li>2 — 蓝牙</li>
 * </ul>
 */
public final class CallAudioRouteManager {

  private CallAudioRouteManager() {
  }

  public static WritableMap buildRoutePayload(
    String route,
    boolean fromVendor
  ) {
    WritableMap payload = Arguments.createMap();
    // A null route becomes an empty string, which gives speakerOn false. speakerOn is true only
    // for exactly "speaker".
    String normalized = route != null ? route : "";
    payload.putString("route", normalized);
    payload.putBoolean("speakerOn", "speaker".equals(normalized));
    payload.putBoolean("fromVendor", fromVendor);
    return payload;
  }

  /** JS 路由名 → CallKit 路由码。 */
  public static int callKitRouteFromName(String route) {
    if ("speaker".equals(route)) return 8;
    if ("bluetooth".equals(route) || "ble".equals(route)) return 2;
    // earpiece 以及任何未识别的路由，统一回听筒(1)
    return 1;
  }

  /** 声明音频路由支持：扬声器(8) + 听筒(1)，可选蓝牙(2)。 */
  public static int buildSupportMask(boolean exposeBluetooth) {
    if (exposeBluetooth) return 8 | 2 | 1; // 11
    return 8 | 1;                          // 9
  }

  /** CallKit 路由码 → JS 路由名。 */
  public static String routeNameFromCallKit(int route) {
    if (route == 8) return "speaker";
    if (route == 2) return "bluetooth";
    // Three codes collapse to earpiece, so 5 or 4 maps back to 1 through callKitRouteFromName. Any
    // other code returns null, which OppoCallKitCallback treats as no event.
    if (route == 1 || route == 5 || route == 4) return "earpiece";
    return null;
  }
}
