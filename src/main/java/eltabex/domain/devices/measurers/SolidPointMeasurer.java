package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
  A measuring device that measures a quantity defined on solid  
  objects, such as heat flux or wall temperature.
*/
public class SolidPointMeasurer extends AMeasuringDevc 
  implements IAttachedPointDevice
{
  static final long serialVersionUID = 1L;
  
  private AttachedPointLoc d_loc;

  public SolidPointMeasurer ( String n, 
                              IQuantity q,
                              AttachedPointLoc d )
  {
    super( n, q );
    d_loc = d;
  } // constructor

  /** {@inheritDoc} */
  public boolean equals ( Object o )
  {
    return ( o instanceof SolidPointMeasurer )
      && super.equals( o )
      && d_loc.equals( ((SolidPointMeasurer)o).d_loc );
  } // equals

  public static void getCustomFDSTypes ( IQuantity q, Collection<String> s )
  {
    // Every solid point measurer writes a DEVC record.
    s.add( "DEVC" );
    
    switch ( q.get() )
    { 
      // Falls through on purpose: both gauge heat flux and pressure coefficient also need a PROP
      // record. No other quantity adds one.
      case GAUGE_HEAT_FLUX:
      case PRESSURE_COEFFICIENT: s.add( "PROP" );
    }
  } // getCustomFDSTypes
  
  public void getCustomFDSTypes ( Collection<String> s )
  {
    getCustomFDSTypes( getQuantity(), s );
  } // getCustomFDSTypes
  
  /** {@inheritDoc} */
  public FreePointLoc getLocation () { return d_loc.toFreePoint(); }

  /** {@inheritDoc} */
  public AttachedPointLoc getAttachedLocation () { return d_loc; }

  /** {@inheritDoc} */
  public void setLocation ( AttachedPointLoc d )
  {
    d_loc = d;
    changedEvt();
  } // setLocation

  /** {@inheritDoc} */
  public DisplayGeom getDisplayGeom ( IDisplayProps dp )
  {
    return new DisplayGeom( getGeom(), s_primProps );
  } // getDisplayGeom

  /** {@inheritDoc} */
  public IGeomNode getGeom () { return GeomNodeUtil.newNode( getPointGeom() ); }
  
  /**
    This convenience method, for use by setGeom() and changeMgr
    functionality, returns a point corresponding to the
    device's geometry.
  */
  public IGeom getPointGeom ()
  {
    return new AttachedPointGeom( d_loc );
  } // getPointGeom

  /** {@inheritDoc} */
  public void setGeom ( IGeomNode geom ) { setGeom( geom.flatten().getLocalGeom() ); }
  
  /**
    Convenience method for changeMgr actions.  Supports AttachedPointGeom and Point only. <p>
  */
  public void setGeom ( IGeom g )
  {
    // An attached point replaces the location whole. A plain point only moves it through setLoc
    // and keeps the rest of the attachment. Other geometry types are ignored.
    if ( g instanceof AttachedPointGeom )
    {
      setLocation( ((AttachedPointGeom)g).loc );
    } // if
    else if ( g instanceof Point )
    {
      setLocation( d_loc.setLoc( ((Point)g).loc ) );
    } // else if
  } // setGeom
  
  /**
   * Shared by every instance, drawing the point as a yellow vertex of size 10.
   */
  static private final IPrimProps s_primProps
    = new IPrimProps.Vertex(
        new Color( 0.7f, 0.7f, 0.0f ), 10 );

  public static QuantityType getQuantityType ()
  {
    return QuantityType.SOLID;
  } // getQuantityType

  public static int getOutputType ()
  {
    return 1;
  } // getOutputType

  public static Predicate<Quantity> getQuantityFilter ()
  {
    // Limits selectable quantities to solid ones with output type 1.
    return new QuantityUtil.TypeFilter( getOutputType(), getQuantityType() );
  } // getQuantityFilter

} // class SolidPointMeasurer
