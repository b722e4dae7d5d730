// Stand-in for the engine's frame event (not part of this project): one frame of dt ms.
package time;

public class TimeEvent {
    public final float dt;

    public TimeEvent(float dt) { this.dt = dt; }
}
