/*
 * Edits one smoke link model: its description, obscuration threshold, smoke species, detector
 * specification, and custom content on an Advanced tab. The specification combo switches a card
 * layout between a Heskestad card (characteristic length) and a Cleary card (four coefficients);
 * only the card matching the selection is written back. init fills the fields from a model and
 * clears the modified flag; preview writes the fields straight into the given model; commit does
 * the same write inside a task run by the application's task manager. Observers and the modified
 * flag both live on the outer panel.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel.Cleary;
import eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad;
import eltabex.domain.devices.detectors.SmokeLinkModel.ISpec;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

public class SmokeLinkModelEditor implements IEditor<SmokeLinkModel> {

	private static UnitSystem getUnits() { return EltaBex.getApp().getUnitSystem(); }

	private final guiPanel d_edPanel;

	private final guiTextField d_fyi;

	/**
	 * Holds the HESKESTAD and CLEARY string instances themselves, so the listener and save can
	 * compare the selection by identity.
	 */
	private final guiComboBox<String> d_cb;
	private final ValueField<UnitDouble> d_hlen;

	private final ValueField<Double> d_cAlphaC;
	private final ValueField<Double> d_cBetaC;
	private final ValueField<Double> d_cAlphaE;
	private final ValueField<Double> d_cBetaE;

	private final ValueField<UnitDouble> d_ot;
	private final ExSpecComboBox d_smokeSpecies;

	private final CustomFDSPanel d_customPanel;

	private static final String HESKESTAD = Intl.intl("Heskestad Model");
	private static final String CLEARY = Intl.intl("Cleary Model");

	@SuppressWarnings("serial")
	public SmokeLinkModelEditor( ) {

		guiPanel ret = new guiPanel(new GridBagLayout());
		// The first block uses row 1; each block below advances row so later blocks stack beneath
		// it.
		int row = 1;

		{
			guiLabel desc = new guiLabel(Intl.intl("Description:"));
			d_fyi = new guiTextField();
			GridBagUtil.add(ret, desc, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(ret, d_fyi, 1, row, 5, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			row++;
		}

		{
			// Created here but placed on the Advanced tab, not in the properties grid.
			d_customPanel = new CustomFDSPanel(6);

			{
				d_ot = ValueFields.udFld(UnitSystem.getSource(31));
				guiLabel obsc = new guiLabel(Intl.intl("Obscuration Threshold") + ":");
				GridBagUtil.add(ret, obsc, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				GridBagUtil.add(ret, d_ot, 1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				++row;
			}

			// smoke species selection
			{
				guiLabel smokeSpeciesLabel = new guiLabel(Intl.intl("Smoke Species:"));
				d_smokeSpecies = new ExSpecComboBox(EltaBex.getApp().getMediator().getExSpecList(), null, Intl.intl("Default"));
				GridBagUtil.add(ret, smokeSpeciesLabel, 0, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				GridBagUtil.add(ret, d_smokeSpecies, 1, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
				++row;
			}

			{
				guiLabel specLabel = new guiLabel(Intl.intl("Detector Specification") + ":");
				String [] s_items = {HESKESTAD, CLEARY};
				d_cb = new guiComboBox<String>(s_items);

				// Each card is added under the same string the combo shows, so cards.show can be
				// driven by the text of the selected item.
				final CardLayout cards = new CardLayout();
				final guiPanel cardPanel = new guiPanel(cards);

				final guiPanel heskestadPanel = new guiPanel(new GridBagLayout());
				final guiPanel clearyPanel = new guiPanel(new GridBagLayout());
				cardPanel.add(heskestadPanel, HESKESTAD);
				cardPanel.add(clearyPanel, CLEARY);

				cards.addLayoutComponent(heskestadPanel, HESKESTAD);
				cards.addLayoutComponent(clearyPanel, CLEARY);

				GridBagUtil.add(ret, specLabel, 0, row, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				GridBagUtil.add(ret, d_cb, 1, row, 2, 1, 0, 0, 12, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

				++row;

				// The card panel spans all three grid columns below the combo and takes every bit
				// of spare space.
				GridBagUtil.add(ret, cardPanel, 0, row, 3, 1, 0, 30, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);

				{ // add action listener so the visible panel pertains to the combobox selection
					d_cb.addActionListener(new ActionListener() {
						// Starts at HESKESTAD because that is the combo's first item, and so its
						// initial selection.
						private Object last = HESKESTAD;
						@Override
						public void actionPerformed( ActionEvent e ) {
							Object cur = d_cb.getSelectedItem();
							// Reacts only to a real change of selection: it flips to the matching
							// card and marks the editor modified, so choosing the same entry again
							// does nothing.
							if ( cur != last ) {
								cards.show(cardPanel, d_cb.getSelectedItem().toString());
								d_edPanel.setModified(true);
								last = cur;
							}
						}
					});
				}

				// now add components to the two cards
				d_hlen = ValueFields.udFld(UnitSystem.getSource(0));
				GridBagUtil.add(heskestadPanel, new guiLabel(Intl.intl("Characteristic Length") + ":"), 0, 0, 1, 1, 0, 0,
												0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(heskestadPanel, d_hlen, 1, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.EAST);
				GridBagUtil.addGlue(heskestadPanel);

				d_cAlphaC = ValueFields.doubleFld();
				d_cBetaC = ValueFields.doubleFld();

				d_cAlphaE = ValueFields.doubleFld();
				d_cBetaE = ValueFields.doubleFld();

				guiLabel cAlphaC = new guiLabel("Alpha C:");
				guiLabel cBetaC = new guiLabel("Beta C:");
				guiLabel cAlphaE = new guiLabel("Alpha E:");
				guiLabel cBetaE = new guiLabel("Beta E:");

				GridBagUtil.add(clearyPanel, cAlphaC, 0, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, d_cAlphaC, 1, 0, 1, 1, 0, 0, 6, 30, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, cBetaC, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, d_cBetaC, 1, 1, 1, 1, 0, 0, 0, 30, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

				GridBagUtil.add(clearyPanel, cAlphaE, 2, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, d_cAlphaE, 3, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, cBetaE, 2, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(clearyPanel, d_cBetaE, 3, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.addGlue(clearyPanel);
			}
		}


		ret.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JTabbedPane tp = new JTabbedPane();
		tp.addTab(Intl.intl("Properties"), ret);
		tp.addTab(Intl.intl("Advanced"), d_customPanel);

		d_edPanel = new guiPanel(new BorderLayout());
		d_edPanel.add(tp, BorderLayout.CENTER);

		// With no model the panel is disabled and starts unmodified.
		init(null);

	}

	@Override public void addObserver( Observer o ) { d_edPanel.addObserver(o); }
	@Override public void removeObserver( Observer o ) { d_edPanel.removeObserver(o); }


	@Override
	public void init( SmokeLinkModel m ) {

		d_edPanel.setEnabled(m != null);

		if ( m != null ) {

			d_fyi.setText(m.getFYI());

			// Both specs are first reset to fresh defaults so that the card the model does not use
			// shows default values, not values left over from an earlier model. The model's own
			// spec is applied afterwards and so decides the final selection.
			initSpec( new SmokeLinkModel.Cleary() );
			initSpec( new SmokeLinkModel.Heskestad() );

			d_ot.setValue(m.getActivationObscuration());


			initSpec(m.getSpec());

			d_smokeSpecies.setSelectedItem(m.getSmokeSpecies());

			d_customPanel.load(m);
		}

		// Changing the spec selection above can fire the combo listener, which marks the panel
		// modified; clearing the flag last leaves a freshly loaded model unmodified.
		d_edPanel.setModified(false);

	}

	private void initSpec( ISpec spec ) {

		// A spec that is neither Heskestad nor Cleary leaves the combo and all the fields
		// unchanged.
		if ( spec instanceof Heskestad ) {
			Heskestad h = (Heskestad)spec;
			d_cb.setSelectedItem(HESKESTAD);

			d_hlen.setValue(h.d_length);

		} else if (spec instanceof Cleary ) {

			Cleary c = (Cleary)spec;
			d_cb.setSelectedItem(CLEARY);
			d_cAlphaC.setValue(c.d_cAlpha);
			d_cBetaC.setValue(c.d_cBeta);
			d_cAlphaE.setValue(c.d_eAlpha);
			d_cBetaE.setValue(c.d_eBeta);
		}
	}

	@Override public boolean isModified() { return d_edPanel.isModified(); }

	@Override public SmokeLinkModel commit( final SmokeLinkModel m ) {

		// Callers must pass a model and call this only after an edit; the checks run only when
		// assertions are enabled.
		assert m != null;
		assert isModified();

		// The write is wrapped in a one-time task and handed to the task manager under a label,
		// instead of being applied directly as preview does.
		AOneTimeTask task = new AOneTimeTask() {
			@Override public void run() {
				save(m);
			}
		};

		EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Smoke Detector Model"));

		d_edPanel.setModified(false);

		return m;
	}


	/**
	 * Delegates to the outer panel; the manager dialog calls this as part of its own validateData.
	 */
	public boolean validateData( boolean showMsg, boolean takeFocus) {
		return d_edPanel.validateData(showMsg, takeFocus);
	}

	@Override public guiPanel getEditorPanel() { return d_edPanel; }

	@Override public SmokeLinkModel preview( SmokeLinkModel m ) {

		// Writes the current fields into m at once, outside the task manager, and leaves the
		// modified flag as it is.
		save(m);

		return m;
	}


	private void save(SmokeLinkModel m) {
		m.setFYI(d_fyi.getText());
		m.setActivationObscuration(d_ot.getValue());

		m.setSmokeSpecies(d_smokeSpecies.getSelectedItem());

		// Identity comparison works because the combo holds the constant instances. If neither is
		// selected, the model keeps its old spec.
		if ( d_cb.getSelectedItem() == HESKESTAD ) {
			m.setSpec(new Heskestad(d_hlen.getValue()));
		} else if ( d_cb.getSelectedItem() == CLEARY ) {
			m.setSpec( new Cleary(d_cAlphaC.getValue(), d_cBetaC.getValue(), d_cAlphaE.getValue(), d_cBetaE.getValue()));
		}

		d_customPanel.save(m);
	}
}
