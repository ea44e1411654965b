/*
 * Holds one material's thermal properties as immutable values: conductivity and specific heat as
 * heat-based values, density and absorption coefficient as unit values, and emissivity as a plain
 * double. The no-argument constructor fills every field with preset values. equals and hashCode
 * both cover all five fields, so equal instances hash alike.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.domain.IHeatBasedValue;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Class to store all the material's thermal properties.
 */
public class ThermalProps implements Serializable {
   static final long serialVersionUID = 1L;

   public final IHeatBasedValue d_conductivity;
   public final IHeatBasedValue d_specificHeat;

   public final UnitDouble d_density;
   public final UnitDouble d_absorptionCoeff;

   public final double d_emissivity;


   /**
    * Preset values, in constructor parameter order: conductivity 0.1, density 500, specific heat
    * 1, emissivity 0.9 and absorption coefficient 50000; both heat-based values are wrapped as
    * IHeatBasedValue.Constant.
    */
   public ThermalProps() {
      this(new IHeatBasedValue.Constant(SIUS.newud(0.1, 19)),
            SIUS.newud(500, 4),
            new IHeatBasedValue.Constant(SIUS.newud(1, 11)),
            0.9d,
            SIUS.newud(50000, 13));
   }

   /**
    * The parameter order (conductivity, density, specific heat, emissivity, absorption) differs
    * from the field declaration order, so callers must match arguments to this list by position.
    */
   public ThermalProps(IHeatBasedValue conductivity, UnitDouble density, IHeatBasedValue specificHeat,
                       double emissivity, UnitDouble absorptionCoeff) {
      d_conductivity = conductivity;
      d_specificHeat = specificHeat;
      d_density = density;
      d_emissivity = emissivity;
      d_absorptionCoeff = absorptionCoeff;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+theUtil.hashCode(d_emissivity);
      hash = hash*31+theUtil.hashCode(d_density);
      hash = hash*31+theUtil.hashCode(d_absorptionCoeff);
      hash = hash*31+theUtil.hashCode(d_conductivity);
      hash = hash*31+theUtil.hashCode(d_specificHeat);
      return hash;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof ThermalProps)) return false;
      ThermalProps oth = (ThermalProps) obj;
      // Each object field of this instance is compared with its own equals, so none of them may be
      // null here; emissivity is compared as a raw double.
      return d_emissivity == oth.d_emissivity
            && d_density.equals(oth.d_density)
            && d_absorptionCoeff.equals(oth.d_absorptionCoeff)
            && d_conductivity.equals(oth.d_conductivity)
            && d_specificHeat.equals(oth.d_specificHeat);
   }
}
