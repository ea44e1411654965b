package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Base of the HVAC components: a name, a description (FDS FYI) and the record's fields by FDS
 * name. Fields may hold other records (a duct's nodes, a node's filter), which are its dependencies.
 */
public abstract class HvacComponent extends NamedPyroObject implements IDirectDependent
{
    static final long serialVersionUID = 1L;

    /**
     * Insertion order keeps the fields in the order they were first set.
     */
    private LinkedHashMap<String, Object> d_props = new LinkedHashMap<>();
    private String d_desc = "";

    protected HvacComponent(String name)
    {
        super(name);
    }

    /** The field's value, typed as the caller needs. */
    @SuppressWarnings("unchecked")
    public <T> T getProp(String name)
    {
        return (T) d_props.get(name);
    }

    public void setProp(String name, Object value)
    {
        // The containsKey check makes a first null value on a missing field still get stored and
        // raise an event, since get gives null both for a missing field and for a null value.
        if (d_props.containsKey(name) && Objects.equals(d_props.get(name), value))
            return;
        d_props.put(name, value);
        changedEvt();
    }

    public String getDesc()
    {
        return d_desc;
    }

    public void setDesc(String desc)
    {
        // An equal description raises no change event.
        if (Objects.equals(d_desc, desc))
            return;
        d_desc = desc;
        changedEvt();
    }

    /** Adds the record or records held by a field to the dependencies. */
    protected void addDep(DepList list, String prop)
    {
        // A missing field, or a value that is neither a collection nor a record, adds nothing.
        // Both kinds of record link are weak.
        Object val = getProp(prop);
        if (val instanceof Collection)
            list.add(DLink.WEAK, (Collection<?>) val);
        else if (val instanceof IPyroObject)
            list.add(DLink.WEAK, val);
    }

    @Override
    public Object clone()
    {
        // The map is copied, but its values, lists included, are shared with the clone.
        HvacComponent rv = (HvacComponent) super.clone();
        rv.d_props = new LinkedHashMap<>(d_props);
        return rv;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the exact same class matches; a subclass instance is never equal.
        return o == this || o != null && o.getClass() == getClass() && super.equals(o)
            && d_props.equals(((HvacComponent) o).d_props) && Objects.equals(d_desc, ((HvacComponent) o).d_desc);
    }

    /** Depends on the class only, as the fields and name change while the record sits in hashed sets. */
    @Override
    public int hashCode()
    {
        return getClass().getName().hashCode();
    }

    /** A replacement must be of the same kind as the record it replaces. */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements)
    {
        Util.keepIfNullOr(replacements, dep.getClass());
    }

    /** Replaces dep by repl in every field that holds it (dropping it from lists when repl is null). */
    @Override
    public Task taskReplaceDep(final IPyroObject dep, final IPyroObject repl)
    {
        // Fields are matched to dep by identity, not equals. Lists are rebuilt rather than edited,
        // so the old list stays intact for undo.
        final Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d_props.entrySet())
        {
            Object val = e.getValue();
            // A single-record field gets repl as it is, even when repl is null.
            if (val == dep)
                changed.put(e.getKey(), repl);
            else if (val instanceof List && ((List<?>) val).contains(dep))
            {
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) val)
                    if (o != dep)
                        list.add(o);
                    else if (repl != null)
                        list.add(repl);
                changed.put(e.getKey(), list);
            }
        }
        // No field refers to dep, so there is nothing to undo.
        if (changed.isEmpty())
            return EmptyTask.INSTANCE;
        return new AUndoableTask()
        {
            // Filled by run, so undo restores the values from the latest run.
            private final Map<String, Object> d_old = new LinkedHashMap<>();

            public void run()
            {
                pauseUpdates();
                for (Map.Entry<String, Object> e : changed.entrySet())
                {
                    // The old value must be read before setProp overwrites it.
                    d_old.put(e.getKey(), getProp(e.getKey()));
                    setProp(e.getKey(), e.getValue());
                }
                resumeUpdates();
            }

            public void undo()
            {
                pauseUpdates();
                for (Map.Entry<String, Object> e : d_old.entrySet())
                    setProp(e.getKey(), e.getValue());
                resumeUpdates();
            }
        };
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Changes inside a referenced record need no change to the fields.
        return EmptyTask.INSTANCE;
    }
}
