/*
 * Runs QwenAsrModule's microphone recognition against a local ASR server by pointing the DashScope
 * SDK's static Constants.baseWebsocketApiUrl at it before each test and restoring it afterwards.
 * Robolectric's AudioRecord is fed a generated 440 Hz tone at real-time pace, so the results the
 * server returns come from actual audio. Promise outcomes and JS events are read from log tags
 * after idling the main looper, and waits poll through an await that idles on each check, because
 * results arrive from the recording and socket threads. server.actions lists the task commands the
 * server received, and tests count them to follow a session.
 */
package com.galtanix.phone.qwenasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;

import com.alibaba.dashscope.utils.Constants;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.galtanix.phone.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AsrServerStandIn;

/** Speech recognition from the microphone through the DashScope SDK and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QwenAsrTest {
  private QwenAsrModule asr;
  private AsrServerStandIn server;
  /**
   * The SDK's URL is a static field shared by every test, so the default is kept here and restored
   * in stop().
   */
  private final String defaultUrl = Constants.baseWebsocketApiUrl;

  @Before
  public void start() throws Exception {
    TestApp.launch();
    asr = TestApp.react().getNativeModule(QwenAsrModule.class);
    server = new AsrServerStandIn().start(0);
    Constants.baseWebsocketApiUrl = server.url();
    // The microphone hears a steady tone at a quarter of full scale, in real time.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private int t;

      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        // At most 640 bytes, with the last bit cleared so only whole 16-bit samples are written:
        // 320 samples is 20 ms at 16000 Hz, matching the 20 ms sleep.
        int n = Math.min(size, 640) & ~1;
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // An interrupted read returns no bytes.
          return 0;
        }
        for (int i = 0; i < n; i += 2, t++) {
          // 8192 is a quarter of the 16-bit full scale; t keeps counting across reads, so the tone
          // has no phase jumps between buffers.
          short s = (short) (8192 * Math.sin(t * 2 * Math.PI * 440 / 16000));
          // Each sample is written little-endian, low byte first.
          buffer[offset + i] = (byte) s;
          buffer[offset + i + 1] = (byte) (s >> 8);
        }
        return n;
      }
    });
  }

  @After
  public void stop() {
    ShadowAudioRecord.clearSource();
    Constants.baseWebsocketApiUrl = defaultUrl;
    server.close();
  }

  private static List<String> logs(String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    return TestApp.logs(tag);
  }

  private static long events(String name) {
    // Events are logged as "name payload"; the trailing space keeps one event name from matching a
    // longer one.
    return logs(ReactContext.EVENT_TAG).stream().filter(m -> m.startsWith(name + " ")).count();
  }

  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // The main looper is idled on each poll, so events posted from other threads reach the log.
    TestApp.await(what, () -> {
      shadowOf(Looper.getMainLooper()).idle();
      return condition.getAsBoolean();
    });
  }

  /** The microphone refused, as without its permission: the recorder stays uninitialised. */
  @Implements(AudioRecord.class)
  public static class ShadowRefusedMicrophone {
    @Implementation
    protected int native_setup(Object recorder, Object attributes, int[] sampleRate,
        int channelMask, int channelIndexMask, int audioFormat, int bufferSize, int[] session,
        Parcel attribution, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
      // Returning ERROR from native_setup leaves the recorder uninitialised; the parameter list
      // has to match AudioRecord's native_setup for the shadow to apply.
      return AudioRecord.ERROR;
    }
  }

  @Test
  public void recognisesTheMicrophoneUntilStoppedAndCancelSendsNoFinal() throws Exception {
    // The next start is made as the failed one is rejected.
    asr.startRecording(" ", "qwen", new PromiseImpl("empty") {
      @Override
      public synchronized void reject(String code, String message, Throwable throwable) {
        super.reject(code, message, throwable);
        asr.startRecording("key", "qwen", new PromiseImpl("start"));
      }
    });
    await("empty key", () -> logs(PromiseImpl.TAG).contains("empty rejected: INIT_ERROR empty apiKey"));
    await("started", () -> logs(PromiseImpl.TAG).contains("start resolved: null"));
    await("first sentence", () -> events(QwenAsrModule.EV_FINAL) == 1);
    // More than one partial result arrives before the first final.
    assertTrue(events(QwenAsrModule.EV_PARTIAL) > 1);
    assertTrue(logs(ReactContext.EVENT_TAG).stream()
        .anyMatch(m -> m.startsWith(QwenAsrModule.EV_LEVEL + " {level=")));
    asr.stopRecording(new PromiseImpl("stop"));
    await("stopped",
        () -> logs(PromiseImpl.TAG).stream().anyMatch(m -> m.startsWith("stop resolved:")));
    String text = logs(PromiseImpl.TAG).stream().filter(m -> m.startsWith("stop resolved:")).findFirst().get();
    // The sentences are computed from the audio: a one-second tone at a quarter of full scale.
    assertTrue(text, text.startsWith("stop resolved: 第1句 时长1000ms 电平18 第2句"));

    long finals = events(QwenAsrModule.EV_FINAL);
    asr.startRecording("key", "qwen", new PromiseImpl("again"));
    await("started again", () -> logs(PromiseImpl.TAG).contains("again resolved: null"));
    // Three server actions mean the session is streaming; cancelling then produces a fourth
    // action, the finish, but no new final event.
    await("partial", () -> server.actions.size() == 3);
    Thread.sleep(300);
    asr.cancelRecording();
    await("finished", () -> server.actions.size() == 4);
    Thread.sleep(200);
    assertEquals(finals, events(QwenAsrModule.EV_FINAL));
  }

  @Test
  public void aStartMadeAsTheStopResolvesRecordsItsOwnSession() throws Exception {
    asr.startRecording("key", "qwen", new PromiseImpl("start"));
    await("first sentence", () -> events(QwenAsrModule.EV_FINAL) == 1);
    // The next session starts from inside the stop's resolve, while the first is still being torn
    // down.
    asr.stopRecording(new PromiseImpl("stop") {
      @Override
      public synchronized void resolve(Object value) {
        super.resolve(value);
        asr.startRecording("key", "qwen", new PromiseImpl("again"));
      }
    });
    await("started again", () -> logs(PromiseImpl.TAG).contains("again resolved: null"));
    // 1200 ms of audio is more than the one-second sentence, so the second stop's text begins with
    // that session's own first sentence.
    Thread.sleep(1200);
    asr.stopRecording(new PromiseImpl("second stop"));
    await("stopped again",
        () -> logs(PromiseImpl.TAG).stream().anyMatch(m -> m.startsWith("second stop resolved:")));
    assertTrue(logs(PromiseImpl.TAG).toString(),
        logs(PromiseImpl.TAG).stream().anyMatch(m -> m.startsWith("second stop resolved: 第1句")));
  }

  @Test
  public void stopWithNoSessionOrDuringSetupResolvesAndASecondStartIsRefused() throws Exception {
    // A stop with no session resolves at once with an empty string.
    asr.stopRecording(new PromiseImpl("idle"));
    assertTrue(logs(PromiseImpl.TAG).toString(), logs(PromiseImpl.TAG).contains("idle resolved: "));

    asr.startRecording("key", "qwen", new PromiseImpl("start"));
    // A second start while the first is still setting up is rejected with ALREADY_RECORDING, and a
    // stop during setup still resolves.
    asr.startRecording("key", "qwen", new PromiseImpl("second"));
    asr.stopRecording(new PromiseImpl("stop"));
    await("stopped",
        () -> logs(PromiseImpl.TAG).stream().anyMatch(m -> m.startsWith("stop resolved:")));
    assertTrue(
        logs(PromiseImpl.TAG).contains("second rejected: ALREADY_RECORDING Already recording"));
  }

  @Test
  @Config(shadows = ShadowRefusedMicrophone.class)
  public void refusedMicrophoneEndsTheRecognitionSession() throws Exception {
    asr.startRecording("key", "qwen", new PromiseImpl("start"));
    await("refused", () -> logs(PromiseImpl.TAG).stream()
        .anyMatch(m -> m.startsWith("start rejected: INIT_ERROR")));
    // The server still receives finish-task, so the recognition session opened before the
    // microphone failed is ended.
    await("session finished", () -> server.actions.contains("finish-task"));
  }
}
