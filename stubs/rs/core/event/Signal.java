// Stand-in for the engine's signal (not part of this project): listeners of one kind of event.
// Kotlin functions are added and removed as they are (a function reference equals itself).
package rs.core.event;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Signal<T> {
    private final List<Object> listeners = new ArrayList<>();

    public void subscribe(EventListener<T> listener) { listeners.add(listener); }

    public void add(Function1<? super T, Unit> listener) { listeners.add(listener); }

    /** Hears the next dispatch only. */
    public void addOnce(Function1<? super T, Unit> listener) {
        Object[] once = new Object[1];
        once[0] = (Function1<T, Unit>) value -> {
            listeners.remove(once[0]);
            return listener.invoke(value);
        };
        listeners.add(once[0]);
    }

    public void remove(Object listener) { listeners.remove(listener); }

    public void removeAll() { listeners.clear(); }

    @SuppressWarnings("unchecked")
    public void dispatch(T value) {
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof EventListener) ((EventListener<T>) l).onEvent(value);
            else ((Function1<T, Unit>) l).invoke(value);
        }
    }
}
