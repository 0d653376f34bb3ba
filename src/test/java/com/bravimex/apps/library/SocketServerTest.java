package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravimex.testing.AppTestRunner;
import com.bravimex.testing.Wait;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SocketServerTest {
    private static Thread run(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void linesReachTheServerAndAreDispatchedToOtherClients() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketServer server = new SocketServer(port);
        List<String> atServer = new CopyOnWriteArrayList<>();
        server.setListener((message, source) -> atServer.add(source + ":" + message));
        Thread serverLoop = run(server::listen);

        SocketClient alice = new SocketClient("127.0.0.1", port);
        SocketClient bob = new SocketClient("127.0.0.1", port);
        List<String> atAlice = new CopyOnWriteArrayList<>();
        List<String> atBob = new CopyOnWriteArrayList<>();
        alice.setListener((job, message, source) -> atAlice.add(message));
        bob.setListener((job, message, source) -> atBob.add(message));
        Thread aliceLoop = run(alice::readLoop);
        Thread bobLoop = run(bob::readLoop);
        Wait.until(() -> alice.isRunning() && bob.isRunning());

        alice.send("  hello  ");
        Wait.until(() -> atServer.size() == 1);
        String aliceAtServer = atServer.get(0).split(":")[0];
        assertEquals(aliceAtServer + ":hello", atServer.get(0));

        // a message from one client goes to every other client, not back to its source
        server.dispatch("turn 2", aliceAtServer, null);
        Wait.until(() -> atBob.contains("turn 2"));
        server.dispatch("to all", "server", null);
        Wait.until(() -> atAlice.contains("to all") && atBob.contains("to all"));
        assertTrue(!atAlice.contains("turn 2"));
        // the server hears the clients' messages, not its own
        assertEquals(aliceAtServer + ":turn 2", atServer.get(1));
        assertEquals(2, atServer.size());

        // set to broadcast, a client's line is relayed to the other client, not back to its source
        server.setBroadcast(true);
        bob.send("relay me");
        Wait.until(() -> atAlice.contains("relay me"));
        assertTrue(!atBob.contains("relay me"));

        // stop ends a waiting read; stopListening ends a waiting accept and closes the clients,
        // and a client whose peer closes ends normally
        alice.stop();
        aliceLoop.join(5000);
        server.stopListening();
        serverLoop.join(5000);
        bobLoop.join(5000);
        assertFalse(aliceLoop.isAlive() || serverLoop.isAlive() || bobLoop.isAlive());
        assertFalse(alice.isFailed() || server.isFailed() || bob.isFailed());
        assertTrue(new SocketClient("127.0.0.1", 1).isFailed());

        // a server whose port is taken fails, and listen returns
        try (ServerSocket taken = new ServerSocket(0)) {
            SocketServer second = new SocketServer(taken.getLocalPort());
            second.listen();
            assertTrue(second.isFailed());
        }
    }
}
