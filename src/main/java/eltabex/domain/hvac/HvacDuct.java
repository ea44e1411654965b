package eltabex.domain.hvac;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * 3-D duct component.
 */
public class HvacDuct extends AHvacGeomComponent implements ISignalSink,
        IImplicitGeomSrc
{
    private static final long serialVersionUID = -4887397052092333390L;

    public static final String OPT_SHAPE = "opt_shape";
    public static final String OPT_AIRFLOW = "opt_none_damper_fan";

    public static enum Shape
    {
        CIRCULAR,
        NON_CIRCULAR
    }

    public static enum AirflowObj
    {
        NONE,
        DAMPER,
        FAN,
        AIRCOIL,
        VOLFLOW
    }

    /**
     * Transient node names.
     */
    public transient String d_n1, d_n2;

    private TimeBasedValue<UnitDouble> d_volflow;

    private IInPin d_inPin;

    private static final IPrimProps s_primProps;

    private static final Predicate<HvacNode> s_nodeFilter;

    static
    {
        TVEntryPoint.registerReferencedUpdateTypes(HvacNode.class,
                HvacAircoil.class, HvacFan.class);

        s_primProps =
                new IPrimProps.Edge(
                        new Color(0xffa500),
                        3.0,
                        IPrimProps.DEF_STIPPLE, 0);

        // A node passes only if it belongs to a model and still has at least one open duct slot
        // beyond the ducts already connected to it; a detached node is always rejected.
        s_nodeFilter = new Predicate<HvacNode>()
        {
            public boolean test(HvacNode node)
            {
                PyroMod mod = (PyroMod)node.getDomain();
                return (mod == null)
                        ? false
                        : (0 < node.getOpenDuctCount(HvacUtil.getConnectedDucts(
                                mod.getObstructions(), node).size()));
            }
        };
    }

    /**
     * Create a HVAC duct.
     * 
     * @param name
     */
    public HvacDuct(String name)
    {
        super(name);
        setDefaults(this);
        d_inPin = new OneLogicInPin(this);
        d_volflow = new TimeBasedValue<>(
                SIUS.newud(0d, 24),
                TimeFunction.newDefault());
    }

    /**
     * @return d_volflow
     */
    public TimeBasedValue<UnitDouble> getVolflow()
    {
        return d_volflow;
    }

    /**
     * @param vf the d_volflow to set
     */
    public void setVolflow(TimeBasedValue<UnitDouble> vf)
    {
        if (theUtil.equal(d_volflow, vf))
            return;
        d_volflow = vf;
        changedEvt();
    }

    /**
     * Set all defaults for Duct.
     * 
     * @param the duct
     */
    private static void setDefaults(HvacDuct duct)
    {
        duct.setProp("TYPE_ID", "DUCT");
        duct.setProp(OPT_SHAPE, Shape.CIRCULAR);
        duct.setProp("DIAMETER", new UnitDouble(1.0, NonSI.FOOT)); // foot

        duct.setProp("AREA", new UnitDouble(0d, SI.METER.pow(2)));
        duct.setProp("PERIMETER", new UnitDouble(0d, SI.METER));
        duct.setProp(OPT_AIRFLOW, AirflowObj.NONE); // no fan or aircoil
        duct.setProp("FAN_ID", null);
        duct.setProp("AIRCOIL_ID", null);
        // Leaving LENGTH null makes the final length come from the node distance.
        duct.setProp("LENGTH", null); // When null, the node distance is used.
        duct.setProp("LOSS", Arrays.asList(
                new UnitDouble(0d, Unit.ONE),
                new UnitDouble(0d, Unit.ONE)));
        // The node list always holds two slots, which may be null until the duct is connected.
        duct.setProp("NODE_ID",
                Arrays.asList((HvacNode)null, (HvacNode)null));
        duct.setProp("REVERSE", Boolean.valueOf(false));
        duct.setProp("ROUGHNESS", new UnitDouble(0.001, SI.METER));
    }

    /**
     * Get the final length: the LENGTH property if set, otherwise the distance between the two
     * nodes, or one meter if the nodes are not both set.
     * 
     * @return length
     */
    public UnitDouble getFinalLength()
    {
        UnitDouble d = (UnitDouble)this.getProp("LENGTH");
        if (d != null)
            return d;

        List<HvacNode> nodes = (List<HvacNode>)this.getProp("NODE_ID");
        // With fewer than two nodes, or either one null, the length falls back to one meter.
        if (nodes.size() < 2)
            return new UnitDouble(1d, SI.METER);

        HvacNode n0 = nodes.get(0);
        HvacNode n1 = nodes.get(1);
        if ((n0 == null) || (n1 == null))
            return new UnitDouble(1d, SI.METER);

        return getDistance(n0, n1);
    }

    /**
     * @param n0 point 0
     * @param n1 point 1
     * @return the 2 point distance
     */
    public static UnitDouble getDistance(HvacNode n0, HvacNode n1)
    {
        // The distance is in model length units, not meters; nodes at (0,0,0) and (3,4,0) give 5
        // units.
        double dx = n0.getLocation().distance(n1.getLocation());
        return new UnitDouble(dx, Geometry.LU);
    }

    /**
     * @see eltabex.domain.IPyroObject#takeDepSnapshot(eltabex.domain.dependencies.DepList)
     */
    public void takeDepSnapshot(DepList list)
    {
        addDep(list, "AIRCOIL_ID");
        addDep(list, "FAN_ID");
        addDep(list, "NODE_ID");
    }

    /**
     * @see eltabex.domain.AObject#<T>removeInvalidReplacements(eltabex.domain.IPyroObject, java.util.Set)
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> newSet)
    {
        if (old instanceof HvacNode)
        {
            // Replacements for a node must be nodes or null, and the duct's other end node is
            // removed so both ends never join the same node.
            Util.keepIfNullOr(newSet, HvacNode.class);
            for (HvacNode n : ((List<HvacNode>)getProp("NODE_ID")))
                if ((n != null) && (n != old))
                    newSet.remove(n); // don't connect both ends to the same node
        }
        else if (old instanceof HvacAircoil)
            Util.keepIfNullOr(newSet, HvacAircoil.class);
        else if (old instanceof HvacFan)
            Util.keepIfNullOr(newSet, HvacFan.class);
    }

    /**
     * @see eltabex.domain.AObject#taskUpdateDep(eltabex.domain.IPyroObject, java.util.Collection)
     */
    @Override
    public Task taskUpdateDep(IPyroObject obj, Collection<Object> oldState)
    {
        // A change to a connected node, aircoil or fan changes this duct's geometry, so it is
        // flagged as changed.
        if ((obj instanceof HvacNode) || (obj instanceof HvacAircoil)
                || (obj instanceof HvacFan))
            return GeomUtil.taskChanged(this);
        return super.taskUpdateDep(obj, oldState);
    }

    /**
     * @see eltabex.domain.AObject#taskReplaceDep(eltabex.domain.IPyroObject,
     *      eltabex.domain.IPyroObject)
     * @param old
     * @param replace
     * @return {@link Task}
     */
    public Task taskReplaceDep(IPyroObject old, IPyroObject replace)
    {
        Task t = null;
        if (old instanceof HvacNode)
        {
            final List<HvacNode> nodes = getNodes();
            List<Integer> ixes = new ArrayList<Integer>();

            // Every slot holding the old node is recorded, so a duct with the same node at both
            // ends has both replaced.
            for (int c = 0; c < nodes.size(); c++)
                if (nodes.get(c) == old)
                    ixes.add(c);

            final int[] ixes2 = theUtil.toIntArray(ixes);
            t = new AReplaceRefTask<HvacNode>(old, replace)
            {
                protected void set(HvacNode o)
                {
                    // assumes only 2 nodes
                    List<HvacNode> nodesList = new ArrayList<HvacNode>(HvacDuct.this.getNodes());
                    for (int i : ixes2)
                        nodesList.set(i, o);
                    HvacDuct.this.setNodes(nodesList.get(0), nodesList.get(1));
                }
            };
        }
        else if (old instanceof HvacAircoil)
        {
            t = new AReplaceRefTask<HvacAircoil>(old, replace)
            {
                protected void set(HvacAircoil o)
                {
                    HvacDuct.this.setAircoil(o);
                }
            };
        }
        else if (old instanceof HvacFan)
        {
            t = new AReplaceRefTask<HvacFan>(old, replace)
            {
                protected void set(HvacFan o)
                {
                    HvacDuct.this.setFan(o);
                }
            };
        }
        else
            t = super.taskReplaceDep(old, replace);

        return t;
    }

    /**
     * @param airCoil
     */
    private void setAircoil(HvacAircoil airCoil)
    {
        // Updates are paused so the reference and the airflow option change as one update, never
        // one without the other.
        pauseUpdates();
        setProp("AIRCOIL_ID", airCoil);
        // Clearing the aircoil also resets the airflow option to none, even if it was set to
        // something else.
        setProp(OPT_AIRFLOW,
                (airCoil == null) ? AirflowObj.NONE : AirflowObj.AIRCOIL);
        resumeUpdates();
    }

    /**
     * @param fan
     */
    private void setFan(HvacFan fan)
    {
        pauseUpdates();
        setProp("FAN_ID", fan);
        setProp(OPT_AIRFLOW, (fan == null) ? AirflowObj.NONE : AirflowObj.FAN);
        resumeUpdates();
    }

    /**
     * @see eltabex.domain.IGeomSrc#getDefiningObjs(java.util.Collection)
     */
    public Collection<IPyroGeomSrc> getDefiningObjs(
            Collection<IPyroGeomSrc> toFill)
    {
        toFill.addAll(getNodes());
        return toFill;
    }

    /**
     * @return the nodes
     */
    public List<HvacNode> getNodes()
    {
        return (List<HvacNode>)this.getProp("NODE_ID");
    }

    /**
     * @param node0
     * @param node1
     */
    public void setNodes(HvacNode node0, HvacNode node1)
    {
        setNodes(Arrays.asList(node0, node1));
    }

    /**
     * Sets the nodes to the given list, which must have size 2 (enforced via assertion).
     * 
     * @param nodes
     */
    public void setNodes(List<HvacNode> nodes)
    {
        // Only the assertion enforces two entries; with assertions off any size is stored.
        assert nodes.size() == 2;
        setProp("NODE_ID", nodes);
    }

    /**
     * @see eltabex.domain.AObject#setProp(java.lang.String, java.lang.Object)
     */
    @Override
    public void setProp(String name, Object val)
    {
        // Volume flow is kept in its own field, not as a property, so writes must go through
        // setVolflow.
        assert !name.equals("VOLUME_FLOW") : "Use HvacDuct.setVolflow() instead.";
        super.setProp(name, val);
    }

    /**
     * @see eltabex.domain.signals.ISignalSink#getInputPin()
     */
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /**
     * @see eltabex.domain.AObject#clone()
     */
    @Override
    public Object clone()
    {
        HvacDuct clone = (HvacDuct)super.clone();
        clone.d_inPin = (IInPin)d_inPin.clone(clone);
        // The volume flow is cloned so edits to the copy do not reach the original's schedule.
        clone.d_volflow = d_volflow.clone();
        return clone;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof HvacDuct) && super.equals(o)
                && d_inPin.equals(((HvacDuct)o).d_inPin);
    }

    /**
     * check whether a hvac node is attached to the duct.
     * 
     * @param p1 the node to consider
     * @return true if attached; false otherwise
     */
    public boolean isNodeAttached(HvacNode p1)
    {
        List<HvacNode> nodes_l = (List<HvacNode>)this.getProp("NODE_ID");
        if (!nodes_l.isEmpty())
        {
            // This assumes a non-empty list holds two entries; a null entry compares as not
            // attached.
            if ((p1.equals(nodes_l.get(0))) || (p1.equals(nodes_l.get(1))))
                return true;
        }
        return false;
    }

    /**
     * @see eltabex.domain.geom.IGeomSrc#getDisplayGeom(eltabex.scene3d.geom.IDisplayProps)
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps opt)
    {
        IGeomNode gnode = getGeom();
        if (gnode == GeomNodeUtil.EMPTY_NODE)
            return DisplayGeom.EMPTY;

        return new DisplayGeom(gnode, s_primProps);
    }

    /**
     * @see eltabex.domain.geom.IPyroGeomSrc#getGeom()
     */
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getDuctGeom());
    }

    /**
     * @return a raw geom representing this duct. This geom is local geom, not transformed.
     */
    public IGeom getDuctGeom()
    {
        List<HvacNode> nodes = getNodes();
        // An unconnected duct has no geometry, and the display geometry is then empty too.
        if ((nodes.size() < 2) || (nodes.get(0) == null) || (nodes.get(1) == null))
            return EmptyGeom.INSTANCE;

        return new DuctGeom(nodes.get(0), nodes.get(1));
    }

    /**
     * @see eltabex.domain.geom.IPyroGeomSrc#setGeom(thunderheadeng.geometry.objs.node.IGeomNode)
     */
    public void setGeom(IGeomNode g)
    {
        // flatten and convert to local coords
        IGeom localGeom = g.flatten().getLocalGeom();
        setGeom(localGeom);
    }

    /**
     * @param g
     */
    public void setGeom(IGeom g)
    {
        // Only duct geometry carries its end nodes; any other geometry is ignored and the nodes
        // stay as they were.
        if (g instanceof DuctGeom)
        {
            DuctGeom dGeom = (DuctGeom)g;
            List<HvacNode> nodes = new ArrayList<>(2);
            nodes.add(dGeom.node1);
            nodes.add(dGeom.node2);
            setProp("NODE_ID", nodes);
        }
    }

    /**
     * Return the node predicate; it returns true if the node still has an open duct connection.
     * 
     * @return the node predicate
     */
    public static Predicate<HvacNode> getNodeFilter()
    {
        return s_nodeFilter;
    }

    /**
     * A LineSeg subclass that also has information about the endpoint HvacNode's that this line
     * segment corresponds to. Used by HvacDuct for setting/getting geometry for edit purposes.
     * 
     */
    public static class DuctGeom extends LineSeg
    {
        public final HvacNode node1, node2;

        public DuctGeom(HvacNode n1, HvacNode n2)
        {
            super(n1.getLocation(), n2.getLocation());
            node1 = n1;
            node2 = n2;
        }

        /**
         * @see thunderheadeng.geometry.objs.LineSeg#optimize(thunderheadeng.geometry.objs.IPointOptimizer)
         */
        @Override
        public LineSeg optimize(IPointOptimizer o)
        {
            // Returning itself keeps the node references that a plain line segment would lose.
            return this;
        }

        /**
         * @see thunderheadeng.geometry.objs.LineSeg#transform(thunderheadeng.geometry.objs.transform.TransformInfo,
         *      int)
         */
        @Override
        public LineSeg transform(TransformInfo xfmInfo, int hints)
        {
            return this; // can't do much here, have no transform support at this low level
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality is by node identity and direction; a reversed segment is not equal.
            return ((o == this)
                    || ((o instanceof DuctGeom) && (((DuctGeom)o).node1 == node1) && (((DuctGeom)o).node2 == node2)));
        }

        /**
         * @return the duct geom with its end nodes swapped
         */
        public LineSeg negate()
        {
            return new DuctGeom(node2, node1);
        }

        /**
         * @return one handle for each end of the duct
         */
        public Collection<? extends IHandle> generateManipHandles()
        {
            return Arrays.asList(new Handle(this, 0), new Handle(this, 1));
        }

        /**
         * A handle for the duct geom. When dragged, searches for a hvac node to snap to; the pick
         * filter leaves out HvacNode's that cannot be connected. Throws an exception if no node is
         * found at the new location.
         */
        protected static class Handle extends
                ILinearCurve.Handle
        {
            public Handle(DuctGeom geom, int ix)
            {
                super(geom, ix);
            }

            @Override
            public boolean equals(Object o)
            {
                return (o == this)
                        || ((o instanceof Handle) && super.equals(o));
            }

            /**
             * @see ILinearCurve.Handle#getPickFilter()
             */
            public Pair<SnapMode, IIsectFilter> getPickFilter()
            {
                return new Pair<>(
                        SnapMode.FILTERED_ONE_PASS,
                        new DefaultFilter(new Class[] { HvacNode.class })
                        {
                            @Override
                            public boolean acceptPickObject(Object o)
                            {
                                // Only nodes with an open duct slot can be picked, so an end
                                // cannot snap onto a full node.
                                return ((o instanceof HvacNode) && HvacDuct.getNodeFilter()
                                        .test((HvacNode)o));
                            }
                        });
            }

            /**
             * @see ILinearCurve.Handle#newGeom(thunderheadeng.geometry.objs.LineSeg, int,
             *      Point3d, Point3d)
             */
            protected LineSeg newGeom(LineSeg geom, int ix, Point3d sp,
                    Point3d ep) throws Exception
            {
                DuctGeom ductGeom = (DuctGeom)geom;
                HvacNode[] nodes = { ductGeom.node1, ductGeom.node2 };

                // pick a point that corresponds to the handle
                Point3d pt = (ix == 0) ? sp : ep;
                // A tiny sphere around the dragged point finds only nodes at that spot.
                ITest bs =
                        new BoundingSphere(pt, 1e-06);
                CollResult cr = new CollResult(HvacNode.class);
                EltaBex.getApp().getMediator().getGeomLocator().find(bs, cr, false);

                // find the closest hit node
                HvacNode hitNode = null;
                double minDist = Double.POSITIVE_INFINITY;
                for (HvacNode n : (Collection<HvacNode>)(Collection)cr.coll)
                {
                    // Note: could avoid distance calculation if there is only
                    // 1 hit
                    double d = pt.distance(n.getLocation());
                    if (d < minDist)
                    {
                        minDist = d;
                        hitNode = n;
                    }
                }

                // The drag is refused if no node lies under the handle, so an end never floats
                // free.
                if (hitNode == null)
                    throw new Exception();

                // Only the dragged end changes; the other end keeps its node.
                nodes[ix] = hitNode;
                return new DuctGeom(nodes[0], nodes[1]);
            }
        }
    }
}
