/*
 * Holds the settings used while writing FDS records: how a double becomes text, whether fields go
 * on separate lines and which separator joins them, whether cells are merged, whether boundary
 * holes are expanded, and which function chooses the grids to rasterize. Renderers read these
 * through getters and renderDouble. pushProps saves the six stackable settings on an internal
 * stack and popProps restores them, so a caller can change settings temporarily. Each popProps
 * must match an earlier push, because it pops exactly six values in reverse push order. The
 * newline comes from the system line separator at construction and is never stacked.
 */
package eltabex.io.fds;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Stack;
import java.util.function.Function;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Formatter;
import thunderheadeng.util.theUtil;

public class FDSRenderProps implements Cloneable {
   public static interface IDecimalFormatter {
      public abstract String format(double value);
   }

   /**
    * Right-aligns a fixed-decimal number by padding it on the left with spaces up to width. A
    * result that is already width characters or longer is returned as is, not truncated.
    */
   public static class AlignedFormatter implements IDecimalFormatter {
      public final int width;
      public final int numDecimals;
      private final DecimalFormat d_format;

      public AlignedFormatter(int width, int numDecimals) {
         this.width       = width;
         this.numDecimals = numDecimals;

         d_format = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
         // The pattern is one leading zero, a dot, then numDecimals zeros. For numDecimals 3, the
         // five-character array becomes "0.000", which always prints three decimals.
         char[] pattern = new char[numDecimals+2];
         Arrays.fill(pattern, '0');
         pattern[1] = '.';
         d_format.applyPattern(new String(pattern));
      }

      @Override
      public String format(double value) {
         String format = d_format.format(value);
         if (format.length() >= width) {
            return format;
         }
         // For example, with width 8 and "1.500" (length 5), the first 3 slots become spaces and
         // the digits fill the last 5, giving "   1.500".
         char[] spaces = new char[width];
         int numSpaces = width - format.length();
         for (int k = 0; k < numSpaces; k++)         spaces[k] = ' ';
         for (int k = numSpaces; k < width; k++)     spaces[k] = format.charAt(k-numSpaces);
         return new String(spaces);
      }
   }

   public static class GeneralFormatter implements IDecimalFormatter {
      private final Formatter d_formatter;
      public final int precision;

      public GeneralFormatter(int precision) {
         this.precision   = precision;
         d_formatter      = new Formatter(Locale.US);
      }

      @Override
      public String format(double value) {
         return d_formatter.format(value, precision);
      }
   }

   /**
    * Always prints seven fraction digits and a three-digit exponent, so 1234.5 becomes
    * "1.2345000E003" and 0.01 becomes "1.0000000E-002".
    */
   public static class ScientificFormatter implements IDecimalFormatter {
      private static final DecimalFormat SCIENTIFIC_FORMAT;

      static {
         SCIENTIFIC_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
         SCIENTIFIC_FORMAT.applyPattern("0.0000000E000");
      }

      @Override
      public String format(double value) {
         return SCIENTIFIC_FORMAT.format(value);
      }
   }

   @Deprecated
   public static class EasyReadFormatter implements IDecimalFormatter {
      private static final DecimalFormat DECIMAL_FORMAT_4;
      private static final DecimalFormat DECIMAL_FORMAT_2;
      static {
         DECIMAL_FORMAT_4 = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
         DECIMAL_FORMAT_4.applyPattern("0.0000");
         DECIMAL_FORMAT_2 = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
         DECIMAL_FORMAT_2.applyPattern("0.00");
      }

      @Override
      public String format(double value) {
         // Magnitudes from 0.01 to 0.4999 get four decimals. Magnitudes from 0.5 to 999, or
         // exactly zero, get two. The && binds tighter than ||, so zero is tested on its own.
         if (Math.abs(value) >= 0.01 && Math.abs(value) <= 0.4999) {
            return DECIMAL_FORMAT_4.format(value);
         }
         if (Math.abs(value) >= 0.5 && Math.abs(value) <= 999 || value == 0) {
            return DECIMAL_FORMAT_2.format(value);
         }
         // Everything else goes to scientific notation, including tiny values, values above 999,
         // and the gap between 0.4999 and 0.5 (for example 0.49995).
         return ScientificFormatter.SCIENTIFIC_FORMAT.format(value);
      }
   }

   /**
    * Maps the objects being written to the grids used for rasterizing.
    */
   public static interface IRasterGridSupplier extends Function<Collection<? extends IPyroObject>,Collection<Grid>> {
   }

   /**
    * The default keeps only the Grid instances in objs that EnabledFilter accepts.
    */
   public static Collection<Grid> getDefaultRasterGrids(Collection<? extends IPyroObject> objs) {
      return theUtil.filter(objs, Grid.class, new EnabledFilter());
   }

   /**
    * Holds saved settings in frames of six values. It is not final because clone replaces it with
    * an empty stack.
    */
   private Stack<Object> d_propStack;

   private final String d_newline;

   private boolean d_mergeFDSCells;
   private boolean d_expandBoundaryHoles;
   private IDecimalFormatter d_formatter  = new ScientificFormatter();
   private boolean d_renderMultiLine      = false;
   private String d_fieldSep              = ", ";
   private IRasterGridSupplier d_getRasterGrids = FDSRenderProps::getDefaultRasterGrids;

   public FDSRenderProps() {
      d_propStack    = new Stack<Object>();
      d_newline      = System.getProperty("line.separator");

      d_expandBoundaryHoles   = false;
      d_mergeFDSCells         = true;
   }

   /**
    * Makes a shallow copy, so the formatter and grid supplier objects are shared. The clone gets a
    * new empty stack, so it cannot pop frames saved by the original.
    */
   @Override
   public FDSRenderProps clone() {
      try {
         FDSRenderProps clone = (FDSRenderProps)super.clone();
         clone.d_propStack = new Stack<>();
         return clone;
      }
      catch (CloneNotSupportedException e) {
         // Unreachable in practice, because the class implements Cloneable.
         assert false;
         return null;
      }
   }

   // copy the stackable properties of the given props into this one
   public void imprint(FDSRenderProps from) {
      // Pushes the source's current values onto the source's own stack, then pops that frame into
      // this object. The source's stack ends as it started.
      from.pushProps();
      popProps(from.d_propStack);
   }

   public String getNewline() {
      return d_newline;
   }

   /**
    * The push order here must mirror the pop order in popProps. Adding a setting means changing
    * both.
    */
   public void pushProps() {
      d_propStack.push(d_formatter);
      d_propStack.push(d_renderMultiLine);
      d_propStack.push(d_fieldSep);

      d_propStack.push(d_mergeFDSCells);
      d_propStack.push(d_expandBoundaryHoles);
      d_propStack.push(d_getRasterGrids);
   }

   public void popProps() {
      popProps(d_propStack);
   }

   /**
    * Returns the live stack rather than a copy, so changes to it affect later pops.
    */
   public Stack<Object> getProps() {
      return d_propStack;
   }

   private void popProps(Stack<Object> props) {
      // Pops in reverse order of pushProps. A pop without a matching push throws
      // EmptyStackException, and foreign values on the stack fail the casts.
      d_getRasterGrids     = (IRasterGridSupplier)props.pop();
      d_expandBoundaryHoles            = (boolean         )props.pop();
      d_mergeFDSCells                  = (boolean         )props.pop();

      d_fieldSep                       = (String          )props.pop();
      d_renderMultiLine                = (boolean         )props.pop();
      d_formatter                      = (IDecimalFormatter)props.pop();
   }

   public void setRasterGridSupplier(IRasterGridSupplier supplier) {
      d_getRasterGrids = supplier;
   }

   public IRasterGridSupplier getRasterGridSupplier() {
      return d_getRasterGrids;
   }

   public boolean expandBoundaryHoles() {
      return d_expandBoundaryHoles;
   }

   public void setExpandBoundaryHoles(boolean flag) {
      d_expandBoundaryHoles = flag;
   }

   public boolean mergeFDSCells() {
      return d_mergeFDSCells;
   }

   public void setMergeFDSCells(boolean flag) {
      d_mergeFDSCells = flag;
   }

   public void setDecimalFormatter(IDecimalFormatter formatter) {
      d_formatter = formatter;
   }

   public IDecimalFormatter getDecimalFormatter() {
      return d_formatter;
   }

   public boolean renderMultiLine() {
      return d_renderMultiLine;
   }

   public void setRenderMultiLine(boolean flag) {
      d_renderMultiLine = flag;
      // Setting the multi-line flag is the only way to change the separator. Multi-line uses a
      // comma, a newline and six spaces of indent; otherwise it uses ", ".
      d_fieldSep = d_renderMultiLine? "," + d_newline + "      " : ", ";
   }

   public String getFieldSep() {
      return d_fieldSep;
   }

   public String renderDouble(double value) {
      return d_formatter.format(value);
   }
}
