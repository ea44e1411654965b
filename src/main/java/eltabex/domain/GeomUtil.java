/*
 * Static geometry helpers added on top of the library GeomUtil. They cover bounding boxes (plain
 * and with length units), collapsing uniform per-primitive arrays to one element and expanding
 * them back, crease outlines, box-only cull detection, face-to-polygon conversion and an undoable
 * change-event task. The largest part builds clip caps. The display geometry is flattened and its
 * shells removed, and a Model gets one cap rectangle per clip plane that cuts the bounds. Geometry
 * faces are merged in and the faces not shared with a cap are deleted. Each surviving cap face
 * inside the region and inside the solid becomes a polygon, coloured from the props indexed by its
 * plane.
 */
package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.ManifoldSolid;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class GeomUtil extends thunderheadeng.geometry.objs.GeomUtil
{
  public static AABox getBounds(IGeom obj){
    AABox box = new AABox();
    obj.getBoundingBox(box);
    return box;
  }

  public static AABox getBounds(IGeomSource src){
    return src.getBounds();
  }

  /**
   * Union of every source's bounds. An empty collection returns a freshly constructed AABox
   * unchanged.
   */
  public static AABox getBounds(Collection<? extends IGeomSource> objs){
    AABox box = new AABox();
    for(IGeomSource src : objs){
      box.add(src.getBounds());
    }
    return box;
  }

public static UnitAABox getUnitBounds(IGeomSource src){
    return new UnitAABox(getBounds(src),Geometry.LU);
  }

  public static UnitAABox getUnitBounds(IGeom obj){
    return new UnitAABox(getBounds(obj),Geometry.LU);
  }

  //-------------------------------------------------------------------------
  // surface optimization methods
  
  public static <T> boolean isUniform(T[] array, boolean doIdentityCheck){
    // An empty array counts as not uniform, so optimizeArray returns it untouched.
    if(array.length==0)
      return false;

    T s0 = array[0];
    // Identity mode compares references with !=; otherwise theUtil.equal is used for each element
    // against the first.
    if(doIdentityCheck){
      for(int i=1; i<array.length; i++){
        if(array[i]!=s0 )
          return false;
      }
    } else{
      for(int i=1; i<array.length; i++){
        if(!theUtil.equal(s0, array[i]) )
          return false;
      }
    }
    return true;
  }

  public static <T> T[] optimizeArray(T[] array, Class<T> type, boolean doIdentityCheck)
  {
    // Example: [a,a,a] becomes a new one-element [a], while [a,b,a] is returned as is. A
    // one-element array is returned as is because of the length check.
    if(isUniform(array, doIdentityCheck) && array.length > 1){
      T[] tmp = (T[])Array.newInstance(type, 1);
      tmp[0] = array[0];
      return tmp;
    }
    return array;
  }

  /**
   * Surfaces are compared by identity, while colors below are compared by equality.
   */
  public static boolean isUniform(Surface[] surfaces){
    return isUniform(surfaces, true);
  }
  
  public static Surface[] optimize(Surface[] surfaces){
    return optimizeArray(surfaces, Surface.class, true);
  }

  public static boolean isUniform(Color[] colors){
    return isUniform(colors, false);
  }
  
  public static Color[] optimize(Color[] colors){
    return optimizeArray(colors, Color.class, false);
  }


  //----------------------------------------------------------------------
  
  public static DisplayGeom convertToOutline(DisplayGeom obj){
    // Flattens the node first so that primitive indices line up with the element sources and
    // obj.props subsets taken by base offset.
    IGeomNode node = obj.node.flatten();
    List<IPrimitive> prims = GeomUtil.explodeToTypes(node.getLocalGeom(), 7);
    
    IElemSource creaseElements = node.getElements(Elements.CREASE);
    IElemSource orientElements = node.getElements(Elements.ORIENT);
    
    final List<Point3d> verts = new ArrayList<>();
    final PropsBuilder propsb = new PropsBuilder();
    
    // Each polygon batch with its display flag set is walked loop by loop, one edge at a time.
    // Each crease edge adds two vertices and one props entry, so vertex pairs and props stay
    // aligned.
    Elements.processPolys(prims, (polys, base, dspFlags) -> {
        if(!dspFlags) return;        

        // todo: only proc once per edge
        Iterator<Boolean> isCrease = creaseElements.subset(base, polys.size()).generate(Boolean.class, 
          polys,
          orientElements.subset(base, polys.size()),
          obj.props.subset(base, polys.size())).iterator(); 
        
        Iterator<IPrimProps> propsi = obj.props.subset(base, polys.size()).iterator();

        for (IPrimitive prim : polys) {
          IPolygon poly = (IPolygon) prim;
          IPrimProps props = propsi.next();

          int numLoops = poly.getNumLoops();
          for (int i = 0; i < numLoops; i++) {
            int numPoints = poly.getNumPoints(i);
        
            for (int p = 0; p < numPoints; p++) {
              // isCrease is advanced for every edge, kept or not, so it stays in step with the
              // edge order it was generated for.
              if(!isCrease.next()) continue;
              verts.add(poly.getPoint(i, p));
              // The modulo closes the loop. With 4 points the edges are 0-1, 1-2, 2-3 and 3-0.
              verts.add(poly.getPoint(i, (p + 1) % numPoints));
                
              propsb.add(props);
            }
          }
        }
        
    });
    
    // Sequential indices over the collected vertices pair them up as the segments added above.
    Mesh mesh = new Mesh(theUtil.toArray(verts, Point3d.class), theUtil.sequentialList(0,verts.size()),(byte) 1);

    IPropsSrc props = propsb.finalizeProps();

    return new DisplayGeom(GeomNodeUtil.newNode(mesh),props);
  }


  //----------------------------------------------------------------------

  public static boolean isCullGeom(IGeomNode node) {
    // True if the node's own geometry or any descendant is cull geometry.
    if (isCullGeom(node.getLocalGeom())) {
      return true;
    }

    for (IGeomNode child : node.getChildren()) {
      if (isCullGeom(child)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Box geometry counts as cull geometry, a proxy is judged by its base, and a group counts only
   * when every child does. An empty group therefore returns true.
   */
  public static boolean isCullGeom(IGeom geom) {
    if (geom instanceof AABoxGeom) {
      return true;
    } else if (geom instanceof IProxyGeom) {
      return isCullGeom(((IProxyGeom) geom).getBase());
    } else if (geom instanceof GeomGroup) {
      for (IGeom child : ((GeomGroup) geom).children) {
        if (!isCullGeom(child)) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }


  //----------------------------------------------------------------------

  public static List<IPolygon> toPolys(IFace face, double error, boolean splitConcavePolys) {
    ArrayList<IPolygon> tmp = new ArrayList<>();
    toPolys(face, error, splitConcavePolys, tmp);
    return tmp;
  }

  /* Caller must clear list */
  public static void toPolys(IFace face, double error, boolean splitConcavePolys, List<IPolygon> output) {
    // A polygon is kept as is unless splitting is requested and it has more than one loop. Every
    // other face, and every multi-loop polygon when splitting, is triangulated with the given
    // error. Results are appended to output.
    if(face instanceof IPolygon){
      IPolygon poly = (IPolygon)face;
      if(splitConcavePolys == false || poly.getNumLoops() <= 1){
        output.add(poly);
        return;
      }
    }
    
    //todo: merge tris 
    output.addAll(thunderheadeng.geometry.objs.GeomUtil.getTriangles(error,face));
  }
  
  //----------------------------------------------------------------------
  
  public static <T> T[] matchPrimCount(IGeomNode node, int type, T[] props, Class<T> cls) {
    return matchPrimCount(node, type, props, cls, false);
  }
  
  public static <T> T[] matchPrimCount(IGeomNode node, int type, T[] props, Class<T> cls, boolean forceNew){
    return matchPrimCount(props, cls, forceNew, node.getNumPrims(type));
  }
  
  /**
   * 
   * @param forceNew Always ensure that object is not the same as the input
   * @return input arg if not uniform-optimized else new array same length as prims
   */
  public static <T> T[] matchPrimCount(T[] props, Class<T> cls, boolean forceNew, int targetCount) {
    
    // Matching lengths return the input, or a clone when forceNew is set. Otherwise the single
    // uniform element is repeated. Example: [c] with targetCount 3 gives [c,c,c], always a new
    // array.
    if(props.length == targetCount) return forceNew ? props.clone() : props;
    
    assert(props.length == 1);
    T[] tmp = (T[]) Array.newInstance(cls, targetCount);
    for (int i = 0; i < targetCount; i++) {
      tmp[i] = props[0];
    }
    return tmp;
  }
  
  //----------------------------------------------------------------------
  
  public static Task taskChanged(final IPyroObject d_obj) {
    return new ChangedTask(d_obj);
  }
  
  /**
   * run and undo both fire changedEvt, so listeners are notified on apply, undo and redo alike.
   */
  private static class ChangedTask extends AUndoableTask {
    
    private final IPyroObject d_obj;

    public ChangedTask (IPyroObject d_obj){
      this.d_obj = d_obj;
    }

    @Override
    public void run() {
      d_obj.changedEvt();
    }

    @Override
    public void undo() {
      d_obj.changedEvt();
    }
  }

  //----------------------------------------------------------------------

  public static IPolygon toPoly(Face face){
    return toPoly(face, ids -> {});
  }
  
  /**
   * Loops with fewer than 3 edges are skipped. Each edge contributes the location of its v1, so
   * every loop vertex appears once, and the consumer is given each edge's group ids.
   */
  public static IPolygon toPoly(Face face, Consumer<int[]> c){
    List<Point3d[]> loops = new ArrayList<>();
    for(int i=0; i<face.edgeLoops.size(); i++){
      FaceLoop loopUse = face.edgeLoops.get(i);
      if(loopUse.edges.size() < 3) continue;

      Point3d[] loopVerts = new Point3d[loopUse.edges.size()]; 
      for(int j=0; j<loopUse.edges.size(); j++){
        EdgeUse edge = loopUse.edges.get(j);
        loopVerts[j] = edge.v1().loc;
        c.accept(edge.edge.groups);
      }
      loops.add(loopVerts);
    }
    return PolyUtil.newPoly(theUtil.toArray(loops, Point3d[].class));
  }

  /** 
   * @param uvs Defines (u,v) coords for faces corresponding to indexes of polys. Used to 
   * generate clip caps with valid texture coordinates.
   */
  public static DisplayGeom generateClipCaps(IPyroDisplayProps displayProps,
                                       DisplayGeom displayGeom, 
                                       ConvexHull region, 
                                       IPropsSrc facePropSrc,
                                       boolean requirePropsSrc,
                                       IElemSource<Point2d> uvs) {
    
    // Each of these early exits returns EMPTY: no display props, no matching primitives, or only
    // shells.
    if(displayProps == null) return DisplayGeom.EMPTY;
    try {
      if(displayGeom.node.getNumPrims(1) == 0) return DisplayGeom.EMPTY;
      
      // remove shells 
      Collection<Pair<TransformInfo, IGeom>> tmp = displayGeom.node.quickFlatten(1);
      tmp = theUtil.filter(tmp, arg -> { 
        return !arg.v2.isShell(); });
      if(tmp.isEmpty()) return DisplayGeom.EMPTY;
      
      AABox overallBounds = displayGeom.node.getBoundingBox(new AABox());
      
      // Caps are only needed when the region cuts through the geometry's bounds; bounds fully
      // inside or outside give nothing.
      if(region.test(overallBounds) != Containment.INTERSECTS) return DisplayGeom.EMPTY;
      
      Model clipCapModel = null;
      Matrix4d clippingPlaneXform = null, workingPlaneXform = null;
      Point3d tmpPt = null;
      AABox workPoly = null;
      
      // create plane faces
      
      Plane3d[] clipPlanes = region.getPlanes();
      for(int i=0; i<clipPlanes.length; i++){
        Plane3d plane = clipPlanes[i];

        if(Inter3D.testPlaneAABox(plane, overallBounds, 1e-06) != 0.0){
          continue; // no capping faces needed!
        }

        // The model and scratch objects are created only once the first cutting plane is found.
        // Later planes reuse them, and workPoly is reset before reuse.
        if(clipCapModel == null){
          clipCapModel = new Model();
          clippingPlaneXform = new Matrix4d();
          workingPlaneXform = new Matrix4d();
          tmpPt = new Point3d();
          workPoly = new AABox();
        } else{
          workPoly.reset();
        }

        // transform model aabox's so that z is clipping plane z value (e.g. z=0)
        Util.getPlaneTransforms(plane, clippingPlaneXform, workingPlaneXform);
        
        // All 8 corners are mapped into the plane frame, so the rectangle built from workPoly
        // covers the whole geometry there.
        for(int j=0; j<8; j++) {
          overallBounds.getCorner(j, tmpPt);
          clippingPlaneXform.transform(tmpPt);
          workPoly.add(tmpPt);
        }
        
        // scale up a little to ensure caps are bigger than geom
        workPoly = workPoly.scale(1.5); 

        // boundary polygon of the cap in the plane frame
        Point3d[] poly = new Point3d[]{
          new Point3d(workPoly.getMinX(), workPoly.getMinY(), 0.0),
          new Point3d(workPoly.getMaxX(), workPoly.getMinY(), 0.0),
          new Point3d(workPoly.getMaxX(), workPoly.getMaxY(), 0.0),
          new Point3d(workPoly.getMinX(), workPoly.getMaxY(), 0.0),
        };
        
        // unit plane polygon to working frame
        for(Point3d p : poly){
          workingPlaneXform.transform(p);
        }
        
        // The cap's group is the clip plane index i, and this index later selects the cap's props
        // from facePropSrc.
        clipCapModel.addPolygonFace(i, plane, poly);
      }
      
      if(clipCapModel == null || clipCapModel.getFaces().isEmpty()) return DisplayGeom.EMPTY;

      // transform geometry into world space and split into faces
      List<IGeom> collection = new ArrayList<>(theUtil.<Pair<TransformInfo, IGeom>,IGeom>map(tmp, arg -> { 
        return arg.v2.transform(arg.v1,0); }
        ));
      
      // The flattened parts, now in world space, are split into individual faces.
      List<IFace> faces = (List)GeomUtil.explode((  Collection)collection, new Class[]{IFace.class});
      
      // add polygonal geometry to adjacency graph
      List<Face> delFaces = new ArrayList<>();
      for(IFace ifacet : faces){
        
        boolean triangulate = true;
        if(ifacet instanceof IPolygon){
          IPolygon ipoly = (IPolygon)ifacet;
          // A single-loop polygon is added as one face. Anything else is triangulated, and each
          // triangle becomes its own face. All of these faces use Integer.MAX_VALUE as their
          // geometry group.
          if(ipoly.getNumLoops() == 1){
            // add directly
            clipCapModel.addPolygonFace(Integer.MAX_VALUE, ipoly.getPlane(true), PolyUtil.getAllVerts(ipoly, false));
            triangulate = false;
          }
        }
        if(triangulate){
          // triangulate
          Mesh mesh = ifacet.triangulate(displayProps.getFaceError());
          int indexIndex = 0;
          // Indices are read in triples, each forming one triangle.
          while(indexIndex < mesh.indices.length){
            Point3d p0 = mesh.vertices[mesh.indices[indexIndex++]];
            Point3d p1 = mesh.vertices[mesh.indices[indexIndex++]];
            Point3d p2 = mesh.vertices[mesh.indices[indexIndex++]];
            
            clipCapModel.addPolygonFace(Integer.MAX_VALUE, new Plane3d(true, p0,p1,p2), p0,p1,p2);
          }
        }

        // remove geometry faces (Integer.MAX_VALUE) that do not also belong to a cap
        delFaces.clear();
        // delFaces holds a snapshot of the model's group faces, so deleting does not change the
        // collection being walked.
        delFaces.addAll(clipCapModel.getFaces(Integer.MAX_VALUE));
        
        for(Face delFace : delFaces){
          
          if(delFace.groups.length > 1) continue;
          
          clipCapModel.deleteFace(delFace, true, true);
        }
      }

      int facePropsAlpha = -1;
      // When no props source is given, or one is required to be checked, the props are scanned for
      // the first face prop. When facePropSrc is supplied, it is kept, and only this prop's alpha
      // is applied later.
      if(facePropSrc == null || requirePropsSrc){
        
        // uniform surface as prop src is last resort
  
        IPropsSrc uniformSurf = null;
  
        // TODO: only one material at a time
        int primCount = displayGeom.node.getNumPrims(7);
        for(int p=0; p<primCount; ){
          // The scan jumps run by run, checking one prop per uniform run. Example: props [A,A,B]
          // where A is not a face prop gives size 2, so p goes to 2 and B is checked next.
          int size = displayGeom.props.getUniformCount(p, primCount-p);
          IPrimProps tmpProp = displayGeom.props.get(p);
          if(tmpProp instanceof IPrimProps.Face){
            uniformSurf = new UniformProps(tmpProp);
            break;
          }
          p += size;
        }
  
        if(uniformSurf == null) return DisplayGeom.EMPTY;
        
        if(facePropSrc == null){
          facePropSrc = uniformSurf;
        } else{
          IPrimProps firstProp = uniformSurf.get(0);
          // The alpha comes from the material's diffuse color when a material is present, and from
          // the plain color otherwise.
          if(firstProp.getMaterial() == null){
            facePropsAlpha = firstProp.getColor().getAlpha(); 
          } else{
            facePropsAlpha = firstProp.getMaterial().getAttributes().getColor(MatChannel.DIFFUSE).getAlpha(); 
          }
        }
      }
  
      // solids used to classify 1-sided faces; built lazily
      Collection<ManifoldSolid> shells = null; 
      
      // add faces as polygons
      List<IPolygon> clipCaps = new ArrayList<>();
      PropsBuilder propsb = new PropsBuilder();
      for(Face face : clipCapModel.getFaces()){
  
        // Faces without an interior point, or whose point lies outside the region, are not
        // emitted.
        Point3d inPoint = clipCapModel.findPointInFace(face);
        if(inPoint == null){
          continue;
        }
        
        if(!region.contains(inPoint,1e-06)){
          continue;
        }
        
        // determine whether it is internal to display geometry
        if(face.groups.length == 1){
          // 1-sided face, need to do containment to determine if it's inside
          if(shells == null){
            shells = new ArrayList<>();
            for(IGeom part : collection){
              shells.add(new ManifoldSolid(part, false));
            }
          }
          boolean inSolid = false;
          for(ManifoldSolid shell : shells){
            if(shell.classify(inPoint, 1e-06) != ManifoldSolid.PointClassify.OUTSIDE){
              inSolid = true;
              break;
            }
          }
          if(!inSolid) continue;
        }
        
        IPolygon poly = toPoly(face);
        clipCaps.add(poly);
  
        // use the first group that is not a geometry face
        int clippedGroup = -1;
        for(int group : face.groups){
          if(group != Integer.MAX_VALUE){
            clippedGroup = group;
            break;
          }
        }
        assert(clippedGroup != -1);
        
        IPrimProps faceProp = facePropSrc.get(clippedGroup);
        // Example: the fallback alpha is 128 and the face prop's color has alpha 255, so the prop
        // is replaced with the same RGB at alpha 128.
        if(facePropsAlpha != -1 && facePropsAlpha != faceProp.getColor().getAlpha()){
          Color faceColor = faceProp.getColor();
          faceProp = faceProp.setColor(new Color(faceColor.getRed(), faceColor.getGreen(), faceColor.getBlue(), facePropsAlpha));
        }
  
        propsb.add(faceProp);
      }
  
      if(clipCaps.isEmpty()) return DisplayGeom.EMPTY;
      
      // The caller's uvs are attached to the cap node under a fixed element key.
      IPropertySet elements = Elements.newElements(
          "teciuv0x193fa", uvs);
      
      GeomNodeLeaf displayCaps = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(clipCaps), elements);
      IPropsSrc propSrc = propsb.finalizeProps();
  
      return new DisplayGeom(displayCaps, propSrc);
    } catch(Throwable t){
      t.printStackTrace();
      return DisplayGeom.EMPTY;
    }

  }
  
  //----------------------------------------------------------------------
  /** 
   * Flatten node into (transform, geom) pairs
   */
  public static List<Pair<TransformInfo, IGeom>> flatten(IGeomNode node){
    // Uses the same quickFlatten argument as generateClipCaps.
    return node.quickFlatten(1);
  }
  
}
