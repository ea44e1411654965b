/*
 * Models a solid-point measurer whose quantity is always gauge heat flux, adding a gauge
 * temperature and an emissivity to the name and attached location kept by the superclass. Both
 * extra values take part in equality, and each setter fires changedEvt after storing its value.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class GaugeHeatFluxMeasurer extends SolidPointMeasurer
{
  static final long serialVersionUID = 1L;
    
  private UnitDouble d_gaugeTemperature;
  private double     d_gaugeEmissivity;

  public GaugeHeatFluxMeasurer ( String name
                               , UnitDouble t
                               , AttachedPointLoc d )
  {
    // When only a temperature is given, emissivity defaults to 0.9.
    this( name, t, 0.9, d );
  } // ctor
  
  public GaugeHeatFluxMeasurer ( String name
                               , UnitDouble t
                               , double e
                               , AttachedPointLoc d )
  {
    super( name, Quantity.GAUGE_HEAT_FLUX.create(), d );
    d_gaugeTemperature = t;
    d_gaugeEmissivity = e;
  } // ctor
  
  public boolean equals ( Object o )
  {
    if (!( o instanceof GaugeHeatFluxMeasurer ))
      return false;
    else
    {
      GaugeHeatFluxMeasurer m = (GaugeHeatFluxMeasurer)o;
      // super.equals runs first, so the location must match before the temperature and emissivity
      // are compared.
      return super.equals( o )
        && theUtil.equal( d_gaugeTemperature, m.d_gaugeTemperature )
        && theUtil.equal( d_gaugeEmissivity, m.d_gaugeEmissivity );
    } // else
  } // equals

  public void setGaugeTemperature ( UnitDouble t )
  {
    d_gaugeTemperature = t;
    changedEvt();
  } // setGaugeTemperature

  public UnitDouble getGaugeTemperature () { return d_gaugeTemperature; }

  public void setGaugeEmissivity ( double d )
  {
    d_gaugeEmissivity = d;
    changedEvt();
  } // setGaugeEmissivity

  public double getGaugeEmissivity () { return d_gaugeEmissivity; }

} // class GaugeHeatFluxMeasurer
