/* Stand-in for the thunderheadeng utility layer: merging of grid cells. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Merges neighbouring blocks of grid cells into larger blocks where their values allow. */
public final class AdjacencyMerger
{
    private AdjacencyMerger() {}

    /** An axis. */
    public enum Dir { X, Y, Z }

    /** Decides whether two neighbouring blocks merge. */
    public interface IMergeQuery<T>
    {
        /**
         * The value of the merged block, or null if the blocks must stay apart.
         * @param val1 the value of the lower block along dir
         */
        T merge(T val1, T val2, Dir dir);
    }

    /**
     * Merges blocks along X, then Y, then Z: a block joins the block just above it along an axis
     * when both span the same cells across that axis and the query gives a merged value.
     */
    public static <T> Collection<MergedCell<T>> mergeCells(Collection<MergedCell<T>> cells, IMergeQuery<T> query)
    {
        List<MergedCell<T>> cur = new ArrayList<>(cells);
        for (Dir d : Dir.values())
            cur = mergeAlong(cur, query, d);
        return cur;
    }

    private static <T> List<MergedCell<T>> mergeAlong(List<MergedCell<T>> cells, IMergeQuery<T> query, Dir d)
    {
        Map<List<Integer>, MergedCell<T>> byStart = new HashMap<>();
        for (MergedCell<T> c : cells)
            byStart.put(key(c, d, lo(c, d)), c);
        cells.sort(Comparator.comparingInt(c -> lo(c, d)));
        List<MergedCell<T>> out = new ArrayList<>();
        for (MergedCell<T> c : cells)
        {
            if (byStart.get(key(c, d, lo(c, d))) != c)
                continue;
            byStart.remove(key(c, d, lo(c, d)));
            MergedCell<T> next;
            while ((next = byStart.get(key(c, d, hi(c, d) + 1))) != null)
            {
                T v = query.merge(c.val, next.val, d);
                if (v == null)
                    break;
                byStart.remove(key(next, d, lo(next, d)));
                c = d == Dir.X ? new MergedCell<>(v, c.x1, next.x2, c.y1, c.y2, c.z1, c.z2)
                  : d == Dir.Y ? new MergedCell<>(v, c.x1, c.x2, c.y1, next.y2, c.z1, c.z2)
                               : new MergedCell<>(v, c.x1, c.x2, c.y1, c.y2, c.z1, next.z2);
            }
            out.add(c);
        }
        return out;
    }

    private static int lo(MergedCell<?> c, Dir d) { return d == Dir.X ? c.x1 : d == Dir.Y ? c.y1 : c.z1; }

    private static int hi(MergedCell<?> c, Dir d) { return d == Dir.X ? c.x2 : d == Dir.Y ? c.y2 : c.z2; }

    /** The cells' extent across the axis plus the start along it. */
    private static List<Integer> key(MergedCell<?> c, Dir d, int start)
    {
        return d == Dir.X ? List.of(start, c.y1, c.y2, c.z1, c.z2)
             : d == Dir.Y ? List.of(start, c.x1, c.x2, c.z1, c.z2)
                          : List.of(start, c.x1, c.x2, c.y1, c.y2);
    }
}
