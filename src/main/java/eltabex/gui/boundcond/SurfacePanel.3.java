package eltabex.gui.boundcond;
import static eltabex.Intl.intl;

import java.util.Collections;
import java.util.List;
import javax.swing.JTabbedPane;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.appearance.MaterialBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Pair;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	private final guiComboBox<String> d_profileListBox;
	private final JTabbedPane d_tabs;

	private final BurnerPanel d_burnerPanel;
	private final SpecInjPanel d_specInjPanel;
	private final PartInjPanel d_partInjPanel;
	private final ThermalPanel d_thermalPanel;
	private final GeomPanel d_geomPanel;
	private final GeomPanelLayered d_GeomPanelLayered;
	private final AirFlowPanel d_airFlowPanel;
	private final ReactionPanel d_reactionPanel;

	private final LayersPanel d_layersPanel;
	private final LayersPropPanel d_layerPropPanel;
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;

	// non-configurable surfaces
	private final guiPanel d_inertDescPanel;
	private final guiPanel d_mirroredDescPanel;
	private final guiPanel d_hvacDescPanel;
	private final guiPanel d_openDescPanel;
	private final guiPanel d_adiabaticDescPanel;
	private final guiPanel d_periodicDescPanel;

	private Surface d_currentSurf;

	/*
	 * Static members
	 */
	public static final String INERT = intl("Inert");
	public static final String BASIC = intl("Basic");
	public static final String ADIABATIC = intl("Adiabatic");
	public static final String MIRROR = intl("Mirror");
	public static final String OPEN = intl("Open");
	public static final String HVAC = intl("HVAC");
	public static final String PERIODIC = intl("Periodic");
	public static final String BURNER = intl("Burner");
	public static final String CONSTANT_TEMP = intl("Heater / Cooler");
	public static final String GENERAL = intl("General Surface");
	public static final String LAYERED = intl("Layered");
	public static final String SUPPLY = intl("Supply");
	public static final String EXHAUST = intl("Exhaust");
	public static final String AIR_FLOW = intl("Air Flow");
	public static final String LEAK = intl("Air Leak");
	public static final String SPECIES_INJECTION = intl("Species Injection");
	public static final String PARTICLE_INJECTION = intl("Particle Injection");
	public static final String HEAT_RELEASE = intl("Heat Release");
	public static final String GEOMETRY = intl("Geometry");
	public static final String THERMAL = intl("Thermal");
	public static final String LAYERS = intl("Material Layers");
	/*
	 * Editor members
	 */

	@Override
	public void init(Surface surf) {
		// A null surface disables both the panel and the tabs and loads nothing. The modified flag
		// is still cleared below in either case.
		setEnabled(surf != null);
		d_tabs.setEnabled(surf != null);
		if (surf != null) {
			loadSurface(surf);
			d_surfID.setText(surf.getName());
			d_fyi.setText(surf.getFYI());
			d_color.setColor(surf.getColor());
			d_appearance.setMaterial(surf.getAppearance());

			// Predefined surfaces are shown but left disabled so they cannot be edited. commit
			// asserts it is never handed one.
			if (surf.isPredefined())
				setEnabled(false);
		}
		setModified(false);
	}

	@Override
	public void setEnabled(boolean bEnable) {
		super.setEnabled(bEnable);
	}

	@Override
	public Surface preview(Surface surf) {
		// Preview validates without messages or tab switching and returns null when the data is
		// invalid. It then saves with a null domain, so the panels' saveData must accept null.
		if (!validateData(false, false))
			return null;

		saveSurface(null, surf);

		return surf;
	}

	@Override
	public Surface commit(final Surface surf) {
		assert !(surf.isPredefined());
		final PyroMod domain = EltaBex.getApp().getMediator();

		// The save runs as a task through the domain's task manager under the name "Edit Surface"
		// rather than writing to the surface directly.
		AOneTimeTask task = new AOneTimeTask() {
			@Override
			public void run() {
				saveSurface(domain, surf);
			}

		};
		domain.getTaskManager().exec(task, intl("Edit Surface"));

		// The modified flag is cleared right after the task is handed to the task manager, and the
		// same surface instance is returned.
		setModified(false);
		return surf;
	}

	/**
	 * Copies the editor state into surf. The common attributes are always written, and the
	 * description is replaced only when the selected profile matches one of the handled constants.
	 * domain is null when called from preview.
	 */
	public void saveSurface(PyroMod domain, Surface surf) {
		// Common attributes
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance(d_appearance.getMaterial());

		String selectedItem = (String) d_profileListBox.getSelectedItem();
		// Items are compared by reference, not with equals. This works only because the combo is
		// filled with these same static constants, so any item built from a different String
		// instance would match no branch and the surface description would be left unchanged.
		if (selectedItem == INERT) {
			surf.setSurfDesc(new SurfDescStatic.Inert());
		} else if (selectedItem == BASIC)
			surf.setSurfDesc(Surface.newBasicDesc());
		else if (selectedItem == EXHAUST) {
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(domain), d_thermalPanel.saveData()));
		} else if (selectedItem == LAYERED) {
			// The pair carries the layer list in v1 and a Double in v2. These are unchecked casts,
			// so the shape saveData returns must stay in step with them.
			Pair pair = d_layersPanel.saveData();
			SurfComposition sc = new SurfComposition(d_layerPropPanel.internalTemp(), d_layerPropPanel.tempRamp(),
					d_layerPropPanel.backing(), (Double) pair.v2, (List) pair.v1);
			surf.setSurfDesc(new LayeredSurfDesc(d_GeomPanelLayered.saveData(), d_reactionPanel.saveData(), sc,
					d_specInjPanel.saveData(domain), d_partInjPanel.saveData(), d_reactionPanel.burnAway(),
					d_layerPropPanel.leakPath(), d_thermalPanel.saveData()));
		} else if (selectedItem == LEAK)
			surf.setSurfDesc(d_leakPanel.save());
		else if (selectedItem == SUPPLY) {
			surf.setSurfDesc(new BlowerSurfDesc(d_thermalPanel.saveData(), d_airFlowPanel.saveData(domain),
					d_partInjPanel.saveData(), d_geomPanel.saveData()));
		} else if (selectedItem == CONSTANT_TEMP) {
			surf.setSurfDesc(new ConstantTempSurfDesc(d_thermalPanel.saveData(), d_partInjPanel.saveData(),
					d_geomPanel.saveData()));
		} else if (selectedItem == GENERAL) {
			surf.setSurfDesc(new GeneralSurfDesc(d_thermalPanel.saveData(), d_partInjPanel.saveData(),
					d_specInjPanel.saveData(domain), d_burnerPanel.getHeatRelease(), d_airFlowPanel.saveData(domain),
					d_geomPanel.saveData()));
		} else if (selectedItem == BURNER) {
			surf.setSurfDesc(
					new BurnerSurfDesc(d_burnerPanel.getHeatRelease(), d_partInjPanel.saveData(), d_thermalPanel.saveData(), d_geomPanel.saveData()));
		}

		// The advanced FDS settings are saved for every surface type, after the description has
		// been set.
		d_advancedPanel.save(Collections.singleton(surf));
	}

	private void loadSurface(Surface surf) {
		// Preserve selected tab if possible.
		guiPanel selectedComp = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		d_currentSurf = surf;

		// Every panel is reset before the type-specific loading so that panels this surface type
		// does not reload never keep values from the previously edited surface.
		clearPanels();
		ISurfDesc surfDesc = surf.getSurfDesc();

		// Load enum at-load state
		d_profileListBox.setItems(new String[] { BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK });

		// A static description gets only a Properties tab (plus Advanced), and the choice list is
		// narrowed to the static profiles with the current one selected.
		if (surfDesc instanceof SurfDescStatic) {
			getEmptyPanel();

			if (surfDesc instanceof SurfDescStatic.Adiabatic) {
				d_tabs.addTab(intl("Properties"), d_adiabaticDescPanel);
				d_profileListBox.setItems(new String[] { ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC });
				d_profileListBox.setSelectedItem(ADIABATIC);

			} else if (surfDesc instanceof SurfDescStatic.Hvac) {
				d_tabs.addTab(intl("Properties"), d_hvacDescPanel);
				d_profileListBox.setItems(new String[] { MIRROR, HVAC, OPEN, INERT, PERIODIC });
				d_profileListBox.setSelectedItem(HVAC);

			} else if (surfDesc instanceof SurfDescStatic.Mirror) {
				d_tabs.addTab(intl("Properties"), d_mirroredDescPanel);
				d_profileListBox.setItems(new String[] { HVAC, MIRROR, OPEN, INERT, PERIODIC });
				d_profileListBox.setSelectedItem(MIRROR);

			} else if (surfDesc instanceof SurfDescStatic.Open) {
				d_tabs.addTab(intl("Properties"), d_openDescPanel);
				d_profileListBox.setItems(new String[] { HVAC, MIRROR, OPEN, INERT, PERIODIC });
				d_profileListBox.setSelectedItem(OPEN);

			} else if (surfDesc instanceof SurfDescStatic.Periodic) {
				d_tabs.addTab(intl("Properties"), d_periodicDescPanel);
				d_profileListBox.setItems(new String[] { HVAC, MIRROR, OPEN, INERT, PERIODIC });
				d_profileListBox.setSelectedItem(PERIODIC);

			} else {
				d_tabs.addTab(intl("Properties"), d_inertDescPanel);
				if (surf.getName().equals("INERT")) {
					d_profileListBox.setItems(new String[] { HVAC, MIRROR, OPEN, INERT, PERIODIC });
					d_profileListBox.setSelectedItem(INERT);
				}
				d_profileListBox.setSelectedItem(BASIC);
			}

		} else if (surfDesc instanceof LayeredSurfDesc) {
			LayeredSurfDesc lsd = (LayeredSurfDesc) surfDesc;

			d_tabs.addTab(LAYERS, d_layersPanel);
			d_layersPanel.loadData(lsd.d_surfComp);

			d_layerPropPanel.loadData(lsd);

			d_tabs.addTab(THERMAL, d_thermalPanel);

			d_tabs.addTab(intl("Reaction"), d_reactionPanel);
			d_reactionPanel.loadData(lsd.d_iReac, lsd.d_burnAway);
			d_reactionPanel.allowBurnAway(true);

			d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
			d_GeomPanelLayered.loadData(lsd.d_geometry);

			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_specInjPanel.loadData(lsd.d_specInj);

			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_partInjPanel.loadData(lsd.d_partInj);
			d_profileListBox.setSelectedItem(LAYERED);
			d_thermalPanel.loadData(lsd.d_temperature);

		} else if (surfDesc instanceof LeakSurfDesc) {
			d_tabs.addTab(LEAK, d_leakPanel);
			d_leakPanel.loadData((LeakSurfDesc) surfDesc);
			d_profileListBox.setSelectedItem(LEAK);
		} else if (surfDesc instanceof InFlowSurfDesc) {
			// Exhaust surfaces show only the air flow and thermal tabs, matching the
			// InFlowSurfDesc built in saveSurface.
			d_tabs.add(AIR_FLOW, d_airFlowPanel);
			d_airFlowPanel.loadData(((InFlowSurfDesc) surf.getSurfDesc()).d_airFlow, true);
			d_tabs.add(THERMAL, d_thermalPanel);
			d_profileListBox.setSelectedItem(EXHAUST);
			d_thermalPanel.loadData(((InFlowSurfDesc) surf.getSurfDesc()).d_temperature);

		} else if (surfDesc instanceof BlowerSurfDesc) {
			d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
			BlowerSurfDesc blowerSurfDesc = (BlowerSurfDesc) surfDesc;
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);

			d_partInjPanel.loadData(blowerSurfDesc.d_partInj);
			d_airFlowPanel.loadData(blowerSurfDesc.d_airFlow, true);
			d_profileListBox.setSelectedItem(SUPPLY);
			d_thermalPanel.loadData(blowerSurfDesc.d_tempReg);
			d_geomPanel.loadData(blowerSurfDesc.d_geometry);

		} else if (surfDesc instanceof BurnerSurfDesc) {
			d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
			BurnerSurfDesc burnerSurfDesc = (BurnerSurfDesc) surf.getSurfDesc();
			d_burnerPanel.loadData(burnerSurfDesc.d_heatRelease);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);

			d_partInjPanel.loadData(burnerSurfDesc.d_partInj);

			d_profileListBox.setSelectedItem(BURNER);
			d_thermalPanel.loadData(burnerSurfDesc.d_temperature);
			d_geomPanel.loadData(burnerSurfDesc.d_geometry);

		} else if (surfDesc instanceof GeneralSurfDesc) {
			d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);

			d_airFlowPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_airflow, false);
			d_geomPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_geometry);
			d_specInjPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_specInj);
			d_partInjPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_partInj);
			d_burnerPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_heatRelease);
			d_profileListBox.setSelectedItem(GENERAL);
			d_thermalPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_tempReg);

		} else if (surfDesc instanceof ConstantTempSurfDesc) {

			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);

			d_partInjPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_partInj);
			d_geomPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_geometry);
			d_profileListBox.setSelectedItem(CONSTANT_TEMP);
			d_thermalPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_tempReg);
		} else {
			d_tabs.addTab(intl("Properties"), getEmptyPanel());
			d_profileListBox.setSelectedIndex(0);
		}

		// Advanced is always added last, whatever the surface type, and it is cleared before being
		// loaded for this surface.
		d_tabs.addTab(intl("Advanced"), d_advancedPanel);
		d_advancedPanel.clear();

		d_advancedPanel.load(Collections.singleton(surf),
				new CustomFDSPanel.AdvPropWrapper(surf.isForceWrite(), 1));

		// JTabbedPane throws IllegalArgumentException when the component is not one of its tabs,
		// which is how a missing tab is detected here.
		try {
			d_tabs.setSelectedComponent(selectedComp);
		} catch (IllegalArgumentException ex2) {
			// previously selected tab is not present for this surface type
		}

		d_profileListBox.revalidate();
	}

	/**
	 * Null is passed to reset each panel to its empty state. The thermal and layered geometry
	 * panels are not reset here and are only overwritten by the branches that load them.
	 */
	private void clearPanels() {
		d_airFlowPanel.loadData(null, true);
		d_specInjPanel.loadData(null);
		d_partInjPanel.loadData(null);
		d_reactionPanel.loadData(null, false);
		d_layerPropPanel.loadData(null);
		d_layersPanel.loadData(null);
		d_burnerPanel.loadData(null);
		d_leakPanel.loadData(null);
		d_geomPanel.loadData(null);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	private guiPanel getEmptyPanel() {
		return new guiPanel();
	}

	@Override
	public boolean validateData(boolean bShowMessage, boolean bMoveHereOnError) {
		if (!super.validateData(bShowMessage, bMoveHereOnError))
			return false;

		// Each check runs only when its panel is currently a tab, so hidden panels never block
		// saving. The checks run in order and stop at the first failure, and that panel's tab is
		// selected when bMoveHereOnError is set.
		if (d_tabs.indexOfComponent(d_partInjPanel) > -1)
			if (d_partInjPanel.d_emitPartCB.isSelected() && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
				if (bMoveHereOnError)
					d_tabs.setSelectedComponent(d_partInjPanel);
				if (bShowMessage)
					guiDialog.showInvalidEntryMessage(this,
							intl("A Particle Type must be chosen if Emit Particles is selected."));

				return false;
			}

		// Mass fractions for the injected species must sum to 1 or less.
		if (d_tabs.indexOfComponent(d_specInjPanel) > -1)
			if (!d_specInjPanel.isMassFracOK()) {
				if (bMoveHereOnError)
					d_tabs.setSelectedComponent(d_specInjPanel);
				if (bShowMessage)
					guiDialog.showInvalidEntryMessage(this,
							intl("The values for mass fraction must add up to 1 or less."));

				return false;
			}

		// Every included species needs a non-empty ramp table. This is checked separately after
		// the mass-fraction test.
		if (d_tabs.indexOfComponent(d_specInjPanel) > -1)
			if (!d_specInjPanel.isRampTableSet()) {
				if (bMoveHereOnError)
					d_tabs.setSelectedComponent(d_specInjPanel);
				if (bShowMessage)
					guiDialog.showInvalidEntryMessage(this, intl("Included species cannot have empty ramp value tables."));

				return false;
			}

		return true;
	}

	private TimeFunctionEditor newTimeFuncEditor() {
		return newTimeFuncEditor(intl("Ramp-Up Time"));
	}

	private TimeFunctionEditor newTimeFuncEditor(String name) {
		return new TimeFunctionEditor(name, 29);
	}

	private interface IPanelConfig<T> {

	}

	private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
		boolean supportTotalMassFlux();
	}
}
