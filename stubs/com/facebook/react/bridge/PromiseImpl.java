/* Stand-in for React Native's PromiseImpl: settles by logging the value or the error. */
package com.facebook.react.bridge;

import android.util.Log;

public class PromiseImpl implements Promise {
  public static final String TAG = "Promise";
  private final String label;

  public PromiseImpl(String label) {
    this.label = label;
  }

  @Override
  public void resolve(Object value) {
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
  public void reject(String code, String message, Throwable throwable) {
    Log.i(TAG, label + " rejected: " + code + " " + message);
  }
}
