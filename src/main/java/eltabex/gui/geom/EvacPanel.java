/*
 * Shows one evacuation setting and one evacuation mesh for a whole selection, then writes the
 * edited values back. load reduces the selection to one shared value per setting and blanks a
 * setting whose values differ. save gives each object a new EvacProps only when it differs from
 * the one it has. Items that are not AFDSObject are skipped by both. d_meshMixed carries load's
 * finding to save, so save expects a prior load of the same selection.
 */
package eltabex.gui.geom;

import java.util.Collection;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.EvacProps;
import eltabex.gui.comboboxes.GridComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/**
 * Edits the FDS+Evac settings of obstructions or vents: whether they exist in the evacuation
 * calculation and the evacuation mesh they belong to. A setting that differs among the objects
 * is shown blank and left as it is unless chosen.
 */
public class EvacPanel extends guiPanel
{
	/**
	 * An entry's index is the stored evacuation value: 0 Default, 1 No, 2 Yes.
	 */
	private static final String[] EVAC = { Intl.intl("Default"), Intl.intl("No"), Intl.intl("Yes") };

	private final guiComboBox<String> d_evacCB = new guiComboBox<String>(EVAC);
	private final GridComboBox d_meshCB;
	/**
	 * Set by load; in the mesh combo a blank for mixed meshes and the None entry are both null,
	 * and this flag tells them apart.
	 */
	private boolean d_meshMixed;

	public EvacPanel()
	{
		PyroMod mod = EltaBex.getApp().getMediator();
		d_meshCB = new GridComboBox(mod.getGridManager(), null, Intl.intl("None"));
		d_evacCB.setToolTipText("EVACUATION");
		d_meshCB.setToolTipText("MESH_ID");
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Evacuation:"), d_evacCB, 0);
		gb.addRow(Intl.intl("Evacuation Mesh:"), d_meshCB, 0);
		gb.finalizeRows();
	}

	public void load(PyroMod mod, Collection<?> items)
	{
		Integer evac = null;
		Grid mesh = null;
		boolean first = true, evacMixed = false;
		d_meshMixed = false;
		for (Object o : items)
		{
			if (!(o instanceof AFDSObject))
				continue;
			EvacProps p = ((AFDSObject) o).getEvac();
			if (first)
			{
				evac = p.evacuation;
				mesh = p.mesh;
				first = false;
				continue;
			}
			evacMixed |= evac != p.evacuation;
			d_meshMixed |= mesh != p.mesh;
		}
		// The index is -1 (blank) when no AFDSObject was found or the values differ. For example,
		// values 2 and 2 select Yes, while 2 and 1 give a blank.
		d_evacCB.setSelectedIndex(evac == null || evacMixed ? -1 : evac);
		d_meshCB.setSelectedItem(d_meshMixed ? null : mesh);
	}

	public void save(PyroMod mod, Collection<?> items)
	{
		int evacIx = d_evacCB.getSelectedIndex();
		Grid mesh = d_meshCB.getSelectedItem();
		// A null mesh keeps each object's own mesh only when load found them mixed; otherwise null
		// means None and clears the mesh on every object.
		boolean keepMesh = d_meshMixed && mesh == null;
		for (Object o : items)
		{
			if (!(o instanceof AFDSObject))
				continue;
			AFDSObject obj = (AFDSObject) o;
			EvacProps p = obj.getEvac();
			// For example, a blank evacuation (-1) with mesh G keeps each object's evacuation
			// value and sets its mesh to G.
			EvacProps np = EvacProps.get(evacIx < 0 ? p.evacuation : evacIx, keepMesh ? p.mesh : mesh);
			if (!np.equals(p))
				obj.setEvac(np);
		}
	}
}
