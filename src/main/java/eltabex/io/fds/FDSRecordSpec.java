/*
 * Describes the typed fields of one kind of text record, written as NAME=value, and converts each
 * field between input text and stored values. Scalar fields parse and range-check single values.
 * ListFld and ArrayFld hold one-dimensional or fixed multi-dimensional values that are set one
 * element at a time through subscripts counted from an index offset, and rendered as one or more
 * subscripted assignments. Every render step writes text and, in the same order, passes the length
 * of that text and a symbol category to a SyntaxMap. FDSRecordSpec keeps a record type name and
 * its fields keyed by field name.
 */
package eltabex.io.fds;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.io.StringPrintWriter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.theUtil;

/**
 * One record type: its name plus the map of field definitions used to check defaults and to render
 * single fields as key/value pairs.
 */
public class FDSRecordSpec
{
    /**
     * Base of all field kinds. set takes subscripts in file numbering, parses the text and returns
     * the value to store, which may be a new object when the one passed in was null, so callers
     * must keep the return value.
     */
    public static abstract class Field<T>
    {
        public final String name;
        public final T initialValue;
        public final Class<? super T> clazz;

        public Field(String name, T initialValue, Class<? super T> clazz)
        {
            this.name = name;
            this.initialValue = initialValue;
            this.clazz = clazz;
        }

        /**
         * Clones the default so that each caller gets its own copy to mutate through set; a null
         * default stays null.
         */
        public T newInitialValue()
        {
            return (initialValue != null) ? cloneValue(initialValue) : null;
        }

        public abstract T cloneValue(T value);

        /**
         * Convenience form for callers that need only the text; the spans go to a throwaway map.
         */
        public String render(FDSRenderProps renderProps, T val)
        {
            return render(renderProps, val, new SyntaxMap());
        }

        public abstract String render(FDSRenderProps renderProps, T val, SyntaxMap syntaxMap);
        public abstract int[] getDimensions();
        public abstract int[] getIndexOffsets();
        public abstract T set(T value, int[] indices, String val) throws ParseException;
    }

    /**
     * Scalar field: it reports one dimension of size 1, and set ignores the subscripts.
     */
    public static abstract class SingleField<T> extends Field<T>
    {
        public SingleField(String name, T newInitialValue, Class<T> clazz) { super(name, newInitialValue, clazz); }

        protected abstract T parse(String val) throws ParseException;
        protected abstract String renderVal(FDSRenderProps renderProps, T val, SyntaxMap syntaxMap);

        /**
         * A null text keeps the current value instead of clearing it.
         */
        @Override public T set(T value, int[] indices, String val) throws ParseException
        {
            return (val != null) ? parse(val) : value;
        }

        @Override public int[] getDimensions() { return new int[] {1}; }
        @Override public int[] getIndexOffsets() { return new int[] {1}; }

        /**
         * The two putSmart calls cover the name and the '=' and must run before renderVal adds its
         * span, so that span order matches text order.
         */
        @Override
        public String render(FDSRenderProps renderProps, T val, SyntaxMap syntaxMap)
        {
            syntaxMap.putSmart(name.length(), "SYMBOL_KEYWORD");
            syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
            return name + "=" + renderVal(renderProps, val, syntaxMap);
        }
    }

    public static class StringFld extends SingleField<String>
    {
        public StringFld(String name, String initialValue) { super(name, initialValue, String.class); }

        /**
         * Strips one pair of matching quotes and undoes doubled inner quotes, e.g. 'it''s' gives
         * it's and "" gives an empty string; mismatched ends such as 'abc" and text shorter than 2
         * characters are returned unchanged.
         */
        @Override protected String parse(String s)
        {
            String parsed = s;

            if (s.length() >= 2) // length >= 2
            {
                // If input val is single or double-quoted, strip those characters out.
                String quote = null;
                int last = s.length()-1;
                if (s.charAt(0) == '"' && s.charAt(last) == '"') quote = "\"";
                else if (s.charAt(0) == '\'' && s.charAt(last) == '\'') quote = "'";

                if (quote != null)
                {
                    if (s.length() == 2) parsed = "";
                    else parsed = s.substring(1,last).replace(quote + "" + quote, quote);
                }
            }

            return parsed;
        }

        @Override public String cloneValue(String value) { return value; }

        @Override
        public String renderVal(FDSRenderProps renderProps, String val, SyntaxMap syntaxMap)
        {
            // Always writes single quotes and doubles any inner one, so it's becomes 'it''s',
            // which parse turns back into it's.
            String rendered = "'" + val.replace("'", "''") + "'";
            syntaxMap.putSmart(rendered.length(), "SYMBOL_REFERENCE");
            return rendered;
        }
    }

    public static class BooleanFld extends SingleField<Boolean>
    {
        public BooleanFld(String name, Boolean initialValue) { super(name, initialValue, Boolean.class); }

        /**
         * Only the leading characters count, case-insensitively: ".true.", "T", "tx" and ".F." all
         * parse, while "yes" or an empty string throws a ParseException at offset 0.
         */
        @Override protected Boolean parse(String s) throws ParseException
        {
            String upper = s.toUpperCase();

            if (upper.startsWith(".T") || upper.startsWith("T"))
            {
                return true;
            }
            else if (upper.startsWith(".F") || upper.startsWith("F"))
            {
                return false;
            }
            else
            {
                throw new ParseException(Intl.intl("Unrecognized logical value specified."), 0);
            }
        }

        @Override public Boolean cloneValue(Boolean value) { return value; }

        @Override
        public String renderVal(FDSRenderProps renderProps, Boolean val, SyntaxMap syntaxMap)
        {
            // Renders logicals in the dotted Fortran style, which parse accepts back.
            String rendered = val ? ".TRUE." : ".FALSE.";
            syntaxMap.putSmart(rendered.length(), "SYMBOL_REFERENCE");
            return rendered;
        }
    }

    /**
     * Numeric scalar whose parse first converts the text and then checks it against range; an
     * out-of-range value throws a ParseException naming the field and the allowed range.
     */
    public static abstract class NumericField<T> extends SingleField<T>
    {
        public final ValueRange<T> range;
        public NumericField(String name, T initialValue, ValueRange<T> range, Class<T> clazz)
        {
            super(name, initialValue, clazz);
            this.range = range;
        }

        protected abstract T parseUnchecked(String s) throws ParseException;
        @Override protected T parse(String s) throws ParseException
        {
            T parsed = parseUnchecked(s);
            if (!range.checkValue(parsed)) throw new ParseException(String.format(Intl.intl("Invalid value for %1$s: %2$s"), name, range.describeRange()), 0);
            return parsed;
        }

        /**
         * Returns the same instance rather than a copy.
         */
        @Override public T cloneValue(T value) { return value; }
    }

    public static class IntFld extends NumericField<Integer>
    {
        public IntFld(String name, Integer initialValue) { this(name, initialValue, IntVR.UNBOUNDED); }
        public IntFld(String name, Integer initialValue, ValueRange<Integer> range) { super(name, initialValue, range, Integer.class); }

        /**
         * The text is read as a double, so "3.0" and "1e2" are accepted, and intValue truncates
         * toward zero: "2.7" gives 2 with a warning, "3.0" gives 3 silently. Non-numeric text
         * makes Double.parseDouble throw NumberFormatException, which is not a ParseException.
         */
        @Override public Integer parseUnchecked(String s)
        {
            Double parsed = Double.parseDouble(s);
            Integer converted = parsed.intValue();

            // Check if values converted back from double & integer match.  If not, converted from double to integer with
            // some loss - show notification.
            if (parsed.compareTo(converted.doubleValue()) != 0)
            {
                // The dialog is modal with no parent, so parsing stops until the user dismisses
                // it.
                JOptionPane.showMessageDialog(null, String.format(Intl.intl("Floating-point value (%s) converted to integer (%s).\n"), parsed, converted), Intl.intl("Import Warning"), JOptionPane.WARNING_MESSAGE);
            }

            return converted;
        }

        @Override public String renderVal(FDSRenderProps renderProps, Integer val, SyntaxMap syntaxMap)
        {
            String rendered = val.toString();
            syntaxMap.putSmart(rendered.length(), "SYMBOL_VALUE");
            return rendered;
        }
    }

    public static class DoubleFld extends NumericField<Double>
    {
        public DoubleFld(String name, Double initialValue) { this(name, initialValue, DoubleVR.UNBOUNDED); }
        public DoubleFld(String name, Double initialValue, ValueRange<Double> range) { super(name, initialValue, range, Double.class); }

        @Override public Double parseUnchecked(String s) { return Double.parseDouble(s); }

        @Override
        public String renderVal(FDSRenderProps renderProps, Double val, SyntaxMap syntaxMap)
        {
            // Number formatting is left to the render properties, so every double field shares one
            // output format.
            String rendered = renderProps.renderDouble(val);
            syntaxMap.putSmart(rendered.length(), "SYMBOL_VALUE");
            return rendered;
        }
    }

    /**
     * Colour component field with no name, default 0 and range 0 to 255 as given to
     * DoubleVR.between.
     */
    public static class RgbFld extends DoubleFld
    {
        public RgbFld()
        {
            super(null, 0.0, DoubleVR.between(0.0, 255.0, true, true));
        }

        @Override
        public String renderVal(FDSRenderProps renderProps, Double val, SyntaxMap syntaxMap)
        {
            // Truncates rather than rounds: 127.9 renders as "127".
            String rendered = Integer.toString(val.intValue());
            syntaxMap.putSmart(rendered.length(), "SYMBOL_VALUE");
            return rendered;
        }
    }

    /**
     * Numeric field whose values carry a unit: the plain double range is turned into a unit range,
     * parsed numbers are tagged with this unit, and rendering converts the stored value back into
     * this unit.
     */
    public static class UnitDoubleFld extends NumericField<UnitDouble>
    {
        public final Unit unit;
        public UnitDoubleFld(String name, Double val, Unit unit) { this(name, val, DoubleVR.UNBOUNDED, unit); }
        public UnitDoubleFld(String name, Double val, DoubleVR range, Unit unit)
        {
            super(name, (val != null) ? new UnitDouble(val, unit) : null, UnitDoubleVR.from(range, unit), UnitDouble.class);
            this.unit = unit;
        }

        @Override public UnitDouble parseUnchecked(String s) throws ParseException { return new UnitDouble(Double.parseDouble(s), unit); }

        @Override
        public String renderVal(FDSRenderProps renderProps, UnitDouble val, SyntaxMap syntaxMap)
        {
            String rendered = renderProps.renderDouble(val.getValue(unit));
            syntaxMap.putSmart(rendered.length(), "SYMBOL_VALUE");
            return rendered;
        }
    }

    /**
     * One-dimensional field of unbounded length; a null element is an unset slot. With the default
     * offset of 1, file subscript 1 maps to list position 0.
     */
    public static class ListFld<T> extends Field<List<T>>
    {
        public final SingleField<T> elementChecker;
        private int d_ixOffset;
        private boolean d_renderAsArray;

        public ListFld(String name, List<T> initialValue, SingleField<T> elementChecker)
        {
            super(name, initialValue, List.class);
            this.elementChecker = elementChecker;
            d_ixOffset = 1;
            d_renderAsArray = false;
        }

        public void setIndexOffset(int offset) { d_ixOffset = offset; }

        /**
         * Copies each element through the element field and keeps null slots, so later set calls
         * on the clone leave the source list alone.
         */
        @Override public List<T> cloneValue(List<T> list)
        {
            List<T> clone = new ArrayList<T>(list.size());
            for (T val : list) clone.add((val != null) ? elementChecker.cloneValue(val) : null);
            return clone;
        }

        /**
         * Writes one assignment covering the first through last set positions. With offset 1,
         * [null,5,7] gives NAME(2:3)=5,7, [5,null,7] gives NAME=5,,7 because a range starting at
         * position 0 drops the subscript, and an all-null list gives an empty string.
         */
        public String renderStandard(FDSRenderProps renderProps, List<T> val, SyntaxMap syntaxMap)
        {
            // Get range of indices with non-null values.
            int[] valRange = getArrayValRange(val);

            if (valRange == null) return "";
            StringPrintWriter pw = new StringPrintWriter();

            syntaxMap.putSmart(name.length(), "SYMBOL_KEYWORD");
            pw.write(name);
            if (valRange[0] != 0)
            {
                // If range doesn't start from zero, add indices to output.
                String start = Integer.toString(offsetIx(valRange[0]));
                syntaxMap.putSmart(1, "SYMBOL_KEYWORD"); syntaxMap.putSmart(start.length(), "SYMBOL_VALUE");
                pw.write("(" + start);
                if (valRange[1] != valRange[0])
                {
                    String end = Integer.toString(offsetIx(valRange[1]));
                    syntaxMap.putSmart(1, "SYMBOL_SPECIAL"); syntaxMap.putSmart(end.length(), "SYMBOL_VALUE");
                    pw.write(":" + offsetIx(valRange[1]));
                }
                syntaxMap.putSmart(1, "SYMBOL_KEYWORD");
                pw.write(")");
            }
            syntaxMap.putSmart(1, "SYMBOL_SPECIAL"); pw.write("=");

            printArrayVals(pw, renderProps, val, valRange, elementChecker, syntaxMap);
            return pw.toString();
        }

        /**
         * Writes each non-null element on its own indented line as NAME(i)=v, counting from 1,
         * with a comma after every element but the last set one: [a,null,b] gives two lines,
         * NAME(1)=a, and NAME(3)=b.
         */
        public String renderArray(FDSRenderProps renderProps, List<T> val, SyntaxMap syntaxMap)
        {
            try (StringPrintWriter pw = new StringPrintWriter())
            {
                int[] valRange = getArrayValRange(val);
                for (int i = 0; i < val.size(); i++)
                {
                    if (val.get(i) == null) continue;
                    String ix = Integer.toString(i+1);

                    // The first span of length name+4 covers the newline, the two spaces, the name
                    // and the '('.
                    syntaxMap.putSmart(name.length()+4, "SYMBOL_KEYWORD"); syntaxMap.putSmart(ix.length(), "SYMBOL_VALUE"); syntaxMap.putSmart(1, "SYMBOL_KEYWORD"); syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                    pw.print("\n  " + name + '(' + ix + ")=");

                    pw.print(elementChecker.renderVal(renderProps, val.get(i), syntaxMap));

                    // valRange[1] is the last non-null position, so no comma follows the final
                    // element.
                    if (i != valRange[1])
                    {
                        syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                        pw.print(',');
                    }
                }

                return pw.toString();
            }
        }

        /**
         * An empty list renders as nothing; otherwise the array flag picks between one combined
         * assignment and one line per element.
         */
        @Override public String render(FDSRenderProps renderProps, List<T> val, SyntaxMap syntaxMap)
        {
            if (val.isEmpty()) return "";

            if (!d_renderAsArray) return renderStandard(renderProps, val, syntaxMap);
            else return renderArray(renderProps, val, syntaxMap);
        }

        private int offsetIx(int ix) { return ix + d_ixOffset; }
        private int unoffsetIx(int offs) { return offs - d_ixOffset; }

        @Override public int[] getDimensions() { return new int[] { Integer.MAX_VALUE-1 }; }
        @Override public int[] getIndexOffsets() { return new int[] { d_ixOffset }; }

        /**
         * The text is parsed before anything changes, so a ParseException leaves the value
         * untouched. A null text clears the slot. Subscripts below the offset are ignored, and the
         * list grows with null slots as needed: with offset 1, subscript 4 on an empty list adds
         * four nulls and sets position 3.
         */
        @Override public List<T> set(List<T> value, int[] indices, String val) throws ParseException
        {
            assert indices.length == 1;
            T elementVal = (val != null) ? elementChecker.parse(val) : null;
            if (value == null) value = new ArrayList<>();

            int ixAdj = unoffsetIx(indices[0]);
            if (ixAdj < 0) return value;

            // Make sure element exists
            for (int i = value.size(); i <= ixAdj; i++) value.add(null);
            value.set(ixAdj, elementVal);

            return value;
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        public ListFld<T> setRenderAsArray(boolean arrayFormat)
        {
            d_renderAsArray = arrayFormat;
            return this;
        }

        public boolean isRenderedAsArray() { return d_renderAsArray; }
    }

    /**
     * Fixed-size field of one or more dimensions, each with its own index offset, default 1.
     */
    public static class ArrayFld<T> extends Field<FDSArray<T>>
    {
        public final SingleField<T> elementChecker;
        public final int[] dimensions;
        private int[] d_ixOffsets;
        private boolean d_allowFrontPackedRendering;

        /**
         * Takes its dimensions from the initial value, which must therefore be non-null.
         */
        public ArrayFld(String name, FDSArray<T> initialValue, SingleField<T> elementChecker)
        {
            super(name, initialValue, FDSArray.class);
            this.elementChecker = elementChecker;

            assert initialValue != null;
            dimensions = initialValue.getDimensions();

            d_ixOffsets = new int[dimensions.length];
            Arrays.fill(d_ixOffsets, 1);
            d_allowFrontPackedRendering = false;
        }

        /**
         * Has no default, so newInitialValue returns null and the first set creates an array of
         * these dimensions. It keeps the passed array itself.
         */
        public ArrayFld(String name, SingleField<T> elementChecker, int... dimensions)
        {
            super(name, null, FDSArray.class);
            this.elementChecker = elementChecker;
            this.dimensions = dimensions;

            d_ixOffsets = new int[dimensions.length];
            Arrays.fill(d_ixOffsets, 1);
            d_allowFrontPackedRendering = false;
        }

        public ArrayFld<T> setRenderPacked(boolean allow)
        {
            d_allowFrontPackedRendering = allow;
            return this;
        }

        /**
         * Needs one offset per dimension and keeps the passed array itself.
         */
        public void setIndexOffsets(int... offsets)
        {
            assert offsets.length == d_ixOffsets.length;
            d_ixOffsets = offsets;
        }

        /**
         * Walks the top level of the base array by reflection and copies only non-null elements,
         * so unset slots stay unset in the clone.
         */
        @Override public FDSArray<T> cloneValue(FDSArray<T> array)
        {
            FDSArray<T> clone = new FDSArray<>(array.getDimensions());

            Object srcData = array.getBaseArray();
            Object destData = clone.getBaseArray();

            for (int i = 0; i < Array.getLength(srcData); i++)
            {
                Object orig = Array.get(srcData, i);
                if (orig != null) Array.set(destData, i, elementChecker.cloneValue((T) orig));
            }

            return clone;
        }

        /**
         * An empty array renders as nothing. Packed rendering is used only when it has been
         * enabled and the array reports itself front-packed; otherwise the recursive renderer
         * starts at dimension 0 with a zeroed subscript buffer and a record count of 0.
         */
        @Override public String render(FDSRenderProps renderProps, FDSArray<T> array, SyntaxMap syntaxMap)
        {
            if (array.isEmpty()) return "";

            if (d_allowFrontPackedRendering && array.isFrontPacked()) return renderFrontPacked(renderProps, array.getFrontPackedValsAsList(), syntaxMap);
            else
            {
                StringPrintWriter pw = new StringPrintWriter();
                render(pw, renderProps, array, 0, new int[dimensions.length], 0, syntaxMap);
                return pw.toString();
            }
        }

        /**
         * Writes NAME=v1,v2,... with no subscripts, covering the whole list.
         */
        public String renderFrontPacked(FDSRenderProps renderProps, List<T> list, SyntaxMap syntaxMap)
        {
            StringPrintWriter pw = new StringPrintWriter();

            syntaxMap.putSmart(name.length(), "SYMBOL_KEYWORD");
            syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
            pw.write(name); pw.write("=");
            printArrayVals(pw, renderProps, list, new int[] { 0, list.size()-1 }, elementChecker, syntaxMap);

            return pw.toString();
        }

        // Renders array element values & returns # of output records as a result.
        @SuppressWarnings({"unchecked"})
        public int render(PrintWriter pw, FDSRenderProps renderProps, FDSArray<T> array, int dimension, int[] indices, int renderCount, SyntaxMap syntaxMap)
        {
            // If not last dimension, recurse on these sub-dimensions
            if (dimension < (dimensions.length - 1))
            {
                for (int i = 0; i < dimensions[dimension]; i++)
                {
                    indices[dimension] = i;
                    renderCount = render(pw, renderProps, array, dimension+1, indices, renderCount, syntaxMap);
                }
            }
            // Else on last dimension, print value sub-array
            else
            {
                // Build list of elements to print for this combination of indices in outer dimensions.
                List<T> vals = new ArrayList<>(dimensions[dimension]);
                for (int i = 0; i < dimensions[dimension]; i++) { indices[dimension] = i; vals.add((T) array.get(indices)); }

                // Get range of indices with non-null values.
                int[] valRange = getArrayValRange(vals);
                // A row with no set values adds nothing and leaves the count as it is.
                if (valRange == null) return renderCount;

                // Output field separator if we're not on the first record output.
                if (renderCount > 0)
                {
                    syntaxMap.putSmart(renderProps.getFieldSep().length(), "SYMBOL_SPECIAL");
                    pw.print(renderProps.getFieldSep());
                }

                syntaxMap.putSmart(name.length(), "SYMBOL_KEYWORD");
                pw.print(name);

                // Only print array indices if we have multiple dimensions or if record range doesn't cover
                // the whole dimension.
                if (dimensions.length != 1 || valRange[0] != 0 || valRange[1] != dimensions[dimension] - 1)
                {
                    syntaxMap.putSmart(1, "SYMBOL_KEYWORD");
                    pw.print('(');

                    // Print outer dimension subscripts
                    for (int i = 0; i < dimension; i++)
                    {
                        String ix = Integer.toString(offsetIx(i, indices[i]));
                        syntaxMap.putSmart(ix.length(), "SYMBOL_VALUE");
                        syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                        pw.print(ix + ",");
                    }

                    // Print current dimension subscript
                    String ix = Integer.toString(offsetIx(dimension, valRange[0]));
                    syntaxMap.putSmart(ix.length(), "SYMBOL_VALUE");
                    pw.print(ix);
                    if (valRange[0] != valRange[1])
                    {
                        String valIx = Integer.toString(offsetIx(dimension, valRange[1]));
                        syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                        syntaxMap.putSmart(valIx.length(), "SYMBOL_VALUE");
                        pw.print(":" + valIx);
                    }

                    syntaxMap.putSmart(1, "SYMBOL_KEYWORD");
                    pw.print(")");
                }

                // Print values to output in specified range.
                syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                pw.print("=");

                printArrayVals(pw, renderProps, vals, valRange, elementChecker, syntaxMap);

                renderCount++;
            }

            return renderCount;
        }

        /**
         * Converts between zero-based positions and file subscripts for one dimension, using that
         * dimension's offset.
         */
        private int offsetIx(int dim, int ix) { return ix + d_ixOffsets[dim]; }
        private int unoffsetIx(int dim, int ix) { return ix - d_ixOffsets[dim]; }

        @Override public int[] getDimensions() { return dimensions; }
        @Override public int[] getIndexOffsets() { return d_ixOffsets; }

        /**
         * Needs one subscript per dimension. The text is parsed before anything changes. A
         * subscript outside the array after removing the offset is ignored, and the value is
         * returned unchanged, or newly created but empty: with dimensions {3} and offset 1,
         * subscript 4 becomes position 3, which is out of range.
         */
        @Override public FDSArray<T> set(FDSArray<T> value, int[] indices, String val) throws ParseException
        {
            assert indices.length == this.dimensions.length;

            T elementVal = (val != null) ? elementChecker.parse(val) : null;
            if (value == null) value = new FDSArray<>(dimensions);

            int[] ixAdj = new int[indices.length];
            for (int i = 0; i < indices.length; i++)
            {
                ixAdj[i] = unoffsetIx(i, indices[i]);
                if (ixAdj[i] >= dimensions[i] || ixAdj[i] < 0) return value;
            }

            value.set(elementVal, ixAdj);

            return value;
        }
    }

    /**
     * Returns the inclusive first and last non-null positions, e.g. [null,a,null,b,null] gives
     * {1,3}, or null for an empty or all-null list.
     */
    private static <T> int[] getArrayValRange(List<? extends T> list)
    {
        // Get range of indices with non-null values.
        int valStart = -1;
        // The sentinels -1 and -2 make start exceed end exactly when no element is set.
        int valEnd = -2;
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) != null)
            {
                if (valStart == -1) valStart = i;
                valEnd = i;
            }
        }

        // If empty, skip this sub-output.
        if (valStart > valEnd) return null;

        return new int[] { valStart, valEnd };
    }

    /**
     * Prints every position in the inclusive range with commas between them; null positions print
     * nothing but keep their comma, so [a,null,b] prints a,,b and positions stay aligned with
     * their subscripts.
     */
    private static <T> void printArrayVals(PrintWriter pw, FDSRenderProps renderProps, List<? extends T> vals, int[] rangeInc, SingleField<T> elementChecker, SyntaxMap syntaxMap)
    {
        for (int i = rangeInc[0]; i <= rangeInc[1]; i++)
        {
            if (i != rangeInc[0])
            {
                syntaxMap.putSmart(1, "SYMBOL_SPECIAL");
                pw.print(",");
            }

            T val = vals.get(i);
            if (val != null) pw.print(elementChecker.renderVal(renderProps, val, syntaxMap));
        }
    }

    public final String rectype;
    /**
     * Field definitions keyed by their name.
     */
    public final Map<String, Field> fields;

    public FDSRecordSpec(String rectype)
    {
        this.rectype = rectype;
        fields = new HashMap<>();
    }

    /**
     * A field with the same name replaces the earlier one.
     */
    public void addField(Field field) { fields.put(field.name, field); }

    /**
     * The field must have been added, since an unknown name makes fields.get return null and the
     * field access throw NullPointerException.
     */
    public boolean isDefault(String field, Object val) { return theUtil.equal(val, fields.get(field).initialValue); }

    @SuppressWarnings({"unchecked"})
    public Pair<String, String> renderField(FDSRenderProps renderProps, String field, Object val)
    {
        String[] pair = fields.get(field).render(renderProps, val).split("=", 2);
        assert pair.length == 2;
        return new Pair<String, String>(pair[0].trim(), (pair.length > 1) ? pair[1].trim() : "");
    }
}
