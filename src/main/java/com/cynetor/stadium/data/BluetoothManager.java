/*
 * Runs a background thread that keeps one RFCOMM Bluetooth link open, feeds its input to a
 * HybiParser, and reconnects after each link ends. With a server name it listens for an incoming
 * connection; without one it connects as a client to a bonded device. Incoming data and link
 * events reach the HybiParser.Client callbacks, which are empty here so subclasses can override
 * them. Outgoing frames are written on a separate handler thread, so send may be called from any
 * thread. exit stops the loop by closing the sockets and then waits for run to return.
 */
package com.cynetor.stadium.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.cynetor.stadium.utils.CyneTorLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager extends Thread implements HybiParser.Client {
    /**
     * The same UUID is used both to listen and to connect, so a client built from this class can
     * find a server built from it.
     */
    private static final UUID m_UUID = UUID.fromString("1E40D857-64CD-4A98-8E5D-9007FCCF5F19");

    /**
     * Guards the m_Paused and m_Finished changes and is the monitor that run waits on while
     * paused; exit notifies it.
     */
    private final Object m_PauseLock = new Object();
    /**
     * Serialises writes to the socket output stream.
     */
    private final Object m_SendLock = new Object();

    private String m_ServerName;
    /**
     * Non-null only while a connection's input is being read; isConnected and send rely on it.
     */
    private HybiParser m_Parser;
    private BluetoothServerSocket m_ServerSocket;
    /**
     * volatile because run assigns it while exit and the handler thread read it from other
     * threads.
     */
    private volatile BluetoothSocket m_Socket;
    private boolean m_Paused;
    private boolean m_Finished;
    private boolean m_Running;
    private HandlerThread m_HandlerThread;
    private Handler m_Handler;

    /**
     * Protected so that a subclass creates the object and then starts it with Thread.start. The
     * handler thread starts here, so each instance owns a live thread until exit quits it.
     */
    protected BluetoothManager(String serverName) {
        m_ServerName = serverName;
        m_Parser = null;
        m_ServerSocket = null;
        m_Socket = null;
        m_Paused = false;
        m_Finished = false;
        m_Running = false;
        BluetoothAdapter.getDefaultAdapter();
        m_HandlerThread = new HandlerThread("bluetooth-thread");
        m_HandlerThread.start();
        // Handler bound to that thread's looper; sendFrame posts every write to it, so writes
        // happen off the caller's thread and in posting order.
        m_Handler = new Handler(m_HandlerThread.getLooper());
    }

    /**
     * True from just before onConnect until the read of that connection ends.
     */
    public boolean isConnected() { return (m_Parser != null); }

    /**
     * Closing the sockets makes a blocking accept, connect or read in run throw, so the loop
     * reaches its m_Finished check or returns. Clearing m_Paused and notifying wakes a paused run.
     * join is attempted only after run has set m_Running.
     */
    protected void exit() {
        synchronized ( m_PauseLock ) {
            m_Paused = false;
            m_Finished = true;
            if ( m_ServerSocket != null ) {
                try {
                    m_ServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (m_Socket != null) {
                try {
                    m_Socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After quit, frames posted by sendFrame no longer run.
            m_HandlerThread.quit();
            m_PauseLock.notifyAll();
        }

        try {
            if (m_Running) {
                join();
            }
        } catch (Exception e) { }
    }

    /**
     * Each pass waits while paused, obtains a socket by connecting or accepting, reads it until
     * the link ends, then closes it and goes round again.
     */
    public void run() {
        m_Running = true;

        while (m_Finished == false) {
            synchronized (m_PauseLock) {
                while (m_Paused) {
                    try {
                        m_PauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // A new link is set up only when neither a socket nor a listening server socket
            // exists.
            if ( (m_Socket == null) && (m_ServerSocket == null) ) {
                BluetoothDevice deviceToPair = null;

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                    if ( devices != null ) {
                        // There is no selection rule: after the loop deviceToPair holds the last
                        // bonded device iterated. Both modes need at least one bonded device
                        // before anything is opened.
                        for ( BluetoothDevice device : devices ) {
                            deviceToPair = device;
                            CyneTorLog.d(this, String.format("Name %s", device.getName()));
                        }
                    }
                }

                if ( deviceToPair != null ) {
                    // Server mode opens a listening socket under m_ServerName; if that fails it
                    // stays null and a later pass retries.
                    if ( m_ServerName != null ) {
                        try {
                            m_ServerSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(m_ServerName, m_UUID);
                        }
                        catch (Exception e ) {
                        }
                    }
                    else {
                        try {
                            // Client mode connects to the chosen device on m_UUID.
                            m_Socket = deviceToPair.createRfcommSocketToServiceRecord(m_UUID);
                        } catch (IOException e) {
                            // Nothing to do here ... don't bother logging
                        }

                        try {
                            if (m_Socket != null) { m_Socket.connect(); }
                        } catch (IOException e) {
                            // A failed connect closes and drops the socket, so the next pass
                            // creates a fresh one.
                            try {
                                m_Socket.close();
                            } catch (IOException e2) {
                            }
                            m_Socket = null;
                        }

                        // Waits 5000 ms before retrying so that a missing peer does not cause a
                        // busy loop.
                        if (m_Socket == null) {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                    }
                } else {
                    // Bluetooth is off or unavailable, or nothing is bonded: wait 5000 ms and scan
                    // again.
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }

            if ( m_ServerSocket != null ) {
                try {
                    // Blocks until a client connects. Any failure here, including the one exit
                    // causes by closing the server socket, ends run entirely instead of retrying.
                    m_Socket = m_ServerSocket.accept();
                } catch ( Exception e ) {
                    if ( m_Socket != null ) {
                        try {
                            m_Socket.close();
                        } catch (Exception e2) { }
                        m_Socket = null;
                    }
                    return;
                }

                if ( m_Socket != null ) {
                    try {
                        // Only one link is served at a time: the listening socket is closed after
                        // accepting and reopened on a later pass once this link ends.
                        m_ServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    m_ServerSocket = null;
                }
            }

            if (m_Socket != null) {
                try {
                    // Each link gets a fresh parser. It is set before onConnect, so isConnected is
                    // already true inside that callback.
                    m_Parser = new HybiParser(this);
                    onConnect();
                    // start reads the socket input and returns or throws when the link ends. Only
                    // EOF and other IO failures reach onDisconnect; any other exception is dropped
                    // without a callback.
                    m_Parser.start(new HybiParser.HappyDataInputStream(m_Socket.getInputStream()));
                } catch (EOFException e) {
                    onDisconnect(0, "EOF");
                } catch (IOException e) {
                    onDisconnect(0, e.toString());
                } catch (Exception e) {
                    // Ignore other read errors
                }

                // Closing the socket here and nulling the parser afterwards send the loop back to
                // the reconnect path on the next pass.
                if (m_Socket != null) {
                    // Close the socket
                    try {
                        m_Socket.close();
                    } catch (Exception e) {
                    }

                    // Loop scanning paired devices
                    m_Socket = null;
                }

                m_Parser = null;
            }
        }
    }

    /**
     * Empty hooks for subclasses; onConnect runs on this thread before reading begins.
     */
    public void onConnect() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onMessage(byte[] data) {
    }

    @Override
    public void onDisconnect(int code, String reason) {
    }

    /**
     * Needs a live link, because m_Parser is null outside a connection.
     */
    public void send(String data) {
        sendFrame(m_Parser.frame(data));
    }

    public void send(byte[] data) {
        sendFrame(m_Parser.frame(data));
    }

    /**
     * Does nothing when not connected.
     */
    public void ping(String message) {
        if (m_Parser != null) {
            m_Parser.ping(message);
        }
    }

    @Override
    public void onPong(String message) {
    }

    /**
     * Runs on the handler thread. With no socket, the IllegalStateException is caught like an IO
     * error, so the frame is dropped without notice.
     */
    @Override public void sendFrame(final byte[] frame) {
        m_Handler.post(new Runnable() {
            @Override public void run() {
                try {
                    synchronized (m_SendLock) {
                        if (m_Socket == null) {
                            throw new IllegalStateException("Socket not connected");
                        }
                        OutputStream outputStream = m_Socket.getOutputStream();
                        outputStream.write(frame);
                        outputStream.flush();
                    }
                } catch (IOException | IllegalStateException e) {
                }
            }
        });
    }
}
