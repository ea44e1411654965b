/*
 * Renders one FDS+EVAC object by building a record of its FDS type, setting ID from the object's
 * name, then copying each non-null property either as a typed field or as formatted text, and
 * finally passing the record to the renderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.IEvacObj;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes FDS+EVAC objects as their records, field by field. A field the grammar doesn't know, or
 * holds with another type, is written as it stands.
 */
public abstract class AEvacObjRenderer extends AFDS6Renderer
{
   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      IEvacObj evac = (IEvacObj) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord(evac.getFDSType());
      rec.setValue("ID", evac.getName());
      for (String name : evac.getPropNames()) {
         Object value = evac.getProp(name);
         // Null properties are left out, and an ID property is skipped so the object's name stays
         // the record's ID.
         if (value == null || name.equals("ID")) {
            continue;
         }
         FDSRecordSpec.Field<?> field = rec.getSpec().fields.get(name);
         // A value whose class doesn't match the field's type goes through format instead of being
         // set.
         if (field != null && field.clazz.isInstance(value)) {
            rec.setValue(name, value);
         } else {
            rec.addUnknownProp(name, format(value));
         }
      }
      renderer.render(rec, obj);
      return true;
   }

   /**
    * Nested lists are flattened into one token list, e.g. [1, ["a"]] gives ["1", "'a'"].
    */
   private static List<String> format(Object value) {
      if (value instanceof List) {
         List<String> out = new ArrayList<>();
         for (Object o : (List<?>) value) {
            out.addAll(format(o));
         }
         return out;
      }
      String s;
      if (value instanceof String) {
         // Embedded quotes are doubled, so it's becomes 'it''s'.
         s = "'" + ((String) value).replace("'", "''") + "'";
      } else if (value instanceof Boolean) {
         s = ((Boolean) value) ? ".TRUE." : ".FALSE.";
      } else if (value instanceof UnitDouble) {
         s = Double.toString(((UnitDouble) value).getValueNoUnit());
      } else {
         s = String.valueOf(value);
      }
      return Collections.singletonList(s);
   }
}
