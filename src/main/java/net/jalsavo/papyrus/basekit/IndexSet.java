/*
 * ArrayList of ints with factories for one index or a range, plus an enumeration the callback can
 * stop. Being a list, it keeps insertion order and allows duplicates.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class IndexSet extends ArrayList<Integer> {

    public static IndexSet getIndexSetWithIndex(int index) {
        IndexSet indexSet = new IndexSet();
        indexSet.add(index);
        return indexSet;
    }

    public static IndexSet getIndexSetWithIndexesInRange(NSRange range) {
        IndexSet indexSet = new IndexSet();
        // Covers location up to but not including location+length: location 3 with length 2 gives
        // 3 and 4, and length 0 gives an empty set.
        for (int i=(int)(range.location); i<(range.location + range.length); i++) {
            indexSet.add(i);
        }
        return indexSet;
    }

    public void enumerateIndexesUsingBlock(EnumerateHandler handler) {
        BooleanPtr stop = new BooleanPtr();
        for (int index : this) {
            handler.run(index, stop);
            // stop is checked after each callback, so the index that sets it is still handled and
            // the rest are skipped.
            if (stop.get()) {
                break;
            }
        }
    }

    public interface EnumerateHandler {
        void run(int index, BooleanPtr stop);
    }
}
