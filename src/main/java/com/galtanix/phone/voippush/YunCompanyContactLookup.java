/*
 * Resolves an incoming caller number to a display name without going through the JS bridge.
 * resolveIncomingDisplay normalizes the number and asks lookupName for a company-directory name
 * from the SQLCipher database; only on a miss does it ask the system contacts provider. lookupName
 * needs a domain (from VoipColdStartPrefs, else from MMKV via YunMmkvReader), a key from
 * DbEncKeyReader and an existing database file, and returns null if any is missing. Failures give
 * null or an empty name, and log lines mask the number.
 */
package com.galtanix.phone.voippush;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 冷启动 / Service 侧 dem_number → dem_name（Native 直连 SQLCipher，不经过 JS Bridge）。
 */
public final class YunCompanyContactLookup {

    private static final String TAG = "Voip.ContactLookup";
    private static final String DB_FILE = "hb_yunphone_enc.db";
    private static final String DOMAIN_KEY = "yunphone_domain";
    /**
     * The same digits are bound to all three number columns, so a match on any of them hits. Only
     * type 1 rows in the current domain count, and the lowest dem_order wins when several rows
     * match.
     */
    private static final String QUERY_SQL = "SELECT dem_name FROM yun_dep WHERE domain = ? AND type = 1"
            + " AND (dem_number = ? OR dem_phone = ? OR dem_ani = ?)"
            + " ORDER BY dem_order ASC LIMIT 1";

    /**
     * Volatile so the unlocked first check in ensureSqlCipherLoaded sees a load finished on
     * another thread.
     */
    private static volatile boolean sSqlCipherLoaded = false;

    private YunCompanyContactLookup() {
    }

    public static final class LookupResult {
        /** 来电展示名 */
        public final String displayName;
        /** 命中的联系人名；无则空字符串 */
        public final String resolvedName;

        LookupResult(String displayName, String resolvedName) {
            this.displayName = displayName;
            this.resolvedName = resolvedName;
        }
    }

    /**
     * Keeps only ASCII digits and strips a leading 86 only when exactly 13 digits remain. "+86
     * 138-0013-8000" gives "8613800138000", which becomes "13800138000"; a 12-digit string
     * starting with 86 is left as is. Null or empty input gives "".
     */
    public static String normalizeDigits(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        String digits = sb.toString();
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    /**
     * 解析来电原始号码 → 展示名 + 命中名（可能为空）。
     */
    @NonNull
    public static LookupResult resolveIncomingDisplay(@Nullable Context context, @Nullable String rawInput) {
        String trimmed = rawInput == null ? "" : rawInput.trim();
        String digits = normalizeDigits(trimmed);
        // The company directory is tried first, and the system contacts name is used only when it
        // gives nothing, so a directory hit wins over a phone contact.
        String cachedName = lookupName(context, digits);
        if (cachedName == null || cachedName.isEmpty()) {
            String sysName = lookupSystemContactName(context, trimmed, digits);
            if (sysName != null && !sysName.isEmpty()) {
                cachedName = sysName;
            }
        }
        // The trimmed raw input is preferred for the title, with the digits used only when the
        // input was blank. resolvedName is "" rather than null on a miss.
        String title = VoipIncomingDisplayName.build(trimmed.isEmpty() ? digits : trimmed,
                cachedName == null ? "" : cachedName);
        return new LookupResult(title, cachedName != null ? cachedName : "");
    }

    /**
     * 按 domain 与号码在加密库 yun_dep 中查公司通讯录名；
     * domain 先读 SharedPreferences 镜像，缺失时读 MMKV。
     */
    @Nullable
    public static String lookupName(@Nullable Context context, String rawDigits) {
        if (context == null || rawDigits == null || rawDigits.isEmpty()) {
            return null;
        }
        Context appCtx = context.getApplicationContext();
        String domain = VoipColdStartPrefs.readDomain(appCtx);
        String source;
        if (domain != null && !domain.isEmpty()) {
            source = "prefs";
        } else {
            domain = YunMmkvReader.readString(appCtx, DOMAIN_KEY);
            source = "mmkv";
        }
        if (domain == null || domain.trim().isEmpty()) {
            Log.d(TAG, "domain empty, skip lookup digits=" + maskDigits(rawDigits));
            return null;
        }
        domain = domain.trim();
        // Writes the domain back to the prefs mirror, so a value first found in MMKV is read from
        // prefs on later calls.
        VoipColdStartPrefs.writeDomain(appCtx, domain);
        Log.d(TAG, "domain ready source=" + source
                + " len=" + domain.length() + " digits=" + maskDigits(rawDigits));

        // With no key, or before the database file exists, nothing can be read. Both cases return
        // null before the native library is loaded or the file is opened.
        final String hexKey = DbEncKeyReader.readHexKey(context.getApplicationContext());
        if (hexKey == null || hexKey.isEmpty()) {
            Log.d(TAG, "db key unavailable");
            return null;
        }
        File dbFile = resolveDbFile(context.getApplicationContext());
        if (dbFile == null || !dbFile.exists()) {
            Log.d(TAG, "db not exists yet path=" + (dbFile == null ? "null" : dbFile.getAbsolutePath()));
            return null;
        }

        // The SQLCipher native libraries must be loaded before openDatabase; the file is then
        // opened read-only with the key as passphrase.
        ensureSqlCipherLoaded(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), hexKey, null,
                    SQLiteDatabase.OPEN_READONLY);
            if (db == null) {
                return null;
            }
            // Only the first row is read, and a blank name counts as a miss. Any exception is
            // logged and turned into null. The finally block closes the cursor and database on
            // every path, including the early return on a hit.
            cursor = db.rawQuery(QUERY_SQL, new String[]{domain, rawDigits, rawDigits, rawDigits});
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    String trimmed = name.trim();
                    Log.i(TAG, "hit digits=" + maskDigits(rawDigits) + " nameLen=" + trimmed.length());
                    return trimmed;
                }
            }
            Log.d(TAG, "miss digits=" + maskDigits(rawDigits));
        } catch (Throwable e) {
            Log.w(TAG, "lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    @Nullable
    private static String lookupSystemContactName(@Nullable Context context,
                                                  @Nullable String rawInput,
                                                  @Nullable String rawDigits) {
        if (context == null) {
            return null;
        }
        Context appCtx = context.getApplicationContext();
        if (ContextCompat.checkSelfPermission(appCtx, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_CONTACTS 未授权，跳过系统通讯录解析 digits=" + maskDigits(rawDigits));
            return null;
        }
        // The trimmed raw input is preferred as the lookup string, so formatting such as a leading
        // + reaches the provider; the digits are used only when the input is blank.
        String query = rawInput != null && !rawInput.trim().isEmpty() ? rawInput.trim() : rawDigits;
        if (query == null || query.isEmpty()) {
            return null;
        }
        android.database.Cursor cursor = null;
        try {
            // PhoneLookup's filter URI lets the contacts provider do its own number matching; only
            // the first row's display name is used.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(query));
            cursor = appCtx.getContentResolver().query(
                    uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                Log.d(TAG, "系统通讯录未命中 digits=" + maskDigits(rawDigits));
                return null;
            }
            int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            if (idx < 0) {
                Log.d(TAG, "系统通讯录未命中 digits=" + maskDigits(rawDigits));
                return null;
            }
            String name = cursor.getString(idx);
            if (name == null || name.trim().isEmpty()) {
                Log.d(TAG, "系统通讯录未命中 digits=" + maskDigits(rawDigits));
                return null;
            }
            Log.i(TAG, "系统通讯录命中 digits=" + maskDigits(rawDigits)
                    + " nameLen=" + name.trim().length());
            return name.trim();
        } catch (SecurityException e) {
            Log.w(TAG, "系统通讯录无访问权限，跳过 digits=" + maskDigits(rawDigits), e);
            return null;
        } catch (Throwable e) {
            Log.w(TAG, "系统通讯录解析失败，跳过 digits=" + maskDigits(rawDigits), e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Nullable
    private static File resolveDbFile(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        return context.getDatabasePath(DB_FILE);
    }

    /**
     * Double-checked: the flag is set only after loadLibs returns, so if loading throws the flag
     * stays false and the next call tries again.
     */
    private static void ensureSqlCipherLoaded(Context context) {
        if (sSqlCipherLoaded) {
            return;
        }
        synchronized (YunCompanyContactLookup.class) {
            if (!sSqlCipherLoaded) {
                SQLiteDatabase.loadLibs(context.getApplicationContext());
                sSqlCipherLoaded = true;
            }
        }
    }

    /**
     * Strings of 8 or fewer chars are returned unmasked; longer ones keep the first 3 and last 4
     * chars, so "13800138000" logs as "138…8000".
     */
    private static String maskDigits(String digits) {
        if (digits == null || digits.length() <= 8) {
            return digits == null ? "" : digits;
        }
        return digits.substring(0, 3) + "…" + digits.substring(digits.length() - 4);
    }
}
