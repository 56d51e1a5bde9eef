/*
 * Finds the key under which a call UUID was stored, even when CallKit sends it trimmed differently
 * or in another letter case, and removes entries that way.
 */
package com.galtanix.phone.voippush;

import java.util.Map;

/**
 * 厂商 CallKit 回调里的 UUID 可能与入库时大小写不一致，此处按忽略大小写查找原始键。
 */
final class VendorCallUuidLookup {
    private VendorCallUuidLookup() {
    }

    /**
     * An exact key in any map wins before the case-insensitive scan, which compares trimmed
     * upper-case forms and returns the stored key. For example, " abc " with a stored key "ABC"
     * gives "ABC". Null input gives null, blank input gives "", and with no match the trimmed
     * input comes back.
     */
    static String resolveOriginal(String channelUuid, Map<String, ?>... maps) {
        if (channelUuid == null) {
            return null;
        }
        String trimmed = channelUuid.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        for (Map<String, ?> map : maps) {
            if (map != null && map.containsKey(trimmed)) {
                return trimmed;
            }
        }
        String normalized = trimmed.toUpperCase(java.util.Locale.ROOT);
        for (Map<String, ?> map : maps) {
            if (map == null) {
                continue;
            }
            for (String key : map.keySet()) {
                if (key != null && key.trim().toUpperCase(java.util.Locale.ROOT).equals(normalized)) {
                    return key;
                }
            }
        }
        return trimmed;
    }

    static void removeIgnoreCase(Map<String, ?> map, String channelUuid) {
        if (map == null || channelUuid == null) {
            return;
        }
        // Removes the resolved key and also the raw input when it differs, so an untrimmed key
        // such as " x" is cleared as well.
        String key = resolveOriginal(channelUuid, map);
        if (key != null) {
            map.remove(key);
        }
        if (!channelUuid.equals(key)) {
            map.remove(channelUuid);
        }
    }
}
