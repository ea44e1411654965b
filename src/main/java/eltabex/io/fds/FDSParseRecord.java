package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A record read from FDS input: its fields, plus the file, line and text it came from so that
 * warnings and errors can point at it.
 */
public class FDSParseRecord extends FDSRecord
{
   static final long serialVersionUID = 1L;

   private String d_file;
   private int d_line;
   private String d_text;

   public FDSParseRecord(FDSRecordSpec spec, boolean init) {
      super(spec, init);
      // -1 marks a record not read from text, and warnings then show no line.
      d_line = -1;
   }

   public FDSParseRecord(FDSRecordSpec spec, String file, int line, String text) {
      this(spec, false);
      d_file = file;
      d_line = line;
      d_text = text;
   }

   public String getFile() { return d_file; }

   /** The 1-based line the record starts on, or -1 when it was not read from text. */
   public int getLine() { return d_line; }

   /** The record's text as read, or null. */
   public String getText() { return d_text; }

   /**
    * The stored value, or with initialize set and nothing stored, a copy of the spec's initial
    * value. A key that the spec lacks (or null) yields null.
    */
   @SuppressWarnings("unchecked")
   private Object value(String key, boolean initialize) {
      if (key == null) {
         return null;
      }
      Object o = getProperties().get(key);
      // A stored value always wins; the initial value is used only for a key that names a spec
      // field.
      if (o == null && initialize) {
         FDSRecordSpec.Field field = getSpec().fields.get(key);
         if (field != null) {
            o = field.newInitialValue();
         }
      }
      return o;
   }

   public String getString(String key, boolean initialize) {
      // A stored value of another type throws ClassCastException.
      return (String) value(key, initialize);
   }

   public Boolean getBoolean(String key) {
      return getBoolean(key, false);
   }

   public Boolean getBoolean(String key, boolean initialize) {
      return (Boolean) value(key, initialize);
   }

   public Integer getInteger(String key) {
      return getInteger(key, false);
   }

   public Integer getInteger(String key, boolean initialize) {
      Object o = value(key, initialize);
      // Other numbers are truncated, so a stored 2.7 gives 2.
      return (o instanceof Number && !(o instanceof Integer)) ? Integer.valueOf(((Number) o).intValue()) : (Integer) o;
   }

   public Double getDouble(String key) {
      return getDouble(key, false);
   }

   public Double getDouble(String key, boolean initialize) {
      Object o = value(key, initialize);
      if (o instanceof UnitDouble) {
         // Gives the number without its unit. A value that isn't a number gives null rather than
         // throwing.
         return ((UnitDouble) o).getValueNoUnit();
      }
      return (o instanceof Number) ? Double.valueOf(((Number) o).doubleValue()) : null;
   }

   public UnitDouble getUnitDouble(String key) {
      return getUnitDouble(key, false);
   }

   public UnitDouble getUnitDouble(String key, boolean initialize) {
      return (UnitDouble) value(key, initialize);
   }

   /**
    * The array, or with initialize set the spec's default. Without initialize, an array field that
    * isn't set gives an empty array of its dimensions, so elements can be read without a check.
    */
   @SuppressWarnings("rawtypes")
   public FDSArray getArray(String key, boolean initialize) {
      FDSArray a = (FDSArray) value(key, initialize);
      // Only array fields get an empty array; other unset fields stay null.
      if (a == null && !initialize && key != null && getSpec().fields.get(key) instanceof FDSRecordSpec.ArrayFld) {
         a = new FDSArray(((FDSRecordSpec.ArrayFld) getSpec().fields.get(key)).dimensions);
      }
      return a;
   }

   /** The field as a list; an array field is given in flat order. */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public List getList(String key, boolean initialize) {
      Object o = value(key, initialize);
      if (o instanceof FDSArray) {
         // Flat Fortran order with nulls: dimensions {2,2} give (0,0), (1,0), (0,1), (1,1).
         return ((FDSArray) o).toList();
      }
      return (List) o;
   }

   /** A list of numbers as values in the given unit (numbers given with a unit keep it). */
   @SuppressWarnings("rawtypes")
   public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean initialize) {
      List vals = getList(key, initialize);
      if (vals == null) {
         return null;
      }
      List<UnitDouble> result = new ArrayList<>(vals.size());
      for (Object o : vals) {
         // Plain numbers take the given unit, unit values keep theirs and nulls stay null;
         // anything else throws ClassCastException.
         result.add((o instanceof Number) ? new UnitDouble(((Number) o).doubleValue(), unit) : (UnitDouble) o);
      }
      return result;
   }

   /**
    * The first n elements of a list field. Unset elements take the field's element initial value
    * when initialize is set, else null.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public List getList(String key, int n, boolean initialize) {
      // Read without initialize so each unset element takes the element default, not the whole
      // field's. With n=3, a stored [5] and default 0 give [5, 0, 0]. Longer lists are cut to n.
      List vals = getList(key, false);
      Object def = null;
      if (initialize) {
         FDSRecordSpec.Field field = getSpec().fields.get(key);
         if (field instanceof FDSRecordSpec.ListFld) {
            def = ((FDSRecordSpec.ListFld) field).elementChecker.initialValue;
         } else if (field instanceof FDSRecordSpec.ArrayFld) {
            def = ((FDSRecordSpec.ArrayFld) field).elementChecker.initialValue;
         }
      }
      List result = new ArrayList(n);
      for (int i = 0; i < n; i++) {
         Object v = (vals != null && i < vals.size()) ? vals.get(i) : null;
         result.add(v != null ? v : def);
      }
      return result;
   }

   @Override
   public String toString() {
      // Records not read from text show their type and property map.
      return (d_text != null) ? d_text : "&" + getType() + " " + getProperties() + " /";
   }
}
