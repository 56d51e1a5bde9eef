/*
 * Reads a string from the default MMKV instance directly, for code that runs before the React
 * Native side is up. readString first makes sure the native library is loaded and MMKV is
 * initialized, each at most once per process. It then opens the default instance through the alias
 * recorded in the mmkvIDStore instance. Both one-time steps use volatile flags with double-checked
 * locking, and readString turns any failure into null.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ammarahmed.mmkv.MMKV;
import com.facebook.soloader.SoLoader;

import org.json.JSONObject;

/**
 * 读取 RN MMKV 默认实例中的字符串值。
 * <p>
 * 供 VoIP 冷启动（不经 Bridge）直接读 {@code yunphone_domain} 等 key。
 * 若 RN 侧已初始化 MMKV，{@link #ensureInitialized(Context)} 会跳过 {@code MMKV.initialize}。
 */
final class YunMmkvReader {

    private static final String TAG = "Voip.Mmkv";
    private static final String ID_STORE = "mmkvIDStore";
    private static final String INSTANCE_ID = "default";

    private static volatile boolean initialized = false;
    private static volatile boolean nativeLibraryLoaded = false;

    private YunMmkvReader() {
    }

    @Nullable
    static String readString(@Nullable Context context, @Nullable String key) {
        if (context == null || key == null || key.isEmpty()) {
            return null;
        }
        try {
            ensureInitialized(context);
            MMKV store = openDefaultInstance();
            if (store == null) {
                Log.d(TAG, "readString openDefaultInstance null key=" + key);
                return null;
            }
            String value = store.decodeString(key, null);
            Log.d(TAG, "readString key=" + key + " hit=" + (value != null && !value.isEmpty()));
            return value;
        } catch (Throwable e) {
            Log.w(TAG, "readString failed key=" + key, e);
            return null;
        }
    }

    /**
     * 加载 rnmmkv 原生库；SoLoader 失败时回退到 System.loadLibrary。
     */
    private static void ensureNativeLibraryLoaded() {
        if (nativeLibraryLoaded) {
            return;
        }
        synchronized (YunMmkvReader.class) {
            if (!nativeLibraryLoaded) {
                // If SoLoader cannot load the library, System.loadLibrary is tried. If that also
                // throws, the flag stays false and the error reaches readString, which logs it and
                // returns null.
                try {
                    SoLoader.loadLibrary("rnmmkv");
                } catch (Throwable t) {
                    System.loadLibrary("rnmmkv");
                }
                nativeLibraryLoaded = true;
            }
        }
    }

    /**
     * 若 RN 侧已 {@code MMKV.initialize} 过，则不重复 initialize。
     */
    private static void ensureInitialized(Context context) {
        if (initialized) {
            return;
        }
        synchronized (YunMmkvReader.class) {
            if (!initialized) {
                ensureNativeLibraryLoaded();
                Context app = context.getApplicationContext();
                // 探测默认实例是否可用；探测异常视为未初始化
                boolean alreadyInitialized = false;
                try {
                    alreadyInitialized = openDefaultInstance() != null;
                } catch (Throwable e) {
                    Log.d(TAG, "MMKV probe before init failed", e);
                }
                // A non-null probe result means MMKV.initialize already ran, so it is not
                // repeated. initialized is set after either branch, so the probe runs once per
                // process unless initialize throws.
                if (!alreadyInitialized) {
                    MMKV.initialize(app);
                    Log.d(TAG, "MMKV jniInitialize (cold-start voip path)");
                } else {
                    Log.d(TAG, "MMKV skip jniInitialize (RN already initialized)");
                }
                initialized = true;
            }
        }
    }

    /**
     * 从 mmkvIDStore 查 default 的别名映射并打开对应实例。
     */
    @Nullable
    private static MMKV openDefaultInstance() {
        // The mmkvIDStore entry keyed by "default" holds JSON whose alias field names the real
        // instance ID. With no entry or no alias, the plain "default" ID is opened; if that
        // returns null, the hex-named ID from hexAliasForDefault is tried.
        MMKV idStore = MMKV.mmkvWithID(ID_STORE);
        String realID = INSTANCE_ID;
        if (idStore != null) {
            String json = idStore.decodeString(INSTANCE_ID, null);
            String alias = parseAlias(json);
            if (alias != null && !alias.isEmpty()) {
                realID = alias;
            }
        }
        if (INSTANCE_ID.equals(realID)) {
            MMKV store = MMKV.mmkvWithID(INSTANCE_ID);
            if (store != null) {
                return store;
            }
            return MMKV.mmkvWithID(hexAliasForDefault());
        }
        return MMKV.mmkvWithID(realID);
    }

    @Nullable
    private static String parseAlias(@Nullable String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON and a missing or empty alias all give null, which leaves
            // openDefaultInstance on the default ID.
            JSONObject obj = new JSONObject(json);
            String alias = obj.optString("alias", "");
            return alias.isEmpty() ? null : alias;
        } catch (Exception e) {
            return null;
        }
    }

    /** "com.MMKV.default" 的十六进制形式 */
    private static String hexAliasForDefault() {
        return stringToHex("com.MMKV." + INSTANCE_ID);
    }

    /**
     * Each char is appended as the unpadded hex of its code, so ASCII letters and dots each give
     * two digits; for example, 'A' gives "41".
     */
    private static String stringToHex(String str) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            hex.append(Integer.toHexString(str.charAt(i)));
        }
        return hex.toString();
    }
}
