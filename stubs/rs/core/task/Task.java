// Stand-in for the engine's task (not part of this project): a script that succeeds or fails.
package rs.core.task;

import script.Script;

public class Task extends Script {
    protected boolean success = true;

    public boolean isSuccess() { return success; }
}
