/*
 * Accepts TCP clients on a port and relays their text lines. listen blocks its caller, wrapping
 * each accepted socket in a SocketClient stored under its UUID and starting a ClientThread that
 * runs the client's readLoop. Lines from clients go straight to the server listener, or in
 * broadcast mode through dispatch, which first forwards them to every other running client.
 * stopListening stops every client and closes the server socket, which ends listen.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class SocketServer {
    public static interface ServerMessageListener {
        public void messageReceived(String message, String source);
    }

    private ServerSocket serverSocket;
    private int port = 0;
    private boolean failed = false;
    private volatile boolean running = false;
    private boolean broadcast = false;
    private ConcurrentHashMap<String, SocketClient> clients = new ConcurrentHashMap<String, SocketClient>();
    private ServerMessageListener listener = null;
    /**
     * The route is chosen per line from broadcast at that moment; source is the sending client's
     * UUID.
     */
    private SocketClient.ClientMessageListener clientListener = new SocketClient.ClientMessageListener() {
        public void messageReceived(int jobID, String message, String source) {
            if (broadcast == true) {
                dispatch(message, source, null);
            } else {
                if (listener != null) {
                    listener.messageReceived(message.trim(), source);
                }
            }
        }
    };

    public static class ClientThread extends Thread {
        private SocketClient client;

        public ClientThread(SocketClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            Log.d("Client Thread",client.getUuid() + " is running!");
            client.readLoop();
            Log.d("Client Thread",client.getUuid() + " is dead!");
        }
    }

    /**
     * A bind failure leaves serverSocket null and failed set; listen then ends in its catch at
     * once.
     */
    public SocketServer(int port) {
        this.port = port;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            serverSocket = null;
        }
    }

    /**
     * Changes only the value getPort reports; the socket stays bound to the constructor's port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setListener(ServerMessageListener listener) {
        this.listener = listener;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }
    /**
     * Sends to every running client except the one keyed source; a non-null id narrows this to the
     * client keyed id. The listener then hears the message unless source is "server", so
     * dispatch("hi", "server", null) reaches all clients and not the listener.
     */
    public void dispatch(String message, String source,String id) {
        Log.d("Got Message",message);
        if ((message == null) || (source == null)) {
            return;
        }
        // Iterating the ConcurrentHashMap does not throw while listen adds clients; one added
        // mid-loop may or may not get the message.
        for (String key : clients.keySet()) {
            if ((key.contentEquals(source) == false)) {
                if ((id == null) || (key.contentEquals(id))) {
                    //Send message to each client
                    SocketClient client = clients.get(key);
                    if (client.isRunning()) {
                        client.send(message);
                    }
                }
            }
        }
        if (source.contentEquals("server") == false) {
            if (listener != null) {
                listener.messageReceived(message.trim(), source);
            }
        }

    }

    public boolean isFailed() {
        return failed;
    }

    public int getPort() {
        return port;
    }

    /**
     * running is cleared before the close so listen's catch treats the resulting exception as a
     * stop, not a failure.
     */
    public void stopListening() {
        running = false;
        for (SocketClient client : clients.values()) {
            client.stop();
        }
        // closing the socket ends a waiting accept
        ServerSocket socket = serverSocket;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void listen() {
        running = true;
        SocketClient client;
        while (running == true) {
            try {
                Socket socket = serverSocket.accept();
                client = new SocketClient(socket);
                String uuid = client.getUuid();
                client.setListener(clientListener);
                Log.d("Connected",socket.getInetAddress().toString() + " : " +  uuid);
                clients.put(uuid, client);
                // Each client reads on its own thread so accept can go back to waiting at once.
                new SocketServer.ClientThread(client).start();
            } catch (Exception e) {
                e.printStackTrace();
                if (running) failed = true; // not when stopListening closed the socket
                running = false;
            }
        }
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
        serverSocket = null;
    }
}
