/*
 * Describes a blower surface: the shared particle injection and geometry, plus an air flow and a
 * temperature regulation. The default uses the default temperature regulation, a default AirFlow,
 * no particle injection and the default geometry. equals and hashCode extend the base class's
 * versions with the two added fields.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.util.Util;

import thunderheadeng.util.theUtil;

/**
 * Represents the surf description for the 'Blower' surf type
 */
public class BlowerSurfDesc extends AOutFlowSurfDesc {
   static final long serialVersionUID = 1L;

   public final AirFlow d_airFlow;
   public final TempRegulation d_tempReg;

   public BlowerSurfDesc() {
      this(TempRegulation.newDefault(), new AirFlow(), null, IGeometry.DEFAULT);
   }

   public BlowerSurfDesc(TempRegulation tempReg, AirFlow airflow, ParticleInjection partInj, IGeometry geometry) {
      super(partInj, geometry);
      d_tempReg = tempReg;
      d_airFlow = airflow;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+super.hashCode();
      hash = hash*31+theUtil.hashCode(d_airFlow);
      hash = hash*31+theUtil.hashCode(d_tempReg);
      return hash;
   }


   public boolean equals(Object obj) {
      if (!(obj instanceof BlowerSurfDesc)) return false;
      BlowerSurfDesc oth = (BlowerSurfDesc) obj;
      return super.equals(oth)
          && d_airFlow.equals(oth.d_airFlow)
          && d_tempReg.equals(oth.d_tempReg);
   }
   
   /**
    * Because d_geometry is final, it is filled through Util.assignFinalField; any failure there is
    * rethrown as IOException, so the read aborts with the exception type the method declares.
    */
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
