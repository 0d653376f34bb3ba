/*
 * Wraps one TCP connection for line-based text, either an accepted socket or one opened to
 * addr:port by the constructor. readLoop, run on its own thread, creates the writer and reader and
 * hands each trimmed line to the listener with the tag and this client's random UUID. It stops
 * when the peer closes, an error occurs or stop is called, then closes the socket. send writes
 * only once readLoop has created the writer; before that, or after a write error, the message is
 * logged as a failure and dropped.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

public class SocketClient {
    public static interface ClientMessageListener {
        public void messageReceived(int jobID, String message, String source);
    }
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private boolean failed = false;
    private volatile boolean running = false;
    private String lastMessage = null;
    private String uuid;
    private ClientMessageListener listener = null;
    private int tag = 0;
    private String address;
    public SocketClient(Socket socket) {
        this.socket = socket;
        uuid = UUID.randomUUID().toString();
        Log.d("New Client","Client connected with a socket!");
    }

    /**
     * A failed connect is reported only through isFailed and leaves socket null; readLoop on such
     * a client ends in its catch with failed set.
     */
    public SocketClient(String addr, int port) {
        uuid = UUID.randomUUID().toString();
        address = addr;
        try {
            socket = new Socket(addr, port);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            socket = null;
        }
        Log.d("New Client","Client connected with address!");
    }

    public String getUuid() {
        return uuid;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setListener(ClientMessageListener l) {
        this.listener = l;
    }
    public void send(String message) {

        String prefix;
        if (address != null) {
            prefix = "Sending (" + address + "): ";
        } else {
            prefix = "Sending: ";
        }
        Log.d("Socket Message", prefix + message);

        // PrintWriter never throws on write; checkError flushes and reports whether any write so
        // far failed, the only sign here of a broken connection.
        if ((writer != null) && (writer.checkError() == false)) {
            writer.println(message);
            writer.flush();
        } else {
            Log.e("Socket Message","SEND FAIL!");
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        // Cleared before closing so readLoop's catch treats the resulting exception as a stop and
        // leaves failed unset.
        running = false;
        // closing the socket ends a waiting read
        Socket s = socket;
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readLoop() {
        running = true;
        String msg;
        if (address != null) {
            msg = "Running Socket Client (" + address + ")";
        } else {
            msg = "Running Socket Client from Existing Socket";
        }
        Log.d("Socket Start",msg);

        try {
            // Created here rather than in a constructor, so send has nothing to write with until
            // this loop has started.
            writer = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            while(running == true) {
                lastMessage = reader.readLine();
                if (lastMessage != null) {
                    if (listener != null) {
                        // tag goes out as the listener's jobID and is 0 unless setTag was called.
                        listener.messageReceived(tag,lastMessage.trim(),uuid);
                    }
                } else {
                    break; // the peer closed the connection
                }
                Log.d("Client Message",lastMessage);
                lastMessage = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (running) failed = true; // not when stop closed the socket
            running = false;
        }
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
        socket = null;
    }
}
