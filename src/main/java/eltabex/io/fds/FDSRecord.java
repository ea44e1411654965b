/*
 * One FDS record: a spec that fixes its type and known fields, an insertion-ordered map of known
 * field values, a lazily created list of fields the spec lacks, an optional comment and an
 * optional deferred action. Field keys and types are checked against the spec only by assertions,
 * and setting null removes a field. clone gives the copy its own property map and unknown-field
 * list, while diff compares known properties only.
 */
package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.theUtil;

/**
 * A single FDS record. Used to store information that is useful when parsing and
 * rendering .fds files.
 */
public abstract class FDSRecord implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L;

   private final FDSRecordSpec d_spec;
   private String d_comment;
   private Map<String, Object> d_properties;
   private Runnable d_additionalRecord;
   private List<UnknownProp> d_unknownProps;

   public FDSRecord(FDSRecordSpec spec, boolean init) {
      d_spec = spec;
      d_properties = new LinkedHashMap<String, Object>();
      d_additionalRecord = null;

      if (init) {
         init();
      }
   }

   /**
    * Stores every spec field's initial value with setAnyway true, so defaults are kept as explicit
    * entries; a field whose initial value is null ends up absent.
    */
   public void init() {
      // Initialize to the spec's initial values.
      for (FDSRecordSpec.Field field : d_spec.fields.values()) {
         setValue(field.name, field.initialValue);
      }
   }

   public FDSRecordSpec getSpec() {
      return d_spec;
   }

   public String getType() {
      return d_spec.rectype;
   }

   /**
    * Deferred action; FDSParser runs it after all parsers have processed and then clears it.
    */
   public Runnable getAdditionalRec() { return d_additionalRecord; }
   public void setAdditionalRecord(Runnable additionalRec) { d_additionalRecord = additionalRec; }

   public Map<String, Object> getProperties() {
      return Collections.unmodifiableMap(d_properties);
   }

   /**
    * Only known and unknown fields count; the comment and the deferred action do not.
    */
   public boolean empty() {
      return d_properties.isEmpty() && (d_unknownProps == null || d_unknownProps.isEmpty());
   }

   public boolean contains(String key) {
      return d_properties.containsKey(key);
   }

   public <T> T get(String key) {
      return get(key, false);
   }

   /**
    * Casts the stored value, so a value that is not a String fails with ClassCastException.
    */
   public String getString(String key) {
      return (String)d_properties.get(key);
   }

   /**
    * With initialize set, an absent key falls back to the spec's initial value; a key missing from
    * the spec then fails with NullPointerException.
    */
   public <T> T get(String key, boolean initialize) {
      Object o = d_properties.get(key);
      if (o == null && initialize) {
         o = getSpec().fields.get(key).initialValue;
      }

      return (T)o;
   }

   public void setValue(String key, Object value) {
      setValue(key, value, true);
   }

   /**
    * With setAnyway false, a value equal to the spec's initial value is not stored, and any value
    * already stored under that key is left in place; with initial 0 and stored 5, setValue(k, 0,
    * false) keeps 5.
    */
   public void setValue(String key, Object value, boolean setAnyway) {
      // Clear it out?
      if (value == null) {
         d_properties.remove(key);
         return;
      }

      // Enforced only when assertions are enabled; otherwise keys not in the spec and values of
      // any type are stored.
      assert(getSpec().fields.get(key) != null);
      assert(getSpec().fields.get(key).clazz.isAssignableFrom(value.getClass()));

      // If we set anyway or the value differs from the spec...
      if (!setAnyway) {
         if (!value.equals(getSpec().fields.get(key).initialValue)) {
            d_properties.put(key, value);
         }
      } else {
         d_properties.put(key, value);
      }
   }

   public String getComment() { return d_comment; }
   public void setComment(String comment) { d_comment = comment; }

   /**
    * A field the spec does not define, kept as its key and raw value strings.
    */
   public static class UnknownProp implements Serializable {
      static final long serialVersionUID = 1L;
      public final String key;
      public final List<String> values;

      public UnknownProp(String k, List<String> v) {
         key = k; values = v;
      }

      /**
       * Builds "key=v1,v2" and records a span for each piece in text order; key "XB" with
       * ["1","2"] gives "XB=1,2" with spans of 2 keyword, 1 special, 1 reference, 1 special, 1
       * reference.
       */
      public String render(SyntaxMap map) {
         map.putSmart(key.length(), "SYMBOL_KEYWORD");
         map.putSmart(1, "SYMBOL_SPECIAL");

         String result = key + "=";

         for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
               map.putSmart(1, "SYMBOL_SPECIAL");
               result += ",";
            }

            map.putSmart(values.get(i).length(), "SYMBOL_REFERENCE");
            result += values.get(i);
         }

         return result;
      }

      /**
       * Joins only the values with commas; an empty list gives "".
       */
      public String renderVal() {
         String result = "";
         for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
               result += ",";
            }

            result += values.get(i);
         }

         return result;
      }

   }

   /**
    * The list is created on first use; repeated keys are kept as separate entries.
    */
   public void addUnknownProp(String key, List<String> value) {
      if (d_unknownProps == null) {
         d_unknownProps = new ArrayList<UnknownProp>(1);
      }

      d_unknownProps.add(new UnknownProp(key, value));
   }

   @Override
   public Object clone() {
      try {
         // super.clone copies fields by reference, so the spec, comment, deferred action and the
         // property values themselves stay shared with the original.
         FDSRecord fds = (FDSRecord)super.clone();

         // Copy properties into a new map.
         fds.d_properties = new LinkedHashMap<String, Object>();
         for (Map.Entry<String, Object> e : d_properties.entrySet()) {
            fds.d_properties.put(e.getKey(), e.getValue());
         }

         // Copy unknown props into a new list.
         if (d_unknownProps != null) {
            // The new list holds the same UnknownProp objects as the original.
            fds.d_unknownProps = new ArrayList<UnknownProp>(d_unknownProps);
         }

         return fds;
      } catch (CloneNotSupportedException e) {
         return null;
      }
   }

   public List<UnknownProp> getUnknownProps() {
      return (d_unknownProps == null)
         ? Collections.<UnknownProp>emptyList()
         : d_unknownProps;
   }

   /**
    * missing holds keys set here but not in fds, additional holds keys set in fds only, and
    * different holds keys in both whose values theUtil.equal rejects; unknown fields and comments
    * are ignored. With this {A:1,B:2} and fds {B:3,C:4}, the result is missing {A}, additional
    * {C}, different {B}.
    */
   public DiffResult diff(FDSRecord fds) {
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Set<String> missing = Collections.EMPTY_SET;
      
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Set<String> additional = Collections.EMPTY_SET;
      
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Set<String> different = Collections.EMPTY_SET;

      for (Map.Entry<String, Object> e : d_properties.entrySet()) {
         String key = e.getKey();
         Object value = e.getValue();

         if (fds.d_properties.containsKey(key)) {
            if (!theUtil.equal(value, fds.d_properties.get(key))) {
               // Each set starts as the shared immutable EMPTY_SET and is replaced by a HashSet on
               // its first add, so an empty result set cannot be modified.
               if (different == Collections.EMPTY_SET) {
                  different = new HashSet<String>();
               }

               different.add(key);
            }

         // Missing in fds object.
         } else {
            if (missing == Collections.EMPTY_SET) {
               missing = new HashSet<String>();
            }

            missing.add(key);
         }
      }

      // Additional in fds object.
      for (String key : fds.d_properties.keySet()) {
         if (!d_properties.containsKey(key)) {
            if (additional == Collections.EMPTY_SET) {
               additional = new HashSet<String>();
            }

            additional.add(key);
         }
      }

      return new DiffResult(missing, additional, different);
   }

   public static class DiffResult {
      public final Set<String> missing, additional, different;
      public DiffResult(Set<String> missing, Set<String> additional, Set<String> different) {
         this.missing = missing;
         this.additional = additional;
         this.different = different;
      }
   }

}
