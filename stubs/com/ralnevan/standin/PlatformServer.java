/*
 * Stand-in for the game platform's servers (its web host and its JSON-RPC platform API), which
 * cannot be had here. A small HTTP server on 127.0.0.1 at a free port; its state is seeded from
 * platform-data.json beside this file and kept in memory. Web paths are answered by the handlers
 * in `paths`, JSON-RPC 2.0 methods posted to /api/jsonrpc by those in `methods`; every request is
 * recorded in `requests`. While it runs, java.net URL connections to any host but this machine are
 * sent to it as their proxy, so they stay on this machine.
 */
package com.ralnevan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    /** The seed data, relative to the project directory. */
    public static final String DATA_FILE = "stubs/com/ralnevan/standin/platform-data.json";

    /** Answers a web path. */
    public interface PathHandler {
        Reply handle(Request request) throws Exception;
    }

    /** Answers a JSON-RPC method with its result; throws RpcError for an error reply. */
    public interface RpcMethod {
        Object call(JSONObject params, Request request) throws Exception;
    }

    public static class RpcError extends Exception {
        public final int code;

        public RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final URI uri;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> cookies = new HashMap<String, String>();
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI();
            this.path = uri.getPath();
            this.query = parseQuery(uri.getRawQuery());
            this.body = body;
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    /** An answer: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final String body;
        /** Extra response headers, e.g. Location or Set-Cookie. */
        public final Map<String, String> headers = new HashMap<String, String>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString());
        }

        /** 302 to the location (a page, or an ngcore:/// command the SDK's web view takes). */
        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/plain; charset=utf-8", "");
            reply.headers.put("Location", location);
            return reply;
        }
    }

    private static volatile int proxyPort = -1;

    public final Map<String, PathHandler> paths = new ConcurrentHashMap<String, PathHandler>();
    public final Map<String, RpcMethod> methods = new ConcurrentHashMap<String, RpcMethod>();
    /** The state; handlers read and change it while holding its lock. */
    public final JSONObject data;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private final HttpServer server;

    private PlatformServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        paths.put("/api/jsonrpc", this::jsonRpc);
        paths.put("/_sdk_chk_initialize", this::launchReport);
        Login.install(this);
        Ads.install(this);
        Bank.install(this);
        Social.install(this);
        Push.install(this);
        Billing.install(this);
        Pages.install(this);
    }

    /** Starts a server seeded from DATA_FILE. */
    public static PlatformServer start() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
        PlatformServer platformServer = new PlatformServer(new JSONObject(text));
        platformServer.server.start();
        keepConnectionsLocal(platformServer.getPort());
        return platformServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the host the development setting names. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public String getUrl() {
        return "http://" + getHost();
    }

    /** The requests received on a path, in order. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (path.equals(request.path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * Writes the SDK's development setting, <dir>/.ralnevan.debug.internal.json, pointing the hosts
     * of the JP and KR regions at this server.
     */
    public void writeDevelopmentConfig(File externalStorage) throws IOException, JSONException {
        JSONObject hostConfig = new JSONObject()
                .put("spWebDomain", getHost())
                .put("spWebSSLUrl", getUrl())
                .put("pfApiDomain", getHost())
                .put("iapApiUrl", getUrl());
        JSONObject regions = new JSONObject()
                .put("JP", new JSONObject().put("hostConfig", hostConfig))
                .put("KR", new JSONObject().put("hostConfig", hostConfig));
        File file = new File(externalStorage, ".ralnevan.debug.internal.json");
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(new JSONObject().put("regions", regions).toString());
        } finally {
            writer.close();
        }
    }

    /** GET /_sdk_chk_initialize?on_launch=1: records the launch with the cookies sent, counts the launches. */
    private Reply launchReport(Request request) throws JSONException {
        synchronized (data) {
            JSONArray launches = data.getJSONArray("launches");
            launches.put(new JSONObject(request.cookies).put("on_launch", request.query.get("on_launch")));
            return Reply.json(200, new JSONObject().put("launches", launches.length()));
        }
    }

    /** POST /api/jsonrpc: one JSON-RPC 2.0 call, answered by its method in `methods`. */
    private Reply jsonRpc(Request request) throws JSONException {
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0");
        try {
            JSONObject call;
            try {
                call = new JSONObject(request.body);
            } catch (JSONException e) {
                // A body that is not one JSON object ends here with -32700, and that includes a
                // JSON-RPC 2.0 batch, which is a JSON array of calls. The reply then has no "id"
                // member at all. JSON-RPC 2.0 instead answers a batch with an array of replies,
                // and gives a parse error reply "id": null.
                throw new RpcError(-32700, "Parse error");
            }
            // A call without "id" is a notification in JSON-RPC 2.0 and gets no reply there. It is
            // still answered here, with the "id" member left out, because org.json's put drops a
            // key whose value is null. An explicit JSON null id comes back as JSONObject.NULL and
            // is kept.
            reply.put("id", call.opt("id"));
            RpcMethod method = methods.get(call.optString("method"));
            if (method == null) {
                throw new RpcError(-32601, "Method not found: " + call.optString("method"));
            }
            // JSON-RPC 2.0 also allows params as a JSON array of positional values. optJSONObject
            // gives null for an array, so such params never reach the method, which gets an empty
            // object instead.
            JSONObject params = call.optJSONObject("params");
            reply.put("result", method.call(params == null ? new JSONObject() : params, request));
        } catch (RpcError e) {
            reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        } catch (Exception e) {
            reply.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e)));
        }
        return Reply.json(200, reply);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, read(exchange.getRequestBody()));
            requests.add(request);
            PathHandler handler = request.uri.getHost() == null ? paths.get(request.path) : null;
            Reply reply;
            try {
                reply = handler == null
                        ? new Reply(404, "text/plain; charset=utf-8", "not here: " + request.uri)
                        : handler.handle(request);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends URL connections to hosts other than this machine to the last started server as their
     * proxy: plain HTTP ones are recorded and answered 404, tunnels (HTTPS) are refused.
     */
    private static synchronized void keepConnectionsLocal(int port) {
        if (proxyPort < 0) {
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    String host = uri.getHost();
                    if (host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }
        proxyPort = port;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
