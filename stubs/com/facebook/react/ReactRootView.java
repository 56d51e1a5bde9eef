/* Stand-in for React Native's ReactRootView: a plain view naming the JS component it would show. */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  private boolean fabric;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean fabric) {
    this.fabric = fabric;
  }

  public void startReactApplication(ReactInstanceManager manager, String moduleName) {
    manager.createReactContextInBackground();
    TextView label = new TextView(getContext());
    label.setText(moduleName + (fabric ? " (Fabric)" : ""));
    addView(label);
  }
}
