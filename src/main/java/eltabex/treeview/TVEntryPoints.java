/*
 * Maps each class of model object to a tree-view entry point that sets how that object is shown
 * and edited in the inspector tree: its icon, name, font, whether it can be renamed or deleted,
 * and how paste, drop and conflicts are handled. The mapping is filled once in the static block at
 * the end of the class, and every lookup goes through ep(), which falls back to an entry point
 * registered for a supertype and otherwise to a generic default. Many of the nested entry points
 * extend CompositeEP, which turns tree edits into undoable tasks on the composite. A synthetic
 * Results node groups the statistic manager and the model's slice list, so the root, the Results
 * node and those two managers must agree on parent and child links.
 */
package eltabex.treeview;

import java.awt.Font;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.PyroGuiUtil;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 *  Inspector Entry Points.
 *
 *  @see TVEntryPoint
 */
public class TVEntryPoints
{
    /**
     * Small overlay that newMgrIcon draws on top of a base icon so that manager nodes look
     * different from the objects they hold.
     */
    private final static Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon("manager8.png");

    /** Default entry point for all new objects. */
    private final static TVEntryPoint s_defEP = new TVEntryPoint(Intl.intl("Object"));

    /** mapping from object types to inspector entry points. */
    private final static Map<Class, TVEntryPoint> s_entryPoints;

    /**
     * Empty marker type. Its only purpose is to give the Results branch a class of its own, so
     * that ep() can map it to ResultsNodeEP.
     */
    private static class ResultsNode {
    }
    /**
     * The single Results node. RootEP lists it as a child, ResultsNodeEP gives the model as its
     * parent, and StatMgrEP and SliceMgrEP give it as the parent of the model's own managers, so
     * all of them must refer to this same instance.
     */
    private final static ResultsNode RESULTS_NODE = new ResultsNode();

    /**
     * Retrieve the Inspector Entry Point for the given object class.
     *
     * The return value of this function is guaranteed to be the EP
     * for the first class for which getEntryPoint is requested.  This
     * makes it safe for a given class to register a more specific EP
     * for an entry provided by an object's superclass.
     *
     * @param clazz   object class
     * @return  Entry Point for that object
     */
    public static <T> TVEntryPoint<T> ep(Class<T> clazz)
    {
        // Fast path: an exact class match, or a class that was resolved and cached by an earlier
        // call.
        TVEntryPoint ep = s_entryPoints.get(clazz);
        if( ep==null )
        {
            // use the first available EP for the superclass or its superclasses...
            ep = (TVEntryPoint)theUtil.findObjectForClass(s_entryPoints, clazz);
            // If no supertype has an entry point either, the class gets the generic "Object" entry
            // point.
            if( ep==null )
            {
                ep = s_defEP; // ... or the default
            }
            // The resolved entry point is stored under the exact class, so the map grows at
            // runtime and the supertype search runs at most once per class. Once a class has been
            // resolved, later lookups return that same entry point.
            s_entryPoints.put(clazz, ep); // save the entry point for use next time
        }
        return ep;
    }

    /**
     * Retrieve the Inspector Entry Point for the given object instance.
     */
    public static <T> TVEntryPoint<T> ep(T o)
    {
        // A null object has no class to look up, so null is returned instead of any entry point;
        // callers must allow for that.
        if( o==null ) return null;
        // Dispatch uses the runtime class, not the static type, so a subclass instance gets the
        // most specific entry point that ep(Class) can find.
        return ep((Class<T>)o.getClass());
    }

    /**
     * Determine if the drag source is inside the given Composite.
     *
     * @param  model              Pyro model
     * @param  dragData           Drag data
     * @param  targetComposite    Composite under mouse
     * @return true if the drag source is inside the target composite.
     */
    private static boolean isOwnParent(PyroMod model, Set<?> dragData, Composite targetComposite)
    {
        // See if the drop destination is a child of any of drag source
        // items.  That situation should always be illegal.
        IPyroObject parent = targetComposite;
        // Walks from the drop target up through getParent() until the root returns null. The
        // target itself is checked first, so dropping an item onto itself also counts. Example:
        // dragging group A onto A's grandchild C checks C, then B, then A, finds A in the drag
        // data and returns true.
        while( parent != null )
        {
            if( dragData.contains(parent) ) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /// Check if all objects are of the given type
    static private boolean allOfType(Collection<?> objects, Class type)
    {
        for(Object object : objects)
        {
            if( object instanceof Composite )
            {
                if( !type.isAssignableFrom(((Composite)object).getType()) )
                {
                    return false;
                }
            }
            else if( !type.isInstance(object) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Decorate an icon for use as a category icon.
     */
    static private ImageIcon newMgrIcon(Icon baseIcon)
    {
        // A null base icon gives a null result rather than a decorated icon, so managers built
        // with no icon keep having none.
        return baseIcon==null?null:
            (ImageIcon) new DecoratedIcon(baseIcon, s_mgrIcon, 3);
    }

    /// Inspector Entry Point for primitive slices
    static public class SliceEP extends TVEntryPoint<Slice>
    {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("slices16.png");

        public SliceEP()
        {
            // Registers the slices icon and the category name "Slice" with the base entry point.
            super(ICON, Intl.intl("Slice"));
        }

        public String getName(Slice slice)
        {
            // Only planar slices get a built name; every other slice uses the base name.
            if( slice instanceof PlanarSlice )
            {
                PlanarSlice pslc = (PlanarSlice)slice;

                String axisName = "";
                // Plane indices 0, 1 and 2 map to the X, Y and Z labels. Any other index leaves
                // the axis label empty, so the name then starts with " = ".
                switch( pslc.getPlane() )
                {
                case 0: axisName = Intl.intl("X"); break;
                case 1: axisName = Intl.intl("Y"); break;
                case 2: axisName = Intl.intl("Z"); break;
                }
                // Example: a slice on plane 2 at location 1.5 is named "Z = " followed by 1.5 as
                // rendered by Global.format, then ": " and the quantity's description.
                String name = axisName+" = "+Global.format(pslc.getLocation());

                name += ": "+pslc.getQuantity().getDescription();
                return name;
            }

            return super.getName(slice);
        }

        /** Not an occluder */
        public boolean isOccluder(PyroMod model, Slice o)
        {
            // Slices never hide other objects.
            return false;
        }

        /** Not snappable */
        public boolean isDrawingSnappable(PyroMod model, Slice o)
        {
            // Slices are never offered as snap targets while drawing.
            return false;
        }
    }

    /// Inspector Entry Point for slice managers
    static public class SliceMgrEP extends CompositeEP<SliceList>
    {
        private static final ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices16.png"));

        public SliceMgrEP()
        {
            super(ICON);
        }

        public Object getTreeviewParent(PyroMod model, SliceList sliceMgr)
        {
            // Only the model's own slice list is placed under the Results node. Any other slice
            // list keeps the parent the base class computes.
            if( sliceMgr==model.getSlcfList() )
            {
                return RESULTS_NODE;
            }
            return super.getTreeviewParent(model, sliceMgr);
        }

        public Object getConflict(PyroMod model, SliceList mgr, Object object)
        {
            // Conflicts are looked up across every slice in the model's slice list, flattened, and
            // not only among the members of the mgr argument. The first slice that equals the
            // candidate is returned, and null means no conflict.
            Collection<Slice> allSlices = model.getSlcfList().flatten();
            for(Slice s : allSlices)
            {
                if( s.equals(object) )
                    return s;
            }
            return null;
        }
    }

    /// Inspector Entry Point for Statistics
    static public class StatisticEP extends TVEntryPoint<IMeasurementStat>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("stat16.png");

        public StatisticEP()
        {
            // Statistics use the stat icon and the category name "Statistic". Every other behavior
            // comes from TVEntryPoint.
            super(ICON, Intl.intl("Statistic"));
        }

    }

    /// Inspector Entry Point for StatisticMgrs
    static public class StatMgrEP extends CompositeEP<StatisticMgr>
    {
        /**
         * Manager icon built by overlaying the manager decoration on the statistic icon.
         */
        public final static ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("stat16.png"));

        public StatMgrEP()
        {
            super(ICON);
        }

        public Object getTreeviewParent(PyroMod model, StatisticMgr obj)
        {
            // As with slices, only the model's own statistic manager is moved under the Results
            // node.
            if( obj==model.getMsrStatMgr() )
            {
                return RESULTS_NODE;
            }
            return super.getTreeviewParent(model, obj);
        }

    }

    /// Inspector Entry Point for the results node
    static public class ResultsNodeEP extends TVEntryPoint<ResultsNode>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("composite16_2.gif");

        public ResultsNodeEP()
        {
            super(ICON, Intl.intl("Results"));
        }

        /**
         * Never a leaf, so the tree always treats the Results node as expandable, even when both
         * of its managers are empty.
         */
        public boolean isLeaf(PyroMod model, ResultsNode o)
        {
            return false;
        }

        public boolean objectInModel(PyroMod model, ResultsNode o)
        {
            // The Results node is not stored in the model, so it is always reported as present;
            // otherwise the tree could drop it as a stale node.
            return true; // never real...
        }

        public Object getTreeviewParent(PyroMod model, ResultsNode o)
        {
            // Placed directly under the model root. This mirrors RootEP.getTreeviewChildren, which
            // lists RESULTS_NODE as one of its children.
            return model;
        }

        public boolean canRename(PyroMod model, ResultsNode o)
        {
            // The label is fixed: renaming is refused and getName always returns the translated
            // "Results".
            return false;
        }

        public String getName(ResultsNode node)
        {
            return Intl.intl("Results");
        }

        /** Get the child objects. */
        public Collection<?> getTreeviewChildren(PyroMod model, ResultsNode node)
        {
            // Children are listed in a fixed order, the statistic manager first and then the slice
            // list. Both are the same objects whose entry points return RESULTS_NODE as their
            // parent.
            return Arrays.asList(
                    model.getMsrStatMgr(), // stat mgr
                    model.getSlcfList()     // slice list
            );
        }
    }

    /// Inspector Entry Point for camera states
    static public class CameraStateEP extends TVEntryPoint<CameraState>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("camera16.png");

        public CameraStateEP()
        {
            super(ICON, Intl.intl("Viewpoint"));
        }

        /**
         * A viewpoint can always be deleted. Deleting one clears the camera slot of its view, as
         * in ViewEP.remove.
         */
        public boolean canDelete(PyroMod model, CameraState state, Object newLoc)
        {
            return true;
        }

        public String getDisplayName(CameraState o)
        {
            // Every viewpoint shows the same translated label instead of its own name.
            return Intl.intl("Viewpoint");
        }

        public Object getCategoryRoot(PyroMod model, CameraState o)
        {
            // A viewpoint has no category root; it is only reached through the view that owns it.
            return null;
        }

        /**
         * GetPasteLocation function allows client to specify preferred
         * paste location in abstract TVNode space.
         */
        public Object getPasteLocation(PyroMod model, CameraState o)
        {
            // No preferred paste location is given for a viewpoint.
            return null;
        }
    }


    /// Inspector Entry Point for section box
    static public class SectionBoxEP extends TVEntryPoint<SectionBox>
    {
        public SectionBoxEP()
        {
            // A section box has no icon, only the category name "Section Box".
            super(Intl.intl("Section Box"));
        }


        public boolean canRename(PyroMod model, SectionBox o)
        {
            // The label is fixed, so renaming is refused and getDisplayName always returns
            // "Section Box".
            return false;
        }

        public boolean canDelete(PyroMod model, SectionBox state, Object newLoc)
        {
            // Deletion is allowed; ViewEP.remove then clears the view's section-box property.
            return true; // delete will set pointer to null
        }

        /** use final name */
        public String getDisplayName(SectionBox o)
        {
            return Intl.intl("Section Box");
        }

        public Object getCategoryRoot(PyroMod model, SectionBox o)
        {
            // Like a viewpoint, a section box has no category root of its own.
            return null;
        }

        /**
         * GetPasteLocation function allows client to specify preferred
         * paste location in abstract TVNode space.
         */
        public Object getPasteLocation(PyroMod model, SectionBox o)
        {
            return null;
        }
    }

    /// Inspector Entry Point for clip plane
    static public class ClipPlaneEP extends TVEntryPoint<ClipPlane>
    {
        public ClipPlaneEP()
        {
            // A clip plane has no icon, only the category name "Clip Plane".
            super(Intl.intl("Clip Plane"));
        }


        public boolean canRename(PyroMod model, ClipPlane o)
        {
            // A clip plane cannot be renamed, because its name is computed from the plane.
            return false;
        }

        public boolean canDelete(PyroMod model, ClipPlane state, Object newLoc)
        {
            // Clip planes cannot be deleted.
            return false; // should never be deleted.
        }

        public boolean canDrop(PyroMod model, ClipPlane o, Set<?> dragData, Object dropLocation)
        {
            // Nothing can be dropped onto a clip plane.
            return false;
        }

        public String getName(ClipPlane o)
        {
            // The name is the plane rendered in the application's current length unit, so it
            // changes when the unit system changes.
            return o.getPlane().toString(EltaBex.getApp().getUnitSystem().getLengthUnit());
        }

    }

    /// Inspector Entry Point for view
    static public class ViewEP extends TVEntryPoint<View>
    {
        public ViewEP()
        {
            // A view has no icon, only the category name "View".
            super(Intl.intl("View"));
        }

        public Font getBaseFont(PyroMod model, View o)
        {
            // The active view is drawn in the inherited bold font so it stands out among the
            // views.
            if( model.getViews().getActiveView() == o ) return s_bold;
            return super.getBaseFont(model,o);
        }

        public boolean canDelete(PyroMod model, View o, Object newLoc)
        {
            // A view's section box or camera may always be removed from it. Any other object falls
            // back to the base rule.
            if( newLoc instanceof SectionBox ) return true;
            if( newLoc instanceof CameraState ) return true;
            return super.canDelete(model, o, newLoc);
        }

        public boolean add(View view, Object obj)
        {
            // A view holds at most one section box and one camera. If the slot is already filled,
            // the new object is not stored, but true is still returned.
            if( obj instanceof SectionBox ) {
                SectionBox box = (SectionBox) obj;
                if( view.get(View.PROP_SECTION_BOX) == null )
                    view.set(View.PROP_SECTION_BOX, box);
                return true;
            } else if( obj instanceof CameraState ) {
                if( view.get(View.PROP_CAMERA) == null )
                    view.set(View.PROP_CAMERA, (CameraState)obj);
                return true;
            } else return false;
        }

        public boolean remove(View view, Object obj)
        {
            if( obj instanceof SectionBox ) {
                // Removing a section box clears the property whatever its value was; the object
                // passed in is not compared with the stored one.
                view.remove(View.PROP_SECTION_BOX);
                return true;
            } else if( obj instanceof CameraState ) {
                // Clears the camera, like the section box branch.
                view.remove(View.PROP_CAMERA);
                return true;
            }
            return false;
        }

        public boolean isDroppable(
                PyroMod model, View view)
        {
            // A view accepts drops while at least one of its two slots is empty.
            return view.get(View.PROP_SECTION_BOX) == null ||
                    view.get(View.PROP_CAMERA) == null;
        }

        public boolean canDrop(PyroMod model, View view, Set<?> dragData, Object dropLocation)
        {
            // Rejects the drag unless the TypeFilter over SectionBox and CameraState reports
            // isExclusive on the drag data.
            if( !theUtil.filter(dragData, new TypeFilter(new Class[] {
                    SectionBox.class,
                    CameraState.class
            })).isExclusive() ) return false;
            // Also rejects the drag unless it holds exactly one section box or exactly one camera
            // state.
            if( theUtil.filter(dragData, SectionBox.class).size() != 1 &&
                    theUtil.filter(dragData, CameraState.class).size() != 1 ) return false;
            // Each dragged item must still be pasteable, which means the slot it would fill is
            // empty.
            for( Iterator i = dragData.iterator(); i.hasNext(); )
            {
                Object obj = i.next();
                if( !canPaste(model, view, obj) ) return false;
            }
            return true;
        }

        public Task drop(PyroMod model, View view, int index, Collection<?> data)
        {
            // Only IPyroObject items are passed on; the reorder task then moves them into the view
            // at the given index.
            Collection cc = theUtil.filter(data, IPyroObject.class);
            return new ReorderObjectsTask(view, index, cc);
        }

        public boolean canPaste(PyroMod model, View view, Object o)
        {
            // Same slot rule as add: a section box or camera state fits only while the view has
            // none of that kind.
            return (o instanceof SectionBox && view.get(View.PROP_SECTION_BOX)==null) ||
                   (o instanceof CameraState && view.get(View.PROP_CAMERA)==null);
        }

        public Task paste(PyroMod model, View view, Object o, Object existingObj, ConflictResolution conflictResolution, DepSnapshot depSnap)
        {
            // Wraps the single pasted object in a one-element list for AddTask. The existing
            // object, conflict resolution and dependency snapshot are not used, because canPaste
            // only allows empty slots.
            return new AddTask(view, Arrays.asList(new IPyroObject[] { (IPyroObject)o }));
        }

        public boolean isContainer(
                PyroMod model, View view, Object obj)
        {
            // Section boxes and camera states count as things a view can contain. For anything
            // else the base rule decides.
            if( (obj instanceof SectionBox) || (obj instanceof CameraState) ) return true;
            return super.isContainer(model, view, obj);
        }
    }

    /// Inspector Entry Point
    static public class ViewListEP extends CompositeEP<ViewList>
    {
        /**
         * The view list uses the cameras icon with no manager decoration.
         */
        private final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("cameras16.png");

        public ViewListEP()
        {
            super(ICON);
        }

        public boolean canDrop(PyroMod model, ViewList viewsList, Set<?> dragData, Object dropLocation)
        {
            // The composite drop rules apply first, namely a category root, descent from it and no
            // cycles. Then each dragged object must be one this list accepts.
            if( !super.canDrop(model, viewsList, dragData, dropLocation) )
                return false;
            // check if can paste each object
            for( Object obj: dragData )
                if( !canPaste(model, viewsList, obj)) return false;
            return true;
        }

        public Font getBaseFont(PyroMod model, ViewList o)
        {
            // see if in active view
            if( o != model.getViews() ) {
                // For any list other than the top-level views list, the parent chain of the active
                // view is walked. If this list is found in that chain it is drawn bold, so the
                // nested list that holds the active view is highlighted.
                IPyroObject p = model.getViews().getActiveView().getParent();
                while( p != null ) {
                    if( p==o ) return s_bold;
                    p = p.getParent();
                }
            }
            return super.getBaseFont(model,o);
        }

        /** Lock active view */
        public boolean canDelete(PyroMod model, ViewList viewList, Object object)
        {
            // The active view cannot be deleted from its list; every other view can.
            if( object instanceof View )
            {
                View view = (View)object;
                return model.getViews().getActiveView()!=view;
            }

            // Members that are not views follow CompositeEP, which allows deletion.
            return super.canDelete(model, viewList, object);
        }
    }

    /// Inspector Entry Point for Composite nodes
    static public class ModelCompositeEP extends CompositeEP<ModelComposite>
    {
        /**
         * Constructor
         */
        public ModelCompositeEP()
        {
            // Model groups use the composite icon with no manager decoration.
            super(PyroGuiUtil.loadEltaBexIcon("composite16_2.gif"));
        }
    }

    /// Inspector Entry Point for Model Object nodes
    static public class ModelObjEP extends TVEntryPoint<IModelObj>
    {
        /**
         * Icons for the kinds of geometric objects; getIcons picks one from the object's geometry
         * and type.
         */
        public final static ImageIcon VENT_ICON = PyroGuiUtil.loadEltaBexIcon("vent16.gif");
        public final static ImageIcon SLAB_ICON = PyroGuiUtil.loadEltaBexIcon("triangle.png");
        public final static ImageIcon WALL_ICON = PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
        public final static ImageIcon INIT_REGION_ICON = PyroGuiUtil.loadEltaBexIcon("init16.png");
        public final static ImageIcon PART_CLOUD_ICON = PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");
        public final static ImageIcon SINGLE_PART_ICON = PyroGuiUtil.loadEltaBexIcon("single_part16.gif");
        public final static ImageIcon ABLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("cube16.png");
        public final static ImageIcon AHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("hole16.gif");
        public final static ImageIcon HOLE_ICON = PyroGuiUtil.loadEltaBexIcon("wall_hole16.png");
        public final static ImageIcon GEOMGROUP_ICON = PyroGuiUtil.loadEltaBexIcon("geomgroup16.png");


        /**
         * Constructor
         */
        public ModelObjEP()
        {
            // Model objects have no fixed icon; getIcons picks one for each object.
            super(Intl.intl("Geometric Object"));
        }

        public Icon[] getIcons(PyroMod model, IModelObj o)
        {
            // A geometry root with children is a group, so it gets the group icon without looking
            // at the object type.
            IGeomNode geomRoot = o.getGeom();    
            ImageIcon icon = null;
            if( geomRoot.getChildren().isEmpty() )
            {
                IGeom localGeom = geomRoot.getLocalGeom();
                // Proxy geometry is unwrapped down to its base, so a proxied box or wall is
                // classed by the real shape underneath.
                while(localGeom instanceof IProxyGeom)
                    localGeom = ((IProxyGeom)localGeom).getBase();
                // The order of the tests matters. Box and wall shapes are split by obstruction or
                // hole first. Extruded polygons and geometry groups are matched for any object
                // kind. Only after that do init regions, particle clouds and vents match by object
                // type.
                if( localGeom instanceof AABoxGeom && 
                    o instanceof IObstruction )
                {
                    icon = ABLOCK_ICON;                   
                }
                else if( localGeom instanceof AABoxGeom && 
                    o instanceof IHole )
                {
                    icon = AHOLE_ICON;                   
                } 
                else if( localGeom instanceof WallGeom &&
                         o instanceof IObstruction ) 
                {
                    icon = WALL_ICON;
                } 
                else if( localGeom instanceof WallGeom &&
                         o instanceof IHole )
                {
                    icon = HOLE_ICON; 
                }
                else if( localGeom instanceof ExtrudedPoly ) 
                {
                    icon = SLAB_ICON;                   
                } 
                else if( localGeom instanceof GeomGroup ) 
                {
                    icon = GEOMGROUP_ICON;                   
                } 
                else if( o instanceof InitRegion ) 
                {
                    icon = INIT_REGION_ICON;                   
                }
                else if( o instanceof PartCloud )
                {
                    // use special icon for single particle cloud
                    IGeom cloudGeom = ((PartCloud)o).getGeom().getLocalGeom();
                    icon = cloudGeom instanceof Point ? SINGLE_PART_ICON : PART_CLOUD_ICON;                           
                }
                else if( o instanceof Vent )
                {
                    icon = VENT_ICON;                    
                }
                else
                {
                    // Any object that matches none of the rules above keeps the base icon set.
                    return super.getIcons(model,o);                    
                }                
            }
            else
            {
                icon = GEOMGROUP_ICON;                
            }
            // The result is a pair whose second element is left null.
            return new Icon[] { icon, null };
        }

        public boolean mayBeReferenced(PyroMod model, IModelObj object)
        {
            // Of all model objects, only vents may be referenced by other objects.
            return object instanceof Vent;
        }

        public Object getCategoryRoot(PyroMod model, IModelObj o)
        {
            // Every model object belongs under the model's obstructions category, wherever it sits
            // in the tree.
            return model.getObstructions();
        }
    }

    /// Inspector Entry Point for Composite objects
    static public class CompositeEP<T extends Composite> extends TVEntryPoint<T>
    {
        public CompositeEP(ImageIcon icon)
        {
            // Every composite takes the category name "Group". Subclasses pass only their icon,
            // which may be null.
            super(icon,Intl.intl("Group"));
        }

        public boolean isVisible(PyroMod model, T compositeObj)
        {
            Collection objs = compositeObj.getMembers();
            // An empty composite is always visible, so that empty groups stay in the tree.
            if( objs.isEmpty() ) return true;
            // A non-empty composite is visible only if at least one member is visible. Each member
            // is asked through its own entry point, so nested composites recurse.
            for(Iterator i = objs.iterator(); i.hasNext(); )
            {
                Object o = i.next();
                if( ep(o).isVisible(model,o) ) return true;
            }
            return false;
        }

        public boolean isContainer(PyroMod model, T composite, Object obj)
        {
            // The composite's accept rule decides containment; non-model objects are never
            // contained.
            if( !( obj instanceof IPyroObject) ) return false;
            return composite.accept((IPyroObject)obj);
        }

        public boolean canDelete(PyroMod model, T obj, Object member)
        {
            // Any member can be deleted by default. Subclasses such as ZoneMgrEP, ExSpecMgrEP and
            // SurfaceMgrEP narrow this.
            return true;
        }

        /**
         * The membership edits below cast to IPyroObject and delegate to the composite. The
         * returned booleans are the composite's own results.
         */
        public boolean add(T composite, Object newMember)
        {
            return composite.add((IPyroObject)newMember);
        }

        public boolean addAll(T composite, Collection<?> member)
        {
            return composite.addAll((Collection)member);
        }

        public boolean remove(T composite, Object member)
        {
            return composite.remove((IPyroObject)member);
        }

        public boolean removeAll(T composite, Collection<?> member)
        {
            return composite.removeAll((Collection)member);
        }

        public void reorder(T composite, Collection<?> newOrder)
        {
            composite.reorder((Collection)newOrder);
        }

        public Object getConflict(PyroMod model, T composite, Object object)
        {
            // Only objects keyed by name can conflict.  The name controller
            // tells whether the name is already in use.
            if( Util.isKeyedByName(model,object) )
            {
                String name = Util.getName((IPyroObject)object);
                // If the name registry for this kind of object does not know the name, there is no
                // conflict. If it does, the member with that name in this composite is returned as
                // the existing object.
                if( !model.getNames().getNames(object).isRegistered(name) )
                {
                    return null;
                }
                else
                {
                    // controller knows about name, so find object
                    return composite.get(name);
                }
            }
            else
            {
                return null;
            }
        }

        /**
         * Can the destination node paste one of the given objects?
         */
        public boolean canPaste(PyroMod model, T composite, Object obj)
        {
            // Pasting needs a model object that the composite accepts, the same rule as
            // isContainer.
            return ( obj instanceof IPyroObject) &&
                    composite.accept((IPyroObject)obj);
        }

        public Task paste(PyroMod model, T composite, Object newObj, Object eObj, ConflictResolution resolution, DepSnapshot depSnap)
        {
            assert (newObj instanceof IPyroObject) && composite.accept((IPyroObject)newObj);
            assert (eObj==null) || ( (eObj instanceof IPyroObject) && composite.accept((IPyroObject)eObj) );

            // With no existing object the result is a single AddTask, and the conflict resolution
            // and snapshot are ignored.
            if( eObj == null )
            {
                // There is no existing, so paste directly into the composite
                return new AddTask(composite, (IPyroObject)newObj);
            }
            else
            {
                // There is an existing object.  Use the conflict resolution strategy to resolve.

                CompositeTask ct = new CompositeTask(model);

                // Overwrite: every dependent of the existing object gets a replacement task that
                // points it at the new object or sets a default value. These tasks are queued
                // before the delete, so references are switched before the existing object is
                // removed.
                if( resolution == ConflictResolution.OVERWRITE_EXISTING )
                {
                    // * delete existing
                    // * replace all refs with new obj

                    // replace all references to the existing in dependent objects with:
                    // * references to the new object
                    // * or default values (where appropriate)
                    for(Dependency dep : depSnap.getDependents((IPyroObject)eObj))
                    {
                        Object source = dep.source;
                        Task replaceDepTask = DepUtil.getReplacementTask(depSnap, source, (IPyroObject)eObj, (IPyroObject)newObj);
                        ct.addTask(replaceDepTask);
                    }

                    // Delete the existing object
                    ct.addTask(Tasks.delete((IPyroObject)eObj));
                }
                else
                {
                    // Do not delete eObj.  Just rename pasted item.

                    // Pasted item should be in a Category.  To identify the correct Category for rename:
                    // * get pasted object's EP
                    // * get category root
                    Object categoryRoot = TVEntryPoints.ep(newObj).getCategoryRoot(model, newObj);
                    assert categoryRoot instanceof Composite;

                    // There should be no conflict of names.
                    if( newObj instanceof INamed )
                    {
                        // Keep-both: a named pasted object is auto-renamed so it does not clash
                        // with the existing one. An unnamed object is added under its current
                        // identity.
                        Task rt = new AutoRenameTask<INamed>(model, (INamed)newObj);
                        ct.addTask(rt);
                    }
                }

                // In both branches the add is queued last, after the replacement and delete tasks
                // or after the rename task.
                Task addTask = new AddTask(composite, (IPyroObject)newObj);
                ct.addTask(addTask);
                return ct;
            }
        }

        public boolean isDroppable(PyroMod model, T composite)
        {
            // Composites accept drops by default; canDrop makes the real decision.
            return true;
        }

        public boolean canDrop(PyroMod model, T composite, Set<?> dragData, Object dropLocation)
        {
            // The drop location must be a composite that has a category root.
            if( !(dropLocation instanceof Composite) ) return false;
            IPyroObject catRoot = Hierarchy.getCategoryRoot((Composite)dropLocation);
            if( catRoot == null ) return false;
            // The target must lie under that same category root, which keeps drops inside one
            // category. The target also must not be one of the dragged items or nested inside one,
            // because that would make a cycle.
            return Hierarchy.isDescendent(catRoot, composite) &&
                !isOwnParent(model, dragData, composite);
        }

        public Task drop(PyroMod model, T composite, int index, Collection<?> data)
        {
            // Non-model items in the drag data are skipped. The rest are moved to the given index
            // by a reorder task.
            Collection cc = theUtil.filter(data, IPyroObject.class);
            return new ReorderObjectsTask(composite, index, cc);
        }
    }

    /// Inspector Entry Point for Zone objects
    static public class ZoneEP extends TVEntryPoint<Zone>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");

        public ZoneEP()
        {
            super(ICON,Intl.intl("Zone"));
        }


        public boolean canRename(PyroMod model, Zone o)
        {
            // The outer zone is fixed, so renaming it is refused and it is always drawn bold.
            return !o.isOuter();
        }

        public Font getBaseFont(PyroMod model, Zone o)
        {
            return o.isOuter() ? s_bold : super.getBaseFont(model, o);
        }

    }

    /// Inspector Entry Point for Zone lists
    static public class ZoneMgrEP extends CompositeEP<ZoneMgr>
    {
        public final static ImageIcon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("zones16.png"));

        public ZoneMgrEP()
        {
            super(ICON);
        }

        public boolean canDelete(PyroMod model, ZoneMgr obj, Object member)
        {
            // Only zones can be deleted, and of those only zones that are not the outer zone. Any
            // other kind of member is refused.
            return (member instanceof Zone) &&
                    !((Zone)member).isOuter();
        }
    }

    /// Inspector Entry Point for Grid objects
    static public class GridEP extends TVEntryPoint<Grid>
    {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
        private static ImageIcon ICON_EVAC = PyroGuiUtil.loadEltaBexIcon("3dgrid_evac16.gif");

        public GridEP()
        {
            super(Intl.intl("Mesh"));
        }

        public Icon[] getIcons(PyroMod model, Grid grid)
        {
            // Evacuation meshes get their own icon so they can be told apart from fire meshes.
            ImageIcon icon = grid.getEvacuation() ?
                ICON_EVAC :
                ICON;
            return new Icon[] { icon, null };
        }

        public String getDisplayName(Grid o)
        {
            // use text formatter to add thousands separators

            long numcells = (long)o.getXDivisions().length*
                            o.getYDivisions().length*
                            o.getZDivisions().length;

            // The default locale's number format adds grouping separators, so the display differs
            // from one locale to another.
            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
            String numCellStr = fmt.format(numcells);

            String name = o.getName()+" ("+ numCellStr+")";
            return name;
        }

    }

    /// Inspector Entry Point for Grid list managers
    static public class GridMgrEP extends CompositeEP<GridList>
    {
        public final static ImageIcon ICON_GRID = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));

        public GridMgrEP()
        {
            super(ICON_GRID);
        }

        public String getDisplayName(GridList o)
        {
            // use text formatter to add thousands separators
            Collection mems = o.flatten();
            long digits = 0L;
            for(Iterator i = mems.iterator(); i.hasNext(); )
            {
                Grid g = (Grid)i.next();
                // Adds each grid's cell count in long arithmetic. Example: grids of 10×10×10 and
                // 20×20×20 give 1000 + 8000 = 9000, shown as "name (9,000)".
                digits += (long)g.getXDivisions().length*
                          g.getYDivisions().length*
                          g.getZDivisions().length;
            }

            NumberFormat fmt = NumberFormat.getNumberInstance(Locale.getDefault());
            String numCellStr = fmt.format(digits);

            String name = o.getName()+" ("+ numCellStr+")";
            return name;
        }
    }

    /// Inspector Entry Point for Control Mgr
    static public class CtrlMgrEP extends CompositeEP<ControlMgr>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");


        public CtrlMgrEP()
        {
            // The control manager uses the or16 icon with no manager decoration.
            super(ICON);
        }
    }

    /// Inspector Entry Point for Species objects
    static public class ExSpecEP extends TVEntryPoint<ExSpec>
    {
        public ExSpecEP()
        {
            super(Intl.intl("Species"));
        }
    }

    /// Inspector Entry Point for ExSpec list managers
    static public class ExSpecMgrEP extends CompositeEP<ExSpecList>
    {
        public ExSpecMgrEP()
        {
            super(null);
        }

        public boolean canDelete(PyroMod model, ExSpecList obj, Object member)
        {
            // Only species can be deleted, and not those whose getType() returns 4. Any other kind
            // of member is refused.
            return (member instanceof ExSpec) &&
                   ((ExSpec)member).getType() != 4;
        }

    }

    /// Inspector Entry Point for Device objects
    static public class DevcEP extends TVEntryPoint<IDevice>
    {
        public DevcEP()
        {
            super(Intl.intl("Device"));
        }

        public Icon[] getIcons(PyroMod model, IDevice o)
        {
            // Devices supply their own icon set, so each device type can look different.
            return o.getIcons();
        }

    }

    /// Inspector Entry Point for Device lists
    static public class DevcMgrEP extends CompositeEP<DeviceManager>
    {
        public final static ImageIcon ICON_DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");

        public DevcMgrEP()
        {
            super(ICON_DEVICE);
        }

        /**
         * A pasted clock always conflicts with the single clock instance.
         */
        public Object getConflict(PyroMod model, DeviceManager composite, Object object)
        {
            // A clock being pasted always conflicts with the shared Clock.INSTANCE; every other
            // device uses the name-based check.
            if( Clock.isClock((IPyroObject)object) ) return Clock.INSTANCE;
            return super.getConflict(model,composite,object);
        }
    }

    /// Inspector Entry Point for material appearance objects
    static public class AppearanceEP extends TVEntryPoint<eltabex.domain.appearance.Material>
    {
        public AppearanceEP()
        {
            super(Intl.intl("Appearance"));
        }

        public Icon[] getIcons(PyroMod model, eltabex.domain.appearance.Material o)
        {
            // Icons are rendered from the appearance itself through two filters, the normal one
            // and the disabled one.
            return PyroGuiUtil.getIcons(
                    o, // material
                    -1, // default size
                    16, // icon size
                    3, // only need enabled and disabled versions
                    new guiUtil.ImageFilter[]  // image filtes
                    {
                        guiUtil.ImageFilter.NORMAL,
                        guiUtil.ImageFilter.DISABLED
                    });
        }
    }

    /// Inspector Entry Point for appearance managers
    static public class AppearanceDBEP extends CompositeEP<MaterialDB>
    {
        public AppearanceDBEP()
        {
            super(null);
        }

        public Object getConflict(PyroMod model, MaterialDB o, Object object)
        {
            // Only appearance materials can conflict. The first existing material that
            // pseudo-equals the pasted one is returned.
            if( !(object instanceof eltabex.domain.appearance.Material) ) return null;

            Collection<eltabex.domain.appearance.Material> materials = o.flatten();
            for(eltabex.domain.appearance.Material m : materials)
            {
                if( m.pseudoEquals((eltabex.domain.appearance.Material)object) )
                {
                    // this is an equivalent material
                    return m;
                }
            }

            return null;
        }

        public boolean isEquivalent(PyroMod model, MaterialDB o, Object object, Object existingObj)
        {
            // getConflict should only have been called if the objects
            // pseudo equal...
            assert ((eltabex.domain.appearance.Material)object)
                    .pseudoEquals((eltabex.domain.appearance.Material)existingObj);
            // An existing conflict always counts as equivalent, because getConflict only returns
            // pseudo-equal materials.
            return true;
        }
    }

    /// Inspector Entry Point for surface objects
    static public class SurfaceEP extends TVEntryPoint<Surface>
    {
        public final static ImageIcon DEF_ICON = PyroGuiUtil.loadEltaBexIcon("surf2a.gif");

        public SurfaceEP()
        {
            super(Intl.intl("Surface"));
        }

        public Font getBaseFont(PyroMod model, Surface o)
        {
            // The model's default surface is drawn in the inherited bold font.
            return ( o == model.getSimParams().getMisc().getSurfDefault() ) ?
                    s_bold :
                    super.getBaseFont(model,o);
        }

        public boolean canRename(PyroMod model, Surface o)
        {
            // Predefined surfaces cannot be renamed.
            return !o.isPredefined();
        }

        public Icon[] getIcons(PyroMod model, Surface o)
        {
            // Surface icons are drawn at the size of the default surface icon, so custom surface
            // icons line up with it.
            int w = DEF_ICON.getIconWidth();
            int h = DEF_ICON.getIconHeight();
            return o.getIcons(w,h);
        }
    }

    /// Inspector Entry Point for surface managers
    static public class SurfaceMgrEP extends CompositeEP<SurfaceManager>
    {
        public final static ImageIcon ICON_SURFDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf2a.gif"));

        public SurfaceMgrEP()
        {
            super(ICON_SURFDB);
        }

        public boolean canDelete(PyroMod model, SurfaceManager obj, Object member)
        {
            // Members that are not surfaces can always be deleted. Surfaces can be deleted unless
            // they are predefined, matching SurfaceEP.canRename.
            return !(member instanceof Surface) ||
                    !((Surface)member).isPredefined();
        }
    }

    /// Inspector Entry Point for HvacDuct objects
    static public class HvacDuctEP extends TVEntryPoint<HvacDuct>
    {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png");

        public HvacDuctEP()
        {
            super(ICON, Intl.intl("HVAC Duct"));
        }

        /**
         * Force it to category root
         */
        public Object getCategoryRoot(PyroMod model, HvacDuct o)
        {
            // HVAC ducts, like nodes, are placed under the obstructions category, the same root
            // model objects use.
            return model.getObstructions();
        }
    }

    /// Inspector Entry Point for HvacNode objects
    static public class HvacNodeEP extends TVEntryPoint<HvacNode>
    {
        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_node16.png");

        public HvacNodeEP()
        {
            super(ICON, Intl.intl("HVAC Node"));
        }

        /**
         * Force it to category root
         */
        public Object getCategoryRoot(PyroMod model, HvacNode o)
        {
            return model.getObstructions();
        }
    }

    /// Inspector Entry Point for HVAC Duct Loss objects
    static public class HvacDuctLossEP extends TVEntryPoint<HvacDuctLoss>
    {


        public HvacDuctLossEP()
        {
            super(Intl.intl("HVAC Duct Loss"));
        }


        public String getName(HvacDuctLoss o)
        {
            // The name is built from the node and the two duct names, then the forward and reverse
            // losses as rendered by Global.format. Example: node N1 between ducts D1 and D2 starts
            // "Duct Loss: Node=N1: D1 -> D2 (".
            return String.format(Intl.intl("Duct Loss: Node=%s: %s -> %s (%s : %s)"),
                    o.node.getName(),       // node is always INamed
                    o.duct1.getName(),      // duct is always INamed
                    o.duct2.getName(),      // duct is always INamed
                    Global.format(o.fwdLoss),   // always real numbers
                    Global.format(o.revLoss)    // always real numbers
            );
        }

    }

    /// Inspector Entry Point for leaks
    static public class LeakEP extends TVEntryPoint<Leak>
    {
        public LeakEP()
        {
            super(Intl.intl("Zone Leak"));
        }

        public String getName(Leak o)
        {
            // Example: a leak from zone A to zone B is named "Leak: A -> B (" followed by the
            // formatted area and ")".
            return String.format(Intl.intl("Leak: %s -> %s (%s)"),
                    o.zone1.getName(),      // zone is always INamed
                    o.zone2.getName(),      // zone is always INamed
                    Global.format(o.area)   // always real numbers
            );
        }

    }

    /// Inspector Entry Point for isofs
    static public class IsofEP extends TVEntryPoint<Isosurface>
    {
        public IsofEP()
        {
            super(Intl.intl("Isosurface"));
        }


        public String getName(Isosurface o)
        {
            // An isosurface is named by the description of the quantity it shows.
            return o.getQuantity().getDescription();
        }

    }

    /// Inspector Entry Point for isof mgr
    static public class IsofMgrEP extends CompositeEP<IsosurfaceMgr>
    {
        public IsofMgrEP()
        {
            super(null);
        }

        public Object getConflict(PyroMod model, IsosurfaceMgr definingComposite, Object object)
        {
            // Conflicts are searched in the model's isosurface list by equals, whatever the
            // composite argument; the first match is returned.
            Collection<Isosurface> ie = model.getIsofList().flatten();
            for(Isosurface i : ie)
            {
                if( i.equals(object) ) return i;
            }
            return null;
        }

    }

    /// Inspector Entry Point for material objects
    static public class MatlEP extends TVEntryPoint<Material>
    {
        public final static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("surf.png");

        public MatlEP()
        {
            super(ICON, Intl.intl("Material"));
        }
    }

    /// Inspector Entry Point for material managers
    static public class MatlMgrEP extends CompositeEP<MaterialManager>
    {
        public final static ImageIcon ICON_MATLDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf.png"));

        public MatlMgrEP()
        {
            super(ICON_MATLDB);
        }
    }


    /// Inspector Entry Point for Plot3d object
    static public class Plot3dEP extends TVEntryPoint<Plot3d>
    {
        public Plot3dEP()
        {
            super(Intl.intl("Plot3d Output"));
        }

        public String getName(Plot3d o)
        {
            // The name is always the category name "Plot3d Output".
            return getCategoryName(); // name is fixed
        }

        public boolean objectInModel(PyroMod model, Plot3d o)
        {
            // An object counts as in the model only if it is the exact instance the model holds.
            return model.getPlot3d() == o;
        }

        /** Plot3d belng to model */
        public Object getCategoryRoot(PyroMod model, Plot3d o)
        {
            return model;
        }

        public Task paste(
                final PyroMod model,
                Composite<? extends IPyroObject> definingComposite,
                final Plot3d newObj,
                final Plot3d existingObj,
                ConflictResolution conflictResolution)
        {

            // Swaps the model's Plot3d record. Undo restores the existing object, which may be
            // null if there was none.
            return new AUndoableTask() {
                public void run() {
                    model.setPL3DRecord(newObj);
                }
                public void undo() {
                    model.setPL3DRecord(existingObj);
                }
            };
        }
    }

    /// Inspector Entry Point for SimParams object
    static public class SimParamsEP extends TVEntryPoint<SimParams>
    {
        public SimParamsEP()
        {
            super(Intl.intl("Simulation Parameters"));
        }

        public String getName(SimParams o)
        {
            // The name is always the category name, whatever the parameters' content.
            return getCategoryName();
        }

        public boolean objectInModel(PyroMod model, SimParams o)
        {
            return model.getSimParams() == o;
        }

        /** Simulation parameters belong to model */
        public Object getCategoryRoot(PyroMod model, SimParams o)
        {
            return model;
        }

        public Task paste(
                final PyroMod model,
                Composite<? extends IPyroObject> definingComposite,
                final SimParams newObj,
                final SimParams existingObj,
                ConflictResolution conflictResolution)
        {

            // Swaps the model's simulation parameters, and undo puts back the previous object.
            return new AUndoableTask() {
                public void run() { model.setSimParams(newObj); }
                public void undo() { model.setSimParams(existingObj); }
            };
        }
    }

    /// Inspector Entry Point for Boundaries object
    static public class BoundaryEP extends TVEntryPoint<Boundaries>
    {
        public BoundaryEP()
        {
            super(Intl.intl("Boundary Quantities"));
        }


        public String getName(Boundaries o)
        {
            // The name is always the fixed category name.
            return getCategoryName();
        }

        public boolean objectInModel(PyroMod model, Boundaries o)
        {
            // Like the other singletons, only the model's current instance counts as present.
            return model.getBoundaryOutput() == o;
        }

        /** Boundaries belong to model */
        public Object getCategoryRoot(PyroMod model, Boundaries o)
        {
            return model;
        }

        public boolean canMerge(PyroMod model, Boundaries heir)
        {
            // Boundary outputs can always be merged into the model's own.
            return true;
        }

        public Boundaries mergeToRoot(PyroMod model, Boundaries heir)
        {
            // The pasted boundary set is combined with the model's current one by
            // Boundaries.mergeBoundaries; its result is returned and not set on the model here.
            return Boundaries.mergeBoundaries(heir, model.getBoundaryOutput());
        }

        public Task paste(
                final PyroMod model,
                Composite<? extends IPyroObject> definingComposite,
                final Boundaries newObj,
                final Boundaries existingObj,
                ConflictResolution conflictResolution)
        {
            // Swaps the model's boundary output, and undo puts back the previous object.
            return new AUndoableTask() {
                public void run() { model.setBoundaries(newObj); }
                public void undo() { model.setBoundaries(existingObj); }
            };
        }
    }

/// Inspector Entry Point for reaction objects
    static public class ReacEP extends TVEntryPoint<Reaction>
    {
        private static ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("reaction16.gif");

        public ReacEP()
        {
            super(ICON, Intl.intl("Reaction"));
        }

        public Font getBaseFont(PyroMod model, Reaction o)
        {
            // The active reaction is drawn in bold and labelled with an "(Active)" suffix, so it
            // can be spotted in the list.
            return o.isActive() ?
                    s_bold :
                    super.getBaseFont(model,o);
        }

        public String getDisplayName(Reaction obj)
        {
            String displayName = super.getDisplayName(obj);
            if( obj.isActive() )
            {
                // Example: an active reaction named PROPANE is shown as "PROPANE (Active)";
                // inactive ones keep their plain display name.
                displayName = String.format(Intl.intl("%s (Active)"), displayName);
            }
            return displayName;
        }
    }

    /// Inspector Entry Point for reaction mgr
    static public class ReacMgrEP extends CompositeEP<ReactionList>
    {
        public final static ImageIcon ICON_REACT = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));

        public ReacMgrEP()
        {
            super(ICON_REACT);
        }
    }

    // Inspector Entry Point for the model root
    static public class RootEP extends TVEntryPoint<PyroMod>
    {
        public RootEP()
        {
            super(Intl.intl("EltaBex Model"));
        }

        public String getName(PyroMod model)
        {
            // The model root has no name of its own.
            return "";
        }

        public boolean objectInModel(PyroMod model, PyroMod obj)
        {
            // Only the model passed in counts as present.
            return obj==model;
        }

        public boolean isLeaf(PyroMod model, PyroMod obj)
        {
            // The root is never a leaf, so it always shows its child managers.
            return false;
        }

        /** Get the child objects. */
        public Collection<?> getTreeviewChildren(PyroMod model, PyroMod node)
        {
            // The top-level tree is a fixed list of eleven children in this order, with the
            // synthetic Results node placed between controls and HVAC.
            return Arrays.asList(
                    node.getViews(),       // views
                    node.getGridManager(), // grid manager
                    node.getZoneMgr(),     // zone manager
                    node.getReactions(),   // reactions
                    node.getMaterialMgr(), // materials
                    node.getSurfaceMgr(),  // surfaces
                    node.getDevices(),     // devices
                    node.getControls(),    // controls
                    RESULTS_NODE,          // results
                    node.getHvacList(),    // hvac
                    node.getObstructions() // model obj
            );
        }

        public boolean isContainer(PyroMod model, PyroMod root, Object obj)
        {
            // The root can contain an object whose class has an instance among the model's current
            // members; anything else, including non-model objects, is refused.
            if( !(obj instanceof IPyroObject) ) return false;
            for(IPyroObject ipo : root.getMembers()) {
                if( ipo.getClass().isInstance(obj) ) return true;
            }
            return false;
        }

        public Object getConflict(PyroMod model, PyroMod root, Object object)
        {
            // Plot3d output, simulation parameters and boundaries each have one slot in the model,
            // so a pasted one always conflicts with the current one.
            if( object instanceof Plot3d )
            {
                // root allows one plot3d
                return model.getPlot3d();
            }
            else if( object instanceof SimParams )
            {
                return model.getSimParams();
            }
            else if( object instanceof Boundaries )
            {
                return model.getBoundaryOutput();
            }
            return null;
        }

        public Task paste(
                PyroMod model,
                PyroMod root,
                Object newObj,
                Object existingObj,
                ConflictResolution conflictResolution,
                DepSnapshot depSnap)
        {
            // Only overwriting is supported for these one-slot objects.
            assert conflictResolution == ConflictResolution.OVERWRITE_EXISTING;
            if( newObj instanceof Plot3d )
            {
                // Each branch builds an AReplaceRefTask whose set hook writes the given object
                // into the matching model slot, so all three slot kinds are handled the same way.
                return new AReplaceRefTask<Plot3d>(existingObj, newObj) {
                    protected void set(Plot3d newobj_typedalias)
                    {
                        model.setPL3DRecord(newobj_typedalias);
                    }
                };
            }
            else if( newObj instanceof SimParams )
            {
                return new AReplaceRefTask<SimParams>(existingObj, newObj) {
                    protected void set(SimParams newobj_typedalias)
                    {
                        model.setSimParams(newobj_typedalias);
                    }
                };
            }
            else if( newObj instanceof Boundaries )
            {
                return new AReplaceRefTask<Boundaries>(existingObj, newObj) {
                    protected void set(Boundaries newobj_typedalias)
                    {
                        model.setBoundaries(newobj_typedalias);
                    }
                };
            }
            else
            {
                // Objects other than these three go to the base paste.
                return super.paste(model, root, newObj, existingObj, conflictResolution, depSnap);
            }

        }
    }

    /**
     * Runs after the static fields above, so the default entry point and RESULTS_NODE already
     * exist when the map is filled. Keys may be concrete classes or supertypes such as Composite,
     * IDevice, IModelObj, IHvacObject and IMeasurementStat, which ep() uses as fallbacks for
     * classes that are not listed.
     */
    static
    {

        ///// set up entry points

        s_entryPoints = new HashMap<Class, TVEntryPoint>();

        // root
        s_entryPoints.put(PyroMod.class, new RootEP());

        // composite -- free standing
        s_entryPoints.put(Composite.class, new CompositeEP<Composite>(null));

        // materials
        s_entryPoints.put(MaterialManager.class, new MatlMgrEP());
        // The fully qualified name is the boundary-condition Material, not the appearance Material
        // used by AppearanceEP.
        s_entryPoints.put(eltabex.domain.boundcond.mat.Material.class, new MatlEP());

        // reactions
        s_entryPoints.put(ReactionList.class, new ReacMgrEP());
        // Reactions get bold-when-active behavior from ReacEP.
        s_entryPoints.put(Reaction.class, new ReacEP());

        // surfaces
        s_entryPoints.put(SurfaceManager.class, new SurfaceMgrEP());
        // Surfaces get the default-surface bolding, rename lock and sized icons from SurfaceEP.
        s_entryPoints.put(Surface.class, new SurfaceEP());

        // appearance
        s_entryPoints.put(MaterialDB.class, new AppearanceDBEP());

        // devices
        s_entryPoints.put(DeviceManager.class, new DevcMgrEP());
        // Registered under the IDevice interface, so each device class reaches DevcEP through
        // ep()'s supertype fallback on its first lookup.
        s_entryPoints.put(IDevice.class, new DevcEP());

        // controls
        s_entryPoints.put(ControlMgr.class, new CtrlMgrEP());
        // Controls use a plain entry point labelled "Control", with no icon.
        s_entryPoints.put(ControlBridge.class, new TVEntryPoint<ControlBridge>(Intl.intl("Control")));

        // grid
        s_entryPoints.put(GridList.class, new GridMgrEP());
        // Meshes show their cell count through GridEP.
        s_entryPoints.put(Grid.class, new GridEP());

        // zones
        s_entryPoints.put(ZoneMgr.class, new ZoneMgrEP());
        // Zones get the outer-zone rules from ZoneEP.
        s_entryPoints.put(Zone.class, new ZoneEP());

        // Model groups get their own icon, separate from the free-standing Composite entry above.
        s_entryPoints.put(ModelComposite.class, new ModelCompositeEP());

        // model obstruction, hole, vent
        s_entryPoints.put(IModelObj.class, new ModelObjEP());

        // simulaton parameters
        s_entryPoints.put(SimParams.class, new SimParamsEP());

        // plot3d
        s_entryPoints.put(Plot3d.class, new Plot3dEP());

        // zone leak
        s_entryPoints.put(Leak.class, new LeakEP());

        // ExSpec objects
        s_entryPoints.put(ExSpecList.class, new ExSpecMgrEP());
        // Species with no icon; deletion rules come from ExSpecMgrEP.
        s_entryPoints.put(ExSpec.class, new ExSpecEP());

        // HVAC
        s_entryPoints.put(HvacList.class, new CompositeEP<HvacList>(PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png")));
        // Fallback for HVAC objects. Nodes and ducts are also registered by exact class below, so
        // those two classes get their specific entry points.
        s_entryPoints.put(IHvacObject.class, new TVEntryPoint<IHvacObject>(Intl.intl("HVAC Component")));
        // Duct losses get the built name from HvacDuctLossEP.
        s_entryPoints.put(HvacDuctLoss.class, new HvacDuctLossEP());

        // HVAC node/duct
        s_entryPoints.put(HvacNode.class, new HvacNodeEP());
        // Ducts, like nodes, are placed under the obstructions category.
        s_entryPoints.put(HvacDuct.class, new HvacDuctEP());

        // Particle lists and particles use plain entry points with no icons.
        s_entryPoints.put(ParticleList.class, new CompositeEP<ParticleList>(null));
        s_entryPoints.put(Particle.class, new TVEntryPoint<Particle>(Intl.intl("Particle")));

        // heat detector models
        s_entryPoints.put(HeatLinkModelMgr.class,
                          new CompositeEP<HeatLinkModelMgr>(null));
        // Detector, link and spray models below all pair a plain composite manager with a plain
        // labelled entry point and no icons.
        s_entryPoints.put(HeatLinkModel.class,
                          new TVEntryPoint<HeatLinkModel>(Intl.intl("Heat Detector Model")));
        // smoke detector models
        s_entryPoints.put(SmokeLinkModelMgr.class,
                          new CompositeEP<SmokeLinkModelMgr>(null));
        s_entryPoints.put(SmokeLinkModel.class,
                          new TVEntryPoint<SmokeLinkModel>(Intl.intl("Smoke Detector Model")));
        // Sprinkler link models
        s_entryPoints.put(SprinklerLinkModelMgr.class,
                          new CompositeEP<SprinklerLinkModelMgr>(null));
        s_entryPoints.put(SprinklerLinkModel.class,
                          new TVEntryPoint<SprinklerLinkModel>(Intl.intl("Sprinkler Link Model")));
        // Spray models
        s_entryPoints.put(SprayModelMgr.class,
                          new CompositeEP<SprayModelMgr>(null));
        s_entryPoints.put(SprayModel.class,
                          new TVEntryPoint<SprayModel>(Intl.intl("Spray Model")));

        /////////////////////////////////////////////////////////////////////////////////////////////////

        ///// Evacuation


        // corridors
        s_entryPoints.put(CorrList.class,
                          new CompositeEP<CorrList>(null));
        // The evacuation types below follow the same pattern: a plain composite list and a
        // labelled entry point, with no icons.
        s_entryPoints.put(Corr.class,
                          new TVEntryPoint<Corr>(Intl.intl("Corridor")));
        // doors
        s_entryPoints.put(DoorList.class,
                          new CompositeEP<DoorList>(null));
        s_entryPoints.put(Door.class,
                          new TVEntryPoint<Door>(Intl.intl("Door")));

        // entrances
        s_entryPoints.put(EntrList.class,
                          new CompositeEP<EntrList>(null));
        s_entryPoints.put(Entr.class,
                          new TVEntryPoint<Entr>(Intl.intl("ENTR")));

        // evacs
        s_entryPoints.put(EvacList.class,
                          new CompositeEP<EvacList>(null));
        s_entryPoints.put(Evac.class,
                          new TVEntryPoint<Evac>(Intl.intl("EVAC")));

        // evhos
        s_entryPoints.put(EvhoList.class,
                          new CompositeEP<EvhoList>(null));
        s_entryPoints.put(Evho.class,
                          new TVEntryPoint<Evho>(Intl.intl("EVHO")));

        // evsss
        s_entryPoints.put(EvssList.class,
                          new CompositeEP<EvssList>(null));
        s_entryPoints.put(Evss.class,
                          new TVEntryPoint<Evss>(Intl.intl("EVSS")));

        // exits
        s_entryPoints.put(ExitList.class,
                          new CompositeEP<ExitList>(null));
        s_entryPoints.put(Exit.class,
                          new TVEntryPoint<Exit>(Intl.intl("Exit")));

        // Personnel Manager
        s_entryPoints.put(PersList.class,
                          new CompositeEP<PersList>(null));
        s_entryPoints.put(Pers.class,
                          new TVEntryPoint<Pers>(Intl.intl("PERS")));

        /////////////////////////////////////////////////////////////////////////////////////////////////

        s_entryPoints.put(ResultsNode.class, new ResultsNodeEP());
        // The view list, views and the viewpoint, section box and clip plane inside them.
        s_entryPoints.put(ViewList.class, new ViewListEP());
        s_entryPoints.put(View.class, new ViewEP());
        s_entryPoints.put(ClipPlane.class, new ClipPlaneEP());
        s_entryPoints.put(SectionBox.class, new SectionBoxEP());
        s_entryPoints.put(CameraState.class, new CameraStateEP());
        s_entryPoints.put(StatisticMgr.class, new StatMgrEP());
        // Registered under the IMeasurementStat interface, so concrete statistic classes resolve
        // through the supertype fallback.
        s_entryPoints.put(IMeasurementStat.class, new StatisticEP());
        // Boundary output shares the one-slot handling with Plot3d output and simulation
        // parameters.
        s_entryPoints.put(Boundaries.class, new BoundaryEP());

        s_entryPoints.put(SliceList.class, new SliceMgrEP());
        // Slice subclasses such as PlanarSlice resolve to SliceEP, which builds their axis-based
        // name.
        s_entryPoints.put(Slice.class, new SliceEP());

        s_entryPoints.put(IsosurfaceMgr.class, new IsofMgrEP());
        // Isosurfaces are named by their quantity.
        s_entryPoints.put(Isosurface.class, new IsofEP());

        /// Material profiles
        s_entryPoints.put(ProfList.class,
                          new CompositeEP<ProfList>(null));

        // Material profiles use a plain entry point with no icon, held in a plain composite list.
        s_entryPoints.put(ProfRec.class,
                          new TVEntryPoint<ProfRec>(Intl.intl("Material Profile")));


        /// Floor
        s_entryPoints.put(FloorManager.class,
                          new CompositeEP<FloorManager>(null));

        // Floors use a plain entry point, held in a plain composite manager with no icon.
        s_entryPoints.put(Floor.class,
                          new TVEntryPoint<Floor>(Intl.intl("Floor")));
    }
}
