/* Stand-in for the thunderheadeng utility layer: iterators. */
package thunderheadeng.util;

import java.util.Iterator;
import java.util.function.Function;

/** An iterator that hands out a function of each member of another iterator. */
public class MappedIterator<A, B> implements Iterator<B>
{
    private final Iterator<? extends A> d_it;
    private final Function<? super A, ? extends B> d_map;

    public MappedIterator(Iterator<? extends A> it, Function<? super A, ? extends B> map)
    {
        d_it = it;
        d_map = map;
    }

    @Override public boolean hasNext() { return d_it.hasNext(); }
    @Override public B next() { return d_map.apply(d_it.next()); }
    @Override public void remove() { d_it.remove(); }
}
