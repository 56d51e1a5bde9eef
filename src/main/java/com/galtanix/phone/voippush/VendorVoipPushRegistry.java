/*
 * Picks the vendor adapter that serves this device and carries the native call UI's actions,
 * audio routes and mute changes to JS as device events. An action that JS cannot receive now
 * (no active React instance) is stored with PushMessageHandler.persistPendingVendorAction so the
 * JS side replays it after start.
 */
package com.galtanix.phone.voippush;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.galtanix.phone.push.PushMessageHandler;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.push.VivoPushBootstrap;

/**
 * 厂商 VoIP 适配器注册表 + 向 JS 发送通话操作事件。
 */
public final class VendorVoipPushRegistry {

    public static final String EVENT_ACTION = "yunphone_voip_action";
    public static final String EVENT_AUDIO_ROUTE = "yunphone_voip_audio_route";
    public static final String EVENT_MUTE = "yunphone_voip_mute";

    private VendorVoipPushRegistry() {
    }

    /** The adapter whose vendor kit is supported here, OPPO first as in VoipCapabilityHelper. */
    public static VendorVoipPushCapability getActiveAdapter(Context context) {
        if (context == null) {
            return null;
        }
        VendorVoipPushCapability[] adapters = {
                OppoVoipPushAdapter.getInstance(), VivoVoipPushAdapter.getInstance()};
        for (VendorVoipPushCapability adapter : adapters) {
            if (adapter.isSupported(context)) {
                return adapter;
            }
        }
        return null;
    }

    public static VoipPushCapabilities resolveCapabilities(Context context) {
        return VoipCapabilityHelper.resolve(context);
    }

    /**
     * @param alwaysPersist also store the action for replay when JS is live
     */
    public static void emitVoipAction(String action, String vendorCallUuid, boolean alwaysPersist) {
        if (alwaysPersist || !isJsLive()) {
            PushMessageHandler.persistPendingVendorAction(
                    VivoPushBootstrap.resolveAppContext(null), action, vendorCallUuid);
        }
        WritableMap map = Arguments.createMap();
        map.putString("action", action);
        map.putString("vendorCallUuid", vendorCallUuid != null ? vendorCallUuid : "");
        PushServiceModule.tryEmitDeviceEvent(EVENT_ACTION, map);
    }

    public static void emitVoipAudioRoute(String vendorCallUuid, String route) {
        WritableMap map = Arguments.createMap();
        map.putString("vendorCallUuid", vendorCallUuid != null ? vendorCallUuid : "");
        map.putString("route", route);
        PushServiceModule.tryEmitDeviceEvent(EVENT_AUDIO_ROUTE, map);
    }

    public static void emitVoipMute(String vendorCallUuid, boolean muted) {
        WritableMap map = Arguments.createMap();
        map.putString("vendorCallUuid", vendorCallUuid != null ? vendorCallUuid : "");
        map.putBoolean("muted", muted);
        PushServiceModule.tryEmitDeviceEvent(EVENT_MUTE, map);
    }

    private static boolean isJsLive() {
        ReactApplicationContext rc = PushServiceModule.getSharedReactContext();
        return rc != null && rc.hasActiveCatalystInstance();
    }
}
