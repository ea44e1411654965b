/*
 * Shows the dialog that mirrors the selected objects across one or more axis-aligned planes,
 * optionally as copies. Each X, Y or Z checkbox turns on a coordinate field. A field that is off
 * is handed to MirrorTask as null, so that axis is not mirrored. The layout goes inside the pane
 * from TransformDialog, under the base class's mode panel. The base class supplies the copy count,
 * the mediator and the center-for-base button, and it fills all three fields through setBase.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.MirrorTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Plane values come from the checkbox state at the moment the task is built, so checking a box
 * after editing its field still uses that field's current value.
 */
public class MirrorDialog extends TransformDialog
{
	private final guiCheckBox d_cbX;
	private final guiCheckBox d_cbY;
	private final guiCheckBox d_cbZ;
	
	private final ValueField<UnitDouble> d_valueX;
	private final ValueField<UnitDouble> d_valueY;
	private final ValueField<UnitDouble> d_valueZ;

	private final guiPanel d_dlgPane;

	
	public MirrorDialog(PyroMod mod, Collection<? extends IPyroObject> selectedObjects)
	{
		super(Intl.intl("Mirror"), mod, selectedObjects, false, true);

		//-- build UI

		TitleSeparator planeSep = new TitleSeparator(Intl.intl("Mirror Plane"));
		
		d_cbX = new guiCheckBox("X");
		d_cbY = new guiCheckBox("Y");
		d_cbZ = new guiCheckBox("Z");
		
		d_valueX = ValueFields.udFld(UnitSystem.getSource(0));
		d_valueY = ValueFields.udFld(UnitSystem.getSource(0));
		d_valueZ = ValueFields.udFld(UnitSystem.getSource(0));
		
		// Checking a box enables its coordinate field and moves focus there so the value can be
		// typed at once; unchecking disables it but keeps the typed value.
		d_cbX.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				d_valueX.setEnabled(d_cbX.isSelected());
				if( d_valueX.isEnabled())
					d_valueX.grabFocus();
			}
		});

		d_cbY.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				d_valueY.setEnabled(d_cbY.isSelected());
				if( d_valueY.isEnabled())
					d_valueY.grabFocus();
			}
		});

		d_cbZ.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				d_valueZ.setEnabled(d_cbZ.isSelected());
				if( d_valueZ.isEnabled())
					d_valueZ.grabFocus();
			}
		});
	

		guiPanel pnPlane = new guiPanel(new GridBagLayout());
		// Grid rows: yp++ puts the separator on row 0 and leaves yp at 1 for X; each later ++yp
		// moves on first, so Y is row 2, Z row 3 and the center button row 4.
		int yp = 0;
		GridBagUtil.add(pnPlane, planeSep, 0,yp++, 3,1, 0,0, 6,0, 2, 1,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, d_cbX, 0,yp, 1,1, 0,18, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, new guiLabel("="), 1,yp, 1,1, 0, 0, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, d_valueX, 2,yp, 1,1, 0,0, 6,0, 0, 0,0, GridBagConstraints.WEST);

		GridBagUtil.add(pnPlane, d_cbY, 0,++yp, 1,1, 0,18, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, new guiLabel("="), 1,yp, 1,1, 0, 0, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, d_valueY, 2,yp, 1,1, 0,0, 6,0, 0, 0,0, GridBagConstraints.WEST);

		GridBagUtil.add(pnPlane, d_cbZ, 0,++yp, 1,1, 0,18, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, new guiLabel("="), 1,yp, 1,1, 0, 0, 6,6, 0, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(pnPlane, d_valueZ, 2,yp, 1,1, 0,0, 6,0, 0, 0,0, GridBagConstraints.WEST);
		
		GridBagUtil.add(pnPlane, getCenterForBaseButton(), 0,++yp, 0,1, 0,18, 0,0, 0, 0,0, GridBagConstraints.WEST);
		
		//----------------
		
		d_dlgPane = super.getDialogPane();
		d_dlgPane.setLayout(new GridBagLayout());
		yp = 0;
		GridBagUtil.add(d_dlgPane, getModePanel(), 0,yp++, 0,1, 0,0,  0,0, 2, 1,0, GridBagConstraints.WEST);
		GridBagUtil.add(d_dlgPane, pnPlane, 0,yp++, 0,1, 0,0, 0,0, 2, 1,0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(d_dlgPane);
		
		// All fields start disabled to match the unchecked boxes; the listeners only react to
		// clicks, so this initial sync is needed.
		d_valueX.setEnabled(false);
		d_valueY.setEnabled(false);
		d_valueZ.setEnabled(false);
		
		// Runs last, after every field is assigned, since the overridden setBase and taskTransform
		// dereference these fields.
		super.init();
	}
	
	
	@Override
	protected String getTaskDesc()
	{
		// A copy count above zero selects the copy wording, e.g. 2 copies gives "Copy/Mirror
		// Objects", 0 gives "Mirror Objects".
		return getNumCopies() > 0 ? Intl.intl("Copy/Mirror Objects") : Intl.intl("Mirror Objects");
	}


	/**
	 * Null marks an axis that is not mirrored; MirrorTask receives these three values as they are.
	 */
	private UnitDouble getXVal() { return d_cbX.isSelected() ? d_valueX.getValue() : null; }
	private UnitDouble getYVal() { return d_cbY.isSelected() ? d_valueY.getValue() : null; }
	private UnitDouble getZVal() { return d_cbZ.isSelected() ? d_valueZ.getValue() : null; }
	
	
	@Override
	protected void setBase(UnitPoint3D base)
	{
		// All three fields are overwritten, including disabled ones, so checking a box later shows
		// the base coordinate.
		d_valueX.setValue(base.xu());
		d_valueY.setValue(base.yu());
		d_valueZ.setValue(base.zu());
	}


	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
	{
		final UnitDouble atX = getXVal();
		final UnitDouble atY = getYVal();
		final UnitDouble atZ = getZVal();
		
		return new MirrorTask(getMediator(), objs, getNumCopies(), atX, atY, atZ);
	}

}
