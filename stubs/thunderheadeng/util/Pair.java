/* Stand-in for the thunderheadeng utility layer: a pair of values. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values; equal when both values are equal. */
public class Pair<A, B> implements Serializable
{
    static final long serialVersionUID = 1L;

    public A v1;
    public B v2;

    public Pair(A v1, B v2)
    {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Pair && Objects.equals(v1, ((Pair<?, ?>) o).v1) && Objects.equals(v2, ((Pair<?, ?>) o).v2);
    }

    @Override
    public int hashCode() { return Objects.hashCode(v1) * 31 + Objects.hashCode(v2); }

    @Override
    public String toString() { return "(" + v1 + ", " + v2 + ")"; }
}
