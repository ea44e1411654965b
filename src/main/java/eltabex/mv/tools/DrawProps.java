/*
 * Holds the drawing tools' current settings (surface, color, thickness, particle, device template,
 * mesh cell sizing, per-type names and more) as a typed key/value store, and turns a drawn
 * geometry node plus those settings into a new model object. Values are read and written through
 * static Prop keys whose string key indexes one shared map. reset fills every setting with a
 * default, and update repairs settings whose referenced objects were removed from the model.
 * newObject first runs finalizeGeom to shape the raw drawn geometry, then builds the object for
 * the ObjType and passes it through updateObject, which copies the current settings onto it;
 * updateObject can also be called alone to reapply settings. Listeners hear of changes only when
 * fireStateChanged is called, since set does not notify them.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.actions.ActionsMesh;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class DrawProps {
    /**
     * Backing store for every Prop value, keyed by Prop.key, so two Prop instances with the same
     * key string read and write the same entry; the per-type name settings rely on this by
     * building a new Prop on each call.
     */
    private final Map<String, Object> d_values;
    /**
     * Listeners kept in registration order; nothing in this class removes them.
     */
    private final Collection<ChangeListener> d_listeners;
    /**
     * Supplies the default surface and the particle list used when settings are reset or repaired.
     */
    public final PyroMod d_mediator;

    public DrawProps(final PyroMod mediator) {
        d_mediator = mediator;
        d_values = new HashMap<>();
        d_listeners = new ArrayDeque<>();
        // Runs after d_mediator and d_values are assigned, because reset reads the default surface
        // and particle list from the mediator and writes into the map.
        reset();
    }

    public void addChangeListener(final ChangeListener listener) {
        d_listeners.add(listener);
    }

    /**
     * Sends one shared ChangeEvent, with this store as its source, to each listener in the order
     * they were added; callers must invoke it themselves after changing values.
     */
    public void fireStateChanged() {
        final ChangeEvent event = new ChangeEvent(this);
        for (final ChangeListener listener : d_listeners) {
            listener.stateChanged(event);
        }
    }

    /**
     * Reacts to a batch of model events. A whole-model change discards all settings through reset
     * and skips the finer checks below, since every referenced object belonged to the old model.
     */
    public void update(final Events events) {
        if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
            reset();
            return;
        }
        // A removed surface falls back to the mediator's default surface.
        if (events.getEvents(Surface.class).getRemovedObjs().contains(get(SURFACE))) {
            set(SURFACE, d_mediator.getDefaultSurface());
        }
        {
            final IEventRecord particleEvents = events.getEvents(Particle.class);
            // When the selected particle was removed, the first particle of the flattened list is
            // chosen instead, or null if the list is empty.
            if (particleEvents.getRemovedObjs().contains(get(PARTICLES))) {
                final Particle particle = d_mediator.getPartList().flatten().isEmpty() ? null
                        : d_mediator.getPartList().flatten().iterator().next();
                set(PARTICLES, particle);
            }
            // Fills an empty particle slot as soon as particles are added; this takes the first
            // entry of the flattened list and so assumes the list holds at least one entry once a
            // particle was added.
            if (particleEvents.hasAddedObjs() && get(PARTICLES) == null) {
                set(PARTICLES, d_mediator.getPartList().flatten().iterator().next());
            }
        }
        final Collection<IPyroObject> deletedPyroObjs = events.getEvents(IPyroObject.class).getRemovedObjs();
        if (!deletedPyroObjs.isEmpty()) {
            // The INIT and DEVC templates are replaced with fresh defaults only when
            // validateDeletedReferences reports that the deletion reaches them; otherwise their
            // weaker links to deleted objects have already been cleared in place by that call.
            if (!validateDeletedReferences(get(INIT), deletedPyroObjs)) {
                set(INIT, new InitRegion());
            }
            if (!validateDeletedReferences(get(DEVC), deletedPyroObjs)) {
                set(DEVC, getDefaultDevc());
            }
            // Only the control half of the insertion pair is dropped when that control is deleted;
            // the insertion mode is kept.
            if (deletedPyroObjs.contains(get(INSERTION).v2)) {
                set(INSERTION, new Pair<>(get(INSERTION).v1, null));
            }
        }
    }

    /**
     * Walks dependents outward from the deleted objects, one round at a time, over a dependency
     * snapshot taken from ref. A REQUIRED dependent anywhere returns false. A STRONG dependent
     * that is an IPyroObject not yet visited counts as deleted too and is queued for the next
     * round, or returns false if it is ref itself. Every other dependency has its reference to the
     * deleted object replaced with null at once, so objects are changed during the walk. Returns
     * true when the walk runs out without a false case.
     */
    private <T extends IPyroObject> boolean validateDeletedReferences(final T ref,
                                                                      final Collection<? extends IPyroObject> deleted) {
        final DepSnapshot snapshot = new DepSnapshot();
        snapshot.takeSnapshot(ref);
        // Identity-based sets, so distinct objects that compare equal are tracked separately;
        // visited stops an object from an earlier round from being queued again.
        final Collection<IPyroObject> visited = new LinkedIdentityHashSet<>();
        Collection<IPyroObject> current = new LinkedIdentityHashSet<>(deleted);
        while (!current.isEmpty()) {
            visited.addAll(current);
            final Collection<IPyroObject> next = new LinkedIdentityHashSet<>();
            for (final IPyroObject obj : current)
                for (final Dependency dependency : snapshot.getDependents(obj)) {
                    if (dependency.link == DLink.REQUIRED) {
                        return false;
                    }
                    if (dependency.link == DLink.STRONG && dependency.source instanceof IPyroObject && !visited
                            .contains((IPyroObject) dependency.source)) {
                        if (dependency.source == ref) {
                            return false;
                        }
                        next.add((IPyroObject) dependency.source);
                    } else {
                        // taskReplaceDep returns a task, which is run immediately here.
                        dependency.source.taskReplaceDep(obj, null).run();
                    }
                }
            current = next;
        }
        return true;
    }

    /**
     * Restores every setting to its default; called from the constructor and on a model change.
     * For example, cells default to 0.25 m on each axis in FIXED_SIZE mode, with 10 cells per axis
     * ready for FIXED_COUNT.
     */
    public void reset() {
        set(GEOM_SPACE, GeomSpace.S3D);
        set(LOCATION, new UnitDouble(0.0, SI.METER));
        set(HEIGHT, new UnitDouble(1.0, SI.METER));
        set(THICKNESS, new UnitDouble(0.2, SI.METER));
        set(SURFACE, d_mediator.getDefaultSurface());
        set(COLOR, null);
        set(THICKEN, false);
        set(PERMIT_HOLES, true);
        {
            // A throwaway PartCloud supplies the default insertion mode and droplet count, so
            // these match a newly built cloud; the insertion starts with no control attached.
            final PartCloud defPart = new PartCloud();
            set(INSERTION, new Pair<>(defPart.getInsertion(), null));
            set(DROP_COUNT, defPart.getInitDrops());
            // First particle of the flattened list, or null when there are none.
            final Particle defParticle = d_mediator.getPartList().flatten().isEmpty() ? null
                    : d_mediator.getPartList().flatten().iterator().next();
            set(PARTICLES, defParticle);
        }
        set(INIT, new InitRegion());
        set(DEVC, getDefaultDevc());
        set(CELL_TYPE, MeshCellType.FIXED_SIZE);
        {
            final UnitDouble def = new UnitDouble(0.25, SI.METER);
            set(CELL_SIZE, new UnitDouble[]{def, def, def});
            set(CELL_COUNT, new int[]{10, 10, 10});
        }
        set(NAME, new HashMap<>());
        // One name entry per ObjType, keyed as getNameKey builds it, starting at that type's
        // defName.
        for (final ObjType type : ObjType.values()) {
            set(new Prop<String>(getNameKey(type)), type.defName);
        }
        set(SPECIFY_COLOR, false);
        set(SPECIFY_SURFACE, true);
        set(AXIS, null);
        set(SLICE_QUANTITY, Quantity.TEMPERATURE.create());
        set(SLICE_VECTOR, false);
    }

    /**
     * Template device: a gas-point temperature measurer at a free point location; POINT_DEVC
     * objects are clones of whatever DEVC holds.
     */
    private static IDevice getDefaultDevc() {
        return new GasPointMeasurer(Intl.intl("Device"), Quantity.TEMPERATURE.create(), new FreePointLoc());
    }

    /**
     * Stores without notifying listeners; a null value is stored as a mapping to null.
     */
    public <T> void set(final Prop<T> key, final T val) {
        d_values.put(key.key, val);
    }

    /**
     * Unchecked cast, so the result is only as correct as the type of the Prop used when the value
     * was set; a key never set yields null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final Prop<T> key) {
        return (T) d_values.get(key.key);
    }

    /**
     * Builds the map key for a type's name setting, e.g. VENT gives "VENT_NAME".
     */
    public static String getNameKey(final ObjType type) {
        return type.name() + "_NAME";
    }

    /**
     * Only obstructions and vents take surfaces, each with its own filter; every other type gets a
     * filter that rejects all surfaces. geomClass is not consulted.
     */
    public Predicate<Surface> getSurfFilter(final ObjType type,
                                            final Class<? extends IGeom> geomClass) {
        switch (type) {
            case OBSTRUCTION:
                return Obstruction.getSurfaceFilter();
            case VENT:
                return Vent.getSurfaceFilter();
            default:
                return Filters.rejectAll();
        }
    }

    /**
     * Label for the thickness field: boxes get "Size", walls "Wall Thickness", everything else
     * "Thickness", each localized.
     */
    public String getThicknessDesc(final ObjType type, final Class<? extends IGeom> geomClass) {
        if (AABoxGeom.class.isAssignableFrom(geomClass)) {
            return Intl.intl("Size");
        }
        if (WallGeom.class.isAssignableFrom(geomClass)) {
            return Intl.intl("Wall Thickness");
        }
        return Intl.intl("Thickness");
    }

    /**
     * Settings that apply to an object type; HVAC_NODE and HVAC_DUCT fall to the default and get
     * none.
     */
    public Set<Prop<?>> getObjPropTypes(final ObjType type) {
        switch (type) {
            case OBSTRUCTION:
                return Sets.fromArrayHS(NAME, SURFACE, COLOR, THICKEN, PERMIT_HOLES);
            case VENT:
                return Sets.fromArrayHS(NAME, SURFACE, COLOR);
            case HOLE:
                return Sets.fromArrayHS(NAME, SPECIFY_COLOR);
            case PART_CLOUD:
                return Sets.fromArrayHS(NAME, PARTICLES, INSERTION, DROP_COUNT);
            case INIT_REGION:
                return Sets.fromArrayHS(NAME, INIT);
            case POINT_DEVC:
                return Sets.fromArrayHS(NAME, DEVC);
            case MESH:
                return Sets.fromArrayHS(NAME, SPECIFY_COLOR, CELL_TYPE, CELL_COUNT, CELL_SIZE);
            case ZONE:
                return Sets.fromArrayHS(NAME);
            case MESH_SPLIT:
                return Sets.fromArrayHS(AXIS);
            case SLICE:
                return Sets.fromArrayHS(NAME, SLICE_VECTOR, SLICE_QUANTITY, AXIS);
            default:
                return Collections.emptySet();
        }
    }

    /**
     * Settings that apply to a drawn shape class; the checks run in this order and the first match
     * wins, so a class passing several tests gets the earlier set.
     */
    public Set<Prop<?>> getGeomPropTypes(final Class<? extends IGeom> geomClass) {
        if (AABoxGeom.class.isAssignableFrom(geomClass) || WallGeom.class.isAssignableFrom(geomClass)) {
            return Sets.fromArrayHS(THICKNESS, LOCATION, HEIGHT);
        }
        if (IPolygon.class.isAssignableFrom(geomClass)) {
            return Sets.fromArrayHS(LOCATION);
        }
        if (ExtrudedPoly.class.isAssignableFrom(geomClass)) {
            return Sets.fromArrayHS(THICKNESS, LOCATION);
        }
        if (Point.class.isAssignableFrom(geomClass)) {
            return Sets.fromArrayHS(LOCATION);
        }
        if (PlanarSurface.class.isAssignableFrom(geomClass)) {
            return Sets.fromArrayHS(AXIS);
        }
        return Collections.emptySet();
    }

    /**
     * Union of the type and shape settings, returned in a fresh mutable set.
     */
    public Set<Prop<?>> getPropTypes(final ObjType type,
                                     final Class<? extends IGeom> geomClass) {
        final Set<Prop<?>> props = new HashSet<>(getObjPropTypes(type));
        props.addAll(getGeomPropTypes(geomClass));
        return props;
    }

    @SneakyThrows
    public IPyroGeomSrc newObject(final ObjType type, final IGeomNode mesh) {
        final IGeomNode geom = finalizeGeom(type == ObjType.POINT_DEVC ? get(DEVC) : null, type, mesh);
        // Test if we have enough properties defined to create the new object.
        if (geom == null) {
            return null;
        }
        final String nameKey = getNameKey(type);
        final String name = get(new Prop<String>(nameKey));
        IPyroGeomSrc obj = null;
        switch (type) {
            case OBSTRUCTION:
                obj = new Obstruction(name, geom, new Surface[] {get(SURFACE)});
                break;
            case VENT: {
                // Each shape-specific branch flattens the node and uses its local geometry; the
                // asserts state the shape the drawing tool is expected to produce for that type.
                final IGeom geo = geom.flatten().getLocalGeom();
                assert (geo instanceof AARectangle);
                obj = new Vent(name, get(SURFACE), (AARectangle) geo);
                break;
            }
            case HOLE:
                obj = new Hole(name, geom);
                break;
            case PART_CLOUD:
                final IGeom geo = geom.flatten().getLocalGeom();
                assert (geo instanceof AABoxGeom || geo instanceof Point);
                obj = new PartCloud(name, get(PARTICLES), geo);
                break;
            case INIT_REGION:
                final IGeom geo2 = geom.flatten().getLocalGeom();
                assert (geo2 instanceof AABoxGeom);
                obj = new InitRegion(name, (AABoxGeom) geo2);
                break;
            // The device is a clone of the template; updateObject below replaces it with a second
            // clone that carries the name.
            case POINT_DEVC:
                final IDevice devc = get(DEVC);
                if (devc != null) {
                    obj = (IDevice) devc.clone();
                }
                break;
            case MESH:
                final IGeom geo3 = geom.flatten().getLocalGeom();
                assert (geo3 instanceof Grid.GridGeom);
                obj = new Grid(name, (Grid.GridGeom) geo3);
                break;
            case ZONE:
                final IGeom geo4 = geom.flatten().getLocalGeom();
                assert (geo4 instanceof AABoxGeom);
                obj = new Zone(name, new UnitAABox(((AABoxGeom) geo4).getBoundingBox(new AABox()), Geometry.LU));
                break;
            case MESH_SPLIT:
                obj = new GenericGeomSrc(name, geom, DisplayGeom.EMPTY.props);
                break;
            case SLICE: {
                final IGeom geo5 = geom.flatten().getLocalGeom();
                assert (geo5 instanceof PlanarSurface);
                // The slice starts with temperature and no flow vector; updateObject then applies
                // SLICE_QUANTITY and SLICE_VECTOR.
                obj = new PlanarSlice((PlanarSurface) geo5, Quantity.TEMPERATURE.create(), false);
                break;
            }
            case HVAC_NODE: {
                assert (geom.flatten().getLocalGeom() instanceof Point);
                final HvacNode node = new HvacNode(name);
                node.setGeom(geom);
                obj = node;
                break;
            }
            case HVAC_DUCT: {
                assert (geom.flatten().getLocalGeom() instanceof HvacDuct.DuctGeom);
                final HvacDuct duct = new HvacDuct(name);
                duct.setGeom(geom);
                obj = duct;
                break;
            }
        }
        // POINT_DEVC with no template leaves obj null, which is returned as is.
        if (obj != null) {
            obj = updateObject(obj, type);
        }
        return obj;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public IPyroGeomSrc updateObject(IPyroGeomSrc obj, final ObjType type) {
        if (obj == null) {
            return null;
        }
        final String nameKey = getNameKey(type);
        final String name = get(new Prop<String>(nameKey));
        if (obj instanceof INamed) {
            ((INamed) obj).setName(name);
        }
        if (obj instanceof ISurfObj) {
            ((ISurfObj) obj).setSurfaces(new Surface[] {get(SURFACE)});
        }
        if (obj instanceof FDSObject) {
            ((FDSObject) obj).setColors(get(COLOR));
        }
        // Each case casts obj to the class newObject builds for that type, so the type passed must
        // match the object.
        switch (type) {
            case OBSTRUCTION:
                final Obstruction mesh = (Obstruction) obj;
                // option 1: thicken, option 4: permit holes
                mesh.setOptions(1, get(THICKEN));
                mesh.setOptions(4, get(PERMIT_HOLES));
                break;
            case PART_CLOUD:
                final PartCloud part = (PartCloud) obj;
                part.setParticle(get(PARTICLES));
                {
                    // The pair carries the insertion mode and an optional control; with a control,
                    // the cloud's input pin connects to that control's first output pin, otherwise
                    // every connection on the pin is removed.
                    final Pair<PartCloud.IInsertion, ControlBridge> insert = get(INSERTION);
                    part.setInsertion(insert.v1);
                    if (insert.v2 == null) {
                        part.getInputPin().disconnectAll();
                    } else {
                        part.getInputPin().connect((IOutPin) insert.v2.getOutputPins().get(0));
                    }
                }
                part.setInitDrops(get(DROP_COUNT));
                break;
            case INIT_REGION:
                final InitRegion region = (InitRegion) obj;
                final InitRegion init = get(INIT);
                region.setDensity(init.getDensity());
                // Built as a new map so the region and the INIT template do not hold the same map
                // instance.
                region.setExtraSpecies(new LinkedIdentityHashMap<>(init.getExtraSpecies()));
                region.setTemperature(init.getTemperature());
                break;
            case POINT_DEVC:
                final IDevice devc = get(DEVC);
                if (devc != null) {
                    final IDevice devcClone = (IDevice) devc.clone();
                    devcClone.setName(name);
                    obj = devcClone;
                }
                break;
            case MESH:
                ((Grid) obj).setColor(get(COLOR));
                break;
            // Styles the split preview: faces get half-transparent white and every other primitive
            // gets an opaque white edge 3 wide, one prop per primitive in the order explodeToTypes
            // returns them.
            case MESH_SPLIT:
                final GenericGeomSrc geomSrc = (GenericGeomSrc) obj;
                final IGeomNode srcGeom = geomSrc.getGeom();
                final IPrimProps.Face target = new IPrimProps.Face(new Color(255, 255, 255, 128), null, 0);
                final IPrimProps.Edge edge = new IPrimProps.Edge(new Color(255, 255, 255, 255), 3.0,
                        IPrimProps.DEF_STIPPLE, 0);
                final PropsBuilder builder = new PropsBuilder();
                for (final IPrimitive primitive : (List<IPrimitive>) (List) GeomUtil.explodeToTypes(
                        srcGeom.flatten().getLocalGeom(), 7)) {
                    if (primitive instanceof IFace) {
                        builder.add(target);
                    } else {
                        builder.add(edge);
                    }
                }
                geomSrc.setDisplayProps(builder.finalizeProps());
                break;
            case SLICE:
                final PlanarSlice slice = (PlanarSlice) obj;
                slice.setQuantity(get(SLICE_QUANTITY));
                slice.setIncludeFlowVector(get(SLICE_VECTOR));
                break;
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    public IGeomNode finalizeGeom(final IPyroGeomSrc obj, final ObjType type, final IGeomNode mesh) {
        final IGeom geom = mesh.getLocalGeom();
        switch (type) {
            case POINT_DEVC:
                assert (geom instanceof Point);
                final Point point = (Point) geom;
                if (obj instanceof IFreePointDevice) {
                    return GeomNodeUtil.newNode(
                            new FreePointGeom(((IFreePointDevice) obj).getLocation().setLoc(point.loc)));
                }
                if (obj instanceof IAttachedPointDevice) {
                    return GeomNodeUtil.newNode(
                            new AttachedPointGeom(((IAttachedPointDevice) obj).getAttachedLocation().setLoc(point.loc)));
                }
                // Any other device goes on through the mesh handling below.
            case MESH:
                assert (geom instanceof AABoxGeom);
                try {
                    final AABoxGeom box = (AABoxGeom) geom;
                    // A box flat on any axis yields null, since a grid needs volume.
                    if (box.min.x == box.max.x || box.min.y == box.max.y || box.min.z == box.max.z) {
                        return null;
                    }
                    final UnitPoint3D p0 = new UnitPoint3D(box.min, Geometry.LU);
                    UnitPoint3D p1 = new UnitPoint3D(box.max, Geometry.LU);
                    final int[] counts;
                    // FIXED_COUNT uses the stored counts across the drawn box. FIXED_SIZE derives
                    // counts from the cell sizes and moves the far corner so each axis is an exact
                    // multiple of its cell size: x from 0 to 2.1 with 0.25 m cells gives
                    // round(8.4) = 8 cells, and max x becomes 2.0.
                    if (get(CELL_TYPE) == MeshCellType.FIXED_COUNT) {
                        counts = get(CELL_COUNT);
                    } else {
                        final UnitDouble[] sizes = get(CELL_SIZE);
                        counts = new int[]{countDivs(sizes[0], box.min.x, box.max.x),
                                countDivs(sizes[1], box.min.y, box.max.y),
                                countDivs(sizes[2], box.min.z, box.max.z)};
                        p1 = new UnitPoint3D(p0.xu().add(sizes[0].scale(counts[0])),
                                p0.yu().add(sizes[1].scale(counts[1])), p0.zu().add(sizes[2].scale(counts[2])));
                    }
                    // A non-positive count can come only from FIXED_COUNT values, since countDivs
                    // never returns less than 1.
                    if (counts[0] <= 0 || counts[1] <= 0 || counts[2] <= 0) {
                        return null;
                    }
                    return GeomNodeUtil.newNode(new Grid.GridGeom(p0, p1,
                            Grid.makeUniformDivisions(counts[0], p0.xu(), p1.xu()),
                            Grid.makeUniformDivisions(counts[1], p0.yu(), p1.yu()),
                            Grid.makeUniformDivisions(counts[2], p0.zu(), p1.zu())));
                } catch (final Throwable t) {
                    // Any failure while building the grid, such as a failed cast, prints its
                    // message and yields null, the same result as an unusable shape.
                    System.out.println(t.getMessage());
                    return null;
                }
            case MESH_SPLIT:
                // For each grid in the current selection, each drawn plane is matched to its
                // nearest axis, its position is taken as -w of the plane equation, and that
                // position is mapped to a grid line index. Only interior lines, not the first or
                // last, yield a split: a rectangle spanning the grid's bounds at that line, plus
                // its boundary edges.
                final List<IGeom> parts = (geom instanceof GeomGroup) ? ((GeomGroup) geom).children
                        : Arrays.asList(geom);
                final List<IGeom> mod = new ArrayList<>();
                for (final Grid grid : EltaBex.getApp().getMediator().getSelectionModel().flatten(Grid.class)) {
                    final AABox box = grid.getBounds();
                    // Line positions are fetched lazily, once per axis per grid, and reused for
                    // every plane on that axis.
                    final UnitDouble[][] lines = new UnitDouble[][]{null, null, null};
                    for (final PlanarSurface part : theUtil.filter(parts, PlanarSurface.class)) {
                        // Find closest axis.
                        final int axis = Util3D.getClosestAxis(part.plane.getNormal());
                        if (lines[axis] == null) {
                            lines[axis] = grid.getLinePositions(axis);
                        }
                        final UnitDouble loc = new UnitDouble(-part.plane.w, Geometry.LU);
                        final int index = ActionsMesh.SplitMeshAction.getSplitIndex(lines[axis], loc);
                        if (index > 0 && index < lines[axis].length - 1) {
                            final double[] minPt = new double[]{box.getMinX(), box.getMinY(), box.getMinZ()},
                                    maxPt = new double[]{box.getMaxX(), box.getMaxY(), box.getMaxZ()};
                            minPt[axis] = lines[axis][index].getValue(Geometry.LU);
                            maxPt[axis] = minPt[axis];
                            final AARectangle split = AARectangle.construct(new Point3d(minPt), new Point3d(maxPt),
                                    false);
                            assert (split != null);
                            mod.add(split);
                            final ArrayList splitEdges = new ArrayList<>();
                            split.getBoundary(splitEdges);
                            mod.addAll(splitEdges);
                        }
                    }
                }
                // Splits from all selected grids go into one group, which is empty when no plane
                // hits an interior line.
                return GeomNodeUtil.newNode(GeomUtil.group(mod));
        }

        return mesh;
    }

    /**
     * Rounds the span divided by the cell size to the nearest whole count, with a minimum of 1;
     * e.g. a span of 1.0 with 0.3 cells gives round(3.33) = 3.
     */
    private static int countDivs(final UnitDouble size, final double min, final double max) {
        return Math.max(1, (int) Math.round((max - min) / size.getValue(Geometry.LU)));
    }

    /**
     * Typed key: DataT only ties set and get together at compile time, and the store looks values
     * up by the key string alone.
     */
    public static class Prop<DataT> {
        public final String key;

        public Prop(final String key) {
            this.key = key;
        }
    }

    public static final Prop<GeomSpace> GEOM_SPACE = new Prop<>("GEOM_SPACE");

    public static final Prop<UnitDouble> THICKNESS = new Prop<>("THICKNESS");
    public static final Prop<UnitDouble> LOCATION = new Prop<>("LOCATION");
    public static final Prop<UnitDouble> HEIGHT = new Prop<>("HEIGHT");
    public static final Prop<Surface> SURFACE = new Prop<>("SURFACE");
    public static final Prop<Color> COLOR = new Prop<>("COLOR");
    public static final Prop<Boolean> THICKEN = new Prop<>("THICKEN");
    public static final Prop<Boolean> PERMIT_HOLES = new Prop<>("PERMIT_HOLES");
    public static final Prop<Particle> PARTICLES = new Prop<>("PARTICLES");
    public static final Prop<PartCloud.IDropletCount> DROP_COUNT = new Prop<>("DROP_COUNT");
    public static final Prop<Pair<PartCloud.IInsertion, ControlBridge>> INSERTION = new Prop<>("INSERTION");
    public static final Prop<InitRegion> INIT = new Prop<>("INIT");
    public static final Prop<IDevice> DEVC = new Prop<>("DEVC");

    public static final Prop<Map<ObjType, String>> NAME = new Prop<>("NAME");
    public static final Prop<Boolean> SPECIFY_COLOR = new Prop<>("SPECIFY_COLOR");
    public static final Prop<Boolean> SPECIFY_SURFACE = new Prop<>("SPECIFY_SURFACE");
    public static final Prop<Geometry.Axis> AXIS = new Prop<>("AXIS");
    public static final Prop<Boolean> SLICE_VECTOR = new Prop<>("SLICE_VECTOR");
    public static final Prop<IQuantity> SLICE_QUANTITY = new Prop<>("SLICE_QUANTITY");
    public static final Prop<MeshCellType> CELL_TYPE = new Prop<>("CELL_TYPE");
    public static final Prop<int[]> CELL_COUNT = new Prop<>("CELL_COUNT");
    public static final Prop<UnitDouble[]> CELL_SIZE = new Prop<>("CELL_SIZE");

    /**
     * Kept under GEOM_SPACE; reset selects S3D.
     */
    public enum GeomSpace {
        S0D,
        S1D,
        S2D,
        S3D;
    }

    /**
     * Kinds of objects the drawing tools create; defName is the localized default name given to
     * new objects of that kind, and it is empty for MESH_SPLIT.
     */
    public enum ObjType {
        OBSTRUCTION(Intl.intl("Obstruction")),
        HOLE(Intl.intl("Hole")),
        VENT(Intl.intl("Vent")),
        PART_CLOUD(Intl.intl("Particle Cloud")),
        INIT_REGION(Intl.intl("Init Region")),
        POINT_DEVC(Intl.intl("Device")),
        MESH(Intl.intl("MESH")),
        SLICE(Intl.intl("Slice")),
        MESH_SPLIT(""),
        ZONE(Intl.intl("Zone")),
        HVAC_NODE(Intl.intl("Node")),
        HVAC_DUCT(Intl.intl("Duct"));

        public final String defName;

        ObjType(final String name) {
            this.defName = name;
        }
    }

    /**
     * How finalizeGeom sizes mesh cells: FIXED_SIZE derives counts from CELL_SIZE, and FIXED_COUNT
     * uses CELL_COUNT directly.
     */
    public enum MeshCellType {
        FIXED_SIZE,
        FIXED_COUNT
    }
}
