/*
 * Turns screen positions into world-space picks against an IPickRoot: a ray or a tolerance frustum
 * for point picks, a frustum for box picks, and a ray from the near plane to a world point for
 * occlusion tests. For each pick configuration the shape is clipped to that config's region and
 * passed to IPickRoot.find, which calls a search result's mark for each candidate. Each candidate
 * reports its hits to a collector, which measures proximity and applies the filter chain.
 * Point-pick hits from all configs are merged, ranked by geometry-type priority and then
 * proximity, and, while occlusion filtering is on, thinned by a filter that casts a ray toward
 * each hit. Searches end early when a filter or collector throws the private HaltException, which
 * the surrounding search code catches.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2006_2.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.RayPointProx;

public class GeomPicker {
  private final IPickRoot                d_geometry;
  private final View                     d_view;
  private       boolean                  d_occlusionFilterEnabled;
  /**
   * Rejects only VOLUME hits, and every other decision is whatever DefaultFilter does; it is the
   * filter used by each overload that takes none.
   */
  public final static IIsectFilter       ACCEPT_ALL = new DefaultFilter() {
    public boolean acceptGeomType(Object obj, GeomType geomType) {
      return geomType != GeomType.VOLUME;
    }
  };

  /**
   * SNAP ranks vertices ahead of edges and faces; any other mode uses the selection ranking in
   * IsectSorter.
   */
  public static enum Mode {SNAP, PICK}

  public GeomPicker(IPickRoot geom, View view) {
    d_geometry = geom;
    d_view     = view;
    // Occlusion filtering starts on, so pick results leave out hidden hits unless a caller turns
    // it off.
    d_occlusionFilterEnabled = true;
  }

  public void setOcclusionFilteringEnabled(boolean b) {
    d_occlusionFilterEnabled = b;
  }

  public boolean isOcclusionFilteringEnabled() {
    return d_occlusionFilterEnabled;
  }

  public IPickRoot getGeomSource() {
    return d_geometry;
  }

  /**
   * @deprecated  Use {@link #pick}.
   */
  @Deprecated
  public IsectInfo pickClosest(Mode mode, Point2d point, double tolPs) {
    return pickClosest(mode, point, tolPs, ACCEPT_ALL);
  }

  /**
   * @deprecated  Use {@link #pick}.
   */
  @Deprecated
  public IsectInfo pickClosest(Mode mode, Point2d point, double tolPs,
                               IIsectFilter filter)
  {
    // Runs a full pick and keeps only its first, best-ranked hit; any exception thrown by the
    // search gives null instead of propagating.
    try {
      Collection<IsectInfo> isects = pick(new TaskProgress(),
                                          mode, point, tolPs, filter);
      Iterator<IsectInfo> itr   = isects.iterator();

      return itr.hasNext() ? itr.next() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Finds all intersections with geometry at the given screen space
   * position.
   *
   * @param  tolPs  Tolerance specified in <em>screen space</em>.
   */
  public Collection<IsectInfo> pick(TaskProgress progress, Mode mode,
                                    Point2d point, double tolPs)
  {
    return pick(progress, mode, point, tolPs, ACCEPT_ALL);
  }

  public Collection<IsectInfo> pick(TaskProgress progress, Mode mode,
                                    Point2d point, double tolPs,
                                    IIsectFilter filter)
  {
    // Wrapping the caller's filter adds the root's visibility and wireframe rules to every search
    // below.
    VisibilityFilter visFilter = new VisibilityFilter(filter, d_geometry);
    LineSeg3D        pickRay   = getPickRay(point);
    List<IsectInfo>  results   = new ArrayList<IsectInfo>();

    for (IPickConfig config : d_geometry.getPickConfigs()) {
      // Each config sees only the part of the ray inside its clipping region; a null result means
      // the ray misses that region and the config is skipped.
      LineSeg3D pickRayCfg = trim(pickRay, config.getClippingRegion());

      if (pickRayCfg != null) {
        ITest<AABox>     test;
        IRayProxDetector proxDet;

        if (tolPs > 0) {  // Tolerant search
          // The tolerance frustum around the screen point is clipped to the same region, so only
          // candidates within tolPs pixels and inside the region are visited.
          ConvexHull tolFrus = intersect(d_view.toFrustum(point, tolPs),
                                         config.getClippingRegion());

          test    = new CHTest(tolFrus);
          // The detector gets the untrimmed ray, so its proximity distances are measured from the
          // near clip plane and stay comparable across configs.
          proxDet = new RayTolProxDetector(d_view, point, tolPs,pickRay,tolFrus);
        } else {  // Precise search
          // With no tolerance only entries whose boxes the trimmed segment crosses are visited,
          // and a hit must lie on that segment.
          test    = new LineSegRTreeTest(pickRayCfg.p1, pickRayCfg.p2);
          proxDet = new RayProxDetector(pickRayCfg);
        }

        RaySearchResult res = new RaySearchResult(progress, mode, visFilter,
                                                  pickRayCfg,
                                                  test, d_geometry, proxDet);

        // find calls res.mark for each candidate the test selects; the hits pile up in res's
        // collector.
        d_geometry.find(config, test, res);

        results.addAll(res.getIsects());
      }
    }

    // Sorting runs over the merged hits of all configs: geometry-type priority first, then
    // proximity, then the root's own object order.
    Collections.sort(results, new IsectSorter(mode, d_geometry));

    Collection<IsectInfo> onlyVisible;

    // When enabled, each hit on an occlusion target is dropped if an occlusion source lies between
    // it and the near plane.
    if (!d_occlusionFilterEnabled)
      onlyVisible = results;
    else onlyVisible = new FilteredCollection<IsectInfo>(
                         results, IsectInfo.class,
                         new OcclusionFilter(progress),
                         true
                       );

    // An empty result is replaced by the shared empty list rather than an empty filtered view.
    return onlyVisible.isEmpty() ? Collections.EMPTY_LIST : onlyVisible;
  }

  /**
   * Clips a segment to a convex region by collecting up to two parameters t in 0..1 at which the
   * segment is inside: first the endpoints that lie in the region, then plane crossings whose
   * point lies in the region. Zero parameters means a miss, and two give the clipped piece. For
   * example, with p1 outside and p2 inside, ts holds 1 and a crossing such as 0.4, which sort to
   * the piece from t = 0.4 to t = 1.
   */
  private static LineSeg3D trim(LineSeg3D lineSeg, ConvexHull pickRgn) {
    // A region that accepts everything or nothing needs no geometry: the segment passes whole or
    // not at all.
    if (pickRgn.acceptsAll())      return lineSeg;
    else if (pickRgn.acceptsNone())return null;

    LineSeg  pickLnSeg = new LineSeg(lineSeg.p1, lineSeg.p2);
    Vector3d lineDir   = lineSeg.getDir();
    double[] ts        = {Double.NaN, Double.NaN};
    int      nIsects   = 0;

    if (pickRgn.contains(lineSeg.p1, 1e-9)) ts[nIsects++] = 0;
    if (pickRgn.contains(lineSeg.p2, 1e-9)) ts[nIsects++] = 1;

    // Plane crossings are only searched when fewer than two endpoints are inside, and the loop
    // stops as soon as two parameters are known.
    if (nIsects < 2) {
      for (Plane3d plane : pickRgn.getPlanes()) {
        double t = Inter3D.linePlaneIntersectionT(
                     lineSeg.p1, lineDir, plane, 1e-9
                   );

        if (!Double.isNaN(t) && theUtil.ge0(t, 1e-9) &&
            theUtil.le(t, 1, 1e-9) &&
            pickRgn.contains(
              pickLnSeg.evaluate(t),1e-9))
        {
          ts[nIsects++] = t;
          if (nIsects == 2)
            break;
        }
      }
    }

    if      (nIsects == 0)  return null;
    else if (nIsects == 1) {
      // When only one point of the segment is found in the region, the segment is returned
      // unclipped so the pick still goes ahead.
      System.err.println("0x223459f: Could not trim pick ray to clip region.");
      return lineSeg;
    }

    // Parameters arrive in endpoint-then-plane order, so sorting keeps the clipped piece running
    // in the original direction.
    Arrays.sort(ts);

    return new LineSeg3D(pickLnSeg.evaluate(ts[0]),
                         pickLnSeg.evaluate(ts[1]));
  }

  /**
   * Narrows a frustum box to a config's region by intersecting their convex hulls.
   */
  private static ConvexHull intersect(Box3d box, ConvexHull pickRgn) {
    return box.toConvexHull().intersect(pickRgn, true);
  }

  /**
   * Finds all objects intersecting a rectangle given two screen positions.
   */
  public Collection<Object> pickBox(Point2d min, Point2d max) {
    return pickBox(min, max, ACCEPT_ALL);
  }

  /**
   * Finds all objects intersecting a rectangle given two screen positions.
   */
  public Collection<Object> pickBox(Point2d min, Point2d max, IIsectFilter filter)
  {
    VisibilityFilter  visFilter = new VisibilityFilter(filter, d_geometry);
    Box3d             frustum   = d_view.toFrustum(min, max);

    // With one config an ArrayList is enough; with several, the identity set keeps an object found
    // under more than one config from appearing twice.
    IPickConfig[]        cfgs    = d_geometry.getPickConfigs();
    Collection<Object>   objects = cfgs.length == 1 ?
                                   new ArrayList<Object>()  :
                                   new IdentityHashSet<Object>();

    for (IPickConfig config : cfgs) {
      // The rectangle's frustum is clipped to the config region, and the same hull drives both the
      // tree test and the per-entry box picking.
      ConvexHull       pickRgn    = intersect(frustum, config.getClippingRegion());
      BoxSearchResult  res        = new BoxSearchResult(visFilter, pickRgn,d_geometry);

      d_geometry.find(config, new CHTest(pickRgn), res);
      objects.addAll(res.d_objs);
    }

    return objects;
  }

  private LineSeg3D getPickRay(Point2d point) {
    // Screen depths 0 and 1 give the near and far ends of the pixel's line of sight, so
    // proximities measured from p1 start at the near plane.
    Point3d p1 = d_view.screenToWorld(new Point3d(point.x, point.y, 0));
    Point3d p2 = d_view.screenToWorld(new Point3d(point.x, point.y, 1));

    // P1 is near clip plane and P2 far clip plane.
    return new LineSeg3D(p1, p2);
  }

  /**
   * Finds the squared distance of the first object -- if any -- that occludes
   * point <code>p</code>. The point should be in world coordinates.
   */
  public double findOccluderDistSq(Point3d p) {
    // A fresh TaskProgress is used for this search, and no occluder gives NaN.
    IsectInfo isect  = findOccluder(new TaskProgress(), p);

    return isect == null ? Double.NaN : isect.isectPoint.distanceSquared(p);
  }

  /**
   * Finds an object that occludes point <code>p</code>.
   */
  public IsectInfo findOccluder(TaskProgress progress, Point3d p) {
    // Stops at the first occluder found rather than scanning all hits for the one to keep.
    return findOccluder(progress, p, false);
  }

  public IsectInfo findOccluder(TaskProgress progress, Point3d testPt,
                                boolean findClosest)
  {
    // The camera matrices must be up to date before building the
    // occlusion ray.
    d_view.updateLayout();

    return findOccluder(progress, testPt, findClosest,
                        d_view.getCamera().getMatrix(6),
                        d_view.getCamera().getMatrix(7));
  }

  protected IsectInfo findOccluder(TaskProgress progress, Point3d testPt,
                                   boolean findClosest,
                                   Matrix4d    wsXform,
                                   Matrix4d    swXform)
  {
    // The filter records the occluder itself and rejects every hit, so nothing is collected; the
    // answer is read from the filter afterwards.
    OccludedPointIsectFilter occluderFilter =
      new OccludedPointIsectFilter(d_geometry, testPt, findClosest);

    VisibilityFilter filter = new VisibilityFilter(occluderFilter, d_geometry);

    // The test point is taken into screen space with wsXform, its depth set to 0, and taken back
    // with swXform, giving the near-plane point on the same line of sight; the ray runs from there
    // up to the test point.
    Point3d  bottom    = Util3D.xform(wsXform, testPt, true); bottom.z = 0;
             bottom    = Util3D.xform(swXform, bottom, true);
    LineSeg3D pickRay  = new LineSeg3D(bottom, testPt); // bottom to top

    try {
      IPickConfig[] cfgs = d_geometry.getPickConfigs();

      // Every config is searched unless the filter throws HaltException, which unwinds out of find
      // and skips all remaining configs.
      for (int i = 0; i < cfgs.length; i++) {
        LineSeg3D pickRayTrimmed  = trim(pickRay, cfgs[i].getClippingRegion());

        if (pickRayTrimmed != null) {
          LineSegRTreeTest     tester        = new LineSegRTreeTest(pickRayTrimmed.getP1(),
                                                                    pickRayTrimmed.getP2());
          IRayProxDetector     proxDet       = new RayProxDetector(pickRayTrimmed);
          // This constructor gives pickPoints a second segment test built from the same trimmed
          // ray, while tester guides only the tree search.
          RaySearchResult      res           =
            new RaySearchResult(progress, Mode.SNAP, filter,
                                pickRayTrimmed,
                                d_geometry, proxDet);
  
          d_geometry.find(cfgs[i], tester, res);
        
        }
      }
    } catch (HaltException h) {
      // Ok.
    }

    return occluderFilter.occluder;
  }

  /**
   * Finds the squared distance to the first intersection between the ray
   * ending at <code>point</code> and <code>face</code>. If no intersection
   * is found, {@link java.lang.Double#NaN} is returned.
   */
  protected double findOccluderDistSq(TaskProgress progress, Point3d point,
                                      IFace face,
                                      Matrix4d wsXform, Matrix4d swXform)
  {
    Point3d  bottom   = Util3D.xform(wsXform, point, true); bottom.z = 0;
             bottom   = Util3D.xform(swXform, bottom, true);
    LineSeg3D pickRay = new LineSeg3D(bottom, point); // bottom to top

    LineSegRTreeTest tester = new LineSegRTreeTest(pickRay.getP1(),
                                                   pickRay.getP2());

    // A one-element array lets the anonymous collector hand its hit back, since a local it
    // captures must be effectively final.
    final Point3d[] primIsect = {null};

    // Finite and infinite hits are handled alike; the first hit that counts is stored and
    // HaltException ends the face's search at once.
    IIsectCollector collector = new IIsectCollector() {
      @Override
      public void addInfinite(Object obj, Point3d pickPt,
                              GeomType ignored, IPrimitive prim)
      {
        add(obj, pickPt, ignored, prim);
      }

      public void add(Object obj, Point3d pickedPt, GeomType geomType,
                      IPrimitive prim)
      {
        // Hits within 1e-6 of the point are ignored, so a surface passing through the point does
        // not occlude it.
        if (pickedPt.distance(point) > 1e-6) {
          primIsect[0] = pickedPt;

          throw new HaltException();
        }
      }

      public TaskProgress getProgress() {
        return progress;
      }
    };

    try {
      // Only FACE hits are requested, and just this one face is searched along the ray.
      face.pickPoints(collector, new DefaultFilter(GeomType.FACE),
                      null, pickRay.p1, pickRay.p2, pickRay.getDirN(), tester);
    } catch (HaltException h) {
      // Ok.
    }

    return primIsect[0] == null ? Double.NaN :
           primIsect[0].distanceSquared(point);
  }

  /**
   * Turns a candidate hit point into its proximity to the pick, or null when it is out of range;
   * the flag tells whether the hit was reported as infinite.
   */
  private interface IRayProxDetector {
    RayPointProx getProximity(Point3d p, boolean isTol);
  }

  /**
   * Exact proximity for a zero-tolerance pick: the hit must lie on the segment, and its proximity
   * is its distance along the segment with no screen offset.
   */
  private static class RayProxDetector implements IRayProxDetector {
    private final LineSeg3D d_ray;
    private final Vector3d  d_rayDir;
    private final double    d_rayLen;

    public RayProxDetector(LineSeg3D ray) {
      d_ray    = ray;
      d_rayDir = ray.getDir();
      d_rayLen = ray.length();
    }

    public RayPointProx getProximity(Point3d p, boolean isTol) {
      // t is the parameter of the point's foot on the line relative to the whole segment; a point
      // more than 1e-9 off the line or past either end is rejected.
      double t = Inter3D.nearestTOnLine(d_ray.p1, d_rayDir, p);

      if (theUtil.lt0(t, 1e-9)                ||
          theUtil.gt(t, 1.0, 1e-9)            ||
          Util3D.linePoint(d_ray.p1, d_rayDir, t).distance(p) > 1e-9)
      {
        return null;  // Not within segment.
      }

      // For a segment 50 long, t = 0.2 becomes 10, the distance from p1.
      t *= d_rayLen; // Linearize (convert 0..1 range to 0..len range).

      return new RayPointProx(t, 0);
    }

    private static boolean pointWithinSeg(Point3d p, Point3d onLine,
                                          Vector3d lineDir, double eps)
    {
      // Project P onto the line and see if that falls within 0..1.
      double t = Util3D.dot(lineDir, p);

      return theUtil.ge0(t, eps) && theUtil.le(t, 1, eps);
    }
  }

  /**
   * Proximity for a tolerant pick: a hit counts when its screen position is within tolPs pixels of
   * the pick point and it lies inside the matching frustum.
   */
  private static class RayTolProxDetector implements IRayProxDetector {
    private final LineSeg3D       d_ray;
    private final ConvexHull      d_infTolFrustum;
    private final ConvexHull      d_tolFrustum;
    private final Point2d         d_rayOriginSc;
    private final double          d_tolScrSq;
    private final Matrix4d        d_wsXform;

    public RayTolProxDetector(View view, Point2d rayOriginSc, double tolPs,
                              LineSeg3D ray, ConvexHull tolFrustum)
    {
      d_ray           = ray;
      // Infinite hits are checked against this unclipped frustum around the same pixel, finite
      // ones against the region-clipped tolerance frustum.
      d_infTolFrustum = view.toInfiniteFrustum(rayOriginSc, tolPs);
      d_tolFrustum    = tolFrustum;
      d_rayOriginSc   = rayOriginSc;
      // Storing the square lets testTolerance compare squared distances without a square root; for
      // tolPs = 4 the limit is 16.
      d_tolScrSq      = tolPs * tolPs;

      // Layout is updated first so the matrix read next matches the current camera.
      view.updateLayout();
      d_wsXform       = view.getCamera().getMatrix(6);
    }

    public RayPointProx getProximity(Point3d p, boolean infinite) {
      RayPointProx prox = testTolerance(p);
      if (prox == null)
        return null;

      // The screen-space tolerance has been checked; now check if the
      // point is inside the 3D tolerance frustum.

      return
        (infinite && d_infTolFrustum.contains(p, 1e-6)) ||
        (!infinite && d_tolFrustum.contains(p, 1e-6)) ? prox : null;
    }

    private RayPointProx testTolerance(Point3d p) {
      // Transform point to screen space and check its distance to the
      // screen-space ray origin.
      Point3d pSc = Util3D.xform(d_wsXform, p, true);

      double dx = pSc.x - d_rayOriginSc.x,
             dy = pSc.y - d_rayOriginSc.y;
      // A point landing 3 pixels right of and 2 above the pick point gives 13, inside a tolerance
      // of 4 (limit 16).
      double d  = dx*dx + dy*dy;
      if (d > d_tolScrSq)
        return null;  // Outside tolerance.

      // The proximity pairs the world distance from the ray's start, which is the near plane for
      // the untrimmed ray pick passes in, with the squared screen offset.
      return new RayPointProx(d_ray.p1.distance(p), d);
    }
  }

  /**
   * Finds the occluder for findOccluder instead of passing hits on: it builds on DefaultFilter set
   * up with FACE, limits objects to occlusion sources, skips hits at the test point, and either
   * stops at the first occluder or keeps scanning.
   */
  private static class OccludedPointIsectFilter extends DefaultFilter {
    private final IPickRoot         d_pickRoot;
    private final Point3d           d_searchPoint;
    private final boolean           d_findClosest;

    public IsectInfo                occluder;

    public OccludedPointIsectFilter(IPickRoot pickRoot, Point3d point,
                                    boolean findClosest)
    {
      super(GeomType.FACE);

      occluder     = null;
      d_pickRoot   = pickRoot;
      d_searchPoint = point;
      d_findClosest = findClosest;
    }

    public boolean acceptPickObject(Object obj) {
      return d_pickRoot.isOcclusionSource(obj);
    }

    public boolean acceptIntersection(IsectInfo isect) {
      double d =  isect.isectPoint.distance(d_searchPoint);
      // Hits within 1e-6 of the test point lie on it and are skipped; otherwise the hit replaces
      // the stored one when none is stored or when it lies farther from the test point.
      if (d > 1e-6) {
        if (occluder == null || d > occluder.isectPoint.distance(d_searchPoint))
          occluder = isect;

        // Without findClosest the first qualifying hit ends the whole search by unwinding to
        // findOccluder.
        if (!d_findClosest)
          throw new HaltException();
      }

      // Returning false keeps the collector empty; only the occluder field carries the result.
      return false;
    }
  }

  /**
   * Receives hits from pickPoints, measures them with the proximity detector, rewrites wireframe
   * geometry types and keeps the ones the search filter accepts, in arrival order.
   */
  public static class IsectCollector implements IIsectCollector {
    private final List<IsectInfo>         d_points;

    private final TaskProgress            d_progress;
    private final IPickRoot               d_pickRoot;
    private final IIsectFilter            d_searchFilter;
    private final IRayProxDetector        d_proxDet;

    public IsectCollector(TaskProgress progress, IPickRoot gs,
                          IIsectFilter searchFilter,
                          IRayProxDetector proxDet)
    {
      d_pickRoot     = gs;
      d_searchFilter = searchFilter;
      d_progress     = progress;
      d_proxDet      = proxDet;
      d_points       = new ArrayList<IsectInfo>();
    }

    public TaskProgress getProgress() {
      return d_progress;
    }

    public List<IsectInfo> getIsects() {
      return d_points;
    }

    @Deprecated
    public final void add(Object obj, Point3d pickedPt, GeomType geomType) {
    }

    @Override
    public void addInfinite(Object obj, Point3d pickedPt, GeomType geomType,
                            IPrimitive prim)
    {
      IsectCollector.this.add(obj, pickedPt, geomType, prim, true);
    }

    @Override
    public void add(Object obj, Point3d pickedPt, GeomType geomType,
                    IPrimitive prim)
    {
      IsectCollector.this.add(obj, pickedPt, geomType, prim, false);
    }

    public void add(Object obj, Point3d pickedPt, GeomType geomType,
                    IPrimitive prim, boolean isInfTol)
    {
      // Progress is checked for every hit, so a long search keeps reporting to its task.
      d_progress.check();

      // A null proximity means the hit is off the ray or outside the tolerance, and it is dropped
      // before any filtering.
      RayPointProx dist = d_proxDet.getProximity(pickedPt, isInfTol);
      if (dist != null) {
        // On wireframe objects FACE_EDGE and FACE_VERTEX hits become plain EDGE and VERTEX, so
        // they rank and filter like other line geometry; in selection mode that moves them from
        // priority 3 to 1 or 0.
        if ((geomType == GeomType.FACE_EDGE ||
             geomType == GeomType.FACE_VERTEX) &&
            /* poly is wired frame */ d_pickRoot.isWireframe(obj))
        {
          // Convert optimized wireframe geomtypes to non-optimized
          // types.
          geomType = geomType == GeomType.FACE_EDGE ?
                     GeomType.EDGE                  :
                     GeomType.VERTEX;
        }

        IsectInfo isect =
          new IsectInfo(geomType, obj, pickedPt, prim, dist);

        // The filter sees the hit only after its type is rewritten and its proximity is known.
        if (d_searchFilter.acceptIntersection(isect)) {
          d_points.add(isect);
        }
      }
    }
  }

  /**
   * Adapts the tree search to point picking: find calls mark for each candidate, and mark asks the
   * candidate to report its hits along the ray into one shared collector.
   */
  private static class RaySearchResult implements IResult<IPickable> {
    private final TaskProgress   d_progress;
    private final ITest<AABox>   d_tester;
    private final LineSeg3D      d_ray;
    private final Vector3d       d_rayDirN;
    private final IsectCollector d_isectCollector;

    public RaySearchResult(TaskProgress                progress,
                           Mode                        mode,
                           IIsectFilter                filter,
                           LineSeg3D                   ray,
                           IPickRoot                   root,
                           IRayProxDetector            proxDet)
    {
      // Uses a segment test over the ray itself as the per-primitive test.
      this(progress, mode, filter, ray,
           new LineSegRTreeTest(ray.p1, ray.p2), root, proxDet);
    }

    public RaySearchResult(TaskProgress                progress,
                           Mode                        mode,
                           IIsectFilter                filter,
                           LineSeg3D                   ray,
                           ITest<AABox>                tester,
                           IPickRoot                   root,
                           IRayProxDetector            proxDet)
    {
      d_progress = progress;
      d_tester = tester;
      d_ray = ray;
      d_rayDirN = d_ray.getDirN();
      d_isectCollector = new IsectCollector(progress, root, filter, proxDet);
    }

    public IsectCollector getResult() {
      return d_isectCollector;
    }

    public List<IsectInfo> getIsects() {
      return d_isectCollector.getIsects();
    }

    public void mark(IPickable entry, Containment containment) {
      d_progress.check();

      // The containment of the entry is ignored, so every candidate is tested primitive by
      // primitive with the collector's filter.
      entry.pickPoints(d_isectCollector, d_isectCollector.d_searchFilter,
                       d_ray.p1, d_ray.p2, d_rayDirN, d_tester);
    }
  }

  /**
   * Gathers objects for a box pick; its BoxCollector writes straight into d_objs.
   */
  private static class BoxSearchResult implements IResult<IPickable> {
    public  final List<Object> d_objs;

    private final ConvexHull   d_tester;
    private final IIsectFilter d_searchFilter;
    private final IPickRoot    d_display;
    private final BoxCollector d_result;

    public BoxSearchResult(IIsectFilter filter, ConvexHull tester, IPickRoot root)
    {
      d_tester       = tester;
      d_objs         = new ArrayList<Object>();
      d_searchFilter = filter;
      d_display      = root;

      d_result = new BoxCollector(this);
    }

    public void mark(IPickable entry, Containment intersection) {
      // An entry lying wholly inside the region hands over everything the filter allows without
      // geometric tests; any other containment falls back to testing against the hull.
      switch (intersection) {
        case INSIDE:
          entry.getAll(d_result, d_searchFilter);

          return;
        default:
          entry.pickBox(d_result, d_searchFilter, d_tester);
      }
    }
  }

  public static class BoxCollector implements IBoxCollector {
    private final BoxSearchResult d_result;

    public BoxCollector(BoxSearchResult result) {
      d_result = result;
    }

    public void add(Object obj) {
      add(obj, null);
    }

    /**
     * The geometry type is ignored; only the object is kept, once per report.
     */
    public void add(Object obj, GeomType geomType) {
      d_result.d_objs.add(obj);
    }
  }

  /**
   * Wraps a caller's filter so that faces of wireframe objects are never accepted and objects must
   * also be visible in the root; every other decision goes to the wrapped filter.
   */
  private static class VisibilityFilter implements IIsectFilter {
    private final IPickRoot                              d_display;
    private final IIsectFilter                           d_baseFilter;

    public VisibilityFilter(IIsectFilter filter, IPickRoot root) {
      d_display      = root;
      d_baseFilter   = filter;
    }

    public boolean acceptIntersection(IsectInfo isect) {
      return d_baseFilter.acceptIntersection(isect);
    }

    public boolean acceptGeomType(Object obj, GeomType geomType) {
      // Faces of wireframe objects are not pickable; everything else
      // is left to the base filter.

      if (geomType == GeomType.FACE && d_display.isWireframe(obj))
        return false;

      return d_baseFilter.acceptGeomType(obj, geomType);
    }

    public boolean acceptPickObjType(Class cls) {
      return d_baseFilter.acceptPickObjType(cls);
    }

    public boolean acceptPickObject(Object obj) {
      return d_baseFilter.acceptPickObject(obj) && d_display.isVisible(obj);
    }
  }

  /**
   * Orders hits by the mode's type priority, lower first, then by proximity, then by the root's
   * object comparison; the same object at equal proximity compares equal.
   */
  private static class IsectSorter<T> implements Comparator<IsectInfo> {
    /**
     * Indexed by GeomType ordinal, so each table needs a slot for every constant it is used with;
     * six are set here.
     */
    private static final int[] s_snapTypePriorities = new int[6];
    private static final int[] s_selTypePriorities  = new int[6];

    static {
      // Snapping ranks points over lines over faces, treating face-derived vertices and edges the
      // same as plain ones.
      s_snapTypePriorities[GeomType.VERTEX.ordinal()]      = 0;
      s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
      s_snapTypePriorities[GeomType.EDGE.ordinal()]        = 1;
      s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()]   = 1;
      s_snapTypePriorities[GeomType.FACE.ordinal()]        = 2;
      s_snapTypePriorities[GeomType.VOLUME.ordinal()]      = 3;

      // Selection ranks plain vertices, edges and faces first and puts face-derived vertices and
      // edges after faces.
      s_selTypePriorities[GeomType.VERTEX.ordinal()]       = 0;
      s_selTypePriorities[GeomType.EDGE.ordinal()]         = 1;
      s_selTypePriorities[GeomType.FACE.ordinal()]         = 2;
      s_selTypePriorities[GeomType.FACE_EDGE.ordinal()]    = 3;
      s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()]  = 3;
      s_selTypePriorities[GeomType.VOLUME.ordinal()]       = 4;
    }

    private final int[] d_searchPriorities;
    private final IPickRoot d_geometry;

    public IsectSorter(Mode mode, IPickRoot geometry) {
      d_searchPriorities = mode == Mode.SNAP ?
                           s_snapTypePriorities : s_selTypePriorities;
      d_geometry = geometry;
    }

    @Override
    public int compare(IsectInfo e1, IsectInfo e2) {
      int p1 = d_searchPriorities[e1.searchType.ordinal()];
      int p2 = d_searchPriorities[e2.searchType.ordinal()];

      if (p1 == p2) {
        // Compare priorities within same geomtype.
        int cmp = e1.prox.compareTo(e2.prox);
        if (cmp == 0) {
          return e1.obj == e2.obj ? 0 : d_geometry.compare(e1.obj, e2.obj);
        } return cmp;
      }

      // Priorities run from 0 to 4, so the subtraction cannot overflow; in SNAP a FACE_VERTEX hit
      // (0) comes before a nearer FACE hit (2).
      return p1 - p2;
    }
  }

  /**
   * Tree test against a convex hull with a fixed tolerance, 1e-9 unless given.
   */
  private static class CHTest implements ITest<AABox> {
    public final ConvexHull ch;
    public final double     tol;

    public CHTest(ConvexHull frus) {
      this(frus, 1e-9);
    }

    public CHTest(ConvexHull frus, double tol) {
      this.ch  = frus;
      this.tol = tol;
    }

    public Containment test(AABox n) {
      return ch.test(n, tol);
    }
  }

  /**
   * Unchecked exception that filters and collectors throw to abandon a search at once; the code
   * that started the search catches it.
   */
  private static class HaltException extends RuntimeException {

  }

  /**
   * Decides for each ranked hit whether it is hidden, where true removes it. It is an inner class
   * so it can use its GeomPicker's view, root and occlusion searches, and it remembers answers per
   * point and the occluders found so far.
   */
  private class OcclusionFilter implements IObjectFilter<IsectInfo> {
    private final TaskProgress           d_progress;
    private       IsectInfo              d_firstFaceIsect;
    private       Map<Point3d,Boolean>   d_occludedCache;
    private       List<IsectInfo>        d_foundOccluders;
    private final Matrix4d               d_wsXform, d_swXform;

    public OcclusionFilter(TaskProgress progress) {
      d_firstFaceIsect = null;
      d_occludedCache  = new HashMap<Point3d,Boolean>();
      d_foundOccluders = new ArrayList<IsectInfo>();
      d_progress       = progress;

      // We need to conform the view before computing the matricies that we
      // need for 3D distance comparisons.
      d_view.updateLayout();
      // The matrices are read once per filter and reused for every hit it tests.
      d_wsXform = d_view.getCamera().getMatrix(6);
      d_swXform = d_view.getCamera().getMatrix(7);
    }

    @Override
    public boolean shouldFilter(IsectInfo object) {
      // Once the task stops running, every remaining hit is removed.
      if (!d_progress.isRunning())
        return true;

      // Hits on objects that are not occlusion targets are always kept.
      if (!d_geometry.isOcclusionTarget(object.obj))
        return false;

      // Check cached results.
      Boolean occluded = d_occludedCache.get(object.isectPoint);
      // The cache is keyed by Point3d, which compares by coordinate value, so hits at the same
      // point share one answer.
      if (occluded != null)
        return occluded;

      // Try the occluders found so far before running a full search.
      try {
        // Testing each known occluder's face alone is cheaper than a full search; the cast relies
        // on each stored hit's primitive being an IFace.
        for (IsectInfo faceIsect : d_foundOccluders) {
          double distSq = findOccluderDistSq(d_progress, object.isectPoint,
                                             (IFace)faceIsect.prim, d_wsXform, d_swXform);
          if (!Double.isNaN(distSq)) {
            occluded = true;
            break;
          }
        }

        if (occluded == null) {
          // Only when no known occluder hides the point does a full search run, stopping at the
          // first occluder, which is kept for later hits.
          IsectInfo  isect = findOccluder(d_progress, object.isectPoint, false, d_wsXform, d_swXform);
          if (isect != null)
            d_foundOccluders.add(isect);

          occluded = isect != null;
        }

        // Both outcomes are cached, so a repeated point skips both the reuse loop and the search.
        d_occludedCache.put(object.isectPoint, occluded);
      } catch (HaltException h) {
        // A HaltException reaching here counts the hit as occluded, and that answer is not cached.
        occluded = true;
      }

      return occluded;
    }
  }
}
