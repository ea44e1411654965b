/*
 * Places HVAC measurement devices in 3D from the objects their quantity refers to, and stores no
 * geometry of their own. getGeom wraps whatever the subclass's getDevcGeom returns in a new node
 * on every call, and setGeom is ignored. NodeDevice sits at a node's XYZ, and DuctDevice at its
 * duct's first connected node or at the midpoint of the first two. Any missing location gives
 * empty geometry and a message on stderr.
 */
package eltabex.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public abstract class HvacDevice extends ADevice {
	static final long serialVersionUID = 1L;

	private IQuantity d_msr;

	public HvacDevice(String name, IQuantity measured) {
		super(name);
		d_msr = measured;
	}
	
	public IQuantity getQuantity() {
		return d_msr;
	}
	public void setQuantity(IQuantity measured) {
		d_msr = measured;
	}

	public void setGeom(IGeomNode geom) {}
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getDevcGeom());
	}
	protected abstract IGeom getDevcGeom();
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	/**
	 * Returns null when the node is missing or has no XYZ property; otherwise it casts XYZ to
	 * UnitPoint3D and converts it to meters.
	 */
	private static Point3d getPointForNode(HvacNode node) {
		return !(node == null || node.getProp("XYZ") == null)
			? ((UnitPoint3D)node.getProp("XYZ")).getPoint3dValue(SI.METER)
			: null;
	}

	public static boolean isValidQuantity(IQuantity q) {
		// A quantity is usable only when it is an ObjectQuantity holding at least one duct or
		// node, which is the shape that the getDevcGeom casts below require.
		if (!(q instanceof ObjectQuantity)) return false;
		ObjectQuantity oq = (ObjectQuantity)q;
		for (IPyroObject o : oq.objects) {
			if (o instanceof HvacDuct || o instanceof HvacNode) {
				return true;
			}
		}
		return false;
	}


	public static class NodeDevice extends HvacDevice {
		static final long serialVersionUID = 1L;

		public NodeDevice(String name, IQuantity quant) {
			super(name, quant);
		}

		public IGeom getDevcGeom() {
			ObjectQuantity objq = (ObjectQuantity)getQuantity();
			// Only the HvacNode entries among the quantity's objects are kept, so ducts or other
			// objects in the same list are ignored.
			Collection<HvacNode> nodes = theUtil.filter(Arrays.asList(objq.objects), HvacNode.class);
			if (nodes.isEmpty()) return EmptyGeom.INSTANCE;

			// A pressure difference spans two nodes and has no single point, so this case always
			// returns empty geometry.
			if (objq.get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE) {
				assert(nodes.size() == 2);
			} else {
				// The first node the filter returns is used, and any further nodes are ignored.
				HvacNode node = nodes.iterator().next();
				Point3d xyz = getPointForNode(node);
				if (xyz != null) {
					return new Point(xyz);
				}
				System.err.printf("[x] Unable to find location for NodeDevice (%s)%n", node.getName());
			}
			return EmptyGeom.INSTANCE;
		}
	}

	public static class DuctDevice extends HvacDevice {
		static final long serialVersionUID = 1L;

		public DuctDevice(String name, IQuantity quant) {
			super(name, quant);
		}

		public IGeom getDevcGeom() {
			ObjectQuantity objq = (ObjectQuantity)getQuantity();
			Collection<HvacDuct> ducts = theUtil.filter(Arrays.asList(objq.objects), HvacDuct.class);
			if (ducts.isEmpty()) return EmptyGeom.INSTANCE;

			HvacDuct duct = ducts.iterator().next();
			// The duct's NODE_ID property is read as its list of connected nodes, and a missing,
			// empty or null-first list falls through to the "[x]" message.
			@SuppressWarnings("unchecked") List<HvacNode> conns = (List<HvacNode>)duct.getProp("NODE_ID");
			if (conns == null || conns.isEmpty() || conns.get(0) == null) {
				System.err.printf("[x] Unable to find location for DUCT (%s)%n", duct.getName());
				return EmptyGeom.INSTANCE;
			}
			// With one connected node the device sits on that node.
			if (conns.size() < 2) {
				Point3d n0pt = getPointForNode(conns.get(0));
				if (n0pt != null) {
					return new Point(n0pt);
				}
				System.err.printf("[xx] Unable to find location for DUCT (%s)%n", duct.getName());
			} else {
				Point3d n0pt = getPointForNode(conns.get(0));
				Point3d n1pt = getPointForNode(conns.get(1));
				if (n0pt != null && n1pt != null) {
					// With two or more nodes, only the first two count: nodes at (0,0,0) and
					// (2,4,6) put the device at (1,2,3).
					Point3d ptM = Util3D.getMidPoint(n0pt, n1pt);
					return new Point(ptM);
				}
				// The "[x]", "[xx]" and "[xxx]" tags tell the three failure paths apart: no node
				// list, one node without XYZ, or two nodes where either lacks a point.
				System.err.printf("[xxx] Unable to find location for DUCT (%s)%n", duct.getName());
			}
			return EmptyGeom.INSTANCE;
		}
	}
	
}
