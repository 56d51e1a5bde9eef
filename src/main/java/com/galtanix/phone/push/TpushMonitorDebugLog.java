/*
 * Builds masked one-line debug messages about push payloads and sends them to the JS monitoring
 * page as a device event. formatJsonPushPayloadBrief classifies a raw payload by trying, in order,
 * a showed-notification toString dump, then a root JSON object, and finally a raw text snippet.
 * The two structured paths merge JSON embedded in intent_uri, map business keys to
 * underscore-prefixed names, and mask each value into middle-dot separated fields. emit normalizes
 * the source and level, runs the message through sanitizeMessage and passes the map to
 * PushServiceModule.tryEmitDeviceEvent. The class holds only static final constants, so it shares
 * no mutable state between calls.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 监测页所需的 TPUSH 原生调试日志：经 {@link PushServiceModule} 发往 JS 事件 {@link #EVENT_NAME}。
 */
public final class TpushMonitorDebugLog {

    public static final String EVENT_NAME = "yunphone_tpush_native_debug_log";

    private static final String TAG = "TPush.TpushMonitor";

    /**
     * Unanchored, so it finds an 11-digit mobile-style number anywhere in free text;
     * sanitizeMessage replaces each match with "1***".
     */
    private static final Pattern CN_MOBILE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * Matches runs of 40 or more base64 or URL-safe characters; sanitizeMessage keeps 4 characters
     * at each end of such a run.
     */
    private static final Pattern LONG_OPAQUE = Pattern.compile("[A-Za-z0-9+/=_\\-]{40,}");

    /**
     * Cap applied after masking; a longer result gets "…" appended, so output can be one character
     * over.
     */
    private static final int MAX_MESSAGE_LEN = 1600;

    /** 载荷摘要中的日志分类标签。 */
    private static final String PAYLOAD_TAG_EMPTY = "[TPUSH载荷·空]";

    private static final String PAYLOAD_TAG_NONSTRUCT_RAW = "[TPUSH载荷·非结构化·原文片段]";

    private static final String PAYLOAD_TAG_NONSTRUCT_JSON_ERR = "[TPUSH载荷·非结构化·JSON解析失败]";

    private static final String PAYLOAD_TAG_STRUCT = "[TPUSH载荷·结构化摘要]";

    private static final String PAYLOAD_TAG_STRUCT_NOTIFY = "[TPUSH载荷·结构化摘要·Notify]";

    private static final String PAYLOAD_TAG_STRUCT_NOTIFY_INTENT = "[TPUSH载荷·结构化摘要·Notify+Intent]";

    private static final String PAYLOAD_TAG_STRUCT_NOTIFY_NO_CC = "[TPUSH载荷·结构化摘要·Notify无CC]";

    private static final String PAYLOAD_TAG_STRUCT_INTENT = "[TPUSH载荷·结构化摘要·含Intent内嵌]";

    private TpushMonitorDebugLog() {
    }

    /**
     * 日志/调试用：最小遮蔽，利于归因又避免原文入库。
     * <ul>
     *   <li>长度 18 及以上：前 4 + *** + 后 4</li>
     *   <li>长度 12～17：前 3 + *** + 后 3</li>
     *   <li>长度 5～11：前 2 + *** + 后 2</li>
     *   <li>长度 2～4：首字符 + *** + 尾字符；单字符 *</li>
     * </ul>
     */
    public static String maskMessageIdForLog(String messageId) {
        if (messageId == null) {
            return "（空）";
        }
        // Trimming first means surrounding whitespace neither counts toward the length tier nor
        // appears in the output.
        String t = messageId.trim();
        int len = t.length();
        if (len == 0) {
            return "（空）";
        }
        // Very short ids keep only their end characters, e.g. "abc" becomes "a***c".
        if (len <= 4) {
            if (len == 1) {
                return "*";
            }
            return t.charAt(0) + "***" + t.charAt(len - 1);
        }
        int head;
        if (len >= 18) {
            head = 4;
        } else if (len >= 12) {
            head = 3;
        } else {
            head = 2;
        }
        if (len <= head + head) {
            return t.charAt(0) + "***" + t.charAt(len - 1);
        }
        // The edge width depends on the length tier; e.g. a 10-character id "abcdefghij" has head
        // 2 and becomes "ab***ij", while a 20-character id keeps 4 characters at each end.
        return t.substring(0, head) + "***" + t.substring(len - head);
    }

    /**
     * Collapses whitespace runs to single spaces before measuring. Up to 10 characters are
     * returned whole, 11 to 20 keep 4 leading and 3 trailing characters, and longer ones keep 5
     * and 4; e.g. "ABCDEFGHIJKLMNO" (15) becomes "ABCD…MNO". A null title yields "" rather than
     * the no-title marker.
     */
    public static String lightMaskTitle(String title) {
        if (title == null) {
            return "";
        }
        String t = title.trim().replaceAll("\\s+", " ");
        int L = t.length();
        if (L == 0) {
            return "（无标题）";
        }
        if (L <= 10) {
            return t;
        }
        if (L <= 20) {
            return t.substring(0, 4) + "…" + t.substring(L - 3);
        }
        return t.substring(0, 5) + "…" + t.substring(L - 4);
    }

    /**
     * channel_uuid 等长 ASCII：结构化摘要用，保留前 8 后 4。
     */
    public static String maskChannelUuidForPayload(String channelUuid) {
        if (channelUuid == null) {
            return "（空）";
        }
        String t = channelUuid.trim();
        int L = t.length();
        if (L == 0) {
            return "（空）";
        }
        // Values of 16 characters or fewer go through lightMaskTitle, so values of up to 10
        // characters stay readable; a 36-character UUID keeps its first 8 and last 4 characters.
        if (L <= 16) {
            return lightMaskTitle(t);
        }
        return t.substring(0, 8) + "…" + t.substring(L - 4);
    }

    /** 结构化摘要可读性专用：前 {@code head} 后 {@code tail} 字符可读，中间打码。 */
    private static String maskMiddleKeepEdges(String s, int head, int tail) {
        // When the string is too short to show both edges, the fallback is: 0 or 1 character gives
        // "***", 2 gives the first character plus "***", and otherwise the first and last
        // characters stay. E.g. ("123456", 2, 2) gives "12***56", and ("12345", 3, 3) gives
        // "1***5".
        if (s == null) {
            return "";
        }
        int L = s.length();
        if (L <= head + tail) {
            if (L <= 1) {
                return "***";
            }
            if (L == 2) {
                return s.charAt(0) + "***";
            }
            return s.charAt(0) + "***" + s.charAt(L - 1);
        }
        return s.substring(0, head) + "***" + s.substring(L - tail);
    }

    /**
     * Anchored counterpart of CN_MOBILE, used to test whether a whole value is a mobile number.
     */
    private static final Pattern MOBILE_11_LINE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern ALL_ASCII_DIGITS = Pattern.compile("^\\d+$");

    /**
     * Removes all whitespace, then masks by length: an 11-digit mobile keeps 3 leading and 4
     * trailing digits ("13812345678" becomes "138***5678"). Longer values keep 4+4, lengths 9 to
     * 11 keep 3+3, 6 to 8 keep 2+2, and 3 to 5 keep 1+1. A 2-digit value becomes its first digit
     * plus "***".
     */
    private static String maskDigitsForPayload(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim().replaceAll("\\s+", "");
        int L = t.length();
        if (L == 0) {
            return "";
        }
        if (L == 11 && MOBILE_11_LINE.matcher(t).matches()) {
            return t.substring(0, 3) + "***" + t.substring(L - 4);
        }
        if (L > 11) {
            return maskMiddleKeepEdges(t, 4, 4);
        }
        if (L == 11) {
            return maskMiddleKeepEdges(t, 3, 3);
        }
        if (L >= 9) {
            return maskMiddleKeepEdges(t, 3, 3);
        }
        if (L >= 6) {
            return maskMiddleKeepEdges(t, 2, 2);
        }
        if (L >= 3) {
            return maskMiddleKeepEdges(t, 1, 1);
        }
        if (L == 1) {
            return "***";
        }
        return maskMiddleKeepEdges(t, 1, 1);
    }

    /** 载荷摘要用：主叫/座机号等，可读性优于 {@link #maskMessageIdForLog}。 */
    public static String maskCallerIdForPayload(String raw) {
        // Values made only of digits use the digit tiers. Other values are masked by length: up to
        // 4 characters go through maskMiddleKeepEdges with 1+1, 5 to 8 keep their end characters,
        // 9 to 11 keep 2+2, and longer ones keep 3+3. E.g. a 10-character SIP-style id keeps its
        // first and last two characters.
        if (raw == null) {
            return "（空）";
        }
        String t = raw.trim();
        int L = t.length();
        if (L == 0) {
            return "（空）";
        }
        if (ALL_ASCII_DIGITS.matcher(t).matches()) {
            return maskDigitsForPayload(t);
        }
        if (L <= 4) {
            return maskMiddleKeepEdges(t, 1, 1);
        }
        if (L <= 8) {
            return t.charAt(0) + "***" + t.charAt(L - 1);
        }
        if (L < 12) {
            return t.substring(0, 2) + "***" + t.substring(L - 2);
        }
        return t.substring(0, 3) + "***" + t.substring(L - 3);
    }

    /**
     * Shortens only when the text exceeds cap + tail + 1, because at that length an ellipsis would
     * not save space. With cap 24 and tail 16, a 41-character value stays whole and a 42-character
     * value becomes 24 characters, "…", and 16 characters.
     */
    private static String maskOversizedField(String s, int cap, int tail) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        int L = t.length();
        if (L <= cap + tail + 1) {
            return t;
        }
        return t.substring(0, cap) + "…" + t.substring(L - tail);
    }

    /** 防止 title/caller 等字段含中点导致单行二次分列失真。 */
    private static String escapeFieldSeparators(String s) {
        if (s == null) {
            return "";
        }
        // The middle dot separates fields in the summary line, so it becomes a full-width comma
        // inside values. CR and LF become spaces to keep the output on one line.
        return s.replace('\u00b7', '，').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Numeric text is masked digit-wise. Other text is first cut to 24+…+16 and then passed
     * through lightMaskTitle, so long values end up as 5 leading and 4 trailing characters.
     */
    private static String jsonTextFieldBrief(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "（空）";
        }
        String t = raw.trim();
        if (ALL_ASCII_DIGITS.matcher(t).matches()) {
            return maskDigitsForPayload(t);
        }
        t = maskOversizedField(t, 24, 16);
        return lightMaskTitle(t);
    }

    /**
     * Uses the first occurrence of prefix. The value runs to the next terminator, or to the end of
     * src when there is none, and is trimmed; the result is null when src, prefix or terminator is
     * null or prefix is absent.
     */
    private static String extractScalarAfterPrefix(String src, String prefix, String terminator) {
        if (src == null || prefix == null || terminator == null) {
            return null;
        }
        int i = src.indexOf(prefix);
        if (i < 0) {
            return null;
        }
        int from = i + prefix.length();
        int end = src.indexOf(terminator, from);
        if (end < 0) {
            return src.substring(from).trim();
        }
        return src.substring(from, end).trim();
    }

    /** 自 {@code from} 处的 {@code {} 起，返回与之平衡配对的 {@code }} 的下标；找不到时返回 -1。 */
    private static int findBalancedClosingBrace(String s, int from) {
        // Counts depth from the opening brace and ignores braces inside double-quoted strings,
        // honouring backslash escapes. E.g. for {"a":"}"} the brace inside quotes is skipped and
        // the index of the final brace is returned; unbalanced input yields -1.
        if (s == null || from < 0 || from >= s.length() || s.charAt(from) != '{') {
            return -1;
        }
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (esc) {
                esc = false;
                continue;
            }
            if (inStr) {
                if (c == '\\') {
                    esc = true;
                } else if (c == '"') {
                    inStr = false;
                }
                continue;
            }
            if (c == '"') {
                inStr = true;
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 从 XGPushShowedResult 等 toString 中抠出 {@code customContent=\{...\}}（含平衡花括号）。 */
    private static String extractCustomContentJsonFromBracket(String bracketInner) {
        if (bracketInner == null) {
            return null;
        }
        String marker = "customContent=";
        int ci = bracketInner.indexOf(marker);
        if (ci < 0) {
            return null;
        }
        // Whitespace after the marker is allowed. The result includes both braces so it can be
        // parsed directly as a JSON object.
        int p = ci + marker.length();
        while (p < bracketInner.length() && Character.isWhitespace(bracketInner.charAt(p))) {
            p++;
        }
        if (p >= bracketInner.length() || bracketInner.charAt(p) != '{') {
            return null;
        }
        int close = findBalancedClosingBrace(bracketInner, p);
        if (close < 0) {
            return null;
        }
        return bracketInner.substring(p, close + 1);
    }

    /**
     * 取 {@code XGPushShowedResult [} 之后、最后一个 {@code ]} 之前的正文，供标量字段抽取。
     */
    private static String extractXgPushShowedInner(String src) {
        final String prefix = "XGPushShowedResult [";
        // Every branch returns the text from just after the prefix up to the last ']' anywhere in
        // src, or null when that ']' does not come after the prefix. The customContent brace scan
        // does not change which text is returned.
        int a = src.indexOf(prefix);
        if (a < 0) {
            return null;
        }
        int b = a + prefix.length();
        int acts = src.indexOf("customContent=", b);
        if (acts < 0) {
            int lastSq = src.lastIndexOf(']');
            if (lastSq > b) {
                return src.substring(b, lastSq);
            }
            return null;
        }
        int brace = src.indexOf('{', acts + "customContent=".length());
        if (brace < 0) {
            int lastSq = src.lastIndexOf(']');
            if (lastSq > b) {
                return src.substring(b, lastSq);
            }
            return null;
        }
        int closeCc = findBalancedClosingBrace(src, brace);
        if (closeCc < 0) {
            int lastSq = src.lastIndexOf(']');
            if (lastSq > b) {
                return src.substring(b, lastSq);
            }
            return null;
        }
        int searchAct = closeCc + 1;
        int actKw = src.indexOf(", activity", searchAct);
        if (actKw < 0) {
            actKw = src.indexOf(", activity ", searchAct);
        }
        int lastSq = src.lastIndexOf(']');
        if (actKw > closeCc && lastSq > actKw) {
            return src.substring(b, lastSq);
        }
        if (lastSq > b) {
            return src.substring(b, lastSq);
        }
        return null;
    }

    /**
     * 若根对象的 {@code intent_uri} 中含 {@code S.content=} 内嵌 JSON，则合并后返回**新**对象（避免污染上游引用）；否则返回原对象引用。
     * {@code inlineOut[0]} 在发生合并时置 true。
     */
    private static JSONObject mergeIntentEmbeddedContent(JSONObject root, boolean[] inlineOut) {
        // Inner keys overwrite root keys with the same name. The copy is made by a toString round
        // trip so that root stays untouched. E.g. an intent_uri containing S.content={"title":"x"}
        // yields a merged object whose title is "x". Any parse error returns root unmerged.
        if (root == null) {
            return null;
        }
        try {
            String intentUri = root.optString("intent_uri", "");
            if (intentUri.isEmpty()) {
                return root;
            }
            int contentInUri = intentUri.indexOf("S.content=");
            if (contentInUri < 0) {
                return root;
            }
            int openInner = intentUri.indexOf('{', contentInUri);
            if (openInner < 0) {
                return root;
            }
            int closeInner = findBalancedClosingBrace(intentUri, openInner);
            if (closeInner < 0) {
                return root;
            }
            // The inner JSON is parsed before the copy is made, so a malformed embedded object
            // aborts the merge with the flag still false.
            JSONObject inner = new JSONObject(intentUri.substring(openInner, closeInner + 1));
            JSONObject merged = new JSONObject(root.toString());
            Iterator<String> it = inner.keys();
            while (it.hasNext()) {
                String k = it.next();
                merged.put(k, inner.get(k));
            }
            // The flag is set only after every key has been copied; callers read it to choose the
            // "Intent" category tag.
            if (inlineOut != null && inlineOut.length > 0) {
                inlineOut[0] = true;
            }
            return merged;
        } catch (Exception e) {
            return root;
        }
    }

    /**
     * Falls back to caller_id_name when title is empty and to channel_name when subtitle is empty;
     * missing keys become "". The caller must pass a non-null object, and every caller passes the
     * result of mergeIntentEmbeddedContent on a parsed object.
     */
    private static JSONObject normalizeBusinessKeys(JSONObject obj) {
        JSONObject out = new JSONObject();
        try {
            String title = obj.optString("title", "");
            String subtitle = obj.optString("subtitle", "");
            out.put("_title", title.isEmpty() ? obj.optString("caller_id_name", "") : title);
            out.put("_subtitle",
                    subtitle.isEmpty() ? obj.optString("channel_name", "") : subtitle);
            out.put("_callstatus", obj.optString("callstatus", ""));
            out.put("_caller", obj.optString("caller_id_number", ""));
            out.put("_uuid", obj.optString("channel_uuid", ""));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Each value is masked first and escaped second, so a middle dot inside a value cannot be
     * mistaken for a field separator. callstatus is cut to 32 characters plus "…", and an empty
     * callstatus shows the empty marker.
     */
    private static String buildStructuredPayloadBriefFromNormalized(JSONObject business) {
        String titleShow = escapeFieldSeparators(jsonTextFieldBrief(business.optString("_title", "")));
        String subShow =
                escapeFieldSeparators(jsonTextFieldBrief(business.optString("_subtitle", "")));
        String csRaw = truncate(business.optString("_callstatus", ""), 32);
        String cs = escapeFieldSeparators(csRaw);
        if (cs.isEmpty()) {
            cs = "（空）";
        }
        String callerS = escapeFieldSeparators(maskCallerIdForPayload(business.optString("_caller", "")));
        String uuidS = escapeFieldSeparators(maskChannelUuidForPayload(business.optString("_uuid", "")));
        return "title=" + titleShow + "\u00b7subtitle=" + subShow + "\u00b7callstatus=" + cs + "\u00b7主叫=" + callerS
                + "\u00b7话单=" + uuidS;
    }

    /**
     * Lets JSON parse errors propagate so that formatJsonPushPayloadBrief can report them with the
     * parse-failure tag.
     */
    private static String formatPayloadFromRootJson(String raw) throws Exception {
        JSONObject root = new JSONObject(raw);
        boolean[] inlineMerged = {false};
        JSONObject merged = mergeIntentEmbeddedContent(root, inlineMerged);
        JSONObject business = normalizeBusinessKeys(merged);
        String brief = buildStructuredPayloadBriefFromNormalized(business);
        String cat = inlineMerged[0]
                ? PAYLOAD_TAG_STRUCT_INTENT
                : PAYLOAD_TAG_STRUCT + "\u00b7纯JSON";
        return cat + "\u00b7" + brief;
    }

    /**
     * Returns null when the dump marker is missing or when any step throws, e.g. a malformed
     * customContent. The caller then falls through to the root-JSON or raw-snippet paths.
     */
    private static String tryFormatFromNotifyResultDump(String trimmed) {
        if (!trimmed.contains("XGPushShowedResult [")) {
            return null;
        }
        try {
            String inner = extractXgPushShowedInner(trimmed);
            if (inner == null) {
                return null;
            }
            // Each scalar is cut at the literal label of the field that follows it. The second
            // content lookup covers a dump that writes a space before '=' in customContent.
            String msgId = extractScalarAfterPrefix(inner, "msgId = ", ", title = ");
            String title = extractScalarAfterPrefix(inner, "title = ", ", content = ");
            String content = extractScalarAfterPrefix(inner, "content = ", ", customContent=");
            if (content == null) {
                content = extractScalarAfterPrefix(inner, "content = ", ", customContent =");
            }
            String ccRaw = extractCustomContentJsonFromBracket(inner);
            String dumpHead = "\u00b7dump\u6d88\u606f\u53f7=" + maskMessageIdForLog(msgId)
                    + "\u00b7dump\u901a\u77e5\u6807\u9898=" + escapeFieldSeparators(lightMaskTitle(title != null ? title : ""))
                    + "\u00b7dump\u901a\u77e5\u6b63\u6587=" + escapeFieldSeparators(lightMaskTitle(content != null ? content : ""));
            // A dump with no parsable customContent brace block still reports the masked message
            // id, title and content, under the no-CC tag.
            if (ccRaw == null) {
                return PAYLOAD_TAG_STRUCT_NOTIFY_NO_CC + dumpHead;
            }
            JSONObject root = new JSONObject(ccRaw);
            boolean[] inlineMerged = {false};
            JSONObject merged = mergeIntentEmbeddedContent(root, inlineMerged);
            JSONObject business = normalizeBusinessKeys(merged);
            String brief = buildStructuredPayloadBriefFromNormalized(business);
            String cat;
            if (inlineMerged[0]) {
                cat = PAYLOAD_TAG_STRUCT_NOTIFY_INTENT;
            } else {
                cat = PAYLOAD_TAG_STRUCT_NOTIFY;
            }
            return cat + dumpHead + "\u00b7" + brief;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 监测页「厂商载荷」行：分类前缀 + 单行结构化摘要。
     */
    public static String formatJsonPushPayloadBrief(String raw) {
        // The order of checks matters: the notification-dump check runs before the '{' test, so a
        // dump string never reaches the root-JSON parser.
        if (raw == null) {
            return PAYLOAD_TAG_EMPTY + "\u00b7载荷=（无）";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return PAYLOAD_TAG_EMPTY + "\u00b7载荷=（无）";
        }
        String fromNotify = tryFormatFromNotifyResultDump(trimmed);
        if (fromNotify != null) {
            return fromNotify;
        }
        if (trimmed.startsWith("{")) {
            try {
                return formatPayloadFromRootJson(trimmed);
            } catch (Exception e) {
                // On a JSON error only the first 96 characters (plus "…") are shown, and they are
                // still passed through sanitizeMessage.
                String head = truncate(trimmed, 96);
                return PAYLOAD_TAG_NONSTRUCT_JSON_ERR + "\u00b7载荷=JSON解析失败\u00b7前段=" + sanitizeMessage(head);
            }
        }
        int len = trimmed.length();
        // Non-JSON payloads show at most 120 sanitized characters; "…" is added when the trimmed
        // text was longer.
        String head = trimmed.length() > 120 ? trimmed.substring(0, 120) : trimmed;
        return PAYLOAD_TAG_NONSTRUCT_RAW + "\u00b7载荷=非JSON\u00b7摘要=" + sanitizeMessage(head) + (len > 120 ? "…" : "");
    }

    /**
     * 经 {@link PushServiceModule#tryEmitDeviceEvent} 向监测页发送 TPUSH 相关调试行。
     *
     * @param context      应用或 Activity 上下文
     * @param source       短来源标识，如 {@code TPUSH原生}
     * @param level        {@code info} / {@code warn} / {@code error} / {@code debug}
     * @param message      展示正文（会做轻量脱敏、截断）
     */
    public static void emit(Context context, String source, String level, String message) {
        // A null context drops the event silently; apart from this null check the context is not
        // used. Failures are logged as warnings and never thrown to the caller.
        if (context == null) {
            return;
        }
        try {
            WritableMap map = Arguments.createMap();
            // The source is cleaned before it is truncated, so any replaced characters still count
            // toward the 120-character limit.
            map.putString("source", truncate(safeSource(source), 120));
            map.putString("level", normalizeLevel(level));
            map.putString("message", sanitizeMessage(message));
            PushServiceModule.tryEmitDeviceEvent(EVENT_NAME, map);
        } catch (Exception e) {
            Log.w(TAG, "emit failed", e);
        }
    }

    /**
     * Matches case-insensitively and maps "warning" to "warn" and "err" to "error"; null or
     * unrecognised levels become "info".
     */
    private static String normalizeLevel(String level) {
        if (level == null) {
            return "info";
        }
        String l = level.trim().toLowerCase();
        if ("warn".equals(l) || "warning".equals(l)) {
            return "warn";
        }
        if ("error".equals(l) || "err".equals(l)) {
            return "error";
        }
        if ("debug".equals(l)) {
            return "debug";
        }
        return "info";
    }

    /**
     * Characters other than ASCII digits and letters, the basic CJK range, '.', '_', the middle
     * dot and '-' become '_'. A whitespace-only source is not empty, so it turns into underscores
     * rather than the default label.
     */
    private static String safeSource(String source) {
        if (source == null || source.isEmpty()) {
            return "TPUSH原生";
        }
        return source.replaceAll("[^0-9a-zA-Z\\u4e00-\\u9fa5._·\\-]", "_");
    }

    /**
     * The result can be max + 1 characters long because of the appended ellipsis.
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "…";
    }

    /**
     * Steps run in a fixed order: flatten line breaks, mask mobile numbers, mask long opaque runs,
     * then cap the length. Masking before the cap means a secret cut at the boundary is still
     * replaced. E.g. a 44-character token becomes its first 4 characters, "***", and its last 4.
     */
    private static String sanitizeMessage(String message) {
        if (message == null) {
            return "";
        }
        String s = message.replace('\n', ' ').replace('\r', ' ');
        s = CN_MOBILE.matcher(s).replaceAll("1***");
        StringBuffer sb = new StringBuffer();
        Matcher m = LONG_OPAQUE.matcher(s);
        while (m.find()) {
            String g = m.group();
            String rep;
            if (g.length() <= 10) {
                rep = "***";
            } else {
                rep = g.substring(0, 4) + "***" + g.substring(g.length() - 4);
            }
            // quoteReplacement makes the replacement text literal, so '$' or '\' are not treated
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        s = sb.toString();
        if (s.length() > MAX_MESSAGE_LEN) {
            s = s.substring(0, MAX_MESSAGE_LEN) + "…";
        }
        return s;
    }
}
