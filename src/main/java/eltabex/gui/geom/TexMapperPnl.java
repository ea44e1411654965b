package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/**
 * Allows the user to configure texture mapping: custom texture mapper and
 * origin settings.
 * 
 */
public class TexMapperPnl extends guiPanel
{
	/**
	 * State 0 is off, 1 is on and 2 is mixed; isCustomMapper maps these to false, true and empty.
	 */
	private final guiMultiStateCheckBox d_customMapperCB;
	private final TitleSeparator d_texOriginLbl;
	private final guiMultiStateCheckBox d_objRelativeCB;
	private final Point3DPanel d_loc;
	
	/**
	 * Constructs a new instance.
	 */
	public TexMapperPnl()
	{
		setLayout(new GridBagLayout());		
		d_customMapperCB =
			new guiMultiStateCheckBox(
				Intl.intl("Use Imported Texture Coordinates"));
	
		d_texOriginLbl = new TitleSeparator(Intl.intl("Texture Origin"));
		d_loc = new Point3DPanel(null, true);
		d_objRelativeCB =
			new guiMultiStateCheckBox(Intl.intl("Relative to object"));
		
		// Origin controls follow the custom-mapper box, so origin settings can only be edited
		// while imported coordinates are not in use.
		LinkStatus.link(
			d_customMapperCB,
			true,
			new Component[] {d_texOriginLbl, d_loc, d_objRelativeCB});
		
		// The panel lays itself out from row 0; addToPanel can also place the same components into
		// another panel.
		addToPanel(this, 0);
	}
	
	/**
	 * Adds the component panels to the specified panel with
	 * the specified starting row number.
	 * @param panel panel to which to add component panels.
	 * @param iy starting row number.
	 * @return row number for next component panel.
	 */
	public int addToPanel(guiPanel panel, int iy)
	{
		int iBase = iy;
		GridBagUtil.add(
			panel,
			d_customMapperCB,
			0,
			iBase,
			10,
			1,
			0,
			0,
			6,
			0,
			0,
			0,
			0,
			GridBagConstraints.WEST);
			
		// Each later row is pre-incremented; the returned index is the next free row after the
		// last one used.
		GridBagUtil.add(
			panel,
			d_texOriginLbl,
			0,
			++iBase,
			10,
			1,
			0,
			0,
			6,
			0,
			2,
			1,
			0,
			GridBagConstraints.WEST);
			
		GridBagUtil.add(
			panel,
			d_objRelativeCB,
			0,
			++iBase,
			1,
			1,
			0,
			12,
			6,
			12,
			0,
			0,
			0,
			GridBagConstraints.WEST);
			
		GridBagUtil.add(
			panel,
			d_loc,
			0,
			++iBase,
			1,
			1,
			0,
			12,
			0,
			0,
			0,
			0,
			0,
			GridBagConstraints.WEST);
			
		return iBase + 1;
	}

	/**
	 * Loads user controls with the texture settings collectively
	 * shared by specified surface objects.
	 * @param surfaces surfaces to build state from.
	 */
	public void load(Collection<? extends ISurfObj> surfaces)
	{
		//	1) custom mapper crit
		Object oTexMappers =
			Composite.getProperty(ISurfObj.texMapperProp, surfaces);
			
		// A non-Map result means the surfaces disagree, so the box shows the mixed state rather
		// than a guess.
		if (!(oTexMappers instanceof Map<?, ?>))
		{
			d_customMapperCB.setState(2);
		}
		else
		{
			Map<?, ?> texMappers = (Map<?, ?>)oTexMappers;
			
			// The box is checked if any surface's mapper differs from the default, even when the
			// others use the default.
			d_customMapperCB.setSelected(
				texMappers
					.values()
					.stream()
					.anyMatch(st -> !FDSUtil.isDefaultTexMapper((IElemSource)st)));
		}
		// The box stays hidden while it is unchecked (state 0) and shows when it is checked or
		// mixed.
		d_customMapperCB.setVisible(
			d_customMapperCB.getState() != 0);
			
		//	2) texture origin/location		
		Object oTexOrigin =
			Composite.getProperty(ISurfObj.texOriginProp, surfaces);
			
		TexOrigin texOrigin =
			oTexOrigin instanceof TexOrigin ? (TexOrigin)oTexOrigin : null;
			
		// A non-TexOrigin result means the surfaces have differing origins; the location is
		// blanked and the relative box shows mixed.
		if (texOrigin != null)
		{
			d_loc.load(texOrigin.getLocal());
			d_objRelativeCB.setSelected(texOrigin.isRelativeToObj());
		}
		else
		{
			d_loc.load(null);
			d_objRelativeCB.setState(2);
		}
	}
	
	/**
	 * Returns the user-specified texture origin.
	 * @return as described or null if invalid.
	 */
	public UnitPoint3D getTexOrigin()
	{
		return d_loc.save();
	}

	/**
	 * Indicates if the texture origin is relative to the object.
	 * @return as described.
	 */
	public Optional<Boolean> isRelativeToObj()
	{
		switch (d_objRelativeCB.getState())
		{
			case 0 : return Optional.of(false);
			case 1 : return Optional.of(true);
			case 2 : return Optional.empty();
			default : assert(false); return Optional.empty();
		}
	}
	
	/**
	 * Utility method that checks if the texture mapper should be customized
	 * @return whether or not a custom texture mapper should be used.
	 */
	public Optional<Boolean> isCustomMapper()
	{
		switch (d_customMapperCB.getState())
		{
			case 0 : return Optional.of(false);
			case 1 : return Optional.of(true);
			case 2 : return Optional.empty();
			default : assert(false); return Optional.empty();
		}
	}
		
	/**
	 * Make the entered settings part of the application.
	 * @param mod application mediator.
	 * @param surfaces surfaces on which to apply texture mapping settings.
	 */
	public void save(PyroMod mod, Collection<? extends ISurfObj> surfaces)
	{
		//	Custom texture coordinates.
		isCustomMapper().ifPresent(
			b ->
			{
				// Only an unchecked box writes anything: it stores the default mapper sets. A
				// checked box leaves existing mappers as they are.
				if (!b.booleanValue())
				{
					Map<String, IElemSource<Point2d>> defaultsets =
						FDSUtil.getDefaultTexMapperSets();
						
					Composite.setProperty(
						ISurfObj.texMapperProp,
						defaultsets,
						surfaces);
				}
			});
			
		//	Texture origin
		UnitPoint3D tu = getTexOrigin();
		isRelativeToObj().ifPresent(
			b ->
			{
				// The origin is written only when the location is valid and the relative box is
				// not mixed; otherwise each surface keeps its own origin.
				if (tu != null)
				{
					TexOrigin origin = new TexOrigin(tu, b.booleanValue());
					Composite.setProperty(
						ISurfObj.texOriginProp,
						origin,
						surfaces);
				}
			});
	}
}
