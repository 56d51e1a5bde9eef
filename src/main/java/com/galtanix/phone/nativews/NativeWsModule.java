/*
 * Keeps one OkHttp WebSocket alive for the React Native JS side, running its own heartbeat and
 * reconnect logic instead of OkHttp's built-in ping. JS calls connect, subscribe, unsubscribe and
 * disconnect. Socket state changes are funnelled onto one HandlerThread; OkHttp listener callbacks
 * first check a generation counter, then post their work to that thread. Liveness is checked two
 * ways: a 20s handler loop, and alarms scheduled through NativeWsAlarmReceiver, which call back
 * into the static onHeartbeatAlarm and onReconnectAlarm through the currentInstance singleton.
 * Failures lead to scheduleReconnectWithAlarm, which arms an alarm and usually a handler retry
 * with exponential backoff; the reconnectPending flag keeps duplicate schedules out.
 */
package com.galtanix.phone.nativews;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galtanix.phone.callforeground.IncomingRingJsWake;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.push.TpushMonitorDebugLog;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * A React Native module whose newest instance is published in currentInstance, so that alarm
 * callbacks, which hold no reference to it, can reach it.
 */
public class NativeWsModule extends ReactContextBaseJavaModule {

    /**
     * Name under which JS looks up this module.
     */
    public static final String MODULE_NAME = "YunPhoneNativeWs";
    /**
     * Single device-event name for everything this module reports; the "type" field tells the
     * kinds apart: connecting, connected, disconnected, error, pong, message, heartbeat_timeout,
     * reconnect_scheduled, reconnect_max_reached, exact_alarm_unavailable and
     * exact_alarm_restored.
     */
    public static final String WS_EVENT    = "yunphone_native_ws_event";

    private static final String TAG = "YunPhone.NativeWs";

    /** 重连上限 10 次，达到后重置计数并等待 5min 再重连 */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;

    /** alarm 连续被延迟且无 pong 的探测次数达到此值即强制关闭 */
    private static final int DEFERRED_GHOST_PROBE_LIMIT = 2;

    /** 超过此时长无 pong 视为 half-open，强制关闭并重连。 */
    private static final long PONG_ABSENT_FORCE_CLOSE_MS = 90_000L;

    /** handler 心跳间隔：20s。 */
    private static final long HANDLER_HEARTBEAT_INTERVAL_MS = 20_000L;

    /** handler 判定无 pong 的阈值：60s。 */
    private static final long HANDLER_PONG_ABSENT_MS = 60_000L;

    /** 灭屏/后台时首次 alarm heartbeat 延迟：25s。 */
    private static final long HEARTBEAT_ALARM_FIRST_SCREEN_OFF_MS = 25_000L;

    /** 灭屏/后台时 alarm heartbeat 间隔：30s。 */
    private static final long HEARTBEAT_ALARM_SCREEN_OFF_MS = 30_000L;

    /** 亮屏前台 alarm heartbeat 间隔：60s。 */
    private static final long HEARTBEAT_ALARM_INTERVAL_MS = 60_000L;

    /** 上次 ping 在 15s 内时 handler/alarm 不再重复 ping，避免双心跳。 */
    private static final long SKIP_DUPLICATE_PING_MS = 15_000L;

    /** 会话存活不足 2min 即关闭计为短命会话，累积 consecutivePostOpenCloses。 */
    private static final long STABLE_SESSION_MS = 120_000L;

    // ========== 静态单例（供 static 回调访问）==========
    private static volatile NativeWsModule currentInstance = null;

    // ========== WS 实例 ==========
    private final OkHttpClient okHttpClient;
    /**
     * Replaced by doConnect and cleared by doDisconnect and cleanupModule. Senders copy it into a
     * local first, so each check-and-send works on a single reference.
     */
    private volatile WebSocket webSocket;

    // ========== 连接配置 ==========

    private volatile String wsUrl = "";

    /**
     * Used only inside subscribe and unsubscribe frames; changing it through updateCredentials
     * takes effect on the next frame, with no reconnect.
     */
    private volatile String domain = "";
    private volatile String extension = "";

    /** 非空时拼入 ping id（np_{ts}_{rand}_ad_{mask}）。 */
    private volatile String pingPhoneMask = "";

    /**
     * Set by disconnect and cleanupModule and cleared by connect. The heartbeat and reconnect
     * paths return early while it is true, so nothing reconnects until JS calls connect again.
     */
    private volatile boolean isManualDisconnect = false;
    /**
     * Set true in onOpen on an OkHttp thread and cleared by close, failure, forced-close and
     * failed-ping paths; the handler loops use it to choose between probing the socket and
     * scheduling a reconnect.
     */
    private volatile boolean isConnected = false;

    /**
     * True from doConnect's newWebSocket call until that generation's onOpen, onClosed or
     * onFailure. Together with socketWsUrl it lets doConnect skip a second handshake to the same
     * URL.
     */
    private volatile boolean handshakeInProgress = false;

    /**
     * URL the current socket was opened with. If connect supplies a different wsUrl, doConnect
     * replaces the socket; if the URL is the same, doConnect skips.
     */
    private volatile String socketWsUrl = "";

    /**
     * One-way flag set by cleanupModule; public methods, alarm callbacks and emitEvent stop
     * working once it is set.
     */
    private volatile boolean isDestroyed = false;

    /** 为 false 时禁止连接与重连。 */
    private volatile boolean webSocketSessionEnabled = true;

    /** 每次连接、强制关闭或断开时递增；旧代际的回调直接忽略。 */
    private final AtomicInteger connectionGeneration = new AtomicInteger(0);

    // ========== 心跳/重连状态 ==========

    private volatile long lastPongTime = 0L;
    /**
     * Zero until the first ping of a session, because onOpen resets it. Pong latency and
     * isNeverPingedSinceOpen therefore refer only to the current socket. It is touched only on
     * wsHandler.
     */
    private long lastPingTime = 0L;
    /**
     * Time of the last alarm run, or the open time; the next alarm compares its gap against this
     * to detect deferral.
     */
    private volatile long lastHeartbeatAlarmFiredAt = 0L;
    /**
     * Number of consecutive deferred alarm runs with no pong in between. A pong, an on-time alarm
     * or onOpen resets it; reaching DEFERRED_GHOST_PROBE_LIMIT force-closes the socket.
     */
    private int consecutiveDeferredNoPong = 0;
    /** 最后一个 ping id，sendPing 时生成，handlePong 时清空。 */
    private String pendingPingId = null;

    // 心跳定时器（WS 连接内）
    private final Runnable heartbeatRunnable = this::runHandlerHeartbeat;
    /**
     * Exponent input for the backoff. It is incremented per scheduled reconnect and reset by
     * connect, by onOpen and when the cap is hit.
     */
    private int reconnectAttempts = 0;
    /**
     * Counts sessions in a row that lasted under STABLE_SESSION_MS. Backoff uses the larger of
     * this and reconnectAttempts, so a server that accepts and then quickly drops connections
     * still backs off, even though onOpen resets reconnectAttempts.
     */
    private int consecutivePostOpenCloses = 0;
    /**
     * Time of the last onOpen; zero before any open, in which case trackSessionLength does
     * nothing.
     */
    private long sessionOpenedAt = 0L;
    /**
     * True from scheduling a reconnect until a reconnect runnable runs. Heartbeat, alarm and
     * failed-ping paths all try to schedule, and this flag makes the later ones skip.
     */
    private boolean reconnectPending = false;

    // handler 内的延迟重连（与 alarm 同一延迟）
    private final Runnable delayedReconnectRunnable = this::runReconnectFromAlarmIfNeeded;

    // ========== 订阅池 ==========
    private final Map<String, String> subscriptionTokens = Collections.synchronizedMap(new HashMap<>());
    /**
     * Desired subscriptions kept across reconnects and replayed by resubscribeAll on every open.
     * It is synchronized because JS-thread calls write it while wsHandler copies it.
     */
    private final Set<String> subscribedTopics = Collections.synchronizedSet(new HashSet<>());

    /**
     * Previous exact-alarm result, so that events are emitted only on a change. Because it starts
     * true, the first check that finds exact alarms unavailable does emit.
     */
    private volatile boolean lastExactAlarmAvailable = true;

    // ========== HandlerThread（WS 全生命）==========
    private final HandlerThread handlerThread;
    /**
     * All connection state is mutated through this single-threaded handler, which is why the
     * non-volatile counters need no locking.
     */
    private final Handler wsHandler;

    private final ReactApplicationContext reactContext;
    /**
     * Application context used for alarms, the power service and call-monitor helpers, so nothing
     * holds an activity.
     */
    private final Context appContext;

    /**
     * Creating a module replaces currentInstance, so the most recently constructed instance
     * receives alarm callbacks.
     */
    public NativeWsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.appContext = reactContext.getApplicationContext();
        currentInstance = this;

        // OkHttp 客户端（关闭内置 ping，心跳自管理）
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // readTimeout=0：不超时（WebSocket 长连接，由心跳管理存活）
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                // pingInterval=0：由 runHandlerHeartbeat()/onHeartbeatAlarm() 管理
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false) // 关闭自动重试（由 scheduleReconnectWithAlarm() 管 backoff）
                .build();

        // HandlerThread：WS 全生命周期共用
        this.handlerThread = new HandlerThread("YunPhone-NativeWs");
        // The thread must be started before getLooper, which has no looper to return from a thread
        // that is not running.
        this.handlerThread.start();
        this.wsHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // ============================================================
    // @ReactMethod 接口
    // ============================================================

    /** 开关 WS 会话；关闭后不再连接或重连。 */
    @ReactMethod
    public void setWebSocketSessionEnabled(boolean enabled) {
        // Does not touch an open socket; it only makes connect, doConnect,
        // scheduleReconnectWithAlarm and the reconnect alarm path refuse, so an existing
        // connection lasts until it drops.
        this.webSocketSessionEnabled = enabled;
        Log.d(TAG, "setWebSocketSessionEnabled: " + enabled);
    }

    /**
     * 连接 WebSocket
     * @param _wsUrl     WebSocket URL
     * @param _domain    subscribe 帧的 domain
     * @param _extension subscribe 帧的 extension
     * @param _pingPhoneMask 拼入 ping id 的掩码
     */
    @ReactMethod
    public void connect(
            String _wsUrl,
            String _domain,
            String _extension,
            String _pingPhoneMask,
            Promise promise) {
        // After cleanup the HandlerThread is quitting, so the call is rejected rather than posting
        // work that might never run.
        if (isDestroyed) {
            promise.reject("DESTROYED", "NativeWsModule already destroyed");
            return;
        }
        if (!webSocketSessionEnabled) {
            Log.d(TAG, "connect: webSocketSessionEnabled=false, skip (logged out / no session)");
            promise.reject("NO_SESSION", "webSocketSessionEnabled=false");
            return;
        }
        // Null becomes empty and only the URL is trimmed. An empty wsUrl makes doConnect tear down
        // any old socket and open nothing.
        this.wsUrl = _wsUrl != null ? _wsUrl.trim() : "";
        this.domain = _domain != null ? _domain : "";
        this.extension = _extension != null ? _extension : "";
        this.pingPhoneMask = _pingPhoneMask != null ? _pingPhoneMask : "";
        this.isManualDisconnect = false;

        // Exact-alarm availability is rechecked only here, so its transition events appear at
        // connect time.
        checkAndWarnExactAlarmPermission();

        // A queued alarm or handler retry is cancelled first, so a stale backoff retry does not
        // race this explicit connect.
        NativeWsAlarmReceiver.cancelReconnect(appContext);
        wsHandler.removeCallbacks(delayedReconnectRunnable);

        // Counters are reset on the handler thread. When already connected to the same URL, this
        // only replays subscriptions with the current domain and extension; otherwise it calls
        // doConnect, which replaces a socket to another URL.
        wsHandler.post(() -> {
            reconnectAttempts = 0;
            consecutivePostOpenCloses = 0;
            reconnectPending = false;
            if (isConnected && wsUrl.equals(socketWsUrl)) {
                resubscribeAll();
            } else {
                doConnect();
            }
            // Resolves as soon as the attempt is started, before onOpen; JS learns the outcome
            // from the connected, disconnected or error events.
            promise.resolve(null);
        });
    }

    /** Android 12+：精确闹钟权限变为不可用时通知 JS（exact_alarm_unavailable），恢复时通知 exact_alarm_restored。 */
    private void checkAndWarnExactAlarmPermission() {
        // Below Android 12 the check is skipped and lastExactAlarmAvailable stays true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        boolean now = NativeWsAlarmReceiver.isExactAlarmAvailable(appContext);
        // Example: the previous check found the permission available and this one finds it
        // unavailable, so exact_alarm_unavailable is emitted; the following checks stay silent
        // until it becomes available again.
        if (!now && lastExactAlarmAvailable) {
            Log.w(TAG, "checkExactAlarm: SCHEDULE_EXACT_ALARM not granted! Doze heartbeat/reconnect alarms will be delayed 5+ min. Guide user: Settings > Special App Access > Alarms & Reminders > grant this app.");
            WritableMap event = Arguments.createMap();
            event.putString("type", "exact_alarm_unavailable");
            event.putString("message", "精确闹钟权限不可用·Doze下心跳/重连延迟5分钟以上·请引导用户在「设置→特殊应用权限→精确闹钟」中授权本应用");
            emitEvent(event);
        } else if (now && !lastExactAlarmAvailable) {
            Log.i(TAG, "checkExactAlarm: SCHEDULE_EXACT_ALARM is now available.");
            WritableMap event = Arguments.createMap();
            event.putString("type", "exact_alarm_restored");
            emitEvent(event);
        }
        lastExactAlarmAvailable = now;
    }

    /** 断开 WebSocket（不再重连，等下次 connect() 再连）。 */
    @ReactMethod
    public void disconnect() {
        // The flag is set at once on the calling thread, so any heartbeat or reconnect already
        // queued returns early; closing the socket itself runs on wsHandler.
        isManualDisconnect = true;
        // Heartbeat and reconnect alarms are both cancelled, unlike connect, which cancels only
        // the reconnect alarm.
        NativeWsAlarmReceiver.cancelAll(appContext);
        wsHandler.removeCallbacks(delayedReconnectRunnable);
        wsHandler.post(this::doDisconnect);
    }

    /**
     * 添加订阅（WS 已连接则立即发送 subscribe 帧；未连接时待 onOpen 补发）。
     * @param topic 订阅主题
     * @param token 可选，随 subscribe 帧发送
     */
    @ReactMethod
    public void subscribe(String topic, String token) {
        // The topic is recorded even while disconnected, so onOpen's resubscribeAll sends it
        // later. An empty or null token leaves any token already stored for the topic in place.
        if (isDestroyed || topic == null || topic.isEmpty()) return;
        subscribedTopics.add(topic);
        if (token != null && !token.isEmpty()) {
            subscriptionTokens.put(topic, token);
        }
        // The connected check runs when the post executes. If the socket is not open by then, the
        // topic waits in subscribedTopics for the next open.
        wsHandler.post(() -> {
            if (isConnected && webSocket != null) {
                sendSubscribeMessage(topic);
            }
        });
    }

    /** 取消订阅（WS 已连接则发 unsubscribe 帧）。 */
    @ReactMethod
    public void unsubscribe(String topic) {
        if (isDestroyed || topic == null || topic.isEmpty()) return;
        // Local state is dropped first, so a later reconnect will not replay this topic even if
        // the frame below is never sent.
        subscribedTopics.remove(topic);
        final String token = subscriptionTokens.remove(topic);
        wsHandler.post(() -> {
            if (isConnected && webSocket != null) {
                sendUnsubscribeMessage(topic, token);
            }
        });
    }

    /**
     * 更新连接凭据（subscribe 帧用的 domain/extension 与 pingPhoneMask；不参与重连 URL）。
     */
    @ReactMethod
    public void updateCredentials(String domain, String extension, String pingPhoneMask) {
        // A null argument leaves its field unchanged, while an empty string overwrites it. Nothing
        // is resent; new values apply from the next frame or ping.
        if (domain != null) this.domain = domain;
        if (extension != null) this.extension = extension;
        if (pingPhoneMask != null) this.pingPhoneMask = pingPhoneMask;
    }

    /** 查询连接状态、重连次数与代际。 */
    @ReactMethod
    public void getStatus(Promise promise) {
        // Read directly on the JS thread without posting, so this is a snapshot that may lag work
        // still queued on wsHandler.
        WritableMap map = Arguments.createMap();
        map.putBoolean("connected", isConnected);
        map.putInt("reconnectAttempts", reconnectAttempts);
        map.putInt("generation", connectionGeneration.get());
        promise.resolve(map);
    }

    /**
     * 仅清空 Native 侧 subscribedTopics / subscriptionTokens，不发 unsubscribe。
     */
    @ReactMethod
    public void clearSubscriptions() {
        // The server is not told, so topics already subscribed on the live socket stay active
        // there; they are simply not replayed after the next reconnect.
        subscribedTopics.clear();
        subscriptionTokens.clear();
        Log.d(TAG, "clearSubscriptions: local subscription table cleared");
    }

    /**
     * handler 心跳：每 20s 一次。超过 60s 无 pong 时，若本次连接尚未 ping 或处于灭屏/后台，
     * 则先补发探测 ping，超过 90s 才强制关闭；否则直接强制关闭并重连。
     */
    private void runHandlerHeartbeat() {
        // Returning without reposting ends the 20s loop, which restarts only from onOpen.
        if (isDestroyed || isManualDisconnect) return;

        // While disconnected, the loop hands over to reconnect scheduling unless a reconnect is
        // already queued, and stops.
        if (!isConnected) {
            if (!wsUrl.isEmpty() && !reconnectPending) {
                scheduleReconnectWithAlarm();
            }
            return;
        }

        long now = System.currentTimeMillis();
        long sincePong = now - lastPongTime;
        boolean sessionOpenNeverPinged = isNeverPingedSinceOpen();
        boolean aggressive = needsAggressiveHeartbeat();
        // 刚连接未 ping 或灭屏/后台时，先探测再判定
        boolean pongAbsentRisk = sessionOpenNeverPinged || aggressive;
        boolean forcePongTimeout = sincePong > PONG_ABSENT_FORCE_CLOSE_MS;

        // Example: 70s without a pong, screen on, app in foreground, already pinged: the socket is
        // closed. The same 70s with the screen off falls through to a probe ping instead; at 95s
        // it closes regardless, because 95s exceeds the 90s limit.
        if (sincePong > HANDLER_PONG_ABSENT_MS && (forcePongTimeout || !pongAbsentRisk)) {
            Log.e(TAG, "handler heartbeat: no pong for " + sincePong
                    + "ms (threshold=" + HANDLER_PONG_ABSENT_MS + "ms), force close");
            emitHeartbeatTimeoutEvent("handler", sincePong, HANDLER_PONG_ABSENT_MS);
            // The generation is bumped before cancel, so the cancelled socket's onFailure or
            // onClosed are ignored and the reconnect below is the only one scheduled.
            connectionGeneration.incrementAndGet();
            WebSocket ws = this.webSocket;
            if (ws != null) {
                try {
                    ws.cancel();
                } catch (Exception ignored) {}
            }
            isConnected = false;
            NativeWsAlarmReceiver.cancelHeartbeat(appContext);
            // Recorded before scheduling, so a short-lived session already raises the backoff
            // exponent for this reconnect.
            trackSessionLength();
            scheduleReconnectWithAlarm();
            return;
        }

        // Example: an alarm pinged 10s ago, so this tick sends nothing; the next tick, 30s after
        // that ping, sends one.
        if (!wasPingedRecently()) {
            if (sincePong > HANDLER_PONG_ABSENT_MS && pongAbsentRisk) {
                Log.w(TAG, "handler heartbeat: deferred probe sinceLastPong=" + sincePong
                        + "ms neverPinged=" + sessionOpenNeverPinged + " aggressive=" + aggressive);
            }
            sendPing();
        }
        // sendPing clears isConnected when a send fails and schedules a reconnect itself, so the
        // loop is not reposted.
        if (isConnected) {
            wsHandler.postDelayed(heartbeatRunnable, HANDLER_HEARTBEAT_INTERVAL_MS);
        }
    }

    /** 供 NativeWsAlarmReceiver 在 heartbeat alarm 触发时调用。 */
    public static void onHeartbeatAlarm(Context ctx) {
        // The static entry reads the volatile singleton because the alarm receiver holds no module
        // reference.
        NativeWsModule instance = currentInstance;
        if (instance == null || instance.isDestroyed || instance.isManualDisconnect) return;
        final Context appContext = instance.appContext;
        instance.wsHandler.post(() -> {
            // Checked again inside the post, since a disconnect or cleanup may have run between
            // posting and running.
            if (instance.isDestroyed || instance.isManualDisconnect) return;
            if (!instance.isConnected) {
                if (!instance.wsUrl.isEmpty() && !instance.reconnectPending) {
                    instance.scheduleReconnectWithAlarm();
                }
                return;
            }

            // alarm 间隔超过预期两倍视为被延迟（如 Doze），此时按探测次数判定 ghost socket
            long now = System.currentTimeMillis();
            // onOpen stores the open time here, so the first alarm of a session is measured from
            // the open. Example: in aggressive mode the expected interval is 30s; a 50s gap counts
            // as on time, while a 5-minute gap counts as deferred.
            long sinceLastAlarm = instance.lastHeartbeatAlarmFiredAt > 0
                    ? now - instance.lastHeartbeatAlarmFiredAt : Long.MAX_VALUE;
            instance.lastHeartbeatAlarmFiredAt = now;
            long expectedInterval = instance.needsAggressiveHeartbeat()
                    ? HEARTBEAT_ALARM_SCREEN_OFF_MS : HEARTBEAT_ALARM_INTERVAL_MS;

            // On-time branch: it closes only past 90s without a pong; otherwise it falls through
            // to the ping step below.
            if (sinceLastAlarm <= 2 * expectedInterval) {
                instance.consecutiveDeferredNoPong = 0;
                long sinceLastPong = now - instance.lastPongTime;
                if (sinceLastPong > PONG_ABSENT_FORCE_CLOSE_MS) {
                    Log.e(TAG, "alarm heartbeat: no pong for " + sinceLastPong
                            + "ms (threshold=" + PONG_ABSENT_FORCE_CLOSE_MS + "ms), force close");
                    instance.emitHeartbeatTimeoutEvent("alarm", sinceLastPong, PONG_ABSENT_FORCE_CLOSE_MS);
                    instance.connectionGeneration.incrementAndGet();
                    WebSocket ws = instance.webSocket;
                    if (ws != null) {
                        try { ws.cancel(); } catch (Exception ignored) {}
                    }
                    instance.isConnected = false;
                    NativeWsAlarmReceiver.cancelHeartbeat(appContext);
                    instance.trackSessionLength();
                    instance.scheduleReconnectWithAlarm();
                    return;
                }
            } else {
                // Deferred branch: if the handler loop pinged within 15s, the alarm only
                // reschedules, and this run is not counted as a probe.
                if (instance.wasPingedRecently()) {
                    instance.scheduleNextHeartbeatAlarm();
                    return;
                }
                // The first deferred run counts 1 and sends a probe ping. A pong resets the count;
                // without one, the next deferred run reaches 2 and force-closes the socket.
                if (++instance.consecutiveDeferredNoPong >= DEFERRED_GHOST_PROBE_LIMIT) {
                    Log.e(TAG, "alarm heartbeat: deferred ghost probes="
                            + instance.consecutiveDeferredNoPong + ", force close");
                    instance.emitHeartbeatTimeoutEvent("alarm_deferred_ghost",
                            now - instance.lastPongTime, PONG_ABSENT_FORCE_CLOSE_MS);
                    instance.connectionGeneration.incrementAndGet();
                    WebSocket ws = instance.webSocket;
                    if (ws != null) {
                        try { ws.cancel(); } catch (Exception ignored) {}
                    }
                    instance.isConnected = false;
                    NativeWsAlarmReceiver.cancelHeartbeat(appContext);
                    instance.trackSessionLength();
                    instance.scheduleReconnectWithAlarm();
                    return;
                }
                Log.w(TAG, "alarm heartbeat: deferred sinceLastAlarm=" + sinceLastAlarm
                        + "ms expected=" + expectedInterval + "ms, probe #"
                        + instance.consecutiveDeferredNoPong + "/" + DEFERRED_GHOST_PROBE_LIMIT);
            }

            // Shared tail for on-time and first-deferred runs: skip the ping if one went out
            // recently, but keep the alarm chain alive.
            if (instance.wasPingedRecently()) {
                instance.scheduleNextHeartbeatAlarm();
                return;
            }
            instance.sendPing();
            // A failed ping clears isConnected and schedules a reconnect, which ends the alarm
            // chain here.
            if (instance.isConnected) {
                instance.scheduleNextHeartbeatAlarm();
            }
        });
    }

    /** 供 NativeWsAlarmReceiver 在 reconnect alarm 触发时调用。 */
    public static void onReconnectAlarm(Context ctx) {
        NativeWsModule instance = currentInstance;
        if (instance == null || instance.isDestroyed || instance.isManualDisconnect) return;
        // Checked before posting; runReconnectFromAlarmIfNeeded checks again on the handler
        // thread.
        if (!instance.webSocketSessionEnabled) return;
        instance.wsHandler.post(instance::runReconnectFromAlarmIfNeeded);
    }

    /** alarm 或 handler 触发的重连：清除 reconnectPending，未连接时 doConnect。 */
    private void runReconnectFromAlarmIfNeeded() {
        // Target of both the handler retry and the reconnect alarm. The first to run clears
        // reconnectPending and connects; the second finds isConnected set, or doConnect skips
        // because a handshake to the same URL is in flight.
        if (isDestroyed || isManualDisconnect) return;
        if (!webSocketSessionEnabled) return;
        // If another path already reconnected, only the pending flag is cleared.
        if (isConnected) {
            reconnectPending = false;
            return;
        }
        reconnectPending = false;
        Log.d(TAG, "reconnect fired (alarm or handler-delayed), doConnect");
        doConnect();
    }

    // ============================================================
    // 生命周期
    // ============================================================

    @Override
    public void invalidate() {
        // Both lifecycle hooks call cleanupModule; its isDestroyed guard makes the second call do
        // nothing.
        super.invalidate();
        cleanupModule();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        cleanupModule();
    }

    private void cleanupModule() {
        if (isDestroyed) return;
        // Both flags are set first, so heartbeat, alarm and reconnect paths that are already
        // queued return early.
        isDestroyed = true;
        isManualDisconnect = true;

        // Cleared only if it still points here, so a newer instance stays registered and keeps
        // the alarms, which are shared.
        boolean current = currentInstance == this;
        if (current) currentInstance = null;

        // 清理 handler 定时器循环
        wsHandler.removeCallbacks(heartbeatRunnable);
        // Pending heartbeat and retry runnables are dropped before the final teardown is posted.
        wsHandler.removeCallbacks(delayedReconnectRunnable);

        if (current) NativeWsAlarmReceiver.cancelAll(appContext);

        // Socket teardown is posted so it runs on the thread that owns the socket fields, after
        // work already queued; the looper quits 500ms later.
        wsHandler.post(() -> {
            WebSocket ws = webSocket;
            if (ws != null) {
                try { ws.cancel(); } catch (Exception ignored) {}
                webSocket = null;
            }
            isConnected = false;
            handshakeInProgress = false;
            socketWsUrl = "";
        });

        // 500ms 后退出 looper
        wsHandler.postDelayed(handlerThread::quitSafely, 500);

        // Releases OkHttp's dispatcher threads and pooled connections. Failures here are ignored
        // because the module is already marked destroyed.
        try {
            okHttpClient.dispatcher().executorService().shutdown();
            okHttpClient.connectionPool().evictAll();
        } catch (Exception ignored) {}
    }

    // ============================================================
    // 连接管理
    // ============================================================

    void doConnect() {
        // Runs on wsHandler from connect and from the reconnect runnable. It tears down the
        // current socket and then starts a new handshake tagged with a fresh generation.
        if (!webSocketSessionEnabled) {
            Log.d(TAG, "doConnect: webSocketSessionEnabled=false, skip");
            return;
        }
        // Example: the handler retry and the alarm both fire during one handshake; the second call
        // sees a handshake to the same URL and returns.
        if (handshakeInProgress && !wsUrl.isEmpty() && wsUrl.equals(socketWsUrl)) {
            Log.d(TAG, "doConnect: handshake in progress same url, skip");
            return;
        }
        // Same URL while connected is a no-op; a changed wsUrl falls through and replaces the live
        // socket.
        if (isConnected && !wsUrl.isEmpty() && wsUrl.equals(socketWsUrl)) {
            Log.d(TAG, "doConnect: already connected same url, skip");
            return;
        }

        // 停止 handler 心跳，关闭旧 socket
        wsHandler.removeCallbacks(heartbeatRunnable);

        // The old session's heartbeat alarm is cancelled; onOpen of the new socket schedules its
        // own.
        NativeWsAlarmReceiver.cancelHeartbeat(appContext);

        WebSocket oldWs = webSocket;
        if (oldWs != null) {
            // A close frame is sent only on an open socket; cancel then tears it down immediately
            // in every case.
            if (isConnected) {
                try { oldWs.close(1001, "reconnecting"); } catch (Exception ignored) {}
            }
            try { oldWs.cancel(); } catch (Exception ignored) {}
            webSocket = null;
        }
        isConnected = false;

        // An empty URL leaves the module disconnected with nothing scheduled.
        if (wsUrl.isEmpty()) {
            handshakeInProgress = false;
            socketWsUrl = "";
            Log.w(TAG, "doConnect: wsUrl is empty, skip");
            return;
        }

        // 新代际：旧 socket 的回调将被忽略
        final int gen = connectionGeneration.incrementAndGet();
        handshakeInProgress = true;
        socketWsUrl = wsUrl;

        Log.d(TAG, "doConnect gen=" + gen + " url=" + wsUrl);
        // Emitted before the URL is parsed, so a bad URL produces "connecting" followed by
        // "error".
        emitStatusEvent("connecting", null, null);

        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse. That path emits an
            // error and schedules no reconnect.
            request = new Request.Builder().url(wsUrl).build();
        } catch (IllegalArgumentException e) {
            handshakeInProgress = false;
            socketWsUrl = "";
            Log.e(TAG, "doConnect: invalid URL " + wsUrl, e);
            emitWsConnectError(e, null);
            return;
        }
        // Callbacks run on OkHttp threads. Each checks its generation, updates volatile flags
        // directly, then posts the rest to wsHandler and checks again there, because a newer
        // connect or forced close may have happened in between.
        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (connectionGeneration.get() != gen) return; // 旧代际回调忽略

                Log.i(TAG, "onOpen gen=" + gen);
                long now = System.currentTimeMillis();
                // Set on the OkHttp thread straight away, so pings and subscribe frames from the
                // posted block pass their isConnected checks.
                isConnected = true;
                // 以连接时刻作为 pong 与 alarm 的计时基准
                lastPongTime = now;
                lastHeartbeatAlarmFiredAt = now;
                handshakeInProgress = false;

                wsHandler.post(() -> {
                    if (connectionGeneration.get() != gen) return;

                    // Backoff attempts are reset on every open; consecutivePostOpenCloses is not,
                    // and only a session lasting 2 minutes clears it.
                    reconnectAttempts = 0;
                    reconnectPending = false;
                    sessionOpenedAt = now;
                    lastPongTime = now;
                    lastHeartbeatAlarmFiredAt = now;
                    // A zero lastPingTime makes isNeverPingedSinceOpen true until the first ping,
                    // so the handler loop probes before it closes a fresh session.
                    lastPingTime = 0;
                    pendingPingId = null;
                    consecutiveDeferredNoPong = 0;

                    // 补发所有已订阅 topic
                    resubscribeAll();

                    // The connection is up, so a pending alarm retry is cancelled; if it fired
                    // anyway, runReconnectFromAlarmIfNeeded would only clear the flag.
                    NativeWsAlarmReceiver.cancelReconnect(appContext);

                    boolean aggressive = needsAggressiveHeartbeat();

                    // 灭屏/后台时先发一次 ping；发送失败则放弃心跳设置（重连已调度）
                    if (aggressive) {
                        sendPing();
                        // sendPing clears isConnected and schedules a reconnect when the send
                        // fails.
                        if (!isConnected) {
                            Log.w(TAG, "onOpen gen=" + gen + " initial ping failed, abort heartbeat setup (reconnect pending)");
                            emitStatusEvent("disconnected", 1006, "initial ping failed");
                            return;
                        }
                    }
                    // Removes any queued heartbeat, so only one 20s loop runs per session.
                    wsHandler.removeCallbacks(heartbeatRunnable);

                    // 启动 handler 心跳与首次 alarm
                    wsHandler.postDelayed(heartbeatRunnable, HANDLER_HEARTBEAT_INTERVAL_MS);
                    // In aggressive mode the first alarm is exact at 25s; otherwise it is the
                    // non-exact variant at 60s.
                    long firstAlarmDelay = aggressive
                            ? HEARTBEAT_ALARM_FIRST_SCREEN_OFF_MS
                            : HEARTBEAT_ALARM_INTERVAL_MS;
                    if (aggressive) {
                        NativeWsAlarmReceiver.scheduleHeartbeatExact(appContext, firstAlarmDelay);
                    } else {
                        NativeWsAlarmReceiver.scheduleHeartbeat(appContext, firstAlarmDelay);
                    }
                    Log.d(TAG, "heartbeat started handler=" + HANDLER_HEARTBEAT_INTERVAL_MS
                            + "ms firstAlarm=" + firstAlarmDelay + "ms aggressive=" + aggressive);
                    // Sent after resubscribeAll, so when JS sees "connected" the subscribe frames
                    // have already been handed to the socket.
                    emitStatusEvent("connected", null, null);
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // Messages are parsed on the OkHttp thread; only pong handling is moved to
                // wsHandler.
                if (connectionGeneration.get() != gen) return;
                handleRawMessage(text);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (connectionGeneration.get() != gen) return;
                // State flags are cleared on the callback thread; timers and reconnect are handled
                // in the post.
                handshakeInProgress = false;
                Log.i(TAG, "onClosed gen=" + gen + " code=" + code);
                isConnected = false;

                wsHandler.post(() -> {
                    if (connectionGeneration.get() != gen) return;

                    wsHandler.removeCallbacks(heartbeatRunnable);
                    NativeWsAlarmReceiver.cancelHeartbeat(appContext);
                    emitStatusEvent("disconnected", code, reason);

                    // After a manual disconnect nothing is rescheduled; otherwise the session
                    // length feeds the backoff before the reconnect.
                    if (!isManualDisconnect) {
                        trackSessionLength();
                        scheduleReconnectWithAlarm();
                    }
                });
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // The server closed: a normal close (1000) answers its frame, so OkHttp finishes
                // with onClosed; echoing its code could be the reserved 1005 (no status), which
                // throws.
                if (connectionGeneration.get() != gen) return;
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (connectionGeneration.get() != gen) return;
                handshakeInProgress = false;
                Log.w(TAG, "onFailure gen=" + gen + " " + t.getClass().getName()
                        + ": " + t.getMessage(), t);
                isConnected = false;

                wsHandler.post(() -> {
                    if (connectionGeneration.get() != gen) return;

                    wsHandler.removeCallbacks(heartbeatRunnable);
                    NativeWsAlarmReceiver.cancelHeartbeat(appContext);
                    emitWsConnectError(t, response);

                    if (!isManualDisconnect) {
                        trackSessionLength();
                        // DNS or unreachable errors get at least a 20s delay and no handler retry.
                        boolean transientDnsOrOffline = isTransientDnsOrNoNetwork(t);
                        scheduleReconnectWithAlarm(transientDnsOrOffline);
                    }
                });
            }
        });
    }

    /** UnknownHostException，或消息含 unreachable/ehostunreach 的 ConnectException：DNS 或网络暂时不可用。 */
    private static boolean isTransientDnsOrNoNetwork(Throwable t) {
        // Walks the whole cause chain, so a wrapper exception whose cause is UnknownHostException
        // also counts as transient. ConnectException messages are matched after toLowerCase.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof UnknownHostException) {
                return true;
            }
            if (c instanceof ConnectException) {
                String msg = c.getMessage();
                if (msg != null) {
                    String m = msg.toLowerCase();
                    if (m.contains("unreachable") || m.contains("ehostunreach")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 手动断开：取消定时器与心跳，关闭 socket。 */
    private void doDisconnect() {
        // Runs on wsHandler after disconnect has already set isManualDisconnect.
        wsHandler.removeCallbacks(heartbeatRunnable);
        NativeWsAlarmReceiver.cancelAll(appContext);

        // 递增代际，让所有旧 socket 回调不再有效
        connectionGeneration.incrementAndGet();
        reconnectPending = false;
        handshakeInProgress = false;
        socketWsUrl = "";

        WebSocket ws = webSocket;
        if (ws != null) {
            // A graceful close with no cancel, so OkHttp performs the close handshake; the
            // generation bump makes the resulting onClosed ignored.
            try { ws.close(1000, "manual disconnect"); } catch (Exception ignored) {}
            webSocket = null;
        }
        isConnected = false;
        Log.d(TAG, "doDisconnect done");
    }

    // ============================================================
    // 消息处理
    // ============================================================

    private void handleRawMessage(String text) {
        try {
            // A pong counts whether "type" is top level or inside "data". Every other valid JSON
            // object is forwarded to JS as raw text; input that does not parse as a JSON object is
            // logged and dropped.
            JSONObject msg = new JSONObject(text);
            String topType = msg.optString("type", "");
            if ("pong".equals(topType)) {
                wsHandler.post(this::handlePong);
                return;
            }
            JSONObject data = msg.optJSONObject("data");
            if (data != null && "pong".equals(data.optString("type", ""))) {
                wsHandler.post(this::handlePong);
                return;
            }
            // Call-status monitoring runs before forwarding, and it swallows its own errors, so
            // the message still reaches JS.
            maybeLogWsIncomingRing(msg);
            WritableMap event = Arguments.createMap();
            event.putString("type", "message");
            event.putString("raw", text);
            emitEvent(event);
        } catch (Exception e) {
            Log.w(TAG, "handleRawMessage parse error: " + e.getMessage());
        }
    }

    /**
     * 消息含 callstatus（顶层或 data 内）时写监控日志；ring 时唤醒来电 JS，hangup/hang_up 时通知挂断。
     */
    private void maybeLogWsIncomingRing(JSONObject payload) {
        try {
            // callstatus is looked up at the top level first, then in "data", which may be an
            // object or a string beginning with "{". If that string does not parse, callstatus
            // stays empty and the method returns.
            String status = payload.optString("callstatus", "");
            if (status.isEmpty()) {
                Object data = payload.opt("data");
                if (data instanceof JSONObject) {
                    payload = (JSONObject) data;
                    status = payload.optString("callstatus", "");
                } else if (data instanceof String) {
                    String dataText = ((String) data).trim();
                    if (dataText.startsWith("{")) {
                        try {
                            payload = new JSONObject(dataText);
                            status = payload.optString("callstatus", "");
                        } catch (Exception ignored) { }
                    }
                }
            }
            if (status.isEmpty()) return;
            // channel_uuid falls back to uuid. The raw value goes to IncomingRingJsWake; only the
            // logged copy is masked.
            String channelUuid = payload.optString("channel_uuid", payload.optString("uuid", ""));
            String maskedUuid = TpushMonitorDebugLog.maskChannelUuidForPayload(channelUuid);
            // Only "ring" logs at info level and appends the incoming-host snapshot; other states
            // log at debug level.
            String level = "ring".equals(status) ? "info" : "debug";
            VendorVoipMonitorDebugLog.emit(appContext, "呼入监听",
                    level,
                    "原生收到·长连接WS·状态=" + status + "·话单=" + maskedUuid
                            + ("ring".equals(status) ? "·" + PushServiceModule.describeIncomingHostSnapshot(appContext) : ""), null);
            if ("ring".equals(status)) {
                // caller_id_number is preferred, with "caller" as the fallback; both may be empty.
                String caller = payload.optString("caller_id_number", "");
                if (caller.isEmpty()) {
                    caller = payload.optString("caller", "");
                }
                IncomingRingJsWake.onRing(appContext, caller, channelUuid);
            } else if ("hangup".equals(status) || "hang_up".equals(status)) {
                IncomingRingJsWake.onHangup(appContext, channelUuid);
            }
        } catch (Exception ignored) {}
    }

    private void handlePong() {
        // Any pong counts as liveness; its id is not compared with pendingPingId. Example: ping at
        // 1000ms, pong at 1180ms gives a latency of 180; with no ping this session the latency is
        // -1.
        long now = System.currentTimeMillis();
        lastPongTime = now;
        consecutiveDeferredNoPong = 0;
        pendingPingId = null;
        long latency = (lastPingTime > 0) ? (now - lastPingTime) : -1;

        WritableMap event = Arguments.createMap();
        event.putString("type", "pong");
        event.putDouble("latencyMs", latency);
        emitEvent(event);

        if (latency >= 0) {
            Log.d(TAG, "pong received latency=" + latency + "ms");
        } else {
            Log.d(TAG, "pong received (unsolicited, no prior ping)");
        }
    }

    /**
     * Called on wsHandler by both heartbeat paths and onOpen. A send failure marks the connection
     * dead and schedules a reconnect; the old socket is cancelled later by doConnect.
     */
    private void sendPing() {
        WebSocket ws = webSocket;
        if (ws == null || !isConnected) return;
        try {
            // id=np_{ts}_{rand}，pingPhoneMask 非空时拼 _ad_{mask}
            String id = "np_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 100000);
            String mask = pingPhoneMask != null ? pingPhoneMask.trim() : "";
            if (!mask.isEmpty()) {
                id += "_ad_" + mask;
            }
            pendingPingId = id;
            lastPingTime = System.currentTimeMillis();
            JSONObject ping = new JSONObject();
            ping.put("type", "ping");
            ping.put("id", id);
            ping.put("timestamp", System.currentTimeMillis());
            // OkHttp's send returns false once the socket is closing or closed, which is treated
            // here as a dead connection.
            boolean ok = ws.send(ping.toString());
            if (ok) {
                Log.d(TAG, "ping sent id=" + id);
            } else {
                // 发送失败：视为连接已断开，调度重连
                Log.w(TAG, "ping send=false, connection dead, trigger reconnect");
                pendingPingId = null;
                isConnected = false;
                NativeWsAlarmReceiver.cancelHeartbeat(appContext);
                scheduleReconnectWithAlarm();
            }
        } catch (Exception e) {
            Log.w(TAG, "sendPing exception: " + e.getMessage());
            pendingPingId = null;
            isConnected = false;
            NativeWsAlarmReceiver.cancelHeartbeat(appContext);
            scheduleReconnectWithAlarm();
        }
    }

    // ============================================================
    // 重连调度
    // ============================================================

    private void scheduleReconnectWithAlarm() {
        // Plain retries get no DNS minimum and do get the handler retry.
        scheduleReconnectWithAlarm(false);
    }

    /**
     * @param dnsOrOffline DNS 失败或网络不可达：延迟至少 20s，且只依赖 alarm 重连，不走 handler 重连。
     */
    private void scheduleReconnectWithAlarm(boolean dnsOrOffline) {
        // Refuses during a manual disconnect, after cleanup, with the session disabled, with a
        // reconnect already pending, or with no URL; each refusal leaves reconnectPending
        // unchanged.
        if (isManualDisconnect || isDestroyed) return;
        if (!webSocketSessionEnabled) {
            Log.d(TAG, "scheduleReconnect: webSocketSessionEnabled=false, skip");
            return;
        }
        if (reconnectPending) {
            Log.d(TAG, "scheduleReconnect: already pending, skip duplicate");
            return;
        }
        if (wsUrl.isEmpty()) {
            Log.w(TAG, "scheduleReconnect: wsUrl empty, skip");
            return;
        }
        reconnectPending = true;

        // Example: effective 0 gives 1s, 3 gives 8s, and 5 gives 32s capped to 30s. At 10 the
        // counters reset and the next try is 5 minutes away.
        int effective = Math.max(reconnectAttempts, consecutivePostOpenCloses);
        if (effective >= MAX_RECONNECT_ATTEMPTS) {
            // 达到上限：重置计数，5min 后再重连
            Log.w(TAG, "max reconnect reached, wait 5min");
            // After the reset, backoff restarts at 1s once the 5-minute alarm fires. The handler
            // retry is removed, so that wait depends on the alarm alone.
            reconnectAttempts = 0;
            consecutivePostOpenCloses = 0;
            WritableMap event = Arguments.createMap();
            event.putString("type", "reconnect_max_reached");
            emitEvent(event);
            wsHandler.removeCallbacks(delayedReconnectRunnable);
            NativeWsAlarmReceiver.scheduleReconnect(appContext, 300_000L);
            return;
        }

        // 指数退避（上限 30s）加抖动：effective>5 时 0-3s，否则 0-0.5s
        long jitter = effective > 5
                ? (long) (Math.random() * 3000)
                : (long) (Math.random() * 500);
        long baseDelay = Math.min((long) (Math.pow(2, effective) * 1000), 30_000L);
        long delayMs = baseDelay + jitter;

        if (dnsOrOffline) {
            // Example: effective 2 gives about 4s plus jitter, which is raised to 20s.
            delayMs = Math.max(delayMs, 20_000L);
        }

        // Incremented after the delay is computed, so the first attempt uses exponent 0.
        reconnectAttempts++;
        Log.d(TAG, "scheduleReconnect(alarm) attempt=" + reconnectAttempts
                + " delay=" + delayMs + "ms" + (dnsOrOffline ? " dnsOrOffline=true" : ""));

        WritableMap event = Arguments.createMap();
        event.putString("type", "reconnect_scheduled");
        event.putDouble("delayMs", delayMs);
        event.putInt("attempt", reconnectAttempts);
        if (dnsOrOffline) {
            event.putString("backoffReason", "dns_or_offline");
        }
        emitEvent(event);

        // The alarm is always armed, so the retry still happens if the handler is delayed.
        NativeWsAlarmReceiver.scheduleReconnect(appContext, delayMs);

        wsHandler.removeCallbacks(delayedReconnectRunnable);

        // handler 与 alarm 同时调度，先触发者执行重连；handler 重连与 alarm 等待同一延迟
        if (dnsOrOffline) {
            return;
        }
        wsHandler.postDelayed(delayedReconnectRunnable, delayMs);
    }

    // ============================================================
    // 辅助函数
    // ============================================================

    private void trackSessionLength() {
        // Example: a session closed 30s after opening increments the counter; one that lasted 3
        // minutes resets it to 0.
        if (sessionOpenedAt <= 0) return;
        long sessionDuration = System.currentTimeMillis() - sessionOpenedAt;
        if (sessionDuration < STABLE_SESSION_MS) {
            consecutivePostOpenCloses++;
        } else {
            consecutivePostOpenCloses = 0;
        }
    }

    private void resubscribeAll() {
        Set<String> topics;
        // A synchronized set needs its own lock for iteration, so it is copied under the lock and
        // the frames are sent outside it.
        synchronized (subscribedTopics) {
            topics = new HashSet<>(subscribedTopics);
        }
        for (String topic : topics) {
            sendSubscribeMessage(topic);
        }
        Log.d(TAG, "resubscribeAll count=" + topics.size());
    }

    /**
     * Each frame carries the current domain and extension, plus the token only when a non-empty
     * one is stored. The send result is ignored, so a lost frame is only replayed on the next
     * open.
     */
    private void sendSubscribeMessage(String topic) {
        WebSocket ws = webSocket;
        if (ws == null || !isConnected || topic == null) return;
        try {
            JSONObject sub = new JSONObject();
            sub.put("type", "subscribe");
            sub.put("topic", topic);
            sub.put("domain", domain);
            sub.put("extension", extension);
            String token = subscriptionTokens.get(topic);
            if (token != null && !token.isEmpty()) {
                sub.put("token", token);
            }
            ws.send(sub.toString());
            Log.d(TAG, "subscribe sent topic=" + topic);
        } catch (Exception e) {
            Log.w(TAG, "sendSubscribeMessage failed: " + e.getMessage());
        }
    }

    private void sendUnsubscribeMessage(String topic, String token) {
        WebSocket ws = webSocket;
        if (ws == null || !isConnected || topic == null) return;
        try {
            JSONObject unsub = new JSONObject();
            unsub.put("type", "unsubscribe");
            unsub.put("topic", topic);
            unsub.put("domain", domain);
            unsub.put("extension", extension);
            if (token != null && !token.isEmpty()) {
                unsub.put("token", token);
            }
            ws.send(unsub.toString());
            Log.d(TAG, "unsubscribe sent topic=" + topic);
        } catch (Exception e) {
            Log.w(TAG, "sendUnsubscribeMessage failed: " + e.getMessage());
        }
    }

    /**
     * code and reason are added only when present, so JS sees them only on close-related events.
     */
    private void emitStatusEvent(String type, Integer code, String reason) {
        WritableMap event = Arguments.createMap();
        event.putString("type", type);
        if (code != null) event.putInt("code", code);
        if (reason != null && !reason.isEmpty()) event.putString("reason", reason);
        emitEvent(event);
    }

    /**
     * exactAlarmOk is attached so that JS can tell timeouts caused by delayed non-exact alarms
     * apart from others.
     */
    private void emitHeartbeatTimeoutEvent(String source, long sinceLastPongMs, long thresholdMs) {
        WritableMap event = Arguments.createMap();
        event.putString("type", "heartbeat_timeout");
        event.putString("source", source);
        event.putDouble("sinceLastPongMs", sinceLastPongMs);
        event.putDouble("thresholdMs", thresholdMs);
        event.putBoolean("exactAlarmOk", NativeWsAlarmReceiver.isExactAlarmAvailable(appContext));
        emitEvent(event);
    }

    /** 灭屏或 App UI 不在前台时使用更密集的心跳探测。 */
    private boolean needsAggressiveHeartbeat() {
        // Only a screen that is on with the app UI in the foreground gets the relaxed 60s alarms;
        // a screen that is off, or an app in the background, gets 30s exact alarms.
        if (!isScreenInteractive()) {
            return true;
        }
        return !IncomingRingJsWake.isAppUiForeground(appContext);
    }

    /**
     * If the query fails, the screen is assumed interactive, which selects the relaxed interval.
     */
    private boolean isScreenInteractive() {
        try {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isInteractive();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * False before the first open; true after an open until the first ping of that session.
     */
    private boolean isNeverPingedSinceOpen() {
        return sessionOpenedAt > 0 && (lastPingTime <= 0 || lastPingTime < sessionOpenedAt);
    }

    /**
     * Example: a ping 10s ago suppresses another ping; one 16s ago does not.
     */
    private boolean wasPingedRecently() {
        if (lastPingTime <= 0) return false;
        return System.currentTimeMillis() - lastPingTime < SKIP_DUPLICATE_PING_MS;
    }

    /** 灭屏/后台：30s 精确 alarm；否则 60s 普通 alarm。 */
    private void scheduleNextHeartbeatAlarm() {
        // Stops the alarm chain once disconnected; onOpen starts a new chain.
        if (!isConnected || isDestroyed || isManualDisconnect) return;
        if (needsAggressiveHeartbeat()) {
            NativeWsAlarmReceiver.scheduleHeartbeatExact(appContext, HEARTBEAT_ALARM_SCREEN_OFF_MS);
        } else {
            NativeWsAlarmReceiver.scheduleHeartbeat(appContext, HEARTBEAT_ALARM_INTERVAL_MS);
        }
    }

    /**
     * The same text goes into message and reason. httpCode is present when the server answered the
     * handshake with an HTTP response.
     */
    private void emitWsConnectError(Throwable t, Response response) {
        WritableMap event = Arguments.createMap();
        event.putString("type", "error");
        // 无 message 时填占位文本
        String msg = t.getMessage();
        // A fixed fallback text is used when the exception carries no message.
        if (msg == null || msg.isEmpty()) {
            msg = "(\u65e0 detailMessage)";
        }
        event.putString("message", msg);
        event.putString("reason", msg);
        event.putString("exceptionClass", t.getClass().getName());
        // stack 截断到 2500 字符
        String stack = Log.getStackTraceString(t);
        // Long traces are cut to 2500 characters plus a marker, to keep the event payload bounded.
        if (stack.length() > 2500) stack = stack.substring(0, 2500) + "\n...<truncated>";
        event.putString("stack", stack);
        if (response != null) {
            try {
                event.putInt("httpCode", response.code());
                String remoteMsg = response.message();
                if (remoteMsg != null && !remoteMsg.isEmpty()) {
                    event.putString("httpMessage", remoteMsg);
                }
            } catch (Exception ignore) {
            }
        }
        emitEvent(event);
    }

    private void emitEvent(WritableMap event) {
        // Events are dropped, not queued, when the module is destroyed or React has no active
        // instance.
        if (isDestroyed) return;
        try {
            if (reactContext.hasActiveCatalystInstance()) {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(WS_EVENT, event);
            }
        } catch (Exception e) {
            Log.w(TAG, "emitEvent failed: " + e.getMessage());
        }
    }

    // NativeEventEmitter 要求的空实现
    @ReactMethod
    public void addListener(String eventName) {}

    /**
     * Listener counts are not tracked; emitEvent sends whether or not JS has listeners.
     */
    @ReactMethod
    public void removeListeners(Integer count) {}
}
