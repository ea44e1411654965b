/* Stand-in for the thunderheadeng utility layer: unique names. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The name generators of a model, one per kind of object. A class without its own generator uses
 * that of its nearest registered superclass or interface.
 */
public class NamesDB implements Serializable
{
    static final long serialVersionUID = 1L;

    private Map<Class<?>, NameGenerator> d_gens = new LinkedHashMap<>();

    /** Makes the names of a list of objects, given the generator of their kind. */
    public interface INameGen<T>
    {
        List<String> generate(NameGenerator nameG, List<T> items);
    }

    public void registerType(Class<?> cls, NameGenerator gen) { d_gens.put(cls, gen); }

    /** The generator of the class; a new one, named after the class, if none applies. */
    public NameGenerator getNames(Class<?> cls)
    {
        NameGenerator gen = theUtil.findObjectForClass(d_gens, cls);
        if (gen == null)
            d_gens.put(cls, gen = new NameGenerator(cls.getSimpleName()));
        return gen;
    }

    /** The generator of the object's class. */
    public NameGenerator getNames(Object obj) { return getNames(obj.getClass()); }

    /** Names for the items, made by gen with the generator of the first item's class. */
    public <T> List<String> generateNames(Collection<T> items, INameGen<T> gen)
    {
        if (items.isEmpty())
            return new ArrayList<>();
        List<T> list = new ArrayList<>(items);
        return gen.generate(getNames(list.get(0)), list);
    }

    /** A copy; deep copies the generators too (a generator shared by classes stays shared). */
    public NamesDB clone(boolean deep)
    {
        NamesDB c = new NamesDB();
        Map<NameGenerator, NameGenerator> copies = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, NameGenerator> e : d_gens.entrySet())
            c.d_gens.put(e.getKey(), deep ? copies.computeIfAbsent(e.getValue(), NameGenerator::clone) : e.getValue());
        return c;
    }
}
