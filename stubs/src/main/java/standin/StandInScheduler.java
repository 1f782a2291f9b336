// Stand-in for a Bukkit server's scheduler (none can be had here): game time moves only by tick().
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private long currentTick;
    private int nextId;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    /**
     * A delay below one tick still waits for the next tick.
     */
    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), period, nextId++);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less repeats every tick here, while Bukkit also turns zero into one
        // but treats a negative period as run once.
        return add(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task starts at once on a new thread of its own, whereas Bukkit hands it to a pool at
        // the next tick; its cancel flag is never read, so cancelling cannot stop it from running.
        Task handle = new Task(plugin, task, -1L, 0L, nextId++);
        Thread thread = new Thread(() -> handle.run(), "async-" + plugin.getName());
        asyncThreads.add(thread);
        thread.start();
        return handle;
    }

    /**
     * Runs every task due by the new tick, earliest first, then in the order they were scheduled.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (this) {
                if (task.period > 0L) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
            }
            task.run();
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    public void awaitAsync(long timeoutMillis) {
        List<Thread> threads;
        synchronized (this) {
            threads = new ArrayList<>(asyncThreads);
        }
        for (Thread thread : threads) {
            try {
                thread.join(timeoutMillis);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final int id;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period, int id) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.id = id;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable thrown) {
                logger.log(Level.WARNING, "Task of " + plugin.getName() + " threw " + thrown, thrown);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }
}
