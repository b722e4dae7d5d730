// Stand-in for the engine's landscape actor (not part of this project): a world actor that shows a
// shape (a convex polygon or a path) and may hold physics bodies in the stand-in physics world.
package yo.lib.mp.gl.landscape.actor;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import landscape.LandscapeView;
import physics.Physics;
import rs.lib.mp.gl.actor.WorldActor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Path;

public class LandscapeActor extends WorldActor {
    private final DisplayObject content;
    private final List<Long> physicsBody = new ArrayList<>();
    private final List<Long> joints = new ArrayList<>();
    private int coordinateSpace;
    private float torque;

    public LandscapeActor(LandscapeView view, DisplayObject content) {
        super(view);
        this.content = content;
    }

    public DisplayObject getContent() { return content; }

    public int getCoordinateSpace() { return coordinateSpace; }

    public void setCoordinateSpace(int space) { coordinateSpace = space; }

    /** The ids of the actor's bodies. */
    public List<Long> getPhysicsBody() { return physicsBody; }

    /** One body for the whole shape. */
    public void addConvexShape(float density, float friction, float restitution, float damping, float angularDamping, float mass) {
        physicsBody.add(Physics.engine.getWorld().addBody(getWorldX(), getWorldY()));
    }

    /** One body for each point of the path and a joint between neighbours; the joints' ids. */
    public List<Long> addRopeShape(float segmentLength, float mass, Vector2 gravity, float damping, boolean collide) {
        return addRopeShape(segmentLength, mass, gravity, damping, collide, false);
    }

    public List<Long> addRopeShape(float segmentLength, float mass, Vector2 gravity, float damping, boolean collide, boolean pinFirst) {
        Physics.World world = Physics.engine.getWorld();
        List<Long> added = new ArrayList<>();
        for (Vector2 p : ((Path) content).getPoints()) {
            physicsBody.add(world.addBody(p.data[0], p.data[1]));
            if (physicsBody.size() > 1) added.add(world.addJoint());
        }
        joints.addAll(added);
        return added;
    }

    /** A ball joint from a body of this actor to a body of the other. */
    public void addJointBall(LandscapeActor other, int body, int otherBody, Vector2 anchor, Vector2 otherAnchor) {
        joints.add(Physics.engine.getWorld().addJoint());
    }

    public void applyTorque(float torque) { this.torque = torque; }

    public void removeShape() {
        for (long id : physicsBody) Physics.engine.getWorld().remove(id);
        for (long id : joints) Physics.engine.getWorld().remove(id);
        physicsBody.clear();
        joints.clear();
    }

    @Override
    public void dispose() {
        removeShape();
        super.dispose();
    }
}
