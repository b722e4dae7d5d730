// Stand-in for the engine's physics (not part of this project): it keeps the bodies, joints and
// wind that the program sets and simulates nothing, so each body stays where it was put.
package physics;

import java.util.HashMap;
import java.util.Map;

public final class Physics {
    public static final Physics engine = new Physics();
    private final World world = new World();

    private Physics() {}

    public World getWorld() { return world; }

    public static class World {
        private final Map<Long, float[]> bodies = new HashMap<>();
        private final Map<Long, Float> jointLengthFactors = new HashMap<>();
        private final float[] wind = new float[3];
        private long nextId = 1;

        /** A new body at a position; its id. */
        public long addBody(float x, float y) {
            bodies.put(nextId, new float[] {x, y});
            return nextId++;
        }

        /** A new joint between bodies; its id. */
        public long addJoint() {
            jointLengthFactors.put(nextId, 1f);
            return nextId++;
        }

        public void remove(long id) {
            bodies.remove(id);
            jointLengthFactors.remove(id);
        }

        public void setBodyPosition(long id, float x, float y) {
            float[] p = bodies.get(id);
            if (p != null) {
                p[0] = x;
                p[1] = y;
            }
        }

        public void setJointLengthFactor(long id, float factor) { jointLengthFactors.put(id, factor); }

        public void setWind(float x, float y, float z) {
            wind[0] = x;
            wind[1] = y;
            wind[2] = z;
        }
    }
}
