/*
 * Stand-in for the UiPlus host app's vehicle service, which can't be had here. It speaks the
 * host's side of VehicleFeed's Messenger protocol (JSON text under "json") on the main looper and
 * keeps real state: a field catalog, the read access (AUTHORIZE grants it, as the user tapping
 * allow in the host's prompt would), the clients, each subscriber's names and the values set on
 * it. set() takes a car reading from whoever runs the app and pushes DATA to each subscriber of
 * that name. register() hands its binder to Robolectric's bindService for the host's package.
 */
package com.uiplus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UiPlusHost {
    public static final String PACKAGE = "com.uiplus.host", ACTION = "com.uiplus.host.action.VEHICLE";
    private static final int HELLO = 1, STATUS = 2, SUBSCRIBE = 3, GET = 4, DATA = 5, SNAPSHOT = 6,
            AUTHORIZE = 7, UNSUBSCRIBE = 8;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final JSONArray catalog = new JSONArray();
    private final Set<Messenger> clients = new LinkedHashSet<>();
    private final Map<Messenger, Set<String>> subscribers = new LinkedHashMap<>();
    private final JSONObject values = new JSONObject();
    private String access;
    private boolean canRequest;

    /** access is "granted", "none" or "denied"; every field is offered for subscription on change. */
    public UiPlusHost(String access, boolean canRequest, String... fields) throws JSONException {
        this.access = access;
        this.canRequest = canRequest;
        for (String field : fields)
            catalog.put(new JSONObject().put("name", field).put("subscriptionMode", "onChange"));
    }

    public void register(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, PACKAGE + ".VehicleService"),
                messenger.getBinder());
    }

    /** Takes a new reading and pushes it to every client that subscribed to the name. */
    public void set(String name, Object value) throws JSONException {
        values.put(name, value);
        for (Map.Entry<Messenger, Set<String>> entry : subscribers.entrySet())
            if (entry.getValue().contains(name)) send(entry.getKey(), DATA, new JSONObject().put("values", new JSONObject().put(name, value)));
    }

    private boolean handle(Message message) {
        Messenger client = message.replyTo;
        try {
            String text = message.getData().getString("json");
            JSONArray names = new JSONObject(text == null ? "{}" : text).optJSONArray("names");
            switch (message.what) {
                case HELLO:
                    clients.add(client);
                    send(client, STATUS, status());
                    break;
                case AUTHORIZE:
                    access = "granted";
                    canRequest = false;
                    for (Messenger each : clients) send(each, STATUS, status());
                    break;
                case SUBSCRIBE:
                    if (!"granted".equals(access)) break;
                    Set<String> kept = subscribers.computeIfAbsent(client, key -> new LinkedHashSet<>());
                    for (int i = 0; i < names.length(); i++) kept.add(names.getString(i));
                    break;
                case GET:
                    if (!"granted".equals(access)) break;
                    JSONObject snapshot = new JSONObject();
                    for (int i = 0; i < names.length(); i++)
                        if (values.has(names.getString(i))) snapshot.put(names.getString(i), values.get(names.getString(i)));
                    send(client, SNAPSHOT, new JSONObject().put("values", snapshot));
                    break;
                case UNSUBSCRIBE:
                    subscribers.remove(client);
                    clients.remove(client);
                    break;
                default:
                    break;
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return true;
    }

    private JSONObject status() throws JSONException {
        return new JSONObject().put("access", access).put("canRequest", canRequest).put("fields", catalog);
    }

    private static void send(Messenger client, int what, JSONObject body) {
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("json", body.toString());
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException error) {
            throw new IllegalStateException(error);
        }
    }
}
