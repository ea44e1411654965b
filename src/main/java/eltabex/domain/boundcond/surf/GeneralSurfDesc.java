/*
 * Describes a general surface: a constant-temperature surface that adds a heat release, an
 * optional species injection list and an air flow. equals and hashCode chain to
 * ConstantTempSurfDesc and then compare the three added fields through theUtil. readObject fills a
 * default geometry for streams that lack one.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Represents the surf description for the 'General' Surf Type
 */
public class GeneralSurfDesc extends ConstantTempSurfDesc {
   static final long serialVersionUID = 1L;

   public final AirFlow d_airflow;
   public final HeatRelease d_heatRelease;
   public final SpecInjList d_specInj;

   public GeneralSurfDesc() {
      // The default has no particle injection, no species list, a zero heat release rate with zero
      // extinction coefficient, a default AirFlow and the default geometry; this differs from new
      // HeatRelease(), whose rate defaults to 1e3.
      this(TempRegulation.newDefault(), null, null,
           new HeatRelease(new HeatRelease.HRRType(new UnitDouble(0, SIUS.unit(22)), TimeFunction.newDefault()),
                           new UnitDouble(0, SIUS.unit(21))),
           new AirFlow(), IGeometry.DEFAULT);
   }

   public GeneralSurfDesc(TempRegulation tempReg, ParticleInjection partInj, SpecInjList specInj,
                          HeatRelease heatRelease, AirFlow airflow, IGeometry geometry) {
      super(tempReg, partInj, geometry);
      d_heatRelease = heatRelease;
      d_specInj = specInj;
      d_airflow = airflow;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+super.hashCode();
      hash = hash*31+theUtil.hashCode(d_heatRelease);
      hash = hash*31+theUtil.hashCode(d_specInj);
      hash = hash*31+theUtil.hashCode(d_airflow);
      return hash;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof GeneralSurfDesc)) return false;
      GeneralSurfDesc oth = (GeneralSurfDesc)obj;
      return super.equals(oth)
          && theUtil.equal(d_heatRelease, oth.d_heatRelease)
          && theUtil.equal(d_specInj, oth.d_specInj)
          && theUtil.equal(d_airflow, oth.d_airflow);
   }

   private void readObject(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
       // ConstantTempSurfDesc's own readObject runs on the same object before this one, since Java
       // serialization calls each class's hook from the top of the hierarchy down.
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
