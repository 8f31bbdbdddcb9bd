// Stand-in for the Bukkit API's scheduler: runTask queues a task for the server's main thread,
// and the host (the server's part) runs the queue with runNextTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BukkitScheduler {

    private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<>();

    public void runTask(Plugin plugin, Runnable task) {
        mainThreadTasks.add(task);
    }

    /**
     * Host side: waits up to timeoutMillis for a queued task and runs it on the calling (main) thread.
     * Returns false when none came.
     */
    public boolean runNextTask(long timeoutMillis) throws InterruptedException {
        Runnable task = mainThreadTasks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }
}
