/*
 * Describes a surface with a temperature regulation on top of the shared particle injection and
 * geometry, and serves as the base of GeneralSurfDesc. equals and hashCode add the regulation to
 * the base class's fields. readObject sets IGeometry.DEFAULT through Util.assignFinalField when a
 * stream leaves the final geometry null, and wraps any failure in IOException.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.util.Util;

import thunderheadeng.util.theUtil;

public class ConstantTempSurfDesc extends AOutFlowSurfDesc {
   static final long serialVersionUID = 1L;

   public final TempRegulation d_tempReg;

   public ConstantTempSurfDesc() {
      this(TempRegulation.newDefault(), null, IGeometry.DEFAULT);
   }

   public ConstantTempSurfDesc(TempRegulation tempReg, ParticleInjection partInj, IGeometry geometry) {
      super(partInj, geometry);
      d_tempReg = tempReg;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+super.hashCode();
      hash = hash*31+theUtil.hashCode(d_tempReg);
      return hash;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof ConstantTempSurfDesc)) return false;
      ConstantTempSurfDesc oth = (ConstantTempSurfDesc) obj;
      // d_tempReg of this instance must be non-null, unlike the base fields, which go through
      // theUtil.equal.
      return super.equals(oth)
          && d_tempReg.equals(oth.d_tempReg);
   }

   private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
       s.defaultReadObject();
       // streams without a geometry get the default one
       if (d_geometry==null) {
           try {
               Util.assignFinalField(this, "d_geometry", IGeometry.DEFAULT);
           } catch (Exception ex) {
               throw new IOException(ex);
           }
       }

   }
}
