/* Stand-in for the thunderheadeng utility layer: equality strategies. */
package thunderheadeng.util;

import java.util.Objects;

/** The equality strategy of Java: equals and hashCode. */
public final class JavaHasher<T>
{
    public static final JavaHasher<Object> INSTANCE = new JavaHasher<>();

    private JavaHasher() {}

    public boolean equal(T a, T b) { return Objects.equals(a, b); }

    public int hash(T a) { return Objects.hashCode(a); }
}
