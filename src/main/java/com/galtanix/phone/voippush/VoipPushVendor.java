/*
 * Names the vendor channel for VoIP push; wire is the text used in the login report, and fromWire
 * maps such text back to a constant.
 */
package com.galtanix.phone.voippush;

/**
 * VoIP 推送厂商标识（登录上报的 vendor 字段）。
 */
public enum VoipPushVendor {
    OPPO("OPPO"),
    VIVO("VIVO"),
    NONE("NONE");

    public final String wire;

    VoipPushVendor(String wire) {
        this.wire = wire;
    }

    public static VoipPushVendor fromWire(String wire) {
        if (wire == null) {
            return NONE;
        }
        // Trimming and upper-casing make " vivo " map to VIVO; null or any other text gives NONE,
        // so the result is never null.
        String w = wire.trim().toUpperCase();
        if ("OPPO".equals(w)) {
            return OPPO;
        }
        if ("VIVO".equals(w)) {
            return VIVO;
        }
        return NONE;
    }
}
