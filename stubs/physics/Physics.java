// Stand-in for the engine's physics (not part of this project): hands on to JBox2D. The world is in
// metres with y up (a metre is PIXELS_PER_METRE world pixels, whose y grows toward the ground) and
// steps once per frame on the ticker of the view whose actors hold its bodies. Bodies and joints
// are known by ids. Each body falls with the gravity its shape was given (world axes), and the wind
// pushes the convex bodies by their area.
package physics;

import geom.Vector2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import runtime.Ticker;

public final class Physics {
    public static final Physics engine = new Physics();
    private final World world = new World();

    private Physics() {}

    public World getWorld() { return world; }

    public static class World {
        static final float PIXELS_PER_METRE = 50f;
        /** Air's density (kg/m³) over two: the wind's force is this times area times speed squared. */
        private static final float AIR = 0.6f;
        private org.jbox2d.dynamics.World box2d = new org.jbox2d.dynamics.World(new Vec2());
        private Ticker ticker;
        private final LongConsumer step = this::step;
        private final Map<Long, Body> bodies = new HashMap<>();
        private final Map<Long, Vec2> gravity = new HashMap<>();
        private final Map<Long, Float> sailArea = new HashMap<>();
        private final Map<Long, Vec2> targets = new HashMap<>();
        private final Map<Long, Joint> joints = new HashMap<>();
        private final Map<Long, Float> jointLengths = new HashMap<>();
        private final List<Runnable> followers = new ArrayList<>();
        private final Vec2 wind = new Vec2();
        private long nextId = 1;

        /** Steps on this ticker from now on; a new ticker (a new view) starts an empty world. */
        public void runOn(Ticker ticker) {
            if (ticker == this.ticker) return;
            if (this.ticker != null) this.ticker.remove(step);
            this.ticker = ticker;
            ticker.add(step);
            box2d = new org.jbox2d.dynamics.World(new Vec2());
            bodies.clear();
            gravity.clear();
            sailArea.clear();
            targets.clear();
            joints.clear();
            jointLengths.clear();
            followers.clear();
        }

        /** Runs after each step: the actors take their bodies' places. */
        public void follow(Runnable follower) { followers.add(follower); }

        public void unfollow(Runnable follower) { followers.remove(follower); }

        /** A dynamic body of a convex polygon (world pixels around the body's origin) that catches the wind. */
        public long addConvex(Vector2[] vertices, float x, float y, float rotation, float density, float friction,
                              float restitution, float damping, Vector2 gravity, int group) {
            Vec2[] points = new Vec2[vertices.length];
            // y up turns the winding around; JBox2D wants it counter-clockwise.
            for (int i = 0; i < vertices.length; i++) points[vertices.length - 1 - i] = metres(vertices[i]);
            PolygonShape polygon = new PolygonShape();
            polygon.set(points, points.length);
            long id = add(polygon, x, y, rotation, density, friction, restitution, damping, gravity, group, false);
            sailArea.put(id, bodies.get(id).getMass() / density);
            return id;
        }

        /** A small round body of the given mass; a pinned one moves only where it is put. */
        public long addPoint(float x, float y, float radius, float mass, Vector2 gravity, float damping,
                             boolean collide, boolean pinned, int group) {
            CircleShape circle = new CircleShape();
            circle.m_radius = radius / PIXELS_PER_METRE;
            float density = mass / (float) (Math.PI * circle.m_radius * circle.m_radius);
            return add(circle, x, y, 0f, density, 0f, 0f, damping, gravity, collide ? group : 0, pinned);
        }

        private long add(Shape shape, float x, float y, float rotation, float density, float friction,
                         float restitution, float damping, Vector2 gravity, int group, boolean pinned) {
            BodyDef def = new BodyDef();
            def.type = pinned ? BodyType.KINEMATIC : BodyType.DYNAMIC;
            def.position.set(metres(new Vector2(x, y)));
            def.angle = -rotation;
            def.linearDamping = damping;
            def.gravityScale = 0f;
            Body body = box2d.createBody(def);
            FixtureDef fixture = new FixtureDef();
            fixture.shape = shape;
            fixture.density = density;
            fixture.friction = friction;
            fixture.restitution = restitution;
            // The bodies of one actor never touch each other; group 0 touches nothing.
            fixture.filter.groupIndex = group;
            if (group == 0) fixture.filter.maskBits = 0;
            body.createFixture(fixture);
            bodies.put(nextId, body);
            this.gravity.put(nextId, new Vec2(gravity.data[0], -gravity.data[1]));
            return nextId++;
        }

        /** A joint that keeps two bodies' centres a length (world pixels) apart; its id. */
        public long addDistanceJoint(long a, long b, float length) {
            DistanceJointDef def = new DistanceJointDef();
            def.bodyA = bodies.get(a);
            def.bodyB = bodies.get(b);
            def.length = length / PIXELS_PER_METRE;
            jointLengths.put(nextId, def.length);
            return addJoint(def);
        }

        /** A joint that pins a point of one body (world pixels from its origin) to a point of another. */
        public long addBallJoint(long a, long b, Vector2 anchorA, Vector2 anchorB) {
            RevoluteJointDef def = new RevoluteJointDef();
            def.bodyA = bodies.get(a);
            def.bodyB = bodies.get(b);
            def.localAnchorA = metres(anchorA);
            def.localAnchorB = metres(anchorB);
            return addJoint(def);
        }

        private long addJoint(org.jbox2d.dynamics.joints.JointDef def) {
            joints.put(nextId, box2d.createJoint(def));
            return nextId++;
        }

        public void remove(long id) {
            Joint joint = joints.remove(id);
            // A body's joints go with it.
            if (joint != null && bodies.containsValue(joint.getBodyA()) && bodies.containsValue(joint.getBodyB())) box2d.destroyJoint(joint);
            Body body = bodies.remove(id);
            if (body != null) box2d.destroyBody(body);
            gravity.remove(id);
            sailArea.remove(id);
            targets.remove(id);
            jointLengths.remove(id);
        }

        /** Where a body is, in world pixels. */
        public Vector2 getBodyPosition(long id) {
            Vec2 p = bodies.get(id).getPosition();
            return new Vector2(p.x * PIXELS_PER_METRE, -p.y * PIXELS_PER_METRE);
        }

        /** A body's turn, as the world's rotation: clockwise on the screen. */
        public float getBodyRotation(long id) { return -bodies.get(id).getAngle(); }

        /** A pinned body moves there in the next step, pulling what hangs on it; another jumps there. */
        public void setBodyPosition(long id, float x, float y) {
            Body body = bodies.get(id);
            if (body.getType() == BodyType.KINEMATIC) targets.put(id, metres(new Vector2(x, y)));
            else body.setTransform(metres(new Vector2(x, y)), body.getAngle());
        }

        /** Torque, counter-clockwise on the screen, for the next step. */
        public void applyTorque(long id, float torque) { bodies.get(id).applyTorque(torque); }

        /** A joint's length: the length it was made with, times the factor. */
        public void setJointLengthFactor(long id, float factor) {
            Joint joint = joints.get(id);
            if (joint instanceof DistanceJoint) ((DistanceJoint) joint).setLength(jointLengths.get(id) * factor);
        }

        /**
         * The wind: its speed in metres a second, the world pixels of its metre (the view's scale)
         * and the direction it blows to, in radians from x, clockwise on the screen.
         */
        public void setWind(float speed, float pixelsPerMetre, float direction) {
            float metresPerSecond = speed * pixelsPerMetre / PIXELS_PER_METRE;
            wind.set((float) Math.cos(direction) * metresPerSecond, -(float) Math.sin(direction) * metresPerSecond);
        }

        private void step(long deltaMs) {
            float dt = deltaMs / 1000f;
            for (Map.Entry<Long, Vec2> target : targets.entrySet()) {
                Body body = bodies.get(target.getKey());
                body.setLinearVelocity(target.getValue().sub(body.getPosition()).mul(1f / dt));
            }
            for (Map.Entry<Long, Body> entry : bodies.entrySet()) {
                Body body = entry.getValue();
                body.applyForceToCenter(gravity.get(entry.getKey()).mul(body.getMass()));
                Float area = sailArea.get(entry.getKey());
                if (area == null) continue;
                Vec2 air = wind.sub(body.getLinearVelocity());
                body.applyForceToCenter(air.mul(AIR * area * air.length()));
            }
            // A rope of light points holds a heavy kite only with many solver iterations.
            box2d.step(dt, 100, 30);
            for (Runnable follower : new ArrayList<>(followers)) follower.run();
        }

        private static Vec2 metres(Vector2 p) { return new Vec2(p.data[0] / PIXELS_PER_METRE, -p.data[1] / PIXELS_PER_METRE); }
    }
}
