package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;

/**
 * Base of the geometric records of a 2012.1 model (obstructions, holes, vents): option flags,
 * visibility and colours.
 */
public abstract class AFDSObject extends ARecordObject implements IPyroGeomSrc
{
	static final long serialVersionUID = 1L;

	/** Flag bit of a visible object; the lower bits are the subclasses' options. */
	protected static final int FLAG_VIS = 1 << 31;

	/**
	 * New objects start visible. The visibility bit is the sign bit, so these flags are negative
	 * while visible.
	 */
	private int d_flags = FLAG_VIS;
	private Color[] d_colors;

	protected AFDSObject(String name)
	{
		super(name);
	}

	protected void setFlags(int flags, boolean on)
	{
		// The change event fires only when a bit actually changes.
		int old = d_flags;
		d_flags = on ? d_flags | flags : d_flags & ~flags;
		if (old != d_flags)
			changedEvt();
	}

	protected boolean testFlags(int flags)
	{
		// True only when every bit given is set, so testFlags(0) is always true.
		return (d_flags & flags) == flags;
	}

	protected int getSetFlags()
	{
		return d_flags;
	}

	public boolean isVisible()
	{
		return testFlags(FLAG_VIS);
	}

	public void setVisible(boolean visible)
	{
		setFlags(FLAG_VIS, visible);
	}

	/** @return the colours of the faces, one null entry when the surfaces' colours apply */
	public Color[] getColors()
	{
		return d_colors != null ? d_colors.clone() : new Color[] { null };
	}

	public void setColors(Color... colors)
	{
		// No colours and a single null both mean the surfaces' colours. Both are stored as null,
		// so getColors answers { null } for either.
		d_colors = colors.length == 0 || colors.length == 1 && colors[0] == null ? null : colors.clone();
		changedEvt();
	}
}
