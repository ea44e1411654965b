package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * Represents the surf description for the 'Burner' surf type: a prescribed heat release.
 */
public class BurnerSurfDesc extends AOutFlowSurfDesc {
   static final long serialVersionUID = 1L;

   public final HeatRelease d_heatRelease;
   public final TempRegulation d_temperature;

   public BurnerSurfDesc() {
      // A new burner has no particle injection (null), plus the default temperature regulation and
      // geometry.
      this(new HeatRelease(), null, TempRegulation.newDefault(), IGeometry.DEFAULT);
   }

   public BurnerSurfDesc(HeatRelease heatRelease, ParticleInjection partInj, TempRegulation temperature, IGeometry geometry) {
      super(partInj, geometry);
      d_heatRelease = heatRelease;
      d_temperature = temperature;
   }

   /** The temperature regulation saved with the burner (older models wrote it with the heat release). */
   public TempRegulation getVestigialTempRegData() {
      return d_temperature;
   }

   public int hashCode() {
      // Starts from the superclass hash, matching equals, which requires super.equals before it
      // compares the burner's own fields.
      int hash = 7;
      hash = hash*31+super.hashCode();
      hash = hash*31+theUtil.hashCode(d_heatRelease);
      hash = hash*31+theUtil.hashCode(d_temperature);
      return hash;
   }

   public boolean equals(Object obj) {
      // A subclass instance passes this test; super.equals and the field checks decide the rest.
      if (!(obj instanceof BurnerSurfDesc)) return false;
      BurnerSurfDesc oth = (BurnerSurfDesc) obj;
      return super.equals(oth)
          && theUtil.equal(d_heatRelease, oth.d_heatRelease)
          && theUtil.equal(d_temperature, oth.d_temperature);
   }
}
