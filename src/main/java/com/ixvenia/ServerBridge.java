package com.ixvenia;

import com.ixvenia.cache.StatusCache;
import com.ixvenia.network.ServerConnectionManager;
import lombok.Getter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: hands the connection manager and the status cache on to the plug-ins that call them
 */
@Getter
public class ServerBridge extends JavaPlugin {

    private ServerConnectionManager connectionManager;
    private StatusCache statusCache;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        connectionManager = new ServerConnectionManager(this);
        statusCache = new StatusCache(getConfig().getLong("settings.cache-duration", 30000L));
    }

    @Override
    public void onDisable() {
        connectionManager.shutdown();
    }
}
