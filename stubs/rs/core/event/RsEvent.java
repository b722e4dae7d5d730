// Stand-in for the engine's event (not part of this project): what happened, as its data.
package rs.core.event;

public class RsEvent {
    public final Object data;

    public RsEvent(Object data) { this.data = data; }
}
