/*
 * Turns each VENT record into one or more Vent objects for the model. process takes the geometry
 * from the first of XB, PBX/PBY/PBZ or MB that the record holds. XB gives one rectangle. A PB
 * plane gives one vent per mesh boundary face or obstruction polygon lying on that plane. MB
 * builds vents on one side of the mesh boundaries. Every created vent passes through addVent,
 * which reads the shared properties and records the vent in the record-to-vent map, while the mesh
 * boundary faces are computed once on first need and then reused.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Parser for VENT records.
 */

public class VentParser extends AFDSObjParser
{
  private final PinConnParser d_pinConns;
  private final ExSpecParser d_specParser;
  /**
   * Keyed by record in parse order; a record that yields no vent keeps a null value, and one that
   * yields several keeps only the last vent passed to addVent.
   */
  private Map<FDSParseRecord, Vent> d_ventMap;
  /**
   * Boundary faces of the merged meshes, null until getGridFaces first builds them; nothing here
   * resets it, so later calls reuse the first result.
   */
  private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;
  
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////
  
  public VentParser(FDS6ParsingInfo info, PinConnParser pcp, ExSpecParser xsp)
  {
    super(info);
    d_pinConns = pcp;
    d_specParser = xsp;
    d_ventMap = new LinkedHashMap<FDSParseRecord, Vent>();
    d_gridFaces = null;
  }
  
  
  /**
   * Returns the map of each parsed FDSParseRecord to the last Vent created
   * for it (null if none was created).
   */
  public Map<FDSParseRecord, Vent> getVentMap()
  {
    return d_ventMap;
  }
  
  @Override
  public void getRecordTypes(Set<String> outTypes)
  {
    outTypes.add("VENT");
  }
  
  
  @Override
  public void getUnsupportedFields(String type, Map<String, String> outUnsup)
  {
    // fields we don't parse
    outUnsup.put("L_EDDY", "UNSUPPORTED");
    outUnsup.put("L_EDDY_IJ", "UNSUPPORTED");
    outUnsup.put("MULT_ID", "UNSUPPORTED");
    outUnsup.put("N_EDDY", "UNSUPPORTED");
    outUnsup.put("REYNOLDS_STRESS", "UNSUPPORTED");
    outUnsup.put("TMP_EXTERIOR_RAMP", "UNSUPPORTED");
    outUnsup.put("VEL_RMS", "UNSUPPORTED");
  }
  
  
  @Override
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
  {
    // The surface is resolved once, before the geometry branch, so every vent made from this
    // record shares it.
    Surface vsurf = getSurfaceSafe(rec, (String)rec.get("SURF_ID", false), Vent.getSurfaceFilter());
    // The placeholder puts the record in the map even when no vent results, for example when the
    // MB path returns false.
    d_ventMap.put(rec, null);
    
    String id = generateName(rec, "ID", Intl.intl("Vent"));
    
    if (rec.contains("XB"))
    {
      UnitPoint3D[] bounds = parseXB(rec, "VENT", "XB", true);
      // Vents must be flat, so bounds with extent along all three axes are rejected here.
      int nLinear = countDimensions(bounds[0], bounds[1]);
      
      if (nLinear > 2)
      {
        throw new FDSRecordFormatException(rec, Intl.intl("Vents must be specified as two-dimensional objects."));
      }
      
      Vent vnt = new Vent(id, vsurf, AARectangle.construct(
        bounds[0].getPoint3dValue(Geometry.LU),
        bounds[1].getPoint3dValue(Geometry.LU), false));
      
      if (rec.contains("IOR"))
      {
        // An explicit IOR overrides the rectangle's own normal, using the integer orientation code
        // converted by GeomUtil.toWorldVec.
        vnt.setNormal(GeomUtil.toWorldVec(rec.getInteger("IOR", false)));
      }
      // Properties are read before the vent is handed to the model.
      addVent(rec, vnt);
      addObject(vnt);
    }
    else if (rec.contains("PBX"))
    {
      double x = rec.getUnitDouble("PBX", false).getValue(Geometry.LU);
      // With d set to -x, points whose x equals PBX satisfy x + d = 0; for example, PBX=2.5 gives
      // the plane x - 2.5 = 0.
      addVentsAlongPlane(rec, id, vsurf, new Plane3d(1, 0, 0, -x));
    }
    else if (rec.contains("PBY"))
    {
      double y = rec.getUnitDouble("PBY", false).getValue(Geometry.LU);
      addVentsAlongPlane(rec, id, vsurf, new Plane3d(0, 1, 0, -y));
    }
    else if (rec.contains("PBZ"))
    {
      double z = rec.getUnitDouble("PBZ", false).getValue(Geometry.LU);
      addVentsAlongPlane(rec, id, vsurf, new Plane3d(0, 0, 1, -z));
    }
    else if (rec.contains("MB"))
    {
      // The result is returned directly, because false means no mesh boundaries matched and the
      // record is kept as an additional record.
      return addVentsForGridFace(rec, vsurf, getMB(rec));
    }
    else
    {
      throw new FDSRecordFormatException(rec, Intl.intl("Vents must have geometry specified."));
    }
    
    return true;
  }
  
  
  /**
   * Reads the record's properties that are common to every vent geometry, then stores the vent in
   * the map and flags it as added; callers place the vent in the model themselves.
   */
  private void addVent(FDSParseRecord rec, Vent vnt) throws FDSRecordFormatException
  {
    // The box minimum serves as the default texture origin, and the whole box bounds where a fire
    // spread origin may lie.
    AABox bnds = vnt.getGeom().getBoundingBox(new AABox());
    
    vnt.setTextureOrigin(
      parseTexLoc(rec, bnds.getMin(), "VENT", "TEXTURE_ORIGIN"));
    
    Pair<UnitPoint3D, UnitDouble> fsprd = parseFireSpread(rec, vnt.getSurface(), bnds);
    
    if (fsprd != null)
    {
      vnt.setFireSpreadRate(fsprd.v2);
      vnt.setCenterPoint(fsprd.v1);
    }
    
    vnt.setRadius(rec.getUnitDouble("RADIUS"));
    applyColor(vnt, parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false));
    markSingleInputForRetrieval(rec, vnt, d_pinConns, "DEVC_ID", "CTRL_ID");
    vnt.setOptions(1, rec.getBoolean("OUTLINE", true));
    vnt.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
    
    // OPEN properties are kept only on a vent whose surface is the predefined OPEN surface; on any
    // other vent they are dropped with a warning.
    Vent.OpenProps oprops = parseOpenProps(rec);
    if (oprops != null)
    {
      if (vnt.getSurface().isPredefined(PredefSurf.OPEN))
      {
        vnt.setOpenProps(oprops);
      }
      else
      {
        addWarning(rec, 
          Intl.intl("OPEN vent properties specified for a non-OPEN vent."),
          Intl.intl("Ignoring OPEN vent properties"));
      }
    }
    
    vnt.setLouver(parseLouver(rec));
    parseCustomFDSProps(vnt, rec);
    // This replaces the null placeholder; when a record yields several vents, the last one wins.
    d_ventMap.put(rec, vnt);
    flagObjectAdded(vnt);
  }
  
  
  /**
   * Returns null without UVW, otherwise a vector of the first three array entries, each cast to
   * Double.
   */
  private Vector3d parseLouver(FDSParseRecord rec)
  {
    if (!rec.contains("UVW"))
    {
      return null;
    }
    
    FDSArray vals = rec.getArray("UVW", true);
    
    return new Vector3d(
      (Double)vals.get(0),
      (Double)vals.get(1),
      (Double)vals.get(2));
  }
  
  
  /**
   * Returns null unless at least one of the three keys is present; the exterior temperature and
   * the dynamic pressure with its ramp are then bundled together.
   */
  private Vent.OpenProps parseOpenProps(FDSParseRecord rec) throws FDSRecordFormatException
  {
    boolean hasTemp = rec.contains("TMP_EXTERIOR");
    boolean hasRamp = rec.contains("PRESSURE_RAMP");
    boolean hasDP = rec.contains("DYNAMIC_PRESSURE");
    
    if (!hasTemp && !hasRamp && !hasDP)
    {
      return null;
    }
    
    UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);
    
    if (hasRamp && !hasDP)
    {
      // The warning does not stop the ramp, which is still parsed and attached to whatever
      // DYNAMIC_PRESSURE value is read.
      addWarning(rec, Intl.intl("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"), "");
    }
    
    UnitDouble dp = rec.getUnitDouble("DYNAMIC_PRESSURE", true);
    
    TimeFunction ramp = parseTimeFunction(rec, (String)null, "PRESSURE_RAMP");
    TimeBasedValue<UnitDouble> dpTBV = new TimeBasedValue<UnitDouble>(dp, ramp);
    
    return new Vent.OpenProps(temp, dpTBV);
  }
  
  
  /**
   * Returns the spread origin and rate, or null when there is no positive rate, the surface cannot
   * spread fire, XYZ is missing, or XYZ lies outside the vent's bounding box; the last three cases
   * add a warning.
   */
  private Pair<UnitPoint3D, UnitDouble> parseFireSpread(
    FDSParseRecord rec, Surface surf, AABox bnds) throws FDSRecordFormatException
  {
    UnitDouble rate = rec.getUnitDouble("SPREAD_RATE");
    if ((rate == null) || (rate.getValueNoUnit() <= 0))
    {
      return null;
    }
    
    if (!Vent.isValidFireSpreadSurf(surf))
    {
      addWarning(rec, 
        String.format(Intl.intl
        ("%s is not a valid surface for spreading a fire on a vent."), surf.getName()),
        Intl.intl("Ignoring fire spread on vent."));
      return null;
    }
    
    UnitPoint3D loc = parseLoc(rec, Intl.intl("Vent"), "XYZ", false, false);
    
    if (loc == null)
    {
      addWarning(rec, Intl.intl("Vent with a fire spread rate did not specify a spread origin."),
        Intl.intl("Ignoring fire spread on vent."));
      return null;
    }
    
    UnitPoint3D min = new UnitPoint3D(bnds.getMin(), Geometry.LU);
    UnitPoint3D max = new UnitPoint3D(bnds.getMax(), Geometry.LU);
    
    // The checks are inclusive, so an origin on the box edge passes; for example, with a vent from
    // x=0 to x=1, an origin at x=1 is accepted.
    if ((min.xu().compareTo(loc.xu()) > 0) ||
        (max.xu().compareTo(loc.xu()) < 0) ||
        (min.yu().compareTo(loc.yu()) > 0) ||
        (max.yu().compareTo(loc.yu()) < 0) ||
        (min.zu().compareTo(loc.zu()) > 0) ||
        (max.zu().compareTo(loc.zu()) < 0))
    {
      addWarning(rec, Intl.intl("The fire spread origin must lie on the vent."),
        Intl.intl("Ignoring fire spread on vent."));
      return null;
    }
    
    return new Pair<UnitPoint3D, UnitDouble>(loc, rate);
  }
  
  
  private boolean addVentsForGridFace(
    FDSParseRecord rec, Surface surf, FDS6Const.VentMB mb) throws FDSRecordFormatException
  {
    Map<Grid, GridMergeUtil.BoundaryInfo> gridFaces = getGridFaces();
    
    if (gridFaces.isEmpty())
    {
      addWarning(rec, Intl.intl("Unable to match vent to mesh boundaries."),
        Intl.intl("Adding vent to Additional Records"));
      return false;
    }
    
    GridUtil.GridFace face = null;
    
    // face stays null for any MB value other than the six listed, and is passed on unchanged.
    switch (mb)
    {
      case XMIN: face = GridUtil.GridFace.XMIN; break;
      case XMAX: face = GridUtil.GridFace.XMAX; break;
      case YMIN: face = GridUtil.GridFace.YMIN; break;
      case YMAX: face = GridUtil.GridFace.YMAX; break;
      case ZMIN: face = GridUtil.GridFace.ZMIN; break;
      case ZMAX: face = GridUtil.GridFace.ZMAX; break;
      default: break;
    }
    
    List<Grid> grds = getContainer().getGridManager().flatten();
    List<Pair<Grid, List<Vent>>> ventInfo =
      GridUtil.constructVents(grds, gridFaces, surf, face);
    
    for (Pair<Grid, List<Vent>> pair : ventInfo)
    {
      for (Vent vnt : pair.v2)
      {
        addVent(rec, vnt);
      }
    }
    
    // These vents enter the model through the task rather than addObject, grouped per grid as
    // constructVents returned them.
    new AddGridBoundaryVentsTask(getContainer(), ventInfo).run();
    return true;
  }
  
  
  /**
   * Searches for paraxial, planar faces located on the given plane, creates
   * vents of the given ID on those faces, then adds them to the model.  If
   * there is more than one face, then we'll create several Vents named with
   * indices, and group those new vents together in a ModelComposite with the
   * given ID.
   */
  private void addVentsAlongPlane(
    FDSParseRecord rec, final String id, final Surface surf,
    final Plane3d plane) throws FDSRecordFormatException
  {
    // Rectangles come from two sources: mesh boundary faces on the plane, and obstruction polygons
    // on the plane found by the locator search below.
    final List<AARectangle> vfaces = new ArrayList<AARectangle>();
    
    for (Map.Entry<Grid, GridMergeUtil.BoundaryInfo> gmfEntry : getGridFaces().entrySet())
    {
      for (Face face : gmfEntry.getValue().faces)
      {
        // equal also matches planes with opposite normals, so face orientation does not matter.
        if (!equal(face.plane, plane, 1e-09))
        {
          continue;
        }
        
        AABox pbnds = face.getBounds();
        AARectangle parect = AARectangle.construct(pbnds.getMin(), pbnds.getMax(), false);
        
        if (parect == null)
        {
          continue;
        }
        
        vfaces.add(parect);
      }
    }
    
    // A box is reported as INTERSECTS when a corner lies on the plane or its corners fall on both
    // sides, and as OUTSIDE otherwise; for example, a box from x=1 to x=3 against PBX=2 has
    // corners at d=-1 and d=+1.
    ITest<AABox> test = new ITest<AABox>()
    {
      @Override
      public Containment test(AABox obj)
      {
        int nP = 0;
        int nN = 0;
        
        for (Point3d p : obj.getVerts())
        {
          double d = plane.dot(p);

          if (theUtil.eq0(d, 1e-09))
          {
            return Containment.INTERSECTS;
          }
          else if (theUtil.gt0(d, 1e-09))
          {
            ++nP;
          }
          else
          {
            ++nN;
          }

          if ((nP > 0) && (nN > 0))
          {
            return Containment.INTERSECTS;
          }
        }

        return Containment.OUTSIDE;
      }
    };
    
    IResult<IDisplayableGeomSrc> marker = new IResult<IDisplayableGeomSrc>()
    {
      public void mark(IDisplayableGeomSrc c, Containment cont)
      {
        if (!(c instanceof IObstruction))
        {
          return;
        }
        
        IObstruction obs = (IObstruction)c;
        IGeom geom = obs.getGeom().flatten().getLocalGeom();
        
        // Shell geometry contributes faces only when the obstruction's option 1 is set.
        if (geom.isShell() && !obs.getOptions(1))
        {
          return;
        }
        
        for (IPolygon p : (List<IPolygon>)(List)thunderheadeng.geometry.objs.GeomUtil.explode(geom, IPolygon.class))
        {
          AARectangle parect = rectFromFace(p, plane);
          if (parect != null)
          {
            vfaces.add(parect);
          }
        }
      }
    };
    
    // The locator is updated first so the search runs over current obstruction geometry.
    getContainer().getGeomLocator().updateDirty();
    getContainer().getGeomLocator().find(test, marker, true);
    
    if (vfaces.isEmpty())
    {
      String reason = Intl.intl("Vent does not intersect any solid obstructions.");
      String fix = Intl.intl("Skipping vent.");
      
      addWarning(new FDSParseWarning(rec, reason, fix));
      return;
    }
    
    int faceNum = 0;
    
    List<Vent> vents = new ArrayList<Vent>(vfaces.size());
    for (AARectangle parect : vfaces)
    {
      // Several faces get indexed names; for example, id V with three faces gives V[0], V[1] and
      // V[2].
      String thisId = (vfaces.size() > 1) ? String.format("%s[%d]", id, faceNum++) : id;
      Vent vnt = new Vent(thisId, surf, parect);
      addVent(rec, vnt);
      vents.add(vnt);
    }
    
    // A single vent is added directly, while several are wrapped in one ModelComposite that
    // carries the plain id.
    if (vents.size() == 1)
    {
      addObject(vents.get(0));
    }
    else
    {
      ModelComposite group = new ModelComposite(id);
      group.addAll(vents);
      getContainer().getObstructions().add(group);
    }
  }
  
  
  /**
   * Returns null for a face that is not a polygon or is not on the plane; otherwise returns the
   * polygon's axis-aligned bounding rectangle, so a non-rectangular polygon becomes its bounding
   * rectangle.
   */
  private static AARectangle rectFromFace(IFace face, Plane3d plane)
  {
    if (!(face instanceof IPolygon))
    {
      return null;
    }
    
    if (!equal(((IPolygon)face).getPlane(true), plane, 1e-09))
    {
      return null;
    }
    
    AABox pbnds = face.getBoundingBox(new AABox());
    
    return AARectangle.construct(pbnds.getMin(), pbnds.getMax(), false);
  }
  
  
  private void applyColor(Vent vnt, Color color)
  {
    // This is an identity comparison against the INVISIBLE_COLOR marker; a match hides the vent
    // and clears its colors.
    if (color == INVISIBLE_COLOR)
    {
      vnt.setVisible(false);
      vnt.setColors((Color)null);
    }
    else
    {
      vnt.setColors(color);
    }
  }
  
  
  /**
   * Returns null when MB is absent, the constant whose fdsName exactly equals the value, or throws
   * for any other value.
   */
  protected static FDS6Const.VentMB getMB(FDSParseRecord rec) throws FDSRecordFormatException
  {
    String val = rec.getString("MB", false);
    if (val == null)
    {
      return null;
    }
    
    for (FDS6Const.VentMB mb : FDS6Const.VentMB.values())
    {
      if (val.equals(mb.fdsName))
      {
        return mb;
      }
    }
    
    throw new FDSRecordFormatException(String.format
      (Intl.intl("Unrecognized value for %1$S: %2$s"), "MB", val));
  }
  
  
  protected Map<Grid, GridMergeUtil.BoundaryInfo> getGridFaces()
  {
    if (d_gridFaces == null)
    {
      List<Grid> flat = getContainer().getGridManager().flatten();
      // Grids from the flattened manager are merged with an empty second list, and only the
      // resulting boundary faces are cached.
      d_gridFaces = GridMergeUtil.mergeGrids(flat, Collections.EMPTY_LIST).faces;
    }
    
    return d_gridFaces;
  }
  
  
  /**
   * Returns whether the given planes represent the same plane, to
   * within the given epsilon.  Both the given (n, d) and (-n, -d) are
   * considered equal.
   */
  protected static boolean equal(Plane3d p1, Plane3d p2, double eps)
  {
    return p1.epsilonEquals(p2, eps) || p1.epsilonEquals(p2.negate(), eps);
  }
}
