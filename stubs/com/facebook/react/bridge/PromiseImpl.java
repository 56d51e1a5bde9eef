/*
 * Stand-in for React Native's PromiseImpl: settles once, by logging the value or the error; later
 * calls are ignored and logged as such.
 */
package com.facebook.react.bridge;

import android.util.Log;

public class PromiseImpl implements Promise {
  public static final String TAG = "Promise";
  private final String label;
  private boolean settled;

  public PromiseImpl(String label) {
    this.label = label;
  }

  @Override
  public synchronized void resolve(Object value) {
    if (settled) {
      Log.w(TAG, label + " already settled, ignored: " + value);
      return;
    }
    settled = true;
    Log.i(TAG, label + " resolved: " + value);
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage(), throwable);
  }

  @Override
  public synchronized void reject(String code, String message, Throwable throwable) {
    if (settled) {
      Log.w(TAG, label + " already settled, ignored: " + code + " " + message);
      return;
    }
    settled = true;
    Log.i(TAG, label + " rejected: " + code + " " + message);
  }
}
