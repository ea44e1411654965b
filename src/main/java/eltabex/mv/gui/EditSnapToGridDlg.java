package eltabex.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A dialog that configures 'snap-to grid' settings.
 *
 */
public class EditSnapToGridDlg extends guiDialog
{
	//--------------------------------------------------------------
	// Private Data
	//--------------------------------------------------------------
	
	/**
	 * Snap Spacing
	 */
	private ValueField<UnitDouble> d_snapSpacing;
	
	//--------------------------------------------------------------
	// Public Constructors
	//--------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param parent Dialog parent
	 * @param initialSpacing Initial snap-to grid spacing in geometry
	 *	units
	 */
	public EditSnapToGridDlg(final JFrame parent, double initialSpacing)
	{
		super(parent, Intl.intl("Snap-to Grid"), 9);
		
		// The field edits a length in Geometry.LU, but its range check is stated in metres and is
		// exclusive, so zero and negative spacings are rejected whatever display unit is chosen.
		d_snapSpacing = ValueFields.udFld(
			new UnitDouble(initialSpacing, Geometry.LU),
			UnitDoubleVR.above(0, SI.METER, false),
			UnitSystem.getSource(0)
		);		
		
		guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());
		
		// Label goes in column 0 with a 12-unit right inset to separate it from the field in
		// column 1, anchored WEST.
		GridBagUtil.add(dialogPane, new guiLabel(
			Intl.intl("Snap Spacing:")), 0, 0, 1, 1, 0, 0, 0, 12, 0,
			0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(dialogPane, d_snapSpacing,
			1, 0, 1, 1, 0, 0, 0, 0);
	}


	//--------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------

	/**
	 * Returns the new snap spacing value in geometry units.
	 * 
	 * @return Spacing value
	 */
	public double getSpacing()
	{
		// The value is converted back to geometry units, so callers get the same unit they passed
		// to the constructor even if the user typed another unit.
		UnitDouble spacing = d_snapSpacing.getValue();
		return spacing.get(Geometry.LU);
	}

}
