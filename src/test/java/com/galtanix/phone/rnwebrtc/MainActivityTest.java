/*
 * Checks how MainActivity handles a tel: dial intent and a yunphonepush: view intent. The intent
 * it is launched with is only written to AsyncStorage, with no event. Intents handed to the
 * running activity become events for JS, and push content is also stored. Events are gathered from
 * the log and build up over the test, so later checks index past the earlier ones.
 */
package com.galtanix.phone.rnwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.react.bridge.ReactContext;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Reads the row straight from AsyncStorage's catalystLocalStorage table and gives null when the
   * key has no row, so a missing write shows up as null rather than an exception.
   */
  private static String stored(String key) {
    try (Cursor c = ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get()
        .rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", new String[] {key})) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /**
   * Returns every message logged under ReactContext.EVENT_TAG since the test began, in order, so
   * index 1 below is the second event emitted.
   */
  private static List<String> events() {
    return ShadowLog.getLogsForTag(ReactContext.EVENT_TAG).stream()
        .map(l -> l.msg).collect(Collectors.toList());
  }

  @Test
  public void dialAndPushIntentsAreStoredAtStartAndEmittedWhenRunning() {
    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+86123", null));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, dial).setup();
    assertEquals("+86123", stored("dialToNumber"));
    // The dial number given at launch is stored only, so nothing has been emitted yet.
    assertTrue(events().isEmpty());

    controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "*31#456", null)));
    assertEquals("[com.galtanix.phone.dial {number=*31#456}]", events().toString());

    Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("yunphonepush://open"))
        .putExtra("content", "hello");
    controller.newIntent(push);
    assertEquals("hello", stored("androidNewMessage"));
    // Index 1 because the dial event from the new intent above is still element 0.
    assertTrue(events().get(1).startsWith("com.galtanix.phone.push {"));
    assertTrue(events().get(1).contains("eventContent=hello"));
  }
}
