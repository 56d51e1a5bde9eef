/*
 * Keeps two pieces of native state in a private SharedPreferences file so incoming-call handling
 * can work before JS starts: the account domain, mirrored from MMKV, and the payload of the latest
 * ringing call with its write time. Every writer uses commit, so the write finishes synchronously
 * before returning. The stored ring is read back only while its callstatus is "ring". It fills
 * missing caller details into a matching hangup and is removed by clearActiveRing.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * 原生 SharedPreferences：Domain 镜像 + 最近一通来电 payload（冷启动零 JS 接听）。
 */
public final class VoipColdStartPrefs {
  private static final String TAG = "Voip.ColdStartPrefs";
  private static final String PREFS = "yunphone_voip_lookup";
  private static final String KEY_DOMAIN = "yunphone_domain";
  private static final String KEY_ACTIVE_RING_JSON = "active_ring_json";
  private static final String KEY_ACTIVE_RING_TS = "active_ring_ts";

  private VoipColdStartPrefs() {}

  /**
   * Always goes through the application context, so callers may pass any Context.
   */
  private static SharedPreferences sp(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void writeDomain(Context context, String domain) {
    if (context == null) {
      return;
    }
    // A null domain is stored as an empty string, which readDomain turns back into null.
    String value = domain == null ? "" : domain.trim();
    boolean ok = sp(context).edit().putString(KEY_DOMAIN, value).commit();
    Log.d(TAG, "writeDomain len=" + value.length() + " commit=" + ok);
  }

  public static String readDomain(Context context) {
    if (context == null) {
      return null;
    }
    String value = sp(context).getString(KEY_DOMAIN, "");
    // Whitespace-only values also read as null; otherwise the trimmed value is returned.
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  public static void writeActiveRing(Context context, JSONObject payload, String pushSource, String vendorCallUuid) {
    if (context == null || payload == null) {
      return;
    }
    try {
      // Re-parses the serialized payload so the fields added below do not change the caller's
      // object.
      JSONObject copy = new JSONObject(payload.toString());
      // Each field is added only when missing, so values already inside the payload win over the
      // arguments.
      if (pushSource != null && !pushSource.isEmpty() && !copy.has("pushSource")) {
        copy.put("pushSource", pushSource);
      }
      if (vendorCallUuid != null && !vendorCallUuid.isEmpty() && !copy.has("vendorCallUuid")) {
        copy.put("vendorCallUuid", vendorCallUuid);
      }
      if (!copy.has("timestamp")) {
        // timestamp is stored as a string of epoch milliseconds, while KEY_ACTIVE_RING_TS holds
        // the write time as a long.
        copy.put("timestamp", String.valueOf(System.currentTimeMillis()));
      }
      boolean ok = sp(context).edit()
          .putString(KEY_ACTIVE_RING_JSON, copy.toString())
          .putLong(KEY_ACTIVE_RING_TS, System.currentTimeMillis())
          .commit();
      Log.i(TAG, "writeActiveRing uuid=" + copy.optString("channel_uuid", "") + " commit=" + ok);
    } catch (Exception e) {
      Log.w(TAG, "writeActiveRing failed", e);
    }
  }

  public static JSONObject readActiveRingPayload(Context context) {
    if (context == null) {
      return null;
    }
    try {
      String raw = sp(context).getString(KEY_ACTIVE_RING_JSON, "");
      if (raw == null || raw.trim().isEmpty()) {
        return null;
      }
      JSONObject payload = new JSONObject(raw.trim());
      // A stored payload whose callstatus is anything other than "ring", for example "hangup",
      // reads as absent.
      if (!"ring".equals(payload.optString("callstatus", ""))) {
        return null;
      }
      return payload;
    } catch (Exception e) {
      Log.w(TAG, "readActiveRingPayload failed", e);
      return null;
    }
  }

  public static void clearActiveRing(Context context) {
    if (context == null) {
      return;
    }
    sp(context).edit()
        .remove(KEY_ACTIVE_RING_JSON)
        .remove(KEY_ACTIVE_RING_TS)
        .commit();
    Log.d(TAG, "clearActiveRing");
  }

  /**
   * hangup 缺主叫号码时，从最近一通 ring 补全。
   */
  public static void mergeActiveRingMetaIntoHangup(Context context, JSONObject hangupPayload, String vendorCallUuid) {
    if (context == null || hangupPayload == null || vendorCallUuid == null || vendorCallUuid.isEmpty()) {
      return;
    }
    try {
      JSONObject ring = readActiveRingPayload(context);
      if (ring == null) {
        return;
      }
      String ringUuid = ring.optString("channel_uuid", "").trim();
      // An empty ring channel_uuid matches any call; otherwise the uuids must be equal ignoring
      // case, so ring uuid "ABC" matches hangup uuid "abc".
      if (!ringUuid.isEmpty() && !vendorCallUuid.equalsIgnoreCase(ringUuid)) {
        return;
      }
      // Only an empty caller number is filled in, while a non-empty native_resolved_name from the
      // ring overwrites whatever the hangup holds.
      if (hangupPayload.optString("caller_id_number", "").trim().isEmpty()) {
        hangupPayload.put("caller_id_number", ring.optString("caller_id_number", ""));
      }
      String nativeName = ring.optString("native_resolved_name", "").trim();
      if (!nativeName.isEmpty()) {
        hangupPayload.put("native_resolved_name", nativeName);
      }
    } catch (Exception e) {
      Log.w(TAG, "mergeActiveRingMetaIntoHangup failed", e);
    }
  }

  public static void mirrorDomainFromMmkvIfPresent(Context context) {
    if (context == null) {
      return;
    }
    // Reads the same key name from MMKV and copies it only when non-blank, so an empty MMKV value
    // never erases a stored domain.
    String domain = YunMmkvReader.readString(context.getApplicationContext(), KEY_DOMAIN);
    if (domain == null || domain.trim().isEmpty()) {
      Log.d(TAG, "mirrorFromMmkv skip (empty)");
      return;
    }
    writeDomain(context, domain);
  }
}
