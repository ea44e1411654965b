/*
 * Models a device that reads along a line-segment beam and publishes three values: layer height,
 * lower temperature and upper temperature. Each value is wrapped in a MeasureOutInfo that holds
 * its enable flag, its LayerPin and an alarm label. Indices 0, 1 and 2 stand for height, lower and
 * upper in getQuantity, getMsrInfo and getOutputPins. Beam geometry leaves through getLayerGeom as
 * a LineSeg in Geometry.LU and comes back through setGeom, which goes via setBeam so changedEvt
 * fires. A logic freeze pin is owned next to the outputs, and clone and readObject both rebuild
 * it.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

/**
  A LayerMeasurer object is used to measure layer temperatures
  (upper and lower) and layer height.
*/
public class LayerMeasurer extends ASourceDevice
  implements IBeamDevice, IMeasurer
{
  static final long serialVersionUID = 1L;
  
  /**
   * These strings name the output pins; each is passed to its LayerPin in the constructor.
   */
  public final static String HEIGHT_ID = Intl.intl("HEIGHT"); 
  public final static String LOWERTEMP_ID = Intl.intl("LTEMP");
  public final static String UPPERTEMP_ID = Intl.intl("UTEMP");
  
  /**
   * Beam endpoints carry units and are read in Geometry.LU when turned into plain geometry.
   */
  private UnitLineSeg3D d_beam; 
  private MeasureOutInfo d_height; 
  private MeasureOutInfo d_upperTemp; 
  private MeasureOutInfo d_lowerTemp; 

  private OneLogicInPin d_freezePin;

  public LayerMeasurer ( String name )
  {
    // The default device measures height only, along a vertical beam from the origin to 3 m up.
    this( name, true, false, false,
          new UnitLineSeg3D(
            0., 0., 0.,
            0., 0., 3., SI.METER
          ) );
  } // default ctor

  /**
   * The flags come in the order height, upper, lower here, but setMeasures takes height, lower,
   * upper.
   */
  public LayerMeasurer ( String name,
                         boolean h, boolean u, boolean l,
                         UnitLineSeg3D d )
  {
    super( name );

    d_beam = d;
    
    // Each MeasureOutInfo gets this device as owner, its enable flag, the value pin and an alarm
    // label.
    d_height = new MeasureOutInfo(
      this, h,
      new LayerPin( this, HEIGHT_ID, Quantity.LAYER_HEIGHT.create() ),
      Intl.intl("HT_ALARM") );

    d_upperTemp = new MeasureOutInfo(
      this, u,
      new LayerPin( this, UPPERTEMP_ID, Quantity.UPPER_TEMPERATURE.create() ),
      Intl.intl("UT_ALARM") );

    d_lowerTemp = new MeasureOutInfo(
      this, l,
      new LayerPin( this, LOWERTEMP_ID, Quantity.LOWER_TEMPERATURE.create() ),
      Intl.intl("LT_ALARM") );

    d_freezePin = new OneLogicInPin( this );
    
  } // ctor
  
  // Deserialization hook; restores a freeze pin missing from older saved objects

  private void readObject ( ObjectInputStream s )
    throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();
    
    // Without this step, a null freeze pin would throw in equals, clone and anything else that
    // uses it.
    if ( d_freezePin == null )
    {
      d_freezePin = new OneLogicInPin( this );
    } // if

  } // readObject

  /**
    Returns a clone of this.
  */
  public Object clone ()
  {
    // Each owned part is cloned with ret passed in, so the copy's infos and freeze pin are tied to
    // the copy rather than to this device.
    LayerMeasurer ret = (LayerMeasurer)super.clone();
    ret.d_height = (MeasureOutInfo)d_height.clone( ret );
    ret.d_upperTemp = (MeasureOutInfo)d_upperTemp.clone( ret );
    ret.d_lowerTemp = (MeasureOutInfo)d_lowerTemp.clone( ret );
    ret.d_freezePin = (OneLogicInPin)d_freezePin.clone( ret );
    return ret;
  } // clone

  public boolean equals ( Object o )
  {
    boolean ret = false;

    if ( o instanceof LayerMeasurer )
    {
      LayerMeasurer lm = (LayerMeasurer) o;

      ret = ( super.equals( o )
              && d_height.equals( lm.d_height )
              && d_lowerTemp.equals( lm.d_lowerTemp )
              && d_upperTemp.equals( lm.d_upperTemp )
              && d_beam.equals( lm.d_beam )
              && d_freezePin.equals( lm.d_freezePin ) );
    } // if

    return ret;
  } // equals

  public boolean latches ( ILogicOutPin p )
  {
    // Pins are matched by identity, so only the exact alarm pin objects held here count. Any other
    // pin gets false, including the value pins.
    if ( p == d_height.getAlarmPin() ) return d_height.latches();
    else if ( p == d_upperTemp.getAlarmPin() ) return d_upperTemp.latches();
    else if ( p == d_lowerTemp.getAlarmPin() ) return d_lowerTemp.latches();
    else return false;
  }

  /** {@inheritDoc} */
  public OneLogicInPin getFreezePin () { return d_freezePin; }

  /**
   * This is fixed at three; getQuantity and getMsrInfo accept indices 0 to 2 and return null for
   * anything else.
   */
  public int getNumMeasurements () { return 3; }

  public IQuantity getQuantity ( int i )
  {
    // A new quantity is created on each call, in the order height, lower, upper, to match
    // getMsrInfo.
    switch ( i )
    {
      case 0: return Quantity.LAYER_HEIGHT.create();
      case 1: return Quantity.LOWER_TEMPERATURE.create();
      case 2: return Quantity.UPPER_TEMPERATURE.create();
      default: return null;
    }
  }

  public MeasureOutInfo getMsrInfo ( int i )
  {
    switch ( i )
    {
      case 0: return d_height;
      case 1: return d_lowerTemp;
      case 2: return d_upperTemp;
      default: return null;
    }
  }

  public MeasureOutInfo getHeightInfo () { return d_height; }

  public MeasureOutInfo getLowerTempInfo () { return d_lowerTemp; }

  public MeasureOutInfo getUpperTempInfo () { return d_upperTemp; }
  
  public List<? extends IOutPin> getOutputPins ()
  {
    // Pins are appended in height, lower, upper order, which matches the getMsrInfo indices; 3 is
    // only the starting capacity.
    ArrayList<IOutPin> ret = new ArrayList<IOutPin>(3);
    d_height.getPins(ret);
    d_lowerTemp.getPins(ret);
    d_upperTemp.getPins(ret);
    return ret;
  } // getOutputPins

  /**
    Turns on measurements corresponding to the passed booleans.
  */
  public void setMeasures ( boolean h, boolean l, boolean u )
  {
    // The three setEnabled calls sit between pauseUpdates and resumeUpdates. Keep that pair
    // together whenever more steps are added here.
    pauseUpdates();

    d_height.setEnabled( h );
    d_lowerTemp.setEnabled( l );
    d_upperTemp.setEnabled( u );

    resumeUpdates();
  } // setMeasures

  /** @return true if the height measurement is enabled. */
  public boolean measureHeight () { return d_height.isEnabled(); } 

  /** @return true if the lower temperature measurement is enabled. */
  public boolean measureLowerTemp () { return d_lowerTemp.isEnabled(); } 

  /** @return true if the upper temperature measurement is enabled. */
  public boolean measureUpperTemp () { return d_upperTemp.isEnabled(); }

  /**
    Sets the device's beam.
  */
  public void setBeam ( UnitLineSeg3D d )
  {
    // changedEvt fires on every call, even when the new beam equals the old one.
    d_beam = d;
    changedEvt();
  } // setBeam

  /** {@inheritDoc} */
  public UnitLineSeg3D getBeam () { return d_beam; }

  /**
   * This single static edge style is shared by every LayerMeasurer.
   */
  static private final IPrimProps s_primProps
    = new IPrimProps.Edge(
        new Color( 0.7f, 0.7f, 0.0f ), 1, IPrimProps.DEF_STIPPLE, 0 );

  /** {@inheritDoc} */
  public DisplayGeom getDisplayGeom ( IDisplayProps dp )
  {
    // The display geometry is rebuilt from d_beam on every call, so it always reflects the current
    // beam.
    return new DisplayGeom( getGeom(), s_primProps );
  } // getDisplayGeom

  /** {@inheritDoc} */
  public IGeomNode getGeom () { return GeomNodeUtil.newNode( getLayerGeom() ); }
  
  /**
    This convenience method, for use by setGeom() and changeMgr
    functionality, returns a straight line segment corresponding to the
    device's geometry.
  */
  public IGeom getLayerGeom ()
  {
    // Both endpoints are read in Geometry.LU, the same unit setGeom uses when it turns a LineSeg
    // back into a beam.
    return new LineSeg( d_beam.getP1( Geometry.LU ),
                        d_beam.getP2( Geometry.LU ) );
  } // getLayerGeom

  /** {@inheritDoc} */
  public void setGeom ( IGeomNode geom ) { setGeom( geom.flatten().getLocalGeom() ); }
  
  /**
    Convenience method for changeMgr actions.  Supports LineSeg only. <p>
  */
  public void setGeom ( IGeom g )
  {
    // Any geometry other than a LineSeg is ignored, and the beam stays unchanged.
    if ( g instanceof LineSeg )
    {
      LineSeg ls = (LineSeg) g;
      // Going through setBeam makes the edit fire changedEvt.
      setBeam( new UnitLineSeg3D( ls.p1, ls.p2, Geometry.LU ) );
    }
  } // setGeom
  
  /**
   * A double output pin that keeps the quantity it carries; its unit type is taken from that
   * quantity at construction.
   */
  public static class LayerPin extends DoubleOutPin
  {
    static final long serialVersionUID = 5796923347439345807L;
    
    /** The measurement associated with the pin. */
    public final IQuantity d_measurement;

    public LayerPin ( ISignalSource d, String n, IQuantity q )
    {
      super( d, n, q.get().unitType );
      d_measurement = q;
    }

    /** {@inheritDoc} */
    public boolean equals ( Object o )
    {
      // Two LayerPins are equal only when the superclass fields and the quantity both match.
      return ( o instanceof LayerPin )
        && super.equals( o )
        && d_measurement.equals( ((LayerPin)o).d_measurement );
    }

    /** {@inheritDoc} */
    public int hashCode ()
    {
      // The hash combines the same parts that equals compares, so equal pins hash alike; int
      // overflow simply wraps.
      return super.hashCode() - 1719520006 + d_measurement.hashCode();
    }
  } // class LayerPin
} // class LayerMeasurer
