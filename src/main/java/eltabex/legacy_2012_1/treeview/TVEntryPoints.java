/*
 * Builds a static registry that maps model classes to tree-view entry points, each supplying the
 * icon, name, font, parent and children, rename and delete rules, name conflicts, paste tasks and
 * drop handling for objects of that class. Callers obtain an entry point through ep, which looks
 * up the runtime class, falls back to theUtil.findObjectForClass over the same map and then to a
 * generic "Object" entry point, and caches whatever it found. CompositeEP carries the shared group
 * behaviour, and its paste builds tasks that add, auto-rename or overwrite objects, retargeting
 * dependents before deleting an overwritten one. One shared marker node gathers the statistics
 * manager and the slice list into a "Results" branch, placed by the root entry point among the
 * top-level children.
 */
package eltabex.legacy_2012_1.treeview;

import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import eltabex.Intl;
import eltabex.gui.PyroGuiUtil;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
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
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacList;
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
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IProxyGeom;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;
import eltabex.util.Util;

/**
 * Maps each object type shown in the tree view to the entry point that describes how objects of that type are
 * displayed, renamed, deleted, pasted and dragged.
 */
public class TVEntryPoints
{
    /**
     * Badge drawn over manager icons by newMgrIcon. It must stay declared above the static block:
     * the manager entry point classes call newMgrIcon from their own static fields while that
     * block constructs them, so this field has to be assigned already.
     */
    private static final Icon s_mgrIcon = PyroGuiUtil.loadEltaBexIcon("manager8.png",8);

    /**
     * Keys are classes, interfaces included, and ep adds more keys as it resolves and caches new
     * runtime classes, so the map grows after class initialization.
     */
    private static final Map<Class, TVEntryPoint> s_entryPoints = new HashMap<Class, TVEntryPoint>();

    /**
     * Fallback for any class that neither an exact key nor the map search in ep resolves; it only
     * knows the category name "Object".
     */
    private static final TVEntryPoint
        s_defEP = new TVEntryPoint(Intl.intl("Object"));

    /**
     * Single identity-compared marker that stands for the "Results" branch; it is both a child of
     * the root and the tree parent of the model's statistics manager and slice list.
     */
    private static final ResultsNode RESULTS_NODE;

    static {
        // Keys such as IDevice, IModelObj and IMeasurementStat are interfaces, so concrete objects
        // never hit them in the exact lookup of ep and are reached only through its fallback
        // search.
        s_entryPoints.put(PyroMod.class,new RootEP());
        // Plain groups get no icon and are not keyed by name, so getConflict reports no name
        // clashes for them.
        s_entryPoints.put(Composite.class,new CompositeEP(null,false));
        // Data Managers
        s_entryPoints.put(MaterialManager.class,new MatlMgrEP());
        s_entryPoints.put(Material.class,new MatlEP());
        s_entryPoints.put(ReactionList.class,new ReacMgrEP());
        s_entryPoints.put(Reaction.class,new ReacEP());
        s_entryPoints.put(SurfaceManager.class,new SurfaceMgrEP());
        s_entryPoints.put(Surface.class,new SurfaceEP());
        s_entryPoints.put(DeviceManager.class,new DevcMgrEP());
        s_entryPoints.put(IDevice.class,new DevcEP());
        s_entryPoints.put(ControlMgr.class,new CtrlMgrEP());
        // A bare TVEntryPoint gives only the category name; every other behaviour is the base
        // class default.
        s_entryPoints.put(ControlBridge.class,new TVEntryPoint<ControlBridge>(Intl.intl("Control")));
        s_entryPoints.put(GridList.class,new GridMgrEP());
        s_entryPoints.put(Grid.class,new GridEP());
        s_entryPoints.put(ZoneMgr.class,new ZoneMgrEP());
        s_entryPoints.put(Zone.class,new ZoneEP());
        // Obstruction groups use a group icon but are not keyed by name, so pasting geometry into
        // them never finds a name conflict through CompositeEP.getConflict.
        s_entryPoints.put(ModelComposite.class,new CompositeEP(PyroGuiUtil.loadEltaBexIcon("composite16_2.gif"),false));
        s_entryPoints.put(IModelObj.class,new ModelObjEP());
        s_entryPoints.put(SimParams.class, new SimParamsEP());
        s_entryPoints.put(Plot3d.class, new Plot3dEP());
        s_entryPoints.put(Leak.class,new LeakEP());
        s_entryPoints.put(ExSpecList.class,new ExSpecMgrEP());
        s_entryPoints.put(ExSpec.class,new TVEntryPoint<ExSpec>(Intl.intl("Extra Species")));
        // Passing true makes members keyed by name, so a pasted object whose name is already
        // present in the list is reported as a conflict.
        s_entryPoints.put(HvacList.class, new CompositeEP(null,true));
        s_entryPoints.put(HvacComponent.class, new TVEntryPoint<HvacComponent>(Intl.intl( "HVAC Component" )));
        s_entryPoints.put(ParticleList.class, new CompositeEP(null, true));
        s_entryPoints.put(Particle.class, new TVEntryPoint<Particle>( Intl.intl("Particle")));
        s_entryPoints.put(HeatLinkModelMgr.class, new CompositeEP(null, true));
        s_entryPoints.put(HeatLinkModel.class, new TVEntryPoint<HeatLinkModel>(Intl.intl("Heat Detector Model")));
        s_entryPoints.put(SmokeLinkModelMgr.class, new CompositeEP(null, true));
        s_entryPoints.put(SmokeLinkModel.class, new TVEntryPoint<SmokeLinkModel>(Intl.intl("Smoke Detector Model")));
        s_entryPoints.put(SprinklerLinkModelMgr.class, new CompositeEP(null, true));
        s_entryPoints.put(SprinklerLinkModel.class, new TVEntryPoint<SprinklerLinkModel>(Intl.intl("Sprinkler Link Model")));
        s_entryPoints.put(SprayModelMgr.class, new CompositeEP(null, true));
        s_entryPoints.put(SprayModel.class, new TVEntryPoint<SprayModel>(Intl.intl("Spray Model")));
        // EVAC stuff
        s_entryPoints.put(CorrList.class, new CompositeEP(null, true));
        s_entryPoints.put(Corr.class, new TVEntryPoint<Corr>(Intl.intl("Corridor")));
        s_entryPoints.put(DoorList.class, new CompositeEP(null, true));
        s_entryPoints.put(Door.class, new TVEntryPoint<Door>(Intl.intl("Door")));
        s_entryPoints.put(EntrList.class, new CompositeEP(null, true));
        s_entryPoints.put(Entr.class, new TVEntryPoint<Entr>(Intl.intl("ENTR")));
        s_entryPoints.put(EvacList.class, new CompositeEP(null, true));
        s_entryPoints.put(Evac.class, new TVEntryPoint<Evac>(Intl.intl("EVAC")));
        s_entryPoints.put(EvhoList.class, new CompositeEP(null, true));
        s_entryPoints.put(Evho.class, new TVEntryPoint<Evho>(Intl.intl("EVHO")));
        s_entryPoints.put(EvssList.class, new CompositeEP(null, true));
        s_entryPoints.put(Evss.class, new TVEntryPoint<Evss>(Intl.intl("EVSS")));
        s_entryPoints.put(ExitList.class, new CompositeEP(null, true));
        s_entryPoints.put(Exit.class, new TVEntryPoint<Exit>(Intl.intl("Exit")));
        s_entryPoints.put(PersList.class, new CompositeEP(null, true));
        s_entryPoints.put(Pers.class, new TVEntryPoint<Pers>(Intl.intl("PERS")));
        // System Stuff
        s_entryPoints.put(ResultsNode.class,new ResultsNodeEP());
        // The statistics manager, and the slice list registered just after it, are shown under
        // RESULTS_NODE rather than under the root.
        s_entryPoints.put(StatisticMgr.class,new StatMgrEP());
        s_entryPoints.put(IMeasurementStat.class,new StatisticEP());
        s_entryPoints.put(SliceList.class,new SliceMgrEP());
        s_entryPoints.put(Slice.class,new SliceEP());
        s_entryPoints.put(IsosurfaceMgr.class,new IsofMgrEP());
        s_entryPoints.put(Isosurface.class,new IsofEP());
        s_entryPoints.put(ProfList.class,new CompositeEP(null,true));
        s_entryPoints.put(ProfRec.class,new TVEntryPoint<ProfRec>(Intl.intl("Material Profile")));
        s_entryPoints.put(FloorManager.class,new CompositeEP(null,true));
        s_entryPoints.put(Floor.class,new TVEntryPoint<Floor>(Intl.intl("Floor")));
        // Assigned last in the static block; the entry points built above only refer to it from
        // their methods, which run later.
        RESULTS_NODE = new ResultsNode();
    }

    /**
     * Resolves the entry point for a class: exact map hit first, then theUtil.findObjectForClass
     * over the map, then s_defEP. Whatever is found, the default included, is stored under c, so
     * the search runs once per class.
     */
    public static <T> TVEntryPoint<T> ep(Class<T> c) {
        TVEntryPoint<T> result;
        // The assignment inside the condition both tests and keeps the exact-match result.
        if((result = s_entryPoints.get(c))==null) {
            if((result = theUtil.findObjectForClass(s_entryPoints, c))==null)
                result = s_defEP;
            // Caching the default too means a class that later gains a matching key through the
            // fallback search would still get s_defEP.
            s_entryPoints.put(c, result);
        }
        return result;
    }

    public static <T> TVEntryPoint<T> ep(T t) {
        // Uses the runtime class, not the static type, so a Surface subclass resolves through the
        // fallback path; null input yields null rather than an entry point.
        return (t==null) ? null : ep((Class<T>) t.getClass());
    }

    // Begin Basis ------------------------------------------------------------

    private static class ResultsNode {}

    // Begin Entry Point Definitions ------------------------------------------

    // Root Level Mgr Entry Points (Begin) ------------------------------------

    public static class SliceEP extends TVEntryPoint<Slice>
    {
        /**
         * Shared by every SliceEP instance; loaded once when the class initializes.
         */
        private static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("slices16.png");

        public SliceEP() {
            super(ICON,Intl.intl("Slice"));
        }

        /**
         * Planar slices show plane, position and quantity, and other slices keep the base name.
         */
        @Override
        public String getName(Slice o) {
            if (o instanceof PlanarSlice) {
                PlanarSlice pSlc = (PlanarSlice)o;
                String p = "";
                // Plane codes 0, 1 and 2 map to X, Y and Z; any other code leaves p empty, so the
                // label starts with " = ".
                switch (pSlc.getPlane()) {
                    case 0 : p = Intl.intl("X"); break;
                    case 1 : p = Intl.intl("Y"); break;
                    case 2 : p = Intl.intl("Z"); break;
                }

                // For a slice with plane 2, the label is "Z = " followed by Global.format of the
                // location, then ": " and the quantity description.
                String pStr = p + " = " + Global.format(pSlc.getLocation());
                pStr += ": " + pSlc.getQuantity().getDescription();
                return pStr;
            }
            else
                return super.getName(o);

        }

    }
    /**
     * Slice manager entry point; not keyed by name, so duplicates are found by value in
     * getConflict instead.
     */
    public static class SliceMgrEP extends CompositeEP<SliceList>
    {
        private static final Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("slices16.png"));

        public SliceMgrEP() {
            super(ICON,false);
        }

        /**
         * Identity test: only the model's own top-level slice list hangs under RESULTS_NODE, while
         * nested slice groups use the normal parent.
         */
        public Object getTreeviewParent(PyroMod md,SliceList composite) {
            if (composite==md.getSlcfList())
                return RESULTS_NODE;
            else
                return super.getTreeviewParent(md,composite);
        }

        /**
         * Searches the whole flattened model slice list, not just sliceList, and returns the first
         * slice equal to obj; equality is by equals, so a pasted copy matching an existing slice
         * conflicts with it.
         */
        public Object getConflict(PyroMod md, SliceList sliceList, Object obj) {
            for (Slice slice : md.getSlcfList().flatten()) {
                if (slice.equals(obj))
                    return slice;
            }
            return null;
        }
    }


    /**
     * Entry point for measurement statistics; only icon and category name differ from the base.
     */
    public static class StatisticEP extends TVEntryPoint<IMeasurementStat>
    {
        public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("stat16.png");

        public StatisticEP() {
            super(ICON,Intl.intl("Statistic"));
        }
    }
    /**
     * Keyed by name, so statistics pasted with an existing name conflict with the member of that
     * name.
     */
    public static class StatMgrEP extends CompositeEP<StatisticMgr>
    {
        public final static Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("stat16.png"));

        public StatMgrEP() {
            super(ICON,true);
        }

        /**
         * Only the model's own statistics manager is reparented to RESULTS_NODE; other managers
         * use the base parent.
         */
        public Object getTreeviewParent(PyroMod md,StatisticMgr composite) {
            if (composite==md.getMsrStatMgr())
                return RESULTS_NODE;
            else
                return super.getTreeviewParent(md,composite);
        }
    }

    /**
     * Entry point for the synthetic Results branch, which has no model object behind it.
     */
    public static class ResultsNodeEP extends TVEntryPoint<ResultsNode>
    {
        public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("composite16_2.gif");

        public ResultsNodeEP() {
            super(ICON, Intl.intl("Results"));
        }

        /**
         * Never a leaf, so the tree always offers to expand it even though it holds no data of its
         * own.
         */
        public boolean isLeaf(PyroMod md,ResultsNode node) {
            return false;
        }

        /**
         * Reports the marker as part of any model, since it is not stored in one.
         */
        public boolean objectInModel(PyroMod md,ResultsNode node) {
            return true;
        }
        
        /**
         * The branch sits directly under the model root.
         */
        public Object getTreeviewParent(PyroMod md,ResultsNode node) {
            return md;
        }

        public boolean canRename(PyroMod md,ResultsNode node) {
            return false;
        }

        public String getName(ResultsNode node) {
            return Intl.intl("Results");
        }

        /**
         * Children are built fresh on each call, statistics manager first and slice list second.
         */
        public Collection<?> getTreeviewChildren(PyroMod md,ResultsNode node) {
            return Arrays.asList(md.getMsrStatMgr(),md.getSlcfList());
        }
    }

    // Root Level Mgr Entry Points (End) --------------------------------------

    // Model Stuff (Begin) ----------------------------------------------------

    public static class ModelObjEP extends TVEntryPoint<IModelObj>
    {
        /**
         * Icons chosen by getIcon from the base geometry type and the kind of model object.
         */
        public static final Icon VENT_ICON = PyroGuiUtil.loadEltaBexIcon("vent16.gif");
        public static final Icon SLAB_ICON = PyroGuiUtil.loadEltaBexIcon("triangle.png");
        public static final Icon WALL_ICON = PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
        public static final Icon INIT_REGION_ICON = PyroGuiUtil.loadEltaBexIcon("init16.png");
        public static final Icon PART_CLOUD_ICON = PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");
        public static final Icon ABLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("cube16.png");
        public static final Icon AHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("hole16.gif");
        public static final Icon HOLE_ICON = PyroGuiUtil.loadEltaBexIcon("wall_hole16.png");
        public static final Icon GEOMGROUP_ICON = PyroGuiUtil.loadEltaBexIcon("geomgroup16.png");

        /**
         * No icon is passed, so getIcon below must supply one for each object.
         */
        public ModelObjEP()
        {
            super(Intl.intl("Geometric Object"));
        }

        /**
         * Picks the icon from the underlying geometry first and the object kind second; the first
         * match wins.
         */
        public Icon getIcon(PyroMod md,IModelObj mobj) {
            IGeom geom = mobj.getGeom();
            // Proxies are unwrapped until a non-proxy geometry is reached, so a proxy of a wall
            // still shows the wall icon.
            while (geom instanceof IProxyGeom)
                geom = ((IProxyGeom)geom).getBase();
            // Box and wall geometry need both the shape and the role: a box that is an obstruction
            // shows a block, one that is a hole shows a hole; a box in neither role falls through
            // to the later tests.
            if (geom instanceof AABoxGeom && mobj instanceof IObstruction)
                return ABLOCK_ICON;
            if (geom instanceof AABoxGeom && mobj instanceof IHole)
                return AHOLE_ICON;
            if (geom instanceof WallGeom && mobj instanceof IObstruction)
                return WALL_ICON;
            if (geom instanceof WallGeom && mobj instanceof IHole)
                return HOLE_ICON;
            // Any extruded polygon shows the slab icon whatever kind of object holds it.
            if (geom instanceof ExtrudedPoly)
                return SLAB_ICON;
            if (geom instanceof GeomGroup)
                return GEOMGROUP_ICON;
            // Object-kind tests come after the geometry tests, so an init region whose base
            // geometry is a GeomGroup shows the group icon, not the init icon.
            if (mobj instanceof InitRegion)
                return INIT_REGION_ICON;
            if (mobj instanceof PartCloud)
                return PART_CLOUD_ICON;
            if (mobj instanceof Vent)
                return VENT_ICON;
            return super.getIcon(md,mobj);
        }

        /**
         * Geometric objects are reported as never the target of references.
         */
        public boolean mayBeReferenced(PyroMod md) {
            return false;
        }

        /**
         * All geometric objects share the model's obstruction tree as category root;
         * CompositeEP.paste renames against this root on a non-overwrite conflict.
         */
        public Object getCategoryRoot(PyroMod md, IModelObj mobj) {
            return md.getObstructions();
        }
    }

    // Composite Entry Points (Begin) -----------------------------------------

    public static class CompositeEP<T extends Composite> extends TVEntryPoint<T>
    {
        /**
         * When true, member names must be unique within the composite and getConflict looks
         * members up by name.
         */
        private final boolean d_isKeyedByName;

        /**
         * Every composite entry point shares the category name "Group"; only the icon and the
         * name-keying flag vary.
         */
        public CompositeEP(Icon ico, boolean isKeyedByName)
        {
            super(ico,Intl.intl("Group"));
            d_isKeyedByName = isKeyedByName;
        }

        /**
         * A group is shown if it is empty or if at least one member's own entry point says it is
         * visible; nested groups recurse through ep, so a group holding only hidden members is
         * hidden.
         */
        public boolean isVisible(PyroMod md,T composite) {
            if (composite.getMembers().isEmpty())
                return true;
            for (Object o : composite.getMembers()) {
                if (ep(o).isVisible(md,o))
                    return true;
            }
            return false;
        }

        /**
         * Returns the flag fixed at construction, ignoring the model and composite.
         */
        public boolean keysMembersByName(PyroMod md,T composite) {
            return d_isKeyedByName;
        }
        
        /**
         * A composite can hold an object only if it is an IPyroObject the composite's accept test
         * allows.
         */
        public boolean isContainer(PyroMod md,T composite,Object o) {
            return o instanceof IPyroObject && composite.accept((IPyroObject)o);
        }

        /**
         * Group members are deletable by default; subclasses narrow this.
         */
        public boolean canDelete(PyroMod md, T composite, Object o) {
            return true;
        }

        @Override
        public Object getConflict(PyroMod md, T composite, Object o) {
            // Nested composites never conflict, and neither does anything in a composite not keyed
            // by name; otherwise the member with the same name, if any, is the conflict.
            return o instanceof Composite || !keysMembersByName(md, composite) ? null
                                                                               : composite.get(Util.getName((IPyroObject)o));
        }

        /**
         * Builds the task that inserts o; existing is the conflict from getConflict, or null. With
         * OVERWRITE_EXISTING the existing object is replaced, and with any other resolution o is
         * renamed before insertion.
         */
        @Override
        public Task paste(PyroMod md,
                          T composite,
                          Object o,
                          Object existing,
                          ConflictResolution res,
                          DepSnapshot deps)
        {
            // Preconditions: o and any existing object are IPyroObjects the composite accepts;
            // checked only when assertions are enabled.
            assert o instanceof IPyroObject;
            assert composite.accept((IPyroObject)o);
            assert existing==null || existing instanceof IPyroObject && composite.accept((IPyroObject)existing);

            Task t;
            // No conflict: a single AddTask is enough.
            if (existing==null) {
                // Simply add o to composite
                t = new AddTask<T>(composite,(IPyroObject)o);
            }else {
                // Add o, but perform some kind of resolution on existing
                CompositeTask<PyroMod> ct = new CompositeTask<PyroMod>(md);
                // Every dependent of existing found in deps is given a task replacing existing
                // with o, queued before the delete so no dependent is left pointing at a removed
                // object.
                if (res == ConflictResolution.OVERWRITE_EXISTING) {
                    for (Dependency dep : deps.getDependents((IPyroObject)existing)) {
                        ct.addTask(DepUtil.getReplacementTask(deps,dep.source,(IPyroObject)existing,(IPyroObject)o));
                    }
                    // The overwritten object is removed before o is added, so two members with the
                    // same name never exist at once within this task.
                    ct.addTask(Tasks.delete((IPyroObject)existing));
                } else {
                    // Renaming is checked against the category root of o, not against composite,
                    // so the new name is chosen over the whole category.
                    Object tgtComposite = ep(o).getCategoryRoot(md,o);
                    assert tgtComposite instanceof Composite;
                    // Objects without a name are added as they are.
                    if (o instanceof INamed)
                        ct.addTask(new AutoRenameTask((Composite)tgtComposite,(INamed)o));
                }
                // In both conflict branches the add runs last, after the replacements and the
                // delete or the rename.
                ct.addTask(new AddTask<T>(composite,(IPyroObject)o));
                t = ct;
            }
            return t;
        }
        
        /**
         * Accepts a drop only when over is a composite with a category root, composite descends
         * from that root per Hierarchy.isDescendent, and no dragged object is composite or one of
         * its ancestors.
         */
        public boolean canDrop(PyroMod md,T composite,Set<?> dragged,Object over) {
            // Two conditions to satisfy:
            // 1. dragged must belong to over's category
            // 2. over != any of dragged or any of its ancestors

            // First check if dragged can be placed in over
            if (!(over instanceof Composite))
                return false;
            // Objects with no category root can never be drop targets.
            IPyroObject root = Hierarchy.getCategoryRoot((Composite<?>)over);
            if (root==null)
                return false;
            boolean hasRoot = Hierarchy.isDescendent(root,composite);
            if (!hasRoot)
                return false;

            // Now check if over is a non-ancestor of dragged
            boolean isOwnParent = isOwnParent(md,dragged,composite);
            // Blocks dropping a group into itself or into one of its own descendants.
            return !isOwnParent;
        }

        /**
         * Dropping here reorders or moves the objects to index within composite; non-IPyroObject
         * items are filtered out first.
         */
        public void drop(PyroMod md,T composite,int index,Collection<?> toDrop) {
            // Run through the model's task manager under the name "Reorder Objects" rather than
            // applied directly.
            Task t = new ReorderObjectsTask(composite,index,Util.filter(toDrop,IPyroObject.class));
            String n = Intl.intl("Reorder Objects");
            md.getTaskManager().exec(t,n);
        }
    }
    
    // Composite Entry Points (End) -------------------------------------------

    // Begin Model-related ----------------------------------------------------

    public static class ZoneEP extends TVEntryPoint<Zone> {
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");
        
        public ZoneEP() {
            super(ICON,Intl.intl("Zone"));
        }

        /**
         * The outer zone keeps its name; every other zone can be renamed.
         */
        public boolean canRename(PyroMod md,Zone z) {
            return !z.isOuter();
        }

        /**
         * The outer zone is drawn in bold to set it apart from user zones.
         */
        public Font getBaseFont(PyroMod md,Zone z) {
            return z.isOuter() ? s_bold : super.getBaseFont(md,z);
        }
    }

    public static class ZoneMgrEP extends CompositeEP<ZoneMgr> {
        public static final Icon ICON = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("zones16.png"));

        public ZoneMgrEP() {
            super(ICON,true);
        }

        /**
         * Only zones other than the outer zone can be deleted; any non-zone object in the manager
         * is not deletable.
         */
        public boolean canDelete(PyroMod md,ZoneMgr zonemgr, Object zone) {
            return zone instanceof Zone && !((Zone)zone).isOuter();
        }
    }

    /**
     * Mesh entry point; the icon depends on whether the mesh is for evacuation.
     */
    public static class GridEP extends TVEntryPoint<Grid> {
        private static Icon ICON = PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
        private static Icon ICON_EVAC = PyroGuiUtil.loadEltaBexIcon("3dgrid_evac16.gif");

        public GridEP() {
            super(Intl.intl("Mesh"));
        }

        /**
         * Evacuation meshes use their own icon, all others the standard grid icon.
         */
        public Icon getIcon(PyroMod md, Grid o) {
            return o.getEvacuation() ? ICON_EVAC : ICON;
        }
    }

    /**
     * Meshes are keyed by name, so a pasted mesh with an existing name conflicts.
     */
    public static class GridMgrEP extends CompositeEP<GridList> {
        public static final Icon ICON_GRID = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));

        public GridMgrEP() {
            super(ICON_GRID,true);
        }
    }

    /**
     * The control manager's icon is used without the manager badge.
     */
    public static class CtrlMgrEP extends CompositeEP<ControlMgr> {
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");

        public CtrlMgrEP() {
            super(ICON,true);
        }
    }

    /**
     * Extra species list, keyed by name, with one extra conflict rule.
     */
    public static class ExSpecMgrEP extends CompositeEP<ExSpecList>
    {
        public ExSpecMgrEP() {
            super(null,true);
        }

        /**
         * A mixture-fraction-only species conflicts with the species of its mixture-fraction spec
         * regardless of name; o must be an ExSpec or the cast fails.
         */
        public Object getConflict(PyroMod md,ExSpecList list,Object o) {
            if (((ExSpec)o).isMixFracOnly())
                return ((ExSpec)o).getMFSpec().spec;
            else
                return super.getConflict(md,list,o);
        }
    }
    
    /**
     * Device entry point; each device supplies its own icon.
     */
    public static class DevcEP extends TVEntryPoint<IDevice> {
        public DevcEP() {
            super(Intl.intl("Device"));
        }

        /**
         * Delegates to the device, so devices of different kinds can show different icons.
         */
        public Icon getIcon(PyroMod md,IDevice dev) {
            return dev.getIcon();
        }
    }

    /**
     * Device manager, keyed by name, without the manager badge on its icon.
     */
    public static class DevcMgrEP extends CompositeEP<DeviceManager> {
        public static final Icon ICON_DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");

        public DevcMgrEP() {
            super(ICON_DEVICE, true);
        }

        @Override
        public Object getConflict(PyroMod md,DeviceManager mgr, Object o) {
            // Any object Clock.isClock recognizes conflicts with the Clock.INSTANCE object,
            // whatever its name.
            if (Clock.isClock((IPyroObject)o))
                return Clock.INSTANCE;
            else
                return super.getConflict(md,mgr, o);
        }
    }

    /**
     * Surface entry point; the icon can come from the surface itself.
     */
    public static class SurfaceEP extends TVEntryPoint<Surface>
    {
         public static final Icon DEF_ICON = PyroGuiUtil.loadEltaBexIcon("surf2a.gif");
        
        public SurfaceEP() {
            super(Intl.intl("Surface"));
        }

        /**
         * The surface the simulation parameters name as default is bold; the test is by identity.
         */
        public  Font getBaseFont(PyroMod md, Surface o) {
            return o==md.getSimParams().getMisc().getSurfDefault()
                ? s_bold : super.getBaseFont(md,o);
        }

        /**
         * Predefined surfaces cannot be renamed; user surfaces can.
         */
        public boolean canRename(PyroMod md,Surface surf) {
            return !surf.isPredefined();
        }

        /**
         * Asks the surface for an icon sized like DEF_ICON, so every surface icon matches the
         * default's width and height.
         */
        public Icon getIcon(PyroMod md,Surface surf) {
            // A surface with no icon of its own shows DEF_ICON.
            Icon ret = surf.getIcon(DEF_ICON.getIconWidth(),DEF_ICON.getIconHeight());
            return (ret == null) ? DEF_ICON : ret;
        }
    }

    /**
     * Surface manager, keyed by name, with deletion limited for predefined surfaces.
     */
    public static class SurfaceMgrEP extends CompositeEP<SurfaceManager>
    {
        public static final Icon ICON_SURFDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf2a.gif"));

        public SurfaceMgrEP() {
            super(ICON_SURFDB,true);
        }

        @Override
        public boolean canDelete(PyroMod md, SurfaceManager o, Object o1) {
            // Non-surface members are always deletable; surfaces only when not predefined.
            return !(o1 instanceof Surface) || !((Surface)o1).isPredefined();
        }
    }

    /**
     * Leaks are named from the zones they join and their area.
     */
    public static class LeakEP extends TVEntryPoint<Leak>
    {
        public LeakEP() {
            super(Intl.intl("Zone Leak"));
        }

        /**
         * For zones "A" and "B" the label is "Leak: A -> B (x)", where x is Global.format of the
         * leak area.
         */
        public String getName(Leak leak) {
            return String.format(Intl.intl("Leak: %s -> %s (%s)"),leak.zone1.getName(),leak.zone2.getName(),Global.format(leak.area));
        }
    }

    /**
     * Isosurfaces are named only by the description of their quantity.
     */
    public static class IsofEP extends TVEntryPoint<Isosurface>
    {
        public IsofEP() {
            super(Intl.intl("Isosurface"));
        }

        public String getName(Isosurface isof) {
            return isof.getQuantity().getDescription();
        }
    }
    /**
     * Isosurface manager, not keyed by name; conflicts are found by value.
     */
    public static class IsofMgrEP extends CompositeEP<IsosurfaceMgr>
    {
        public IsofMgrEP()
        {
            super(null,false);
        }

        /**
         * Searches the model's whole flattened isosurface list, not mgr, and returns the first
         * isosurface equal to o.
         */
        public Object getConflict(PyroMod md,IsosurfaceMgr mgr,Object o) {
            for (Isosurface isof : md.getIsofList().flatten()) {
                if (isof.equals(o))
                    return isof;
            }
            return null;
        }
    }
    
    /**
     * Material entry point; icon and category name only.
     */
    public static class MatlEP extends TVEntryPoint<Material> {
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("surf.png");
        
        public MatlEP() {
            super(ICON,Intl.intl("Material"));
        }
    }

    /**
     * Material manager, keyed by name, with the manager badge on the material icon.
     */
    public static class MatlMgrEP extends CompositeEP<MaterialManager> {
        public static final Icon ICON_MATLDB = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("surf.png"));

        public MatlMgrEP() {
            super(ICON_MATLDB,true);
        }
    }
    
    /**
     * Single Plot3d record of the model; it is named by its category.
     */
    public static class Plot3dEP extends TVEntryPoint<Plot3d>
    {
        public Plot3dEP() {
            super(Intl.intl("Plot3d Output"));
        }

        /**
         * Every Plot3d record shows the same label, the category name "Plot3d Output".
         */
        @Override
        public String getName(Plot3d plot3d) {
            return getCategoryName();
        }

        /**
         * Only the record currently held by the model counts as being in it; an equal copy does
         * not.
         */
        @Override
        public boolean objectInModel(PyroMod md, Plot3d plot3d) {
            return md.getPlot3d() == plot3d;
        }

        /**
         * Returns an undoable task that installs newObj as the model's Plot3d record; the
         * composite and resolution are ignored.
         */
        public Task paste(final PyroMod md,
                          Composite<? extends IPyroObject> composite,
                          final Plot3d newObj,
                          final Plot3d existingObj,
                          final ConflictResolution res) {
            // The setters are not run here; they run when the task runs or is undone.
            return new AUndoableTask() {
                public void run() {
                    md.setPL3DRecord(newObj);
                }

                // Undo puts back the record that existed when paste was called.
                public void undo() {
                    md.setPL3DRecord(existingObj);
                }
            };
        }

   }
    
     /**
      * Single simulation parameters object of the model; named by its category.
      */
     public static class SimParamsEP extends TVEntryPoint<SimParams>
    {
        public SimParamsEP() {
            super(Intl.intl("Simulation Parameters"));
        }

        /**
         * The label is always "Simulation Parameters", independent of content.
         */
        @Override
        public String getName(SimParams simParams) {
            return getCategoryName();
        }

        /**
         * Identity test against the model's current parameters object.
         */
        @Override
        public boolean objectInModel(PyroMod md, SimParams simParams) {
            return md.getSimParams() == simParams;
        }

        /**
         * Like Plot3dEP.paste: run installs newObj, undo restores existingObj, and the other
         * arguments are ignored.
         */
        public Task paste(final PyroMod md,
                          Composite<? extends IPyroObject> composite,
                          final SimParams newObj, 
                          final SimParams existingObj,
                          final ConflictResolution res) {
            return new AUndoableTask() {
                public void run() {
                    md.setSimParams(newObj);
                }

                public void undo() {
                    md.setSimParams(existingObj);
                }
            };
        }
    }
    
    /**
     * Reaction entry point; the active reaction is highlighted.
     */
    public static class ReacEP extends TVEntryPoint<Reaction> {
        private static Icon ICON = PyroGuiUtil.loadEltaBexIcon("reaction16.gif");

        public ReacEP() {
            super(ICON,Intl.intl("Reaction"));
        }

        /**
         * The active reaction is bold and all others use the base font.
         */
        public Font getBaseFont(PyroMod md,Reaction o) {
            return o.isActive() ? s_bold : super.getBaseFont(md,o); 
        }

        /**
         * Starts from the base display name and decorates it for the active reaction.
         */
        public String getDisplayName(Reaction reaction) {
            String displayName = super.getDisplayName(reaction);
            // For an active reaction named R1 this yields "R1 (Active)" through the localized "%s
            // (Active)" pattern.
            if (reaction.isActive())
                displayName = String.format(Intl.intl("%s (Active)"),displayName);
            return displayName;
        }
    }

    /**
     * Reaction list, keyed by name, with the manager badge on the reaction icon.
     */
    public static class ReacMgrEP extends CompositeEP<ReactionList> {
        public static final Icon ICON_REACT = newMgrIcon(PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));

        public ReacMgrEP() {
            super(ICON_REACT,true);
        }
    }
    
    /**
     * Entry point for the model root itself.
     */
    public static class RootEP extends TVEntryPoint<PyroMod>
    {
        public RootEP()
        {
            super(Intl.intl("EltaBex Model"));
        }

        /**
         * The root shows an empty name.
         */
        public String getName(PyroMod o) {
            return "";
        }

        /**
         * A model is in the model only if it is that very model.
         */
        public boolean objectInModel(PyroMod md,PyroMod mod) {
            return mod==md;
        }

        public boolean isLeaf(PyroMod md,PyroMod composite) {
            return false;
        }

        /**
         * Fixed top-level order: meshes, zones, reactions, materials, surfaces, devices, controls,
         * the Results branch, then the obstruction tree.
         */
        public Collection<?> getTreeviewChildren(PyroMod md,PyroMod composite) {
            return Arrays.asList(
                composite.getGridManager(),
                composite.getZoneMgr(),
                composite.getReactions(),
                composite.getMaterialMgr(),
                composite.getSurfaceMgr(),
                composite.getDevices(),
                composite.getControls(),
                RESULTS_NODE,
                composite.getObstructions()
            );
        }

        /**
         * Accepts an IPyroObject if it is an instance of the runtime class of some root member, so
         * the root can take objects of the same type as one of its top-level members.
         */
        public boolean isContainer(PyroMod md,PyroMod composite, Object obj) {
            if (!(obj instanceof IPyroObject))
                return false;
            for (IPyroObject o : composite.getMembers()) {
                // isInstance also matches subclasses of a member's class.
                if (o.getClass().isInstance(obj))
                    return true;
            }
            return false;
        }

        /**
         * Returns a Boolean, not an object: true for Plot3d or SimParams, since the model holds a
         * single one of each, set through one setter, and false for anything else.
         */
        @Override
        public Object getConflict(PyroMod md, PyroMod contex, Object o) {
            return o instanceof Plot3d || o instanceof SimParams;
        }

        /**
         * Plot3d and SimParams replace the model's current object through an AReplaceRefTask;
         * anything else goes to the base entry point's paste.
         */
        @Override
        public Task paste(final PyroMod md,
                          final PyroMod root, 
                          Object newObj,
                          Object existing,
                          ConflictResolution res,
                          DepSnapshot deps)
        {
            // Only overwriting is expected here, since the root's single Plot3d or SimParams
            // cannot be renamed aside.
            assert res==ConflictResolution.OVERWRITE_EXISTING;
            // AReplaceRefTask is given the old and new objects, and set writes the one it is
            // handed into the model.
            if (newObj instanceof Plot3d) {
                return new AReplaceRefTask<Plot3d>(existing,newObj) {
                    protected void set(Plot3d newObj) { md.setPL3DRecord(newObj); }
                };
            }
            else if (newObj instanceof SimParams) {
                return new AReplaceRefTask<SimParams>(existing,newObj) {
                    protected void set(SimParams newObj) { md.setSimParams(newObj); }
                };
            }
            else
                return super.paste(md,root,newObj,existing,res,deps);
        }
    }

    // End Entry Point Definitions --------------------------------------------

    // Begin Helper Methods ---------------------------------------------------

    private static boolean isOwnParent(final PyroMod md, Set<?> objs, final Composite<?> composite)
    {
        // Walks from composite up through its parents, composite included, and stops at the top,
        // where getParent returns null.
        for (IPyroObject o = composite; o != null; o = o.getParent()) {
            if (objs.contains(o))
                return true;
        }
        return false;
    }

    /**
     * True when every element fits type: composites are checked by their member type, other
     * objects by instance; an empty collection gives true.
     */
    private static boolean allOfType(Collection<?> c,Class type) {
        for (Object o : c) {
            // A composite passes when its member type is type or a subtype, even if it holds no
            // members.
            if (o instanceof Composite) {
                if (!type.isAssignableFrom(((Composite<?>)o).getType()))
                    return false;
            }else {
                if (!type.isInstance(o))
                    return false;
            }
        }
        return true;
    }

    /**
     * Adds the manager badge to a base icon; a null base stays null, so managers without icons
     * keep none.
     */
    private static Icon newMgrIcon(Icon base) {
        // The badge is s_mgrIcon; the last argument is passed to DecoratedIcon as it stands.
        return (base==null) ? null : new DecoratedIcon(base,s_mgrIcon,3);
    }

    // End Helper Methods -----------------------------------------------------
}
