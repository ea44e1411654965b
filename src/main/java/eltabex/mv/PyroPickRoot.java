/*
 * Supplies the picking engine with model-specific rules through per-pick sessions. beginPicking
 * creates a Session that records the wireframe option and main camera, and the engine then asks it
 * about visibility, candidates, hit testing, wireframe treatment, ordering and occlusion. Picks
 * run under two configurations. GeomConfig uses the view's clip region and receives clipped
 * geometry and finite snappers. InfiniteConfig has no clip planes and receives everything else,
 * plus angle-snap constraints built from the current tool's snap basis. Candidates come from the
 * domain's geometry locator, split between the two configurations by a predicate built from the
 * clip manager's clipped display managers.
 */
package eltabex.mv;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.SectionBox;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.IPyroFunc;
import eltabex.mv.tools.IPyroTool;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.OrthoSnap;
import thunderheadeng.scene3d.picking.PolarSnap;
import thunderheadeng.util.Predicates;

/**
 * Holds only the domain and the view; all per-pick state lives in the Session objects it creates.
 */
public class PyroPickRoot implements IPickRoot {

    private final PyroMod d_domain;
    private final ModelView d_mv;

    public PyroPickRoot(PyroMod domain, ModelView mv) {
        d_domain = domain;
        d_mv = mv;
    }

    @Override
    public IPickSession beginPicking() {
        return new Session();
    }

    /**
     * An IPyroTool supplies the basis directly, and a CursorTool supplies it through its pyro
     * function. Any other tool yields null, and findAdditionalSnaps then adds no angle
     * constraints.
     */
    private static Point3d getAngleSnapBasis(Tool tool) {
        if (tool instanceof IPyroTool) {
            return ((IPyroTool) tool).getAngledSnapBasis();
        } else if (tool instanceof CursorTool) {
            final IPyroFunc pf = getPyroFunc((CursorTool) tool);
            if (pf != null) {
                return pf.getAngledSnapBasis((CursorTool) tool);
            }
        }
        return null;
    }

    /**
     * Unwraps a MultiFunc by one level to its active function; deeper nesting or a non-pyro
     * function yields null.
     */
    private static IPyroFunc getPyroFunc(CursorTool ct) {
        final IToolFunction f = ct.getFunction();
        if (f instanceof IPyroFunc) {
            return (IPyroFunc) f;
        }
        if (f instanceof MultiFunc) {
            final IToolFunction cf = ((MultiFunc) f).getActiveFunc(ct);
            if (cf instanceof IPyroFunc) {
                return (IPyroFunc) cf;
            }
        }
        return null;
    }

    /**
     * Lower values sort first in compare: handles 0, HVAC nodes 1, flow measurers 2, vents 3,
     * holes 4, everything else 5. The first matching test decides the rank. For example,
     * compare(vent, hole) is 3 - 4 = -1, so the vent comes before the hole.
     */
    private static int getClassPreference(Object obj) {
        if (obj instanceof IHandle) {
            return 0;
        }
        if (obj instanceof HvacNode) {
            return 1;
        }
        if (obj instanceof FlowMeasurer) {
            return 2;
        }
        if (obj instanceof Vent) {
            return 3;
        }
        if (obj instanceof IHole) {
            return 4;
        }
        return 5;
    }

    private class Session implements IPickSession {

        /**
         * Field initializers run when beginPicking creates the session, so later changes to the
         * render options or the camera are not seen until the next session.
         */
        private final boolean d_wireframe = d_mv.getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);
        private final Camera d_camera = d_mv.getMainView().getCamera();

        @Override
        public boolean isVisible(IPickConfig config, Object obj) {

            // During a manipulation, handles and the object being manipulated are not pickable, so
            // picks made while dragging pass through them.
            if (d_mv.getManipMgr().isManipulating()
                    && (obj instanceof IHandle || d_mv.getManipMgr().isManipulating(obj))) {
                return false;
            }

            if (obj instanceof IDisplayableGeomSrc) {
                // Disabled IPyroObjects cannot be picked; objects that are not IPyroObjects count
                // as selectable.
                final boolean selectable = !(obj instanceof IPyroObject) || ((IPyroObject) obj).isEnabled();

                final IDisplayableGeomSrc ds = (IDisplayableGeomSrc) obj;
                // Because of the trailing OR, a selected object stays pickable even when it is
                // hidden, disabled or removed by the display filter.
                return (ds.isVisible()
                        && selectable
                        && !d_mv.getDisplayManager().d_dispFilter.filter(obj))
                        || d_domain.getSelectionModel().isSelected(ds);
            }
            // Snap constraints and all other non-geometry objects are visible to picking.
            if (obj instanceof ISnapConstraint) {
                return true;
            }
            return true;
        }

        @Override
        public IPickConfig[] getPickConfigs() {
            // Each pick runs once per configuration: clipped geometry first, then the unclipped
            // set.
            return new IPickConfig[]{new GeomConfig(), new InfiniteConfig()};
        }

        @Override
        public void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> baseResult) {

            // Starts from always-false and ORs in each clipped display manager's object filter.
            // With no clipped managers, no geometry counts as clipped, but finite snappers still
            // do through clipFilter2.
            Predicate<Object> clipFilter = Predicates.alwaysFalse();

            // Objects of clipped display managers are subject to clipping
            for (IPyroDisplayMgr dm : d_mv.getClipManager().getClippedDisplayMgrs()) {
                clipFilter = Predicates.or(clipFilter, dm.getObjFilter().toArbitraryPredicate());
            }

            // Finite snappers are subject to clipping as well
            final Predicate<Object> clipFilter2 = Predicates.or(clipFilter,
                    (obj) -> obj instanceof ISnapper && !isInfiniteSnapper((ISnapper) obj));

            // The two casters test clipFilter2 in opposite ways, so each located pickable object
            // is reported under exactly one configuration and is never picked twice.
            IResult<IDisplayableGeomSrc> caster;
            if (config instanceof GeomConfig) {
                // For actual geometry, we're looking for anything that IS
                // marked by the clip filter.
                caster = new IResult<IDisplayableGeomSrc>() {
                    @Override
                    public void mark(IDisplayableGeomSrc obj, Containment test) {
                        if (obj instanceof IPickable && clipFilter2.test(obj)) {
                            IPickable mark = (IPickable) obj;
                            // A vent is reported as the source of the first of its GeomDisplay
                            // objects whose source is pickable; if there is none, the vent itself
                            // is marked.
                            if (mark instanceof Vent) {
                                for (IDisplayable disp : d_mv.getDisplayManager().getDisplayObjs((Vent) obj)) {
                                    if (disp instanceof GeomDisplay
                                            && ((GeomDisplay) disp).getSource() instanceof IPickable) {
                                        mark = (IPickable) ((GeomDisplay) disp).getSource();
                                        break;
                                    }
                                }
                            }
                            baseResult.mark(mark, test);
                        }
                    }
                };
            } else {
                // We send along what we find, and also record anything additional.
                findAdditionalSnaps(test, baseResult);

                // For the rest, we're looking for what is NOT marked by the clip filter.
                caster = new IResult<IDisplayableGeomSrc>() {
                    @Override
                    public void mark(IDisplayableGeomSrc obj, Containment test) {
                        // The angle snaps have already been passed straight to baseResult; here
                        // only pickables outside the clip filter go through.
                        if (obj instanceof IPickable && !clipFilter2.test(obj)) {
                            baseResult.mark((IPickable) obj, test);
                        }
                    }
                };
            }

            // Both configurations query the same locator; only the caster receiving the hits
            // differs.
            d_domain.getGeomLocator().find(test, caster, true);
        }

        /**
         * Grid and origin snappers are unbounded, so they are kept out of the clip filter and
         * always go to InfiniteConfig.
         */
        private boolean isInfiniteSnapper(ISnapper snapper) {
            return snapper instanceof SnapToGrid
                    || snapper instanceof OriginSnapper;
        }

        private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> caster) {
            // The OrthoSnap constraint is added whenever the tool has a basis. The PolarSnap
            // constraint also needs an orthographic camera and no manipulation in progress.
            final boolean orthoSnap = d_camera instanceof OrthoCamera
                    && !d_mv.getManipMgr().isManipulating();
            final boolean polarSnap = true;

            if (orthoSnap || polarSnap) {
                final Point3d basis = getAngleSnapBasis(d_mv.getToolManager().getCurrentTool());
                if (basis != null) {
                    if (polarSnap) {
                        caster.mark(new OrthoSnap(basis), Containment.INTERSECTS);
                    }
                    if (orthoSnap) {
                        final Vector3d normal;
                        final Vector3d rightish;
                        if (d_camera instanceof OrthoCamera) {
                            // The view vector is reversed so the normal points back toward the
                            // viewer; both axes are normalized before being handed to PolarSnap.
                            final OrthoCamera oc = (OrthoCamera) d_camera;
                            normal = oc.getViewVector();
                            normal.normalize();
                            normal.negate();
                            rightish = oc.getRightVector();
                            rightish.normalize();
                        } else {
                            normal = GeomConstants.VEC3D_ZPOS;
                            rightish = GeomConstants.VEC3D_XPOS;
                        }

                        // A 15-degree step is Math.toRadians(15) ≈ 0.2618 rad, which gives 24 snap
                        // directions per full turn around the normal.
                        final double degStep = 15;
                        caster.mark(new PolarSnap(basis, normal, rightish, Math.toRadians(degStep)),
                                Containment.INTERSECTS);
                    }
                }
            }
        }

        @Override
        public void pickPoints(IPickable tested, IIsectCollector col, IIsectFilter filter, Point3d origin, Point3d perspDir, Vector3d dir, ITest<AABox> boxTest) {
            // Hit testing is handed to the pickable itself; the session adds no rules at this
            // stage.
            tested.pickPoints(col, filter, origin, perspDir, dir, boxTest);
        }

        @Override
        public void pickBox(IPickable tested, IBoxCollector col, IIsectFilter filter, ConvexHull box) {
            tested.pickBox(col, filter, box);
        }

        @Override
        public boolean isWireframe(IPickConfig config, Object obj) {
            // Handles are checked first, so they are never treated as wireframe, even when the
            // whole view draws in wireframe.
            if (obj instanceof IHandle) {
                return false;
            }

            // Besides the global wireframe option, obstructions and vents choose wireframe through
            // their own option flags, and section boxes always count as wireframe.
            return d_wireframe
                    || (obj instanceof IObstruction && ((IObstruction) obj).getOptions(32))
                    || (obj instanceof Vent && ((Vent) obj).getOptions(1))
                    || (obj instanceof SectionBox);
        }

        @Override
        public int compare(Object a, Object b) {
            final int ca = getClassPreference(a);
            // Plain subtraction of small ranks (0 to 5), so the result cannot overflow.
            return ca - getClassPreference(b);
        }

        @Override
        public boolean isOcclusionTarget(Object obj) {
            // Grid snappers can be hidden by other objects only under a perspective camera. All
            // other snappers and snap constraints can never be hidden.
            if (obj instanceof IGridSnapper) {
                return d_camera instanceof PerspectiveCamera;
//                grid receives/shows occlusion by anything that draws, but doesn't send out
            }
            return !(obj instanceof ISnapper)
                    && !(obj instanceof ISnapConstraint);
        }

        @Override
        public boolean isOcclusionSource(Object obj) {
            // && binds tighter than ||, so the test is: the object being manipulated, or any
            // object being transformed, or any handle. None of these hide other objects.
            if (d_mv.getManipMgr().isManipulating() && d_mv.getManipMgr().getCurrentManipObj() == obj
                    || d_mv.getTransformMgr().isTransforming(obj)
                    || obj instanceof IHandle) {
                return false;
            }
            return isOccluder(obj);
        }

        private boolean isOccluder(Object obj) {
            // Whether an object hides others is decided by the tree-view entry point for its type,
            // given the domain.
            return TVEntryPoints.ep(obj).isOccluder(d_domain, obj);
        }

        private class GeomConfig implements IPickConfig {

            @Override
            public ConvexHull getClippingRegion() {
                // Clipped geometry is tested against the view's current clip region.
                return d_mv.getClipManager().getClipRegion();
            }
        }

        private class InfiniteConfig implements IPickConfig {

            @Override
            public ConvexHull getClippingRegion() {
                // A hull with no planes has no bounds, so nothing under this configuration is
                // clipped away.
                return new ConvexHull(new Plane3d[0]);
            }
        }
    }
}
