// Stand-in for the landscape host's event bus (not part of this project): listeners subscribe to
// event types and hear each event dispatched with that type; flags are set by the host. An event's
// source is the script that sent it, or null for the host's own events.
package event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import rs.lib.mp.gl.actor.Actor;

public class EventBus {
    public static class Event {
        private final String type;
        private final Actor source;
        private final int value;

        public Event(String type, Actor source) { this(type, source, 0); }

        public Event(String type, Actor source, int value) {
            this.type = type;
            this.source = source;
            this.value = value;
        }

        public String getType() { return type; }

        public String getName() { return type; }

        public String getId() { return type; }

        public Actor getSender() { return source; }

        public Actor getSource() { return source; }

        public int getValue() { return value; }
    }

    public interface Listener<E> {
        void onEvent(E event);
    }

    public interface EventListener<E> extends Listener<E> {}

    private final Map<String, List<Listener<? super Event>>> listeners = new LinkedHashMap<>();
    private final Set<String> flags = new HashSet<>();

    public void subscribe(String type, Listener<? super Event> listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public void addListener(String type, Listener<? super Event> listener) { subscribe(type, listener); }

    public void unsubscribe(Listener<?> listener) {
        for (List<Listener<? super Event>> list : listeners.values()) list.remove(listener);
    }

    public void removeListener(Listener<?> listener) { unsubscribe(listener); }

    public void dispatch(Event event) {
        List<Listener<? super Event>> list = listeners.get(event.getType());
        if (list == null) return;
        for (Listener<? super Event> l : new ArrayList<>(list)) l.onEvent(event);
    }

    public void setFlag(String name, boolean on) {
        if (on) flags.add(name);
        else flags.remove(name);
    }

    public boolean has(String name) { return flags.contains(name); }
}
