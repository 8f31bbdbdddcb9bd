/*
 * Runs the plug-in outside a server: enable loads the class that plugin.yml names as main, gives
 * it a data folder and calls onEnable, and main then makes one status or command request through
 * the connection manager. Because the status callback comes as a queued main-thread task, main
 * keeps running the scheduler's queue until the result future completes, prints it and disables
 * the plug-in.
 */
package com.ixvenia.example;

import com.ixvenia.ServerBridge;
import com.ixvenia.model.ServerStatus;
import com.ixvenia.network.ServerConnectionManager;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The README's example: plays the server's part (starts the plug-in, runs its main-thread tasks)
 * and the part of a plug-in that calls it.
 * Arguments: status host[:port] token, or send host[:port] token command...
 */
public class ServerBridgeExample {

    public static void main(String[] args) throws Exception {
        ServerBridge plugin = enable(new File("plugins/ServerBridge"));
        ServerConnectionManager manager = plugin.getConnectionManager();
        // "host:port" gives two parts and a port; a plain host gives one part, and the overloads
        // without a port are used.
        String[] target = args[1].split(":");
        String host = target[0];
        String token = args[2];
        CompletableFuture<String> result = new CompletableFuture<>();

        if (args[0].equals("status")) {
            Consumer<ServerStatus> callback = status -> {
                plugin.getStatusCache().put(host, status);
                // Reading the entry back under the upper-cased host shows whether the cache
                // matches keys regardless of case; "nothing" is printed when the lookup misses.
                ServerStatus cached = plugin.getStatusCache().get(host.toUpperCase());
                result.complete(describe(status) + "\nfrom the cache as " + host.toUpperCase() + ": "
                        + (cached == null ? "nothing" : describe(cached)));
            };
            if (target.length > 1) {
                manager.getStatus(host, Integer.parseInt(target[1]), token, callback);
            } else {
                manager.getStatus(host, token, callback);
            }
        } else {
            // The command is every argument from the fourth on, joined with single spaces.
            String command = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
            BiConsumer<Boolean, String> callback = (success, message) ->
                    result.complete("success: " + success + ", message: " + message);
            if (target.length > 1) {
                manager.sendCommand(host, Integer.parseInt(target[1]), token, command, callback);
            } else {
                manager.sendCommand(host, token, command, callback);
            }
        }

        // Polling in 100 ms slices runs the status callback when it is queued, and also notices a
        // command callback that completed the future without going through the queue; if no
        // callback ever comes, this loop never ends.
        while (!result.isDone()) {
            Bukkit.getScheduler().runNextTask(100);
        }
        System.out.println(result.get());
        plugin.onDisable();
    }

    /**
     * Starts the plug-in as a server does: the class that plugin.yml names as main, its data folder, then onEnable.
     */
    public static ServerBridge enable(File dataFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = ServerBridgeExample.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        // The main class needs a public no-argument constructor, and it must extend ServerBridge
        // for the cast on return.
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        // Must come before onEnable, since saveDefaultConfig and getConfig resolve config.yml
        // against this folder.
        plugin.init(dataFolder);
        plugin.onEnable();
        return (ServerBridge) plugin;
    }

    private static String describe(ServerStatus status) {
        if (!status.isOnline()) {
            return "online: false, error: " + status.getErrorMessage();
        }
        return "online: true, ping: " + status.getPing() + " ms, version: " + status.getVersion()
                + ", players: " + status.getOnlinePlayers() + "/" + status.getMaxPlayers() + ", tps: " + status.getTps();
    }
}
