/*
 * Stand-in for Bukkit's PluginManager: registers a listener's @EventHandler methods, calls them
 * for an event, and disables a plug-in (onDisable, its handlers and tasks removed).
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Bukkit.getServer().print("[SEVERE] Could not pass event: " + e.getCause());
                }
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
