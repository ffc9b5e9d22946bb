package app.codec;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;

import java.util.ArrayList;

/**
 * Adds first-match search by predicate to an ArrayList.
 */
public class PacketList<E> extends ArrayList<E> {
    public PacketList() {
    }

    /**
     * Scans from index 0 and returns the first index whose condition is true, or -1; a null
     * Boolean from condition fails on unboxing.
     */
    public int indexOfFirst(@NonNull Function<E, Boolean> condition) {
        for (int i = 0; i < this.size(); ++i) {
            E item = this.get(i);
            if (condition.apply(item)) {
                return i;
            }
        }
        return -1;
    }

    public E findFirst(@NonNull Function<E, Boolean> condition) {
        int index = indexOfFirst(condition);
        // Null here means either no match or a matched element that is itself null.
        return index != -1 ? this.get(index) : null;
    }
}
