// Stand-in for the landscape host (not part of this project): the example host that loads the
// village landscape, sets the model from its options, and runs simulated time frame by frame.
//
//   java -jar target/village.jar [--season summer|autumn|winter] [--hour H] [--seconds N]
//       [--seed N] [--play WHO:Script[:ARG]]... [--event NAME@SECONDS]... [--flag NAME]...
//       [--culture RUSSIA|CIS|WEST[@SECONDS]]... [--tap NAME@SECONDS]...
//       [--call WHO:METHOD[:ARG...][@SECONDS]]... [--timelapse]
//
// Once per simulated second it prints one line per visible character: the time, the actor, the
// script that drives it, the walker's state, the animation on track 0 and the world position; and
// one line per visible convex shape (the kite): its world position and rotation.
// The road events come from the road user that the host drives, a tractor (VillageHost.Tractor).
package host;

import app.character.CultureChangeEvent;
import app.character.LifePart;
import app.character.VillageLandscape;
import app.character.WalkerActor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import landscape.LandscapeView;
import landscape.Season;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.gl.actor.WorldActor;
import rs.lib.mp.pixi.AtlasLoadTask;
import rs.lib.mp.pixi.Convex;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.OvercastTextureLoadTask;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.spine.SpineObject;
import runtime.BuildFlags;
import runtime.Platform;
import script.Script;
import sky.ClassicSky;
import sky.MotionHandler;
import util.Debug;
import util.RandomSeedSource;
import village.timelapse.TimelapseHost;
import village.timelapse.VillageTimelapse;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor;

public final class VillageHost {
    static final String[][] PACKAGES = {
        {"cat", "app.cat"}, {"dog", "app.dog"}, {"cow", "app.cow"}, {"horse", "app.horse"},
        {"chicken", "village.chicken"}, {"grandpa", "app.grandpa"}, {"grandma", "grandma"},
    };

    private final LandscapeView view = new LandscapeView();
    private final VillageLandscape landscape = new VillageLandscape();
    private final List<String[]> timed = new ArrayList<>();
    private final List<String[]> plays = new ArrayList<>();
    private final List<String> flags = new ArrayList<>();
    private final List<String[]> cultures = new ArrayList<>();
    private final List<String[]> taps = new ArrayList<>();
    private final List<String[]> calls = new ArrayList<>();
    /** The taps and calls, each at its time in seconds: {seconds, Runnable}. */
    private final List<Object[]> actions = new ArrayList<>();
    /** The road user, made when the first road event comes. */
    private SpineActor tractor;
    private ClassicSky sky;
    /** Runs the village's timelapse instead. */
    private boolean timelapse;
    private int seconds = 60;
    private long seed = 1;
    private int frame;
    /** Whether the per-second lines are printed. */
    public boolean printing = true;

    public static void main(String[] args) {
        VillageHost host = new VillageHost();
        String error = host.parse(args);
        if (error == null && host.timelapse) {
            TimelapseHost timelapseHost = new TimelapseHost();
            timelapseHost.play(new VillageTimelapse(timelapseHost));
            return;
        }
        if (error == null) error = host.start();
        if (error == null) {
            host.advance(host.seconds * 60);
            host.stop();
        } else {
            System.out.println(error);
            System.exit(2);
        }
    }

    /** A host started with the options of the command line; a wrong option throws. */
    public static VillageHost start(String... args) {
        VillageHost host = new VillageHost();
        host.printing = false;
        String error = host.parse(args);
        if (error == null) error = host.start();
        if (error != null) throw new IllegalArgumentException(error);
        return host;
    }

    public VillageLandscape getLandscape() { return landscape; }

    public LandscapeView getView() { return view; }

    public ClassicSky getSky() { return sky; }

    private String parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("--timelapse")) {
                timelapse = true;
                continue;
            }
            if (i + 1 >= args.length) return "missing value for " + option;
            String value = args[++i];
            try {
                switch (option) {
                    case "--season":
                        if (!List.of("spring", "summer", "autumn", "winter").contains(value)) return "unknown season " + value;
                        view.getContext().getModel().setSeason(new Season(value));
                        break;
                    case "--hour": view.getContext().getModel().setHour(Float.parseFloat(value)); break;
                    case "--seconds": seconds = Integer.parseInt(value); break;
                    case "--seed": seed = Long.parseLong(value); break;
                    case "--play": plays.add(value.split(":", 3)); break;
                    case "--event": timed.add(at(value)); break;
                    case "--flag": flags.add(value); break;
                    case "--tap": taps.add(at(value)); break;
                    case "--call": calls.add(at(value)); break;
                    case "--culture":
                        String[] culture = at(value);
                        if (!List.of("RUSSIA", "CIS", "WEST").contains(culture[0])) return "unknown culture " + culture[0];
                        cultures.add(culture);
                        break;
                    default: return "unknown option " + option;
                }
            } catch (NumberFormatException e) {
                return "not a number: " + value;
            }
        }
        return null;
    }

    private static String[] at(String value) {
        int i = value.lastIndexOf('@');
        if (i < 0) return new String[] {value, "0"};
        Float.parseFloat(value.substring(i + 1));
        return new String[] {value.substring(0, i), value.substring(i + 1)};
    }

    private String start() {
        Platform.reset();
        SpineObject.clearAll();
        RandomSeedSource.setSeed(seed);
        BuildFlags.isDebug = true;
        Debug.enabled = true;
        Debug.ASSERT = true;
        Debug.isDebuggable = true;
        Debug.logEnabled = true;
        Debug.IS_DEBUG = true;
        for (String[] culture : cultures) if (Float.parseFloat(culture[1]) == 0f) setCulture(culture[0]);
        landscape.attach(view);
        AtlasLoadTask atlas = new AtlasLoadTask("sky/atlas");
        OvercastTextureLoadTask overcast = new OvercastTextureLoadTask("sky/overcast");
        atlas.start();
        overcast.start();
        sky = new ClassicSky(view, atlas, overcast);
        sky.setOnStage(true);
        sky.getModel().getController().calculate();
        rs.core.LogKt.p(String.format(Locale.ROOT, "host: village loaded, season %s, hour %.1f, %d s",
            view.getContext().getModel().getSeason().getId(), view.getContext().getModel().getHour(), seconds));
        for (String flag : flags) landscape.getLife().getEventBus().setFlag(flag, true);
        for (String[] play : plays) {
            String error = play(play);
            if (error != null) return error;
        }
        for (String[] tap : taps) at(tap[1], () -> tap(tap[0]));
        for (String[] call : calls) {
            String error = call(call[0].split(":"), call[1]);
            if (error != null) return error;
        }
        return null;
    }

    /** Runs the action now at time 0, else in the frame of its time. */
    private void at(String seconds, Runnable action) {
        if (Float.parseFloat(seconds) == 0f) action.run();
        else actions.add(new Object[] {seconds, action});
    }

    /** Runs the given number of frames of 1/60 s. */
    public void advance(int frames) {
        for (int i = 0; i < frames; i++) {
            frame++;
            long dt = frame * 1000L / 60 - (frame - 1) * 1000L / 60;
            Platform.advance(dt);
            for (String[] event : timed) {
                if (due(event[1], dt)) {
                    rs.core.LogKt.p("host: event " + event[0]);
                    if (event[0].equals("rain")) {
                        view.getContext().getModel().setRaining(true);
                        sky.getModel().getController().calculate();
                    }
                    if (event[0].equals("beware_road")) drive();
                    else landscape.getLife().getEventBus().dispatch(new event.EventBus.Event(event[0], null));
                }
            }
            for (Object[] action : actions) if (due((String) action[0], dt)) ((Runnable) action[1]).run();
            for (String[] culture : cultures) {
                if (Float.parseFloat(culture[1]) > 0f && due(culture[1], dt)) {
                    rs.core.LogKt.p("host: culture " + culture[0]);
                    setCulture(culture[0]);
                }
            }
            view.getContext().getTicker().tick(dt);
            SpineObject.updateAll(dt / 1000f);
            if (printing && frame % 60 == 0) print();
        }
    }

    /** Whether the time in seconds falls in the last frame of dt ms. */
    private static boolean due(String seconds, long dt) {
        long due = (long) (Float.parseFloat(seconds) * 1000);
        return due > Platform.currentTimeMs() - dt && due <= Platform.currentTimeMs();
    }

    private void setCulture(String name) { view.getContext().getModel().getCultureState().setCulture(CultureChangeEvent.Culture.valueOf(name)); }

    public void stop() {
        sky.setOnStage(false);
        landscape.dispose();
        rs.core.LogKt.p("host: done");
    }

    private String play(String[] play) {
        String who = play[0];
        String pkg = null;
        for (String[] p : PACKAGES) if (p[0].equals(who)) pkg = p[1];
        if (pkg == null || play.length < 2) return "unknown character in --play " + String.join(":", play);
        DisplayObject child = landscape.getLife().getContainer().getChildByName(who);
        if (!(child instanceof SpineActor) || ((SpineActor) child).getScript() == null) return who + " is not in the build yet";
        SpineActor actor = (SpineActor) child;
        Script controller = actor.getScript();
        Class<?> type;
        try {
            type = Class.forName(pkg + "." + play[1]);
        } catch (ClassNotFoundException e) {
            return "no script " + play[1] + " for " + who;
        }
        String arg = play.length > 2 ? play[2] : null;
        Object script;
        try {
            script = build(type, actor, controller, arg);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return "can't build " + play[1] + " for " + who + ": " + e;
        }
        if (!(script instanceof Script)) return "can't build " + play[1] + " for " + who;
        Script played = (Script) script;
        played.setOnFinish(s -> { if (!s.isCancelled()) rs.core.LogKt.p("host: " + play[1] + " finished"); });
        actor.whenReady(a -> {
            // A controller with its own one-argument call (the cow's playScript, the dog's
            // runScript) goes on with its own loop afterwards.
            for (String name : new String[] {"playScript", "runScript"}) {
                try {
                    controller.getClass().getMethod(name, Script.class).invoke(controller, played);
                    return;
                } catch (NoSuchMethodException e) {
                    // the next name
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            controller.runScript(played, null);
        });
        return null;
    }

    /**
     * Finds WHO:METHOD[:ARG...], the public method of the character's controller with an int,
     * boolean or string for each ARG, and calls it at its time; parameters left out take their
     * Kotlin default values through the method's $default form.
     */
    private String call(String[] call, String seconds) {
        DisplayObject child = landscape.getLife().getContainer().getChildByName(call[0]);
        Script controller = child instanceof SpineActor ? ((SpineActor) child).getScript() : null;
        if (controller == null || call.length < 2) return "unknown character in --call " + String.join(":", call);
        int given = call.length - 2;
        for (Method method : controller.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(call[1]) || params.length < given) continue;
            Object[] values = new Object[params.length + 3];
            Class<?>[] types = new Class<?>[params.length + 3];
            types[0] = method.getDeclaringClass();
            values[0] = controller;
            for (int i = 0; i < params.length; i++) {
                String arg = i < given ? call[i + 2] : null;
                if (params[i] == int.class && arg != null && !arg.matches("-?\\d+")) return "not a number: " + arg;
                if (params[i] == int.class) values[i + 1] = arg == null ? 0 : Integer.parseInt(arg);
                else if (params[i] == boolean.class) values[i + 1] = Boolean.parseBoolean(arg);
                else if (params[i] == String.class) values[i + 1] = arg;
                else return "can't give " + params[i].getSimpleName() + " to " + call[1];
                types[i + 1] = params[i];
            }
            types[params.length + 1] = int.class;
            types[params.length + 2] = Object.class;
            values[params.length + 1] = (1 << params.length) - (1 << given);
            Method called;
            try {
                called = given == params.length ? method : method.getDeclaringClass().getMethod(method.getName() + "$default", types);
            } catch (NoSuchMethodException e) {
                continue;
            }
            Object[] args = given == params.length ? java.util.Arrays.copyOfRange(values, 1, params.length + 1) : values;
            at(seconds, () -> {
                rs.core.LogKt.p("host: call " + String.join(":", call));
                try {
                    called.invoke(given == params.length ? controller : null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            return null;
        }
        return "no method " + call[1] + " on the controller of " + call[0];
    }

    /** The display object of that name: the sky's touch layer, or a village actor (the door's is door_spn). */
    private DisplayObject tapped(String name) {
        if (name.equals("sky")) return sky.getChildByName("motion");
        DisplayObject found = landscape.getLife().getContainer().getChildByName(name);
        return found != null ? found : landscape.getLife().getContainer().getChildByName(name + "_spn");
    }

    /**
     * A tap as the engine sends it: a press and a release at the object's place on the stage,
     * which the stage and the object's own touch layer hear, then the tap on a visible actor.
     * The chickens are on the stage only while the flock shows them.
     */
    private void tap(String name) {
        DisplayObject target = tapped(name);
        if (target == null) {
            rs.core.LogKt.p("host: tap " + name + ": nothing of that name on the stage");
            return;
        }
        WorldActor actor = target instanceof WorldActor ? (WorldActor) target : null;
        float x = actor == null ? 0f : actor.getScreenX();
        float y = actor == null ? 0f : actor.getScreenY();
        rs.core.LogKt.p(String.format(Locale.ROOT, "host: tap %s at %.1f, %.1f", name, x, y));
        for (int action : new int[] {RsMotionEvent.DOWN, RsMotionEvent.UP}) {
            RsMotionEvent e = new RsMotionEvent(action, x, y);
            view.getStage().onMotion.dispatch(e);
            if (target instanceof MotionHandler) ((MotionHandler) target).onMotion.dispatch(e);
        }
        if (target instanceof SpineActor && target.isVisible()) ((SpineActor) target).onTap.dispatch((SpineActor) target);
    }

    /** The road user comes: a tractor drives along the road, its run replacing one before. */
    private void drive() {
        if (tractor == null) tractor = landscape.getLife().createActor("tractor", landscape.getLife().getRoad().get(0), "tractor");
        tractor.setScript(new Tractor(tractor, landscape.getLife()));
    }

    /**
     * Stand-in for the host's road user (not part of this project): a tractor that drives along
     * the road from its left end to its right. It appears and warns the village that the road is
     * busy (beware_road), and disappears at the far end.
     */
    static final class Tractor extends Actor {
        private static final float SPEED = 150f;
        private final LifePart life;

        Tractor(SpineActor actor, LifePart life) {
            super(actor);
            this.life = life;
        }

        private geom.Vector2 roadNode(int index) { return life.getRoutePlan().getNode(life.getRoad().get(index)).getPosition(); }

        @Override
        protected void doStart() {
            actor.setWorldPositionXZ(roadNode(0));
            actor.setVisible(true);
            life.getEventBus().dispatch(new event.EventBus.Event("appear", this));
            life.getEventBus().dispatch(new event.EventBus.Event("beware_road", this));
        }

        @Override
        protected void doTick(long deltaMs) {
            actor.setWorldX(actor.getWorldX() + SPEED * deltaMs / 1000f);
            if (actor.getWorldX() >= roadNode(life.getRoad().size() - 1).data[0]) finish();
        }

        @Override
        protected void doFinish() {
            actor.setVisible(false);
            life.getEventBus().dispatch(new event.EventBus.Event("disappear", this));
        }
    }

    /**
     * Builds the script the way the program does: with its public constructor, or else with its
     * companion's create. The parameters are the actor, the controller, what the controller makes
     * of that type (such as a mood), and ARG for the first int, string or enum.
     */
    static Object build(Class<?> type, SpineActor actor, Script controller, String arg) throws ReflectiveOperationException {
        List<java.lang.reflect.Executable> makers = new ArrayList<>(List.of(type.getConstructors()));
        Object companion = null;
        try {
            companion = type.getField("Companion").get(null);
            for (Method m : companion.getClass().getMethods()) if (m.getName().equals("create")) makers.add(m);
        } catch (NoSuchFieldException e) {
            // no companion
        }
        for (java.lang.reflect.Executable maker : makers) {
            if (maker.isSynthetic()) continue;
            Class<?>[] params = maker.getParameterTypes();
            Object[] values = new Object[params.length];
            boolean fits = true;
            boolean argUsed = false;
            for (int i = 0; i < params.length && fits; i++) {
                Class<?> p = params[i];
                String given = argUsed ? null : arg;
                if (p.isInstance(actor)) values[i] = actor;
                else if (p.isInstance(controller)) values[i] = controller;
                else if (p == int.class) {
                    // An ARG that is no number is for another maker's string.
                    try { values[i] = given == null ? 0 : Integer.parseInt(given); } catch (NumberFormatException e) { fits = false; }
                    argUsed = true;
                }
                else if (p == boolean.class) { values[i] = Boolean.parseBoolean(given); argUsed = true; }
                else if (p == String.class && given != null) { values[i] = given; argUsed = true; }
                else if (p.isEnum() && given != null) { values[i] = enumConstant(p, given); argUsed = true; }
                else {
                    Method made = null;
                    for (Method m : controller.getClass().getMethods()) if (m.getParameterCount() == 0 && m.getReturnType() == p) made = m;
                    if (made == null) fits = false;
                    else values[i] = made.invoke(controller);
                }
            }
            if (!fits) continue;
            if (maker instanceof Constructor) return ((Constructor<?>) maker).newInstance(values);
            return ((Method) maker).invoke(companion, values);
        }
        throw new IllegalArgumentException("no constructor fits");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) { return Enum.valueOf((Class) type, name); }

    private void print() {
        for (DisplayObject child : landscape.getLife().getContainer().getChildren()) {
            if (child instanceof LandscapeActor && child.isVisible() && ((LandscapeActor) child).getContent() instanceof Convex) {
                LandscapeActor shape = (LandscapeActor) child;
                System.out.println(String.format(Locale.ROOT, "t=%.1f shape x=%.1f y=%.1f z=%.1f rotation=%.2f",
                    Platform.currentTimeMs() / 1000.0, shape.getWorldX(), shape.getWorldY(), shape.getWorldZ(), shape.getRotation()));
            }
            if (!(child instanceof SpineActor) || !child.isVisible() || ((SpineActor) child).getScript() == null) continue;
            SpineActor actor = (SpineActor) child;
            Script script = actor.getScript();
            while (script != null && script.getChildScript() != null) script = script.getChildScript();
            String state = "";
            String anim = "";
            if (script instanceof WalkerActor) {
                WalkerActor walker = (WalkerActor) script;
                state = " state=" + walker.stateName(walker.getState());
                anim = " anim0=" + walker.getTrackAnimNames()[0];
            }
            System.out.println(String.format(Locale.ROOT, "t=%.1f %s %s%s%s x=%.1f z=%.1f",
                Platform.currentTimeMs() / 1000.0, actor.getName(), script == null ? "-" : script.getClass().getSimpleName(),
                state, anim, actor.getWorldX(), actor.getWorldZ()));
        }
    }
}
