/*
 * An ObjectOutputStream that writes a fixed header as soon as it is built and carries a property
 * set through serialization. The header is the format code shared with EltaBexObjectInputStream,
 * then an int, then a string object. Each IPropertySet method forwards to the private PropertySet.
 */
package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class EltaBexObjectOutputStream extends ObjectOutputStream implements IPropertySet
{
    private final PropertySet d_props;
    
    public EltaBexObjectOutputStream(final OutputStream backingStream)
        throws IOException
    {
        super(backingStream);
        d_props = new PropertySet();
        
        // write header
        write(EltaBexObjectInputStream.FORMAT_CODE);
        writeInt(15);
        writeObject("2017.1.0209");
    }
    public <T> boolean isDefined(final Prop<T> prop)
    {
        return d_props.isDefined(prop);
    }
    @Override
    public <T> void set(final Prop<T> prop, final T val)
    {
        d_props.set(prop,val);
    }
    @Override
    public <T> void remove(final Prop<T> prop)
    {
        d_props.remove(prop);
    }
    @Override
    public <T> T get(final Prop<T> prop)
    {
        return d_props.get(prop);
    }
}
