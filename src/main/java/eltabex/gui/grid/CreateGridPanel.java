/*
 * A panel that switches between several input panels by method name. A combo box of method names
 * drives a CardLayout, so choosing an entry shows the card stored under the same name. An optional
 * derived panel sits above the method row. setPanels must run before getSelection or setSelection,
 * because it creates the combo box those methods use.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import eltabex.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;

public class CreateGridPanel extends guiPanel {
	private guiComboBox d_methodBox;
	private guiPanel d_cardPanel;
	private CardLayout d_cardLayout;
	private String[] d_methodNames;
	
	private guiPanel[] d_inputPanels;

	protected guiComboBox<String> d_methodSelector;
	protected int d_methodType;

	private static int s_activePanel = 0;

	public CreateGridPanel() {
		super(new GridBagLayout());
	}

	/**
	 * Card names are taken by position, so inMethodNames needs at least as many entries as
	 * inputPanels; panel i is shown when combo index i is chosen.
	 */
	protected void setPanels(guiPanel[] inputPanels, guiPanel derivedPanel, String[] inMethodNames) {
		d_methodNames = inMethodNames;
		d_methodBox = new guiComboBox(d_methodNames);
		d_cardLayout = new CardLayout();
		d_cardPanel = new guiPanel(d_cardLayout);

		// show the input card that belongs to the chosen division method
		d_methodBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int key = d_methodBox.getSelectedIndex();
				d_cardLayout.show(d_cardPanel, d_methodNames[key]);
			}
		});

		if (derivedPanel != null) {
			GridBagUtil.add(this, derivedPanel, 0, 0, 2, 1, 12, 12, 0, 12);
		}
		
		// The method label, combo box and separator are laid out only when there is more than one
		// method; with a single panel the combo box exists but is not shown.
		if (inputPanels.length > 1) {
			GridBagUtil.add(this, new guiLabel(Intl.intl("Division Method") + ":"), 0, 1, 1, 1, 0, 12, 12, 12, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(this, d_methodBox, 1, 1, 1, 1, 0, 0, 11, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new guiSeparator(), 0, 2, 3, 1, 0, 12, 12, 12, 2, 1.0, 0.0, GridBagConstraints.WEST);
		}

		// Row 3 sits below the derived panel (row 0), the method row (1) and the separator (2).
		int height = 3;
		for (int i = 0; i < inputPanels.length; i++) {
			d_cardPanel.add(inputPanels[i], inMethodNames[i]);
		}

		GridBagUtil.add(this, d_cardPanel, 0, height, 3, 1, 0, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
		// The first selection comes from the static index shared by all instances, so every new
		// panel starts on that method.
		d_methodBox.setSelectedIndex(s_activePanel);
	}

	public int getSelection() {
		return d_methodBox.getSelectedIndex();
	}

	public void setSelection(int i) {
		d_methodBox.setSelectedIndex(i);
	}
}
