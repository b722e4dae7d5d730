// Stand-in for the engine's event dispatcher (not part of this project): listeners without a
// value.
package rs.core.event;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class EventDispatcher {
    private final List<Function0<Unit>> listeners = new ArrayList<>();

    public void add(Function0<Unit> listener) { listeners.add(listener); }

    public void removeAll() { listeners.clear(); }

    public void dispatch() {
        for (Function0<Unit> l : new ArrayList<>(listeners)) l.invoke();
    }
}
