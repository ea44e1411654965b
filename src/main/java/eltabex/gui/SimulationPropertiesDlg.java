/*
 * Builds a tabbed dialog for editing one simulation's parameters: a title field sits above tabs
 * for time, output, environment, particles, simulator, radiation, angled geometry and
 * miscellaneous settings. Each tab object fills its controls from the mediator's live SimParams in
 * loadData, and in saveData writes into whatever SimParams sub-object it is handed. Most settings
 * sit behind a check box. An unchecked box usually stores the value from a freshly built
 * SimParams, and loading ticks the box only when the stored value differs from that fresh default.
 * saveData() writes into the mediator between pauseUpdates and resumeUpdates, and also stores the
 * rasterization options. When the record-preview preference is on, each change notification from
 * the dialog panel silently validates, refills a cloned SimParams and re-renders it on the event
 * thread, while d_previewLock silences notifications as the constructor loads the tabs.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.geom.RastOptionsPnl;
import eltabex.io.fds.FDS;
import eltabex.unitsystem.UnitSystem;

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
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.theUtil;

/**
 * The <code>SimulationPropertiesDlg</code> controls all properties that are
 * exported to FDS via the &T (Time Line), &MISC and &RADI (Radiation) records.
 *
 */
@SuppressWarnings("serial")
public class SimulationPropertiesDlg extends guiDialog {

	/**
	 * Taken from the running application in the field initializer, so it is already set when the
	 * constructor body builds the tab panels. Every tab panel receives this same mediator and
	 * reads the live SimParams from it in its loadData.
	 */
	private final PyroMod d_mediator = ((EltaBex) Application.getApp())
			.getMediator();
	/**
	 * Given a GridBagLayout in the constructor; it holds the title row, the tabbed pane and the
	 * optional preview. When the preview exists, its Observer is registered on this panel, so
	 * change notifications from here drive preview refreshes.
	 */
	private final guiPanel d_dlgPanel; // empty dialog panel.
	private final TimePanel d_timePanel;
	private final EnvironmentPanel d_envPanel;
	private final ParticlePanel d_particlePanel;
	private final SimulatorPanel d_simPanel;
	private final RadPanel d_radPanel;
	private final OutputPanel d_outputPanel;
	private final MiscPanel d_miscPanel;
	private final guiTextField d_tfSimTitle; // name for this simulation
	private final AngledGeomPanel d_angledGeomPnl;
	/**
	 * Null when the record-preview preference is off; the layout step and the whole preview setup
	 * are skipped behind null checks, so no render or Observer exists in that case.
	 */
	private final FDSRecordPreviewPanel d_preview;

	// while true, changes in the dialog do not update the preview
	private boolean d_previewLock;

	// copy of the simulation parameters used for the preview
	private SimParams d_tempParams;

	// *************************************************************************
	// ACCESSORS
	// *************************************************************************

	/**
	 * Saves data to Mediator's SimParams object.
	 */
	public void saveData() {
		// Both writes happen between pauseUpdates and resumeUpdates, so the mediator sees the new
		// SimParams values and the new rasterization options within one paused span rather than
		// one at a time.
		d_mediator.pauseUpdates();
		saveData(d_mediator.getSimParams());
		// The rasterization options are not part of SimParams, so only this overload stores them.
		// saveData(SimParams), which the preview uses, leaves them out.
		d_mediator.setRastProps(d_angledGeomPnl.save());
		d_mediator.resumeUpdates();
	}

	/**
	 * Saves data to the object 'params'.
	 */
	public void saveData(final SimParams params) {

		// an empty or blank title is stored as null
		final String text = d_tfSimTitle.getText();

		// Worked cases: "  Room fire  " is stored as "Room fire"; "   " trims to "" and is stored
		// as null; a null text is also stored as null.
		if (text != null) {
			final String s = text.trim();
			if (!s.equals(""))
				params.setJobTitle(s);
			else
				params.setJobTitle(null);
		} else
			params.setJobTitle(null);

		// save all other params
		d_timePanel.saveData(params.getTime(), params.getOpenMp());
		// Like the time panel above, each panel writes only into the sub-object it is given. The
		// target is whichever SimParams the caller passed: the mediator's own one from saveData(),
		// or the preview clone.
		d_envPanel.saveData(params.getEnvironment());
		d_particlePanel.saveData(params.getParticles());
		d_simPanel.saveData(params.getCalculations());
		d_radPanel.saveData(params.getRadiTransport());
		d_outputPanel.saveData(params.getFileOutput());
		// The misc panel also gets the whole SimParams because its custom record panel saves
		// against the full parameter object, not against Misc alone.
		d_miscPanel.saveData(params, params.getMisc());
	}

	/**
	 * Loads data from Mediator's SimParams object.
	 */
	private void loadData() {
		// Only the title is handled here. The constructor calls each tab panel's own loadData
		// separately, just before this one.
		final String jobTitle = d_mediator.getSimParams().getJobTitle();

		// A null title leaves the field as it was created, so an absent title shows as an empty
		// field; saveData turns it back into null.
		if (jobTitle != null)
			d_tfSimTitle.setText(jobTitle);

	} // end of loadData()

	// validation code

	/**
	 * Checks for empty fields and other errors on the dialog.
	 * 
	 * @param showMsg
	 *            If true, displays an error message to the user where
	 *            appropriate.
	 * @param requestFocus
	 *            If true, the focus request is placed on the control with
	 *            the invalid entry.
	 * @return If true, all fields are valid, false if one or more fields are
	 *         invalid.
	 */
	@Override
	public boolean validateData(final boolean showMsg, final boolean requestFocus) {
		// The dialog's own checks run first, then the simulator tab, then the environment tab.
		// Because && short-circuits, a failing simulator check means the environment tab's gravity
		// messages and ground-level warnings never appear. No other tab is validated here.
		if (!super.validateData(showMsg, requestFocus))
			return false;

		return d_simPanel.validateData(showMsg, requestFocus)
				&& d_envPanel.validateData(showMsg, requestFocus);
	} // end of validateData()

	private void addDefault() {

	}

	/**
	 * Creates a new <code>SimulationPropertiesDlg</code>.
	 * 
	 * @param frame
	 *            Parent frame of this dialog.
	 */
	public SimulationPropertiesDlg(final JFrame frame) {
		// The parent frame and the localized title go to guiDialog, which also supplies the
		// content pane read on the next line.
		super(frame, Intl.intl("Simulation Parameters"), 9);

		// The content pane is laid out by hand below, so the GridBagLayout must be set before any
		// GridBagUtil.add call.
		this.d_dlgPanel = super.getDialogPane();
		this.d_dlgPanel.setLayout(new java.awt.GridBagLayout());

		// Each tab panel gets the mediator at construction. Several of them seed their fields from
		// it or from a fresh SimParams here, before the explicit loadData calls below overwrite
		// them.
		this.d_timePanel = new TimePanel(this.d_mediator);
		this.d_envPanel = new EnvironmentPanel(this.d_mediator);
		this.d_particlePanel = new ParticlePanel(this.d_mediator);
		this.d_simPanel = new SimulatorPanel(this.d_mediator);
		this.d_radPanel = new RadPanel(this.d_mediator);
		this.d_outputPanel = new OutputPanel(this.d_mediator);
		this.d_miscPanel = new MiscPanel(this.d_mediator);

		// field to enter the simulation title
		this.d_tfSimTitle = new guiTextField();
		// AngledGeomPanel is static and takes no mediator. Its contents come only from load(...)
		// with the mediator's rasterization options later in this constructor.
		this.d_angledGeomPnl = new AngledGeomPanel();

		// the preview panel is only created if the preference is set
		if (PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW))
			this.d_preview = new FDSRecordPreviewPanel(
					FDS.newRenderer(EltaBex.getApp().getMediator()),
					EltaBex.getApp().getFDSRenderProps());
		else
			this.d_preview = null;

		// add tabs to the "extra properties" tab panel
		final JTabbedPane extraProps = new JTabbedPane();
		// The order of addTab sets the tab order the user sees. It differs from construction
		// order, which has no visual effect.
		extraProps.addTab(Intl.intl("Time"), this.d_timePanel.getPanel());
		extraProps.addTab(Intl.intl("Output"), this.d_outputPanel.getPanel());
		extraProps.addTab(Intl.intl("Environment"), this.d_envPanel.getPanel());
		extraProps.addTab(Intl.intl("Particles"), this.d_particlePanel
				.getPanel());
		extraProps.addTab(Intl.intl("Simulator"), this.d_simPanel.getPanel());
		extraProps.addTab(Intl.intl("Radiation"), this.d_radPanel.getPanel());
		// AngledGeomPanel is itself the component added. The other tabs hand over the panel
		// returned by getPanel(), which for some of them is an inner panel rather than the object
		// itself.
		extraProps.addTab(Intl.intl("Angled Geometry"), this.d_angledGeomPnl);
		extraProps.addTab(Intl.intl("Misc."), this.d_miscPanel.getPanel());

		// layout the components of the dialog
		final Dimension fldSize = this.d_tfSimTitle.getPreferredSize();
		// Widens the title field to 280 pixels while keeping the height the field reports, so its
		// row height stays natural.
		this.d_tfSimTitle.setPreferredSize(new Dimension(280, fldSize.height));
		final guiLabel simTitleLbl = new guiLabel(Intl.intl("Simulation Title")
				+ ":");

		// The label and title field share the first grid row. The tabbed pane takes the next row
		// across both columns, and the preview, when present, goes below it.
		GridBagUtil.add(this.d_dlgPanel, simTitleLbl, 0, 0, 1, 1, 0, 0, 6, 12, 0,
				0.0, 0.0, 17);
		GridBagUtil.add(this.d_dlgPanel, this.d_tfSimTitle, 1, 0, 1, 1, 0, 0, 6, 0,
				2, 1.0, 0.0, 17);
		GridBagUtil.add(this.d_dlgPanel, extraProps, 0, 1, 2, 1, 0, 0, 0, 0, 1, 1.0,
				1.0, 17);

		// The preview row is added only when the preference created a preview panel; otherwise the
		// dialog ends with the tabbed pane.
		if (this.d_preview != null)
			GridBagUtil.add(this.d_dlgPanel, this.d_preview, 0, 2, 2, 1, 12, 0, 0,
					0, 2, 1.0, 0.0, 17);

		// load data
		this.d_previewLock = true;

		// Each panel pulls the mediator's current values into its controls. The lock set just
		// above brackets these loads, and the preview Observer returns at once while it is true,
		// so filling the controls does not trigger preview renders.
		this.d_timePanel.loadData();
		this.d_envPanel.loadData();
		this.d_particlePanel.loadData();
		this.d_simPanel.loadData();
		this.d_radPanel.loadData();
		this.d_outputPanel.loadData();
		this.d_miscPanel.loadData();
		// Mirrors saveData(), which writes the same options back with setRastProps, so opening and
		// confirming the dialog round-trips them.
		this.d_angledGeomPnl.load(this.d_mediator.getRastOptions());
		this.loadData();

		// From here on, user edits that notify the dialog panel reach the preview refresh logic.
		this.d_previewLock = false;

		// setup the FDS record preview if it is being used-----------------
		// use clone() to copy the currently existing simulation properties
		if (this.d_preview != null) {
			// Works on a clone so that preview refreshes, which call saveData into d_tempParams,
			// never change the mediator's own SimParams before the user confirms.
			this.d_tempParams = (SimParams) this.d_mediator.getSimParams()
					.clone();

			// updates are paused while the copy is attached to the domain
			this.d_mediator.pauseUpdates(false);
			// The clone is attached to the mediator only around the render and detached right
			// after with setDomain(null, null), so between refreshes it holds no link to the
			// domain.
			this.d_tempParams.setDomain(this.d_mediator, this.d_mediator);
			try {
				// The first render passes false, while later refreshes pass true. Both go through
				// the same attach and detach steps.
				this.d_preview.setRecord(this.d_tempParams, false);
			} catch (final Throwable t) {
				// A failed first render is printed with its stack trace, and construction
				// continues. The detach and resumeUpdates below run after the try/catch, so the
				// dialog still opens with updates resumed.
				System.err.println("[0x923843] FDS Preview Failed: "
						+ t.getMessage());
				t.printStackTrace();
			}
			this.d_tempParams.setDomain(null, null);
			this.d_mediator.resumeUpdates();

			// observe changes in any component of the dialog panel and update
			// the FDS record preview accordingly
			this.d_dlgPanel.addObserver(new Observer() {
				// Runs for every notification from the dialog panel. It only queues work, so a
				// burst of edits queues one validate, save and render per notification.
				@Override
				public void update(final Observable o, final Object arg) {
					// ignore update
					if (SimulationPropertiesDlg.this.d_previewLock)
						return;
					
					// the preview is updated later on the event thread
					SwingUtilities.invokeLater(new Runnable() {
						// Runs on the event dispatch thread, where reading Swing controls in
						// validateData and saveData is allowed.
						@Override
						public void run() {
							// Catches Throwable so that a failure in validation, saving or
							// rendering is printed rather than thrown out of the event queue. The
							// previous preview then stays on screen.
							try {
								// refill the copy from the dialog
								if (SimulationPropertiesDlg.this.validateData(
										false, false)) {
									// Refills the clone from every tab, but not from the
									// angled-geometry tab, whose options only saveData() stores.
									// The silent validation above means invalid input just skips
									// the refresh, with no message and no focus change.
									SimulationPropertiesDlg.this
											.saveData(SimulationPropertiesDlg.this.d_tempParams);
									// This repeats the attach, render, detach and resume sequence
									// used at construction. As there, setDomain(null) and
									// resumeUpdates() run even when rendering throws, and the catch
									// below only prints.
									SimulationPropertiesDlg.this.d_mediator
											.pauseUpdates(false);
									SimulationPropertiesDlg.this.d_tempParams.setDomain(
											SimulationPropertiesDlg.this.d_mediator,
											SimulationPropertiesDlg.this.d_mediator);
									try {
										SimulationPropertiesDlg.this.d_preview
												.setRecord(SimulationPropertiesDlg.this.d_tempParams,
														true);
									} finally {
										SimulationPropertiesDlg.this.d_tempParams.setDomain(
												null, null);
										SimulationPropertiesDlg.this.d_mediator.resumeUpdates();
									}

								} // end validate data (simple)
							} // end try

							catch (Throwable t) {
								// Only printed; the dialog stays usable, and the next change
								// notification tries again.
								t.printStackTrace();
							}
						}
					});

				} // update(Observable, Object)
			});
		} // end preview panel setup
	} // SimulationPropertiesDlg(JFrame)

	// *************************************************************************
	// ANGLED GEOMETRY PANEL
	// *************************************************************************
	/**
	 * Panel for controlling the Angled Geometry tab. The block conversion
	 * options are linked to the immersed boundary check box.
	 */
	private static class AngledGeomPanel extends guiPanel {
		/**
		 * Its selection is stored into the options by save() whether or not it is laid out, so
		 * load() and save() round-trip it even when the check box is hidden.
		 */
		private final guiCheckBox d_immersedBoundaryCB = new guiCheckBox(Intl
				.intl("Use the Immersed Boundary Method (does not require conversion to blocks)"));
		/**
		 * Edits the block-conversion settings. Its load and save carry everything in
		 * RasterizationOptions except the immersed-boundary flag, which the check box adds.
		 */
		private final RastOptionsPnl d_rastOptions = new RastOptionsPnl(29);

		public AngledGeomPanel() {
			// This link call passes an extra true that the file's other link calls do not. The
			// raster options are the only component tied to the check box.
			LinkStatus.link(this.d_immersedBoundaryCB, true,
					new Component[] { this.d_rastOptions });

			// layout the panel
			GridBagHelper h = new GridBagHelper(this, true);
			// The check box is laid out only when EltaBex.FSD7 is set. Otherwise only the raster
			// options are shown, but save() still reads the check box's selection.
			if (EltaBex.FSD7) {
				// With the check box shown, the raster options go under a titled separator and are
				// indented by addIdentRow to show that they belong to the conversion section.
				h.addRow(this.d_immersedBoundaryCB);
				h.addFilledRow(new TitleSeparator(Intl.intl("Block Conversion")));
				h.addIdentRow(this.d_rastOptions, new double[] { 1, 1 });
			} else
				h.addRow(this.d_rastOptions, new double[] { 1, 1 });
			// Completes the GridBagHelper layout after the last row; rows added after this call
			// are not part of it.
			h.finalizeRows();
		}

		/**
		 * The raster panel is loaded before the check box is set, so any link-driven enabling
		 * happens with the options already in place.
		 */
		public void load(final RasterizationOptions options) {
			// options must not be null here: its immersedBoundary field is read on the next line.
			this.d_rastOptions.load(options);
			this.d_immersedBoundaryCB.setSelected(options.immersedBoundary);
		}

		/**
		 * The result is the raster panel's new options with the check box's state applied by the
		 * chained setImmersedBoundary; whatever that setter returns is what the mediator receives.
		 */
		public RasterizationOptions save() {
			return this.d_rastOptions.save().setImmersedBoundary(
					this.d_immersedBoundaryCB.isSelected());
		}
	}

	// *************************************************************************
	// LISTENERS
	// *************************************************************************
	/**
	 * Moves the focus to the given field when its check box is clicked.
	 */
	public class CheckedListener implements ActionListener {
		/**
		 * Set once in the constructor; the field is only asked to take focus, so enabling it is
		 * left to the LinkStatus links on the same check box.
		 */
		private guiValueField d_field;

		/**
		 * One listener per check box; several panels below pair it with a guiIntField or
		 * guiDoubleField.
		 */
		public CheckedListener(final guiValueField field) {
			this.d_field = field;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Fires on every click, checking or unchecking, so focus also moves to the field when
			// the user clears the box.
			this.d_field.requestFocusInWindow();
		}
	}

	/**
	 * Moves the focus to the given value field when its check box is clicked.
	 */
	public class ValueFieldCheckedListener implements ActionListener {
		/**
		 * Same role as CheckedListener but for ValueField controls, such as the unit-bearing
		 * interval and environment fields.
		 */
		private ValueField d_field;

		public ValueFieldCheckedListener(final ValueField field) {
			this.d_field = field;
		}

		/**
		 * As with CheckedListener, focus moves on both checking and unchecking.
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {
			this.d_field.requestFocusInWindow();
		}
	}

	// *************************************************************************
	// MISC PANEL
	// *************************************************************************
	/**
	 * Panel for controlling the Misc. tab.
	 * 
	 */
	private class MiscPanel extends guiPanel {
		/**
		 * When unchecked, saveData stores the default texture origin whatever the X, Y and Z
		 * fields hold.
		 */
		private final guiCheckBox d_cbTexOrigin;
		/**
		 * Holds only the filtered surface list built in the constructor, not every surface the
		 * manager knows.
		 */
		private final guiComboBox<Surface> d_surfCombo;
		/**
		 * The three texture-origin components share one unit source, so X, Y and Z are entered in
		 * the same unit.
		 */
		private final ValueField<UnitDouble> d_dfTexOriginX, d_dfTexOriginY,
				d_dfTexOriginZ;
		/**
		 * Same mediator as the dialog's; it supplies the surface manager, the live SimParams and
		 * the default surface.
		 */
		private final PyroMod d_pyroMod;
		/**
		 * Loaded from and saved to the SimParams as a whole, via one-element collections.
		 */
		private final CustomFDSPanel d_customPnl;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>MiscPanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public MiscPanel(final PyroMod mediator) {
			// Only its renderer is taken, so the filtered combo below draws surfaces the same way
			// as a full SurfaceComboBox.
			guiComboBox tmpCombo;
			JTextField tmpFld;
			SimParams.Misc misc;

			final List<Surface> predefSurfs;
			IUnitSrc srcBurntime;

			this.d_pyroMod = mediator;
			// The live Misc at construction seeds the SurfaceComboBox and the texture-origin
			// fields; loadData later reapplies values from the mediator.
			misc = this.d_pyroMod.getSimParams().getMisc();

			// create components
			this.d_cbTexOrigin = new guiCheckBox(Intl.intl("Specify"
					+ " Texture Origin"));

			// surface combo box lists the user surfaces and the predefined
			// INERT surface
			predefSurfs = new ArrayList<Surface>();
			// Keeps every surface that is not predefined, plus the one the manager returns for
			// "INERT". Example: a user-made surface is kept, and any predefined surface other than
			// that one is dropped.
			for (Surface surf : this.d_pyroMod.getSurfaceMgr().flatten()) {
				// Matching uses equals against the manager's current "INERT" surface, so a
				// predefined surface passes only if it equals that exact object's value.
				if (!surf.isPredefined()
						|| surf
								.equals(this.d_pyroMod.getSurfaceMgr().get(
										"INERT")))
					predefSurfs.add(surf);
			} // end iterate over surfaces in mediator

			// the renderer from the full surface combo box is used to render
			// the surfaces in this combo box
			tmpCombo = new SurfaceComboBox(this.d_pyroMod.getSurfaceMgr(), misc
					.getSurfDefault());
			// The items come from predefSurfs, so a saved default that is not in this list cannot
			// be shown as a list entry.
			this.d_surfCombo = new guiComboBox<Surface>(predefSurfs);
			// Borrows the renderer so that entries look the same as in other surface combo boxes.
			this.d_surfCombo.setRenderer(tmpCombo.getRenderer());

			// texture origin X,Y,and Z fields
			tmpFld = new JTextField(6);
			// The same srcBurntime source is passed to all three udFld calls, so the axes cannot
			// get different units.
			srcBurntime = UnitSystem.getSource(0); // same unit for X, Y, and
			// Z
			this.d_dfTexOriginX = ValueFields.udFld(misc.getTextureOrigin()
					.xu(), srcBurntime);
			this.d_dfTexOriginY = ValueFields.udFld(misc.getTextureOrigin()
					.yu(), srcBurntime);
			this.d_dfTexOriginZ = ValueFields.udFld(misc.getTextureOrigin()
					.zu(), srcBurntime);
			// Gives each axis field the preferred width of a six-column JTextField, so all three
			// are the same compact width.
			this.d_dfTexOriginX.setPreferredSize(tmpFld.getPreferredSize());
			this.d_dfTexOriginY.setPreferredSize(tmpFld.getPreferredSize());
			this.d_dfTexOriginZ.setPreferredSize(tmpFld.getPreferredSize());
			// Ticking the texture-origin box moves focus to the X field, the first of the three.
			this.d_cbTexOrigin
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfTexOriginX));

			// the custom panel is for user specified custom text that is layed
			// out to create records
			this.d_customPnl = new CustomFDSPanel(2);

			// Created here instead of inline because the LinkStatus call below must enable and
			// disable the labels together with their fields.
			final guiLabel textOriginXLbl = new guiLabel(Intl.intl("X dir") + ":");
			final guiLabel textOriginYLbl = new guiLabel(Intl.intl("Y dir") + ":");
			final guiLabel textOriginZLbl = new guiLabel(Intl.intl("Z dir") + ":");

			// create the link
			LinkStatus.link(this.d_cbTexOrigin, new Component[] { textOriginXLbl,
					textOriginYLbl, textOriginZLbl, this.d_dfTexOriginX,
					this.d_dfTexOriginY, this.d_dfTexOriginZ });

			// layout the panel
			GridBagHelper h = new GridBagHelper(this, true);
			// The texture-origin fields are indented under their check box, between indent() and
			// unindent().
			h.addRow(Intl.intl("Default Surface Type"), this.d_surfCombo, 0);
			h.addRow(this.d_cbTexOrigin, 0);
			h.indent();
			h.addRow(textOriginXLbl, this.d_dfTexOriginX);
			h.addRow(textOriginYLbl, this.d_dfTexOriginY);
			h.addRow(textOriginZLbl, this.d_dfTexOriginZ);
			h.unindent();
			// The custom record panel takes the last row and is given the weights array shown.
			h.addRow(this.d_customPnl, new double[] { 1, 1 }, new int[] { 0, 0 });
			// Completes the helper's layout; rows added after this call are not part of it.
			h.finalizeRows();

		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************

		/**
		 * Saves data to the given <code>Misc</code>.
		 * 
		 * @param misc
		 *            the <code>Misc</code> to save to
		 */
		public void saveData(final SimParams simParams,
				final SimParams.Misc misc) {
			// the defaults are taken from a newly created SimParams
			SimParams.Misc defaultMisc;
			// Both surfaces are compared by equals, so a selection equal to the default is stored
			// as the default's own object.
			Surface defaultSurf;
			Surface selectedSurf;
			UnitPoint3D texOrigin;

			// A fresh SimParams built on the same surface manager provides the default values used
			// when something is unset or unchanged.
			defaultMisc = new SimParams(this.d_pyroMod.getSurfaceMgr())
					.getMisc();

			// Defaults come from the fresh object, not from the mediator, so leaving the combo on
			// the default stores the fresh default even if the live value was something else.
			defaultSurf = defaultMisc.getSurfDefault();
			// getSelectedItem can be null when nothing is selected; that case falls through to
			// storing the default.
			selectedSurf = (Surface) this.d_surfCombo.getSelectedItem();
			// Worked cases: a selected user surface is stored as chosen; a null selection or one
			// equal to the default stores the default surface.
			if (selectedSurf != null && !selectedSurf.equals(defaultSurf))
				misc.setSurfDefault((Surface) this.d_surfCombo
						.getSelectedItem());
			else
				misc.setSurfDefault(defaultMisc.getSurfDefault());

			// Built from the current field values even when the check box is unchecked; the check
			// below decides whether it is used.
			texOrigin = new UnitPoint3D((UnitDouble) this.d_dfTexOriginX
					.getValue(), (UnitDouble) this.d_dfTexOriginY.getValue(),
					(UnitDouble) this.d_dfTexOriginZ.getValue());

			// Stored only when checked and different from the default; a checked box with default
			// coordinates is the same as unchecked.
			if (this.d_cbTexOrigin.isSelected()
					&& !texOrigin.equals(defaultMisc.getTextureOrigin()))
				misc.setTextureOrigin(texOrigin);
			else
				misc.setTextureOrigin(defaultMisc.getTextureOrigin());

			// Saves against the SimParams passed in, so the preview clone gets the custom text
			// without touching the mediator's object.
			this.d_customPnl.save(Collections.singleton(simParams));

		}

		/**
		 * Reads data from mediator into GUI components.
		 */
		public void loadData() {
			// Load is the reverse of saveData: check boxes are ticked only for values that differ
			// from a fresh default.
			SimParams.Misc misc;
			Surface surfDefault;
			UnitPoint3D tmpTO;

			// Reads the mediator's live Misc, never the preview clone.
			misc = this.d_pyroMod.getSimParams().getMisc();

			// A null default surface in the live params falls back to the mediator's default
			// surface for display.
			surfDefault = misc.getSurfDefault();
			// setSelectedItem on a surface not among the filtered items leaves the displayed
			// selection up to the combo box.
			if (surfDefault != null)
				this.d_surfCombo.setSelectedItem(surfDefault);
			else
				this.d_surfCombo.setSelectedItem(this.d_pyroMod
						.getDefaultSurface());

			// Fields are filled only when the origin differs from the default. Otherwise the X, Y
			// and Z fields keep the values set at construction and the box is cleared.
			tmpTO = misc.getTextureOrigin();
			// A fresh SimParams provides the default origin here, the same reference saveData
			// uses, so load and save agree on what counts as unchanged.
			if (tmpTO != null
					&& !tmpTO.equals(new SimParams(this.d_pyroMod
							.getSurfaceMgr()).getMisc().getTextureOrigin())) {
				this.d_cbTexOrigin.setSelected(true);
				this.d_dfTexOriginX.setValue(tmpTO.xu());
				this.d_dfTexOriginY.setValue(tmpTO.yu());
				this.d_dfTexOriginZ.setValue(tmpTO.zu());
			} else
				this.d_cbTexOrigin.setSelected(false);

			// Loads from the mediator's SimParams, whereas saveData writes to the object passed
			// in; this keeps preview refreshes off the live object.
			this.d_customPnl.load(Collections.singleton(this.d_pyroMod
					.getSimParams()));
		}

		/**
		 * Returns the outer dialog's d_miscPanel field, which holds this same MiscPanel object.
		 * The dialog constructor assigns that field before adding the tab, so the value is set
		 * when this is called.
		 */
		public guiPanel getPanel() {
			return SimulationPropertiesDlg.this.d_miscPanel;
		}

		public void setDefaults() {
		}

	} // MiscPanel

	// *********************************************************************
	// OUTPUT PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Output tab.
	 * 
	 */
	private class OutputPanel extends guiPanel {
		/**
		 * Used to reach the surface manager for fresh defaults and the live FileOutput.
		 */
		private final PyroMod d_pyroMod;
		/**
		 * The panel actually shown in the tab; getPanel returns this inner panel, and
		 * buildOutputPanel lays every control out on it.
		 */
		private final guiPanel d_outputPanel;
		private final guiPanel d_massPanel;
		private final guiPanel d_plotPanel;
		private final guiLabel d_timeLabel1, d_timeLabel2;
		/**
		 * Created without initial values; loadData fills them from the live FileOutput even when
		 * their check boxes stay cleared.
		 */
		private final ValueField<UnitDouble> d_dfMassFiles, d_dfBoundaryFile,
				d_dfDeviceFiles, d_dfHeatReleaseRateFiles, d_dfIsofFiles,
				d_dfParticleFiles, d_dfSliceFiles, d_dfProfileDumpInterval,
				d_dfRestartFile;
		/**
		 * Most boxes pair with one interval field; d_cbSpeciesMassFile gates d_cbMassFiles, and
		 * the smoke, diagnostics and column boxes map straight to boolean settings.
		 */
		private final guiCheckBox d_cbBoundaryFile, d_cbDeviceFiles,
				d_cbHeatReleaseRateFiles, d_cbIsofFiles, d_cbParticleFiles,
				d_cbSliceFiles, d_cbMassFiles, d_cbRestartFile,
				d_cbSmokeView, d_cbSuppressDiagnostics, d_cbColDumpLimit,
				d_cbNumFrames, d_cbSpeciesMassFile, d_cbProfileDumpInterval;
		/**
		 * Seeded at construction from the live FileOutput and limited to NUM_FRAMES_RANGE.
		 */
		private final guiIntField d_ifNumFrames;
		/**
		 * The first entry is a localized "Soot Mass Fraction (Default)" label, and the remaining
		 * entries pass SimParams.FileOutput.getSmokeQuantityFilter().
		 */
		private final QuantityComboBox d_smokeQuantity;
		private final TitleSeparator d_fileWriteInterval;

		private final UnitSystem d_system;
		private final Unit d_timeUnit;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>OutputPanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public OutputPanel(final PyroMod mediator) {
			// Same mediator as the dialog's; it supplies the live FileOutput and the surface
			// manager for fresh defaults.
			this.d_pyroMod = mediator;
			// The application's unit system, read once here; the time unit below comes from it.
			this.d_system = ((EltaBex) Application.getApp()).getUnitSystem();

			// create panels
			this.d_outputPanel = new guiPanel();
			this.d_massPanel = new guiPanel();
			this.d_plotPanel = new guiPanel();

			// The time unit is fixed at construction, so the labels built from it keep the unit
			// current when the panel was created.
			this.d_timeUnit = this.d_system.getTimeUnit();
			this.d_timeLabel1 = new guiLabel(this.d_timeUnit + "");
			this.d_timeLabel2 = new guiLabel(this.d_timeUnit + "");

			// create components
			this.d_cbSmokeView = new guiCheckBox(Intl.intl("Enable"
					+ " 3D Smoke Visualization"));
			// Like the other plain check boxes here, this maps directly to a boolean in saveData
			// and loadData, with no linked field.
			this.d_cbColDumpLimit = new guiCheckBox(Intl.intl("Limit"
					+ " Text Output to 255 Columns"));
			this.d_cbSuppressDiagnostics = new guiCheckBox(Intl.intl("Suppress"
					+ " Diagnostics"));

			this.d_cbNumFrames = new guiCheckBox(Intl.intl("Number"
					+ " of Output Data Frames") + ":");
			this.d_cbSpeciesMassFile = new guiCheckBox(Intl.intl("Write"
					+ " Gas Species Mass File"));
			this.d_fileWriteInterval = new TitleSeparator(Intl.intl("Output"
					+ " File Write Intervals"));

			// create write interval checkBoxes
			this.d_cbBoundaryFile = new guiCheckBox(Intl.intl("Boundary") + ":");
			this.d_cbDeviceFiles = new guiCheckBox(Intl.intl("Device") + ":");
			this.d_cbHeatReleaseRateFiles = new guiCheckBox(Intl
					.intl("Heat Release Rate")
					+ ":");
			this.d_cbIsofFiles = new guiCheckBox(Intl.intl("Isosurface") + ":");
			this.d_cbParticleFiles = new guiCheckBox(Intl.intl("Particles")
					+ ":");
			this.d_cbProfileDumpInterval = new guiCheckBox(Intl.intl("Profile")
					+ ":");
			this.d_cbRestartFile = new guiCheckBox(Intl.intl("Restart") + ":");
			this.d_cbSliceFiles = new guiCheckBox(Intl.intl("Slice") + ":");
			this.d_cbMassFiles = new guiCheckBox(Intl.intl("Specify"
					+ " Write Interval") + ":");

			// create data input fields
			final SimParams.FileOutput tmpFO = this.d_pyroMod.getSimParams()
					.getFileOutput();
			// Constrained to SimParams.FileOutput.NUM_FRAMES_RANGE; saveData reads it only when
			// d_cbNumFrames is ticked.
			this.d_ifNumFrames = new guiIntField(tmpFO.getNumOutputFrames(),
					SimParams.FileOutput.NUM_FRAMES_RANGE);

			// Every write-interval field uses the same unit source and the TIME_RANGE_FILE_OUT
			// range, so all intervals share one unit and one allowed range.
			this.d_dfBoundaryFile = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			this.d_dfDeviceFiles = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			this.d_dfHeatReleaseRateFiles = ValueFields.udFld(
					UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			this.d_dfIsofFiles = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			this.d_dfParticleFiles = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			this.d_dfProfileDumpInterval = ValueFields.udFld(UnitSystem
					.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			this.d_dfRestartFile = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			this.d_dfSliceFiles = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			this.d_dfMassFiles = ValueFields.udFld(UnitSystem
					.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			// add listeners
			this.d_cbSpeciesMassFile.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					// Worked cases: species unticked disables both controls; species ticked and
					// mass unticked enables the box but not the field; both ticked enables both.
					OutputPanel.this.d_cbMassFiles
							.setEnabled(OutputPanel.this.d_cbSpeciesMassFile
									.isSelected());
					// Uses both boxes so that unticking species disables the field even if the
					// mass-interval box stays ticked.
					OutputPanel.this.d_dfMassFiles
							.setEnabled(OutputPanel.this.d_cbMassFiles
									.isSelected()
									&& OutputPanel.this.d_cbSpeciesMassFile
											.isSelected());
				}
			});

			// Clicking the frames box moves focus into the frame-count field; enabling is done by
			// the LinkStatus links in buildOutputPanel.
			this.d_cbNumFrames.addActionListener(new CheckedListener(
					this.d_ifNumFrames));
			this.d_cbMassFiles.addActionListener(new ValueFieldCheckedListener(
					this.d_dfMassFiles));
			this.d_cbBoundaryFile
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfBoundaryFile));
			this.d_cbDeviceFiles
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfDeviceFiles));
			this.d_cbHeatReleaseRateFiles
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfHeatReleaseRateFiles));
			this.d_cbIsofFiles
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfIsofFiles));
			this.d_cbParticleFiles
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfParticleFiles));
			this.d_cbProfileDumpInterval
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfProfileDumpInterval));
			this.d_cbRestartFile
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfRestartFile));
			this.d_cbSliceFiles
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfSliceFiles));

			// create quantity combo box
			this.d_smokeQuantity = new QuantityComboBox(Intl.intl("Soot "
					+ "Mass Fraction") + " (" + Intl.intl("Default") + ")",
					SimParams.FileOutput.getSmokeQuantityFilter());
			// Applied before layout, with the quantity filter fixed at construction.
			this.d_smokeQuantity.setObjectMsrsExpanded(true);

			// layout
			buildOutputPanel();
		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************
		/**
		 * Saves data to the given <code>FileOutput</code>.
		 * 
		 * @param output
		 *            the <code>FileOutput</code> to save to
		 */
		private void saveData(final SimParams.FileOutput output) {
			// the defaults are taken from a newly created SimParams
			final SimParams.FileOutput defaultFileOutput = (new SimParams(this.d_pyroMod
					.getSurfaceMgr())).getFileOutput();

			// set the selected smoke quantity
			output
					.setSmokeQuantity((IQuantity) this.d_smokeQuantity
							.getSelectedItem());

			// set output file intervals
			if (this.d_cbBoundaryFile.isSelected())
				output.setDtBoundaryFile(this.d_dfBoundaryFile.getValue());
			else
				output.setDtBoundaryFile(defaultFileOutput.getDtBoundaryFile());

			// Each interval follows one rule: a ticked box stores the field's value, and an
			// unticked box stores the fresh default. The restart interval stores null instead, and
			// the mass interval needs both the species and mass boxes ticked.
			if (this.d_cbDeviceFiles.isSelected())
				output.setDtDeviceFiles(this.d_dfDeviceFiles.getValue());
			else
				output.setDtDeviceFiles(defaultFileOutput.getDtDeviceFiles());

			// Same ticked-or-default rule for the heat release rate interval.
			if (this.d_cbHeatReleaseRateFiles.isSelected())
				output.setDtHeatReleaseRateFiles(this.d_dfHeatReleaseRateFiles
						.getValue());
			else
				output
						.setDtHeatReleaseRateFiles(defaultFileOutput
								.getDtHeatReleaseRateFiles());

			// Same rule for the isosurface interval.
			if (this.d_cbIsofFiles.isSelected())
				output.setDtIsofFiles(this.d_dfIsofFiles.getValue());
			else
				output.setDtIsofFiles(defaultFileOutput.getDtIsofFiles());

			// Same rule for the particle interval.
			if (this.d_cbParticleFiles.isSelected())
				output.setDtParticleFiles(this.d_dfParticleFiles.getValue());
			else
				output.setDtParticleFiles(defaultFileOutput
						.getDtParticleFiles());

			// Same rule for the slice interval.
			if (this.d_cbSliceFiles.isSelected())
				output.setDtSliceFiles(this.d_dfSliceFiles.getValue());
			else
				output.setDtSliceFiles(defaultFileOutput.getDtSliceFiles());

			// Same rule for the profile dump interval.
			if (this.d_cbProfileDumpInterval.isSelected())
				output.setDtProfileDumpInterval(this.d_dfProfileDumpInterval
						.getValue());
			else
				output.setDtProfileDumpInterval(defaultFileOutput
						.getDtProfileDumpInterval());

			// Unlike the other intervals, an unticked restart box stores null, not a default.
			// loadData matches this by ticking the box for any non-null restart interval.
			if (this.d_cbRestartFile.isSelected())
				output.setDtRestartFile(this.d_dfRestartFile.getValue());
			else
				output.setDtRestartFile(null);

			// set smoke visualization flag
			output.setVisualize3dSmoke(this.d_cbSmokeView.isSelected());

			// set suppress output diagnostics
			output
					.setSuppressDiagnostics(this.d_cbSuppressDiagnostics
							.isSelected());

			// set limit csv column
			output.setLimitCSVColumns(this.d_cbColDumpLimit.isSelected());

			// set number of output frames
			if (this.d_cbNumFrames.isSelected())
				output.setNumOutputFrames(((Integer) this.d_ifNumFrames
						.getValue()).intValue());
			else
				output.setNumOutputFrames(defaultFileOutput
						.getNumOutputFrames());

			// set write species mass
			output.setWriteSpeciesMassFile(this.d_cbSpeciesMassFile
					.isSelected());

			// set write species mass interval
			if (this.d_cbSpeciesMassFile.isSelected()
					&& this.d_cbMassFiles.isSelected())
				output.setDtMassFiles(this.d_dfMassFiles.getValue());
			else
				output.setDtMassFiles(defaultFileOutput.getDtMassFiles());
		} // end of saveData()

		/**
		 * Reads data from mediator into GUI components.
		 */
		private void loadData() {
			// create default fileOutput
			final SimParams.FileOutput defaultFileOutput = (new SimParams(
					this.d_pyroMod.getSurfaceMgr())).getFileOutput();
			// The live FileOutput is what the controls show; defaultFileOutput only decides which
			// boxes start ticked.
			final SimParams.FileOutput tmpOutput = this.d_pyroMod
					.getSimParams().getFileOutput();
			// Reused for each interval in turn; each block overwrites it before reading.
			UnitDouble tmpFileInterval = null;
			// Holds the stored frame count, which is compared with the fresh default to decide the
			// frames box.
			int tmpNumFrames;

			// Smoke View
			this.d_cbSmokeView.setSelected(tmpOutput.isVisualize3dSmoke());

			// Smoke Quantity
			this.d_smokeQuantity.setSelectedItem(tmpOutput.getSmokeQuantity());

			// suppress output diagnostics CB
			this.d_cbSuppressDiagnostics.setSelected(tmpOutput
					.isSuppressDiagnostics());

			// limit CSV columns CB
			this.d_cbColDumpLimit.setSelected(tmpOutput.isLimitCSVColumns());

			// number of output frames CB
			tmpNumFrames = tmpOutput.getNumOutputFrames();
			// Worked case: when the stored count equals the default, the box is cleared and the
			// field keeps its constructor value; when it differs, the box is ticked and the field
			// shows the stored count.
			if (tmpNumFrames != defaultFileOutput.getNumOutputFrames()) {
				// Ticked before the value is set; the check box and field are set independently.
				this.d_cbNumFrames.setSelected(true);
				this.d_ifNumFrames.setValue(tmpNumFrames);
			} else
				this.d_cbNumFrames.setSelected(false);

			// species mass file CB
			this.d_cbSpeciesMassFile.setSelected(tmpOutput
					.isWriteSpeciesMassFile());

			// mass write interval CB
			this.d_cbMassFiles.setEnabled(this.d_cbSpeciesMassFile
					.isSelected());
			// setSelected fires an item event only when the state changes, so the species listener
			// may not run during load, and the enabling rule is applied directly here.
			this.d_dfMassFiles.setEnabled(this.d_cbMassFiles.isSelected()
					&& this.d_cbSpeciesMassFile.isSelected());

			// boundary file interval CB
			tmpFileInterval = tmpOutput.getDtBoundaryFile();
			// The field shows the stored interval even when the box ends up unticked, so ticking
			// it later starts from the saved value.
			this.d_dfBoundaryFile.setValue(tmpFileInterval);
			// Worked cases: a null interval or one equal to the default clears the box; any other
			// value ticks it. The same pattern repeats for the blocks below.
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtBoundaryFile()))
				this.d_cbBoundaryFile.setSelected(false);
			else
				this.d_cbBoundaryFile.setSelected(true);

			// device file interval CB
			tmpFileInterval = tmpOutput.getDtDeviceFiles();
			// Device interval, same show-then-compare pattern.
			this.d_dfDeviceFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtDeviceFiles()))
				this.d_cbDeviceFiles.setSelected(false);
			else
				this.d_cbDeviceFiles.setSelected(true);

			// heat release rate file interval CB
			tmpFileInterval = tmpOutput.getDtHeatReleaseRateFiles();
			this.d_dfHeatReleaseRateFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtHeatReleaseRateFiles()))
				this.d_cbHeatReleaseRateFiles.setSelected(false);
			else
				this.d_cbHeatReleaseRateFiles.setSelected(true);

			// isofile file interval CB
			tmpFileInterval = tmpOutput.getDtIsofFiles();
			this.d_dfIsofFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtIsofFiles()))
				this.d_cbIsofFiles.setSelected(false);
			else
				this.d_cbIsofFiles.setSelected(true);

			// mass file interval CB
			tmpFileInterval = tmpOutput.getDtMassFiles();
			// Mass interval, same pattern. Its enabled state comes from the species and mass
			// boxes, as set above.
			this.d_dfMassFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtMassFiles()))
				this.d_cbMassFiles.setSelected(false);
			else
				this.d_cbMassFiles.setSelected(true);

			// particle file interval CB
			tmpFileInterval = tmpOutput.getDtParticleFiles();
			this.d_dfParticleFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtParticleFiles()))
				this.d_cbParticleFiles.setSelected(false);
			else
				this.d_cbParticleFiles.setSelected(true);

			// profile dump file interval CB
			tmpFileInterval = tmpOutput.getDtProfileDumpInterval();
			this.d_dfProfileDumpInterval.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtProfileDumpInterval()))
				this.d_cbProfileDumpInterval.setSelected(false);
			else
				this.d_cbProfileDumpInterval.setSelected(true);

			// restart file interval CB
			tmpFileInterval = tmpOutput.getDtRestartFile();
			// The restart interval has no default to compare with, which matches saveData storing
			// null for an unticked box.
			this.d_dfRestartFile.setValue(tmpFileInterval);
			// Worked cases: null clears the box; any non-null interval, even a small one, ticks
			// it.
			if (tmpFileInterval == null)
				this.d_cbRestartFile.setSelected(false);
			else
				this.d_cbRestartFile.setSelected(true);

			// slice file interval CB
			tmpFileInterval = tmpOutput.getDtSliceFiles();
			// Slice interval, compared against the default like the others.
			this.d_dfSliceFiles.setValue(tmpFileInterval);
			if (tmpFileInterval == null
					|| tmpFileInterval.equals(defaultFileOutput
							.getDtSliceFiles()))
				this.d_cbSliceFiles.setSelected(false);
			else
				this.d_cbSliceFiles.setSelected(true);
		} // end of loadData()

		/**
		 * Rows advance through curRow, and each check box shares its row with its field in the
		 * next column.
		 */
		private void buildOutputPanel() {
			// The layout is set on the inner panel, which is the one getPanel returns for the tab.
			this.d_outputPanel.setLayout(new GridBagLayout());
			// Incremented after each full row; a label or check box placed at curRow without ++
			// shares that row with the field added next.
			int curRow = 0;

			// layout smoke checkboxes and quantity combo box
			final guiLabel smokeQuantityLbl = new guiLabel(Intl.intl("Smoke"
					+ " Quantity" + ":"));
			// The quantity row sits below the smoke check box and spans two columns for the combo
			// box.
			GridBagUtil.add(this.d_outputPanel, this.d_cbSmokeView, 0, curRow++, 1,
					1, 12, 12, 6, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, smokeQuantityLbl, 0, curRow, 1, 1,
					0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_smokeQuantity, 1, curRow++,
					2, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbSuppressDiagnostics, 0,
					curRow++, 1, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbColDumpLimit, 0, curRow++,
					1, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbNumFrames, 0, curRow, 1,
					1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_ifNumFrames, 1, curRow++, 1,
					1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbSpeciesMassFile, 0,
					curRow++, 1, 1, 0, 12, 6, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbMassFiles, 0, curRow, 1,
					1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfMassFiles, 1, curRow++, 1,
					1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			// A titled separator across three columns starts the interval section; its rows
			// follow, one per interval.
			GridBagUtil.add(this.d_outputPanel, this.d_fileWriteInterval, 0,
					curRow++, 3, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbBoundaryFile, 0, curRow,
					1, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfBoundaryFile, 1, curRow++,
					1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbDeviceFiles, 0, curRow, 1,
					1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfDeviceFiles, 1, curRow++,
					1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbHeatReleaseRateFiles, 0,
					curRow, 1, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfHeatReleaseRateFiles, 1,
					curRow++, 1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbIsofFiles, 0, curRow, 1,
					1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfIsofFiles, 1, curRow++, 1,
					1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbParticleFiles, 0, curRow,
					1, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfParticleFiles, 1,
					curRow++, 1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbProfileDumpInterval, 0,
					curRow, 1, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfProfileDumpInterval, 1,
					curRow++, 1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbRestartFile, 0, curRow, 1,
					1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfRestartFile, 1, curRow++,
					1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_cbSliceFiles, 0, curRow, 1,
					1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_outputPanel, this.d_dfSliceFiles, 1, curRow++,
					1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);
			// Adds GridBagUtil's glue after the last row.
			GridBagUtil.addGlue(this.d_outputPanel);

			// Each interval field is enabled only while its box is ticked; these links supply the
			// enabling, and the listeners added in the constructor supply the focus moves.
			LinkStatus.link(this.d_cbNumFrames,
					new Component[] { this.d_ifNumFrames });
			LinkStatus.link(this.d_cbBoundaryFile,
					new Component[] { this.d_dfBoundaryFile });
			LinkStatus.link(this.d_cbDeviceFiles,
					new Component[] { this.d_dfDeviceFiles });
			LinkStatus.link(this.d_cbHeatReleaseRateFiles,
					new Component[] { this.d_dfHeatReleaseRateFiles });
			LinkStatus.link(this.d_cbIsofFiles,
					new Component[] { this.d_dfIsofFiles });
			LinkStatus.link(this.d_cbMassFiles,
					new Component[] { this.d_dfMassFiles });
			LinkStatus.link(this.d_cbParticleFiles,
					new Component[] { this.d_dfParticleFiles });
			LinkStatus.link(this.d_cbProfileDumpInterval,
					new Component[] { this.d_dfProfileDumpInterval });
			LinkStatus.link(this.d_cbRestartFile,
					new Component[] { this.d_dfRestartFile });
			LinkStatus.link(this.d_cbSliceFiles,
					new Component[] { this.d_dfSliceFiles });

			// Chains the species box to the mass-interval box, while the mass box is linked to its
			// field above, giving the two-level dependency also enforced by the item listener.
			LinkStatus.link(this.d_cbSpeciesMassFile,
					new Component[] { this.d_cbMassFiles });
			// The quantity label and combo are tied to the smoke box. saveData still stores the
			// selected quantity whether or not smoke visualization is on.
			LinkStatus.link(this.d_cbSmokeView, new Component[] {
					smokeQuantityLbl, this.d_smokeQuantity });
		} // buildOutputPanel()

		/**
		 * Returns the inner panel, not this object; the tab must use this result.
		 */
		private guiPanel getPanel() {
			return this.d_outputPanel;
		}
	}

	// *********************************************************************
	// RADIATION PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Radiation tab.
	 * 
	 */
	private class RadPanel {
		/**
		 * RadPanel is not itself a component; this inner panel is what the tab shows.
		 */
		private final guiPanel d_panel;
		/**
		 * The wide-band box is one of the controls tied to d_radi, so it is usable only while
		 * radiation is on.
		 */
		private final guiCheckBox d_radi, d_wideBand;
		/**
		 * Integer fields seeded from fresh defaults and limited by the RadiationTransport range
		 * constants.
		 */
		private final guiIntField d_radSolidAngs, d_radPolarAngs, d_tsInc,
				d_angInc;
		/**
		 * Plain doubles shown in the current unit system's units; ud(...) attaches a unit when
		 * saving.
		 */
		private final guiDoubleField d_srcTemp, d_absorbC;
		/**
		 * May be left empty: null is allowed, and an empty field's value is stored as-is.
		 */
		private final ValueField<UnitDouble> d_dfPathLen;
		private final UnitSystem d_uSys;
		private final PyroMod d_pyroMod;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>RadPanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public RadPanel(final PyroMod mediator) {

			// Same mediator as the dialog's; loadData reads the live RadiationTransport from it.
			this.d_pyroMod = mediator;
			// The unit system is read once and used for converting values in both directions.
			this.d_uSys = EltaBex.getApp().getUnitSystem();

			// create the components
			this.d_radi = new guiCheckBox(Intl.intl("Enable Radiation"
					+ " Transport Solver"));
			// Saved as the non-gray gas assumption flag in saveData.
			this.d_wideBand = new guiCheckBox(Intl.intl("Use Wide"
					+ " Band Model" + " (" + "slower" + ")"));
			// Seeds fields from a fresh SimParams rather than the live one; loadData then
			// overwrites them with the live values.
			final SimParams tmpSP = new SimParams(this.d_pyroMod
					.getSurfaceMgr());
			// Supplies the starting values used by the field constructors below.
			final SimParams.RadiationTransport tmpRT = tmpSP.getRadiTransport();
			// Each integer field starts at the fresh default and is limited by its
			// RadiationTransport range constant.
			this.d_tsInc = new guiIntField(tmpRT.getTimeStepInc(),
					SimParams.RadiationTransport.TIME_STEP_RANGE);
			this.d_radSolidAngs = new guiIntField(tmpRT.getNumSolidAngles(),
					SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			this.d_radPolarAngs = new guiIntField(tmpRT.getNumPolarAngles(),
					SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			this.d_angInc = new guiIntField(tmpRT.getAngleIncrement(),
					SimParams.RadiationTransport.ANGLE_INCREMENT_RANGE);
			// Both the starting value and the allowed range are converted into the unit system's
			// temperature unit, so entries are limited in the units the user sees.
			this.d_srcTemp = new guiDoubleField(tmpRT.getAssumedRadSourceTemp()
					.getValue(this.d_uSys.getTempUnit()),
					SimParams.RadiationTransport.TEMPERATURE_RANGE
							.getDoubleRange(this.d_uSys.getTempUnit()));
			// Built without a range argument, unlike the temperature field above.
			this.d_absorbC = new guiDoubleField(tmpRT
					.getConstAbsorptionCoef().getValue(
							this.d_uSys.getAbsorptionCoefficientUnit()));
			// Null is allowed here, so an empty path length is a valid entry.
			this.d_dfPathLen = ValueFields.udFld(UnitSystem.getSource(0));
			// An empty field stays valid through the dialog's validation.
			this.d_dfPathLen.setNullAllowed(true);

			final guiLabel tsLabel = new guiLabel(Intl.intl("Time"
					+ " Step Increment") + ":");
			final guiLabel angLabel = new guiLabel(Intl.intl("Angle"
					+ " Increment") + ":");
			final guiLabel solAngLabel = new guiLabel(Intl
					.intl("Number of Solid Angles")
					+ ":");
			final guiLabel polarAngLabel = new guiLabel(Intl
					.intl("Number of Polar Angles")
					+ ":");
			final guiLabel tempLabel = new guiLabel(Intl
					.intl("Assumed Radiative Source Temp.")
					+ ":");
			final guiLabel absorbLabel = new guiLabel(Intl
					.intl("Constant Absorption Coefficient")
					+ ":");
			final guiLabel pathLabel = new guiLabel(Intl.intl("Path Length")
					+ ":");

			// Every radiation control, labels included, depends on the one enable box; unticking
			// it disables the whole tab except that box.
			LinkStatus.link(this.d_radi, new Component[] { this.d_wideBand,
					this.d_tsInc, this.d_angInc, this.d_radSolidAngs,
					this.d_radPolarAngs, this.d_srcTemp, this.d_absorbC,
					this.d_dfPathLen, tsLabel, angLabel, solAngLabel,
					polarAngLabel, tempLabel, absorbLabel, pathLabel });

			// layout radiation panel
			this.d_panel = new guiPanel(new GridBagLayout());
			// Each label shares a row with its field; rad_row advances after the field is added.
			int rad_row = 0;

			// The enable and wide-band boxes span two columns at the top, above the label and
			// field rows.
			GridBagUtil.add(this.d_panel, this.d_radi, 0, rad_row++, 2, 1, 12, 12,
					6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_wideBand, 0, rad_row++, 2, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_panel, tsLabel, 0, rad_row, 1, 1, 0, 12, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_tsInc, 1, rad_row++, 1, 1, 0, 0,
					6, 12, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_panel, angLabel, 0, rad_row, 1, 1, 0, 12, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_angInc, 1, rad_row++, 1, 1, 0, 0,
					6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, solAngLabel, 0, rad_row, 1, 1, 0, 12, 6,
					12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_radSolidAngs, 1, rad_row++, 1, 1,
					0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, polarAngLabel, 0, rad_row, 1, 1, 0, 12,
					6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_radPolarAngs, 1, rad_row++, 1, 1,
					0, 0, 6, 12, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_panel, tempLabel, 0, rad_row, 1, 1, 0, 12, 6,
					12, 0, 0.0, 0.0, 17);
			GridBagUtil
					.add(this.d_panel, this.d_srcTemp, 1, rad_row++, 1, 1, 0,
							0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, absorbLabel, 0, rad_row, 1, 1, 0, 12, 6,
					12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_absorbC, 1, rad_row++, 1, 1, 0, 0,
					6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, pathLabel, 0, rad_row, 1, 1, 0, 12, 6,
					12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_panel, this.d_dfPathLen, 1, rad_row++, 1, 1, 0,
					0, 6, 12, 0, 0.0, 0.0, 17);
			// Adds GridBagUtil's glue after the last row.
			GridBagUtil.addGlue(this.d_panel);
		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************

		/**
		 * Returns the panel for the tab.
		 * 
		 * @return the panel for the tab
		 */
		public guiPanel getPanel() {
			// The tab component; built once in the constructor.
			return this.d_panel;
		}

		/**
		 * Saves the data for this tab to the given <code>RadiationTransport</code>.
		 * 
		 * @param transport
		 *            the transport to save to
		 */
		public void saveData(final SimParams.RadiationTransport transport) {
			// Written without check boxes: every radiation value is saved as shown, whether or not
			// radiation is on.
			final Unit u1 = this.d_uSys.getTempUnit();
			final Unit u2 = this.d_uSys.getKappa0Unit();

			// Radiation off still saves the other fields' values, so they come back the same on
			// the next load.
			transport.setRadiationOn(this.d_radi.isSelected());
			transport.setNonGrayGasAssumption(this.d_wideBand.isSelected());
			transport.setNumSolidAngles((Integer) this.d_radSolidAngs.getValue());
			transport.setTimeStepInc((Integer) this.d_tsInc.getValue());
			transport.setAngleIncrement((Integer) this.d_angInc.getValue());
			// Wraps the displayed number in the temperature unit; u2 is the unit loadData uses to
			// show the absorption coefficient, so the pair round-trips.
			transport.setAssumedRadSourceTemp(ud(this.d_srcTemp, u1));
			transport.setNumPolarAngles((Integer) this.d_radPolarAngs.getValue());
			transport.setConstAbsorptionCoef(ud(this.d_absorbC, u2));
			// Null when the path field is empty, since null is allowed there.
			transport.setRadCalcPathLen(this.d_dfPathLen.getValue());
		}

		/**
		 * Converts a Double field to a UnitDouble.
		 * 
		 * @param f
		 *            Double field to convert
		 * @param u
		 *            units
		 * @return a UnitDouble in the requested units
		 */
		private UnitDouble ud(final guiDoubleField f, final Unit u) {
			// Worked case: a field showing 1000.0 with unit u gives new UnitDouble(1000.0, u); no
			// conversion is done here, since the field already holds the value in u.
			return new UnitDouble((Double) f.getValue(), u);
		}

		/**
		 * Loads data from mediator to the components on this tab.
		 */
		public void loadData() {
			// Uses the same two units as saveData, so a load followed by a save stores the same
			// quantities.
			final Unit u1 = this.d_uSys.getTempUnit();
			final Unit u2 = this.d_uSys.getKappa0Unit();

			// Live values from the mediator, not the fresh defaults used at construction.
			final SimParams.RadiationTransport transport = this.d_pyroMod
					.getSimParams().getRadiTransport();

			this.d_radi.setSelected(transport.isRadiationOn());
			this.d_wideBand.setSelected(transport.isNonGrayGasAssumption());

			this.d_radSolidAngs.setValue(transport.getNumSolidAngles());
			this.d_tsInc.setValue(transport.getTimeStepInc());
			this.d_angInc.setValue(transport.getAngleIncrement());
			// Converts the stored temperature into the unit system's temperature unit before
			// display.
			this.d_srcTemp.setValue(transport.getAssumedRadSourceTemp()
					.getValue(u1));
			this.d_radPolarAngs.setValue(transport.getNumPolarAngles());
			this.d_absorbC.setValue(transport.getConstAbsorptionCoef()
					.getValue(u2));
			// May set null, giving an empty path-length field.
			this.d_dfPathLen.setValue(transport.getRadCalcPathLen());
		}
	}

	// *********************************************************************
	// SIMULATOR PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Simulator tab.
	 * 
	 */
	private class SimulatorPanel extends guiPanel {
		/**
		 * Each specify box gates one field or range group; saveData stores the fresh default when
		 * a box is unticked.
		 */
		private final guiCheckBox d_cbSmag, d_cbCFLStability, d_cbVNStability,
				d_cbSchmidt, d_cbPrandtl, d_cbInitUnmixedFraction,
				d_cbUseBaroclinicTorque;
		/**
		 * Seeded from a fresh SimParams. The CFL and Von Neumann pairs have no range and are
		 * checked against each other only in validateData.
		 */
		private final guiDoubleField d_dfSmag, d_dfCFLMin, d_dfCFLMax,
				d_dfVNMin, d_dfVNMax, d_dfSchmidt, d_dfInitUnmixedFraction,
				d_dfPrandtl;
		/**
		 * Holds exactly the two localized strings LES and DNS; the selected string also names the
		 * card to show.
		 */
		private final guiComboBox d_cbSimulations;
		private final PyroMod d_pyroMod;

		/**
		 * d_card1 holds the LES-only controls, and nothing is added to d_card2, so choosing DNS
		 * shows an empty card.
		 */
		private final guiPanel d_simPanel, d_cardPanel, d_card1, d_card2;
		private final JPanel d_cflPanel, d_vonNeumannPanel;

		/**
		 * Shared by d_cardPanel and the item listener, which switches cards by name.
		 */
		private final CardLayout d_cards;

		/**
		 * Used both as a combo item and as a card name, so the names passed to d_cardPanel.add and
		 * to d_cards.show always match.
		 */
		private final String LES;
		private final String DNS;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>SimulatorPanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public SimulatorPanel(final PyroMod mediator) {
			// Same mediator as the dialog's; loadData reads the live Calculations from it.
			this.d_pyroMod = mediator;

			// The localized text is computed once, so the combo items and card keys compare equal
			// later.
			this.LES = Intl.intl("Large Eddy (LES)");
			this.DNS = Intl.intl("Direct Numerical (DNS)");

			// Shared between the card panel and the combo listener; cards are shown by the
			// localized type string.
			this.d_cards = new CardLayout();

			this.d_card1 = new guiPanel(new GridBagLayout());
			this.d_card2 = new guiPanel();
			this.d_simPanel = new guiPanel();

			this.d_cflPanel = new JPanel(new GridBagLayout());
			this.d_vonNeumannPanel = new JPanel(new GridBagLayout());
			// The card layout is given at creation, so cards added in buildSimPanel are managed by
			// it.
			this.d_cardPanel = new guiPanel(this.d_cards);

			// create components
			this.d_cbSmag = new guiCheckBox(Intl
					.intl("Specify Smagorinsky Constant")
					+ ":");
			this.d_cbCFLStability = new guiCheckBox(Intl
					.intl("Specify CFL Region"));
			this.d_cbVNStability = new guiCheckBox(Intl
					.intl("Specify Von Neumann Region"));
			this.d_cbSchmidt = new guiCheckBox(Intl
					.intl("Specify Schmidt Number:"));
			this.d_cbPrandtl = new guiCheckBox(Intl
					.intl("Specify Prandtl Number:"));
			this.d_cbInitUnmixedFraction = new guiCheckBox(Intl
					.intl("Initial Unmixed Fraction:"));
			this.d_cbUseBaroclinicTorque = new guiCheckBox(Intl
					.intl("Include Baroclinic Torque"));

			// A fresh SimParams gives the starting field values and, in saveData and loadData, the
			// defaults to compare with.
			final SimParams.Calculations defaultCalc = (new SimParams(
					this.d_pyroMod.getSurfaceMgr())).getCalculations();

			this.d_dfSmag = new guiDoubleField(defaultCalc.getCsmag(),
					SimParams.Calculations.CSMAG_RANGE);
			// The CFL and Von Neumann pairs come from two-element arrays: index 0 is the minimum
			// and index 1 the maximum.
			this.d_dfCFLMin = new guiDoubleField(defaultCalc.getCflRange()[0]);
			this.d_dfCFLMax = new guiDoubleField(defaultCalc.getCflRange()[1]);
			this.d_dfVNMin = new guiDoubleField(defaultCalc.getVnRange()[0]);
			this.d_dfVNMax = new guiDoubleField(defaultCalc.getVnRange()[1]);
			this.d_dfSchmidt = new guiDoubleField(defaultCalc.getSchmidtNum(),
					SimParams.Calculations.SC_RANGE);
			this.d_dfPrandtl = new guiDoubleField(defaultCalc.getPrandtlNum(),
					SimParams.Calculations.PR_RANGE);
			// Starts at 1.0 and accepts 0.0 to 1.0 with both ends included, so 0.0 and 1.0 are
			// valid fractions.
			this.d_dfInitUnmixedFraction = new guiDoubleField(1.0,
					DoubleVR.between(0.0, 1.0, true, true));

			// The four range fields take the preferred width of a six-column text field, so the
			// min and max columns line up.
			JTextField tmpFld = new JTextField(6);
			this.d_dfCFLMin.setPreferredSize(tmpFld.getPreferredSize());
			this.d_dfCFLMax.setPreferredSize(tmpFld.getPreferredSize());
			this.d_dfVNMin.setPreferredSize(tmpFld.getPreferredSize());
			this.d_dfVNMax.setPreferredSize(tmpFld.getPreferredSize());

			// Items are added before the listener, so these additions do not switch cards.
			this.d_cbSimulations = new guiComboBox();
			this.d_cbSimulations.addItem(this.LES);
			this.d_cbSimulations.addItem(this.DNS);
			// Switches the card on every item event, both deselect and select, each time showing
			// the currently selected string's card.
			this.d_cbSimulations.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					// Worked case: picking the DNS string shows the empty DNS card and hides the
					// LES-only controls.
					SimulatorPanel.this.d_cards.show(
							SimulatorPanel.this.d_cardPanel,
							(String) SimulatorPanel.this.d_cbSimulations
									.getSelectedItem());
				}
			});

			// These listeners only move focus; enabling is done by the LinkStatus links in
			// buildSimPanel.
			this.d_cbSmag
					.addActionListener(new CheckedListener(this.d_dfSmag));
			// The CFL and Von Neumann boxes focus the minimum field of their pair.
			this.d_cbCFLStability
					.addActionListener(new CheckedListener(this.d_dfCFLMin));
			this.d_cbVNStability
					.addActionListener(new CheckedListener(this.d_dfVNMin));
			this.d_cbSchmidt.addActionListener(new CheckedListener(
					this.d_dfSchmidt));
			this.d_cbPrandtl
					.addActionListener(new CheckedListener(this.d_dfPrandtl));
			this.d_cbInitUnmixedFraction
					.addActionListener(new CheckedListener(
							this.d_dfInitUnmixedFraction));
			
			// layout the panels
			buildSimPanel();

		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************
		/**
		 * Layout simulator panel.
		 */
		private void buildSimPanel() {
			// simRow tracks rows on the main panel, and cardsRow tracks rows inside the small min
			// and max panels.
			this.d_simPanel.setLayout(new GridBagLayout());

			// Advanced by one for single rows and by two where a min and max panel spans two rows.
			int simRow = 0;
			int cardsRow = 0;

			GridBagUtil.add(this.d_simPanel, this.d_cbSmag, 0, simRow, 2, 1, 12,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_simPanel, this.d_dfSmag, 2, simRow++, 1, 1, 12,
					0, 6, 12, 0, 0.0, 0.0, 17);

			// The CFL box sits in column 0, and its min and max panel spans two rows to its right.
			GridBagUtil.add(this.d_simPanel, this.d_cbCFLStability, 0, simRow, 1,
					1, 0, 12, 12, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_cflPanel, new guiLabel(Intl.intl("Min") + ":"),
					0, cardsRow, 1, 1, 3, 6, 3, 6, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_cflPanel, this.d_dfCFLMin, 1, cardsRow++, 1, 1,
					3, 6, 3, 6, 0, 0.0, 0.0, 10);
			GridBagUtil.add(this.d_cflPanel, new guiLabel(Intl.intl("Max") + ":"),
					0, cardsRow, 1, 1, 3, 6, 3, 6, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_cflPanel, this.d_dfCFLMax, 1, cardsRow, 1, 1, 3,
					6, 3, 6, 0, 0.0, 0.0, 10);
			// Spans two rows, which is why simRow advances by two afterwards instead of by one.
			GridBagUtil.add(this.d_simPanel, this.d_cflPanel, 1, simRow, 2, 2, 0,
					-1, 12, 6, 0, 0.0, 0.0, 18);
			// Reset so the Von Neumann panel's own grid starts at row 0.
			cardsRow = 0;
			// Skips both rows covered by the CFL panel.
			simRow += 2;

			GridBagUtil.add(this.d_simPanel, this.d_cbVNStability, 0, simRow, 1, 1,
					0, 12, 12, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_vonNeumannPanel, new guiLabel(Intl
					.intl("Min")
					+ ":"), 0, cardsRow, 1, 1, 3, 6, 3, 6, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_vonNeumannPanel, this.d_dfVNMin, 1, cardsRow++,
					1, 1, 3, 6, 3, 6, 0, 0.0, 0.0, 10);
			GridBagUtil.add(this.d_vonNeumannPanel, new guiLabel(Intl
					.intl("Max")
					+ ":"), 0, cardsRow, 1, 1, 3, 6, 3, 6, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_vonNeumannPanel, this.d_dfVNMax, 1, cardsRow, 1,
					1, 3, 6, 3, 6, 0, 0.0, 0.0, 10);
			GridBagUtil.add(this.d_simPanel, this.d_vonNeumannPanel, 1, simRow, 2,
					2, 0, -1, 12, 6, 0, 0.0, 0.0, 18);
			simRow += 2;

			// The type selector sits below the two range groups, followed by a separator across
			// three columns.
			GridBagUtil.add(this.d_simPanel, new guiLabel(Intl
					.intl("Simulation Type")
					+ ":"), 0, simRow, 1, 1, 6, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_simPanel, this.d_cbSimulations, 1, simRow++, 2,
					1, 6, 0, 6, 12, 0, 0.0, 0.0, 13);
			// Spans all three columns to divide the shared settings from the card area.
			GridBagUtil.add(this.d_simPanel, new JSeparator(JSeparator.HORIZONTAL),
					0, simRow++, 3, 1, 0, 12, 6, 12, 2, 0.0, 0.0, 10);

			// LES card
			GridBagUtil.add(this.d_card1, this.d_cbUseBaroclinicTorque, 0,
					simRow++, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			// The LES card's rows reuse the running simRow counter. GridBagLayout gives empty rows
			// no height, so the offset only sets the order inside the card.
			GridBagUtil.add(this.d_card1, this.d_cbSchmidt, 0, simRow, 2, 1, 0,
					30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_card1, this.d_dfSchmidt, 2, simRow++, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_card1, this.d_cbPrandtl, 0, simRow, 2, 1, 0,
					30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_card1, this.d_dfPrandtl, 2, simRow++, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 13);
			GridBagUtil.add(this.d_card1, this.d_cbInitUnmixedFraction, 0,
					simRow, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_card1, this.d_dfInitUnmixedFraction, 2,
					simRow++, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 13);

			// The card names must equal the combo's item strings, because the listener shows a
			// card by the selected item's text.
			this.d_cardPanel.add(this.d_card1, this.LES);
			this.d_cardPanel.add(this.d_card2, this.DNS);

			// The card panel goes below the separator at the current simRow; only the selected
			// card is visible.
			GridBagUtil.add(this.d_simPanel, this.d_cardPanel, 0, simRow, 3, 3, 0,
					0, 0, 0, 0, 0.0, 0.0, 18);

			GridBagUtil.addGlue(this.d_simPanel);

			// Each field or range panel is enabled only while its specify box is ticked.
			LinkStatus.link(this.d_cbSmag, new Component[] { this.d_dfSmag });
			LinkStatus.link(this.d_cbSchmidt,
					new Component[] { this.d_dfSchmidt });
			LinkStatus.link(this.d_cbPrandtl,
					new Component[] { this.d_dfPrandtl });
			LinkStatus.link(this.d_cbInitUnmixedFraction,
					new Component[] { this.d_dfInitUnmixedFraction });
			// Linking a whole range panel enables its labels and both fields together.
			LinkStatus.link(this.d_cbCFLStability,
					new Component[] { this.d_cflPanel });
			LinkStatus.link(this.d_cbVNStability,
					new Component[] { this.d_vonNeumannPanel });

		} // end of buildSimPanel()

		/**
		 * Saves data to the given <code>Calculations</code>.
		 * 
		 * @param params
		 *            the <code>Calculations</code> to save to
		 */
		public void saveData(final SimParams.Calculations params) {
			// A fresh SimParams provides the defaults used for every unticked box.
			final SimParams.Calculations defaultCalcs = (new SimParams(
					this.d_pyroMod.getSurfaceMgr()).getCalculations());
			// Worked case: an unticked Smagorinsky box stores the default constant, whatever the
			// field shows.
			if (this.d_cbSmag.isSelected())
				params.setCsmag(((Double) this.d_dfSmag.getValue())
						.doubleValue());
			else
				params.setCsmag(defaultCalcs.getCsmag());

			// The pair is stored together: ticking stores both fields, and unticking restores both
			// default bounds.
			if (this.d_cbCFLStability.isSelected())
				params.setCflRange(
						((Double) this.d_dfCFLMin.getValue()).doubleValue(),
						((Double) this.d_dfCFLMax.getValue()).doubleValue());
			else
				params.setCflRange(defaultCalcs.getCflRange()[0],
						defaultCalcs.getCflRange()[1]);

			if (this.d_cbVNStability.isSelected())
				params.setVnRange(
						((Double) this.d_dfVNMin.getValue()).doubleValue(),
						((Double) this.d_dfVNMax.getValue()).doubleValue());
			else
				params.setVnRange(defaultCalcs.getVnRange()[0],
						defaultCalcs.getVnRange()[1]);

			// These three settings add the check box's isVisible flag to the selection test before
			// using the field; otherwise the default is stored.
			if (this.d_cbSchmidt.isVisible() && this.d_cbSchmidt.isSelected())
				params.setSchmidtNum(((Double) this.d_dfSchmidt.getValue())
						.doubleValue());
			else
				params.setSchmidtNum(defaultCalcs.getSchmidtNum());

			if (this.d_cbPrandtl.isVisible() && this.d_cbPrandtl.isSelected())
				params.setPrandtlNum(((Double) this.d_dfPrandtl.getValue())
						.doubleValue());
			else
				params.setPrandtlNum(defaultCalcs.getPrandtlNum());

			// Same visible-and-ticked rule for the initial unmixed fraction.
			if (this.d_cbInitUnmixedFraction.isVisible()
					&& this.d_cbInitUnmixedFraction.isSelected())
				params.setInitUnmixedFraction(((Double) this.d_dfInitUnmixedFraction
						.getValue()).doubleValue());
			else
				params.setInitUnmixedFraction(defaultCalcs
						.getInitUnmixedFraction());

			// Compares the selected string with the DNS label, so selecting LES stores false.
			params.setCalcDNS(this.d_cbSimulations.getSelectedItem().equals(
					this.DNS));
			// Saved from the check box whatever the simulation type.
			params.setCorrectBaroclinicTorque(this.d_cbUseBaroclinicTorque
					.isSelected());
		}

		/**
		 * Reads data from mediator into GUI components.
		 */
		public void loadData() {
			// Defaults from a fresh SimParams decide which specify boxes start ticked.
			SimParams.Calculations defaultCalcs = (new SimParams(
					this.d_pyroMod.getSurfaceMgr()).getCalculations());
			SimParams.Calculations calcs = this.d_pyroMod.getSimParams()
					.getCalculations();

			// Sets the combo first, which switches the card through the item listener when the
			// selection changes.
			if (calcs.calcDNS()) /* check if DNS */
				this.d_cbSimulations.setSelectedItem(this.DNS);
			else
				this.d_cbSimulations.setSelectedItem(this.LES);

			// Reused for each scalar setting in turn.
			double val = calcs.getCsmag();
			// An exact double comparison: a value equal to the default clears the box and leaves
			// the field at its seeded default; any other value ticks it and shows the value.
			if (val != defaultCalcs.getCsmag()) {
				this.d_cbSmag.setSelected(true);
				this.d_dfSmag.setValue(val);
			} else
				this.d_cbSmag.setSelected(false);

			// getCflRange returns a two-element array: index 0 is the minimum and index 1 the
			// maximum.
			double[] range = calcs.getCflRange();
			// The box is ticked if either bound differs from its default, and both fields are then
			// filled.
			if (range[0] != defaultCalcs.getCflRange()[0]
					|| range[1] != defaultCalcs.getCflRange()[1]) {
				this.d_cbCFLStability.setSelected(true);
				this.d_dfCFLMin.setValue(range[0]);
				this.d_dfCFLMax.setValue(range[1]);
			} else
				this.d_cbCFLStability.setSelected(false);

			range = calcs.getVnRange();
			if (range[0] != defaultCalcs.getVnRange()[0]
					|| range[1] != defaultCalcs.getVnRange()[1]) {
				this.d_cbVNStability.setSelected(true);
				this.d_dfVNMin.setValue(range[0]);
				this.d_dfVNMax.setValue(range[1]);
			} else
				this.d_cbVNStability.setSelected(false);

			// A plain flag with no default comparison.
			this.d_cbUseBaroclinicTorque.setSelected(calcs
					.isCorrectBaroclinicTorque());

			// Same exact-comparison rule for the Prandtl number.
			val = calcs.getPrandtlNum();
			if (val != defaultCalcs.getPrandtlNum()) {
				this.d_cbPrandtl.setSelected(true);
				this.d_dfPrandtl.setValue(val);
			} else
				this.d_cbPrandtl.setSelected(false);

			val = calcs.getInitUnmixedFraction();
			if (val != defaultCalcs.getInitUnmixedFraction()) {
				this.d_cbInitUnmixedFraction.setSelected(true);
				this.d_dfInitUnmixedFraction.setValue(val);
			} else
				this.d_cbInitUnmixedFraction.setSelected(false);

			val = calcs.getSchmidtNum();
			if (val != defaultCalcs.getSchmidtNum()) {
				this.d_cbSchmidt.setSelected(true);
				this.d_dfSchmidt.setValue(val);
			} else
				this.d_cbSchmidt.setSelected(false);
		}

		// overrides
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean validateData(final boolean showMsg,
				final boolean requestFocus) {
			// Runs whether or not the CFL box is ticked and only when both fields are filled.
			// Worked case: min 0.9 and max 0.8 fail; min 0.8 and max 0.8 pass.
			if (!this.d_dfCFLMax.isEmpty()
					&& !this.d_dfCFLMin.isEmpty()
					&& ((Double) this.d_dfCFLMin.getValue()).doubleValue() > ((Double) this.d_dfCFLMax
							.getValue()).doubleValue())
				return SimulationPropertiesDlg.this.invalidateFld(showMsg,
						requestFocus, this.d_dfCFLMin, Intl
								.intl("Min must be less than or"
										+ " equal to Max")
								+ ".");
			// Same rule for the Von Neumann bounds, checked only if the CFL pair passed.
			if (!this.d_dfVNMax.isEmpty()
					&& !this.d_dfVNMin.isEmpty()
					&& ((Double) this.d_dfVNMin.getValue()).doubleValue() > ((Double) this.d_dfVNMax
							.getValue()).doubleValue())
				return SimulationPropertiesDlg.this.invalidateFld(showMsg,
						requestFocus, this.d_dfVNMin, Intl
								.intl("Min must be less than or"
										+ " equal to Max")
								+ ".");

			// Only the two min-over-max cases can fail here; the other fields are checked through
			// their own ranges.
			return true;
		}

		/**
		 * Returns the inner panel on which buildSimPanel placed the controls.
		 */
		public guiPanel getPanel() {
			return this.d_simPanel;
		}

	}

	// *********************************************************************
	// PARTICLE PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Particles tab.
	 * 
	 */
	private class ParticlePanel extends guiPanel {
		/**
		 * Porous floor and underside droplets map straight to flags, and the max-particles box
		 * gates its field.
		 */
		private final guiCheckBox d_cbPorousFloor, d_cbMaxPartPerMesh,
				d_cbAllowUndersideDroplets;
		/**
		 * Seeded from a fresh default and limited by SimParams.Particles.MAX_PARTICLES_PER_MESH.
		 */
		private final guiIntField d_ifMaxPartPerMesh;
		private final PyroMod d_pyroMod;

		private final guiPanel d_partPanel;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>ParticlePanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public ParticlePanel(final PyroMod mediator) {
			// Same mediator as the dialog's; used for the surface manager and the live Particles.
			this.d_pyroMod = mediator;
			// The tab shows this inner panel; getPanel returns it.
			this.d_partPanel = new guiPanel();

			// Only this box has a field, so it alone gets a focus listener and a link.
			this.d_cbMaxPartPerMesh = new guiCheckBox(Intl
					.intl("Max Particles per Mesh")
					+ ":");
			this.d_cbPorousFloor = new guiCheckBox(Intl
					.intl("Droplets Disappear at Floor"));
			this.d_cbAllowUndersideDroplets = new guiCheckBox(Intl
					.intl("Allow Underside Droplets"));

			// create data entry components
			this.d_ifMaxPartPerMesh = new guiIntField((new SimParams(
					this.d_pyroMod.getSurfaceMgr())).getParticles()
					.getMaxParticlesPerMesh(),
					SimParams.Particles.MAX_PARTICLES_PER_MESH);

			// Ticking moves focus to the count field; the link in buildParticlePanel enables it.
			this.d_cbMaxPartPerMesh.addActionListener(new CheckedListener(
					this.d_ifMaxPartPerMesh));

			// layout the panel
			buildParticlePanel();

		}

		/**
		 * Three rows: two plain flags, then the max-particles box with its field.
		 */
		private void buildParticlePanel() {
			this.d_partPanel.setLayout(new GridBagLayout());

			int curRow = 0;
			GridBagUtil.add(this.d_partPanel, this.d_cbPorousFloor, 0, curRow++, 1,
					1, 12, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_partPanel, this.d_cbAllowUndersideDroplets, 0,
					curRow++, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_partPanel, this.d_cbMaxPartPerMesh, 0, curRow, 1,
					1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
			// The count field shares the third row with its box.
			GridBagUtil.add(this.d_partPanel, this.d_ifMaxPartPerMesh, 1,
					curRow++, 1, 1, 0, 0, 6, 3, 0, 0.0, 0.0, 18);
			GridBagUtil.addGlue(this.d_partPanel);

			// The count field is enabled only while the box is ticked.
			LinkStatus.link(this.d_cbMaxPartPerMesh,
					new Component[] { this.d_ifMaxPartPerMesh });

		}

		/**
		 * Returns the inner panel that buildParticlePanel laid out.
		 */
		public guiPanel getPanel() {
			return this.d_partPanel;
		}

		/**
		 * The two flags are always saved as shown; only the particle count has a default case.
		 */
		public void saveData(SimParams.Particles particles) {
			// The method name setPourousFloor is used as it stands.
			particles.setPourousFloor(this.d_cbPorousFloor.isSelected());
			particles.setAllowUndersideDroplets(this.d_cbAllowUndersideDroplets
					.isSelected());
			// Worked case: unticked stores the fresh default count even if the field holds another
			// number.
			if (this.d_cbMaxPartPerMesh.isSelected())
				particles.setMaxParticlesPerMesh(((Integer) this.d_ifMaxPartPerMesh
						.getValue()).intValue());
			else
				particles.setMaxParticlesPerMesh((new SimParams(
						this.d_pyroMod.getSurfaceMgr())).getParticles()
						.getMaxParticlesPerMesh());

		}

		/**
		 * Restores the flags directly, and ticks the count box only for a non-default value.
		 */
		public void loadData() {
			SimParams.Particles particles = this.d_pyroMod.getSimParams().getParticles();
			this.d_cbPorousFloor.setSelected(particles.isPourousFloor());
			this.d_cbAllowUndersideDroplets.setSelected(particles
					.getAllowUndersideDroplets());

			// The stored count is compared with a freshly built default.
			int val = particles.getMaxParticlesPerMesh();
			// Equal to the default clears the box and leaves the field at its construction value.
			if (val != (new SimParams(this.d_pyroMod.getSurfaceMgr()))
					.getParticles().getMaxParticlesPerMesh()) {
				this.d_cbMaxPartPerMesh.setSelected(true);
				this.d_ifMaxPartPerMesh.setValue(val);
			} else
				this.d_cbMaxPartPerMesh.setSelected(false);
		}
	}

	// *********************************************************************
	// ENVIRONMENT PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Environment tab.
	 * 
	 */
	private class EnvironmentPanel extends guiPanel {
		/**
		 * Each box gates one field or group; gravity and wind gate whole sub-panels.
		 */
		private final guiCheckBox d_cbSpecTMPA, d_cbSpecPRESSAMB, d_cbAmbMFO2,
				d_cbAmbMFCO2, d_cbAtmTempLapse, d_cbRelHum, d_cbGroundLevel,
				d_cbMaxVis, d_cbVisFactor, d_cbSpecWIND, d_cbSpecGravity;
		/**
		 * Seeded from the live Environment at construction; loadData updates those whose values
		 * differ from the defaults.
		 */
		private final ValueField<UnitDouble> d_vfTMPA, d_vfPRESSAMB,
				d_vfAmbMFO2, d_vfAmbMFCO2, d_vfRelHum, d_vfGroundLevel,
				d_vfMaxVis, d_vfU0, d_vfV0, d_vfW0, d_vfAtmTempLapse;
		private final guiDoubleField d_dfVisFactor;
		/**
		 * One editor per gravity axis, each built with its own profile constant and laid out in
		 * d_gravpan.
		 */
		private final VariantEditor d_veX, d_veY, d_veZ;
		private final Unit d_tempUnit, d_velUnit, d_pressUnit, d_atmUnit,
				d_accelUnit, d_lenUnit, d_mfUnit;

		/**
		 * The application's unit system, read once.
		 */
		private final UnitSystem d_system;
		private final PyroMod d_pyroMod;

		/**
		 * d_gravpan holds the three gravity editors; d_envPanel is the tab component.
		 */
		private final guiPanel d_envPanel, d_gravpan;
		/**
		 * Holds the three wind component fields; the wind box enables the panel as a whole.
		 */
		private final JPanel d_velpan;
		private final String d_gravString = Intl.intl("Gravity");

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>EnvironmentPanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public EnvironmentPanel(final PyroMod mediator) {
			// Same mediator as the dialog's; it supplies the live Environment, surfaces for the
			// ground-level check, and the surface manager.
			this.d_pyroMod = mediator;
			this.d_system = ((EltaBex) Application.getApp()).getUnitSystem();

			// panels
			this.d_velpan = new JPanel(new GridBagLayout());
			// Gets its own GridBagLayout because the variant editors place themselves into it with
			// addToPanel.
			this.d_gravpan = new guiPanel(new GridBagLayout());
			this.d_envPanel = new guiPanel();

			// create components
			this.d_cbSpecTMPA = new guiCheckBox(Intl
					.intl("Ambient Temperature:"));
			this.d_cbSpecPRESSAMB = new guiCheckBox(Intl
					.intl("Ambient Pressure:"));
			this.d_cbAmbMFO2 = new guiCheckBox(Intl
					.intl("Ambient Oxygen Mass Fraction:"));
			this.d_cbAmbMFCO2 = new guiCheckBox(Intl
					.intl("Ambient Carbon Dioxide" + " Mass Fraction:"));
			this.d_cbAtmTempLapse = new guiCheckBox(Intl
					.intl("Atmospheric Lapse Rate:"));
			this.d_cbRelHum = new guiCheckBox(Intl.intl("Relative Humidity:"));
			this.d_cbGroundLevel = new guiCheckBox(Intl.intl("Ground Level:"));
			this.d_cbMaxVis = new guiCheckBox(Intl.intl("Maximum Visibility:"));
			this.d_cbVisFactor = new guiCheckBox(Intl.intl("Visibility Factor:"));
			this.d_cbSpecWIND = new guiCheckBox(Intl
					.intl("Initial Wind Velocity"));
			this.d_cbSpecGravity = new guiCheckBox(Intl.intl("Specify Gravity"));

			// create data entry components
			this.d_tempUnit = this.d_system.getTempUnit();
			this.d_velUnit = this.d_system.getVelocityUnit();
			this.d_pressUnit = this.d_system.getAmbientPressureUnit();
			this.d_atmUnit = this.d_system.getAtmGradUnit();
			this.d_accelUnit = this.d_system.getAccelUnit();
			this.d_lenUnit = this.d_system.getLengthUnit();
			this.d_mfUnit = this.d_system.getMassFractionUnit();

			// initial field values come from the current sim params
			final SimParams.Environment curEnv = this.d_pyroMod
					.getSimParams().getEnvironment();
			// Temperature, pressure and relative humidity fields carry range constants; the other
			// unit fields are built without one.
			this.d_vfTMPA = ValueFields.udFld(curEnv.getAmbTemp(),
					SimParams.Environment.TEMPERATURE_RANGE, UnitSystem
							.getSource(1));

			// Limited by AMBIENT_PRESSURE_RANGE, in the unit from its unit source.
			this.d_vfPRESSAMB = ValueFields.udFld(curEnv.getAmbPressure(),
					SimParams.Environment.AMBIENT_PRESSURE_RANGE,
					UnitSystem.getSource(39));

			this.d_vfAmbMFO2 = ValueFields.udFld(curEnv
					.getAmbMFO2(), UnitSystem.getSource(18));
			this.d_vfAmbMFCO2 = ValueFields.udFld(curEnv
					.getAmbMFCO2(), UnitSystem.getSource(18));
			this.d_vfAtmTempLapse = ValueFields.udFld(curEnv
					.getAtmLapseRate(), UnitSystem.getSource(5));
			// Limited by RELATIVE_HUMIDITY_RANGE.
			this.d_vfRelHum = ValueFields.udFld(curEnv
					.getRelHumidity(), SimParams.Environment.RELATIVE_HUMIDITY_RANGE,
					UnitSystem.getSource(64));
			this.d_vfGroundLevel = ValueFields.udFld(curEnv
					.getGroundLevel(), UnitSystem.getSource(0));
			this.d_vfMaxVis = ValueFields.udFld(curEnv
					.getMaxVisibility(), UnitSystem.getSource(0));
			// A plain double, the only environment field without a unit.
			this.d_dfVisFactor = new guiDoubleField(curEnv
					.getVisibilityFactor());
			// The three wind fields share one unit source, so all components use the same velocity
			// unit.
			this.d_vfU0 = ValueFields.udFld(curEnv.getAmbVel().xu(),
					UnitSystem.getSource(8));
			this.d_vfV0 = ValueFields.udFld(curEnv.getAmbVel().yu(),
					UnitSystem.getSource(8));
			this.d_vfW0 = ValueFields.udFld(curEnv.getAmbVel().zu(),
					UnitSystem.getSource(8));
			// The three wind fields take the width of a six-column text field.
			JTextField tmpFld = new JTextField(6);
			this.d_vfU0.setPreferredSize(tmpFld.getPreferredSize());
			this.d_vfV0.setPreferredSize(tmpFld.getPreferredSize());
			this.d_vfW0.setPreferredSize(tmpFld.getPreferredSize());

			// add listeners
			this.d_cbSpecTMPA.addActionListener(new ValueFieldCheckedListener(
					this.d_vfTMPA));
			// Only some boxes get focus listeners; the wind box focuses the X component.
			this.d_cbSpecPRESSAMB
					.addActionListener(new ValueFieldCheckedListener(
							this.d_vfPRESSAMB));
			this.d_cbAtmTempLapse
					.addActionListener(new ValueFieldCheckedListener(
							this.d_vfAtmTempLapse));
			this.d_cbRelHum.addActionListener(new ValueFieldCheckedListener(
					this.d_vfRelHum));
			this.d_cbSpecWIND.addActionListener(new ValueFieldCheckedListener(
					this.d_vfU0));

			// add the variant editors
			this.d_veX = new VariantEditor(Intl.intl("X"), Intl
					.intl("Gravity[X]"), SimParams.Environment.GRAVX_PROFILE);
			// Each editor gets an axis label, a localized title and its axis profile constant.
			this.d_veY = new VariantEditor(Intl.intl("Y"), Intl
					.intl("Gravity[Y]"), SimParams.Environment.GRAVY_PROFILE);
			this.d_veZ = new VariantEditor(Intl.intl("Z"), Intl
					.intl("Gravity[Z]"), SimParams.Environment.GRAVZ_PROFILE);

			// Layout runs after every component exists, because the links there refer to them all.
			buildEnvironmentPanel();

		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************

		/**
		 * Checks for valid data for a <code>VariantEditor</code>.
		 * 
		 * @param editor
		 *            the <code>VariantEditor</code>
		 * @param showMsg
		 *            Displays error message if true
		 * @return The status of <code>editor</code> (true if valid).
		 */
		public boolean validateVariant(VariantEditor editor, boolean showMsg) {
			// Fails only when the editor holds a ramp with no entries; any non-ramp value, or a
			// non-empty ramp, passes.
			if (editor.getValue().isRamp()
					&& ((Ramp) editor.getValue().val).isEmpty()) {
				// With showMsg false, as in the silent preview validation, the method only returns
				// false.
				if (showMsg) {
					final String msg = String
							.format(Intl.intl("Specify Gravity, %s is empty."),
									editor.getStrLabel());
					guiDialog.showInvalidEntryMessage(getParent(), msg);
				}
				// Returning false stops validateGravity at this axis, so at most one message
				// appears.
				return false;
			}
			return true;
		}

		/**
		 * Checks the validity of the gravity variant editors.
		 * 
		 * @param xEditor
		 *            gravity x editor
		 * @param yEditor
		 *            gravity y editor
		 * @param zEditor
		 *            gravity z editor
		 * @param showMsg
		 *            displays a message if true and data is invalid
		 * @return the status of the editors
		 */
		public boolean validateGravity(VariantEditor xEditor,
				VariantEditor yEditor, VariantEditor zEditor, boolean showMsg) {
			// Short-circuits from X to Z, so an empty X ramp is reported and Y and Z are not
			// checked. All three are checked even when the gravity box is unticked.
			return validateVariant(xEditor, showMsg)
					&& validateVariant(yEditor, showMsg)
					&& validateVariant(zEditor, showMsg);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean validateData(final boolean showMsg,
				final boolean requestFocus) {
			// guiPanel's checks run first; the gravity and ground-level checks run only if they
			// pass.
			if (!super.validateData(showMsg, requestFocus))
				return false;

			// showMsg is passed on, but requestFocus is not.
			if (!validateGravity(this.d_veX, this.d_veY, this.d_veZ, showMsg))
				return false;

			// warn if the ground level lies above the origin of an atmospheric
			// velocity profile; cancelling the warning fails the validation
			for (Surface s : this.d_pyroMod.getSurfaceMgr().flatten()) {
				// Only blower and inflow descriptions carry an air flow here; any other
				// description is skipped.
				ISurfDesc desc = s.getSurfDesc();
				AirFlow airFlow = null;
				// Reads the public d_airFlow field of whichever of the two description types is
				// present.
				if (desc instanceof BlowerSurfDesc)
					airFlow = ((BlowerSurfDesc) desc).d_airFlow;
				else if (desc instanceof InFlowSurfDesc)
					airFlow = ((InFlowSurfDesc) desc).d_airFlow;
				// A surface with neither description type moves on to the next surface.
				if (airFlow == null) {
					continue;
				}
				
				// Only atmospheric profiles have an origin height to compare with the ground
				// level.
				if (airFlow.d_profile instanceof AirFlow.AtmosphericProf) {
					// The profile's origin height, compared below against the ground-level field.
					UnitDouble z = ((AirFlow.AtmosphericProf) airFlow.d_profile).d_origin;
					
					// Runs only when messages are allowed, so the silent preview validation never
					// warns here. It uses the ground-level field's value even when the
					// ground-level box is unticked, comparing with lt and a tolerance of 1e-6.
					if (showMsg && z.lt((UnitDouble) this.d_vfGroundLevel.getValue(), 1e-6)) {
						String msg = String
								.format(
										Intl
												.intl("Warning: Ground Level above lowest atmospheric\nvelocity profile (%1$s, %2$s)."),
										s.getName(), z.toString());
						// Cancel fails the whole validation; OK moves on, so several surfaces can
						// each raise their own warning.
						if (JOptionPane.showConfirmDialog(this, msg, Intl
								.intl("Warning"), JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION)
							return false;
					}
				}
			}

			// Reached when no warning was cancelled, including when no surface has an atmospheric
			// profile.
			return true;
		}

		/**
		 * Lays out the environment tab.
		 */
		private void buildEnvironmentPanel() {
			// Each box shares a row with its field; rowEnv advances after each field.
			this.d_envPanel.setLayout(new GridBagLayout());

			// Advanced by one for single rows and further for the multi-row wind and gravity
			// panels.
			int rowEnv = 0;
			GridBagUtil.add(this.d_envPanel, this.d_cbSpecTMPA, 0, rowEnv, 1, 1,
					12, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfTMPA, 1, rowEnv++, 1, 1, 12,
					0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbSpecPRESSAMB, 0, rowEnv, 1, 1,
					0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfPRESSAMB, 1, rowEnv++, 1, 1,
					0, 0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbAmbMFO2, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil
					.add(this.d_envPanel, this.d_vfAmbMFO2, 1, rowEnv++, 1, 1,
							0, 0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbAmbMFCO2, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfAmbMFCO2, 1, rowEnv++, 1, 1,
					0, 0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbAtmTempLapse, 0, rowEnv, 1, 1,
					0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfAtmTempLapse, 1, rowEnv++, 1,
					1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbRelHum, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfRelHum, 1, rowEnv++, 1, 1, 0,
					0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbGroundLevel, 0, rowEnv, 1, 1,
					0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfGroundLevel, 1, rowEnv++, 1,
					1, 0, 0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbMaxVis, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_vfMaxVis, 1, rowEnv++, 1, 1, 0,
					0, 6, 3, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_envPanel, this.d_cbVisFactor, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_envPanel, this.d_dfVisFactor, 1, rowEnv++, 1, 1,
					0, 0, 6, 3, 0, 0.0, 0.0, 17);

			// The wind box sits in column 0, and its three-row velocity panel goes to its right.
			GridBagUtil.add(this.d_envPanel, this.d_cbSpecWIND, 0, rowEnv, 1, 1, 0,
					12, 6, 12, 0, 0.0, 0.0, 17);
			
			// The helper lays out label and field pairs inside the velocity panel, independent of
			// the outer grid.
			GridBagHelper h = new GridBagHelper(this.d_velpan, false);
			h.addRow(new guiLabel(Intl.intl("X dir") + ":"), this.d_vfU0);
			h.addRow(new guiLabel(Intl.intl("Y dir") + ":"), this.d_vfV0);
			h.addRow(new guiLabel(Intl.intl("Z dir") + ":"), this.d_vfW0);
			
			// The panel spans three rows; ++ here plus += 2 below moves rowEnv past all three.
			GridBagUtil.add(this.d_envPanel, this.d_velpan, 1, rowEnv++,
					2, 3, 0, 5, 6, 6, 0, 0.0, 0.0, 18);
			// Completes the three-row skip for the wind panel.
			rowEnv += 2;

			// The gravity box starts the row after the wind panel.
			GridBagUtil.add(this.d_envPanel, this.d_cbSpecGravity, 0, rowEnv, 1, 1,
					0, 12, 12, 12, 0, 0.0, 0.0, 17);

			// The three editors stack in d_gravpan, each given its own position by addToPanel.
			this.d_veX.addToPanel(this.d_gravpan, 0, 0, 0, 0, 0, 0);
			this.d_veY.addToPanel(this.d_gravpan, 0, 1, 0, 0, 0, 0);
			this.d_veZ.addToPanel(this.d_gravpan, 0, 2, 0, 0, 0, 0);
			// The gravity panel also spans three rows, next to its box.
			GridBagUtil.add(this.d_envPanel, this.d_gravpan, 1, rowEnv++, 2, 3, 0,
					5, 12, 6, 0, 0.0, 0.0, 18);

			// Adds GridBagUtil's glue after the last row.
			GridBagUtil.addGlue(this.d_envPanel);

			// create the link
			LinkStatus.link(this.d_cbSpecTMPA,
					new Component[] { this.d_vfTMPA });
			LinkStatus.link(this.d_cbSpecPRESSAMB, new Component[] {
					this.d_vfPRESSAMB });
			LinkStatus.link(this.d_cbAmbMFO2,
					new Component[] { this.d_vfAmbMFO2 });
			LinkStatus.link(this.d_cbAmbMFCO2, new Component[] {
					this.d_vfAmbMFCO2 });
			LinkStatus.link(this.d_cbAtmTempLapse,
					new Component[] { this.d_vfAtmTempLapse });
			LinkStatus.link(this.d_cbRelHum,
					new Component[] { this.d_vfRelHum });
			LinkStatus.link(this.d_cbGroundLevel, new Component[] {
					this.d_vfGroundLevel });
			LinkStatus.link(this.d_cbMaxVis,
					new Component[] { this.d_vfMaxVis });
			LinkStatus.link(this.d_cbVisFactor, new Component[] {
					this.d_dfVisFactor });
			// Linking whole sub-panels enables or disables all their fields and labels with one
			// box.
			LinkStatus.link(this.d_cbSpecWIND, new Component[] { this.d_velpan });
			// Gravity editors are enabled only when the gravity box is ticked.
			LinkStatus.link(this.d_cbSpecGravity,
					new Component[] { this.d_gravpan });

		} // end of buildEnvironmentPanel()

		/**
		 * Saves data to the given <code>Environment</code>.
		 * 
		 * @param environment
		 *            the <code>Environment</code> to save to
		 */
		public void saveData(SimParams.Environment environment) {
			// the defaults are taken from a newly created SimParams
			final SimParams.Environment defaultEnv = new SimParams(
					this.d_pyroMod.getSurfaceMgr()).getEnvironment();

			// Each setting follows the same rule: a ticked box stores the field's value, and an
			// unticked box stores the fresh default.
			if (this.d_cbAtmTempLapse.isSelected())
				environment.setAtmLapseRate((UnitDouble) this.d_vfAtmTempLapse
						.getValue());
			else
				environment.setAtmLapseRate(defaultEnv.getAtmLapseRate());

			if (this.d_cbSpecTMPA.isSelected())
				environment.setAmbTemp((UnitDouble) this.d_vfTMPA.getValue());
			else
				environment.setAmbTemp(defaultEnv.getAmbTemp());

			if (this.d_cbSpecPRESSAMB.isSelected())
				environment.setAmbPressure((UnitDouble) this.d_vfPRESSAMB
						.getValue());
			else
				environment.setAmbPressure(defaultEnv.getAmbPressure());

			if (this.d_cbAmbMFO2.isSelected())
				environment.setAmbMFO2((UnitDouble) this.d_vfAmbMFO2.getValue());
			else
				environment.setAmbMFO2(defaultEnv.getAmbMFO2());

			if (this.d_cbAmbMFCO2.isSelected())
				environment
						.setAmbMFCO2((UnitDouble) this.d_vfAmbMFCO2.getValue());
			else
				environment.setAmbMFCO2(defaultEnv.getAmbMFCO2());

			if (this.d_cbRelHum.isSelected())
				environment.setRelHumidity((UnitDouble) this.d_vfRelHum.getValue());
			else
				environment.setRelHumidity(defaultEnv.getRelHumidity());

			if (this.d_cbGroundLevel.isSelected())
				environment.setGroundLevel((UnitDouble) this.d_vfGroundLevel
						.getValue());
			else
				environment.setGroundLevel(defaultEnv.getGroundLevel());

			if (this.d_cbMaxVis.isSelected())
				environment.setMaxVisibility(this.d_vfMaxVis.getValue());
			else
				environment.setMaxVisibility(defaultEnv.getMaxVisibility());

			if (this.d_cbVisFactor.isSelected())
				environment.setVisibilityFactor(((Double) this.d_dfVisFactor
						.getValue()).doubleValue());
			else
				environment.setVisibilityFactor(defaultEnv.getVisibilityFactor());

			// A ticked wind box builds a new point from the three component fields; unticked
			// restores the default velocity.
			if (this.d_cbSpecWIND.isSelected())
				environment.setAmbVel(new UnitPoint3D(
						(UnitDouble) this.d_vfU0.getValue(),
						(UnitDouble) this.d_vfV0.getValue(),
						(UnitDouble) this.d_vfW0.getValue()));
			else
				environment.setAmbVel(defaultEnv.getAmbVel());

			// The three axes are stored as one group: ticked stores all three editor values, and
			// unticked restores all three defaults.
			if (this.d_cbSpecGravity.isSelected())
				environment.setGravityAccel(this.d_veX.getValue(), this.d_veY
						.getValue(), this.d_veZ.getValue());
			else
				environment.setGravityAccel(defaultEnv.getGravityX(),
						defaultEnv.getGravityY(), defaultEnv.getGravityZ());
		}

		/**
		 * Reads data from mediator into GUI components.
		 */
		public void loadData() {
			// Live values to show; defaultEnv decides which boxes start ticked.
			SimParams.Environment environment = this.d_pyroMod
					.getSimParams().getEnvironment();
			// A fresh SimParams on the same surface manager gives the defaults used for these
			// comparisons.
			SimParams.Environment defaultEnv = new SimParams(
					this.d_pyroMod.getSurfaceMgr()).getEnvironment();
			// Reused for each unit-bearing setting in turn.
			UnitDouble tmpUD;

			// Null or default clears the box, and the field keeps its construction value.
			tmpUD = environment.getAtmLapseRate();
			// A value differing from the default ticks the box and shows the value.
			if (tmpUD != null
					&& !tmpUD.equals(defaultEnv.getAtmLapseRate())) {
				this.d_cbAtmTempLapse.setSelected(true);
				this.d_vfAtmTempLapse.setValue(tmpUD);
			} else
				this.d_cbAtmTempLapse.setSelected(false);

			// Wind components are filled only when the velocity differs from the default.
			UnitPoint3D u0v0w0 = environment.getAmbVel();
			if (u0v0w0 != null
					&& !u0v0w0.equals(defaultEnv.getAmbVel())) {
				this.d_vfU0.setValue(u0v0w0.xu());
				this.d_vfV0.setValue(u0v0w0.yu());
				this.d_vfW0.setValue(u0v0w0.zu());
				this.d_cbSpecWIND.setSelected(true);
			} else
				this.d_cbSpecWIND.setSelected(false);

			// The three gravity axes are compared one by one.
			Variant x = environment.getGravityX();
			Variant y = environment.getGravityY();
			Variant z = environment.getGravityZ();
			// Worked case: if only Z differs from its default, the box is ticked and all three
			// editors are initialized, X and Y with their stored values.
			if ((x != null && !x.equals(defaultEnv.getGravityX()))
					|| (y != null && !y.equals(defaultEnv.getGravityY()))
					|| (z != null && !z.equals(defaultEnv.getGravityZ()))) {
				// The editors are initialized only when gravity differs; otherwise they keep their
				// constructed state.
				this.d_veX.init(x);
				this.d_veY.init(y);
				this.d_veZ.init(z);
				this.d_cbSpecGravity.setSelected(true);
			} else
				this.d_cbSpecGravity.setSelected(false);

			// Ambient temperature follows the null-or-default rule used above.
			tmpUD = environment.getAmbTemp();
			if (tmpUD != null
					&& !tmpUD.equals((defaultEnv.getAmbTemp()))) {
				this.d_cbSpecTMPA.setSelected(true);
				this.d_vfTMPA.setValue(tmpUD);

			} else
				this.d_cbSpecTMPA.setSelected(false);

			tmpUD = environment.getAmbPressure();
			if (tmpUD != null
					&& !tmpUD.equals((defaultEnv.getAmbPressure()))) {
				this.d_cbSpecPRESSAMB.setSelected(true);
				this.d_vfPRESSAMB.setValue(tmpUD);
			} else
				this.d_cbSpecPRESSAMB.setSelected(false);

			tmpUD = environment.getAmbMFO2();
			if (tmpUD != null
					&& !tmpUD.equals((defaultEnv.getAmbMFO2()))) {
				this.d_cbAmbMFO2.setSelected(true);
				this.d_vfAmbMFO2.setValue(tmpUD);
			} else
				this.d_cbAmbMFO2.setSelected(false);

			tmpUD = environment.getAmbMFCO2();
			if (tmpUD != null
					&& !tmpUD.equals(defaultEnv.getAmbMFCO2())) {
				this.d_cbAmbMFCO2.setSelected(true);
				this.d_vfAmbMFCO2.setValue(tmpUD);
			}

			tmpUD = environment.getRelHumidity();
			if (!tmpUD.equals(defaultEnv.getRelHumidity())) {
				this.d_cbRelHum.setSelected(true);
				this.d_vfRelHum.setValue(tmpUD);
			} else
				this.d_cbRelHum.setSelected(false);

			// The ground-level comparison goes through theUtil.equal instead of a direct equals
			// call.
			tmpUD = environment.getGroundLevel();
			if (!theUtil.equal(tmpUD, defaultEnv.getGroundLevel())) {
				this.d_cbGroundLevel.setSelected(true);
				this.d_vfGroundLevel.setValue(tmpUD);
			} else
				this.d_cbGroundLevel.setSelected(false);

			tmpUD = environment.getMaxVisibility();
			if (tmpUD != null
					&& !tmpUD.equals(defaultEnv.getMaxVisibility())) {
				this.d_cbMaxVis.setSelected(true);
				this.d_vfMaxVis.setValue(tmpUD);
			} else
				this.d_cbMaxVis.setSelected(false);

			// An exact double comparison against the default visibility factor.
			double tmpDbl = environment.getVisibilityFactor();
			if (tmpDbl != defaultEnv.getVisibilityFactor()) {
				this.d_cbVisFactor.setSelected(true);
				this.d_dfVisFactor.setValue(tmpDbl);
			}
		}

		/**
		 * Returns the inner panel that buildEnvironmentPanel laid out.
		 */
		public guiPanel getPanel() {
			return this.d_envPanel;
		}
	}

	// *********************************************************************
	// TIME PANEL
	// *********************************************************************
	/**
	 * Panel for controlling the Time tab.
	 * 
	 */
	private class TimePanel extends guiPanel {
		/**
		 * The two lock boxes map straight to flags; the other two gate their time-step fields.
		 */
		private final guiCheckBox d_cbSpecTimeStep, d_cbHvacTimeStep,
				d_lockTimeStep, d_restrictTimeStep;
		/**
		 * Start and end times are always saved; the two step fields are saved only when their
		 * boxes are ticked.
		 */
		private final ValueField<UnitDouble> d_dfStartTime, d_dfEndTime,
				d_dfTimeStep, d_dfHvacTimeStep;
		/**
		 * Starts at 2 and is limited by SimParams.Time.WALL_INC_RANGE; saved as shown.
		 */
		private final guiIntField d_wallIncFld;

		/**
		 * The application's unit system, used only to read the time unit.
		 */
		private final UnitSystem d_system;
		private final Unit d_timeUnit;
		private final PyroMod d_pyroMod;

		private final guiPanel d_timePanel;

		// *********************************************************************
		// CONTRUCTOR
		// *********************************************************************
		/**
		 * Creates a new <code>TimePanel</code>.
		 * 
		 * @param mediator
		 *            the <code>PyroMod</code>
		 * @see PyroMod
		 */
		public TimePanel(final PyroMod mediator) {
			// Same mediator as the dialog's; it supplies the live Time and the surface manager.
			this.d_pyroMod = mediator;

			// get unit systems
			this.d_system = ((EltaBex) Application.getApp()).getUnitSystem();
			// The time unit is read once at construction.
			this.d_timeUnit = this.d_system.getTimeUnit();

			// default time values
			SimParams.Time timeObj = new SimParams.Time();

			// create panels
			this.d_timePanel = new guiPanel();

			// create components
			this.d_lockTimeStep = new guiCheckBox(Intl
					.intl("Do not allow time step changes"));
			// Independent of the lock box: both flags are saved together, but neither disables the
			// other.
			this.d_restrictTimeStep = new guiCheckBox(Intl
					.intl("Do not allow time step to exceed initial"));
			this.d_cbSpecTimeStep = new guiCheckBox(Intl
					.intl("Initial Time Step:"));
			this.d_cbHvacTimeStep = new guiCheckBox(Intl
					.intl("HVAC Solver Initial Time Step:"));

			// Start and stop fields are seeded from a freshly built Time, then overwritten by
			// loadData.
			this.d_dfEndTime = ValueFields.udFld(timeObj.getStopTime(), 
					UnitSystem.getSource(2));
			this.d_dfStartTime = ValueFields.udFld(timeObj.getStartTime(),
					UnitSystem.getSource(2));
			// Both step fields start empty and share SimParams.Time.TIME_STEP_RANGE.
			this.d_dfTimeStep = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.Time.TIME_STEP_RANGE);
			this.d_dfHvacTimeStep = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.Time.TIME_STEP_RANGE);

			// Seeded with 2 and limited by WALL_INC_RANGE; loadData replaces the value with the
			// stored increment.
			this.d_wallIncFld = new guiIntField(2,
					SimParams.Time.WALL_INC_RANGE);

			// add listeners
			this.d_cbSpecTimeStep
					.addActionListener(new ValueFieldCheckedListener(
							this.d_dfTimeStep));

			// layout panel
			buildTimePanel();

		}

		// *********************************************************************
		// ACCESSORS
		// *********************************************************************

		/**
		 * Builds the <code>TimePanel</code>
		 */
		private void buildTimePanel() {
			// Each label or box shares its row with its field; timepan_row advances after the
			// field.
			this.d_timePanel.setLayout(new GridBagLayout());
			// Incremented after each complete row.
			int timepan_row = 0;
			final guiLabel t_firstLabel = new guiLabel(Intl.intl("Start Time:"));
			final guiLabel t_secondLabel = new guiLabel(Intl.intl("End Time:"));
			final guiLabel andLabel = new guiLabel(Intl
					.intl("Wall Update Increment:"));
			// The "frames" label sits in a third column after the wall-increment field.
			final guiLabel framesLabel = new guiLabel(Intl.intl("frames"));

			GridBagUtil.add(this.d_timePanel, t_firstLabel, 0, timepan_row, 1, 1,
					12, 12, 6, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_timePanel, this.d_dfStartTime, 1, timepan_row++,
					1, 1, 12, 0, 6, 6, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_timePanel, t_secondLabel, 0, timepan_row, 1, 1,
					0, 12, 6, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_timePanel, this.d_dfEndTime, 1, timepan_row++,
					1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_timePanel, this.d_cbSpecTimeStep, 0, timepan_row,
					1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);
			GridBagUtil
					.add(this.d_timePanel, this.d_dfTimeStep, 1, timepan_row++,
							1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_timePanel, this.d_cbHvacTimeStep, 0, timepan_row,
					1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_timePanel, this.d_dfHvacTimeStep, 1,
					timepan_row++, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_timePanel, this.d_lockTimeStep, 0, timepan_row++,
					1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this.d_timePanel, this.d_restrictTimeStep, 0,
					timepan_row++, 1, 1, 0, 12, 6, 6, 0, 0.0, 0.0, 17);

			// The last row holds the wall-increment label, field and unit label across three
			// columns.
			GridBagUtil.add(this.d_timePanel, andLabel, 0, timepan_row, 1, 1, 0, 12,
					6, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this.d_timePanel, this.d_wallIncFld, 1, timepan_row, 1,
					1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
			// The ++ here closes the wall-increment row.
			GridBagUtil.add(this.d_timePanel, framesLabel, 2, timepan_row++, 1, 1,
					0, 0, 6, 6, 0, 0.0, 0.0, 17);

			// Adds GridBagUtil's glue after the last row.
			GridBagUtil.addGlue(this.d_timePanel);

			// link
			LinkStatus.link(this.d_cbSpecTimeStep,
					new Component[] { this.d_dfTimeStep });
			// Only the two step boxes are linked; the lock boxes and wall increment are always
			// enabled.
			LinkStatus.link(this.d_cbHvacTimeStep,
					new Component[] { this.d_dfHvacTimeStep });
		}

		/**
		 * Returns the inner panel that buildTimePanel laid out.
		 */
		public guiPanel getPanel() {
			return this.d_timePanel;
		}

		/**
		 * Saves the data to the given <code>SimParams.Time</code>.
		 * 
		 * @param time
		 *            the <code>SimParams.Time</code> to save to
		 */
		public void saveData(final SimParams.Time time,
				final SimParams.OpenMp timeOpenMp) {

			// the defaults are taken from a newly created SimParams
			final SimParams.Time defaultTime = (new SimParams(
					this.d_pyroMod.getSurfaceMgr())).getTime();

			// The two lock flags are stored together in one call.
			time.setTimeStepLocks(this.d_lockTimeStep.isSelected(),
					this.d_restrictTimeStep.isSelected());
			// Start and stop times are stored as shown, with no default case.
			time.setStartTime((UnitDouble) this.d_dfStartTime.getValue());
			time.setStopTime((UnitDouble) this.d_dfEndTime.getValue());

			// Worked case: an unticked initial-step box stores the fresh default, whatever the
			// field holds.
			if (this.d_cbSpecTimeStep.isSelected())
				time.setInitTimeStep((UnitDouble) this.d_dfTimeStep.getValue());
			else
				time.setInitTimeStep(defaultTime.getInitTimeStep());

			// The HVAC step follows the same ticked-or-default rule.
			if (this.d_cbHvacTimeStep.isSelected())
				time.setHvacTimeStep((UnitDouble) this.d_dfHvacTimeStep.getValue());
			else
				time.setHvacTimeStep(defaultTime.getHvacTimeStep());

			// Stored as shown, unboxed from the field's Integer value.
			time.setWallIncrement(((Integer) this.d_wallIncFld.getValue())
					.intValue());

		}

		/**
		 * Restores the locks and times directly; the two step boxes are ticked only for stored
		 * values that differ from the defaults.
		 */
		public void loadData() {
			// Live Time from the mediator, not the preview clone.
			final SimParams.Time time = this.d_pyroMod
					.getSimParams().getTime();
			// Fresh defaults decide whether the step boxes start ticked.
			final SimParams.Time defaultTime = (new SimParams(
					this.d_pyroMod.getSurfaceMgr())).getTime();

			// Lock flags map straight onto their boxes.
			this.d_lockTimeStep.setSelected(time.lockTimeSteps());
			this.d_restrictTimeStep.setSelected(time.restrictTimeSteps());
			// Start and end fields always show the stored values.
			this.d_dfStartTime.setValue(time.getStartTime());
			this.d_dfEndTime.setValue(time.getStopTime());
			// Reused for the HVAC step after the initial step.
			UnitDouble initVal = time.getInitTimeStep();
			
			// The field shows the stored step even when the box ends up unticked, so ticking it
			// starts from the saved value.
			this.d_dfTimeStep.setValue(initVal);
			// Worked cases: null or a step equal to the default clears the box; any other step
			// ticks it.
			if ((initVal == null) || initVal.equals(defaultTime.getInitTimeStep()))
				this.d_cbSpecTimeStep.setSelected(false);
			else
				this.d_cbSpecTimeStep.setSelected(true);

			// The HVAC step follows the same show-then-compare pattern.
			initVal = time.getHvacTimeStep();
			this.d_dfHvacTimeStep.setValue(initVal);
			if ((initVal == null) || initVal.equals(defaultTime.getHvacTimeStep()))
				this.d_cbHvacTimeStep.setSelected(false);
			else
				this.d_cbHvacTimeStep.setSelected(true);

			// Replaces the constructor's starting value of 2 with the stored increment.
			this.d_wallIncFld.setValue(time.getWallIncrement());
		}

	}
}
