// Stand-in for the venue's backend (environment list, user, config, venue data, orders, tickets,
// parking, loyalty, game feed, push socket, analytics sink): a small working replacement on the
// JDK's HTTP server, for runs and tests on this machine. Venue data lives in stubs/backend/data.
// This file holds the routing, OAuth token check, data files and start-up; the areas are UserApi
// (with Gateway, the card gateway stand-in), VenueApi, StadiumApi, TicketsApi, Push (WebSocket)
// and AnalyticsSink (TCP).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** One HTTP call as a handler sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        public Matcher match;
        /** The device's user uuid when the call carries a known user token, else null. */
        public String user;
        /** The OAuth token the call carries, known or not; null when unsigned. */
        public String token;

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
                headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public String group(int i) { return decode(match.group(i)); }

        public JSONObject json() {
            try {
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                throw new Reply(400, "{\"error\":\"bad json\"}");
            }
        }

        /** The Authorization header's OAuth parameters. */
        Map<String, String> oauth() {
            Map<String, String> params = new HashMap<>();
            String auth = headers.get("authorization");
            if (auth != null && auth.startsWith("OAuth ")) {
                Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
                while (m.find())
                    params.put(m.group(1), decode(m.group(2)));
            }
            return params;
        }

        public String requireUser() {
            if (user == null)
                throw new Reply(401, "{\"error\":\"unauthorized\"}");
            return user;
        }
    }

    /** A finished answer, thrown or returned by a handler. */
    public static class Reply extends RuntimeException {
        public final int code;
        public final String body;

        public Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body == null ? "" : body.toString();
        }
    }

    /** A binary answer (images). */
    public static class Bytes {
        public final byte[] data;
        public final String type;

        public Bytes(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    // Attributes
    private final List<Route> m_Routes = new CopyOnWriteArrayList<>();
    private final File m_DataDir;
    private HttpServer m_Server;
    /** oauth token -> {secret, user uuid} */
    final Map<String, String[]> m_Tokens = new ConcurrentHashMap<>();
    /** device guid -> user uuid */
    final Map<String, String> m_Devices = new ConcurrentHashMap<>();
    /** Further "{name}" placeholders of the data files, e.g. "{push}" -> the push socket's url. */
    final Map<String, String> m_Vars = new ConcurrentHashMap<>();

    // The areas, set by startAll
    public UserApi users;
    public VenueApi venue;
    public StadiumApi stadium;
    public TicketsApi tickets;
    public Gateway gateway;
    public Push push;
    public AnalyticsSink sink;

    public Backend(File dataDir) {
        m_DataDir = dataDir;
    }

    public File getDataDir() {
        return m_DataDir;
    }

    public static File defaultDataDir() {
        String dir = System.getProperty("backend.data");
        if (dir != null)
            return new File(dir);
        File f = new File("stubs/backend/data");
        return f.isDirectory() ? f : new File("../stubs/backend/data");
    }

    public void route(String method, String regex, Handler handler) {
        m_Routes.add(new Route(method, regex, handler));
    }

    public Backend start(int port) throws IOException {
        m_Server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_Server.setExecutor(Executors.newCachedThreadPool());
        m_Server.createContext("/", this::serve);
        m_Server.start();
        return this;
    }

    public void stop() {
        if (m_Server != null)
            m_Server.stop(0);
        if (push != null)
            push.stop();
        if (sink != null)
            sink.stop();
    }

    /**
     * Starts the whole replacement: the push socket, the analytics sink and the HTTP server with
     * every area's routes. Port 0 picks a free port (as tests do).
     */
    public static Backend startAll(File dataDir, int httpPort, int pushPort, int sinkPort) throws IOException {
        Backend b = new Backend(dataDir);
        b.push = new Push().start(pushPort);
        b.sink = new AnalyticsSink().start(sinkPort);
        b.m_Vars.put("{push}", "http://localhost:" + b.push.getPort() + "/");
        b.m_Vars.put("{sink_port}", String.valueOf(b.sink.getPort()));
        // The server is bound first, so the data files read below get its url for "{base}".
        b.start(httpPort);
        try {
            b.users = new UserApi(b);
            b.gateway = new Gateway(b);
            b.venue = new VenueApi(b);
            b.stadium = new StadiumApi(b);
            b.tickets = new TicketsApi(b);
            new DirectionsApi(b);
        } catch (JSONException e) {
            b.stop();
            throw new IllegalStateException("bad data file", e);
        }
        return b;
    }

    /** The README's start command: settings backend.port (8480), backend.push.port (8481), backend.sink.port (8482), backend.data. */
    public static void main(String[] args) throws IOException {
        Backend b = startAll(defaultDataDir(),
                Integer.getInteger("backend.port", 8480),
                Integer.getInteger("backend.push.port", 8481),
                Integer.getInteger("backend.sink.port", 8482));
        System.out.println("backend on " + b.getUrl() + ", push on port " + b.push.getPort() + ", analytics sink on port " + b.sink.getPort());
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    /** http://localhost:port/ */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    private void serve(HttpExchange ex) throws IOException {
        int code;
        String body;
        String type = "application/json; charset=utf-8";
        byte[] bytes = null;
        try {
            Call call = new Call(ex);
            Map<String, String> oauth = call.oauth();
            call.token = oauth.get("oauth_token");
            if (call.token != null) {
                String[] known = m_Tokens.get(call.token);
                if (known == null)
                    throw new Reply(401, "{\"error\":\"unknown token\"}");
                call.user = known[1];
            }
            Object answer = dispatch(call);
            if (answer instanceof Reply)
                throw (Reply) answer;
            code = 200;
            if (answer instanceof Bytes) {
                bytes = ((Bytes) answer).data;
                type = ((Bytes) answer).type;
            }
            body = answer == null ? "" : answer.toString();
        } catch (Reply r) {
            code = r.code;
            body = r.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = JSONObject.quote(String.valueOf(e));
        }
        if (bytes == null)
            bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Call call) throws Exception {
        boolean pathKnown = false;
        for (Route r : m_Routes) {
            Matcher m = r.pattern.matcher(call.path);
            if (m.matches()) {
                pathKnown = true;
                if (r.method.equals(call.method)) {
                    call.match = m;
                    return r.handler.handle(call);
                }
            }
        }
        throw new Reply(pathKnown ? 405 : 404, "{\"error\":\"not found\"}");
    }

    // Tokens

    /** Issues a token and secret for the device guid, the same user each time for the same device. */
    public JSONObject issueToken(String deviceGuid) throws JSONException {
        String user = m_Devices.computeIfAbsent(deviceGuid, g -> UUID.randomUUID().toString());
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        m_Tokens.put(token, new String[]{secret, user});
        return new JSONObject().put("oauth_token", token).put("oauth_token_secret", secret).put("user_uuid", user);
    }

    // Data files

    /** A JSON file of stubs/backend/data, with "{base}" replaced by this server's url. */
    public Object data(String name) {
        try {
            return new JSONTokener(dataText(name)).nextValue();
        } catch (JSONException e) {
            throw new IllegalStateException("data file " + name, e);
        }
    }

    /** A text file of stubs/backend/data with the "{base}", "{push}", ... placeholders replaced. */
    public String dataText(String name) {
        try {
            String text = new String(Files.readAllBytes(new File(m_DataDir, name).toPath()), StandardCharsets.UTF_8);
            if (m_Server != null)
                text = text.replace("{base}", getUrl());
            for (Map.Entry<String, String> v : m_Vars.entrySet())
                text = text.replace(v.getKey(), v.getValue());
            return text;
        } catch (IOException e) {
            throw new IllegalStateException("data file " + name, e);
        }
    }

    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static JSONObject obj(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    public static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items)
            a.put(o);
        return a;
    }
}
