/*
 * Stand-in for SQLCipher's SQLiteDatabase (native encryption can't load on a JVM). It hands on to
 * android.database.sqlite and keeps the key check: a database created with a key stores a digest
 * of it, and opening with another key fails as SQLCipher does ("file is not a database").
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.Cursor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SQLiteDatabase {
  public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
  public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
  public static final int CREATE_IF_NECESSARY =
      android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
  private static final String KEY_TABLE = "sqlcipher_stand_in_key";

  /** A cursor factory; none is used here. */
  public interface CursorFactory {}

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * Does nothing in this stub, while SQLCipher loads its native libraries here before any database
   * can be opened.
   */
  public static void loadLibs(Context context) {}

  private static String digest(String password) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The factory argument is ignored. The file is a plain SQLite database whose only key check is
   * the stored digest, so its data can be read without the key, unlike a SQLCipher file.
   */
  public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory,
      int flags) {
    android.database.sqlite.SQLiteDatabase db =
        android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
    try (android.database.Cursor c = db.rawQuery(
        "SELECT digest FROM " + KEY_TABLE + " LIMIT 1", null)) {
      if (c.moveToFirst() && c.getString(0).equals(digest(password))) {
        return new SQLiteDatabase(db);
      }
    } catch (SQLiteException e) {
      // no key table: not a database this key opens
    }
    db.close();
    throw new SQLiteException("file is not a database");
  }

  public static SQLiteDatabase openOrCreateDatabase(String path, String password,
      CursorFactory factory) {
    android.database.sqlite.SQLiteDatabase db =
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
    db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (digest TEXT NOT NULL)");
    try (android.database.Cursor c = db.rawQuery("SELECT digest FROM " + KEY_TABLE, null)) {
      if (!c.moveToFirst()) {
        db.execSQL("INSERT INTO " + KEY_TABLE + " (digest) VALUES (?)",
            new Object[] {digest(password)});
      } else if (!c.getString(0).equals(digest(password))) {
        db.close();
        throw new SQLiteException("file is not a database");
      }
    }
    return new SQLiteDatabase(db);
  }

  private static class CipherCursor extends CursorWrapper implements Cursor {
    CipherCursor(android.database.Cursor cursor) {
      super(cursor);
    }
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return new CipherCursor(db.rawQuery(sql, selectionArgs));
  }

  public void execSQL(String sql, Object[] bindArgs) {
    db.execSQL(sql, bindArgs);
  }

  public void close() {
    db.close();
  }
}
