/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** List helpers. */
public final class Lists
{
    private Lists() {}

    /** A modifiable list of n copies of the value. */
    public static <T> List<T> filled(int n, T val) { return new ArrayList<>(Collections.nCopies(n, val)); }

    public static boolean containsNull(List<?> l)
    {
        for (Object o : l)
            if (o == null)
                return true;
        return false;
    }

    public static boolean containsNonNull(List<?> l)
    {
        for (Object o : l)
            if (o != null)
                return true;
        return false;
    }
}
