/* Stand-in for the thunderheadeng utility layer: formatting and parsing of numbers and values with units. */
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Formats numbers for display (at most 10 significant digits, no trailing zeros) and parses them back. */
public final class Global
{
    private Global() {}

    public static String format(double d)
    {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        if (d == 0)
            return "0";
        BigDecimal bd = new BigDecimal(d).round(new MathContext(10)).stripTrailingZeros();
        int exp = bd.precision() - bd.scale() - 1;
        return exp < -6 || exp > 12 ? bd.toString() : bd.toPlainString();
    }

    /** The number followed by the unit, e.g. "1.5 m". */
    public static String format(double d, Unit<?> unit)
    {
        String u = unit.toString();
        return u.isEmpty() ? format(d) : format(d) + " " + u;
    }

    public static String format(UnitDouble ud) { return format(ud.getValueNoUnit(), ud.getUnit()); }

    public static double parseDouble(String s) throws ParseException
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            throw new ParseException(String.valueOf(s), 0);
        }
    }

    /** Parses "value" (in the default unit) or "value unit", e.g. "12 ft". */
    public static UnitDouble parseUnitDouble(String s, Unit<?> defUnit) throws ParseException
    {
        String t = s.trim();
        int i = 0;
        while (i < t.length() && "+-.0123456789eE".indexOf(t.charAt(i)) >= 0)
            i++;
        String unitStr = t.substring(i).trim();
        double v = parseDouble(t.substring(0, i));
        if (unitStr.isEmpty())
            return new UnitDouble(v, defUnit);
        try
        {
            return new UnitDouble(v, Unit.valueOf(unitStr));
        }
        catch (IllegalArgumentException e)
        {
            throw new ParseException(s, i);
        }
    }
}
