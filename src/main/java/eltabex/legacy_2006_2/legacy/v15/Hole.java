/*
 * Models a translucent, material-less box that reuses AlignedBlock's two corner points, six faces
 * and event handling, but writes a "HOLE" input record instead of "OBST". Every color passed to
 * setColor is rebuilt with alpha (int)(255*0.4) = 102. This covers colors set directly, copied by
 * imprint or set during construction. Face materials are ignored: per-face setMaterial does
 * nothing, getMaterial(int) returns null, and dependsOnObject rejects any Material.
 * getInputRecords writes the corners in the configured length unit, an optional RGB value and the
 * name as the comment, and gives way to event records when there are any.
 */
package eltabex.legacy_2006_2.legacy.v15;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.legacy.v16.AlignedBlock;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

public class Hole extends AlignedBlock implements Serializable, Cloneable
{
  static final long serialVersionUID = 1L;
  
  // BEGIN: Statics
  
  // Hole - specific static variables
  private static final double ALPHA = 0.4;
  
  /**
   * Gray with alpha 102, the same translucency that setColor forces on every color.
   */
  public static final Color DEF_COLOR =
    new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.
        getBlue(), (int)(255*ALPHA));
  
  // END: Statics
  
  // ctor
  public Hole() 
  {
    this(null, null);
  }
  public Hole(final UnitPoint3D p_minPoint, final UnitPoint3D p_maxPoint)
  {
    this(p_minPoint, p_maxPoint, "Hole");
  }
  public Hole(final UnitPoint3D p_minPoint, final UnitPoint3D p_maxPoint,
              final String p_name)
  {
    // All six faces get a null material. The superclass constructor's setColor call already
    // dispatches to the override below.
    super(p_minPoint, p_maxPoint, p_name, null);
    
    setColor(null); // Start without a color
                      
  } // ctor
  
  public Object clone() 
  {
    return ((Hole) super.clone());
  }
  
  /**
   * Objects that are not Holes are ignored silently. The superclass imprint pauses and resumes
   * updates itself, so here it runs nested inside this method's own pause.
   */
  public void imprint(final Object obj)
  {
    if (!(obj instanceof Hole)) return;
    
    ADomainObject.pauseUpdates(this, false);

    super.imprint(obj);
    
    // Hole-specific
    final Hole other = (Hole) obj;
    // The copied color is already translucent; setColor applies alpha 102 again, so the RGB values
    // arrive unchanged.
    setColor(other.getColor());
    
    ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, 5) );
  }
  
  // Implemented for ADomainObject
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Hole)) return false;
    
    if ( !super.equals(obj) ) return false;
    
    return true;
  }
  public void setColor(final Color p_color)
  {
    // Override, and make sure that the color is translucent
    if (p_color != null)
    {
      // Only the alpha is replaced: Color.RED (255,0,0,255) is stored as (255,0,0,102).
      super.setColor(new Color(p_color.getRed(), p_color.getGreen(), 
          p_color.getBlue(), (int)(255*ALPHA)));
    }
    else
    {
      super.setColor(null);
    }
  }
  // Display text: the name in brackets, or empty
  public String toString()
  {
    // The result is " [name]" with a leading space, or "" when the name is null or empty.
    String s = "";
    final String name = getName();
    if (name != null && !name.equals(""))  
      s += " [" + name + "]";
    
    return s;
  } // toString()
  
  // the FDS string Type identifier
  public String getFDSType()
  {
    return ("HOLE");
  } // getFDSType() 
  
  // Adds the HOLE record (or its event records) to the given collection
  public void getInputRecords(Collection<FDSInputRecord> p_records) 
  {
    // Both corners must be set before this is called; each coordinate is converted to
    // FdsSISystem's length unit.
    FDSInputRecord rec = new FDSInputRecord();
    rec.setType("HOLE");
    final UnitPoint3D minPoint = (UnitPoint3D)getMinPoint();
    final UnitPoint3D maxPoint = (UnitPoint3D)getMaxPoint();
    
    Vector vec = new Vector(6);
    
    final Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
    
    // XB order is xmin, xmax, ymin, ymax, zmin, zmax.
    vec.add( new Double(minPoint.x(lengthUnit)) );
    vec.add( new Double(maxPoint.x(lengthUnit)) );
    vec.add( new Double(minPoint.y(lengthUnit)) );
    vec.add( new Double(maxPoint.y(lengthUnit)) );
    vec.add( new Double(minPoint.z(lengthUnit)) );
    vec.add( new Double(maxPoint.z(lengthUnit)) );
    rec.setValue("XB", vec);
    
    rec.setComment(getName());  // name becomes the "comment" field
    
    if (getColor() != null)
    {
      // getRGBComponents gives red, green and blue in 0..1 plus alpha. Alpha is dropped, so the
      // record carries no translucency: gray 128 is written as about 0.502.
      final float[] floats = getColor().getRGBComponents(null);
      
      Vector trip = new Vector(3);
      trip.add( new Double(floats[0]) );
      trip.add( new Double(floats[1]) );
      trip.add( new Double(floats[2]) );
      rec.setValue("RGB", trip);
    }
    
    // When events produce records derived from rec, those replace it; otherwise rec itself is
    // added.
    java.util.Collection recs = getEventInputRecords(rec);
    if (recs.size() != 0)
    {
      p_records.addAll(recs);
    }
    else p_records.add(rec);
  }
  
  // overriding to do nothing: holes carry no materials
  public void setMaterial(int i, Material p_surf)
  {
  }
  public Material getMaterial(int i)
  {
    return null;
  }
  public String getTypeDescription()
  {
    return "Hole";
  }
  
  // Holes never depend on a material
  public boolean dependsOnObject(IDependedOn p_o)
  {
    if (p_o instanceof Material) return false;
    else return super.dependsOnObject(p_o);
  }
}
