// Stand-in for the engine's landscape actor (not part of this project): a world actor that shows a
// shape (a convex polygon or a path) and may hold bodies in the physics world (physics.Physics, on
// JBox2D); after each step of the world the shape takes its bodies' places.
package yo.lib.mp.gl.landscape.actor;

import geom.Vector2;
import java.util.ArrayList;
import java.util.List;
import landscape.LandscapeView;
import physics.Physics;
import rs.lib.mp.gl.actor.WorldActor;
import rs.lib.mp.pixi.Convex;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Path;

public class LandscapeActor extends WorldActor {
    /** The radius of a rope's point, in world pixels. */
    private static final float ROPE_POINT_RADIUS = 2f;
    private static int groups;
    private final DisplayObject content;
    private final List<Long> physicsBody = new ArrayList<>();
    private final List<Long> joints = new ArrayList<>();
    /** The bodies of one actor never touch each other. */
    private final int group = -++groups;
    private final Runnable follower = this::follow;
    private int coordinateSpace;

    public LandscapeActor(LandscapeView view, DisplayObject content) {
        super(view);
        this.content = content;
    }

    public DisplayObject getContent() { return content; }

    public int getCoordinateSpace() { return coordinateSpace; }

    public void setCoordinateSpace(int space) { coordinateSpace = space; }

    /** The ids of the actor's bodies. */
    public List<Long> getPhysicsBody() { return physicsBody; }

    /** One body for the whole polygon, at the actor's place, falling with its own gravity. */
    public void addConvexShape(float density, float friction, float restitution, float damping, float gravityX, float gravityY) {
        Physics.World world = world();
        physicsBody.add(world.addConvex(((Convex) content).getVertices(), getWorldX(), getWorldY(), getRotation(),
            density, friction, restitution, damping, new Vector2(gravityX, gravityY), group));
    }

    /** One body of the given mass for each point of the path and a joint between neighbours; the joints' ids. */
    public List<Long> addRopeShape(float segmentLength, float mass, Vector2 gravity, float damping, boolean collide) {
        return addRopeShape(segmentLength, mass, gravity, damping, collide, false);
    }

    /** The same, with the first point pinned where it is put (setBodyPosition). */
    public List<Long> addRopeShape(float segmentLength, float mass, Vector2 gravity, float damping, boolean collide, boolean pinFirst) {
        Physics.World world = world();
        List<Long> added = new ArrayList<>();
        for (Vector2 p : ((Path) content).getPoints()) {
            physicsBody.add(world.addPoint(p.data[0], p.data[1], ROPE_POINT_RADIUS, mass, gravity, damping, collide,
                pinFirst && physicsBody.isEmpty(), group));
            int n = physicsBody.size();
            if (n > 1) added.add(world.addDistanceJoint(physicsBody.get(n - 2), physicsBody.get(n - 1), segmentLength));
        }
        joints.addAll(added);
        return added;
    }

    /** A ball joint from a point of a body of this actor to a point of a body of the other. */
    public void addJointBall(LandscapeActor other, int body, int otherBody, Vector2 anchor, Vector2 otherAnchor) {
        joints.add(world().addBallJoint(physicsBody.get(body), other.physicsBody.get(otherBody), anchor, otherAnchor));
    }

    /** Torque on the actor's first body for the next step. */
    public void applyTorque(float torque) { Physics.engine.getWorld().applyTorque(physicsBody.get(0), torque); }

    public void removeShape() {
        Physics.World world = Physics.engine.getWorld();
        for (long id : physicsBody) world.remove(id);
        for (long id : joints) world.remove(id);
        physicsBody.clear();
        joints.clear();
        world.unfollow(follower);
    }

    @Override
    public void dispose() {
        removeShape();
        super.dispose();
    }

    /** The world, stepping on this actor's view, with this actor following it. */
    private Physics.World world() {
        Physics.World world = Physics.engine.getWorld();
        world.runOn(landscapeView.getContext().getTicker());
        world.unfollow(follower);
        world.follow(follower);
        return world;
    }

    private void follow() {
        Physics.World world = Physics.engine.getWorld();
        if (content instanceof Path) {
            Vector2[] points = ((Path) content).getPoints();
            for (int i = 0; i < physicsBody.size(); i++) points[i] = world.getBodyPosition(physicsBody.get(i));
        } else if (!physicsBody.isEmpty()) {
            setWorldPositionXY(world.getBodyPosition(physicsBody.get(0)));
            setRotation(world.getBodyRotation(physicsBody.get(0)));
        }
    }
}
