// Stand-in for the engine's event listener (not part of this project).
package rs.core.event;

public interface EventListener<T> {
    void onEvent(T value);
}
