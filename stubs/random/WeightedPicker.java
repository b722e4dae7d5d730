// Stand-in for the engine's weighted random choice (not part of this project): each item is
// picked with a chance proportional to its weight.
package random;

import kotlin.Pair;
import util.RandomSeedSource;

public class WeightedPicker<T> {
    private final Pair<Float, T>[] items;

    public WeightedPicker(Pair<Float, T>[] items) { this.items = items; }

    public T next() { return pick(); }

    /** Null when there is nothing to pick. */
    public T nextOrNull() { return items.length == 0 ? null : pick(); }

    public T pick() {
        float total = 0f;
        for (Pair<Float, T> item : items) total += item.getFirst();
        float r = RandomSeedSource.random().nextFloat() * total;
        for (Pair<Float, T> item : items) {
            r -= item.getFirst();
            if (r < 0f) return item.getSecond();
        }
        return items[items.length - 1].getSecond();
    }
}
