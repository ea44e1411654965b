package eltabex.gui.reaction;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.NewDlg;
import eltabex.util.RefWrapper;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

/**
 * Asks for the name of a new reaction and, optionally, a reaction of the model whose settings it
 * starts from.
 */
public class NewReactionDlg extends NewDlg<Reaction>
{
	private final guiComboBox<RefWrapper<Reaction>> d_baseCB;

	/** @param sel the reaction offered as the template first, or null */
	public NewReactionDlg(ReactionList mgr, Reaction sel)
	{
		super(mgr, Reaction.class, Intl.intl("Reaction"));
		List<RefWrapper<Reaction>> items = new ArrayList<RefWrapper<Reaction>>();
		// The null entry stands for no template and is shown as "None".
		items.add(new RefWrapper<Reaction>(null));
		for (Reaction r : Util.sort(mgr))
			items.add(new RefWrapper<Reaction>(r));
		d_baseCB = new guiComboBox<RefWrapper<Reaction>>(items);
		d_baseCB.setRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
					int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				RefWrapper<?> w = (RefWrapper<?>) value;
				// Swing passes null when nothing is selected.
				Reaction r = w == null ? null : (Reaction) w.obj;
				setText(r == null ? Intl.intl("None") : r.getName());
				return this;
			}
		});
		// A new wrapper is passed, so the selection relies on RefWrapper's equality with the
		// wrapper already in the list.
		d_baseCB.setSelectedItem(new RefWrapper<Reaction>(sel));
		GridBagUtil.add(getDialogPane(), new guiLabel(Intl.intl("Template Reaction") + ":"), 0, 1, 1, 1, 0, 0,
				6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(getDialogPane(), d_baseCB, 1, 1, 1, 1, 0, 0, 6, 0);
	}

	/** @return the reaction to copy the settings of, or null */
	public Reaction getBaseReac()
	{
		RefWrapper<?> w = (RefWrapper<?>) d_baseCB.getSelectedItem();
		return w == null ? null : (Reaction) w.obj;
	}
}
