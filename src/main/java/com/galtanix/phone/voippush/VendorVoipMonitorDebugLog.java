/*
 * Turns key VoIP push points into sanitized log entries and delivers them to JS as the EVENT_NAME
 * device event. Each entry is logged to logcat and built as a React WritableMap whose node, level,
 * vendor, process and message fields are normalized and masked. Until markJsLoggerReady is called,
 * or while no React instance is active, entries wait in a bounded queue guarded by LOCK. emitNow
 * delivers through the shared React context when its instance is active and otherwise falls back
 * to PushServiceModule.tryEmitDeviceEvent.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.push.TpushMonitorDebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 原生 VoIP 推送关键节点上报到 JS 调试日志。
 */
public final class VendorVoipMonitorDebugLog {
    private static final String TAG = "Voip.Monitor";
    /**
     * The JS side must listen for this event name to receive the entries.
     */
    public static final String EVENT_NAME = "yunphone_voip_native_debug_log";

    /** 上报条目的 tag */
    private static final String NATIVE_TAG = "VOIPN";

    /**
     * When the queue passes this size the oldest entries are dropped.
     */
    private static final int MAX_PENDING = 500;

    /**
     * Volatile so emit can read the flag without taking LOCK.
     */
    private static volatile boolean jsLoggerReady = false;

    /**
     * emit 不阻塞：JS 就绪且可实时发送时直接发；否则入队（最多 MAX_PENDING 条）待 markJsLoggerReady 一次性 flush。
     */
    private static final List<WritableMap> PENDING = new ArrayList<WritableMap>();

    private VendorVoipMonitorDebugLog() {
    }

    /** JS 监听就绪后调用，刷出缓冲中的早期推送日志 */
    public static void markJsLoggerReady() {
        // Entries are copied and cleared under the lock but sent outside it, so slow delivery
        // never blocks concurrent emit calls. An empty queue returns early, yet the flag stays
        // set.
        List<WritableMap> toFlush;
        synchronized (LOCK) {
            jsLoggerReady = true;
            if (PENDING.isEmpty()) {
                return;
            }
            toFlush = new ArrayList<WritableMap>(PENDING);
            PENDING.clear();
        }
        Log.i(TAG, "markJsLoggerReady flush count=" + toFlush.size());
        for (WritableMap entry : toFlush) {
            emitNow(entry);
        }
    }

    public static void emit(Context context, String node, String level, String message) {
        emit(context, node, level, message, null);
    }

    public static void emit(
            Context context,
            String node,
            String level,
            String message,
            String vendor) {
        WritableMap entry = buildEntry(node, level, message, vendor, context);
        Log.i(TAG, "[VOIPN] " + entry.getString("message"));
        // Both conditions are needed for live delivery; with the flag set but no active React
        // instance, the entry is still queued.
        if (jsLoggerReady && canEmitLive()) {
            emitNow(entry);
            return;
        }
        synchronized (LOCK) {
            PENDING.add(entry);
            // Trims from the front, so at 501 entries the oldest one is removed.
            while (PENDING.size() > MAX_PENDING) {
                PENDING.remove(0);
            }
        }
    }

    /** 振铃载荷上报，message 内为脱敏摘要 */
    public static void emitRingPayload(
            Context context,
            String vendor,
            String origin,
            JSONObject payload) {
        // A null payload still yields an entry whose payload field reads "（空）".
        if (payload == null) {
            emit(
                    context,
                    "振铃",
                    "info",
                    "来源=" + safe(origin)
                            + "·载荷=（空）",
                    vendor);
            return;
        }
        String callstatus = payload.optString("callstatus", "");
        // The UUID and caller number pass through the TpushMonitorDebugLog masking helpers before
        // entering the message.
        String uuid = TpushMonitorDebugLog.maskChannelUuidForPayload(
                payload.optString("channel_uuid", ""));
        String caller = TpushMonitorDebugLog.maskCallerIdForPayload(
                payload.optString("caller_id_number", ""));
        String processTag = currentProcessUiName(context);
        String message = "来源=" + safe(origin)
                + "·状态=" + (callstatus.isEmpty() ? "（空）" : callstatus)
                + "·话单=" + uuid
                + "·主叫=" + caller
                + "·进程=" + processTag;
        emit(context, "振铃", "info", message, vendor);
    }

    public static void emitUuidAction(
            Context context,
            String node,
            String action,
            String channelUuid,
            String vendor) {
        // A null UUID is masked as an empty string.
        String uuid = TpushMonitorDebugLog.maskChannelUuidForPayload(
                channelUuid != null ? channelUuid : "");
        String procTag = currentProcessUiName(context);
        String message = "动作=" + safe(action)
                + "·话单=" + uuid
                + "·进程=" + procTag;
        emit(
                context,
                node,
                "info",
                message,
                vendor);
    }

    private static WritableMap buildEntry(
            String node,
            String level,
            String message,
            String vendor,
            Context context) {
        WritableMap map = Arguments.createMap();
        // Stored as a double, since WritableMap has no long setter.
        map.putDouble("timestamp", System.currentTimeMillis());
        map.putString("tag", NATIVE_TAG);
        map.putString("node", safeNode(node));
        map.putString("level", normalizeLevel(level));
        if (vendor != null && !vendor.isEmpty()) {
            // Vendor is upper-cased and omitted entirely when null or empty.
            map.putString("vendor", vendor.toUpperCase(Locale.US));
        }
        String procName = VendorVoipProcessHelper.getProcessName(context);
        if (procName != null && !procName.isEmpty()) {
            // Process is stored only when known, reduced to the part after ':' or "main".
            map.putString("process", sanitizeProcessName(procName));
        }
        map.putString("message", formatMessage(node, message));
        return map;
    }

    /**
     * For example, a null node with an empty message gives "【流程】".
     */
    private static String formatMessage(String node, String message) {
        String safeNode = safeNode(node);
        String body = sanitizeMessage(message != null ? message : "");
        if (body.isEmpty()) {
            return "【" + safeNode + "】";
        }
        return "【" + safeNode + "】" + body;
    }

    /**
     * 有活跃的 ReactApplicationContext 时直接发往前端，否则交给 PushServiceModule.tryEmitDeviceEvent。
     */
    private static void emitNow(WritableMap entry) {
        try {
            ReactApplicationContext app = PushServiceModule.getSharedReactContext();
            if (app != null && app.hasActiveCatalystInstance()) {
                app.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(EVENT_NAME, entry);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "emitNow failed", e);
        }
        PushServiceModule.tryEmitDeviceEvent(EVENT_NAME, entry);
    }

    private static boolean canEmitLive() {
        try {
            ReactApplicationContext app = PushServiceModule.getSharedReactContext();
            return app != null && app.hasActiveCatalystInstance();
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * Matches "1", then a digit from 3 to 9, then nine more digits, even inside a longer digit
     * run; each match becomes "1***".
     */
    private static final Pattern CN_MOBILE = Pattern.compile("1[3-9]\\d{9}");
    /**
     * Runs of 40 or more base64-style characters. For example, a 44-character token keeps its
     * first and last 4 characters with "***" between them.
     */
    private static final Pattern LONG_OPAQUE = Pattern.compile("[A-Za-z0-9+/=_\\-]{40,}");
    /** 缓冲区写入与 flush 互斥 */
    private static final Object LOCK = new Object();

    /** message 长度上限 */
    private static final int MAX_MESSAGE_LEN = 1600;

    /**
     * Accepts "warning" and "err" as aliases; null or any unknown level becomes "info".
     */
    private static String normalizeLevel(String level) {
        if (level == null) {
            return "info";
        }
        String lower = level.trim().toLowerCase(Locale.US);
        if ("warn".equals(lower) || "warning".equals(lower)) {
            return "warn";
        }
        if ("error".equals(lower) || "err".equals(lower)) {
            return "error";
        }
        if ("debug".equals(lower)) {
            return "debug";
        }
        return "info";
    }

    /**
     * Characters other than digits, ASCII letters, the CJK range, '.', '_', '·' and '-' become
     * '_', so "振铃 就绪" becomes "振铃_就绪".
     */
    private static String safeNode(String node) {
        if (node == null || node.trim().isEmpty()) {
            return "流程";
        }
        return node.trim().replaceAll("[^0-9a-zA-Z\\u4e00-\\u9fa5._·\\-]", "_");
    }

    /**
     * '·' is turned into '，' because messages use '·' as their field separator, and line breaks
     * are flattened so each entry stays on one line.
     */
    private static String safe(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "（空）";
        }
        return value.trim().replace('·', '，').replace('\n', ' ').replace('\r', ' ');
    }

    /** com.xxx:A → A；com.xxx → main */
    private static String sanitizeProcessName(String processName) {
        if (processName == null) {
            return "";
        }
        String trimmed = processName.trim();
        int idx = trimmed.indexOf(':');
        if (idx > 0) {
            return trimmed.substring(idx + 1);
        }
        return "main";
    }

    /**
     * Text starting with "{" is summarized by formatJsonPushPayloadBrief. Other text is flattened
     * and masked, with numbers masked before long tokens. Both branches are cut to MAX_MESSAGE_LEN
     * characters plus "…".
     */
    private static String sanitizeMessage(String message) {
        if (message == null) {
            return "";
        }
        String trimmed = message.trim();
        String sanitized;
        if (trimmed.startsWith("{")) {
            sanitized = TpushMonitorDebugLog.formatJsonPushPayloadBrief(trimmed);
        } else {
            sanitized = trimmed
                    .replace('\n', ' ')
                    .replace('\r', ' ');
            sanitized = CN_MOBILE.matcher(sanitized).replaceAll("1***");
            Matcher longMatcher = LONG_OPAQUE.matcher(sanitized);
            StringBuffer sb = new StringBuffer();
            while (longMatcher.find()) {
                String token = longMatcher.group();
                String replacement;
                if (token.length() > 10) {
                    replacement = token.substring(0, 4) + "***" + token.substring(token.length() - 4);
                } else {
                    replacement = "***";
                }
                longMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            longMatcher.appendTail(sb);
            sanitized = sb.toString();
        }
        if (sanitized.length() > MAX_MESSAGE_LEN) {
            return sanitized.substring(0, MAX_MESSAGE_LEN) + "…";
        }
        return sanitized;
    }
    /**
     * Returns "?" when the process name is unknown, and "子进程" for any name containing ':'.
     */
    private static String currentProcessUiName(Context context) {
        String processName = VendorVoipProcessHelper.getProcessName(context);
        if (processName == null) {
            return "?";
        }
        return processName.contains(":") ? "子进程" : "主进程";
    }
}
