// Stand-in for the engine's script (not part of this project): a unit of behaviour that starts,
// is ticked, and finishes or is cancelled. A script runs child scripts one at a time.
package script;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Script {
    public interface ScriptListener {
        void onFinish(Script script);
    }

    public interface Callback extends ScriptListener {}

    /** Listeners told when the script has finished, cancelled or not. */
    public static class Signal {
        private final List<Consumer<Script>> listeners = new ArrayList<>();

        public void add(Consumer<Script> listener) { listeners.add(listener); }

        public void subscribe(Consumer<Script> listener) { add(listener); }

        public void remove(Consumer<Script> listener) { listeners.remove(listener); }

        void dispatch(Script script) {
            for (Consumer<Script> l : new ArrayList<>(listeners)) l.accept(script);
        }
    }

    public final Signal onFinishSignal = new Signal();
    private boolean started;
    /** Started and not finished. */
    protected boolean isRunning;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean interruptible = true;
    private Script childScript;

    public final void start() {
        if (started) return;
        started = true;
        isRunning = true;
        doStart();
    }

    public final void tick(long deltaMs) {
        if (!isRunning) return;
        doTick(deltaMs);
        Script child = childScript;
        if (isRunning && child != null) child.tick(deltaMs);
    }

    public final void finish() {
        if (finished) return;
        finished = true;
        isRunning = false;
        Script child = childScript;
        childScript = null;
        if (child != null) child.cancel();
        doFinish();
        onFinishSignal.dispatch(this);
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        finish();
    }

    /** Runs the script as this one's child, cancelling the child before it; the listener hears a finish that is not a cancel. */
    public void runScript(Script script, ScriptListener listener) {
        Script old = childScript;
        childScript = null;
        if (old != null) old.cancel();
        childScript = script;
        script.onFinishSignal.add(s -> {
            if (childScript == s) childScript = null;
            if (listener != null && !s.isCancelled()) listener.onFinish(s);
        });
        script.start();
    }

    public void runSubScript(Script script) { runScript(script, null); }

    public void startScript(Script script, Callback callback) { runScript(script, callback); }

    public Script getCurrentScript() { return childScript; }

    /** Listens for the finish (cancelled or not). */
    public void setOnFinish(Consumer<Script> listener) { onFinishSignal.add(listener); }

    public boolean isInterruptible() { return interruptible; }

    public void setInterruptible(boolean interruptible) { this.interruptible = interruptible; }

    public boolean isDisposed() { return disposed; }

    public Script getChildScript() { return childScript; }

    public boolean isStarted() { return started; }

    public boolean isActive() { return isRunning; }

    public boolean isFinished() { return finished; }

    public boolean isCancelled() { return cancelled; }

    protected void doStart() { onStart(); }

    /** The start, as subclasses name it. */
    protected void onStart() { onInit(); }

    protected void onInit() {}

    protected void doTick(long deltaMs) {}

    protected void doFinish() {}

    /** Cancels the script for good, when its actor goes away. */
    public final void dispose() {
        disposed = true;
        cancel();
        doDispose();
    }

    protected void doDispose() {}
}
