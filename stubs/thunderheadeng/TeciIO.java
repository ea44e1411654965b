/* Stand-in for the thunderheadeng root layer: reading objects that older framework versions wrote. */
package thunderheadeng;

import java.io.ObjectStreamClass;

/**
 * Resolves, for an object stream written by a given framework version, the classes whose older
 * forms live on under thunderheadeng.legacy.
 */
public final class TeciIO
{
    private final int d_version;

    /** @param version the framework version that wrote the stream */
    public TeciIO(int version)
    {
        d_version = version;
    }

    /** The class to read the stream's class as, or null to resolve it as usual. */
    public Class<?> resolveClass(ObjectStreamClass desc)
    {
        if (d_version < 2 && desc.getName().equals("thunderheadeng.util.LinkedIdentityHashMap"))
            return thunderheadeng.legacy.v1.util.LinkedIdentityHashMap.class;
        return null;
    }
}
