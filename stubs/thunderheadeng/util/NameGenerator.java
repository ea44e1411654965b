/* Stand-in for the thunderheadeng utility layer: unique names. */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Keeps the names in use for one kind of object and makes new ones: the base name followed by a
 * number of at least the given digits, e.g. "Mesh01". The names in use are not saved; the objects
 * register them again when they join a model.
 */
public class NameGenerator implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private final String d_base;
    private final int d_digits;
    private final boolean d_allowDuplicates;
    private transient Map<String, Integer> d_registered = new HashMap<>();

    public NameGenerator(String base)
    {
        this(base, 2, false);
    }

    /**
     * @param digits          the least number of digits of generated numbers
     * @param allowDuplicates whether objects may share a name
     */
    public NameGenerator(String base, int digits, boolean allowDuplicates)
    {
        d_base = base;
        d_digits = digits;
        d_allowDuplicates = allowDuplicates;
    }

    public boolean getAllowsDuplicates() { return d_allowDuplicates; }

    public boolean isRegistered(String name) { return d_registered.containsKey(name); }

    /** Marks the name as in use (once more). */
    public void registerName(String name) { d_registered.merge(name, 1, Integer::sum); }

    public void registerNames(Collection<String> names)
    {
        for (String n : names)
            registerName(n);
    }

    /** Marks one use of the name as ended. */
    public void unregisterName(String name) { d_registered.computeIfPresent(name, (k, n) -> n > 1 ? n - 1 : null); }

    public void updateRegisteredName(String oldName, String newName)
    {
        unregisterName(oldName);
        registerName(newName);
    }

    /** A name made from the base that is not in use. */
    public String generateName() { return numbered(d_base, 1, n -> !isRegistered(n)); }

    /** The name itself if it may be used, else a numbered variant that is not in use. */
    public String generateValidName(String name)
    {
        if (d_allowDuplicates || !isRegistered(name))
            return name;
        return numbered(name, 1, n -> !isRegistered(n));
    }

    /**
     * Names for count objects, built from the base: the base itself for one object if it is free,
     * else numbered variants. A name is free if isTaken rejects it and every filter accepts it;
     * the names given are all different.
     */
    @SafeVarargs
    public final List<String> generateValidNames(int count, String base, Predicate<String> isTaken, Predicate<String>... filters)
    {
        Set<String> given = new HashSet<>();
        Predicate<String> free = n -> {
            if (isTaken.test(n) || given.contains(n))
                return false;
            for (Predicate<String> f : filters)
                if (!f.test(n))
                    return false;
            return true;
        };
        List<String> rv = new ArrayList<>(count);
        if (count == 1 && free.test(base))
            rv.add(base);
        for (int i = 1; rv.size() < count; i++)
        {
            String n = numbered(base, i, free);
            given.add(n);
            rv.add(n);
        }
        return rv;
    }

    /** The first free name root + number, counting up from the number at the end of name (or from start). */
    private String numbered(String name, int start, Predicate<String> free)
    {
        int end = name.length();
        while (end > 0 && Character.isDigit(name.charAt(end - 1)))
            end--;
        String root = name.substring(0, end);
        int i = start;
        if (end < name.length() && name.length() - end < 9)
            i = Math.max(start, Integer.parseInt(name.substring(end)) + 1);
        String fmt = "%s%0" + Math.max(1, d_digits) + "d";
        while (!free.test(String.format(fmt, root, i)))
            i++;
        return String.format(fmt, root, i);
    }

    @Override
    public NameGenerator clone()
    {
        try
        {
            NameGenerator c = (NameGenerator) super.clone();
            c.d_registered = new HashMap<>(d_registered);
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        d_registered = new HashMap<>();
    }
}
