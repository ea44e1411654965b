package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

/** An HVAC junction node. */
public class HvacNode extends AHvacGeomComponent implements IImplicitGeomSrc {
    private static final long serialVersionUID = 1414663300556603303L;
    
    public static final String OPT_NODETYPE = "OPT_NODETYPE";
    public enum NodeType {
        AUTO(false), INTERNAL(false),
        AMBIENT(true), VENT(true);
        
        /**
         * Terminal types allow only one connecting duct, as getOpenDuctCount returns 1 minus the
         * connections for them.
         */
        public final boolean terminal;
        NodeType(boolean t) { terminal = t; }
    }
    
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0xFF7F00), 15.0);
    
    
    /* --- constructors and serialization ------------------------------------------- */
    
    /** Major constructor. */
    public HvacNode(String label) {
        super(label);
        setDefaults(this);
    }
    
    /** @inheritDoc */
    public HvacNode clone() {
        return (HvacNode) super.clone();
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // older saved files may not have a location - set it to the origin
        stream.defaultReadObject();
        // Objects saved without a location get the origin so getLocation never reads a null XYZ
        // for non-vent nodes.
        if(getProp("XYZ") == null)
            setProp("XYZ", new UnitPoint3D(0, 0, 0, SI.METER));
    }
    
    static {
        // tell the tree view to refresh items down the line when this is logged
        TVEntryPoint.registerReferencedUpdateTypes(Vent.class);
    }
    
    public static void setDefaults(HvacNode node) {
        node.setProp("TYPE_ID", "NODE");
        node.setProp(OPT_NODETYPE, NodeType.AUTO);
        node.setProp("FILTER_ID", null);
        node.setProp("LOSS", Arrays.asList(new UnitDouble[] {
                new UnitDouble(0.0, Unit.ONE), new UnitDouble(0.0, Unit.ONE) }));
        node.setProp("VENT_ID", null);
        node.setProp("XYZ", new UnitPoint3D(0, 0, 0, SI.METER));
    }
    
    /* --- dependency management ---------------------------------------------------- */
    
    /** @inheritDoc */
    public void takeDepSnapshot(DepList depList) {
        addDep(depList, "VENT_ID");
        addDep(depList, "FILTER_ID");
    }
    
    /** DUCT_ID is never a property of a node. */
    public Object getProp(String propName) {
        // These assertions only run when Java assertions are enabled.
        assert !propName.equals("DUCT_ID");
        return super.getProp(propName);
    }
    
    /** DUCT_ID is never a property of a node. */
    public void setProp(String propName, Object val) {
        assert !propName.equals("DUCT_ID");
        super.setProp(propName, val);
    }
    
    /* --- property definitions ----------------------------------------------------- */
    
    /** Set which vent represents this node. */
    public void setVent(Vent vent) {
        assert vent != null;
        // Updates are paused so the vent and the node type change together, with no intermediate
        // state seen between the two property sets.
        pauseUpdates();
        setProp("VENT_ID", vent);
        setProp(OPT_NODETYPE, NodeType.VENT);
        resumeUpdates();
    }
    
    /** Get the vent that represents this node. */
    public Vent getVent()  {
        return (Vent) getProp("VENT_ID");
    }
    
    /** @inheritDoc */
    public Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> coll) {
        // The vent defines this node's geometry only while the type is VENT and a vent is set.
        if(getNodeType() == NodeType.VENT && getVent() != null)
            coll.add(getVent());
        return coll;
    }
    
    /** Get the terminal losses as a list of 2 values. */
    public List<UnitDouble> getTerminalLoss() {
        return (List) getProp("LOSS");
    }
    
    /** Set the two terminal losses. */
    public void setTerminalLoss(UnitDouble loss0, UnitDouble loss1) {
        setProp("LOSS", Arrays.asList(new UnitDouble[] { loss0, loss1 }));
    }
    
    /** Set the NodeType of this object and clear any vent.  Automatic means that
     * internal/ambient is decided by the number of connecting ducts. */
    public void setNodeType(NodeType type) {
        // VENT is only set through setVent, which also supplies the vent; this method always
        // clears VENT_ID.
        assert type != NodeType.VENT;
        pauseUpdates();
        setProp(OPT_NODETYPE, type);
        setProp("VENT_ID", null);
        resumeUpdates();
    }
    
    /** Get the NodeType of this object.  Automatic means that internal/ambient is decided
     * by the number of connecting ducts. */
    public NodeType getNodeType() {
        return (NodeType) getProp(OPT_NODETYPE);
    }
    
    /** Get the node type, decided automatically if necessary. */
    public NodeType getFinalNodeType(int ductCount) {
        NodeType type = getNodeType();
        if(type != NodeType.AUTO)
            return type;
        // Exactly one duct makes an automatic node ambient; zero or two or more make it internal.
        return ductCount == 1 ? NodeType.AMBIENT : NodeType.INTERNAL;
    }
    
    /** Set the filter at this node. */
    public void setFilter(HvacFilter filter) {
        setProp("FILTER_ID", filter);
    }
    
    /** Get the filter at this node. */
    public HvacFilter getFilter() {
        return (HvacFilter) getProp("FILTER_ID");
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T oldObj, Set<T> replacements) {
        if(oldObj instanceof Vent)
            Util.keepIfNullOr(replacements, Vent.class);
        else if(oldObj instanceof HvacFilter)
            Util.keepIfNullOr(replacements, HvacFilter.class);
        else if(oldObj instanceof HvacDuct)
            Util.keepIfNullOr(replacements, HvacDuct.class);
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old_, IPyroObject repl_) {
        if(old_ instanceof Vent) {
            return new AReplaceRefTask<Vent>(old_, repl_) {
                protected void set(Vent repl) {
                    if(repl != null)
                        setVent(repl);
                    else
                        setNodeType(NodeType.AMBIENT);
                }
            };
        } else if(old_ instanceof HvacFilter) {
            return new AReplaceRefTask<HvacFilter>(old_, repl_) {
                protected void set(HvacFilter repl) {
                    setFilter(repl);
                }
            };
        } else return super.taskReplaceDep(old_, repl_);
    }
    
    @Override
    public Task taskUpdateDep(IPyroObject src, Collection<Object> changeProps) {
        // only implement if the changed src is a vent
        if(!(src instanceof Vent))
            return super.taskUpdateDep(src, changeProps);
        // A changed vent moves this node, so its geometry is refreshed.
        return GeomUtil.taskChanged(this);
    }
    
    /** Get the location of this node; for vent nodes, the center of the vent. */
    public Point3d getLocation() {
        // For a vent node XYZ is ignored and the location follows the vent's bounds; this assumes
        // VENT_ID is set whenever the type is VENT.
        if(getNodeType() == NodeType.VENT)
            return getVent().getBounds().getCenter();
        return ((UnitPoint3D) getProp("XYZ")).getPoint3dValue(Geometry.LU);
    }
    
    public void setLocation(Point3d loc) {
        setLocation(new UnitPoint3D(loc, Geometry.LU));
    }
    
    public void setLocation(UnitPoint3D xyz) {
        setProp("XYZ", xyz);
    }
    
    /* --- geometry ----------------------------------------------------------------- */
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode node = getGeom();
        return new DisplayGeom(node, s_primProps);
    }
    
    public IGeomNode getGeom() {
        // just a single point
        return GeomNodeUtil.newNode(getNodeGeom());
    }
    
    public IGeom getNodeGeom() {
        return new Point(getLocation());
    }
    
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }
    
    public void setGeom(IGeom geom) {
        // Vent nodes ignore geometry edits because their position comes from the vent, and
        // non-point geometry is ignored too.
        if(!(geom instanceof Point) || getNodeType() == NodeType.VENT)
            return;
        setLocation(((Point) geom).loc);
    }
    
    public int getOpenDuctCount(int conCount) {
        switch(getNodeType()) {
        case AUTO:
        case INTERNAL:
            // An unfiltered internal or automatic node accepts any number of ducts; with a filter
            // it is limited to two, so three connections give 2 - 3 = -1.
            if(getFilter() == null)
                return Integer.MAX_VALUE;
            return 2 - conCount;
        // Terminal nodes allow one duct; a negative result means the node already has too many.
        // For example, two connections give 1 - 2 = -1.
        case VENT:
        case AMBIENT:
            return 1 - conCount;
        }
        return 0;
    }
    
    
    /* --- helper classes ----------------------------------------------------------- */
    
    // a utility class that pairs two ducts with the loss between them at a node
    private static class DuctLoss {
        public final HvacDuct duct1;
        public final HvacDuct duct2;
        public final UnitDouble loss;
        
        public DuctLoss(HvacDuct _duct1, HvacDuct _duct2, UnitDouble _loss) {
            duct1 = _duct1;
            duct2 = _duct2;
            loss = _loss;
        }
    }
}
