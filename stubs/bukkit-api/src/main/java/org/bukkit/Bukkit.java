// Stand-in for the Bukkit API's Bukkit class: only the scheduler that ServerBridge calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final BukkitScheduler scheduler = new BukkitScheduler();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
