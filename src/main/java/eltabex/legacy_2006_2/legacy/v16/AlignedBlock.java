/*
 * Models an axis-aligned box obstruction defined by two UnitPoint3D corners, six face objects
 * holding per-face materials in MIN_X..MAX_Z order, and three flags, all written to an "OBST"
 * input record. Setters store the value first and then fire FDSObjectDomainEvent code 5 through
 * ADomainObject. imprint and undo wrap several changes between pauseUpdates and resumeUpdates.
 * readObject upgrades streams below version 15 from an older field layout. ModifyGeomTask
 * snapshots the corners and face materials before modify() so that undo can restore them.
 */
package eltabex.legacy_2006_2.legacy.v16;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFace;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.IFace;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.util.ATask;

public class AlignedBlock extends AbstractFDSObject
                            implements Serializable, Cloneable
{
  static final long serialVersionUID = 1L;
  
  // ctor
  public AlignedBlock(final Material p_mat)
  {
    this(null, null, p_mat);
  }
  public AlignedBlock(final UnitPoint3D p_minPoint, final UnitPoint3D p_maxPoint,
                      final Material p_mat)
  {
    this(p_minPoint, p_maxPoint, "Obstruction", p_mat);
  }
  public AlignedBlock(final UnitPoint3D p_minPoint, 
                      final UnitPoint3D p_maxPoint,
                      final String p_name, 
                      final Material p_mat)
  {
    this(p_minPoint, p_maxPoint, p_name, null, p_mat);
  }
  
  public AlignedBlock(final UnitPoint3D p_minPoint, 
                      final UnitPoint3D p_maxPoint,
                      final String p_name, 
                      final Color p_color,
                      final Material p_mat)
  {
    super(p_name);
    
    d_minPoint = p_minPoint;
    d_maxPoint = p_maxPoint;

    // Initialize the faces
    d_faces = new Vector(NUM_FACES);
    // Face i is created for index i, so d_faces.get(i) always matches the MIN_X..MAX_Z constants;
    // all six start with the same material.
    for (byte i = MIN_X; i <= MAX_Z; i++)
    {
      d_faces.add( new AlignedBlockFace(this, i, p_mat) );
    }
    
    // A virtual call: a subclass override such as Hole's runs here, before the subclass
    // constructor body.
    setColor(p_color);
  } // ctor

  public Object clone() 
  {
    return ((AlignedBlock) super.clone());
  }
  
  protected void imprint(final Object obj)
  {
    // Anything that is not an AlignedBlock is ignored without error.
    if (!(obj instanceof AlignedBlock)) return;
    
    ADomainObject.pauseUpdates(this, false);

    super.imprint(obj);
    
    // AlignedBlock-specific
    final AlignedBlock other = (AlignedBlock) obj;

    // Have to do this little dance to ensure that the faces' obstructions
    // point to this object
    Iterator faces = getFaceIterator();
    while (faces.hasNext())
    {
      ((AlignedBlockFace) faces.next()).d_block = this;
    }
    
    // The source must have both corners set. Each block receives its own point objects from clone,
    // so later changes to one block's points do not reach the other.
    d_minPoint = (UnitPoint3D) other.d_minPoint.clone();
    d_maxPoint = (UnitPoint3D) other.d_maxPoint.clone();
    
    d_thicken = other.d_thicken;
    d_permitHole = other.d_permitHole;
    d_sawtooth = other.d_sawtooth;

    // fire an event to indicate that we're changing min/max points
    ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, 5) );
    
  }
  
  // Implemented for ADomainObject
  public boolean equals(Object obj)
  {
    // Corners match when both are null or equal by UnitPoint3D.equals; then the three flags must
    // match. This method adds no face comparison of its own.
    if (!super.equals(obj) ) return false;
    
    final AlignedBlock other = (AlignedBlock) obj;
    if (d_minPoint == null && other.d_minPoint == null || 
        d_minPoint != null && d_minPoint.equals(other.d_minPoint))
    {
      if (d_maxPoint == null && other.d_maxPoint == null || 
          d_maxPoint != null && d_maxPoint.equals(other.d_maxPoint))
      {
        if (d_thicken       != other.d_thicken ||
            d_permitHole    != other.d_permitHole ||
            d_sawtooth      != other.d_sawtooth
            ) return false;
      }
      else return false;
    }
    else return false;
    
    return true;
  }
  public String getPropertyHashString()
  {
    // Corners are always written in meters, so the string does not change with the configured
    // length unit.
    final BaseUnit unit = SI.METER;

    String s = super.getPropertyHashString();
    if (d_minPoint != null)
    {
      s += d_minPoint.x( unit ) + "," + d_minPoint.y( unit ) + "," + 
            d_minPoint.z( unit ) + ";";
    }
    if (d_maxPoint != null)
    {
      s += d_maxPoint.x( unit ) + "," + d_maxPoint.y( unit ) + "," + 
            d_maxPoint.z( unit ) + ";";
    }

    // With min (0,0,0), max (1,2,3) and default flags the suffix is
    // "0.0,0.0,0.0;1.0,2.0,3.0;true,false,true;". The flag order is permitHole, thicken, sawtooth,
    // not the declaration order.
    s += d_permitHole + "," + d_thicken + "," + d_sawtooth + ";";
  
    return s;
  }
  
  // For backwards-compatibility into an AlignedBlock
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    // The compatibility only applies when the stream is the special stream
    if (!(in instanceof EltaBexObjectInputStream) )
    {
      // Plain ObjectInputStreams always use default serialization, whatever version wrote them.
      in.defaultReadObject();
      return;
    }
    
    final EltaBexObjectInputStream piptin = (EltaBexObjectInputStream)in;
    if ( piptin.getVersion() < 15 )
    {
      ensureKeyed();
      
      // Superclass fields are restored before this method runs, so a null name is taken to mean
      // the old layout.
      if (getName() == null) // Old version
      {
        initDomainHelper();
        
        // Old object - fill in the fields
        System.out.print("Reading old Block object into AlignedBlock: ");
    
        // Reads this class's stream fields by name. Old streams use d_name, d_minPoint, d_maxPoint
        // and d_materials.
        final ObjectInputStream.GetField fields = in.readFields();
        final String name = (String)fields.get("d_name", null);
        taskSetName(name).run();
        setVisible(true);
        
        d_minPoint = (UnitPoint3D) fields.get("d_minPoint", null);
        d_maxPoint = (UnitPoint3D) fields.get("d_maxPoint", null);
        
        // The old array is indexed by face index, so it must hold at least six entries in
        // MIN_X..MAX_Z order.
        final Material[] surfs = (Material[]) fields.get("d_materials", null);
        // Initialize the faces, in an order consistent with MIN..MAX
        d_faces = new Vector(NUM_FACES);
        for (byte i = MIN_X; i <= MAX_Z; i++)
        {
          d_faces.add( new AlignedBlockFace(this, i, surfs[i]) );
        }
        
        initEvents();
   
        // Old files get these flags switched on; thicken stays off
        d_permitHole = true;
        d_sawtooth = true;
      }
      else
      {
        // A pre-15 stream whose superclass state carries a name already uses this class's layout.
        in.defaultReadObject();
      }
    }
    else
    {
      in.defaultReadObject();
    }
  }
  
  // FIELD
  private UnitPoint3D d_minPoint;
  
  public void setMinPoint(final UnitPoint3D pt)
  {
    // The point is stored as given, not cloned, and code 5 fires at once. Nothing checks that it
    // stays below the max corner.
    d_minPoint = pt;
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }
  public void setMaxPoint(final UnitPoint3D pt)
  {
    d_maxPoint = pt;
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }
  
  public UnitPoint3D getMinPoint() 
  { 
    return d_minPoint; 
  } // getMinPoint()
  
  // FIELD
  private UnitPoint3D d_maxPoint;
  
  public UnitPoint3D getMaxPoint() 
  { 
    return d_maxPoint; 
  } // getMaxPoint()
  
  // Extra properties FLAGS, written to the OBST record
  private boolean d_permitHole = true;
  
  private boolean d_sawtooth = true;
  
  private boolean d_thicken = false;
  
  public String toString()
  {
    String s = "";
    final String name = getName();
    if (name != null && !name.equals(""))  
      s += " [" + name + "]";
    
    return s;
  } // toString()
  
  public int getNumFaces() 
  { 
    return NUM_FACES; 
  }

  public Material getMaterial(final int i) 
  { 
    return ((AlignedBlockFace) d_faces.get(i)).getMaterial(); 
  }

  public void setMaterial(final int i, final Material m) 
  { 
    ((AlignedBlockFace) d_faces.get(i)).setMaterial(m); 
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }
  /**
   * Materials are compared by identity. Faces A,A,A,A,B,A give null, and so do six null materials,
   * which makes isUniformMaterial false in that case.
   */
  public Material getMaterial() // overriding..
  {
    Material mat = getMaterial(0);
    for (int i = 0; i < NUM_FACES; i++)
    {
      if (mat != getMaterial(i)) return null;
    }
    return mat;
  }
  public boolean isUniformMaterial()
  {
    return (getMaterial() != null);
  }
  
  public String getFDSType()
  {
    return ("OBST");
  } // getFDSType()
  
  // Adds the OBST record (or its event records) to the given collection
  public void getInputRecords(Collection<FDSInputRecord> p_records)
  {
    FDSInputRecord rec = new FDSInputRecord();
    rec.setType("OBST");
    
    Vector vec = new Vector(NUM_FACES);
    
    final Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
    
    vec.add( new Double(d_minPoint.x(lengthUnit)) );
    vec.add( new Double(d_maxPoint.x(lengthUnit)) );
    vec.add( new Double(d_minPoint.y(lengthUnit)) );
    vec.add( new Double(d_maxPoint.y(lengthUnit)) );
    vec.add( new Double(d_minPoint.z(lengthUnit)) );
    vec.add( new Double(d_maxPoint.z(lengthUnit)) );
    rec.setValue("XB", vec);
    
    if ( isUniformMaterial() )
    {
      // One material covers all six faces.
      rec.setValue("SURF_ID", getMaterial(0).getName() );
    } // if all faces have same surface type
    else // We can take a shortcut if the x-faces and y-faces all have same
    {
      // Every face needs a non-null material in this branch, since getName is called on each one
      // used.
      final Material xMaterial = getMaterial(MIN_X);
      
      if ( (xMaterial == getMaterial(MAX_X)) &&
           (xMaterial == getMaterial(MIN_Y)) &&
           (xMaterial == getMaterial(MAX_Y)) ) 
      {
        // Save space by using only 3 materials (top, sides, bottom)
        Collection mats = new VectorFromArray( 
            new String[] {getMaterial(MAX_Z).getName(),
                         getMaterial(MIN_X).getName(),
                         getMaterial(MIN_Z).getName()} );
       
        // Order is top (MAX_Z), sides, bottom (MIN_Z): sides A, top B and bottom C give [B, A, C].
        rec.setValue("SURF_IDS", mats);
      }
      else // All 6 faces have different types
      {
        Vector v = new Vector(NUM_FACES);
        for (int i = 0; i < NUM_FACES; i++)
        {
          v.add( getMaterial(i).getName() );
        }
        // Names are listed in face-index order, Min X through Max Z.
        rec.setValue("SURF_ID6", v);
      }
    } // if faces have different types
    
    final Color color = getColor();
    if (color != null)
    {
      // Alpha is discarded; only red, green and blue in 0..1 are written.
      float[] floats = color.getRGBComponents(null);
      Vector v = new Vector(3);
      v.add( new Double(floats[0]) );
      v.add( new Double(floats[1]) );
      v.add( new Double(floats[2]) );
      rec.setValue("RGB", v);
    }
    
    // Unlike RGB and the surface keys, the three flags are written to every record.
    rec.setValue("PERMIT_HOLE", new Boolean(d_permitHole));
    rec.setValue("SAWTOOTH", new Boolean(d_sawtooth));
    rec.setValue("THICKEN", new Boolean(d_thicken));

    rec.setComment(getName());  // name becomes the "comment" field
    
    // Records built from rec by events replace it when there are any.
    java.util.Collection recs = getEventInputRecords(rec);
    if (recs.size() != 0)
    {
      p_records.addAll(recs);
    }
    else p_records.add(rec);
  } // getInputRecords()

  public boolean permitsHole() { return d_permitHole; }
  
  public boolean isSawtoothed() { return d_sawtooth; }
    
  public boolean isThickened() { return d_thicken; }
    
  public void setPermitsHole(final boolean b)
  {
    d_permitHole = b;
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }

  public void setIsSawtoothed(final boolean b)
  {
    d_sawtooth = b;
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }

  public void setIsThickened(final boolean b)
  {
    d_thicken = b;
    ADomainObject.fireDomainEvent( this, new FDSObjectDomainEvent(this, 5) );
  }
  
  public String getTypeDescription()
  {
    return ("Aligned Block");
  }
  
  /**
   * All three answers are fixed: not rasterizable, not solid, and no interior fragment generator.
   */
  public boolean isRasterizable() { return false; }
  
  public boolean isSolid() { return false; }

  public IFDSFragGenerator getInteriorFragGenerator()
  { 
    return null; 
  }
  
  // Face indices
  public static final byte MIN_X = 0;
  public static final byte MAX_X = 1;
  public static final byte MIN_Y = 2;
  public static final byte MAX_Y = 3;
  public static final byte MIN_Z = 4;
  public static final byte MAX_Z = 5;
  
  /**
   * Must equal MAX_Z + 1, because some loops run MIN_X..MAX_Z and others 0..NUM_FACES-1 over the
   * same list.
   */
  public static final int NUM_FACES = 6;
  
  /**
   * Indexed by a face's d_index; an index outside 0..5 makes getName throw.
   */
  private static final String[] FACE_NAMES = 
      {"Min X", "Max X", "Min Y", "Max Y", "Min Z", "Max Z"};
  

  // Rotation axes
  private static final byte X = 0;
  private static final byte Y = 1;
  private static final byte Z = 2;
  
  private static final int NUM_ROT_AXES = 3;
  
  // The index rotation for the faces on each of 3 axes
  // First index is the axis number 0..2, second index is the
  // original face index (0..5), result byte index is the resultant index
  private static final byte[][] FACE_INDEX_ROT_LU =
      new byte[NUM_ROT_AXES][NUM_FACES];
  
  // INITIALIZATION OF ROTATION LU TABLE
  static
  {
    // Each row is a permutation that fixes the two faces on its own axis and cycles the other
    // four. About X: MIN_Y to MIN_Z, MIN_Z to MAX_Y, MAX_Y to MAX_Z, MAX_Z to MIN_Y.
    FACE_INDEX_ROT_LU[X][MIN_X] = MIN_X;
    FACE_INDEX_ROT_LU[X][MAX_X] = MAX_X;
    FACE_INDEX_ROT_LU[X][MIN_Y] = MIN_Z;
    FACE_INDEX_ROT_LU[X][MAX_Y] = MAX_Z;
    FACE_INDEX_ROT_LU[X][MIN_Z] = MAX_Y;
    FACE_INDEX_ROT_LU[X][MAX_Z] = MIN_Y;
    
    // About Y: MIN_X to MAX_Z, MAX_Z to MAX_X, MAX_X to MIN_Z, MIN_Z to MIN_X.
    FACE_INDEX_ROT_LU[Y][MIN_X] = MAX_Z;
    FACE_INDEX_ROT_LU[Y][MAX_X] = MIN_Z;
    FACE_INDEX_ROT_LU[Y][MIN_Y] = MIN_Y;
    FACE_INDEX_ROT_LU[Y][MAX_Y] = MAX_Y;
    FACE_INDEX_ROT_LU[Y][MIN_Z] = MIN_X;
    FACE_INDEX_ROT_LU[Y][MAX_Z] = MAX_X;
    
    // About Z: MIN_X to MIN_Y, MIN_Y to MAX_X, MAX_X to MAX_Y, MAX_Y to MIN_X.
    FACE_INDEX_ROT_LU[Z][MIN_X] = MIN_Y;
    FACE_INDEX_ROT_LU[Z][MAX_X] = MAX_Y;
    FACE_INDEX_ROT_LU[Z][MIN_Y] = MAX_X;
    FACE_INDEX_ROT_LU[Z][MAX_Y] = MIN_X;
    FACE_INDEX_ROT_LU[Z][MIN_Z] = MIN_Z;
    FACE_INDEX_ROT_LU[Z][MAX_Z] = MAX_Z;
  }
  
  // Inner class
  public static class AlignedBlockFace 
    extends AbstractFace
    implements Serializable
  {
    static final long serialVersionUID = 1L;

    // ctor
    public AlignedBlockFace() { super(); }
    /**
     * The index selects this face's name and its slot in the owning block's face list.
     */
    public AlignedBlockFace(final AlignedBlock block, 
                            final byte p_index, 
                            final Material mat
                           )
    {
      super(mat);
      
      d_block = block;
      d_index = p_index;
    }
    public Object clone() 
    {
      return (super.clone());
    }
    /**
     * The owning block is not compared. Faces from different blocks are equal when the superclass
     * agrees and their indices match.
     */
    public boolean equals(Object obj)
    {
      if (!super.equals(obj) ) return false;
      
      if (!(obj instanceof AlignedBlockFace) ) return false;
      
      final AlignedBlockFace other = (AlignedBlockFace) obj;
      
      if (d_index != other.d_index) return false;
      
      return true;
    }
    public void setMaterial(Material p_surf)
    {
      super.setMaterial(p_surf);
    }
    public String getName()
    {
      return ( FACE_NAMES[d_index] );
    }
    public void getGeometry(final Geometry geom)
    {
      // Not implemented
    }

    // FIELD d_block - back pointer to the containing object
    private AlignedBlock d_block;
    
    // FIELD d_index - the index of this face in the face array 0..5
    private byte d_index;

    // Only the 'byte' index is read back, defaulting to 0 when absent
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
      // Only d_index is restored, defaulting to 0 (Min X). d_block stays null after
      // deserialization until something assigns it, as imprint does.
      final ObjectInputStream.GetField fields = in.readFields();
      d_index = fields.get("d_index", (byte)0);
    }
    
    // No vertices for an aligned block face
    public UnitPoint3D[] getVerts()
    {
      return null;
    }
 
    // The block owning this face
    public FDSObject getAttachedObj()
    {
      return d_block;
    }
  
    public IFDSFragGenerator getFDSFragGenerator()
    {
      return null;
    }
  } // AlignedBlockFace inner class

  // Undoable task that modifies the block's corners and face materials
  private abstract class ModifyGeomTask extends ATask
  {
    // ctor
    public ModifyGeomTask(int p_taskType, boolean p_undoable)
    {
      // The task type and undoable flag pass straight to ATask.
      super(p_taskType, p_undoable);
    }
    
    public abstract void modify();
    
    public void undo()
    {
      // The restore runs between pause and resume, like imprint. Materials go straight to the
      // faces, not through AlignedBlock.setMaterial, so no per-face event fires. undo needs run to
      // have set the snapshot first.
      ADomainObject.pauseUpdates(AlignedBlock.this);
      setMinPoint(d_min);
      setMaxPoint(d_max);
      for (int i = 0; i < NUM_FACES; i++)
      {
        ((IFace)AlignedBlock.this.d_faces.get(i)).setMaterial(d_mats[i]);
      }
      ADomainObject.resumeUpdates(AlignedBlock.this);
    }
    
    private UnitPoint3D d_min;
    private UnitPoint3D d_max;
    private final Material[] d_mats = new Material[NUM_FACES];
    public void run()
    {
      // Both corners must be set. Clones are taken so that changes modify() makes to the stored
      // point objects do not alter the snapshot.
      d_min = (UnitPoint3D)getMinPoint().clone();
      d_max = (UnitPoint3D)getMaxPoint().clone();
      for (int i = 0; i < NUM_FACES; i++)
      {
        d_mats[i] = ((IFace)d_faces.get(i)).getMaterial();
      }
      
      // Subclasses put their change in modify; run always takes the snapshot first.
      modify();
    }
  } // ModifyGeomTask
} // AlignedBlock
