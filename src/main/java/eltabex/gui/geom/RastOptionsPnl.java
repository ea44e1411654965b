/*
 * Shows the rasterization options as a column of check boxes, one for each boolean of
 * RasterizationOptions except the immersed boundary flag, which has no box and is carried from
 * load to save in a field. load copies an options object into the boxes and save builds a new
 * object from them, so what save returns is the last load with the user's box changes applied. The
 * constructor runs load on a no-argument RasterizationOptions, so the boxes start at its values
 * before any caller loads real options.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

/**
 * Edits how angled geometry is converted to the blocks FDS reads.
 */
public class RastOptionsPnl extends guiPanel
{
	private final guiCheckBox d_largeBlocks = new guiCheckBox(Intl.intl("Generate large blocks where possible"));
	private final guiCheckBox d_mergeIdentical = new guiCheckBox(Intl.intl("Merge blocks of identical objects"));
	private final guiCheckBox d_separateDisconnected = new guiCheckBox(Intl.intl("Keep disconnected parts separate"));
	private final guiCheckBox d_ignoreMergeNames = new guiCheckBox(Intl.intl("Merge objects of different names"));
	private final guiCheckBox d_forceThicken = new guiCheckBox(Intl.intl("Thicken thin objects to one cell"));
	private final guiCheckBox d_geomGroups = new guiCheckBox(Intl.intl("Convert each group separately"));
	private final guiCheckBox d_rasterizeAligned = new guiCheckBox(Intl.intl("Convert aligned objects too"));
	/**
	 * Has no box of its own, so save can only return what the last load set.
	 */
	private boolean d_immersedBoundary;

	/** @param indent left indent of the options, in pixels */
	public RastOptionsPnl(int indent)
	{
		super(new GridBagLayout());
		// The array index is the grid row, so the boxes appear top to bottom in this order.
		guiCheckBox[] cbs = { d_largeBlocks, d_mergeIdentical, d_separateDisconnected, d_ignoreMergeNames,
			d_forceThicken, d_geomGroups, d_rasterizeAligned };
		for (int i = 0; i < cbs.length; i++)
			GridBagUtil.add(this, cbs[i], 0, i, 1, 1, 0, indent, 6, 0, GridBagConstraints.NONE, 1.0, 0.0,
				GridBagConstraints.WEST);
		load(new RasterizationOptions());
	}

	public void load(RasterizationOptions options)
	{
		d_immersedBoundary = options.immersedBoundary;
		d_largeBlocks.setSelected(options.largeBlocks);
		d_mergeIdentical.setSelected(options.mergeIdentical);
		d_separateDisconnected.setSelected(options.separateDisconnected);
		d_ignoreMergeNames.setSelected(options.ignoreMergeNames);
		d_forceThicken.setSelected(options.forceThicken);
		d_geomGroups.setSelected(options.geomGroups);
		d_rasterizeAligned.setSelected(options.rasterizeAligned);
	}

	/** @return the options shown; the immersed boundary setting is the one loaded */
	public RasterizationOptions save()
	{
		// The arguments go by position and are all booleans, so a swapped pair would still compile
		// but store each box's value in the wrong option.
		return new RasterizationOptions(d_immersedBoundary, d_largeBlocks.isSelected(),
			d_mergeIdentical.isSelected(), d_separateDisconnected.isSelected(), d_ignoreMergeNames.isSelected(),
			d_forceThicken.isSelected(), d_geomGroups.isSelected(), d_rasterizeAligned.isSelected());
	}
}
