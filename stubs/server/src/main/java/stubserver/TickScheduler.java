/* Stand-in for the server's scheduler: tasks wait a number of ticks and run in tick() on the main thread. */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TickScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            tasks.stream().filter(task -> task.nextTick <= currentTick).forEach(due::add);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[SEVERE] Task threw " + e);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
