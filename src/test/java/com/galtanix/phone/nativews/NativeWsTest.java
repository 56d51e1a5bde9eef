/*
 * Runs NativeWsModule against a local WebSocket server that each test starts on a free port and
 * closes afterwards. The module reports progress as WS_EVENT events, which the helpers count by
 * their "type=" field; connecting, subscribing and messages happen on other threads, so tests wait
 * on those counts with TestApp.await. Reconnects are not timed by the test: the module arms an
 * AlarmManager alarm, and fireReconnectAlarm sends that alarm's PendingIntent by hand.
 * invalidate() runs before the server is closed, so sockets and alarms from one test do not reach
 * the next.
 */
package com.galtanix.phone.nativews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galtanix.phone.TestApp.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galtanix.phone.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.WsServerStandIn;

/** The native WebSocket session against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeWsTest {
  private Application app;
  private NativeWsModule ws;
  private WsServerStandIn server;

  @Before
  public void start() throws Exception {
    TestApp.launch();
    app = RuntimeEnvironment.getApplication();
    ws = TestApp.react().getNativeModule(NativeWsModule.class);
    // Port 0 lets the system pick a free port; url() gives the address that results.
    server = new WsServerStandIn().start(0);
  }

  @After
  public void stop() {
    ws.invalidate();
    server.close();
  }

  private static List<String> events() {
    return TestApp.events(NativeWsModule.WS_EVENT);
  }

  private static long count(String type) {
    // Matches "type=" plus the type, so counting "connected" does not also count
    // "type=disconnected".
    return events().stream().filter(e -> e.contains("type=" + type)).count();
  }

  private void connect(String url) throws InterruptedException {
    // The count taken beforehand makes connect wait for a new connected event, so it can be called
    // more than once in a test.
    long before = count("connected");
    ws.setWebSocketSessionEnabled(true);
    // The session is enabled and credentials set before connect; a disabled session is rejected,
    // as aDisabledSessionRefusesToConnect shows.
    ws.updateCredentials("d1", "8001", "138****0000");
    ws.connect(url, "d1", "8001", "138****0000", new PromiseImpl("connect"));
    await("connected", () -> count("connected") > before);
  }

  /** Fires the reconnect alarm the module armed, as AlarmManager would. */
  private void fireReconnectAlarm() throws Exception {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Picks the alarm whose saved Intent has the reconnect action, ignoring any other scheduled
    // alarms.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
        .filter(a -> NativeWsAlarmReceiver.ACTION_RECONNECT.equals(
            shadowOf(a.operation).getSavedIntent().getAction()))
        .findFirst().orElse(null);
    assertNotNull("reconnect alarm", alarm);
    // send() delivers the Intent as the alarm would, and idling runs the receiver.
    alarm.operation.send();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void subscribedTopicsReceiveTheirMessagesUntilUnsubscribed() throws Exception {
    connect(server.url());
    ws.subscribe("a", "token-a");
    // An empty token is still subscribed, while the empty topic on the next line is ignored, so
    // exactly two subscribe frames reach the server.
    ws.subscribe("b", "");
    ws.subscribe("", "ignored");
    await("subscribed", () -> server.received.stream().filter(f -> f.contains("\"subscribe\"")).count() == 2);
    // push returns how many clients received the message.
    assertEquals(1, server.push("a", "hello-a"));
    assertEquals(1, server.push("b", "hello-b"));
    await("messages", () -> count("message") == 2);
    assertTrue(events().toString().contains("hello-a") && events().toString().contains("hello-b"));

    ws.unsubscribe("a");
    await("unsubscribed", () -> server.received.stream().anyMatch(f -> f.contains("\"unsubscribe\"")));
    String unsubscribe = server.received.stream().filter(f -> f.contains("\"unsubscribe\"")).findFirst().get();
    // The unsubscribe frame carries the token given at subscribe.
    assertTrue(unsubscribe, unsubscribe.contains("\"token\":\"token-a\""));
    // Once unsubscribed, a push to "a" reaches no client.
    assertEquals(0, server.push("a", "again"));

    ws.getStatus(new PromiseImpl("status"));
    assertTrue(ShadowLog.getLogsForTag(PromiseImpl.TAG).stream()
        .anyMatch(l -> l.msg.startsWith("status resolved:") && l.msg.contains("connected=true")));
  }

  @Test
  public void aServerDropReconnectsAfterTheGrowingBackoffAndResubscribes() throws Exception {
    connect(server.url());
    ws.subscribe("a", "token-a");
    // A push that reaches one client shows the subscription is in place on the server.
    await("subscribed", () -> server.push("a", "first") == 1);

    server.drop();
    await("disconnected", () -> count("disconnected") == 1 && count("reconnect_scheduled") == 1);
    // After 300 real milliseconds no connection exists, because the reconnect waits for the alarm
    // rather than a thread timer.
    Thread.sleep(300);
    // The reported delay is waited: nothing reconnects before it.
    assertEquals(0, server.connections());
    fireReconnectAlarm();
    await("reconnected", () -> count("connected") == 2);
    // Pushes reach the client again after the reconnect, so topics are subscribed afresh on the
    // new socket.
    await("resubscribed", () -> server.push("a", "second") == 1);
    await("message after reconnect", () -> events().toString().contains("second"));

    server.drop();
    await("second drop", () -> count("reconnect_scheduled") == 2);
    List<String> scheduled = events().stream().filter(e -> e.contains("reconnect_scheduled"))
        .collect(Collectors.toList());
    // The delay is taken from each event's text with a regex; the second delay is larger than the
    // first, so the backoff grows between drops.
    double first = Double.parseDouble(scheduled.get(0).replaceAll(".*delayMs=([0-9.]+).*", "$1"));
    double second = Double.parseDouble(scheduled.get(1).replaceAll(".*delayMs=([0-9.]+).*", "$1"));
    assertTrue(scheduled.toString(), second > first);
  }

  @Test
  public void connectingToANewUrlReplacesTheOldSocket() throws Exception {
    connect(server.url());
    try (WsServerStandIn other = new WsServerStandIn().start(0)) {
      connect(other.url());
      // The first server ends with no connections, so connecting to a new URL closes the old
      // socket.
      await("moved", () -> other.connections() == 1 && server.connections() == 0);
    }
  }

  @Test
  public void aDisabledSessionRefusesToConnect() {
    ws.setWebSocketSessionEnabled(false);
    ws.connect(server.url(), "d1", "8001", "", new PromiseImpl("connect"));
    // The rejection is the first promise log, with the exact code and message.
    assertEquals("connect rejected: NO_SESSION webSocketSessionEnabled=false",
        ShadowLog.getLogsForTag(PromiseImpl.TAG).get(0).msg);
  }

  @Test
  public void anOldInstanceTornDownLeavesTheNewInstanceAlarms() throws Exception {
    connect(server.url());
    // A second module instance on the same application; the reconnect alarm below is scheduled
    // app-wide, not by either instance.
    NativeWsModule newer = new NativeWsModule(new ReactApplicationContext(app));
    NativeWsAlarmReceiver.scheduleReconnect(app, 60_000L);
    // Invalidating the older instance leaves the alarm scheduled, while invalidating the newer one
    // cancels it.
    ws.invalidate();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    newer.invalidate();
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
  }
}
