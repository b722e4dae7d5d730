// Stand-in for the engine's actor script (not part of this project): a script that drives one
// display actor. Put on a SpineActor (setScript), it is started and ticked by the host.
package rs.lib.mp.gl.actor;

import script.Script;
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor;

public class Actor extends Script {
    /** The display actor that this script drives (the program also calls it target). */
    public final SpineActor actor;
    public final SpineActor target;

    public Actor(SpineActor actor) {
        this.actor = actor;
        this.target = actor;
    }
}
