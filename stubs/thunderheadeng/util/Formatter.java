/* Stand-in for the thunderheadeng utility layer: number formatting. */
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with a number of significant digits, as plain decimals (e.g. "0.25", "12.0")
 * unless they are very large or small.
 */
public class Formatter
{
    private final char d_point;

    public Formatter(Locale locale)
    {
        d_point = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
    }

    public String format(double value, int precision)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        if (value == 0)
            return "0.0";
        BigDecimal bd = new BigDecimal(value).round(new MathContext(Math.max(1, precision))).stripTrailingZeros();
        int exp = bd.precision() - bd.scale() - 1;
        String s;
        if (exp < -5 || exp > 9)
            s = bd.toString();
        else
        {
            s = bd.toPlainString();
            if (bd.scale() <= 0)
                s += ".0";
        }
        return s.replace('.', d_point);
    }
}
