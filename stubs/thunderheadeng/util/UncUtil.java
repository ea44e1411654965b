/* Stand-in for the thunderheadeng utility layer: network (UNC) paths. */
package thunderheadeng.util;

/**
 * Network path helpers. This stand-in knows no mapped network drives, so a local path is its own
 * network name.
 */
public final class UncUtil
{
    private UncUtil() {}

    private static boolean isUnc(String path) { return path.startsWith("\\\\") || path.startsWith("//"); }

    /** The network (UNC) name of the path; the path itself if it is on no mapped drive. */
    public static String convertToUnc(String path) { return path; }

    /** The local name of a network path; the path itself if no local drive maps it. */
    public static String convertToLocal(String path) { return path; }

    /** True if the path is reachable by other computers, i.e. a network path. */
    public static boolean isShared(String path) { return isUnc(path); }

    /** True if the path is in an administrative share such as \\host\C$. */
    public static boolean isInAdminShare(String path)
    {
        if (!isUnc(path))
            return false;
        String[] parts = path.substring(2).split("[\\\\/]");
        return parts.length > 1 && parts[1].endsWith("$");
    }
}
