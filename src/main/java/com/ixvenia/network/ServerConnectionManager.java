/*
 * Sends text requests of the form SERVERBRIDGE|token|CMD|command or SERVERBRIDGE|token|STATUS to a
 * remote host over TCP, UDP or SCTP, and reports the outcome through a callback. The protocol is
 * read from settings.protocol on each call. Each public entry point dispatches to a
 * protocol-specific private method, which submits the whole exchange to one shared cached thread
 * pool, so the caller returns at once. Command results reach the BiConsumer directly on the pool
 * thread. Status replies are parsed by parseStatusResponse and handed to the Consumer through the
 * Bukkit scheduler. shutdown stops that pool for every protocol.
 */
package com.ixvenia.network;

import com.ixvenia.ServerBridge;
import com.ixvenia.model.ServerStatus;
import com.sun.nio.sctp.MessageInfo;
import com.sun.nio.sctp.SctpChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * Manages network communication with Minecraft servers using TCP, UDP, or SCTP
 */
public class ServerConnectionManager {

    private final ServerBridge plugin;
    /**
     * A cached pool creates threads on demand, so each concurrent request can block on its own
     * socket without queueing behind others. All six protocol methods share it.
     */
    private final ExecutorService executor;

    public ServerConnectionManager(ServerBridge plugin) {
        this.plugin = plugin;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Send a command to the server with default port
     */
    public void sendCommand(String host, String token, String command, BiConsumer<Boolean, String> callback) {
        // 25565 is the port used when the caller gives none.
        sendCommand(host, 25565, token, command, callback);
    }

    /**
     * Send a command to the server with specific port
     */
    public void sendCommand(String host, int port, String token, String command, BiConsumer<Boolean, String> callback) {
        // The protocol is re-read and uppercased on every call, so "udp" selects UDP. Any value
        // other than UDP or SCTP falls through to TCP.
        String protocol = plugin.getConfig().getString("settings.protocol", "TCP").toUpperCase();
        
        switch (protocol) {
            case "UDP" -> sendCommandUdp(host, port, token, command, callback);
            case "SCTP" -> sendCommandSctp(host, port, token, command, callback);
            default -> sendCommandTcp(host, port, token, command, callback);
        }
    }

    /**
     * Send a command via UDP protocol
     */
    private void sendCommandUdp(String host, int port, String token, String command, BiConsumer<Boolean, String> callback) {
        // The callback runs on this pool thread, not on the server thread, because nothing here
        // goes through the Bukkit scheduler.
        executor.submit(() -> {
            DatagramSocket socket = null;
            try {
                // A configured value of 0 means no limit for the JDK socket calls that take this
                // timeout.
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                socket = new DatagramSocket();
                // Only receive is bounded by this timeout, because sending a datagram does not
                // wait for the peer. A lost request or reply therefore surfaces as
                // SocketTimeoutException after timeout ms.
                socket.setSoTimeout(timeout); // Set timeout for receive

                String message = "SERVERBRIDGE|" + token + "|CMD|" + command;
                byte[] sendData = message.getBytes(StandardCharsets.UTF_8);

                InetAddress address = InetAddress.getByName(host);
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, port);

                socket.send(sendPacket);

                // Wait for response
                byte[] receiveData = new byte[plugin.getConfig().getInt("settings.udp-buffer-size", 8192)];
                // The buffer size comes from settings.udp-buffer-size (default 8192). A reply
                // datagram longer than the buffer is cut to fit, and the prefix checks below run
                // on the cut text.
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                socket.receive(receivePacket);
                // getLength limits decoding to the bytes actually received rather than the whole
                // buffer. trim strips trailing whitespace such as a newline so the prefix checks
                // can match.
                String response = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8).trim();
                
                if (response.startsWith("SUCCESS|")) {
                    // substring(8) skips the 8 characters of "SUCCESS|", so "SUCCESS|done" gives
                    // "done".
                    callback.accept(true, response.substring(8));
                } else if (response.startsWith("ERROR|")) {
                    // substring(6) skips "ERROR|", so "ERROR|denied" passes "denied" with false.
                    callback.accept(false, response.substring(6));
                } else {
                    callback.accept(false, "Invalid response format");
                }

                // The info line is written only after a reply was parsed. Timeouts and failures
                // are logged as warnings whatever this setting says.
                if (plugin.getConfig().getBoolean("settings.enable-logging", true)) {
                    plugin.getLogger().info("Command sent to " + host + ":" + port + " (UDP) - " + command);
                }

            } catch (SocketTimeoutException e) {
                // This catch must stay ahead of the general Exception catch, since Java rejects a
                // subclass catch placed after its superclass.
                callback.accept(false, "Connection timeout");
                plugin.getLogger().warning("Timeout sending command to " + host + ":" + port + " (UDP)");
            } catch (Exception e) {
                // getMessage can be null for some exceptions, in which case the callback receives
                // null as its text.
                callback.accept(false, e.getMessage());
                plugin.getLogger().warning("Failed to send command to " + host + ":" + port + " (UDP) - " + e.getMessage());
            } finally {
                // Closing in finally releases the socket after success, timeout and failure alike.
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }
        });
    }

    /**
     * Send a command via TCP protocol
     */
    private void sendCommandTcp(String host, int port, String token, String command, BiConsumer<Boolean, String> callback) {
        executor.submit(() -> {
            Socket socket = null;
            try {
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                socket = new Socket();
                // The connect timeout bounds the handshake. setSoTimeout then bounds each read, so
                // a silent server produces SocketTimeoutException instead of a thread blocked
                // forever.
                socket.connect(new InetSocketAddress(host, port), timeout);
                socket.setSoTimeout(timeout);

                // Autoflush makes println push the request out immediately. Without it, readLine
                // would wait for a reply to a request still held in the writer's buffer.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Send authenticated command
                String message = "SERVERBRIDGE|" + token + "|CMD|" + command;
                // The request is one line. Only the first line of the reply is read.
                out.println(message);

                // Wait for response
                String response = in.readLine();
                // readLine returns null when the peer closes without sending a line, which is
                // reported as "No response from server".
                if (response != null) {
                    if (response.startsWith("SUCCESS|")) {
                        callback.accept(true, response.substring(8));
                    } else if (response.startsWith("ERROR|")) {
                        callback.accept(false, response.substring(6));
                    } else {
                        callback.accept(false, "Invalid response format");
                    }
                } else {
                    callback.accept(false, "No response from server");
                }

                if (plugin.getConfig().getBoolean("settings.enable-logging", true)) {
                    plugin.getLogger().info("Command sent to " + host + ":" + port + " (TCP) - " + command);
                }

            } catch (SocketTimeoutException e) {
                callback.accept(false, "Connection timeout");
                plugin.getLogger().warning("Timeout sending command to " + host + ":" + port + " (TCP)");
            } catch (Exception e) {
                callback.accept(false, e.getMessage());
                plugin.getLogger().warning("Failed to send command to " + host + ":" + port + " (TCP) - " + e.getMessage());
            } finally {
                if (socket != null) {
                    // Close errors are swallowed so they do not escape the task after the callback
                    // has already been given its result.
                    try { socket.close(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Send a command via SCTP protocol
     * Note: SCTP requires OS support
     */
    private void sendCommandSctp(String host, int port, String token, String command, BiConsumer<Boolean, String> callback) {
        executor.submit(() -> {
            SctpChannel channel = null;
            try {
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                InetSocketAddress serverAddr = new InetSocketAddress(host, port);
                // open throws UnsupportedOperationException where the platform lacks SCTP. The
                // dedicated catch below turns that into a "not supported" result and a severe log
                // entry.
                channel = SctpChannel.open();
                // New channels start in blocking mode, so connect waits here until the association
                // is set up. The configured timeout applies only to the reply wait in awaitReply.
                channel.connect(serverAddr);
                channel.configureBlocking(true);

                // Send command
                String message = "SERVERBRIDGE|" + token + "|CMD|" + command;
                byte[] sendData = message.getBytes(StandardCharsets.UTF_8);
                ByteBuffer sendBuffer = ByteBuffer.wrap(sendData);
                
                // A null address with stream 0 sends to the peer's primary address of this
                // connected association.
                MessageInfo messageInfo = MessageInfo.createOutgoing(null, 0);
                // The request goes out as a single SCTP message, so no newline terminator is
                // needed to mark its end.
                channel.send(sendBuffer, messageInfo);

                // Wait for response
                ByteBuffer receiveBuffer = ByteBuffer.allocate(plugin.getConfig().getInt("settings.udp-buffer-size", 8192));
                // awaitReply must run before receive. It switches the channel to non-blocking mode
                // and returns only once data is readable; otherwise it throws
                // SocketTimeoutException, which is handled below. This SCTP buffer reuses the
                // udp-buffer-size setting.
                awaitReply(channel, timeout);
                // Because the channel is now non-blocking, receive can return null when nothing is
                // available, which leads to "No response from server".
                MessageInfo receivedInfo = channel.receive(receiveBuffer, null, null);
                
                if (receivedInfo != null) {
                    // flip turns the filled region into the readable one. After a 20-byte message,
                    // position is 0 and limit is 20, so data receives exactly those 20 bytes.
                    receiveBuffer.flip();
                    byte[] data = new byte[receiveBuffer.remaining()];
                    receiveBuffer.get(data);
                    String response = new String(data, StandardCharsets.UTF_8).trim();
                    
                    if (response.startsWith("SUCCESS|")) {
                        callback.accept(true, response.substring(8));
                    } else if (response.startsWith("ERROR|")) {
                        callback.accept(false, response.substring(6));
                    } else {
                        callback.accept(false, "Invalid response format");
                    }

                    // Unlike TCP and UDP, no info line is written when no message arrived.
                    if (plugin.getConfig().getBoolean("settings.enable-logging", true)) {
                        plugin.getLogger().info("Command sent to " + host + ":" + port + " (SCTP) - " + command);
                    }
                } else {
                    callback.accept(false, "No response from server");
                }

            } catch (SocketTimeoutException e) {
                callback.accept(false, "Connection timeout");
                plugin.getLogger().warning("Timeout sending command to " + host + ":" + port + " (SCTP)");
            } catch (UnsupportedOperationException e) {
                // This catch sits between the timeout catch and the general one so that a missing
                // SCTP implementation gets its own message instead of a raw exception text.
                callback.accept(false, "SCTP not supported on this system");
                plugin.getLogger().severe("SCTP is not supported on this system! Change protocol to TCP or UDP");
            } catch (Exception e) {
                callback.accept(false, e.getMessage());
                plugin.getLogger().warning("Failed to send command to " + host + ":" + port + " (SCTP) - " + e.getMessage());
            } finally {
                if (channel != null) {
                    try { channel.close(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Wait up to timeout milliseconds for an SCTP reply; leaves the channel non-blocking
     */
    private void awaitReply(SctpChannel channel, int timeout) throws IOException {
        // register requires a non-blocking channel and throws IllegalBlockingModeException
        // otherwise, so this switch must come first. The channel stays non-blocking after the
        // method returns.
        channel.configureBlocking(false);
        // Try-with-resources closes the selector on every path, which also cancels the channel's
        // registration with it.
        try (Selector selector = Selector.open()) {
            channel.register(selector, SelectionKey.OP_READ);
            // select returns the number of ready keys, so 0 after timeout ms means no reply
            // arrived. A configured timeout of 0 makes select wait without limit.
            if (selector.select(timeout) == 0) {
                throw new SocketTimeoutException();
            }
        }
    }

    /**
     * Get server status with default port
     */
    public void getStatus(String host, String token, Consumer<ServerStatus> callback) {
        // The same default port as sendCommand is used when none is given.
        getStatus(host, 25565, token, callback);
    }

    /**
     * Get server status with specific port
     */
    public void getStatus(String host, int port, String token, Consumer<ServerStatus> callback) {
        // The dispatch rule matches sendCommand, so commands and status queries use the same
        // protocol for a given configuration.
        String protocol = plugin.getConfig().getString("settings.protocol", "TCP").toUpperCase();
        
        switch (protocol) {
            case "UDP" -> getStatusUdp(host, port, token, callback);
            case "SCTP" -> getStatusSctp(host, port, token, callback);
            default -> getStatusTcp(host, port, token, callback);
        }
    }

    /**
     * Get server status via UDP protocol
     */
    private void getStatusUdp(String host, int port, String token, Consumer<ServerStatus> callback) {
        // Every outcome reaches the Consumer through Bukkit's runTask, which runs it on the
        // server's main thread rather than on this pool thread.
        executor.submit(() -> {
            DatagramSocket socket = null;
            // startTime is taken before socket creation, host lookup and send, so ping includes
            // those steps as well as the round trip. For example, a 3 ms lookup plus a 40 ms reply
            // gives a ping of 43.
            long startTime = System.currentTimeMillis();
            
            try {
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                socket = new DatagramSocket();
                socket.setSoTimeout(timeout); // Set timeout for receive

                String message = "SERVERBRIDGE|" + token + "|STATUS";
                byte[] sendData = message.getBytes(StandardCharsets.UTF_8);

                InetAddress address = InetAddress.getByName(host);
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, port);

                socket.send(sendPacket);

                // Wait for response
                byte[] receiveData = new byte[plugin.getConfig().getInt("settings.udp-buffer-size", 8192)];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                socket.receive(receivePacket);
                // ping is measured right after the reply arrives, before decoding and parsing.
                long ping = System.currentTimeMillis() - startTime;
                
                String response = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8).trim();
                
                if (!response.startsWith("STATUS|")) {
                    // A reply without the STATUS| prefix becomes an offline status. "ERROR|bad
                    // token" gives the error "bad token"; anything else gives "Invalid status
                    // response".
                    String errorMsg = response.startsWith("ERROR|") ? response.substring(6) : "Invalid status response";
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        callback.accept(ServerStatus.offline(errorMsg));
                    });
                    // return skips parsing, so the Consumer is scheduled only once on this path.
                    return;
                }

                // A malformed number makes parseStatusResponse throw NumberFormatException. The
                // general catch below reports that as offline with the exception's message.
                ServerStatus status = parseStatusResponse(response, ping);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(status);
                });

            } catch (SocketTimeoutException e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline("Connection timeout"));
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The exception is captured by the scheduled lambda, so its message is read on
                    // the main thread.
                    callback.accept(ServerStatus.offline(e.getMessage()));
                });
            } finally {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }
        });
    }

    /**
     * Get server status via TCP protocol
     */
    private void getStatusTcp(String host, int port, String token, Consumer<ServerStatus> callback) {
        executor.submit(() -> {
            Socket socket = null;
            long startTime = System.currentTimeMillis();
            
            try {
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                socket = new Socket();
                // The connect timeout bounds the handshake, and setSoTimeout on the next line
                // bounds the reply read, both using the same configured value.
                socket.connect(new InetSocketAddress(host, port), timeout);
                socket.setSoTimeout(timeout);

                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Send status request
                String message = "SERVERBRIDGE|" + token + "|STATUS";
                // Autoflush on the writer sends this line before readLine starts waiting.
                out.println(message);

                // Wait for response
                String response = in.readLine();
                // ping here runs from before the connect to the first reply line, so it includes
                // the TCP handshake.
                long ping = System.currentTimeMillis() - startTime;
                
                // A null response, meaning the peer closed without a line, is folded into the same
                // offline path as a wrong prefix and yields "Invalid status response".
                if (response == null || !response.startsWith("STATUS|")) {
                    String errorMsg = (response != null && response.startsWith("ERROR|")) ? response.substring(6) : "Invalid status response";
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        callback.accept(ServerStatus.offline(errorMsg));
                    });
                    return;
                }

                ServerStatus status = parseStatusResponse(response, ping);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(status);
                });

            } catch (SocketTimeoutException e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline("Connection timeout"));
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline(e.getMessage()));
                });
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Get server status via SCTP protocol
     */
    private void getStatusSctp(String host, int port, String token, Consumer<ServerStatus> callback) {
        executor.submit(() -> {
            SctpChannel channel = null;
            long startTime = System.currentTimeMillis();
            
            try {
                int timeout = plugin.getConfig().getInt("settings.connection-timeout", 5000);
                
                InetSocketAddress serverAddr = new InetSocketAddress(host, port);
                channel = SctpChannel.open();
                channel.connect(serverAddr);
                // connect has already completed in blocking mode. awaitReply below switches the
                // channel to non-blocking before the reply is read.
                channel.configureBlocking(true);

                // Send status request
                String message = "SERVERBRIDGE|" + token + "|STATUS";
                byte[] sendData = message.getBytes(StandardCharsets.UTF_8);
                ByteBuffer sendBuffer = ByteBuffer.wrap(sendData);
                
                MessageInfo messageInfo = MessageInfo.createOutgoing(null, 0);
                channel.send(sendBuffer, messageInfo);

                // Wait for response
                ByteBuffer receiveBuffer = ByteBuffer.allocate(plugin.getConfig().getInt("settings.udp-buffer-size", 8192));
                // This waits up to the configured timeout for the reply; a timeout lands in the
                // SocketTimeoutException catch and becomes an offline "Connection timeout".
                awaitReply(channel, timeout);
                MessageInfo receivedInfo = channel.receive(receiveBuffer, null, null);
                // ping covers opening the channel, the association setup, the send and the wait
                // for the reply.
                long ping = System.currentTimeMillis() - startTime;
                
                // receive on the non-blocking channel returns null when no message was available,
                // which becomes an offline status without parsing.
                if (receivedInfo == null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        callback.accept(ServerStatus.offline("No response from server"));
                    });
                    return;
                }
                
                receiveBuffer.flip();
                byte[] data = new byte[receiveBuffer.remaining()];
                receiveBuffer.get(data);
                String response = new String(data, StandardCharsets.UTF_8).trim();
                
                // The same prefix rules as UDP and TCP apply to the decoded SCTP message.
                if (!response.startsWith("STATUS|")) {
                    String errorMsg = response.startsWith("ERROR|") ? response.substring(6) : "Invalid status response";
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        callback.accept(ServerStatus.offline(errorMsg));
                    });
                    return;
                }

                ServerStatus status = parseStatusResponse(response, ping);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(status);
                });

            } catch (SocketTimeoutException e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline("Connection timeout"));
                });
            } catch (UnsupportedOperationException e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline("SCTP not supported"));
                });
                // The status is posted to the scheduler, while this severe log line is written
                // directly from the pool thread.
                plugin.getLogger().severe("SCTP is not supported on this system! Change protocol to TCP or UDP");
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    callback.accept(ServerStatus.offline(e.getMessage()));
                });
            } finally {
                if (channel != null) {
                    try { channel.close(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Parse status response from plugin
     */
    private ServerStatus parseStatusResponse(String response, long ping) {
        // Format: STATUS|version:<version>|players:<online>/<max>|tps:<tps>
        String[] parts = response.substring(7).split("\\|");
        
        // These defaults remain for any field missing from the reply: version "Unknown", 0 of 0
        // players and tps 20.0. For "STATUS|version:1.20.4|players:3/20|tps:19.5", substring(7)
        // removes "STATUS|", and splitting on | gives three parts that set version 1.20.4, 3
        // online, 20 max and tps 19.5.
        String version = "Unknown";
        int onlinePlayers = 0;
        int maxPlayers = 0;
        double tps = 20.0;

        for (String part : parts) {
            // A limit of 2 splits only at the first colon, so a value that contains colons stays
            // whole. A part without a colon has length 1 and is ignored, as are unknown keys.
            String[] kv = part.split(":", 2);
            if (kv.length == 2) {
                switch (kv[0]) {
                    case "version" -> version = kv[1];
                    case "players" -> {
                        String[] playerCounts = kv[1].split("/");
                        // A count such as "3/20/5" splits into three pieces and is skipped,
                        // leaving 0/0. Non-numeric counts throw NumberFormatException up to the
                        // calling method.
                        if (playerCounts.length == 2) {
                            onlinePlayers = Integer.parseInt(playerCounts[0]);
                            maxPlayers = Integer.parseInt(playerCounts[1]);
                        }
                    }
                    // If a key repeats, the last occurrence wins, since each match simply
                    // overwrites the variable.
                    case "tps" -> tps = Double.parseDouble(kv[1]);
                }
            }
        }

        // Any reply that reaches this point is reported as online, even when it contained no known
        // key.
        return ServerStatus.online(ping, version, onlinePlayers, maxPlayers, tps);
    }

    /**
     * Cleanup resources
     */
    public void shutdown() {
        // Later sendCommand or getStatus calls throw RejectedExecutionException from submit, on
        // the caller's thread, because the pool no longer accepts tasks.
        executor.shutdownNow();
    }
}
