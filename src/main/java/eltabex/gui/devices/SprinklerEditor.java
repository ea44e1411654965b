package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * guiEditor for a <tt>Sprinkler</tt>
 */
@SuppressWarnings("serial")
public class SprinklerEditor extends ADevcEditor<Sprinkler> {

	/** A panel for the data of a particular <tt>Device</tt> */
	private final SprinklerDataPanel d_sprinklerDataPanel;

	/**
	 * Constructor
	 */
	public SprinklerEditor(PyroMod pyMod) {
		d_sprinklerDataPanel = new SprinklerDataPanel(pyMod);
	}

	/**
	 * @return a user-friendly description of this editor
	 */
	@Override
	public String getDesc() {
		return Intl.intl("Sprinkler");
	}

	/**
	 * @return the default quick name string, without an extension
	 */
	@Override
	public String getDefName() {
		return Intl.intl("SPRK");
	}

	/**
	 * Overridden to create the geometry editor
	 *
	 * @return the new geometry editor
	 */
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	/**
	 * @return the data panel
	 */
	@Override
	public guiPanel getDataPanel() {
		return d_sprinklerDataPanel;
	}

	/**
	 * Always accepts; the spray model check is in SprinklerDataPanel.validateData and the link
	 * model check is in LinkModelPanel.validateData.
	 */
	@Override
	public boolean validateData(Component c, Sprinkler s, boolean msg, boolean focus) {
		return true;
	}

	/**
	 * Overridden to add the PROP and CTRL records to the list of types of
	 * outputs that can be previewed
	 */
	@Override
	public Set<String> getFDSPreviewTypes() {
		// The parent's set is copied before adding to it, so the set returned by the superclass is
		// not changed.
		Set<String> res = new HashSet<>(super.getFDSPreviewTypes());
		res.add("PROP");
		res.add("CTRL");
		return res;
	}

	@Override
	public Sprinkler create() {
		// The name is left empty here, and the spray model and link model come from whatever the
		// panel currently shows.
		return new Sprinkler("", d_sprinklerDataPanel.getSprayModel(), d_sprinklerDataPanel.getLinkModel(),
				new FreePointLoc());
	}

	@Override
	public void load(Sprinkler s) {
		// Loading only selects items in the combos and the link panel; nothing reaches the
		// sprinkler until save is called.
		d_sprinklerDataPanel.setSprayModel(s.getSprayModel());
		d_sprinklerDataPanel.setLinkModel(s.getLinkModel());
		d_sprinklerDataPanel.setPipe(s.getDryPipe());
	}

	@Override
	public void save(Sprinkler s) {
		UnitSystem us = EltaBex.getApp().getUnitSystem();
		Sprinkler.LinkModel linkModel = d_sprinklerDataPanel.getLinkModel();
		// The link model is rebuilt from the panel's widgets, so its output quantity decides which
		// unit of the current unit system is passed along with it.
		s.setLinkModel(linkModel, us.getUnit(linkModel.getOutputQuantity().get().unitType));
		s.setSprayModel(d_sprinklerDataPanel.getSprayModel());
		s.setDryPipe(d_sprinklerDataPanel.getPipe());
	}

	// PRIVATE INNER CLASSES======================================
	/**
	 * A panel for the data of a particular <tt>Device</tt>
	 */
	public static class SprinklerDataPanel extends guiPanel {

		private UnitSystem d_currentUS;
		private final LinkModelPanel d_linkModPnl;
		private final SprayModelComboBox d_sprayCombo;
		private final guiComboBox<DryPipe> d_dryPipeCombo;

		/**
		 * Constructor
		 *
		 */
		public SprinklerDataPanel(PyroMod pyMod) {
			d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
			setLayout(new GridBagLayout());

			// ==== beginning widgets ====
			guiLabel sprayError = new guiLabel(Intl.intl("Spray Model") + ":");
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
			JButton editSprayModels = new JButton(Intl.intl("Edit") + "...");
			editSprayModels.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Actions.editSprayModel((SprayModel) d_sprayCombo.getSelectedItem());
					// If editing the spray models cleared the selection (for example the selected
					// model was deleted), the default is reselected, but only while the list still
					// has entries.
					if (d_sprayCombo.getSelectedItem() == null && (d_sprayCombo.getItemCount() > 0))
						selectDefault(pyMod);
				}
			});
			// Picks a starting spray model when the panel is built, so a new sprinkler normally
			// begins with a water spray.
			selectDefault(pyMod);

			guiLabel dryPipeError = new guiLabel(Intl.intl("Dry Pipe:"));
			d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());
			JButton newDryPipe = new JButton(Intl.intl("New..."));
			newDryPipe.addActionListener(Actions.NEW_DRY_PIPE_ACTION);

			TitleSeparator softwareTitle = new TitleSeparator(Intl.intl("Activator"));
			d_linkModPnl = new LinkModelPanel(pyMod);

			// ==== layout ====
			int row = 1;
			GridBagUtil.add(this, sprayError, 0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			GridBagUtil.add(this, d_sprayCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			GridBagUtil.add(this, editSprayModels, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			++row;

			GridBagUtil.add(this, dryPipeError, 0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			GridBagUtil.add(this, d_dryPipeCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			GridBagUtil.add(this, newDryPipe, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
			++row;

			GridBagUtil.add(this, softwareTitle, 0, row, 3, 1, 0, 0, 6, 0, 2, 1, 0, 17);
			// The row is incremented inside the call, so the link panel sits on the row below the
			// Activator title.
			GridBagUtil.add(this, d_linkModPnl, 0, ++row, 3, 1, 0, 12, 6, 12, 0, 0, 0, 17);
		}

		private void selectDefault(PyroMod pyMod) {
			// Prefers the model's default water spray; when there is none, the first spray model
			// of liquid particles is chosen instead.
			SprayModel defaultSprinklerSpray = pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
			if (defaultSprinklerSpray != null)
				d_sprayCombo.setSelectedItem(defaultSprinklerSpray);
			else
				d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
		}

		/**
		 * @return the selected spray model
		 */
		public SprayModel getSprayModel() {
			return (SprayModel) d_sprayCombo.getSelectedItem();
		}

		/**
		 * Selects the specified spray model
		 *
		 * @param model
		 */
		public void setSprayModel(SprayModel model) {
			d_sprayCombo.setSelectedItem(model);
		}

		/**
		 * @return the selected dry-pipe
		 */
		public DryPipe getPipe() {
			return (DryPipe) d_dryPipeCombo.getSelectedItem();
		}

		/**
		 * Selects the specified dry-pipe
		 *
		 * @param pipe
		 */
		public void setPipe(DryPipe pipe) {
			d_dryPipeCombo.setSelectedItem(pipe);
		}

		/**
		 * @return the specified link model
		 */
		public Sprinkler.LinkModel getLinkModel() {
			return d_linkModPnl.save();
		}

		/**
		 * Loads the specified <code>LinkModel</code>
		 *
		 * @param model the model to load
		 */
		public void setLinkModel(Sprinkler.LinkModel model) {
			d_linkModPnl.load(model);
		}

		/**
		 * Overridden to validate the data of this page
		 *
		 * @param displayMessages if <code>true</code>, messages are displayed
		 * @param takeFocus       if <code>true</code>, the focus is changed if the
		 *                        data on this page is invalid
		 * @return <code>true</code>, if the data is valid on this page, or
		 *         <code>false</code> if not
		 */
		@Override
		public boolean validateData(boolean displayMessages, boolean takeFocus) {
			// check superclass
			if (!super.validateData(displayMessages, takeFocus))
				return false;

			// require a spray model
			if (d_sprayCombo.getSelectedItem() == null) {
				if (displayMessages)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a spray model."));
				if (takeFocus)
					d_sprayCombo.requestFocus();
				return false;
			}

			return true;
		}
	}

	/**
	 * A panel for a link model
	 */
	public static class LinkModelPanel extends guiPanel {

		private final guiRadioButton d_tradRB;
		private final guiComboBox<SprinklerLinkModel> d_linkCombo;
		private final guiRadioButton d_quantRB;
		private final guiComboBox<IQuantity> d_msrCombo;
		private final ValueField<UnitDouble> d_setpointFld;
		private final guiCheckBox d_triggerOnceCB;
		private final guiCheckBox d_initOnCB;

		/**
		 * Constructor
		 */
		public LinkModelPanel(PyroMod pyMod) {
			super(new GridBagLayout());
			d_triggerOnceCB = new guiCheckBox(Intl.intl("Trigger Only Once"));
			d_initOnCB = new guiCheckBox(Intl.intl("Initially Activated"));

			// ==== beginning widgets ====
			// traditional link
			d_tradRB = new guiRadioButton(Intl.intl("Temperature Link:"));
			d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());

			JButton editLnks = new JButton(Intl.intl("Edit..."));
			editLnks.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Actions.editSprinklerLinkModels((SprinklerLinkModel) d_linkCombo.getSelectedItem());
					// Falls back to the first link model when editing left nothing selected and at
					// least one model remains.
					if (d_linkCombo.getSelectedItem() == null && (d_linkCombo.getItemCount() > 0))
						d_linkCombo.setSelectedIndex(0);
				}
			});

			// The link combo and its Edit button follow the state of the temperature link radio
			// button.
			LinkStatus.link(d_tradRB, new Component[] { d_linkCombo, editLnks });

			// quantity link
			d_quantRB = new guiRadioButton(Intl.intl("Quantity:"));
			Predicate<Quantity> allowed = Sprinkler.QuantityModel.getQuantityFilter();
			d_msrCombo = new QuantityComboBox(allowed);
			// junk unit so value fields can be constructed. it is updated below
			d_setpointFld = ValueFields.udFld(UnitSystem.getSource(28));
			d_msrCombo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Deselection events are ignored, so the field's units only follow the newly
					// selected quantity.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						IQuantity q = (IQuantity) d_msrCombo.getSelectedItem();
						IUnitSrc src = UnitSystem.getSource(q.get().unitType);
						ValueFields.setUnitSource(d_setpointFld, src);
					}
				}

			});

			LinkStatus.link(d_quantRB, new Component[] { d_msrCombo, d_setpointFld });

			// create a button group so the radio buttons toggle
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_tradRB);
			bg.add(d_quantRB);

			// ==== layout ====
			GridBagHelper gbh = new GridBagHelper(this);

			gbh.addRow(new Object[] { d_tradRB, d_linkCombo, 1.0, editLnks, 0 });
			gbh.addRow(new Object[] { d_quantRB, d_msrCombo, 1.0, d_setpointFld, 0 });
			gbh.addRow(new Object[] { d_triggerOnceCB, 0 });
			gbh.addRow(new Object[] { d_initOnCB, 0 });
			gbh.finalizeRows();

			// default to the traditional link
			d_tradRB.setSelected(true);
			// Selecting temperature here also fires the item listener, so the setpoint field gets
			// temperature units before the 74 °C default is set.
			d_msrCombo.setSelectedItem(Quantity.TEMPERATURE.create());
			d_setpointFld.setValue(new UnitDouble(74, SI.CELSIUS));
			d_triggerOnceCB.setSelected(true);
		}

		/**
		 * Loads the specified <code>LinkModel</code>
		 *
		 * @param model the model to load
		 */
		public void load(Sprinkler.LinkModel model) {
			if (model instanceof Sprinkler.TraditionalModel) {
				Sprinkler.TraditionalModel sm = (Sprinkler.TraditionalModel) model;
				d_tradRB.setSelected(true);
				d_linkCombo.setSelectedItem(sm.d_link);
			} else {
				// Any model that is not a TraditionalModel is cast to QuantityModel, so another
				// LinkModel subtype would throw ClassCastException here.
				Sprinkler.QuantityModel qm = (Sprinkler.QuantityModel) model;
				d_quantRB.setSelected(true);
				d_msrCombo.setSelectedItem(qm.d_quantity);
				d_setpointFld.setValue(qm.d_setPoint);
			}
			// The two check boxes are shared by both link kinds and are loaded whichever branch
			// ran.
			d_initOnCB.setSelected(model.d_initState);
			d_triggerOnceCB.setSelected(model.d_latch);
		}

		/**
		 * @return the specified link model
		 */
		public Sprinkler.LinkModel save() {
			boolean initState = d_initOnCB.isSelected();
			boolean latch = d_triggerOnceCB.isSelected();

			// Only the selected kind is built; values in the other kind's widgets are kept on
			// screen but left out of the result.
			if (d_tradRB.isSelected()) {
				SprinklerLinkModel m = (SprinklerLinkModel) d_linkCombo.getSelectedItem();
				return new Sprinkler.TraditionalModel(m, initState, latch);
			} else {
				IQuantity q = (IQuantity) d_msrCombo.getSelectedItem();
				UnitDouble ud = (UnitDouble) d_setpointFld.getValue();
				return new Sprinkler.QuantityModel(q, ud, initState, latch);
			}
		}

		/**
		 * Overridden to validate the data of this page
		 *
		 * @param displayMessages if <code>true</code>, messages are displayed
		 * @param takeFocus       if <code>true</code>, the focus is changed if the
		 *                        data on this page is invalid
		 * @return <code>true</code>, if the data is valid on this page, or
		 *         <code>false</code> if not
		 */
		@Override
		public boolean validateData(boolean displayMessages, boolean takeFocus) {
			// check superclass
			if (!super.validateData(displayMessages, takeFocus))
				return false;

			// require a link model for traditional links
			if (d_tradRB.isSelected() && (d_linkCombo.getSelectedItem() == null)) {
				if (displayMessages)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link model."));
				if (takeFocus)
					d_linkCombo.requestFocus();
				return false;
			}
			return true;
		}
	}
}
