/* Stand-in for React Native's ReactActivityDelegate: loads the root view into its activity. */
package com.facebook.react;

import android.content.Context;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected Context getContext() {
    return activity;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  /**
   * Never calls setIsFabric, so isFabricEnabled has no effect here, unlike React Native, which
   * sets the root view's Fabric flag from it.
   */
  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected boolean isFabricEnabled() {
    return false;
  }

  void onCreate() {
    ReactRootView rootView = createRootView();
    rootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), mainComponentName);
    activity.setContentView(rootView);
  }

  void onResume() {
    getReactNativeHost().getReactInstanceManager().onHostResume(activity);
  }

  void onDestroy() {
    getReactNativeHost().getReactInstanceManager().onHostDestroy(activity);
  }
}
