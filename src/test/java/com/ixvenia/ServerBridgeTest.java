/*
 * Drives the plug-in end to end without a server: each test writes a config.yml with the protocol
 * under test, enables the plug-in through ServerBridgeExample.enable, and talks to an in-process
 * peer on loopback that answers through a given function. Status results are read only after the
 * stub scheduler's next queued task has run, so the tests expect the status callback to arrive as
 * a main-thread task. Command results are awaited on a future with no task run, so those tests
 * expect the command callback to be called directly. The plugin field is set by enable and
 * disabled after each test, so every test must call enable first.
 */
package com.ixvenia;

import com.ixvenia.cache.StatusCache;
import com.ixvenia.example.ServerBridgeExample;
import com.ixvenia.model.ServerStatus;
import com.ixvenia.network.ServerConnectionManager;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class ServerBridgeTest {

    /**
     * Sent with every request; the peer in statusComesAsAMainThreadTask only answers a request
     * built from exactly this token.
     */
    private static final String TOKEN = "secret";

    /**
     * JUnit gives each test a new folder, so the config.yml written by enable never carries over
     * between tests.
     */
    @TempDir
    File dataFolder;

    private ServerBridge plugin;

    @AfterEach
    void disable() {
        // Runs after every test, including onDisableStopsTheExecutor, where onDisable is then
        // called a second time; a test that never calls enable leaves plugin null here.
        plugin.onDisable();
    }

    @ParameterizedTest
    @ValueSource(strings = {"TCP", "UDP"})
    void statusComesAsAMainThreadTask(String protocol) throws Exception {
        ServerConnectionManager manager = enable(protocol);
        // Any request other than the exact status request is echoed back as an error, so a badly
        // built request shows up in the failure message of the next assertion.
        int port = peer(protocol, request -> request.equals("SERVERBRIDGE|secret|STATUS")
                ? "STATUS|version:1.20.4|players:3/20|tps:19.5" : "ERROR|" + request);
        ServerStatus status = status(manager, port);
        assertTrue(status.isOnline(), status.getErrorMessage());
        assertEquals("1.20.4", status.getVersion());
        // The reply field "players:3/20" is expected to split into 3 online and 20 maximum
        // players.
        assertEquals(3, status.getOnlinePlayers());
        assertEquals(20, status.getMaxPlayers());
        assertEquals(19.5, status.getTps());
    }

    @ParameterizedTest
    @ValueSource(strings = {"TCP", "UDP"})
    void commandIsSent(String protocol) throws Exception {
        ServerConnectionManager manager = enable(protocol);
        // Echoing the request after SUCCESS| makes the expected result show the exact wire form of
        // a command: prefix, token, CMD and the command text.
        int port = peer(protocol, request -> "SUCCESS|" + request);
        assertEquals("true|SERVERBRIDGE|secret|CMD|say hi", command(manager, port));
    }

    @Test
    void sctpIsNotSupportedOnThisMachine() throws Exception {
        // Relies on the machine lacking SCTP; both errors are expected before any connection, so
        // nothing listens on port 25565 here.
        ServerConnectionManager manager = enable("SCTP");
        assertEquals("SCTP not supported", status(manager, 25565).getErrorMessage());
        assertEquals("false|SCTP not supported on this system", command(manager, 25565));
    }

    @Test
    void statusCacheIgnoresCaseAndForgets() throws Exception {
        enable("TCP");
        StatusCache cache = plugin.getStatusCache();
        ServerStatus status = ServerStatus.online(5, "1.20.4", 1, 10, 20.0);
        cache.put("Lobby", status);
        // The status stored under "Lobby" is expected back, as the same object, when looked up as
        // "LOBBY".
        assertSame(status, cache.get("LOBBY"));
        cache.invalidate("lobby");
        assertNull(cache.get("Lobby"));
        cache.put("Lobby", status);
        cache.clear();
        assertNull(cache.get("Lobby"));
        cache.put("Lobby", status);
        Thread.sleep(300); // cache-duration is 200 ms
        assertNull(cache.get("Lobby"));
    }

    @Test
    void onDisableStopsTheExecutor() throws Exception {
        ServerConnectionManager manager = enable("TCP");
        plugin.onDisable();
        // The exception must be thrown by getStatus itself, so the request is expected to be
        // submitted to an executor that onDisable has stopped; port 1 is never contacted.
        assertThrows(RejectedExecutionException.class, () -> manager.getStatus("127.0.0.1", 1, TOKEN, status -> {}));
    }

    /**
     * An empty reply column reaches the test as null, so the peer sends nothing. Over TCP it
     * closes the connection with no line, which is expected to give different status and command
     * errors; over UDP the datagram goes unanswered, and both calls are expected to end with the
     * 500 ms connection timeout.
     */
    @ParameterizedTest
    @CsvSource({
            "TCP, ERROR|Invalid token, Invalid token, false|Invalid token",
            "UDP, ERROR|Invalid token, Invalid token, false|Invalid token",
            "TCP, HELLO, Invalid status response, false|Invalid response format",
            "UDP, HELLO, Invalid status response, false|Invalid response format",
            "TCP, , Invalid status response, false|No response from server",
            "UDP, , Connection timeout, false|Connection timeout"})
    void failedReplies(String protocol, String reply, String statusError, String commandResult) throws Exception {
        ServerConnectionManager manager = enable(protocol);
        int port = peer(protocol, request -> reply);
        ServerStatus status = status(manager, port);
        assertFalse(status.isOnline());
        assertEquals(statusError, status.getErrorMessage());
        assertEquals(commandResult, command(manager, port));
    }

    @Test
    void nothingListeningOverTcp() throws Exception {
        ServerConnectionManager manager = enable("TCP");
        int port;
        // Binding to port 0 and closing the socket at once leaves a port that nothing listens on,
        // so the connect is expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals("Connection refused", status(manager, port).getErrorMessage());
        assertEquals("false|Connection refused", command(manager, port));
    }

    /**
     * Enables the plug-in as a server does, over a config.yml in its data folder (timeouts shorter than the helpers' waits).
     */
    private ServerConnectionManager enable(String protocol) throws Exception {
        // The 500 ms connection timeout stays under the 3 s waits in status and command, so a
        // timeout is reported before a helper gives up; the 200 ms cache duration is what
        // statusCacheIgnoresCaseAndForgets waits out.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "settings:\n  protocol: " + protocol
                + "\n  connection-timeout: 500\n  cache-duration: 200\n");
        plugin = ServerBridgeExample.enable(dataFolder);
        return plugin.getConnectionManager();
    }

    private static ServerStatus status(ServerConnectionManager manager, int port) throws Exception {
        AtomicReference<ServerStatus> result = new AtomicReference<>();
        manager.getStatus("127.0.0.1", port, TOKEN, result::set);
        // Waits up to 3 s for one queued task and runs it on the test thread; false means
        // getStatus never queued its callback, and only that one task is run.
        assertTrue(Bukkit.getScheduler().runNextTask(3000), "the callback comes as a main-thread task");
        return result.get();
    }

    private static String command(ServerConnectionManager manager, int port) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        manager.sendCommand("127.0.0.1", port, TOKEN, "say hi", (success, message) -> result.complete(success + "|" + message));
        // A callback that never comes ends in a TimeoutException after 3 s, failing the test.
        return result.get(3, TimeUnit.SECONDS);
    }

    /**
     * A peer on 127.0.0.1 over the protocol alone, answering each line or datagram; a null answer closes the TCP
     * connection with no line, or leaves the datagram unanswered.
     */
    private static int peer(String protocol, UnaryOperator<String> answer) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (protocol.equals("UDP")) {
            // Port 0 lets the system pick a free port, which the caller then uses as the target.
            DatagramSocket udp = new DatagramSocket(0, loopback);
            daemon(() -> {
                // Datagrams longer than 1024 bytes are cut to the buffer size by receive.
                byte[] buffer = new byte[1024];
                while (true) {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    udp.receive(request);
                    // getLength gives the bytes of this datagram, so bytes left in the reused
                    // buffer from a longer earlier request are not read.
                    String reply = answer.apply(new String(buffer, 0, request.getLength(), UTF_8));
                    if (reply != null) {
                        byte[] data = reply.getBytes(UTF_8);
                        udp.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
                    }
                }
            });
            return udp.getLocalPort();
        }
        ServerSocket tcp = new ServerSocket(0, 50, loopback);
        daemon(() -> {
            while (true) {
                // One line is handled per connection; try-with-resources closes the socket after
                // the reply, so a null answer closes it with nothing written.
                try (Socket client = tcp.accept()) {
                    // readLine gives null when the client closes without sending a line, and the
                    // answer function then receives null.
                    String reply = answer.apply(new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8)).readLine());
                    if (reply != null) {
                        client.getOutputStream().write((reply + "\n").getBytes(UTF_8));
                    }
                }
            }
        });
        return tcp.getLocalPort();
    }

    private static void daemon(Callable<?> loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.call();
            } catch (Exception ignored) {
            }
        });
        // Daemon threads do not keep the JVM alive; these loops never end on their own, and any
        // exception, such as a failed receive, stops the loop silently.
        thread.setDaemon(true);
        thread.start();
    }
}
