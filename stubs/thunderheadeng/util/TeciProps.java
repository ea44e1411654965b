/* Stand-in for the thunderheadeng utility layer: property files with typed values. */
package thunderheadeng.util;

import java.text.ParseException;
import java.util.Properties;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Properties (saved as text or XML) read and written through typed keys; a missing or unreadable
 * value gives the key's default.
 */
public class TeciProps extends Properties
{
    static final long serialVersionUID = 1L;

    /** Stores the value as text. */
    public void set(String key, Object value) { setProperty(key, String.valueOf(value)); }

    public <T> void set(TypedProp<T> prop, T value)
    {
        if (value == null)
            remove(prop.key);
        else if (value instanceof UnitDouble)
            setProperty(prop.key, ((UnitDouble) value).getValueNoUnit() + " " + ((UnitDouble) value).getUnit());
        else
            setProperty(prop.key, value.toString());
    }

    public void remove(TypedProp<?> prop) { remove(prop.key); }

    /** The value, or null if there is none. */
    public String getString(String key) { return getProperty(key); }

    public String getString(String key, String def) { return getProperty(key, def); }

    public String getString(TypedProp<String> prop) { return getString(prop.key, prop.defVal); }

    public int getInt(String key, int def)
    {
        try
        {
            return Integer.parseInt(getProperty(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public int getInt(TypedProp<Integer> prop) { return getInt(prop.key, prop.defVal == null ? 0 : prop.defVal); }

    public double getDouble(String key, double def)
    {
        try
        {
            return Double.parseDouble(getProperty(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public double getDouble(TypedProp<Double> prop) { return getDouble(prop.key, prop.defVal == null ? 0 : prop.defVal); }

    public float getFloat(TypedProp<Float> prop) { return (float) getDouble(prop.key, prop.defVal == null ? 0 : prop.defVal); }

    public boolean getBoolean(TypedProp<Boolean> prop)
    {
        String v = getProperty(prop.key);
        return v == null ? prop.defVal != null && prop.defVal : Boolean.parseBoolean(v.trim());
    }

    /** The value, e.g. "1.5 m"; a bare number takes the unit of the default. */
    public UnitDouble getUnitDouble(TypedProp<UnitDouble> prop)
    {
        String v = getProperty(prop.key);
        if (v == null)
            return prop.defVal;
        try
        {
            return Global.parseUnitDouble(v, prop.defVal != null ? prop.defVal.getUnit() : Unit.ONE);
        }
        catch (ParseException e)
        {
            return prop.defVal;
        }
    }
}
