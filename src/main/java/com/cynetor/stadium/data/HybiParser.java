/*
 * Turns a byte stream into WebSocket messages for a Client, and builds the frames the Client sends
 * back. start() loops over frames and passes each to onFrame, which collects text or binary
 * fragments in m_Message until a final frame, answers pings, reports pongs and stops the loop on
 * close. Data fragments share m_Message and m_MessageOpcode across frames, so frames must arrive
 * in order. Outgoing frames all pass through the private frame(opcode, data, code) and leave
 * through Client.sendFrame.
 */
package com.cynetor.stadium.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * WebSocket framing (RFC 6455). start() reads frames from a stream until it ends, hands complete
 * messages to the Client and answers pings; frame() builds the masked frames a client sends, which
 * the Client writes through sendFrame.
 */
public class HybiParser {
    /**
     * Receives parsed messages, pongs and the close, and writes every frame this parser produces,
     * including automatic pongs.
     */
    public interface Client {
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onPong(String message);
        void sendFrame(byte[] frame);
    }

    /**
     * A DataInputStream that reads exactly the bytes asked for, or throws EOFException.
     */
    public static class HappyDataInputStream extends DataInputStream {
        public HappyDataInputStream(InputStream in) {
            super(in);
        }

        /**
         * Blocks until all length bytes arrive, or fails with EOFException if the stream ends
         * first.
         */
        public byte[] readBytes(int length) throws IOException {
            byte[] buffer = new byte[length];
            readFully(buffer);
            return buffer;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Shared by all parsers and used only for the per-frame masks.
     */
    private static final SecureRandom g_Random = new SecureRandom();

    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private Client m_Client;
    private boolean m_Closed = false;
    private int m_MessageOpcode = 0;
    private ByteArrayOutputStream m_Message = new ByteArrayOutputStream();

    public HybiParser(Client client) {
        m_Client = client;
    }

    /**
     * Blocks reading frames until a close frame arrives or the stream fails (EOFException at its
     * end).
     */
    public void start(HappyDataInputStream stream) throws IOException {
        while (!m_Closed) {
            int b0 = stream.readUnsignedByte();
            int b1 = stream.readUnsignedByte();
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            boolean masked = (b1 & 0x80) != 0;
            // Seven-bit length: 126 means a 16-bit length follows, 127 a 64-bit one.
            long length = b1 & 0x7F;
            if (length == 126) {
                length = stream.readUnsignedShort();
            } else if (length == 127) {
                length = stream.readLong();
            }
            // readLong can return a negative value when the top bit is set, so both bounds are
            // checked before the int cast.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Frame too large");
            }
            byte[] mask = masked ? stream.readBytes(4) : null;
            byte[] payload = stream.readBytes((int) length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    // Unmasks by XOR with the 4-byte key in turn; for example, payload byte 5 uses
                    // mask[1].
                    payload[i] ^= mask[i % 4];
                }
            }
            onFrame(fin, opcode, payload);
        }
    }

    private void onFrame(boolean fin, int opcode, byte[] payload) throws IOException {
        switch (opcode) {
            case OP_TEXT:
            case OP_BINARY:
                // A new text or binary frame drops any fragments still buffered.
                m_MessageOpcode = opcode;
                m_Message.reset();
                // fall through: the first fragment of a message
            case OP_CONTINUATION:
                m_Message.write(payload);
                if (fin) {
                    byte[] message = m_Message.toByteArray();
                    // Emptied so the next message does not start with this one's bytes.
                    m_Message.reset();
                    // Continuation frames carry opcode 0, so the type comes from the message's
                    // first frame.
                    if (m_MessageOpcode == OP_TEXT) {
                        m_Client.onMessage(new String(message, UTF8));
                    } else {
                        m_Client.onMessage(message);
                    }
                }
                break;
            case OP_PING:
                // The pong echoes the ping's payload.
                m_Client.sendFrame(frame(OP_PONG, payload, -1));
                break;
            case OP_PONG:
                m_Client.onPong(new String(payload, UTF8));
                break;
            case OP_CLOSE: {
                // Big-endian status from the first two bytes, e.g. 0x03 0xE8 gives 1000; a shorter
                // payload gives 0.
                int code = (payload.length >= 2) ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 0;
                String reason = (payload.length > 2) ? new String(payload, 2, payload.length - 2, UTF8) : null;
                // Set before the callback so start() exits once this frame returns.
                m_Closed = true;
                m_Client.onDisconnect(code, reason);
                break;
            }
            default:
                throw new IOException("Unknown opcode " + opcode);
        }
    }

    public byte[] frame(String data) {
        return frame(OP_TEXT, data.getBytes(UTF8), -1);
    }

    public byte[] frame(byte[] data) {
        return frame(OP_BINARY, data, -1);
    }

    public void ping(String message) {
        // A null message sends an empty ping.
        m_Client.sendFrame(frame(OP_PING, (message != null) ? message.getBytes(UTF8) : new byte[0], -1));
    }

    /**
     * Sends a close frame with the status code and reason.
     */
    public void close(int code, String reason) {
        m_Client.sendFrame(frame(OP_CLOSE, (reason != null) ? reason.getBytes(UTF8) : new byte[0], code));
    }

    /**
     * One final, masked frame. A non-negative code is written before the payload (close frames).
     */
    private byte[] frame(int opcode, byte[] data, int code) {
        // A close code takes two payload bytes ahead of the reason.
        int length = data.length + ((code >= 0) ? 2 : 0);
        // Length 300, for example, needs the 16-bit form: header 4, frame 4 + 4 + 300 = 308 bytes,
        // with bytes 2 and 3 set to 0x01 and 0x2C.
        int header = (length <= 125) ? 2 : (length <= 0xFFFF) ? 4 : 10;
        byte[] frame = new byte[header + 4 + length];
        frame[0] = (byte) (0x80 | opcode);
        if (length <= 125) {
            frame[1] = (byte) (0x80 | length);
        } else if (length <= 0xFFFF) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
        } else {
            frame[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) {
                // Writes the 64-bit length big-endian, most significant byte first.
                frame[2 + i] = (byte) (((long) length) >> (8 * (7 - i)));
            }
        }
        byte[] mask = new byte[4];
        // A fresh random key for each frame.
        g_Random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, header, 4);
        int offset = header + 4;
        if (code >= 0) {
            // Code 1000 is written as 0x03, 0xE8.
            frame[offset] = (byte) (code >> 8);
            frame[offset + 1] = (byte) code;
        }
        System.arraycopy(data, 0, frame, offset + ((code >= 0) ? 2 : 0), data.length);
        // Runs over the whole payload from offset, so a close code is masked along with the data.
        for (int i = 0; i < length; i++) {
            frame[offset + i] ^= mask[i % 4];
        }
        return frame;
    }
}
