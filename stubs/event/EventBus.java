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
import geom.Vector2;
import rs.lib.mp.gl.actor.Actor;

public class EventBus {
    public static class Event {
        private final String type;
        private final Actor source;
        private final int value;
        private boolean sticky;

        public Event(String type, Actor source) { this(type, source, 0); }

        /** An event at a place, such as the position of who asks. */
        public Event(String type, Actor source, Vector2 position) {
            this(type, source, 0);
        }

        /** A sticky event stays on the bus as a flag until removed. */
        public Event(String type, Actor source, boolean sticky) {
            this(type, source, 0);
            this.sticky = sticky;
        }

        public boolean isSticky() { return sticky; }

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

        public int getResult() { return value; }

        public int getArg() { return value; }

        /** Who the event is about: its source. */
        public Actor getTarget() { return source; }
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

    public void unsubscribe(String type, Listener<?> listener) {
        List<Listener<? super Event>> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    public void unsubscribe(Listener<?> listener) {
        for (List<Listener<? super Event>> list : listeners.values()) list.remove(listener);
    }

    public void removeListener(Listener<?> listener) { unsubscribe(listener); }

    public void removeListener(String type, Listener<?> listener) { unsubscribe(type, listener); }

    public void unsubscribeAll(Listener<?> listener) { unsubscribe(listener); }

    public void dispatch(Event event) {
        if (event.isSticky()) flags.add(event.getType());
        List<Listener<? super Event>> list = listeners.get(event.getType());
        if (list == null) return;
        for (Listener<? super Event> l : new ArrayList<>(list)) l.onEvent(event);
    }

    public void post(Event event) { dispatch(event); }

    public void sendEvent(Event event) { dispatch(event); }

    public static void post(EventBus bus, Event event) { bus.dispatch(event); }

    /** Removes a flag, such as one a scene set for as long as it runs. */
    public void remove(String name) { flags.remove(name); }

    public void setFlag(String name, boolean on) {
        if (on) flags.add(name);
        else flags.remove(name);
    }

    public boolean has(String name) { return flags.contains(name); }

    public boolean hasFlag(String name) { return has(name); }
}
