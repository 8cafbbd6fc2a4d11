/*
 * Follows vehicle signals from the UiPlus host app through its bound Messenger service. Every
 * message carries JSON text under KEY. On connecting it says HELLO; the host answers STATUS with
 * its access state and field catalog, and once access is granted the wanted fields are subscribed
 * and fetched. DATA pushes and SNAPSHOT answers merge into Readings. After every change the
 * listener gets one bridge text (host, access, stream, canRequest, updated, fields), which
 * CarState reads. All callbacks run on the main looper; each start builds a fresh connection and
 * Readings, and messages from an earlier connection are ignored.
 */
package com.dravavex.car3dwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VehicleFeed {
    static final String HOST = "com.uiplus.host", ACTION = "com.uiplus.host.action.VEHICLE", KEY = "json";
    static final int HELLO = 1, STATUS = 2, SUBSCRIBE = 3, GET = 4, DATA = 5, SNAPSHOT = 6,
            AUTHORIZE = 7, UNSUBSCRIBE = 8;
    private final Context context;
    private final Consumer<String> listener;
    private Connection connection;
    private Readings readings = new Readings();
    private JSONArray names = new JSONArray();
    private String host = "未连接", access = "—", stream = "未订阅";
    private boolean canRequest;
    /**
     * Wall-clock milliseconds of the last DATA or SNAPSHOT, or 0 before one.
     */
    private long updated;

    VehicleFeed(Context context, Consumer<String> listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        if (connection != null) return;
        readings = new Readings();
        names = new JSONArray();
        host = "未连接";
        access = "—";
        stream = "未订阅";
        canRequest = false;
        updated = 0;
        connection = new Connection();
        boolean bound;
        try {
            bound = context.bindService(new Intent(ACTION).setPackage(HOST), connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException error) {
            bound = false;
        }
        if (!bound) {
            connection = null;
            host = "未安装";
        }
        publish();
    }

    void stop() {
        if (connection == null) return;
        send(UNSUBSCRIBE, "names", names);
        context.unbindService(connection);
        connection = null;
    }

    void authorize() {
        send(AUTHORIZE, null, null);
    }

    private void send(int what, String name, JSONArray list) {
        if (connection == null || connection.service == null) return;
        Message message = Message.obtain(null, what);
        message.replyTo = connection.inbox;
        if (name != null) {
            Bundle data = new Bundle();
            try {
                data.putString(KEY, new JSONObject().put(name, list).toString());
            } catch (JSONException error) {
                throw new IllegalArgumentException(error);
            }
            message.setData(data);
        }
        try {
            connection.service.send(message);
        } catch (RemoteException error) {
            // A dead host is reported through onBindingDied or onServiceDisconnected.
        }
    }

    private void status(JSONObject body) throws JSONException {
        String word = body.optString("access");
        boolean granted = "granted".equals(word);
        access = granted ? "已授权" : "denied".equals(word) ? "已拒绝" : "未授权";
        canRequest = !granted && body.optBoolean("canRequest");
        if (!granted) return;
        JSONArray fields = body.optJSONArray("fields");
        names = readings.select(fields == null ? new JSONArray() : fields);
        if (names.length() == 0) {
            stream = "无可订阅项";
            return;
        }
        send(SUBSCRIBE, "names", names);
        send(GET, "names", names);
        stream = "已订阅 " + names.length() + " 项";
    }

    private void publish() {
        try {
            JSONObject bridge = new JSONObject().put("host", host).put("access", access)
                    .put("stream", stream).put("canRequest", canRequest).put("fields", readings.current());
            if (updated != 0) bridge.put("updated", updated);
            listener.accept(bridge.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private final class Connection implements ServiceConnection {
        final Messenger inbox = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
        Messenger service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (connection != this) return;
            service = new Messenger(binder);
            host = "已连接";
            send(HELLO, null, null);
            publish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (connection != this) return;
            service = null;
            host = "已断开";
            publish();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            onServiceDisconnected(name);
        }

        private boolean handle(Message message) {
            if (connection != this) return true;
            String text = message.getData().getString(KEY);
            try {
                JSONObject body = new JSONObject(text == null ? "{}" : text);
                JSONObject values = body.optJSONObject("values");
                switch (message.what) {
                    case STATUS:
                        status(body);
                        break;
                    case DATA:
                    case SNAPSHOT:
                        // A snapshot may arrive after newer pushes, so it only fills names that
                        // have no value yet.
                        readings.merge(values == null ? new JSONObject() : values, message.what == SNAPSHOT);
                        updated = System.currentTimeMillis();
                        break;
                    default:
                        return true;
                }
            } catch (JSONException error) {
                return true;
            }
            publish();
            return true;
        }
    }
}
