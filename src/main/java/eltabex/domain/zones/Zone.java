/*
 * Holds a zone's box in length units with a color and visibility; each setter ignores equal values
 * and fires a change event of its own kind, box changes using the plain event. Geometry is built
 * from the box on request, and a box is read back only from axis-aligned box geometry.
 */
package eltabex.domain.zones;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.util.theUtil;

/**
 * A pressure zone (FDS ZONE): a box of the model whose background pressure is computed apart.
 */
public class Zone extends NamedPyroObject implements IPyroGeomSrc
{
	static final long serialVersionUID = 1L;

	public static final Color DEFAULT_COLOR = new Color(0.2f, 0.8f, 0.2f);

	private UnitAABox d_box;
	private Color d_color = DEFAULT_COLOR;
	private boolean d_visible = true;

	public Zone(String name, UnitAABox box)
	{
		super(name);
		d_box = box;
	}

	/** True for the zone outside the model (FDS zone 0). */
	public boolean isOuter()
	{
		return false;
	}

	public UnitAABox getBox()
	{
		return d_box;
	}

	public void setBox(UnitAABox box)
	{
		// Equal boxes return early so no change event fires for a set that changes nothing.
		if (theUtil.equal(d_box, box))
			return;
		d_box = box;
		changedEvt();
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		if (theUtil.equal(d_color, color))
			return;
		d_color = color;
		changedEvt(PyroMod.EVT_APPEARANCE);
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	public void setVisible(boolean visible)
	{
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	@Override
	public IGeomNode getGeom()
	{
		// A new node on each call, built from the box's corners in Geometry.LU.
		return GeomNodeUtil.newNode(new BlockGeom(d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU), (short) 0));
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		IGeom g = geom.flatten().getLocalGeom();
		// Other geometry kinds are ignored, leaving the box unchanged.
		if (g instanceof AABoxGeom)
			setBox(new UnitAABox(g.getBoundingBox(new AABox()), Geometry.LU));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Alpha 64 of 255 draws the zone about a quarter opaque, whatever color is set.
		Color c = new Color(d_color.getRed(), d_color.getGreen(), d_color.getBlue(), 64);
		return new DisplayGeom(getGeom(), new IPrimProps.Face(c, null, 2));
	}

	@Override
	public boolean equals(Object o)
	{
		// Visibility is left out of equality, so hiding a zone does not make it differ from its
		// copy.
		return o == this || o instanceof Zone && super.equals(o) && theUtil.equal(d_box, ((Zone) o).d_box)
			&& theUtil.equal(d_color, ((Zone) o).d_color);
	}
}
