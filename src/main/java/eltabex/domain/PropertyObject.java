/*
 * Named model object that keeps its data in a PropertySet keyed by typed Prop keys. Changes made
 * through set and remove fire change events. Equality and cloning both take the property set into
 * account.
 */
package eltabex.domain;

import java.util.Objects;

import eltabex.PyroMod;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Base class of PyroModel entities that use properties to
 * manage data.
 */
public class PropertyObject extends NamedPyroObject
{
    static final long serialVersionUID = 1L;

    /**
     * Key 0 with default true; the raw constructor call is the reason for the unchecked
     * suppression.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final IPropertySet.Prop<Boolean> PROP_VISIBLE =
        new IPropertySet.Prop( 0, true );

    protected static final int NEXT_KEY = 5000;

    private PropertySet d_props;

    public PropertyObject( String name ) {
        super( name );
        d_props = new PropertySet();
    }
    
    protected PropertySet getProps() {
        return d_props;
    }
    
    @Override
    public boolean equals( Object o )
    {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof PropertyObject) ) {
            return false;
        }
        PropertyObject other = ((PropertyObject)o);

        return super.equals(o) && other.d_props.equals( d_props );
    }
    
    @Override
    public PropertyObject clone() {
        // After the super clone, d_props is replaced with d_props.clone(), so the copy does not
        // keep the original's set instance.
        PropertyObject rval = (PropertyObject)super.clone();
        rval.d_props = d_props.clone();
        return rval;
    }

    @SuppressWarnings("unchecked")
    public <T> T set( IPropertySet.Prop<T> key, T value ) {
        T old = (T)d_props.get( key );
        // This is a no-op only when the key is already defined and the value is equal; setting an
        // undefined key always stores it and fires an event.
        if( d_props.isDefined( key ) && Objects.equals( old, value ) ) {
            return old;
        } else {
            d_props.set( key, value );
            // The key is compared by identity, so visibility changes raise EVT_VISIBILITY_CHANGED,
            // and any other key is passed as the event itself.
            if( key == PROP_VISIBLE ) {
                changedEvt( PyroMod.EVT_VISIBILITY_CHANGED );
            } else {
                changedEvt( key );
            }
            return old;
        }
    }


    @SuppressWarnings("unchecked")
    public <T> T get( IPropertySet.Prop<T> key ) {
        return (T)d_props.get( key );
    }

    @SuppressWarnings("unchecked")
    public <T> T remove( IPropertySet.Prop<T> key ) {
        T rval = (T)d_props.get( key );
        d_props.remove( key );
        // An event fires even when the key was not defined beforehand.
        changedEvt( key );
        return rval;
    }

    public <T> boolean isDefined( IPropertySet.Prop<T> key ) {
        return d_props.isDefined( key );
    }
}
