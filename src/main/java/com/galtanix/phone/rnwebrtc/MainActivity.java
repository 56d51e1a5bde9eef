/*
 * Hosts the React Native root component and passes launch intents into JavaScript. On a cold
 * start, a "yunphonepush" link's content or a dial or call number is written to the
 * catalystLocalStorage table under androidNewMessage or dialToNumber, where JavaScript can read it
 * once loaded. When the activity is already running, onNewIntent also sends the same data straight
 * away as events through PushServiceModule.sendEvent. Creation also re-enables the NotifyService
 * component if this app is an enabled notification listener, and window mode changes are passed on
 * to bridge modules.
 */
package com.galtanix.phone.rnwebrtc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import org.json.JSONObject;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.galtanix.phone.aliyunauth.AliyunAuthBridge;
import com.galtanix.phone.notification.NotifyService;
import com.galtanix.phone.push.PushMessageHandler;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.push.VivoPushBootstrap;
import com.galtanix.phone.voippush.VoipColdStartPrefs;
import com.galtanix.phone.windowmode.WindowModeBridgeModule;

public class MainActivity extends ReactActivity {

  /**
   * Assigned in onCreate before any saveKeyValuePair call, which dereferences it without a null
   * check.
   */
  private ReactDatabaseSupplier mReactDatabaseSupplier;

  private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

  /**
   * Event names given to PushServiceModule.sendEvent: EVENT_DIAL carries a number to dial, and
   * EVENT_INCALL carries push text content.
   */
  private static final String EVENT_DIAL = "com.galtanix.phone.dial";
  private static final String EVENT_INCALL = "com.galtanix.phone.push";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means no saved view state is restored on
    // recreation.
    super.onCreate(null);

    // Must run before the intent handling below, because saveKeyValuePair uses this supplier.
    mReactDatabaseSupplier = ReactDatabaseSupplier.getInstance(getApplicationContext());

    Intent intent = getIntent();
    if (intent.getData() != null){
      Log.d("New Intent create", intent.getAction());
      Log.d("New Intent create", intent.getData().toString());

      String scheme = intent.getScheme();
      if (scheme.equals("yunphonepush")) {
        String content = intent.getStringExtra("content");
        // No event is sent here, so the stored value is the only handoff of the message on a cold
        // start.
        saveKeyValuePair("androidNewMessage", content);
      }
      if (Intent.ACTION_DIAL.equals(intent.getAction()) || Intent.ACTION_CALL.equals(intent.getAction())) {
        // The number after "tel:", with escapes such as %2B for "+" decoded
        String phoneNumber = intent.getData().getSchemeSpecificPart();
        Log.d("Create Intent Received", "Received phone number : " + phoneNumber);
        saveKeyValuePair("dialToNumber", phoneNumber);
      }
    }else{
      Log.d("Create Intent Received", "Null intent received");
    }

    // Runs only when isEnable finds this package among the enabled notification listeners.
    if (isEnable()) {
      toggleNotificationListenerService(MainActivity.this);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent.getData() != null){
      Log.d("New Intent open", intent.getAction());
      Log.d("New Intent open", intent.getData().toString());

      String scheme = intent.getScheme();
      if (scheme.equals("yunphonepush")) {
        String content = intent.getStringExtra("content");
        saveKeyValuePair("androidNewMessage", content);
        WritableMap params = Arguments.createMap();
        params.putString("eventType", PushMessageHandler.EVENT_TYPE_TEXT);
        params.putString("eventId", "");
        params.putString("eventTitle", "");
        params.putString("eventContent", content);
        // Unlike onCreate, the message is stored and also emitted right away, with an empty id and
        // title.
        PushServiceModule.sendEvent(EVENT_INCALL, params);
      }
      if (Intent.ACTION_DIAL.equals(intent.getAction()) || Intent.ACTION_CALL.equals(intent.getAction())) {
        // The number after "tel:", with escapes such as %2B for "+" decoded
        String phoneNumber = intent.getData().getSchemeSpecificPart();
        Log.d("New Intent", "Received phone number : " + phoneNumber);
        WritableMap params = Arguments.createMap();
        params.putString("number", phoneNumber);
        PushServiceModule.sendEvent(EVENT_DIAL, params);
      }
    }else{
      Log.d("New Intent", "null intent received");
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Splits the secure setting, a colon-separated list of flattened component names, so
   * "a.b/.X:c.d/.Y" gives two entries. Returns true at the first entry whose package equals this
   * app's. Entries that ComponentName cannot parse are skipped, and a missing or empty setting
   * returns false.
   */
  private boolean isEnable() {
    String pkgName = getPackageName();
    final String flat = Settings.Secure.getString(getContentResolver(),
            ENABLED_NOTIFICATION_LISTENERS);
    if (!TextUtils.isEmpty(flat)) {
      final String[] names = flat.split(":");
      for (int i = 0; i < names.length; i++) {
        final ComponentName cn = ComponentName.unflattenFromString(names[i]);
        if (cn != null) {
          if (TextUtils.equals(pkgName, cn.getPackageName())) {
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * The component is disabled first and then enabled, so it always ends enabled. DONT_KILL_APP
   * keeps this process alive across both changes.
   */
  private void toggleNotificationListenerService(Context mContext) {
    Log.d("MyNotification", "toggleNotificationListenerService");
    PackageManager pm = mContext.getPackageManager();
    pm.setComponentEnabledSetting(new ComponentName(mContext, NotifyService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    pm.setComponentEnabledSetting(new ComponentName(mContext, NotifyService.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "YunPhone";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. Internally used to create component
   * manager. You can override this method to customize the way React Native is rendered.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  /**
   * Keeps the old renderer: the root view is built with Fabric off, and isFabricEnabled also
   * returns false so the delegate matches it.
   */
  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      ReactRootView reactRootView = new ReactRootView(getContext());
      reactRootView.setIsFabric(false);
      return reactRootView;
    }

    @Override
    protected boolean isFabricEnabled() {
      return false;
    }
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    WindowModeBridgeModule.onMultiWindowModeChanged(this, isInMultiWindowMode);
    AliyunAuthBridge.onWindowModeChanged(this);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    WindowModeBridgeModule.onPictureInPictureModeChanged(this, isInPictureInPictureMode);
  }

  @Override
  public void onBackPressed() {
    // Sends the whole task to the background instead of finishing, so this activity and its
    // JavaScript state survive a back press.
    moveTaskToBack(true);
  }

  /**
   * Drops the incoming call kept for a cold start once that call has ended: the stored ring in
   * androidNewMessage (other messages stay) and the native active ring.
   */
  public static void clearIncomingCallColdStartPending() {
    Context app = VivoPushBootstrap.resolveAppContext(null);
    // Without an application context, neither the ring nor the stored message is cleared.
    if (app == null) {
      return;
    }
    // Cleared before the storage check, so it happens even if reading or parsing the stored value
    // fails.
    VoipColdStartPrefs.clearActiveRing(app);
    try {
      String stored = PushMessageHandler.readStorageValue(app, "androidNewMessage");
      // Deletes only a stored JSON object whose callstatus is "ring". For example,
      // {"callstatus":"ring"} is removed, while {"callstatus":"end"} and plain text stay. Text
      // that starts with "{" but is not valid JSON throws, and the exception is logged.
      if (stored != null && stored.trim().startsWith("{")
          && "ring".equals(new JSONObject(stored.trim()).optString("callstatus", ""))) {
        ReactDatabaseSupplier.getInstance(app).get()
            .delete("catalystLocalStorage", "key = ?", new String[] {"androidNewMessage"});
      }
    } catch (Exception e) {
      Log.w("ColdStartPending", e.getMessage(), e);
    }
  }

  /**
   * INSERT OR REPLACE keeps one row per key, so a second save with the same key overwrites the
   * first. A null value makes bindString throw. That exception is caught and logged, and nothing
   * is written.
   */
  private void saveKeyValuePair(String keyName, String value) {

    String sql = "INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);";
    SQLiteStatement statement = mReactDatabaseSupplier.get().compileStatement(sql);
    try {
      mReactDatabaseSupplier.get().beginTransaction();
      statement.clearBindings();
      statement.bindString(1, keyName);
      statement.bindString(2, value);
      statement.execute();
      mReactDatabaseSupplier.get().setTransactionSuccessful();
      Log.d("Storage Number", "success");
    } catch (Exception e) {
      Log.w("Storage Number Error 1", e.getMessage(), e);
    } finally {
      statement.close();
      try {
        // Commits only if setTransactionSuccessful was reached; otherwise the insert is rolled
        // back.
        mReactDatabaseSupplier.get().endTransaction();
      } catch (Exception e) {
        Log.w("Storage Number Error 2", e.getMessage(), e);
      }
    }
  }

}
