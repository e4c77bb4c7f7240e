/*
 * Stand-in for the store's REST API (OAuth token, notifications, push subscription, remote
 * config), which can't be had: a plain JDK HTTPS server on loopback with a self-signed
 * certificate (rest-stand-in.p12 beside this file, password "standin", made with
 *   keytool -genkeypair -alias rest-stand-in -keyalg RSA -validity 36500 -dname "CN=127.0.0.1"
 *           -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore rest-stand-in.p12).
 * It keeps each account's notifications; accounts and passwords are those of StandInServer.
 *
 * Under /rest/v1:
 *   GET  /time                              {"timestamp": server time in ms}
 *   POST /oauth/token                       form username, password, timestamp -> {"access_token"}
 *                                           401 on a wrong password, 400 on a clock 10 min off
 *   GET  /notifications/status              per type {"seen","read","new"} counts
 *   GET  /notifications?offset=&limit=      {"notifications":[...]} newest first
 *   GET  /notifications/{id}                one notification
 *   POST /notifications/seen?until={id}     new ones up to that one become seen; returns them
 *   POST /notifications/{id}/action         accepts a shared file/folder (status read); else 403
 *   POST /push/subscription                 {"deviceType","deviceId","subscribed"}
 *   GET  /config?version=                   {"applicationSettingsResponseList":[...]}
 * All but /time and /oauth/token need "Authorization: Bearer <token>", else 401.
 */
package com.lanvilor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RestStandIn {

    public static final String KEYSTORE = "stubs/server/com/lanvilor/server/rest-stand-in.p12";
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private static final String ROOT = "/rest/v1";
    private static final long CLOCK_TOLERANCE = 10 * 60 * 1000;

    public static class Notification {
        public String id;
        public String type;
        public String status = "new";
        public String sender;
        public Date created = new Date();
        public String title;
        public String body;
    }

    public static class Subscription {
        public String deviceType;
        public String deviceId;
        public boolean subscribed;
    }

    private final Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final StandInServer mAccounts;
    private final HttpsServer mServer;
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, List<Notification>> mNotifications = new HashMap<>();
    private final Map<String, Subscription> mSubscriptions = new HashMap<>();
    private long mNextId = 1;
    private long mLastCreated;

    /** How far the server's clock is ahead of the device's (ms). */
    public volatile long clockOffset;

    /** Remote configuration answered to every version: setting name -> properties. */
    public final Map<String, Map<String, Object>> configuration = new LinkedHashMap<>();

    private RestStandIn(int port, StandInServer accounts) throws IOException {
        mAccounts = accounts;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext(ROOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, error(500, String.valueOf(e)));
                }
            }
        });
    }

    public static RestStandIn start(int port, StandInServer accounts) throws IOException {
        RestStandIn standIn = new RestStandIn(port, accounts);
        standIn.mServer.start();
        return standIn;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The REST root the app is pointed at (its rest_api_url preference). */
    public String getRestRootUrl() {
        return "https://127.0.0.1:" + getPort() + ROOT;
    }

    /** The certificate and key the server answers with; tests trust the same store. */
    public static KeyStore keyStore() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            return keyStore;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try {
            KeyStore keyStore = keyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public synchronized Notification addNotification(String login, String type, String sender,
                                                     String title, String body) {
        Notification notification = new Notification();
        notification.id = String.valueOf(mNextId++);
        notification.type = type;
        notification.sender = sender;
        notification.title = title;
        notification.body = body;
        // Strictly increasing times keep "newest first" and "up to this one" exact.
        mLastCreated = Math.max(mLastCreated + 1, System.currentTimeMillis());
        notification.created = new Date(mLastCreated);
        notifications(login).add(0, notification);
        return notification;
    }

    /** The account's notifications, newest first. */
    public synchronized List<Notification> notifications(String login) {
        List<Notification> list = mNotifications.get(login);
        if (list == null) {
            list = new ArrayList<>();
            mNotifications.put(login, list);
        }
        return list;
    }

    /** Every token given so far stops being accepted. */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    public synchronized Subscription subscription(String deviceId) {
        return mSubscriptions.get(deviceId);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());

        if (method.equals("GET") && path.equals("/time")) {
            JsonObject time = new JsonObject();
            time.addProperty("timestamp", System.currentTimeMillis() + clockOffset);
            send(exchange, 200, time);
            return;
        }
        if (method.equals("POST") && path.equals("/oauth/token")) {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String timestamp = form.get("timestamp");
            if (timestamp != null
                    && Math.abs(Long.parseLong(timestamp) - System.currentTimeMillis() - clockOffset) > CLOCK_TOLERANCE) {
                send(exchange, 400, error(400, "Wrong timestamp"));
            } else if (!mAccounts.checkLogin(form.get("username"), form.get("password"))) {
                send(exchange, 401, error(401, "Wrong login or password"));
            } else {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, form.get("username"));
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                answer.addProperty("token_type", "bearer");
                send(exchange, 200, answer);
            }
            return;
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization == null || !authorization.startsWith("Bearer ")
                ? null : mTokens.get(authorization.substring("Bearer ".length()));
        if (login == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            send(exchange, 401, error(401, "Invalid token"));
            return;
        }
        List<Notification> list = notifications(login);

        if (method.equals("GET") && path.equals("/notifications/status")) {
            Map<String, Map<String, Long>> status = new HashMap<>();
            for (Notification n : list) {
                Map<String, Long> counts = status.get(n.type);
                if (counts == null) {
                    counts = new HashMap<>();
                    counts.put("seen", 0L);
                    counts.put("read", 0L);
                    counts.put("new", 0L);
                    status.put(n.type, counts);
                }
                counts.put(n.status, counts.get(n.status) + 1);
            }
            send(exchange, 200, status);
        } else if (method.equals("GET") && path.equals("/notifications")) {
            int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), list.size());
            int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
            send(exchange, 200, array(list.subList(offset, Math.min(list.size(), offset + limit))));
        } else if (method.equals("POST") && path.equals("/notifications/seen")) {
            Notification until = find(list, query.get("until"));
            if (until == null) {
                send(exchange, 404, error(404, "No such notification"));
                return;
            }
            List<Notification> changed = new ArrayList<>();
            for (Notification n : list) {
                if (!n.created.after(until.created) && n.status.equals("new")) {
                    n.status = "seen";
                    changed.add(n);
                }
            }
            send(exchange, 200, array(changed));
        } else if (path.startsWith("/notifications/")) {
            String[] parts = path.split("/");
            Notification n = find(list, parts[2]);
            if (n == null) {
                send(exchange, 404, error(404, "No such notification"));
            } else if (method.equals("GET") && parts.length == 3) {
                send(exchange, 200, n);
            } else if (method.equals("POST") && parts.length == 4 && parts[3].equals("action")) {
                if ((n.type.equals("fileShared") || n.type.equals("folderShared")) && !n.status.equals("read")) {
                    n.status = "read";
                    send(exchange, 200, n);
                } else {
                    send(exchange, 403, error(403, "No action for this notification"));
                }
            } else {
                send(exchange, 404, error(404, "Not found"));
            }
        } else if (method.equals("POST") && path.equals("/push/subscription")) {
            Subscription subscription = mGson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8), Subscription.class);
            mSubscriptions.put(subscription.deviceId, subscription);
            JsonObject answer = new JsonObject();
            answer.addProperty("subscribed", subscription.subscribed);
            send(exchange, 200, answer);
        } else if (method.equals("GET") && path.equals("/config")) {
            List<Map<String, Object>> settings = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : configuration.entrySet()) {
                Map<String, Object> setting = new HashMap<>();
                setting.put("name", entry.getKey());
                setting.put("properties", entry.getValue());
                settings.add(setting);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("applicationSettingsResponseList", settings);
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, error(404, "Not found"));
        }
    }

    private static Notification find(List<Notification> list, String id) {
        for (Notification n : list) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    private static Map<String, Object> array(List<Notification> notifications) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("notifications", new ArrayList<>(notifications));
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
