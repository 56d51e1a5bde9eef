/*
 * Stand-in for MMKV (the native key-value store of react-native-mmkv-storage): each instance keeps
 * its key/values in a properties file under the app's files/mmkv folder.
 */
package com.ammarahmed.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {
  private static File rootDir;
  private final File file;
  private final Properties values = new Properties();

  private MMKV(File file) {
    this.file = file;
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("MMKV read failed: " + file, e);
      }
    }
  }

  public static synchronized String initialize(Context context) {
    rootDir = new File(context.getFilesDir(), "mmkv");
    rootDir.mkdirs();
    return rootDir.getAbsolutePath();
  }

  public static synchronized MMKV mmkvWithID(String mmapID) {
    if (rootDir == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
    return new MMKV(new File(rootDir, mmapID));
  }

  public synchronized String decodeString(String key, String defaultValue) {
    return values.getProperty(key, defaultValue);
  }

  public synchronized boolean encode(String key, String value) {
    values.setProperty(key, value);
    // Each encode rewrites the whole properties file, unlike MMKV, which writes through a
    // memory-mapped file.
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
