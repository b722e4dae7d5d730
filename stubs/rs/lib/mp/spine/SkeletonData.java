// Stand-in for Spine skeleton data (not part of this project). The art is missing, so every
// skeleton is a blank placeholder: every animation exists and lasts 1 s, unless the resource
// skeletons/<name>.txt lists it as "<animation> <seconds> [<event>@<seconds> ...]".
package rs.lib.mp.spine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a skeleton's resource on the first load of its name and caches the result, so later loads
 * of that name return the same instance; a missing resource gives empty tables, and lines with
 * fewer than two fields or starting with # are skipped.
 */
public class SkeletonData {
    public static final class Event {
        public final String name;
        public final float time;

        Event(String name, float time) { this.name = name; this.time = time; }
    }

    private static final Map<String, SkeletonData> cache = new HashMap<>();
    private final Map<String, Float> durations = new HashMap<>();
    private final Map<String, List<Event>> events = new HashMap<>();

    public static SkeletonData load(String name) {
        return cache.computeIfAbsent(name, n -> {
            SkeletonData data = new SkeletonData();
            InputStream in = SkeletonData.class.getResourceAsStream("/skeletons/" + n + ".txt");
            if (in == null) return data;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length < 2 || f[0].startsWith("#")) continue;
                    data.durations.put(f[0], Float.parseFloat(f[1]));
                    List<Event> list = new ArrayList<>();
                    for (int i = 2; i < f.length; i++) {
                        String[] ev = f[i].split("@");
                        list.add(new Event(ev[0], Float.parseFloat(ev[1])));
                    }
                    data.events.put(f[0], list);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return data;
        });
    }

    public boolean has(String animation) { return true; }

    public float duration(String animation) { return durations.getOrDefault(animation, 1f); }

    public List<Event> events(String animation) { return events.getOrDefault(animation, Collections.emptyList()); }
}
