/*
 * Stand-in for the DashScope realtime recognition service (it can't be reached here), on OkHttp's
 * mockwebserver, speaking the duplex task protocol the DashScope SDK uses: run-task is answered
 * with task-started, binary PCM frames (16 kHz, 16-bit mono) are recognised, and finish-task is
 * answered with the last sentence and task-finished. The text is computed from the audio itself:
 * each sentence covers SENTENCE_MS of audio and reads "第N句 时长Xms 电平Y" (Y is the sentence's
 * RMS level in percent of full scale); a partial result follows every PARTIAL_MS of audio. Point
 * the SDK at it with its own setting, the DASHSCOPE_WEBSOCKET_BASE_URL environment variable (or
 * Constants.baseWebsocketApiUrl), set to url().
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrServerStandIn implements Closeable {
  static final int BYTES_PER_MS = 32;
  static final int PARTIAL_MS = 200;
  static final int SENTENCE_MS = 1000;
  private final MockWebServer server = new MockWebServer();
  /** The actions of every text frame received, in order. */
  public final List<String> actions = new CopyOnWriteArrayList<>();

  public AsrServerStandIn start(int port) throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse.Builder().webSocketUpgrade(new Task()).build();
      }
    });
    server.start(InetAddress.getLoopbackAddress(), port);
    return this;
  }

  public String url() {
    return "ws://" + server.getHostName() + ":" + server.getPort() + "/api-ws/v1/inference";
  }

  @Override
  public void close() {
    server.close();
  }

  private class Task extends WebSocketListener {
    private String taskId = "";
    private int sentence = 1;
    private long sentenceStartMs;
    private long bytes;
    private long sentenceBytes;
    private double sentenceSquares;
    private long lastPartialMs;

    @Override
    public void onMessage(WebSocket ws, String text) {
      try {
        JSONObject header = new JSONObject(text).getJSONObject("header");
        String action = header.optString("action");
        actions.add(action);
        taskId = header.optString("task_id", taskId);
        if ("run-task".equals(action)) {
          send(ws, "task-started", null);
        } else if ("finish-task".equals(action)) {
          if (sentenceBytes > 0) {
            sendSentence(ws, true);
          }
          send(ws, "task-finished", null);
        }
      } catch (JSONException e) {
        fail(ws, "InvalidParameter", "not a task frame");
      }
    }

    @Override
    public void onMessage(WebSocket ws, ByteString audio) {
      for (int i = 0; i + 1 < audio.size(); i += 2) {
        short sample = (short) ((audio.getByte(i + 1) & 0xFF) << 8 | (audio.getByte(i) & 0xFF));
        sentenceSquares += (double) sample * sample;
      }
      bytes += audio.size();
      sentenceBytes += audio.size();
      long ms = bytes / BYTES_PER_MS;
      if (ms - sentenceStartMs >= SENTENCE_MS) {
        sendSentence(ws, true);
      } else if (ms - lastPartialMs >= PARTIAL_MS) {
        lastPartialMs = ms;
        sendSentence(ws, false);
      }
    }

    private void sendSentence(WebSocket ws, boolean end) {
      long endMs = bytes / BYTES_PER_MS;
      double rms = Math.sqrt(sentenceSquares / Math.max(1, sentenceBytes / 2));
      String text = "第" + sentence + "句 时长" + (endMs - sentenceStartMs) + "ms 电平"
          + Math.round(rms * 100 / 32768);
      try {
        JSONObject result = new JSONObject()
            .put("begin_time", sentenceStartMs)
            .put("end_time", end ? endMs : JSONObject.NULL)
            .put("text", text)
            .put("sentence_end", end);
        send(ws, "result-generated", new JSONObject().put("sentence", result));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      if (end) {
        sentence++;
        sentenceStartMs = endMs;
        lastPartialMs = endMs;
        sentenceBytes = 0;
        sentenceSquares = 0;
      }
    }

    private void send(WebSocket ws, String event, JSONObject output) {
      try {
        JSONObject header = new JSONObject().put("task_id", taskId).put("event", event)
            .put("attributes", new JSONObject());
        JSONObject payload = new JSONObject().put("output", output != null ? output : new JSONObject());
        ws.send(new JSONObject().put("header", header).put("payload", payload).toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    private void fail(WebSocket ws, String code, String message) {
      try {
        ws.send(new JSONObject().put("header", new JSONObject().put("task_id", taskId)
            .put("event", "task-failed").put("error_code", code).put("error_message", message))
            .put("payload", new JSONObject()).toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
