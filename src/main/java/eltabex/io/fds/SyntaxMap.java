/*
 * Records syntax categories keyed by index in insertion order, together with a running current
 * index. put stores at an absolute index and putSmart at an offset from the current one.
 * mergeSyntaxToRoot appends a sub-map's entries shifted by the current index, so a sub-map built
 * with relative indices is absorbed into the root.
 */
package eltabex.io.fds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * Passes a map of syntax symbols by index along the parsing call stack.
 *
 */
public class SyntaxMap {

    private Map<Integer, String> d_map = new LinkedHashMap<>();
    private int d_currIx = 0;

    public static final String SYMBOL_KEYWORD = "SYMBOL_KEYWORD";
    public static final String SYMBOL_SPECIAL = "SYMBOL_SPECIAL";
    public static final String SYMBOL_REFERENCE = "SYMBOL_REFERENCE";
    public static final String SYMBOL_VALUE = "SYMBOL_VALUE";

    public static final String SYMBOL_COMMENT = "SYMBOL_COMMENT";
    public static final String SYMBOL_EMPTY = "SYMBOL_EMPTY";

    public void put( int startIx, String value ) {
        d_map.put( startIx, value );
        // Example: put(0, ...) leaves the index at 0, while put(5, ...) moves it to 6.
        d_currIx = startIx == 0 ? startIx : startIx + 1;
    }

    public void putSmart( int offsetIx, String value ) {
        d_currIx += offsetIx;
        d_map.put( d_currIx, value );
    }

    public int getCurrIx() {
        return d_currIx;
    }

    public Map<Integer, String> getMap() {
        // Returns a copy, so callers cannot change the internal map.
        return new LinkedHashMap<>( d_map );
    }

    /**
     * Example: with current index 10 and sub entries at 0 and 4, the entries land at 10 and 14 and
     * the index becomes 14, the shifted key of the sub-map's last-inserted entry. An empty sub-map
     * leaves the index unchanged.
     */
    public void mergeSyntaxToRoot( SyntaxMap sub ) {

        Map<Integer, String> map = sub.getMap();
        int max = Integer.MAX_VALUE;
        for ( Map.Entry<Integer, String> e : map.entrySet() ) {
            max = e.getKey() + d_currIx; // Translate the relative index
            d_map.put( max, e.getValue() );
        }
        if ( max != Integer.MAX_VALUE ) {
            d_currIx = max; // Move to the last index
        }
    }

    public void clearSyntax() {
        d_map.clear();
        d_currIx = 0; // always root
    }
}
