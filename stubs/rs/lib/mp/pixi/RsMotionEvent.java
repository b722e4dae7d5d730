// Stand-in for the engine's pointer event (not part of this project): a touch on the stage.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    public static final int DOWN = 0, MOVE = 1, UP = 2, CANCEL = 3;
    private final int action;
    private final float x;
    private final float y;
    private boolean consumed;

    public RsMotionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public boolean isDown() { return action == DOWN; }

    public boolean isMove() { return action == MOVE; }

    public boolean isUp() { return action == UP; }

    public boolean isCanceled() { return action == CANCEL; }

    public boolean getConsumed() { return consumed; }

    public void setConsumed(boolean consumed) { this.consumed = consumed; }
}
