/*
 * Stand-in for the React Native AsyncStorage module's ReactDatabaseSupplier: the SQLite database
 * whose table catalystLocalStorage(key, value) the JS AsyncStorage reads.
 */
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "RKStorage";
  public static final String TABLE_CATALYST = "catalystLocalStorage";
  private static ReactDatabaseSupplier instance;

  private ReactDatabaseSupplier(Context context) {
    super(context, DATABASE_NAME, null, 1);
  }

  public static synchronized ReactDatabaseSupplier getInstance(Context context) {
    if (instance == null) {
      instance = new ReactDatabaseSupplier(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_CATALYST
        + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  /**
   * Opens the database with no size limit and no retry, unlike the library, which retries a failed
   * open and caps the database size.
   */
  public synchronized SQLiteDatabase get() {
    return getWritableDatabase();
  }
}
