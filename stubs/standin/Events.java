// Stand-in for the game server: the plugin manager, which finds event handlers and dispatches events to them.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Events implements PluginManager {

    private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    // By exact event class; each list in priority order, then registration order.
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    Events(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned here; Bukkit also registers
        // the listener class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler marked = method.getAnnotation(EventHandler.class);
            if (marked == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            List<Handler> list = handlers.computeIfAbsent(method.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>());
            synchronized (list) {
                int at = 0;
                while (at < list.size() && list.get(at).priority().compareTo(marked.priority()) <= 0) {
                    at++;
                }
                list.add(at, new Handler(listener, plugin, method, marked.priority(), marked.ignoreCancelled()));
            }
        }
    }

    /** Removes the handlers of a listener, or of every listener of a plugin. */
    public void unregister(Object owner) {
        handlers.values().forEach(list -> list.removeIf(h -> h.listener() == owner || h.plugin() == owner));
    }

    boolean has(Class<? extends Event> type) {
        List<Handler> list = handlers.get(type);
        return list != null && !list.isEmpty();
    }

    /** Calls the handlers of the event's exact class on the calling thread. */
    <E extends Event> E fire(E event) {
        // No thread check is made here; Paper throws IllegalStateException when an asynchronous
        // event is fired on the main thread or a synchronous one off it.
        for (Handler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    @Override
    public Plugin[] getPlugins() {
        return server.plugins();
    }

    @Override
    public boolean isPluginEnabled(String name) {
        for (Plugin plugin : server.plugins()) {
            if (plugin.getName().equals(name)) {
                return server.isEnabled(plugin);
            }
        }
        return false;
    }
}
