/*
 * Stand-in for the app's own WebSocket server (it can't be had here), on OkHttp's mockwebserver.
 * It answers the frames NativeWsModule sends: ping with a pong carrying its id, subscribe and
 * unsubscribe by keeping each connection's topics; push(topic, data) sends
 * {"topic": topic, "data": data} to the connections subscribed to it, and drop() closes them all
 * from the server side. Run alone (see README) it listens on this machine and reads commands
 * "push TOPIC TEXT" and "drop" from stdin.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONException;
import org.json.JSONObject;

public class WsServerStandIn implements Closeable {
  private final MockWebServer server = new MockWebServer();
  private final Map<WebSocket, Set<String>> topics = new ConcurrentHashMap<>();
  /** Every frame received, in order, as text. */
  public final List<String> received = new CopyOnWriteArrayList<>();

  public WsServerStandIn start(int port) throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse.Builder().webSocketUpgrade(new Session()).build();
      }
    });
    server.start(InetAddress.getLoopbackAddress(), port);
    return this;
  }

  public String url() {
    return "ws://" + server.getHostName() + ":" + server.getPort() + "/ws";
  }

  public int connections() {
    return topics.size();
  }

  /** Sends data to every connection subscribed to topic; returns how many got it. */
  public int push(String topic, String data) {
    int sent = 0;
    for (Map.Entry<WebSocket, Set<String>> entry : topics.entrySet()) {
      if (entry.getValue().contains(topic)) {
        entry.getKey().send(frame("topic", topic, "data", data).toString());
        sent++;
      }
    }
    return sent;
  }

  /** Closes every connection from the server side. */
  public void drop() {
    for (WebSocket ws : topics.keySet()) {
      ws.close(1001, "server going away");
    }
    topics.clear();
  }

  @Override
  public void close() {
    drop();
    server.close();
  }

  private static JSONObject frame(Object... keysAndValues) {
    try {
      JSONObject json = new JSONObject();
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return json;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private class Session extends WebSocketListener {
    @Override
    public void onOpen(WebSocket ws, okhttp3.Response response) {
      topics.put(ws, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
      received.add(text);
      Set<String> mine = topics.get(ws);
      try {
        JSONObject msg = new JSONObject(text);
        String topic = msg.optString("topic", "");
        switch (msg.optString("type", "")) {
          case "ping":
            ws.send(frame("type", "pong", "id", msg.opt("id")).toString());
            break;
          case "subscribe":
            if (mine != null && !topic.isEmpty()) {
              mine.add(topic);
            }
            break;
          case "unsubscribe":
            if (mine != null) {
              mine.remove(topic);
            }
            break;
          default:
            break;
        }
      } catch (JSONException e) {
        ws.close(1003, "not json");
      }
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
      topics.remove(ws);
      ws.close(code, null);
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) {
      topics.remove(ws);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(System.getProperty("ws.port", "0"));
    try (WsServerStandIn server = new WsServerStandIn().start(port)) {
      System.out.println("listening " + server.url());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        String[] parts = line.trim().split(" ", 3);
        if (parts[0].equals("push") && parts.length == 3) {
          System.out.println("pushed to " + server.push(parts[1], parts[2]));
        } else if (parts[0].equals("drop")) {
          server.drop();
          System.out.println("dropped");
        }
      }
    }
  }
}
