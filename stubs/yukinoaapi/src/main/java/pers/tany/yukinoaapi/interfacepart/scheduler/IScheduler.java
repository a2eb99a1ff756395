/* Stand-in for YukiNoaAPI's IScheduler: global and per-entity tasks on the server's tick scheduler. */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public interface IScheduler {
    interface Task {
        void cancel();
    }

    static Task runGlobalLater(Plugin plugin, Runnable runnable, long delay) {
        return Bukkit.getScheduler().runTaskLater(plugin, runnable, delay)::cancel;
    }

    /** The consumer is handed the task itself on every run, so it can cancel it. */
    static Task runGlobalTimer(Plugin plugin, Consumer<Task> consumer, long delay, long period) {
        BukkitTask[] handle = new BukkitTask[1];
        Task task = () -> handle[0].cancel();
        handle[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> consumer.accept(task), delay, period);
        return task;
    }

    /** Runs on the next tick; the stand-in server has one main thread for every entity. */
    static Task runAtEntity(Plugin plugin, Player entity, Runnable runnable) {
        return Bukkit.getScheduler().runTask(plugin, runnable)::cancel;
    }
}
