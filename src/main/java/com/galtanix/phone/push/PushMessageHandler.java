/*
 * Handles call-related push payloads and the storage that goes with them.
 * handleIncomingMessageWithMeta unwraps the payload, wakes the screen, and stores a ring message
 * under "androidNewMessage" in the React Native AsyncStorage table. It then emits the payload map
 * to JS through PushServiceModule and, for sources other than "oppo_voip" and "vivo_voip", wakes
 * JS and brings the app forward. tryRouteVendorVoipMessage picks a vendor adapter for call
 * payloads. User actions from vendor call UI are appended to a JSON array under
 * "androidVendorVoipPendingAction", from which the newest accept within 120 s is read back.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.galtanix.phone.callforeground.IncomingRingJsWake;
import com.galtanix.phone.voippush.OppoVoipPushAdapter;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;
import com.galtanix.phone.voippush.VendorVoipPushCapability;
import com.galtanix.phone.voippush.VendorVoipPushRegistry;
import com.galtanix.phone.voippush.VivoVoipPushAdapter;
import com.galtanix.phone.voippush.VoipCapabilityHelper;
import com.galtanix.phone.voippush.VoipColdStartPrefs;
import com.galtanix.phone.voippush.VoipPushMessageNormalizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送消息处理类
 */
public class PushMessageHandler {
    private static final String LOG_TAG = "TPush.PushMessageHandler";
    /**
     * Name under which the params map is emitted to JS.
     */
    private static final String EVENT_NAME = "com.galtanix.phone.push";
    public static final String EVENT_TYPE_TEXT = "onTextMessage";
    public static final String EVENT_TYPE_NOTIFY = "onNotificationShowedResult";

    public static void handleIncomingMessage(Context context, String title, String summary, String content) {
        handleIncomingMessage(context, title, summary, content, EVENT_TYPE_TEXT);
    }

    /**
     * Passes null source and call UUID, which the emitted map turns into empty strings.
     */
    public static void handleIncomingMessage(Context context, String title, String summary, String content, String eventType) {
        handleIncomingMessageWithMeta(context, title, summary, content, eventType, null, null);
    }

    /**
     * @param pushSource      推送来源（如 oppo_voip / vivo_voip）
     * @param vendorCallUuid  厂商通话会话 UUID（OPPO/VIVO）
     */
    public static void handleIncomingMessageWithMeta(Context context,
                                                     String title,
                                                     String summary,
                                                     String content,
                                                     String eventType,
                                                     String pushSource,
                                                     String vendorCallUuid) {
        // The unwrapped content is used for the event, for storage and for both follow-up steps,
        // so a ring wrapped in intent_uri is seen by each of them.
        String normalizedContent = normalizeTpnsMessageContent(content);
        WritableMap params = Arguments.createMap();
        // Null inputs become "" (or onTextMessage for the type), so JS always gets all six keys;
        // title maps to eventId and summary to eventTitle.
        params.putString("eventType", eventType == null ? EVENT_TYPE_TEXT : eventType);
        params.putString("eventId", title == null ? "" : title);
        params.putString("eventTitle", summary == null ? "" : summary);
        params.putString("eventContent", normalizedContent == null ? "" : normalizedContent);
        params.putString("pushSource", pushSource == null ? "" : pushSource);
        params.putString("vendorCallUuid", vendorCallUuid == null ? "" : vendorCallUuid);
        //wake up screen
        wakeUpScreen(context);
        // 保存消息到本地
        saveMsgToStorage(normalizedContent, context, pushSource, vendorCallUuid);
        //push message
        PushServiceModule.tryEmitPushEvent(EVENT_NAME, params);
        // Both follow-up steps run after the event has been emitted and the ring stored, and each
        // re-parses the content itself.
        maybeJsWakeForCallStatus(context, normalizedContent, pushSource);
        tryColdStartRingFallback(context, normalizedContent, pushSource);

    }

    /**
     * 仅非厂商 VoIP 来源的推送补拉宿主 JS；oppo_voip / vivo_voip 来源跳过。
     */
    private static void maybeJsWakeForCallStatus(Context context, String content, String pushSource) {
        // Empty or missing content gives nothing to parse, so there is nothing to wake for.
        if (context == null || content == null || content.isEmpty()) {
            return;
        }
        // Vendor VoIP sources are skipped here.
        if (VoipPushMessageNormalizer.SOURCE_OPPO_VOIP.equals(pushSource)
                || VoipPushMessageNormalizer.SOURCE_VIVO_VOIP.equals(pushSource)) {
            return;
        }
        try {
            // Non-JSON content throws and is swallowed below, so such messages only reach the JS
            // event.
            JSONObject data = new JSONObject(content.trim());
            String status = data.optString("callstatus", "");
            String channelUuid = data.optString("channel_uuid", "");
            if ("ring".equals(status)) {
                // caller_id_number is preferred; if it is empty, "caller" is used, and if both are
                // absent the caller is "".
                String caller = data.optString("caller_id_number", "");
                if (caller.isEmpty()) {
                    caller = data.optString("caller", "");
                }
                IncomingRingJsWake.onRing(context, caller, channelUuid);
            } else if ("hangup".equals(status) || "hang_up".equals(status)) {
                // Both "hangup" and "hang_up" spellings end the ring wake.
                IncomingRingJsWake.onHangup(context, channelUuid);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 收到 ring 时写调试日志（UUID 脱敏）；非厂商 VoIP 来源时尝试拉起应用。
     */
    private static void tryColdStartRingFallback(Context context, String content, String pushSource) {
        if (context == null || content == null || content.isEmpty()) {
            return;
        }
        String status = "";
        String channelUuid = "";
        try {
            JSONObject data = new JSONObject(content.trim());
            status = data.optString("callstatus", "");
            channelUuid = data.optString("channel_uuid", "");
        } catch (Exception e) {
            // Unparseable content ends the method silently, before any log line is written.
            return;
        }
        if (!"ring".equals(status)) {
            return;
        }
        // The channel UUID is masked before it goes into the debug log text.
        String maskUuid = TpushMonitorDebugLog.maskChannelUuidForPayload(channelUuid);
        // A null or empty source is logged as "tpns/ws".
        String sourceTag =
                (pushSource != null && !pushSource.isEmpty()) ? pushSource : "tpns/ws";
        VendorVoipMonitorDebugLog.emit(context, "呼入监听", "info",
                "原生收到·ring·来源=" + sourceTag + "·话单=" + maskUuid
                        + "·" + PushServiceModule.describeIncomingHostSnapshot(context), null);
        // Vendor VoIP sources get a second log line and return without bringing the app forward.
        if (VoipPushMessageNormalizer.SOURCE_OPPO_VOIP.equals(pushSource)
                || VoipPushMessageNormalizer.SOURCE_VIVO_VOIP.equals(pushSource)) {
            VendorVoipMonitorDebugLog.emit(context, "呼入监听", "info",
                    "原生收到·ring·厂商VoIP系统UI已呈现·跳过拉起·来源=" + sourceTag
                            + "·话单=" + maskUuid, null);
            return;
        }
        // Only the remaining sources reach this call, which receives the unmasked channel UUID.
        PushServiceModule.tryBringAppForTpnsIncomingRing(context, channelUuid);
    }

    /**
     * 路由 OPPO / VIVO VoIP 推送到厂商 SDK 分支。
     */
    public static boolean tryRouteVendorVoipMessage(Context context, String payload, String pushSource) {
        // Returns false for blank input, non-call payloads, any error, or when no branch matches;
        // otherwise returns true or the chosen adapter's result.
        if (context == null || payload == null || payload.trim().isEmpty()) {
            return false;
        }
        try {
            // The payload is unwrapped first, so a ring carried inside intent_uri is routed too;
            // malformed JSON throws into the catch and yields false.
            JSONObject data = new JSONObject(normalizeTpnsMessageContent(payload));
            if (!VoipPushMessageNormalizer.isVoipCallPayload(data.toString())) {
                return false;
            }
            String channelUuid = data.optString("channel_uuid", "");
            // The caller's source is the default and is replaced only when the payload names a
            // vendor channel.
            String source = pushSource == null ? "" : pushSource;

            // push_channel is lowercased and matched by substring. For example, "VIVO_Push"
            // becomes "vivo_voip" when the vivo kit check passes, else "vivo_transmission"; an
            // "oppo" channel without callkit support falls back to "tpns".
            if (VoipPushMessageNormalizer.isVendorVoipChannel(data)) {
                String pushChannel = data.optString("push_channel", "").toLowerCase();
                if (pushChannel.contains("oppo")) {
                    source = VoipCapabilityHelper.isSupportOppoCallkit(context)
                            ? VoipPushMessageNormalizer.SOURCE_OPPO_VOIP
                            : VoipPushMessageNormalizer.SOURCE_TPNS;
                } else if (pushChannel.contains("vivo")) {
                    source = VoipCapabilityHelper.isSupportVivoVoipKit(context)
                            ? VoipPushMessageNormalizer.SOURCE_VIVO_VOIP
                            : VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION;
                }
            }

            // The registry adapter wins whenever it exists and either the source is a vendor VoIP
            // source or the adapter reports support for this device.
            VendorVoipPushCapability registryAdapter =
                    VendorVoipPushRegistry.getActiveAdapter(context);
            if (registryAdapter != null
                    && (VoipPushMessageNormalizer.SOURCE_OPPO_VOIP.equals(source)
                    || VoipPushMessageNormalizer.SOURCE_VIVO_VOIP.equals(source)
                    || registryAdapter.isSupported(context))) {
                return registryAdapter.handleIncomingMessage(context, data, channelUuid);
            }

            // A transmission message is handed off and always counts as handled.
            if (VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION.equals(source)) {
                VivoVoipPushAdapter.getInstance().handleTransmissionMessage(context, data);
                return true;
            }

            // Fallback branches use the singleton adapters, and only when the device check matches
            // the source.
            if (VoipCapabilityHelper.isOppoDevice()
                    && VoipPushMessageNormalizer.SOURCE_OPPO_VOIP.equals(source)) {
                OppoVoipPushAdapter adapter = OppoVoipPushAdapter.getInstance();
                return adapter.handleIncomingMessage(context, data, channelUuid);
            }

            if (VoipCapabilityHelper.isVivoDevice()
                    && (VoipPushMessageNormalizer.SOURCE_VIVO_VOIP.equals(source)
                    || VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION.equals(source))) {
                if (VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION.equals(source)) {
                    VivoVoipPushAdapter.getInstance().handleTransmissionMessage(context, data);
                    return true;
                }
                VivoVoipPushAdapter adapter = VivoVoipPushAdapter.getInstance();
                return adapter.handleIncomingMessage(context, data, channelUuid);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "tryRouteVendorVoipMessage failed", t);
        }
        return false;
    }

    /**
     * 消息体不含 callstatus 时，尝试从 intent_uri 的 content extra 中取出真正的消息体。
     */
    static String normalizeTpnsMessageContent(String content) {
        // Null becomes "", so callers never get null back.
        if (content == null) {
            return "";
        }
        String trimmed = content.trim();
        // Non-object text is returned unchanged, including its surrounding whitespace.
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) {
            return content;
        }
        try {
            JSONObject wrapper = new JSONObject(trimmed);
            // A payload that already carries callstatus is used as is, in trimmed form.
            if (wrapper.has("callstatus")) {
                return trimmed;
            }
            String intentUri = wrapper.optString("intent_uri", "");
            if (intentUri.isEmpty()) {
                return trimmed;
            }
            // intent_uri is parsed as an intent URI, and the real message body is read from its
            // "content" extra.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            String innerContent = intent.getStringExtra("content");
            if (innerContent == null || innerContent.trim().isEmpty()) {
                return trimmed;
            }
            String innerTrimmed = innerContent.trim();
            JSONObject inner = new JSONObject(innerTrimmed);
            // The inner body is adopted only if it has callstatus. For example, an inner {"a":1}
            // falls through, and the original untrimmed content is returned.
            if (inner.has("callstatus")) {
                return innerTrimmed;
            }
        } catch (Throwable t) {
            // A bad URI or bad JSON is logged, and the raw content is kept.
            Log.w(LOG_TAG, "normalizeTpnsMessageContent: keep raw", t);
        }
        return content;
    }

    /**
     * 尽早持久化 ring 消息，并写入冷启动的活动来电记录。
     */
    public static void persistRingPayloadEarly(Context context, JSONObject payload, String pushSource,
                                               String vendorCallUuid) {
        if (context == null || payload == null) {
            return;
        }
        try {
            // Only ring payloads are persisted here.
            if (!"ring".equals(payload.optString("callstatus", ""))) {
                return;
            }
            // The payload is copied through its string form, so the caller's object is not
            // modified by the added keys.
            JSONObject copy = new JSONObject(payload.toString());
            // Source, call UUID and timestamp are added only when the payload lacks them, so
            // existing values are never overwritten.
            if (pushSource != null && !pushSource.isEmpty() && !copy.has("pushSource")) {
                copy.put("pushSource", pushSource);
            }
            if (vendorCallUuid != null && !vendorCallUuid.isEmpty()
                    && !copy.has("vendorCallUuid")) {
                copy.put("vendorCallUuid", vendorCallUuid);
            }
            // The timestamp is stored as a decimal string of milliseconds, the form
            // saveMsgToStorage parses back.
            if (!copy.has("timestamp")) {
                copy.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            // The ring is written unconditionally, without the timestamp comparison that
            // saveMsgToStorage makes.
            saveKeyValuePair("androidNewMessage", copy.toString(), context);
            VoipColdStartPrefs.writeActiveRing(context, copy, pushSource, vendorCallUuid);
            Log.i(LOG_TAG, "persistRingPayloadEarly uuid=" + copy.optString("channel_uuid", ""));
        } catch (Exception e) {
            Log.w(LOG_TAG, "persistRingPayloadEarly failed", e);
        }
    }

    /**
     * 保存 ring 消息到本地存储（仅在比已存消息更新时覆盖）
     */
    private static void saveMsgToStorage(String content, Context context, String pushSource, String vendorCallUuid) {
        if (content == null || content.isEmpty()) {
            return;
        }
        try {
            // parseJsonObject returns null for anything that is not a JSON object, and such
            // content is not stored.
            JSONObject msg = parseJsonObject(content);
            if (msg == null) {
                return;
            }
            String callStatus = msg.optString("callstatus", "");
            if (!"ring".equals(callStatus)) {
                return;
            }
            if (pushSource != null && !pushSource.isEmpty() && !msg.has("pushSource")) {
                msg.put("pushSource", pushSource);
            }
            if (vendorCallUuid != null && !vendorCallUuid.isEmpty()
                    && !msg.has("vendorCallUuid")) {
                msg.put("vendorCallUuid", vendorCallUuid);
            }
            String tempNewMsg = msg.toString();
            // A missing or unparseable new timestamp counts as 1 and an old one as 0. A ring
            // without a timestamp therefore replaces a stored ring that also lacks one, but not
            // one stamped 5000.
            long msgTimestamp = parseLongOrDefault(msg.optString("timestamp", ""), 1L);
            String oldMsg = getValueFromStorage("androidNewMessage", context);
            // getValueFromStorage returns "" both for a missing key and for a read error, and
            // either case writes directly.
            if (oldMsg.isEmpty()) {
                //本地没有消息，直接写入
                saveKeyValuePair("androidNewMessage", tempNewMsg, context);
                return;
            }

            JSONObject oldJson = parseJsonObject(oldMsg);
            // A stored value that is not JSON counts as timestamp 0, so any new ring replaces it.
            long oldTimestamp = oldJson != null ? parseLongOrDefault(oldJson.optString("timestamp", ""), 0L) : 0L;
            // 比较时间戳的数字大小
            if (msgTimestamp > oldTimestamp) {
                //新消息的时间戳大于本地存储的消息时间戳，更新本地存储的消息
                saveKeyValuePair("androidNewMessage", tempNewMsg, context);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "get timestamp error", e);
        }
    }

    /**
     * Any non-blank stored value counts as pending, whatever actions it holds.
     */
    public static boolean hasPendingVendorAction(Context context) {
        String raw = readStorageValue(context, VENDOR_PENDING_ACTION_KEY);
        return !(raw == null || raw.trim().isEmpty());
    }

    public static boolean hasPendingVendorAccept(Context context) {
        return findLatestPendingAcceptUuid(context) != null;
    }

    /**
     * 解析最近一条 pending accept 的 vendorCallUuid（120s 内）。
     */
    public static String findLatestPendingAcceptUuid(Context context) {
        // The stored value may be a JSON array or a single object, and both are read as a list.
        String raw = readStorageValue(context, VENDOR_PENDING_ACTION_KEY);
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            JSONArray entries;
            String trimmed = raw.trim();
            if (trimmed.startsWith("[")) {
                entries = new JSONArray(trimmed);
            } else {
                entries = new JSONArray();
                entries.put(new JSONObject(trimmed));
            }
            String bestUuid = null;
            long bestTs = 0L;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The action is matched case-insensitively by substring, so "ACCEPT_CALL" and
                // "answer" both qualify.
                String action = item.optString("action", "").toLowerCase();
                if (!action.contains("accept") && !action.contains("answer")) {
                    continue;
                }
                String uuid = item.optString("vendorCallUuid", "");
                if (uuid.isEmpty()) {
                    continue;
                }
                long ts = item.optLong("ts", 0L);
                // Entries with no ts or older than the TTL are dropped. For example, at now=200000
                // an entry with ts=70000 is 130000 ms old and is skipped.
                if (ts <= 0L || (System.currentTimeMillis() - ts) > PENDING_ACCEPT_TTL_MS) {
                    continue;
                }
                // ">=" lets a later entry with an equal timestamp replace the earlier one.
                if (ts >= bestTs) {
                    bestTs = ts;
                    bestUuid = uuid;
                }
            }
            return bestUuid;
        } catch (Exception e) {
            Log.w(LOG_TAG, "findLatestPendingAcceptUuid failed", e);
        }
        return null;
    }

    /**
     * 120 seconds, the window in which a stored accept still counts.
     */
    private static final long PENDING_ACCEPT_TTL_MS = 120_000L;

    public static String readStorageValue(Context context, String key) {
        // A null context or blank key returns "" without touching the database.
        if (context == null || key == null || key.isEmpty()) {
            return "";
        }
        return getValueFromStorage(key, context);
    }

    /**
     * AsyncStorage key of the pending vendor call actions, read back by the methods above.
     */
    public static final String VENDOR_PENDING_ACTION_KEY = "androidVendorVoipPendingAction";

    /**
     * 持久化用户在厂商系统 UI 上的操作（接听/挂断），待后续重放。
     */
    public static void persistPendingVendorAction(Context context, String action, String vendorCallUuid) {
        // Both the action and the vendor call UUID are required; otherwise nothing is stored.
        if (context == null || action == null || action.isEmpty()
                || vendorCallUuid == null || vendorCallUuid.isEmpty()) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", action);
            payload.put("vendorCallUuid", vendorCallUuid);
            payload.put("ts", System.currentTimeMillis());
            // Caller details from the matching stored ring are added so the action can be replayed
            // without the ring.
            attachRingCallerMetaForPendingAction(payload, context, vendorCallUuid);

            String existing = getValueFromStorage(VENDOR_PENDING_ACTION_KEY, context);
            JSONArray entries;
            // A stored value that is not an array, such as an older single object, is discarded,
            // and a new array is started.
            if (existing != null && existing.trim().startsWith("[")) {
                // A malformed stored array throws into the catch, so the new action is not saved.
                entries = new JSONArray(existing.trim());
            } else {
                entries = new JSONArray();
            }
            // Entries are appended in arrival order, and nothing here removes them.
            entries.put(payload);
            saveKeyValuePair(VENDOR_PENDING_ACTION_KEY, entries.toString(), context);
            Log.i(LOG_TAG, "persistPendingVendorAction " + action + " uuid=" + vendorCallUuid);
        } catch (Exception e) {
            Log.w(LOG_TAG, "persistPendingVendorAction failed", e);
        }
    }

    private static void attachRingCallerMetaForPendingAction(JSONObject payload, Context context,
                                                             String vendorCallUuid) {
        if (payload == null || context == null || vendorCallUuid == null || vendorCallUuid.isEmpty()) {
            return;
        }
        // The cold-start active ring is preferred, with the stored androidNewMessage as the
        // fallback.
        JSONObject ring = VoipColdStartPrefs.readActiveRingPayload(context);
        if (ring == null) {
            ring = parseJsonObject(getValueFromStorage("androidNewMessage", context));
        }
        if (ring == null) {
            return;
        }
        // The stored ring's key is its vendorCallUuid, or its channel_uuid when that is absent. A
        // match on either, ignoring case, is accepted.
        String storedUuid = ring.optString("vendorCallUuid", ring.optString("channel_uuid", ""));
        if (storedUuid.isEmpty()) {
            return;
        }
        if (!vendorCallUuid.equalsIgnoreCase(storedUuid)
                && !vendorCallUuid.equalsIgnoreCase(ring.optString("channel_uuid", ""))) {
            return;
        }
        try {
            // Only non-empty fields are copied, so an absent caller never overwrites anything with
            // "".
            String caller = ring.optString("caller_id_number", "");
            if (!caller.isEmpty()) {
                payload.put("caller_id_number", caller);
            }
            String name = ring.optString("native_resolved_name", "");
            if (!name.isEmpty()) {
                payload.put("native_resolved_name", name);
            }
            String uuid = ring.optString("channel_uuid", "");
            if (!uuid.isEmpty()) {
                payload.put("channel_uuid", uuid);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "attachRingCallerMetaForPendingAction failed", e);
        }
    }

    /**
     * Returns null for null, blank, non-object or malformed text, instead of throwing.
     */
    private static JSONObject parseJsonObject(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(trimmed);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Blank or non-numeric text, such as "12a", gives the default.
     */
    private static long parseLongOrDefault(String raw, long defaultValue) {
        if (raw == null || raw.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * 向数据库中保存键值对
     */
    private static void saveKeyValuePair(String key, String value, Context context) {
        // Writes to the shared AsyncStorage database, and INSERT OR REPLACE keeps one row per key.
        // Failures are only logged.
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).get();
        try {
            db.execSQL(
                    "INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);",
                    new Object[]{key, value}
            );
        } catch (Exception e) {
            Log.w(LOG_TAG, "save error " + e.getMessage(), e);
        }
    }

    /**
     * 从数据库中获取指定键的值
     */
    private static String getValueFromStorage(String key, Context context) {
        // Returns "" when the key is missing or the query fails. The cursor is closed in finally
        // on every path.
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).get();
        Cursor cursor = null;
        String oldMsg = "";
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM catalystLocalStorage WHERE `key`=?",
                    new String[]{key}
            );
            if (cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndex("value");
                oldMsg = cursor.getString(valueIndex);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "get error " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return oldMsg;
    }

    /**
     * 唤醒屏幕
     */
    public static void wakeUpScreen(Context context) {
        // Nothing is done when the power service is unavailable or the screen is already on.
        PowerManager service = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (service == null) {
            return;
        }
        boolean screenOn = service.isScreenOn();
        //定义一个唤醒的WakeLock
        if (!screenOn) {
            // ACQUIRE_CAUSES_WAKEUP makes the acquire itself turn the screen on. The lock is
            // released right after, so the 10-minute timeout only bounds how long it could be
            // held.
            PowerManager.WakeLock wl = service.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            //超时 10 分钟，获取后随即释放
            wl.acquire(10 * 60 * 1000L);
            wl.release();
        }
    }

}
