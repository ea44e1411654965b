package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

/**
 * Manages the clipping applied to the clipping scenes.<br><br>
 *
 * Define keyword 'clip region' to mean all geometry on the positive side of the
 * clipping planes (the convex set of points behind the clipping planes are visible).<br><br>
 *
 * This class manages clipping planes as defined by all of the following:
 *   - The current floor (if a floor is currently set)
 *   - The current view's clip planes
 *   - The current view's section box<br><br>
 *
 * This class observes the passed in display filter. Whether that filter rejects all of
 * {@link EnableClipping} determines whether the section box clipping is applied.<br><br>
 *
 * The clipping is applied to the set of scenes returned from {@link #getClippingScenes()}.<br><br>
 *
 * A note on clipping with current floor. Floor clip planes are given a tolerance which is
 * specified by {@link #getFloorTolerance()}
 *
 */
public class ClippingManager implements Observer
{
   public static final class EnableClipping {}
   private static final Predicate<Object> s_changeFilter =
      Filters.reject(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED);
   private static double getFloorTolerance() { return 1.0e-4; }
   
   private final PyroMod d_mod;
   private final ModelView d_mv;
   
   /** Current floor's bounding region. */
   private UnitDouble[] d_floorClipping = null;
   
   /**
    * Cached clip region representing the intersection of the floor, view and
    * section box clip planes.<br><br>
    *
    * Note: may be null whenever {@link #markDirty(boolean, boolean, boolean)} is
    * called.
    *
    * @see #getClipRegion()
    */
   private ConvexHull d_cachedHull = null;
   private IPropsSrc d_cachedClipProps = null;
   
   private ConvexHull d_currHull = new ConvexHull(new Plane3d[] {});
   private IPropsSrc d_currClipProps = DisplayGeom.EMPTY.props;

   public ClippingManager(PyroMod mod, ModelView mv, DisplayFilter dispFilter)
   {
      d_mod = mod;
      d_mv = mv;
      
      dispFilter.addObserver(this);
   }
   
   @Override
   public void update(Observable o, Object arg)
   {
      if (arg == EnableClipping.class)
      {
         System.out.println("updating filter");
         // Only the hull is cleared; updateCache recomputes both hull and props whenever either is
         // null.
         d_cachedHull = null;
         updateSceneClipping();
      }
   }
   
   /**
    * @see #getClipRegion()
    */
   public IPropsSrc getClipProps()
   {
      updateCache();
      return d_cachedClipProps;
   }
   
   /**
    * Calculates the clip region defined by the current state of the view.
    * Note: the cached clip region will be updated if found to be dirty.
    */
   public ConvexHull getClipRegion()
   {
      updateCache();
      return d_cachedHull;
   }
   
   /**
    * Updates all cached data structures if they're currently invalid (eg, dirty).
    */
   private void updateCache()
   {
      // Either cache being null triggers a full recompute, keeping hull and props consistent with
      // each other.
      if ((d_cachedHull == null) || (d_cachedClipProps == null))
      {
         // Section box clipping is on unless the display filter rejects every EnableClipping.
         boolean clipSectionBox = d_mv.getDisplayManager().d_dispFilter
            .isFilteringAllOf(EnableClipping.class) == false;
         
         Pair<ConvexHull, IPropsSrc> clipData = calcClipRegion(clipSectionBox);
         d_cachedHull = clipData.v1;
         d_cachedClipProps = clipData.v2;
      }
   }
   
   /**
    * @see #getClipRegion()
    */
   private Pair<ConvexHull, IPropsSrc> calcClipRegion(boolean includeSectionBox)
   {
      // Six matches the face count of an axis-aligned box; section box planes are trimmed so
      // floor, view and section box planes together never exceed six, though floor and view planes
      // alone may already reach or pass it.
      final int MAX_CLIP_PLANES = 6;
      
      PropsBuilder propsBuilder = new PropsBuilder();
      List<Plane3d> planes = new ArrayList<>();
      
      getFloorClipPlanes(planes, propsBuilder);
      getViewClipPlanes(planes, propsBuilder);
      if (includeSectionBox)
         getSectionBoxClipPlanes(planes, propsBuilder, MAX_CLIP_PLANES);
         
      ConvexHull fullHull = new ConvexHull(planes);
      // Count taken before optimize so a change in plane count can be detected afterwards.
      int numPlanes = fullHull.getPlanes().length;
      ConvexHull hull = fullHull.optimize();
      IPropsSrc finalProps = propsBuilder.finalizeProps();
      
      // Optimizing removed planes, so the per-plane props no longer line up with the planes.
      if (hull.getPlanes().length != numPlanes)
      {
         if (hull.getPlanes().length > 0)
            finalProps = new UniformProps(finalProps.get(0));
         else
            finalProps = DisplayGeom.EMPTY.props;
      }
      
      return new Pair<>(hull, finalProps);
   }
   
   /**
    * Appends the floor clipping planes based on the current floor.
    */
   private void getFloorClipPlanes(List<Plane3d> planes, PropsBuilder props)
   {
      final double tolerance = getFloorTolerance();

      UnitDouble[] clipping = getFloorClipping();
      // Both bounds are null together only when there is no current floor; otherwise both are
      // assumed non-null.
      if ((clipping[0] == null) && (clipping[1] == null))
         return;
         
      Color floorColor = Floor.DEFAULT_COLOR;
      Floor floor = d_mv.getCurrentFloor();
      if (floor != null)
         floorColor = floor.getClipColor();

      // The planes are built from the floor clipping values in LU
      planes.add(new Plane3d(0, 0, 1, -clipping[1].getValue(Geometry.LU) + tolerance));
      planes.add(new Plane3d(0, 0, -1, clipping[0].getValue(Geometry.LU) - tolerance));

      // Both floor clip planes share the same props.
      IPrimProps floorProps = new IPrimProps.Face(floorColor, null, 0);
      // One props entry counted twice keeps props aligned one-to-one with the two planes just
      // added.
      props.add(floorProps, 2);
   }
   
   /**
    * Returns the elevations of the current floor: {bot, top}.<br><br>
    *
    * The bottom is the elevation of the floor below when looking straight down with an
    * orthographic camera; otherwise it is the current floor's slab bottom.
    *
    * @return {bot, top}. Both are null when there is no current floor.
    */
   private UnitDouble[] getFloorClipping()
   {
      if (d_floorClipping == null)
         d_floorClipping = calculateFloorClipping();
         
      return d_floorClipping;
   }
   
   private UnitDouble[] calculateFloorClipping()
   {
      Collection<Floor> floors = d_mod.getFloorManager().flatten();
      Floor currFloor = d_mv.getCurrentFloor();
      
      if (currFloor == null)
         return new UnitDouble[]{null, null };
         
      List<Floor> sorted = Util.sort(floors, new Floor.CompareLevel());
      
      // indexOf returns -1 when the current floor is not in the flattened list, which also yields
      // no floor below.
      int currIdx = sorted.indexOf(currFloor);
      Floor belowFloor =  (currIdx > 0) ? (sorted.get(currIdx - 1)) : (null);
      
      UnitDouble bot = null;
      UnitDouble top = null;
      
      // Looking straight down orthographically, the region is extended down to the floor below so
      // its geometry shows through; any other camera clips at the current slab bottom. The lowest
      // floor has no floor below and always uses its slab bottom.
      if ((belowFloor != null) &&
          (d_mv.getMainView().getCamera() instanceof OrthoCamera) &&
          Util3D.normalize(d_mv.getMainView().getCamera().getViewVector()).equals(GeomConstants.VEC3D_ZNEG))
      {
         bot = belowFloor.getElevation();
      }
      else
      {
         bot = currFloor.getSlabBottom();
      }
      
      top = currFloor.getCeilingLoc();

      return new UnitDouble[]{ bot, top };
   }
   
   /**
    * Appends all of the active view's clip planes.
    */
   private void getViewClipPlanes(List<Plane3d> planes, PropsBuilder props)
   {
      View view = d_mod.getViews().getActiveView();
      if (view == null)
         return;
         
      // View clip planes all use the same style, so use the same props for all.
      IPrimProps primProps = new IPrimProps.Face(Color.ORANGE, null, 0);
      
      for (ClipPlane cp : view.getClipPlanes())
      {
         planes.add(cp.getPlane().get());
         props.add(primProps);
      }
   }
   
   /**
    * Section box has it's own box, so clip against all of it's planes.
    *
    * @param maxPlanes Number of planes that may be returned (won't return any more.)
    */
   private void getSectionBoxClipPlanes(List<Plane3d> planes, PropsBuilder props, int maxPlanes)
   {
      View view = d_mod.getViews().getActiveView();
      if (view == null)
         return;
         
      SectionBox box = view.get(View.PROP_SECTION_BOX);
      if (box == null)
         return;
         
      // Get the box's geometry.
      IGeomNode boxGeom = box.getGeom();
      
      // Explode the flattened geometry into its polygons.
      List<IPolygon> newPolys = GeomUtil.explode(boxGeom.flatten().getLocalGeom(),
         IPolygon.class);

      // Plane representing all of the box's faces uses same style.
      IPrimProps faceProps = new IPrimProps.Face(box.getColor(), null, 0);
      
      Consumer<IPolygon> addPoly = (poly) ->
      {
         // Because all points in the box are in the positive direction.
         planes.add(poly.getPlane(true));
         props.add(faceProps);
      };

      // If under the max # of planes, then can just add all of the faces of whatever the box is.
      if ((planes.size() + newPolys.size()) <= maxPlanes)
      {
         newPolys.stream().forEach(addPoly);
         return;
      }
      
      // Otherwise choose a subset of the planes. Prefer the basic geometries as they have
      // special case code. Otherwise, just use the first N of the newPolys.
      
      AABoxGeom aab = findGeomType(boxGeom, AABoxGeom.class);
      if (aab != null)
      {
         // Add the faces in the box's standard face order.
         int[] standardOrder = new int[] { 0, 1, 2, 3, 4, 5 };
         
         // Map above to the current order.
         int[] zpzn_ymyp_xmxp = aab.getNameToIndexFaceOrder();
         
         // Add them in that order, stop adding when filled up
         for (int i = 0; (i < standardOrder.length) && (planes.size() < maxPlanes); i++)
            addPoly.accept(newPolys.get(zpzn_ymyp_xmxp[standardOrder[i]]));
         return;
      }
      
      ExtrudedPoly ep = findGeomType(boxGeom, ExtrudedPoly.class);
      if (ep != null)
      {
         // The extruded polygon builds caps for the bot + top first. Then sides in order.
         // Try to use all the side planes, then fill the rest with top and bottom.
         
         // Add side polys in order.
         for (int i = 0; (i < newPolys.size() - 2) && (planes.size() < maxPlanes); i++)
            addPoly.accept(newPolys.get(i + 2));
         
         // Fill rest with top and bot polygons.
         for (int i = 0; (i < 2) && (planes.size() < maxPlanes); i++)
            addPoly.accept(newPolys.get(i));
            
         return;
      }
      
      // By default, just add the first few polygons.
      int planesRemaining = maxPlanes - planes.size();
      
      for (int i = 0; (i < planesRemaining); i++)
         addPoly.accept(newPolys.get(i));
   }
   
   /**
    * Searches through the scene graph starting at root node to find a localgeom deriving
    * from T. Returns it if one is found; otherwise returns null.
    */
   private static <T extends IGeom> T findGeomType(IGeomNode mainNode, Class<T> c)
   {
      // Check current node's local geometry. Children handled below.
      IGeom localGeom = findGeomType(mainNode.getLocalGeom(), c);
      if (localGeom != null)
         return c.cast(localGeom);
      
      // If not, check each child.
      for (IGeomNode node : (Collection<IGeomNode>) (Collection) mainNode.getChildren())
      {
         IGeom foundGeom = findGeomType(node, c);
         if (foundGeom != null)
            return c.cast(foundGeom);
      }
      
      return null;
   }
   
   /**
    * Unwraps any proxies around the given geometry and returns it if it derives from T;
    * otherwise returns null.
    */
   private static <T extends IGeom> T findGeomType(IGeom localGeom, Class<T> c)
   {
      // Unwrap the proxy and check type. If not of correct type, then return null.
      while (localGeom instanceof IProxyGeom)
         localGeom = ((IProxyGeom) localGeom).getBase();
         
      if (c.isInstance(localGeom))
         return c.cast(localGeom);
         
      return null;
   }
   
   /**
    * @see #getClipRegion()
    * @see #getClipProps()
    */
   private void markDirty(boolean clearHull, boolean clearProps, boolean clearFloorClipping)
   {
      if (clearHull)
         d_cachedHull = null;
      if (clearProps)
         d_cachedClipProps = null;
      if (clearFloorClipping)
         d_floorClipping = null;
   }
   
   public void processEvents(Events evts)
   {
      // Mark floor clipping dirty if the current floor changed. The values could have
      // been modified.
      
      if (getFloorChanged(evts))   
         markDirty(true, true, true);
      
      // If something that impacts clipping planes has changed, then recalculate those
      // items.
      
      if (getUpdateClipping(evts))
      {
         markDirty(true, true, false);
         updateSceneClipping();
         
         // MUST repaint. Otherwise, don't immedately see changes.
         d_mv.getRenderComp().repaint();
      }
   }
   
   private boolean getFloorChanged(Events evts)
   {
      return (d_mv.getCurrentFloor() != null) &&
         (evts.getEvents(Floor.class).isChanged(d_mv.getCurrentFloor()));
   }
   
   private boolean getUpdateClipping(Events evts)
   {
      // If a floor changed that the clipping manager cares about, then need to recalculate.
      if (getFloorChanged(evts))
         return true;
         
      // Another view was activated, so its clip planes apply now.
      boolean viewActivated = evts.getEvents(ViewMgr.class)
         .containsChange(ViewMgr.EVT_ACTIVE_VIEW);
      if (viewActivated)
         return true;
         
      View activeView = d_mod.getViews().getActiveView();
      // If no active view, then can't do anything. Assuming that set of planes
      // belonging to a view can't change if there is no view.
      if (activeView == null)
         return false;

      // if view config changed, need to re-update
      if (evts.getEvents(View.class).getChangedObjs(s_changeFilter).contains(activeView))
         return true;

      // if any of the view's clip planes changed
      for (ClipPlane cp : (Set<ClipPlane>) (Set) evts.getEvents(ClipPlane.class).getChangedObjs(s_changeFilter))
      {
         if (cp.getParent() == activeView)
            return true;
      }

      // if any of the view's section box changed
      for (SectionBox sb : (Set<SectionBox>) (Set) evts.getEvents(SectionBox.class).getChangedObjs(s_changeFilter))
      {
         if (sb.getParent() == activeView)
            return true;
      }

      return false;
   }
   
   /**
    * Forces a regeneration of clipping planes and scene clipping based on the known current state
    * (this class monitors for changes, but if a change is missed, then this
    * can be called to force a fixup of the clipping planes.)
    */
   public void forceSceneClippingUpdate()
   {
      // Floor bounds are cleared as well, so every cached value is rebuilt from current state.
      markDirty(true, true, true);
      updateSceneClipping();
   }
   
   /**
    * Returns true if the first toModify props of both sources are equal.
    */
   private static boolean equal(IPropsSrc pSrc, IPropsSrc toEqual, int toModify)
   {
      // Assumes both sources hold at least toModify entries.
      for (int i = 0; i < toModify; i++)
      {
         if (!pSrc.get(i).equals(toEqual.get(i)))
            return false;
      }
      
      return true;
   }
   
   private void updateSceneClipping()
   {
      // If cached clipping changed, then update the scenes that cull and the
      // client items that use the clipping manager by notifying them of the change.
      
      updateCache();
      ConvexHull impliedHull = getClipRegion();
      IPropsSrc impliedProps = getClipProps();

      // Scenes and displays are touched only when the region or the props of its remaining planes
      // actually differ, avoiding needless cull box churn and notifications.
      if (!impliedHull.equals(d_currHull) || !equal(impliedProps, d_currClipProps, impliedHull.getPlanes().length))
      {
         d_currHull = impliedHull;
         d_currClipProps = impliedProps;
         
         // Update the clipping scenes. These scenes from now on clip everything by the set of
         // clip planes that represent the region of visibility.
         
         ModelScene[] scenes = getClippingScenes();
         // Old cull boxes are always removed first so a region that now accepts everything leaves
         // the scenes unclipped.
         for (ModelScene s : scenes)
            s.removeAllCullBoxes();
         
         if (!impliedHull.acceptsAll())
         {
            // For all scenes that clip, clip with the implied clip region.
            for (ModelScene s : getClippingScenes())
               s.addCullBox(impliedHull);
         }
         
         // Update the displays that need to know clip props have changed.
         d_mv.getDrawProps().setClippingManager(this);
         d_mv.getDisplayManager().updateClipping(this);
      }
   }
   
   /**
    * Retrieves the AABox around all items in the clipping scenes, ignoring clipping.<br><br>
    *
    * <b>Note: </b> The cull boxes are temporarily removed from the clipping scenes and
    * the current clip region is added back afterwards.
    */
   public AABox getUnclippedBounds()
   {
      // Allocate a calculator for determing the contained bounds of the unclipped model.
      BoundsCalculator boundsCalc = new BoundsCalculator();
      
      for (ModelScene s : getClippingScenes())
      {
         // Clip planes NOT needed to figure out the correct bounds, remove the cull boxes
         // from the scene until the bounds are calculated.
         s.removeAllCullBoxes();
         s.getBounds(boundsCalc);
      }
      
      AABox unclippedBounds = boundsCalc.getBounds();
      
      // Add the clip boxes back into the scenes. Bounds are now recalculated.
      
      if (!d_currHull.acceptsAll())
      {
         for (ModelScene s : getClippingScenes())
            s.addCullBox(d_currHull);
      }
      
      return unclippedBounds;
   }
   
   /**
    * Returns all of the scenes that clip geometry. These scenes are the same as those
    * that received cull boxes.
    */
   public ModelScene[] getClippingScenes()
   {
      return new ModelScene[] { d_mv.getMainScene(), d_mv.getPatchScene() };
   }
   
   /**
    * Returns all of the display managers rendering to a main or a patch scene.
    */
   public List<IPyroDisplayMgr<?>> getClippedDisplayMgrs()
   {
      List<IPyroDisplayMgr<?>> clippedMgrs = new ArrayList<>();
      IdentityHashSet<ModelScene> clipScenes = Sets.fromArrayIHS(getClippingScenes());
      
      // Retrieve every display manager and check the scene of each render target. A manager
      // is clipped if any of its targets renders to a clipping scene.
      for (IPyroDisplayMgr<?> disp : d_mv.getDisplayManager().getDispManagers())
      {
         for (RenderTarget rt : RenderTarget.values())
         {
            // A manager counts once even if several of its targets render to clipping scenes;
            // membership is by identity.
            Optional<ModelScene> targetScene = disp.getScenes().apply(rt).filter(clipScenes::contains);
            if (targetScene.isPresent())
            {
               clippedMgrs.add(disp);
               break;
            }
         }
      }
      
      return clippedMgrs;
   }
}
