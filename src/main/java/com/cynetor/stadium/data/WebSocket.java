/*
 * Manages one client connection at a time, handing the frame format to HybiParser, which calls
 * back into this class for incoming messages, close and frames to write. Three threads share the
 * state. The caller's thread runs connect, send and disconnect. The connection thread runs the
 * handshake and the parser. The sender executor writes frames and performs the close. m_SendLock
 * guards m_Socket, m_Closing and every socket write, so a frame is never cut by a close.
 * disconnect sets m_Closing under that lock, and isCurrent uses it to keep the end it causes from
 * reaching the listener.
 */
package com.cynetor.stadium.data;

import android.util.Base64;

import com.cynetor.stadium.utils.CyneTorLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * WebSocket client (ws:// and wss://). connect() opens the socket on a thread of its own, does the
 * HTTP upgrade handshake and then reads frames through HybiParser until the connection ends.
 * Listener callbacks run on that thread. Frames are written on a single sender thread, in order.
 * connect() may be called again after a disconnect or an error.
 */
public class WebSocket implements HybiParser.Client {
    /**
     * A connection that ends without disconnect() is reported through onDisconnect or onError;
     * after disconnect() both are suppressed.
     */
    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    /**
     * Fixed value from the WebSocket standard, appended to the client key before hashing to get
     * the expected Sec-WebSocket-Accept.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final URI m_URI;
    private final Listener m_Listener;
    private final Map<String, String> m_ExtraHeaders;
    /**
     * Also taken around socket writes, so disconnect cannot close or clear the socket while a
     * frame is half written.
     */
    private final Object m_SendLock = new Object();
    /**
     * A single thread keeps frames in call order and makes disconnect's close frame follow any
     * frames already queued.
     */
    private final ExecutorService m_Sender = Executors.newSingleThreadExecutor();

    private Socket m_Socket;
    private Thread m_Thread;
    private HybiParser m_Parser;
    /**
     * Volatile because the connection thread writes it and the sender thread reads it in
     * disconnect.
     */
    private volatile boolean m_Connected;
    /**
     * Read and written only while holding m_SendLock.
     */
    private boolean m_Closing;

    public WebSocket(URI uri, Listener listener, Map<String, String> extraHeaders) {
        m_URI = uri;
        m_Listener = listener;
        m_ExtraHeaders = extraHeaders;
    }

    /**
     * Does nothing while a connection thread is still running.
     */
    public synchronized void connect() {
        // The method is synchronized, so two concurrent calls cannot both pass this check and
        // start two threads.
        if (m_Thread != null && m_Thread.isAlive()) {
            return;
        }
        synchronized (m_SendLock) {
            // Clears a flag left by an earlier disconnect, so the new connection's end is reported
            // again.
            m_Closing = false;
        }
        m_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "websocket");
        m_Thread.start();
    }

    private void runConnection() {
        Socket socket = null;
        try {
            String scheme = m_URI.getScheme();
            boolean secure = "wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            int port = (m_URI.getPort() != -1) ? m_URI.getPort() : (secure ? 443 : 80);
            String path = (m_URI.getRawPath() != null && m_URI.getRawPath().length() > 0) ? m_URI.getRawPath() : "/";
            if (m_URI.getRawQuery() != null) {
                path += "?" + m_URI.getRawQuery();
            }

            socket = secure ? SSLSocketFactory.getDefault().createSocket(m_URI.getHost(), port) : new Socket(m_URI.getHost(), port);
            // If disconnect ran while the socket was opening, the new socket is never stored, and
            // the finally block closes it.
            synchronized (m_SendLock) {
                if (m_Closing) {
                    return;
                }
                m_Socket = socket;
            }
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.startHandshake();
                // The TLS handshake checks the certificate chain but not that it names this host,
                // so the default HTTPS hostname verifier does that here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(m_URI.getHost(), sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Host name does not match certificate: " + m_URI.getHost());
                }
            }

            // 16 random bytes encode to a 24-character Base64 key, which the server must echo back
            // hashed.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);

            StringBuilder request = new StringBuilder();
            request.append("GET ").append(path).append(" HTTP/1.1\r\n");
            // The port is added to Host only when the URI gave one explicitly.
            request.append("Host: ").append(m_URI.getHost()).append((m_URI.getPort() != -1) ? ":" + port : "").append("\r\n");
            request.append("Upgrade: websocket\r\n");
            request.append("Connection: Upgrade\r\n");
            request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            if (m_ExtraHeaders != null) {
                for (Map.Entry<String, String> header : m_ExtraHeaders.entrySet()) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.flush();

            HybiParser.HappyDataInputStream stream = new HybiParser.HappyDataInputStream(socket.getInputStream());
            String status = readLine(stream);
            // Any status other than 101, such as "HTTP/1.1 403 Forbidden", ends the attempt
            // through onError.
            if (status == null || !status.matches("HTTP/1\\.\\d 101.*")) {
                throw new IOException("WebSocket upgrade refused: " + status);
            }
            String accept = null;
            String line;
            // Headers are read up to the blank line; the name is matched case-insensitively, and a
            // repeated Accept header keeps its last value.
            while ((line = readLine(stream)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = line.substring(colon + 1).trim();
                }
            }
            // The expected value is Base64 of SHA-1 over key plus GUID; a missing header leaves
            // accept null, which fails the comparison.
            String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("UTF-8")), Base64.NO_WRAP);
            if (!expected.equals(accept)) {
                throw new IOException("Bad Sec-WebSocket-Accept");
            }

            m_Parser = new HybiParser(this);
            // m_Parser is set before onConnect, so send() called from inside onConnect already
            // works; start then blocks reading until the connection ends.
            m_Connected = true;
            m_Listener.onConnect();
            m_Parser.start(stream);
        } catch (EOFException e) {
            CyneTorLog.d(this, "WebSocket EOF");
            if (isCurrent(socket)) {
                m_Listener.onDisconnect(0, "EOF");
            }
        } catch (Exception e) {
            CyneTorLog.d(this, "WebSocket error: " + e);
            if (isCurrent(socket)) {
                m_Listener.onError(e);
            }
        } finally {
            // Runs on every exit, including the early return for a closing connection, so this
            // thread's socket is always closed.
            m_Connected = false;
            closeSocket(socket);
        }
    }

    /**
     * False once disconnect() was called, so the end it causes is not reported as a failure.
     */
    private boolean isCurrent(Socket socket) {
        synchronized (m_SendLock) {
            return !m_Closing && (socket == null || socket == m_Socket);
        }
    }

    /**
     * Each byte becomes one char, so header bytes are not decoded as UTF-8; a trailing CR is
     * stripped, a partial last line is returned, and EOF is thrown only when nothing was read.
     */
    private static String readLine(HybiParser.HappyDataInputStream stream) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = stream.read()) != -1) {
            if (c == '\n') {
                int n = line.length();
                return (n > 0 && line.charAt(n - 1) == '\r') ? line.substring(0, n - 1) : line.toString();
            }
            line.append((char) c);
        }
        if (line.length() == 0) {
            throw new EOFException();
        }
        return line.toString();
    }

    /**
     * Dropped before the first handshake; after disconnect the old parser still builds frames, but
     * writeFrame skips them because m_Socket is null.
     */
    public void send(String data) {
        if (m_Parser != null) {
            sendFrame(m_Parser.frame(data));
        }
    }

    /**
     * Sends a close frame, then closes the socket; the reader thread ends without a callback.
     */
    public void disconnect() {
        // Captured first so the close frame uses the parser of the connection being closed.
        final HybiParser parser = m_Parser;
        synchronized (m_SendLock) {
            m_Closing = true;
        }
        m_Sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket;
                synchronized (m_SendLock) {
                    // The close frame goes only to a completed connection; parser.close reaches
                    // sendFrame, which writes at once on this thread, and the held lock is
                    // reentrant.
                    if (parser != null && m_Socket != null && m_Connected) {
                        parser.close(1000, "Normal closure");
                    }
                    socket = m_Socket;
                    m_Socket = null;
                }
                // Closing the socket makes the reader's blocking read fail, and m_Closing keeps
                // that failure from being reported.
                closeSocket(socket);
            }
        });
    }

    @Override
    public void onMessage(String message) {
        m_Listener.onMessage(message);
    }

    @Override
    public void onMessage(byte[] data) {
        m_Listener.onMessage(data);
    }

    @Override
    public void onDisconnect(int code, String reason) {
        // After disconnect() the server's close reply is not passed on.
        if (isCurrent(null)) {
            m_Listener.onDisconnect(code, reason);
        }
    }

    @Override
    public void onPong(String message) {
    }

    /**
     * Queued on the sender thread. Close frames are written in place, because disconnect() already
     * runs there.
     */
    @Override
    public void sendFrame(final byte[] frame) {
        // The low four bits of the first byte hold the opcode, and 0x8 marks a close frame.
        if ((frame[0] & 0x0F) == 0x8) {
            writeFrame(frame);
            return;
        }
        m_Sender.execute(new Runnable() {
            @Override
            public void run() {
                writeFrame(frame);
            }
        });
    }

    private void writeFrame(byte[] frame) {
        synchronized (m_SendLock) {
            try {
                // Frames that arrive after disconnect cleared the socket are dropped silently.
                if (m_Socket != null) {
                    OutputStream out = m_Socket.getOutputStream();
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                // A failed write is only logged and raises no listener callback.
                CyneTorLog.d(this, "WebSocket send failed: " + e);
            }
        }
    }

    private static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
