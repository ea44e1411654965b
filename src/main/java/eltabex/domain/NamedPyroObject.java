package eltabex.domain;

import eltabex.PyroMod;
import java.util.Objects;

/**
 * Base class for objects which can be named.
 */
public class NamedPyroObject extends AWriteablePyroObject implements INamed
{
    static final long serialVersionUID = 1L;
    private String d_name;

    public NamedPyroObject() {
        this( null );
    }
    
    public NamedPyroObject(String name) {
        this(name,false);
    }

    public NamedPyroObject(String name,boolean writeable) {
        super(writeable);
        d_name = name;
    }

    @Override
    public boolean equals( Object v ) {
        // A null name on this object is equal only to another null name.
        return v instanceof NamedPyroObject && Objects.equals( d_name, ((NamedPyroObject)v).getName() ) && super.equals( v );
    }

    @Override
    public boolean isEquiv( Object v ) {
        // Same test as equals, so equivalence here also requires equal names and an equal
        // superclass state.
        return v instanceof NamedPyroObject && Objects.equals( d_name, ((NamedPyroObject)v).getName() ) && super.equals( v );
    }


    @Override
    public String getName() {
        return d_name;
    }

    /**
     * Change this object's name.  This updates the registered name with the domain's names
     * and broadcasts a changedEvt, if the name is changed.
     *
     * @param name the new name to assign
     */
    @Override
    public void setName( String name ) {
        // The new name must be non-null. Setting the same name is a no-op and broadcasts no event.
        if( !name.equals( d_name ) ) {
            // The registry is updated before d_name changes, so it still sees the old name as the
            // key to replace.
            if( getDomain() != null ) {
                ((PyroMod)getDomain()).getNames( this ).updateRegisteredName( d_name, name );
            }
            d_name = name;
            changedEvt();
        }
    }
    
    @Override
    public String toString() {
        // For example, an instance named "Vent1" prints as "[NamedPyroObject] Vent1".
        return String.format( "[%s] %s", getClass().getSimpleName(), getName() );
    }
}
