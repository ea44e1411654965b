/*
 * A serializable holder for a collection of IPyroObject, a string of unprocessed records and a
 * version number. The shorter constructors default the string to empty and the version to 99.
 * isCurrentVersion reports whether the stored number is 99.
 */
package eltabex.io;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;

public class PyroDataContainer implements Serializable
{
    static final long serialVersionUID = 1;
    
    private final Collection<? extends IPyroObject> d_objects;
    private final String d_unprocessed;
    private final int d_serialVersion;
    
    public PyroDataContainer(final Collection<? extends IPyroObject> objs)
    {
        this(objs,"");
    }
    public PyroDataContainer(final Collection<? extends IPyroObject> objs, final String unprocessed)
    {
        this(objs,unprocessed,99);
    }
    public PyroDataContainer(
        final Collection<? extends IPyroObject> objs, final String unprocessed, final int version)
    {
        // The collection is stored as given, so later changes the caller makes to it show through
        // getObjects.
        d_objects = objs;
        d_unprocessed = unprocessed;
        d_serialVersion = version;
    }
    public Collection<? extends IPyroObject> getObjects()
    {
        return d_objects;
    }
    public String getUnprocessedRecords()
    {
        return d_unprocessed;
    }
    public boolean isCurrentVersion()
    {
        return d_serialVersion == 99;
    }
}
