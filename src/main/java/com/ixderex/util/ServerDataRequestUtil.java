/*
 * Runs every app-server and UV-printer request as a task on one shared thread pool, so no call
 * here blocks its caller. App-server calls go through postServer (a form POST under SERVER_URL) or
 * getServer (a GET of a full URL) into send, which turns each kind of network failure into an
 * error code. UV calls go through postUv, which turns any failure into a fail reply, or through
 * checkConnectUV, which stays quiet on failure. Every path ends in request, one HTTP exchange
 * whose body comes back as text and is posted on the thread that owns the caller's Handler.
 */
package com.ixderex.util;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the app server and to the UV printer. Each call returns at once; the reply text is
 * posted to the caller's Handler as msg.obj with the caller's message code. App-server failures
 * post 1020 (timeout), 1022 (no network) or 1023 (server unreachable or not 200).
 */
public class ServerDataRequestUtil {
    public static final String SERVER_URL = "http://phonecut.example:9011";
    public static final int UV_PORT = 9013;
    /**
     * Used for both the connect timeout and the read timeout, so one request can take longer than
     * 10 s in all: up to 10 s to connect, then up to 10 s for each read.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Short, so that an address with no printer is given up on quickly.
     */
    private static final int UV_CHECK_TIMEOUT = 1500;
    /**
     * Static, so all instances share it: at most 32 requests run at once, and the rest wait in the
     * pool's queue.
     */
    private static final ExecutorService requestPool = Executors.newFixedThreadPool(32);

    public void login(Handler h, String account, String password) {
        // The fields go in pairs, name then value, and form turns them into
        // account=...&password=..., with each value URL-encoded.
        postServer(h, 1000, "/login", "account", account, "password", password);
    }

    public void changePass(Handler h, String user, String token, String oldPass, String newPass) {
        postServer(h, 1003, "/pass", "user", user, "token", token, "old", oldPass, "new", newPass);
    }

    public void getUserUsable(Handler h, String user, String token, String type) {
        postServer(h, 1001, "/usable", "user", user, "token", token, "type", type);
    }

    public void getClassData(Handler h, String user, String token, String type, String cat) {
        postServer(h, 1002, "/class", "user", user, "token", token, "type", type, "cat", cat);
    }

    public void getPltData(Handler h, String user, String token, String type, String cat, String brand, String model) {
        postServer(h, 1009, "/plt", "user", user, "token", token, "type", type, "cat", cat, "brand", brand, "model", model);
    }

    public void getCarBrandList(Handler h, String pid) {
        // encode turns a null id into an empty one, so the request still goes out with "id=".
        getServer(h, 1032, SERVER_URL + "/car/brand?id=" + encode(pid));
    }

    public void getCarYearList(Handler h, String brandId) {
        getServer(h, 1033, SERVER_URL + "/car/year?id=" + encode(brandId));
    }

    public void getCarTypeList(Handler h, String yearId) {
        getServer(h, 1034, SERVER_URL + "/car/type?id=" + encode(yearId));
    }

    public void getCarSeriesList(Handler h, String typeId) {
        getServer(h, 1035, SERVER_URL + "/car/series?id=" + encode(typeId));
    }

    public void getCarSubtypeList(Handler h, String seriesId) {
        getServer(h, 1036, SERVER_URL + "/car/subtype?id=" + encode(seriesId));
    }

    public void getCarInfo(Handler h, String nodeId) {
        getServer(h, 1037, SERVER_URL + "/car/info?id=" + encode(nodeId));
    }

    public void getCarPlt(Handler h, String qnPlt) {
        // qnPlt is used as the whole URL, not joined to SERVER_URL, but its failures still post
        // 1020, 1022 or 1023.
        getServer(h, 1038, qnPlt);
    }

    public void getImageResources(Handler h, String url) {
        getServer(h, 1039, url);
    }

    public void printTestClearInkUV(final Handler h, final String type, final String ip) {
        // The caller always gets what 18, with either the printer's reply or the fail JSON from
        // postUv.
        postUv(h, 18, ip, "/tool", form("type", type));
    }

    /** Posts 20 with the IP when a UV printer answers there; silent otherwise. */
    public void checkConnectUV(final Handler h, final String ip) {
        requestPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply body is thrown away; only a 200 answer counts, and a non-200
                    // answer throws like any other failure.
                    request(uvUrl(ip, "/check"), null, UV_CHECK_TIMEOUT);
                    h.obtainMessage(20, ip).sendToTarget();
                } catch (IOException e) {
                    // No printer at this address.
                }
            }
        });
    }

    public void upLoadPicToUV(Handler h, String base64Jpeg, String mode, String fileName, String ip) {
        // URL-encoding the base64 data turns its '+', '/' and '=' into %2B, %2F and %3D, so the
        // form body stays intact.
        postUv(h, 21, ip, "/upload", form("name", fileName, "mode", mode, "data", base64Jpeg));
    }

    private void postServer(Handler h, int what, String path, String... fields) {
        send(h, what, SERVER_URL + path, form(fields));
    }

    private void getServer(Handler h, int what, String url) {
        send(h, what, url, null);
    }

    private void send(final Handler h, final int what, final String url, final String body) {
        requestPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message is built here on the pool thread, but the Handler runs it on its
                    // own looper thread.
                    h.obtainMessage(what, request(url, body, TIMEOUT)).sendToTarget();
                } catch (SocketTimeoutException e) {
                    h.sendEmptyMessage(1020);
                } catch (UnknownHostException e) {
                    h.sendEmptyMessage(1022);
                } catch (IOException e) {
                    h.sendEmptyMessage(1023);
                }
            }
        });
    }

    /** UV replies always reach the caller: a failure is posted as {"type":"fail"}. */
    private void postUv(final Handler h, final int what, final String ip, final String path, final String body) {
        requestPool.execute(new Runnable() {
            @Override
            public void run() {
                String back;
                try {
                    back = request(uvUrl(ip, path), body, TIMEOUT);
                } catch (IOException e) {
                    // Any failure, a timeout or a non-200 answer alike, becomes this reply, so the
                    // caller needs no separate error code.
                    back = "{\"type\":\"fail\"}";
                }
                h.obtainMessage(what, back).sendToTarget();
            }
        });
    }

    private static String uvUrl(String ip, String path) {
        return "http://" + ip + ":" + UV_PORT + path;
    }

    /** GET when body is null, else a form POST. Throws when the answer is not 200. */
    private static String request(String url, String body, int timeout) throws IOException {
        // openConnection does not touch the network yet; the exchange starts when the body is
        // written or the response code is read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // A non-null body, even an empty one, makes this a POST; only null gives a GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Reads until the stream ends, so the whole reply is kept in memory.
                while ((n = in.read(buf)) > 0) {
                    data.write(buf, 0, n);
                }
                // The reply is decoded as UTF-8 whatever charset the server declares.
                return data.toString("UTF-8");
            }
        } finally {
            // In finally, so the connection is released on every path, including a throw.
            conn.disconnect();
        }
    }

    private static String form(String... fields) {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time, and an odd last field is dropped; for example ("user", "a
        // b", "token", "x&y") gives "user=a+b&token=x%26y".
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(fields[i]).append('=').append(encode(fields[i + 1]));
        }
        return body.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
