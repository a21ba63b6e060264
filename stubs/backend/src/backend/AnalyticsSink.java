// Stand-in for the venue's analytics collector (SplunkHost:SplunkPort): a plain TCP listener that
// reads the stream data/Analytics.java writes (an ISO 8601 time line, then Key=value lines per
// event) and keeps the events it parsed, for tests to read.
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsSink {

    private static final Pattern TIME = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T");
    private static final Pattern PAIR = Pattern.compile("^(\\w+)=(.*)$");

    private ServerSocket m_Server;
    private final List<Map<String, String>> m_Events = new CopyOnWriteArrayList<>();

    public AnalyticsSink start(int port) throws IOException {
        m_Server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread t = new Thread(this::acceptLoop, "analytics-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        try {
            if (m_Server != null)
                m_Server.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public int getPort() {
        return m_Server.getLocalPort();
    }

    /**
     * The events received so far, oldest first. Each maps the keys as sent to their values with
     * the surrounding quotes removed; "_time" holds the event's time line.
     */
    public List<Map<String, String>> getEvents() {
        return new ArrayList<>(m_Events);
    }

    /** The events whose key has the value, e.g. ("Action", "Menu Selection"). */
    public List<Map<String, String>> getEvents(String key, String value) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> e : m_Events)
            if (value.equals(e.get(key)))
                result.add(e);
        return result;
    }

    public void clear() {
        m_Events.clear();
    }

    private void acceptLoop() {
        while (!m_Server.isClosed()) {
            try {
                Socket s = m_Server.accept();
                Thread t = new Thread(() -> read(s), "analytics-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            Map<String, String> event = null;
            String line;
            while ((line = in.readLine()) != null) {
                if (TIME.matcher(line).find()) {
                    event = Collections.synchronizedMap(new LinkedHashMap<>());
                    event.put("_time", line.trim());
                    m_Events.add(event);
                    continue;
                }
                Matcher m = PAIR.matcher(line);
                if (event != null && m.matches()) {
                    String value = m.group(2).trim();
                    // A quoted value may span lines (e.g. the tickets' per-event counts).
                    while (value.startsWith("\"") && (value.length() < 2 || !value.endsWith("\"")) && (line = in.readLine()) != null)
                        value += "\n" + line.trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    event.put(m.group(1), value);
                }
            }
        } catch (IOException e) {
            // the app closed its stream
        }
    }
}
