// Stand-in for the game server: the scheduler, main-thread tasks counted in ticks and a pool for the rest.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long next, long period) {
            this.plugin = plugin;
            this.run = run;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final StandInServer server;
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    // Main thread only.
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool =
            Executors.newCachedThreadPool(Thread.ofPlatform().name("Server async ", 0).daemon().factory());
    private volatile long tick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or below becomes 1 here, so the task repeats every tick; Bukkit also
        // turns 0 into 1, but runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        Task t = new Task(plugin, task, 0, 0);
        pool.execute(() -> {
            if (!t.cancelled) {
                run(t);
            }
        });
        return t;
    }

    private Task schedule(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin);
        // At the earliest the next tick.
        Task t = new Task(plugin, task, tick + Math.max(1, delay), period);
        added.add(t);
        return t;
    }

    private void check(Plugin plugin) {
        if (!server.isEnabled(plugin)) {
            throw new IllegalPluginAccessException("Plugin " + plugin.getName() + " tried to schedule a task while disabled");
        }
    }

    /** One tick on the main thread: runs the tasks that are due. */
    void tick() {
        long now = ++tick;
        for (Task t; (t = added.poll()) != null; ) {
            tasks.add(t);
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.cancelled) {
                it.remove();
            } else if (t.next <= now) {
                run(t);
                if (t.period == 0) {
                    it.remove();
                } else {
                    t.next = now + t.period;
                }
            }
        }
    }

    void cancel(Plugin plugin) {
        added.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void run(Task t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
        }
    }
}
