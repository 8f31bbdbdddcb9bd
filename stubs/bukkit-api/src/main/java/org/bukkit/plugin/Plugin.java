// Stand-in for the Bukkit API's Plugin: only the members that ServerBridge and its host call.
package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

import java.util.logging.Logger;

public interface Plugin {

    void onEnable();

    void onDisable();

    FileConfiguration getConfig();

    Logger getLogger();
}
