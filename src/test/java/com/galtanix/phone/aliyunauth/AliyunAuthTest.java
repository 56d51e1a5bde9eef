/*
 * Drives one-click sign-in end to end: the test calls the native module as JS would, idles the
 * main looper so posted work runs, then turns the started login Intent into a live activity and
 * clicks it, dismisses it or backs out of it. Promise outcomes are read back in the order they
 * settled from TestApp.promises(), so each index depends on every call made before it in the test.
 * Init has to come before the token calls, and each opened page settles the promise of the latest
 * getOneClickToken call.
 */
package com.galtanix.phone.aliyunauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.bridge.PromiseImpl;
import com.galtanix.phone.TestApp;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.rnwebrtc.R;
import com.mobile.auth.gatewayauth.LoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/** One-click sign-in through AliyunAuthModule, the bridge and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AliyunAuthTest {

  /**
   * The module settles promises through posted main-thread work, so the looper is idled first;
   * without it, results still queued would be missing from the list.
   */
  private static List<String> promises() {
    shadowOf(Looper.getMainLooper()).idle();
    return TestApp.promises();
  }

  /** The login page the gateway opened, shown as Android would. */
  private static Activity openedPage(Application app) {
    // Removes the next started-activity Intent from the shadow queue, so each call has to match
    // exactly one page launch.
    Intent page = shadowOf(app).getNextStartedActivity();
    assertEquals(LoginAuthActivity.class.getName(), page.getComponent().getClassName());
    // setup() runs create, start and resume, so the page's window and content view exist for the
    // colour check and the click.
    return Robolectric.buildActivity(LoginAuthActivity.class, page).setup().get();
  }

  @Test
  public void signInNeedsInitThenResolvesTokensAndThePageCloses() {
    MainActivity main = TestApp.launch();
    Application app = RuntimeEnvironment.getApplication();
    AliyunAuthModule auth = TestApp.react().getNativeModule(AliyunAuthModule.class);
    // Clears the secret first, so the calls below meet an uninitialised module whatever earlier
    // tests set.
    AliyunAuthBridge.setSecretInfo(null);

    auth.getPreLoginToken(new PromiseImpl("pre"));
    auth.getOneClickToken("sdk", new PromiseImpl("token"));
    // Both calls are rejected with NOT_INIT before any init, in the order they were made.
    assertTrue(promises().get(0).startsWith("pre rejected: NOT_INIT"));
    assertTrue(promises().get(1).startsWith("token rejected: NOT_INIT"));
    // Clearing the log restarts the promise list, which is why init is at index 0 of the next
    // list.
    ShadowLog.clear();

    // The secret is padded with spaces, and init still resolves true.
    auth.initAliyunAuth("  secret  ", new PromiseImpl("init"));
    auth.getPreLoginToken(new PromiseImpl("pre"));
    auth.getOneClickToken("sdk", new PromiseImpl("token"));
    shadowOf(Looper.getMainLooper()).idle();
    Activity page = openedPage(app);
    assertEquals(app.getColor(R.color.navigation_bar_surface), page.getWindow().getNavigationBarColor());
    ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0).performClick();
    List<String> settled = promises();
    assertEquals("init resolved: true", settled.get(0));
    assertTrue(settled.get(1), settled.get(1).matches("pre resolved: \\S+"));
    assertTrue(settled.get(2), settled.get(2).matches("token resolved: \\S+"));
    // Exactly three results: getPreLoginToken opens no page, and no promise is settled twice.
    assertEquals(3, settled.size());

    // dismissAuthPage closes an open page; leaving the page with back rejects as a user switch.
    auth.getOneClickToken("sdk", new PromiseImpl("again"));
    shadowOf(Looper.getMainLooper()).idle();
    page = openedPage(app);
    // dismissAuthPage finishes the open page once the looper runs.
    auth.dismissAuthPage();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.isFinishing());
    // A window-mode change closes the page and opens it again for the same promise.
    auth.getOneClickToken("sdk", new PromiseImpl("reopen"));
    shadowOf(Looper.getMainLooper()).idle();
    page = openedPage(app);
    // A multi-window change finishes the page at once; the reopen is posted with a delay, and
    // idleFor(150 ms) lets it run.
    main.onMultiWindowModeChanged(true, new Configuration());
    assertTrue(page.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    ((ViewGroup) openedPage(app).findViewById(android.R.id.content)).getChildAt(0).performClick();
    // Index 3 holds "reopen", so the dismissed "again" promise added nothing to the list before
    // it.
    assertTrue(promises().get(3), promises().get(3).matches("reopen resolved: \\S+"));

    auth.getOneClickToken("sdk", new PromiseImpl("cancel"));
    shadowOf(Looper.getMainLooper()).idle();
    // Pressing back on the page rejects the waiting promise with USER_SWITCH.
    openedPage(app).onBackPressed();
    assertTrue(promises().get(4), promises().get(4).startsWith("cancel rejected: USER_SWITCH"));
  }
}
