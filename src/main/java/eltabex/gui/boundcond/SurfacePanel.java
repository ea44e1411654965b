/*
 * Swing editor for one Surface, used through the IEditor lifecycle: init loads a surface,
 * validateData gates the result, and preview or commit writes the panel back into the surface. A
 * combo box of surface types decides which tabbed subpanels are shown. loadSurface picks the type,
 * tabs and field values from the class of the surface's description, and saveSurface builds a new
 * description from the subpanels that match the chosen type. Most inner panels follow a
 * loadData/saveData pair in which loadData first resets fields to the defaults of a freshly built
 * domain object and then overlays the given data, so passing null resets them. Several inner
 * panels read the outer combo box, the tabs and shared subpanels such as species injection and
 * layers, so these outer fields must exist before any inner listener runs.
 */
package eltabex.gui.boundcond;
import static eltabex.Intl.intl;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.ZoneComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Panel which handles editing a surface.  This is a rather complicated panel since there are a number of
 * subpanels in it which allow the user to edit data particular to the surface type being used.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
	/**
	 * Wraps a single labelled zone-path picker, without a check box, for air-leak surfaces; the
	 * description it builds holds only that path.
	 */
	private static class LeakPanel extends guiPanel
	{
		private final ZonePathPanel d_leakPath;
		public LeakPanel()
		{
			super(new GridBagLayout());
			d_leakPath = new ZonePathPanel(Intl.intl("Leak Path:"), false);
			GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
		}
		/**
		 * A null description clears both zone choices; otherwise the description's leak path is
		 * copied into the picker.
		 */
		public void loadData(LeakSurfDesc desc)
		{
			if(desc == null)
			{
				d_leakPath.loadData(null);
				return;
			}
			d_leakPath.loadData(desc.d_leak);
		}
		/**
		 * Builds a new description on each call; because the picker has no check box, the path is
		 * made from whatever zones are selected, even unselected ones.
		 */
		public LeakSurfDesc save()
		{
			return new LeakSurfDesc(d_leakPath.saveData());
		}
		@Override
		public boolean validateData(boolean warn, boolean strict)
		{
			// Generic field checks run first, then validateLeakage, which may ask the user to
			// confirm a path between zones with no leak area; declining fails validation.
			if(!super.validateData(warn, strict)) return false;
	        if(!d_leakPath.validateLeakage(warn, strict)) return false;
			return true;
		}
	}
	/**
	 * Heat-release editor used by the Burner and General surface types; it forwards loading and
	 * saving to one HRPanel.
	 */
	private class BurnerPanel extends guiPanel 
	{
		private final HRPanel d_hrPanel;
		public BurnerPanel() 
		{
			setLayout(new GridBagLayout());
			d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
			GridBagUtil.add(this,d_hrPanel,0,0,1,1,0,0,0,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
		}
		/**
		 * Returns a new HeatRelease built from the current field values on each call.
		 */
		public HeatRelease getHeatRelease() 
		{
			return d_hrPanel.saveData();
		}
		public void loadData(HeatRelease hrr) 
		{
			d_hrPanel.loadData(hrr);
		}
	}
	
	/**
	 * Shows the surface name read-only; saveSurface never writes it back to the surface.
	 */
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	/**
	 * Surface-type selector. loadSurface replaces its items depending on the description, and
	 * saveSurface compares the selected item by identity with the String constants below, so the
	 * list must only ever hold those constant instances.
	 */
	private final guiComboBox<String> d_profileListBox;
	/**
	 * Rebuilt whenever the type changes or a surface loads; validateData uses indexOfComponent on
	 * it to check only the subpanels currently shown as tabs.
	 */
	private final JTabbedPane d_tabs;	
	private final guiDialog d_parent;
	/**
	 * Self-reference so inner classes can reach the outer panel's tabs and subpanels explicitly.
	 */
	private final SurfacePanel d_surfPanel;
	/**
	 * Each subpanel is created once and reused; a type change only adds or removes them as tabs,
	 * so they keep their field values until loadSurface resets them through clearPanels or their
	 * own loadData.
	 */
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
	/**
	 * Kept in a field so it can be built before the type combo box exists and attached to it
	 * afterwards.
	 */
	private final ItemListener d_surfTypeItemListener;	
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;	
	
	// non-configurable surfaces
	private final guiPanel d_inertDescPanel;
	private final guiPanel d_mirroredDescPanel;
	private final guiPanel d_hvacDescPanel;
	private final guiPanel d_openDescPanel;
	private final guiPanel d_adiabaticDescPanel;
	private final guiPanel d_periodicDescPanel;
	/**
	 * The unit system is read from the running application when the panel is created, so the cast
	 * requires that application to be a EltaBex.
	 */
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	/**
	 * Refreshes the total-thickness label of the layered geometry tab; attached to d_tabs only
	 * while the Layered type is shown.
	 */
	private final ChangeListener d_layeredGeomListener;



	
	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	/**
	 * Surface last passed to loadSurface; the type listener compares its description class with
	 * the chosen type to decide whether the change counts as an edit.
	 */
	private Surface d_currentSurf;
	
	/**
	 * Species list from the mediator; SpecInjPanel.loadData sorts it to build one table row per
	 * species.
	 */
	private ExSpecList d_exSpecList;
	
	/**
	 * These labels pass through Intl.intl, so they depend on the active language. They are fine
	 * for display and matching within one session, but not as stored keys.
	 */
	// Strings used in creating drop down menus and tabs
	public final static String INERT = Intl.intl("Inert");
	public final static String BASIC = Intl.intl("Basic");
	public final static String ADIABATIC = Intl.intl("Adiabatic");
	public final static String MIRROR = Intl.intl("Mirror");
	public final static String OPEN = Intl.intl("Open");
	public final static String HVAC = Intl.intl("HVAC");
	public final static String PERIODIC = Intl.intl("Periodic");
	public final static String BURNER = Intl.intl("Burner");
	public final static String CONSTANT_TEMP = Intl.intl("Heater / Cooler");
	public final static String GENERAL = Intl.intl("General Surface");
	public final static String LAYERED = Intl.intl("Layered");
	public final static String SUPPLY = Intl.intl("Supply");
	public final static String EXHAUST = Intl.intl("Exhaust");
	public final static String AIR_FLOW = Intl.intl("Air Flow");
	public final static String AIR_DUCT = Intl.intl("Air Duct");
	public final static String LEAK = Intl.intl("Air Leak");
	public final static String SPECIES_INJECTION = Intl.intl("Species Injection");
	public final static String PARTICLE_INJECTION = Intl.intl("Particle Injection");
	public final static String HEAT_RELEASE = Intl.intl("Heat Release");
	public final static String GEOMETRY = Intl.intl("Geometry");
	public final static String TEMPERATURE = Intl.intl("Temperature");
	public final static String THERMAL = Intl.intl("Thermal");
	public final static String ADVANCED = Intl.intl("Advanced");
	public final static String LAYERS = Intl.intl("Material Layers");
	// Boundary condition model options
	public final static String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
	public final static String ADIABATIC_OPT = Intl.intl("Adiabatic");
	public final static String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
	public final static String NETFLUX_OPT = Intl.intl("Net Heat Flux");
	public final static String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

  /**
   * Builds the header fields, every subpanel, the type listener and the tab pane, then starts
   * disabled and unmodified until init supplies a surface. Managers and the species list come from
   * the running application's mediator, so the application must be set up before this panel is
   * created.
   */
  public SurfacePanel(guiDialog parent)
  { 
    PyroMod mediator = EltaBex.getApp().getMediator();
    d_surfMgr = mediator.getSurfaceMgr();
    d_matMgr  = mediator.getMaterialMgr();
    d_exSpecList = mediator.getExSpecList();
    d_surfPanel = this;
    setLayout(new GridBagLayout());
    
    d_parent = parent;

    // create general surface props
    guiLabel idLabel = new guiLabel(Intl.intl("Surface ID:"));
    idLabel.setToolTipText("ID");
    d_surfID = new guiTextField();
    d_surfID.setEditable(false);
    
    guiLabel descLabel = new guiLabel(Intl.intl("Description:"));
    descLabel.setToolTipText("FYI");
    d_fyi = new guiTextField();
    
    guiLabel colorLabel = new guiLabel(Intl.intl("Color:"));
    String str = "<html>"+
      Intl.intl("Specifies the color of objects using this surface in the absense<br>"+
      "of an appearance and object color.")+
      "</html>";
    colorLabel.setToolTipText(str);
    d_color = new ColorButton();
    d_color.setMinimumSize(d_color.getPreferredSize());
    // Colour changes are reported to d_comm, the panel's change notifier, so the enclosing dialog
    // sees them as edits.
    d_color.addObserver(d_comm);
    guiLabel appearanceLabel = new guiLabel(Intl.intl("Appearance:"));
    str = "<html>"+
      Intl.intl("Controls how objects using this surface appear in the 3D and 2D<br>"+
      "views when appearances are enabled.")+
      "</html>";
    appearanceLabel.setToolTipText(str);
    d_appearance = new MaterialBtn(true);
    d_appearance.setMinimumSize(d_appearance.getPreferredSize());
    // Appearance updates reach the same notifier by touching d_comm with the update argument.
    d_appearance.addObserver(new IObserver(){public void update(IObservable o,Object a){d_comm.touch(a);}}  ,false);

    // Subpanels are created before any layout or listener that refers to them; the type listener
    // and the tab sizing below read these fields.
    d_burnerPanel = new BurnerPanel();
    d_specInjPanel = new SpecInjPanel();
    d_partInjPanel = new PartInjPanel();
    d_airFlowPanel = new AirFlowPanel();
    d_reactionPanel = new ReactionPanel();
    d_layersPanel = new LayersPanel();
    d_layerPropPanel = new LayersPropPanel();
    d_leakPanel    = new LeakPanel();
    d_thermalPanel = new ThermalPanel();
    d_geomPanel   = new GeomPanel();
    d_GeomPanelLayered = new GeomPanelLayered();
    d_advancedPanel = new CustomFDSPanel(7);
    
    MultiLineLabel desc;
    
    // Each static surface type gets a panel holding one italic, wrapped description label 400
    // pixels wide; the same pattern repeats for all six panels below.
    d_inertDescPanel = new guiPanel();
    GridBagHelper helper = new GridBagHelper(d_inertDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "The default FDS boundary condition representing a smooth wall "+
      "with fixed temperature, TMPA, and emissivity, 0.9. "+
      "Radiative and convective heat transfer is calculated."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();
    
    d_openDescPanel = new guiPanel();
    helper = new GridBagHelper(d_openDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "An FDS surface representing an opening on the boundary of the "+
      "computational domain."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();
    
    d_mirroredDescPanel = new guiPanel();
    helper = new GridBagHelper(d_mirroredDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "An FDS surface used to denote a symmetry plane across which the "+
      "flow is exactly opposite on the other side."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();
    
    d_hvacDescPanel = new guiPanel();
    helper = new GridBagHelper(d_hvacDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "An FDS surface used to denote vents that connect an HVAC system "+
      "to the computational mesh."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();
    
    d_adiabaticDescPanel = new guiPanel();
    helper = new GridBagHelper(d_adiabaticDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "A surface where there is no net heat transfer. FDS internally calculates "+
      "the wall temperature to assure the sum of the radiative and convective "+
      "heat flux is zero."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();
    
    d_periodicDescPanel = new guiPanel();
    helper = new GridBagHelper(d_periodicDescPanel,true);
    desc = new MultiLineLabel(Intl.intl(
      "An FDS surface which can be used with vents on the boundary of "+
      "the domain to define a periodic boundary condition."));
    desc.setFont(desc.getFont().deriveFont(Font.ITALIC));
    desc.setPreferredWidth(400);
    helper.addRow(new Object[]{desc});
    helper.finalizeRows();

    // Header rows: ID and description span three columns; colour and appearance share one row,
    // with the appearance button taking the spare width.
    int row = 0;
    GridBagUtil.add(this,idLabel,0,row,1,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_surfID,1,row++,3,1,0,0,6,1,2,1.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,descLabel,0,row,1,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_fyi,1,row++,3,1,0,0,6,1,2,1.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,colorLabel,0,row,1,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_color,1,row,1,1,0,0,6,12,0,0.0,0.0);
    GridBagUtil.add(this,appearanceLabel,2,row,1,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_appearance,3,row++,1,1,0,0,6,12,0,1.0,0.0);

    // refresh the layered geometry thickness label when its tab is selected
    d_layeredGeomListener = new ChangeListener(){
      @Override
      public void stateChanged(ChangeEvent ce){
        // No tab is selected while the pane is empty, as during a rebuild, so the title lookup is
        // skipped.
        if(d_tabs.getSelectedIndex()==-1)return;
        // Matched by tab title, which works because the Layered branches add the layered geometry
        // panel under the GEOMETRY title.
        if(d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)){
          d_GeomPanelLayered.updateThicknessLbl();
        }
      }
    };
    
    
    // Rebuilds the tab set for the chosen type. Swing calls item listeners for the deselected item
    // as well as the newly selected one, and each call starts from removeAll, so the tabs end up
    // matching the last call. The layered-geometry change listener is removed first so it is
    // attached at most once.
    d_surfTypeItemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        String surf = e.getItem().toString();
        d_tabs.removeAll();
        d_tabs.removeChangeListener(d_layeredGeomListener);
        
        // The type change is marked as an edit, then cleared in the branches below when the loaded
        // surface already has that type's description class, so reselecting the stored type leaves
        // the panel unmodified. The static-text branches never clear it.
        setModified(true);
        if (LAYERED.equals(surf)) {
          d_tabs.addTab(LAYERS,d_layersPanel);
          d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
          d_tabs.addTab(THERMAL, d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
          d_tabs.addChangeListener(d_layeredGeomListener);
          d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
          // Burn-away is offered only here; Layered is the only branch that shows the reaction
          // panel.
          d_reactionPanel.allowBurnAway(true);
          d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          // Layered allows both mass-fraction and mass-flux species injection, so both radio
          // buttons stay visible.
          d_specInjPanel.setInjectionOptions(true,true);
          // Layered offers a calculated temperature in place of a fixed one; updateOptions also
          // resets the thermal fields to this set's defaults.
          d_thermalPanel.updateOptions(CALC_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
            setModified(false);
          }
        } else if (EXHAUST.equals(surf)) {
          // Exhaust shows only the air-flow and thermal tabs; the per-species flux option is
          // hidden and the air-flow panel skips species injection for this type.
          d_tabs.add(AIR_FLOW, d_airFlowPanel);
          d_airFlowPanel.enableExSpecMassFlux(false);
          d_airFlowPanel.setVelAboveZeroOnly(true);
          // Passing the type label lets the air-flow panel decide whether the total mass flux
          // option is shown.
          d_airFlowPanel.setSurfaceDescription(surf);
          d_tabs.add(THERMAL, d_thermalPanel);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc) {
            setModified(false);
          }
        } else if (SUPPLY.equals(surf)) {
          d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
          d_tabs.addTab(THERMAL, d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_geomPanel);
          d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          // updateBlower reads the combo's selected item, so for Supply it switches the species
          // panel between mass-flux-only and mass-fraction-only modes to match the rate choice.
          d_airFlowPanel.updateBlower();
          d_airFlowPanel.enableExSpecMassFlux(true);
          d_airFlowPanel.setVelAboveZeroOnly(true);
          d_airFlowPanel.setSurfaceDescription(surf);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc) {
            setModified(false);
          }
        } else if (CONSTANT_TEMP.equals(surf)) {
          d_tabs.addTab(THERMAL,d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_geomPanel);
          d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc) {
            setModified(false);
          }
        } else if (GENERAL.equals(surf)) {
          // General combines the air-flow, thermal, geometry, injection and heat-release tabs of
          // the other types, with its flow-rate fields limited to values above zero.
          d_tabs.addTab(AIR_FLOW,d_airFlowPanel);
          d_tabs.addTab(THERMAL,d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_geomPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
          d_airFlowPanel.updateBlower();
          d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
          d_airFlowPanel.setVelAboveZeroOnly(true);
          d_airFlowPanel.setSurfaceDescription(surf);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT,ADIABATIC_OPT,NETFLUX_OPT,TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof GeneralSurfDesc) {
            setModified(false);
          }
        } else if (BURNER.equals(surf)) {
          // Burner pairs the heat-release tab with the thermal, geometry and particle tabs.
          d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
          d_tabs.addTab(THERMAL,d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_geomPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT,ADIABATIC_OPT,NETFLUX_OPT,TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
            setModified(false);
          }
        } else if (LEAK.equals(surf)) {
          // An air leak shows only the zone-path picker.
          d_tabs.addTab(LEAK,d_leakPanel);
          if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc) {
            setModified(false);
          }
        } else if (INERT.equals(surf) || BASIC.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_inertDescPanel);
        } else if (OPEN.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_openDescPanel);
        } else if (HVAC.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_hvacDescPanel);
        } else if (MIRROR.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_mirroredDescPanel);
        } else if (ADIABATIC.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_adiabaticDescPanel);
        } else if (PERIODIC.equals(surf)) {
          d_tabs.addTab(Intl.intl("Properties"), d_periodicDescPanel);
        } else {
          d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
        }
        // Every branch ends here, so the Advanced tab is always the last one.
        d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
      }
    };

    // Initial list of editable types; loadSurface replaces it for static descriptions.
    d_profileListBox = new guiComboBox(new Object[]
      {BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK});
    d_profileListBox.addItemListener(d_surfTypeItemListener);

    GridBagUtil.add(this,new guiLabel(Intl.intl("Surface Type")+":"),0,row,1,1,0,0,
                   6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_profileListBox,1,row++,3,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);

    // create tabbed pane
    d_tabs = new JTabbedPane();
    // Placeholder tab until init loads a surface.
    d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
    // The listed subpanels are passed so the pane's preferred size takes them into account before
    // any of them is added as a tab.
    d_tabs.setPreferredSize(
      PyroGuiUtil.determineMinimumTabbedPaneSize(d_burnerPanel,
                     d_specInjPanel, d_partInjPanel,
                     d_airFlowPanel,d_reactionPanel,
                     d_layersPanel,d_layerPropPanel,
                     d_leakPanel));
    GridBagUtil.add(this,d_tabs,0,row++,100,1,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0);

    // Stays disabled until init receives a non-null surface.
    setEnabled(false);
    setModified(false);
  }
	/*
	 * Editor members
	 */

	@Override
	public void init(Surface surf) {
		// A null surface leaves the panel and tabs disabled and keeps whatever was shown last.
		setEnabled(surf != null);
		d_tabs.setEnabled(surf != null);
		if (surf != null) {
			// loadSurface runs before the header fields are filled; its type selections can fire
			// the type listener, and the final setModified(false) clears any flag those raised.
			loadSurface(surf);
			d_surfID.setText(surf.getName());
			d_fyi.setText(surf.getFYI());
			d_color.setColor(surf.getColor());
			d_appearance.setMaterial(surf.getAppearance());

			// Predefined surfaces are shown but not editable; commit asserts it is never given
			// one.
			if (surf.isPredefined())
				setEnabled(false);
		}
		setModified(false);
	}

	@Override
	public void setEnabled(boolean bEnable) {
		super.setEnabled(bEnable);
	}

	/**
	 * Writes into the given surface, with no domain, only when a silent validation passes;
	 * otherwise returns null and leaves the surface untouched.
	 */
	@Override
	public Surface preview(Surface surf) {
		if (!validateData(false, false))
			return null;

		saveSurface(null, surf);

		return surf;
	}

	/**
	 * The save runs as a one-time task handed to the model's task manager under the name Edit
	 * Surface, with the domain passed so the air-flow and species panels receive it; the panel is
	 * then marked unmodified and the same surface object is returned.
	 */
	@Override
	public Surface commit(final Surface surf) {
		assert !(surf.isPredefined());
		final PyroMod domain = EltaBex.getApp().getMediator();

		AOneTimeTask task = new AOneTimeTask() {
			@Override
			public void run() {
				saveSurface(domain, surf);
			}

		};
		domain.getTaskManager().exec(task, intl("Edit Surface"));

		setModified(false);
		return surf;
	}

	/**
	 * Writes the common attributes, then replaces the description with one built from the
	 * subpanels of the selected type. The comparisons are by identity, so they match only the
	 * constant instances the combo was filled with. Adiabatic, Mirror, HVAC, Open and Periodic
	 * have no branch here and keep the surface's existing description.
	 */
	public void saveSurface(PyroMod domain, Surface surf) {
		// Common attributes
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance(d_appearance.getMaterial());

		String selectedItem = (String) d_profileListBox.getSelectedItem();
		if (selectedItem == INERT) {
			surf.setSurfDesc(new SurfDescStatic.Inert());
		} else if (selectedItem == BASIC)
			surf.setSurfDesc(Surface.newBasicDesc());
		else if (selectedItem == EXHAUST) {
			// domain is null when called from preview; it is only passed on to the air-flow and
			// species panels.
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(domain), d_thermalPanel.saveData()));
		} else if (selectedItem == LAYERED) {
			// The layers panel returns the layer list as v1 and the layer divide as v2, which is
			// null unless enabled and within the layer count.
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

		// Custom properties from the Advanced panel are saved for every type, after the
		// description.
		d_advancedPanel.save(Collections.singleton(surf));
	}

	/**
	 * Clears tabs and shared subpanels, then chooses the type list, selected type, tabs and field
	 * values from the description's class; an unrecognised description gets an empty Properties
	 * tab and the first type. The Advanced tab is added last, and the previously selected tab is
	 * restored if the new layout still holds it.
	 */
	private void loadSurface(Surface surf) {
		// Preserve selected tab if possible.
		guiPanel selectedComp = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		d_currentSurf = surf;

		clearPanels();
		ISurfDesc surfDesc = surf.getSurfDesc();

		// Load enum at-load state
		d_profileListBox.setItems(new String[] { BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK });

		if (surfDesc instanceof SurfDescStatic) {
			getEmptyPanel();

			// Static descriptions are offered only static types, so switching among them keeps a
			// static kind of description.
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
				// Static descriptions not matched above show the inert text; only a surface named
				// INERT swaps the list to the static set and selects INERT before BASIC is
				// requested.
				d_tabs.addTab(intl("Properties"), d_inertDescPanel);
				if (surf.getName().equals("INERT")) {
					d_profileListBox.setItems(new String[] { HVAC, MIRROR, OPEN, INERT, PERIODIC });
					d_profileListBox.setSelectedItem(INERT);
				}
				d_profileListBox.setSelectedItem(BASIC);
			}

		} else if (surfDesc instanceof LayeredSurfDesc) {
			// Each layered subpanel is filled from the matching field of the description. The
			// thermal panel is loaded after the type is selected because selecting can fire the
			// type listener, whose updateOptions call resets the thermal fields; the other types
			// below follow the same order.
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
			d_tabs.add(AIR_FLOW, d_airFlowPanel);
			// true limits the flow-rate fields to values above zero.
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

			// General loads the air flow without the above-zero limit; the type listener, if it
			// fires, applies its own limit afterwards.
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
			// Unrecognised descriptions fall back to a blank tab and the first listed type.
			d_tabs.addTab(intl("Properties"), getEmptyPanel());
			d_profileListBox.setSelectedIndex(0);
		}

		d_tabs.addTab(intl("Advanced"), d_advancedPanel);
		// Cleared before loading so properties from the previous surface do not carry over.
		d_advancedPanel.clear();

		d_advancedPanel.load(Collections.singleton(surf),
				new CustomFDSPanel.AdvPropWrapper(surf.isForceWrite(), 1));

		try {
			// JTabbedPane throws IllegalArgumentException when the component is not one of its
			// tabs, including when nothing was selected before.
			d_tabs.setSelectedComponent(selectedComp);
		} catch (IllegalArgumentException ex2) {
			// previously selected tab is not present for this surface type
		}

		d_profileListBox.revalidate();
	}

	/**
	 * Resets the shared subpanels by loading null into each, so a tab shown for the new surface
	 * type does not hold the previous surface's data.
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

	/**
	 * Returns a fresh panel on each call, so a placeholder is never shared between tabs.
	 */
	private guiPanel getEmptyPanel() {
		return new guiPanel();
	}

	@Override
	public boolean validateData(boolean bShowMessage, boolean bMoveHereOnError) {
		// After the generic checks, only subpanels present as tabs are checked: a particle type
		// must be chosen when emission is on, species mass fractions must sum to at most one, and
		// custom ramps must have values. Each failure can move to the tab and show a message.
		if (!super.validateData(bShowMessage, bMoveHereOnError))
			return false;

		if (d_tabs.indexOfComponent(d_partInjPanel) > -1)
			if (d_partInjPanel.d_emitPartCB.isSelected() && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
				if (bMoveHereOnError)
					d_tabs.setSelectedComponent(d_partInjPanel);
				if (bShowMessage)
					guiDialog.showInvalidEntryMessage(this,
							intl("A Particle Type must be chosen if Emit Particles is selected."));

				return false;
			}

		if (d_tabs.indexOfComponent(d_specInjPanel) > -1)
			if (!d_specInjPanel.isMassFracOK()) {
				if (bMoveHereOnError)
					d_tabs.setSelectedComponent(d_specInjPanel);
				if (bShowMessage)
					guiDialog.showInvalidEntryMessage(this,
							intl("The values for mass fraction must add up to 1 or less."));

				return false;
			}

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

	/**
	 * Both overloads pass the same fixed configuration value to TimeFunctionEditor; only the label
	 * differs.
	 */
	private TimeFunctionEditor newTimeFuncEditor() {
		return newTimeFuncEditor(intl("Ramp-Up Time"));
	}

	private TimeFunctionEditor newTimeFuncEditor(String name) {
		return new TimeFunctionEditor(name, 29);
	}

	/**
	 * Marker type with no members; IAirflowConfig extends it.
	 */
	private interface IPanelConfig<T> {

	}

  // Panel configs
  private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
    /** @return true if the rate types should allow the TotalMassFlux option */
    boolean supportTotalMassFlux();
  }


  /**
   * Editor for an AirFlow: one of four rate choices (normal velocity, volume flux, total mass
   * flux, per-species mass flux), tangential velocities, a ramp-up function and a wind profile. It
   * also drives the species injection panel, whose list is stored inside the rate for every type
   * but Exhaust.
   */
  private class AirFlowPanel extends guiPanel {

    private guiRadioButton d_velRB;
    private guiRadioButton d_volumeFluxRB;
    private guiRadioButton d_massFluxTotalRB;
    private guiRadioButton d_exSpecMassFluxRB;

    private final ValueField<UnitDouble> d_vel;
    private final ValueField<UnitDouble> d_volumeFlux;
    private final ValueField<UnitDouble> d_massFluxTotal;
    private final ValueField<UnitDouble> d_velT;
    private final ValueField<UnitDouble> d_velBT;
    private final ValueField<UnitDouble> d_atmProfOrig;

    private guiDoubleField d_atmProfExp;

    private guiComboBox d_windCombo;
    private final ComponentGroup d_windGroup;

    private final TimeFunctionEditor d_RampTimeEditor;

    @SuppressWarnings("unused")
    private IAirflowConfig d_typeConfig;

    public AirFlowPanel() {
      setLayout(new GridBagLayout());

      d_velRB = new guiRadioButton(Intl.intl("Specify Velocity") + ":");
      d_vel = ValueFields.udFld(UnitSystem.getSource(8));

      d_volumeFluxRB =
          new guiRadioButton(Intl.intl("Specify Volume Flow") + ":");
      d_volumeFlux = ValueFields.udFld(UnitSystem.getSource(24));

      d_massFluxTotalRB =
          new guiRadioButton(Intl.intl("Specify Total Mass Flux") + ":");
      d_massFluxTotal=ValueFields.udFld(UnitSystem.getSource(44));
      d_massFluxTotal.setPreferredSize(new Dimension(150, 20));

      d_exSpecMassFluxRB =
          new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));

      d_velT  = ValueFields.udFld(UnitSystem.getSource(8));
      d_velBT = ValueFields.udFld(UnitSystem.getSource(8));
      // The tangential fields are narrowed to six columns so both fit side by side in one row.
      setColumns(6, d_velT, d_velBT);

      d_RampTimeEditor = newTimeFuncEditor();

      guiLabel pAtmExpL = new guiLabel(Intl.intl("Atmospheric Profile Exponent") + ":");
      d_atmProfExp = new guiDoubleField(0.3);
      guiLabel pAtmOrigL = new guiLabel(Intl.intl("Atmospheric Profile Origin") + ":");
      d_atmProfOrig = ValueFields.udFld(UnitSystem.getSource(0));

      // The atmospheric exponent and origin controls are grouped so they show and hide together;
      // hidden unless the Atmospheric profile is chosen.
      d_windGroup = new ComponentGroup();
      d_windGroup.add(pAtmExpL);
      d_windGroup.add(d_atmProfExp);
      d_windGroup.add(pAtmOrigL);
      d_windGroup.add(d_atmProfOrig);
      d_windGroup.setVisible(false);

      guiLabel l = new guiLabel(Intl.intl("Wind Profile") + ":");
      final String topHatName = Intl.intl("Top Hat (Default)");
      final String parabolicName = Intl.intl("Parabolic");
      final String atmosphericName = Intl.intl("Atmospheric");
      final String[] profileNames = { topHatName, parabolicName, atmosphericName };
      d_windCombo = new guiComboBox(profileNames);
      // Reacts to the item's text, so both the deselect and select events run; the last one, for
      // the newly selected item, sets the final visibility.
      d_windCombo.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            Object o = e.getItem();
            String s = o.toString();
            boolean visible = false;

            if (atmosphericName.equals(s)) {
              visible = true;
            }

            d_windGroup.setVisible(visible);
          }
      });

      int y = 0;

      // row 1
      GridBagUtil.add(this,
                      new TitleSeparator(Intl.intl("Normal Flow Rate")),
                      0, y++, 10, 1,
                      12, 12, 6, 0, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 2
      GridBagUtil.add(this, d_velRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_vel, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 3
      GridBagUtil.add(this, d_volumeFluxRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_volumeFlux, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 4
      GridBagUtil.add(this, d_massFluxTotalRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_massFluxTotal, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 5
      GridBagUtil.add(this, d_exSpecMassFluxRB, 0, y++, 10, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 6
      guiPanel pTangent = new guiPanel(new GridBagLayout());
      GridBagUtil.add(pTangent, d_velT, 0, 0, 1, 1,
                      0, 0, 0, 12,
                      GridBagConstraints.HORIZONTAL,
                      1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(pTangent, d_velBT, 1, 0, 1, 1,
                      0, 0, 0, 0,
                      GridBagConstraints.HORIZONTAL,
                      1.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")),
                      0, y, 2, 1,
                      0, 12, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, pTangent, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 7
      d_RampTimeEditor.addToPanel(this, 0, y++, 0, 12, 6, 12);

      // row 8
      GridBagUtil.add(this, l, 0, y, 1, 1,
                      0, 12, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_windCombo, 1, y++, 1, 1,
                      0, 0, 6, 6, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 9
      GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL),
                      0, y++, 10, 1,
                      0, 12, 6, 0, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 10
      GridBagUtil.add(this, pAtmExpL, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_atmProfExp, 2, y++, 1, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 11
      GridBagUtil.add(this, pAtmOrigL, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_atmProfOrig, 2, y++, 1, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.addGlue(this);

      // Radio button group linkage
      ButtonGroup g = new ButtonGroup();
      g.add(d_velRB);
      g.add(d_volumeFluxRB);
      g.add(d_massFluxTotalRB);
      g.add(d_exSpecMassFluxRB);

      d_velRB.setSelected(true);

      // Hook up enable/disables.
      LinkStatus.link(d_velRB, new Component[] { d_vel });
      LinkStatus.link(d_volumeFluxRB, new Component[] { d_volumeFlux });
      LinkStatus.link(d_massFluxTotalRB, new Component[] { d_massFluxTotal });

      // Any rate change may switch the species panel's injection mode and toggles the ramp editor,
      // which per-species flux does not use.
      ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateBlower();
          updateRampEditorEnabled();
        }
      };

      d_volumeFluxRB.addActionListener(buttonListener);
      d_velRB.addActionListener(buttonListener);
      d_massFluxTotalRB.addActionListener(buttonListener);
      d_exSpecMassFluxRB.addActionListener(buttonListener);
    }



    /**
     * Beyond the field and ramp checks, when mod is true the atmospheric origin is compared with
     * the simulation's ground level, whichever profile is selected, and the user is asked to
     * confirm a lower origin. Only Cancel fails; closing the dialog returns CLOSED_OPTION and
     * passes.
     */
    public boolean validateData(boolean mod, boolean complete) {
      if (super.validateData(mod, complete) == false) {
        return false;
      }
      if (d_RampTimeEditor.validateData(mod, complete) == false) {
        return false;
      }
      if (mod) {
        // Warn if the origin is below the ground level.
        UnitDouble groundLevel = EltaBex.getApp().getMediator().getSimParams()
                                 .getEnvironment().getGroundLevel();
        UnitDouble originLevel = d_atmProfOrig.getValue();

        if (originLevel.compareTo(groundLevel) < 0) {
          String warning = Intl.intl("Warning: Atmospheric prifile origin "
                                     + "below simulation\nparameter "
                                     + "GROUND_LEVEL.");
          int retVal = JOptionPane.showConfirmDialog(this,
                                                     warning, Intl.intl("Warning"),
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.WARNING_MESSAGE);

          if(retVal == JOptionPane.CANCEL_OPTION) {
            return(false);
          }
        }
      }

      return true;
    }

    @SuppressWarnings("unused")
    private void enableExSpecMassFlux(boolean v) {
      if (v == false && true == d_exSpecMassFluxRB.isSelected()) {
        d_velRB.setSelected(true);
      }

      d_exSpecMassFluxRB.setVisible(v);
    }


    /**
      * Sets visibility of the total mass flux radio button based on
      * whether we're a supply.
      */
    public void setSurfaceDescription(String description) {
      // Any other label shows the total mass flux option again but leaves the selection as it is.
      if (SUPPLY.equals(description)) {
        // Supplies hide the total mass flux option.
        d_massFluxTotalRB.setVisible(false);
        d_massFluxTotal.setVisible(false);
        // If total mass flux is selected fall back to velocity.
        if (d_massFluxTotalRB.isSelected()) {
          d_velRB.setSelected(true);
        }
      }
      else {
        d_massFluxTotalRB.setVisible(true);
        d_massFluxTotal.setVisible(true);
      }
    }


    /** Sets the column count of the text fields among the given components.
      */
    private void setColumns(int n, Component ... comp) {
      for (Component c : comp) {
        if (c instanceof JTextField) {
          ((JTextField) c).setColumns(n);
        }
      }
    }


    /**
     * Acts only for Supply and General: per-species flux sets the species panel to mass flux only,
     * any other rate to mass fraction only. Other types leave the species panel's options as they
     * are. It reads the outer combo, so it must not run before d_profileListBox is assigned.
     */
    public void updateBlower() {
      if (d_profileListBox.getSelectedItem().equals(SUPPLY) ||
          d_profileListBox.getSelectedItem().equals(GENERAL)) {
        if (d_exSpecMassFluxRB.isSelected()) {
          d_specInjPanel.setInjectionOptions(true, false);
        }
        else {
          d_specInjPanel.setInjectionOptions(false, true);
        }
      }
    }


    /**
     * Applies the same bound to the velocity, volume flux and total mass flux fields.
     */
    private void setVelAboveZeroOnly(boolean onlyPostive) {
      setVelAboveZero(d_vel, onlyPostive);
      setVelAboveZero(d_volumeFlux, onlyPostive);
      setVelAboveZero(d_massFluxTotal, onlyPostive);
    }

    /**
     * The field's text is read first and written back after the filter is swapped, so the shown
     * value survives the change; the bound is in the field's own unit.
     */
    private void setVelAboveZero(ValueField<UnitDouble> field, boolean onlyPostive) {
      // Restrict the field to values above zero if requested.
      Unit unit = ((UnitDoubleFormat) field.getFormat())
                  .getUnitType().getUnit();
      String value = field.getText();

      field.setFilter(onlyPostive
                      ? UnitDoubleVR.above(0.0, unit, true)
                      : UnitDoubleVR.UNBOUNDED);
      field.setText(value);
    }

    /**
     * Per-species flux has no ramp-up function here; saveData then stores the default function.
     */
    public void updateRampEditorEnabled() {
      if (d_exSpecMassFluxRB.isSelected()) {
        d_RampTimeEditor.setEnabled(false);
      }
      else {
        d_RampTimeEditor.setEnabled(true);
      }
    }

    /**
     * Resets every field to the defaults of newly built AirFlow parts, selects velocity and the
     * top-hat profile, and applies the sign limit; a null air flow stops there. Otherwise the
     * rate's class picks the radio button and value, followed by the tangential velocities, the
     * ramp function and the profile.
     */
    public void loadData(AirFlow a, boolean onlyPostive) {
      AirFlow a0 = new AirFlow();
      d_vel.setValue(new AirFlow.NormalVel().val);
      d_velT.setValue(((AirFlow.NormalVel) a0.d_rate).tanVelU);
      d_velBT.setValue(((AirFlow.NormalVel) a0.d_rate).tanVelV);
      d_volumeFlux.setValue(new AirFlow.VolumeFlux().val);
      d_massFluxTotal.setValue(new AirFlow.TotalMassFlux().val);
      d_atmProfExp.setValue(new AirFlow.AtmosphericProf().d_exponent);
      d_atmProfOrig.setValue(new AirFlow.AtmosphericProf().d_origin);

      d_velRB.setSelected(true);
      // Runs with velocity selected, so for Supply and General the species panel is set to mass
      // fraction before any stored rate is applied.
      updateBlower();
      d_windCombo.setSelectedIndex(0);

      setVelAboveZeroOnly(onlyPostive);

      if (a == null) {
         return;
      }

      if (a.d_rate instanceof AirFlow.NormalVel) {
        d_velRB.setSelected(true);
        d_vel.setValue(((AirFlow.NormalVel) a.d_rate).val);
      }
      else if (a.d_rate instanceof AirFlow.VolumeFlux) {
        d_volumeFluxRB.setSelected(true);
        d_volumeFlux.setValue(((AirFlow.VolumeFlux) a.d_rate).val);
      }
      else if (a.d_rate instanceof AirFlow.TotalMassFlux) {
        d_massFluxTotalRB.setSelected(true);
        d_massFluxTotal.setValue(((AirFlow.TotalMassFlux) a.d_rate).val);
      }
      else {
        // Any other rate class is treated as per-species mass flux, which carries no value of its
        // own.
        d_exSpecMassFluxRB.setSelected(true);
      }

      // Exhaust keeps no species injection; identity comparison works because the combo holds the
      // EXHAUST constant itself.
      if (d_profileListBox.getSelectedItem() != EXHAUST) {
        d_specInjPanel.loadData(a.d_rate.specInj);
      }

      // Must follow the radio selection above so the ramp editor's enabled state matches the
      // loaded rate.
      updateRampEditorEnabled();

      d_velT.setValue(a.d_rate.tanVelU);
      d_velBT.setValue(a.d_rate.tanVelV);

      d_RampTimeEditor.loadFunction(a.d_rate.func);

      if (a.d_profile instanceof AirFlow.ParabolicProf) {
        d_windCombo.setSelectedIndex(1);
        d_windGroup.setVisible(false);
      }
      else if (a.d_profile instanceof AirFlow.AtmosphericProf) {
        d_windCombo.setSelectedIndex(2);
        d_windGroup.setVisible(true);

        AirFlow.AtmosphericProf atmProf = (AirFlow.AtmosphericProf) a.d_profile;

        d_atmProfExp.setValue(atmProf.d_exponent);
        d_atmProfOrig.setValue(atmProf.d_origin);
      }
      else {
        d_windCombo.setSelectedIndex(0);
        d_windGroup.setVisible(false);
      }
    }


    /**
     * Builds the rate from the selected radio button with the shared tangential velocities, ramp
     * function and species list, then the profile from the wind combo index: 0 top hat, 1
     * parabolic, 2 atmospheric.
     */
    public AirFlow saveData(PyroMod mod) {
      SpecInjList specInj = null;

      if (d_profileListBox.getSelectedItem() != EXHAUST) {
        specInj = d_specInjPanel.saveData(mod);
      }

      TimeFunction f;

      // The ramp editor is disabled only for per-species flux, which is then saved with the
      // default time function.
      if (d_RampTimeEditor.isEnabled()) {
        f = d_RampTimeEditor.saveFunction();
      }
      else {
        f = TimeFunction.newDefault();
      }

      AirFlow.Rate r;
      UnitDouble tangentialU = d_velT.getValue();
      UnitDouble tangentialV = d_velBT.getValue();

      if (d_velRB.isSelected()) {
        r = new AirFlow.NormalVel(d_vel.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else if (d_volumeFluxRB.isSelected()) {
        r = new AirFlow.VolumeFlux(d_volumeFlux.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else if (d_massFluxTotalRB.isSelected()) {
        r = new AirFlow.TotalMassFlux(d_massFluxTotal.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else {
        r = new AirFlow.ExSpecMassFlux(tangentialU, tangentialV, f, specInj);
      }

      AirFlow.IProfile p;
      int i = d_windCombo.getSelectedIndex();

      if (i == 1) {
        p = new AirFlow.ParabolicProf();
      }
      else if (i == 2) {
        // The exponent is taken from the field as a Double and the origin as a UnitDouble.
        p = new AirFlow.AtmosphericProf(((Double) d_atmProfExp.getValue()).doubleValue(),
                                        (UnitDouble) d_atmProfOrig.getValue());
      }
      else {
        p = new AirFlow.TopHatProf();
      }

      return new AirFlow(r, p);
    }
  } // end class AirFlowPanel

    /**
     * Combo for the layer backing that also owns the gap temperature label and field, which
     * LayersPropPanel lays out beside it; they are visible only while Air Gap is selected.
     */
    private static class BackingComboBox extends guiComboBox<String>
    {
        private static final String AIR_GAP = Intl.intl("Air Gap");
        private static final String EXPOSED = Intl.intl("Exposed");
        private static final String INSULATED = Intl.intl("Insulated");

        public final guiLabel d_airTempLab;
        public final ValueField<UnitDouble> d_airTempFld;

        public BackingComboBox(UnitSystem us)
        {
            super(new String[] { AIR_GAP, EXPOSED, INSULATED });

            setMinimumSize(getPreferredSize());

            d_airTempLab = new guiLabel(Intl.intl("Gap Temperature:"));
            d_airTempFld = ValueFields.udFld(UnitSystem.getSource(1));
            // The alias maps a null value to the texts TMPA and empty, and null is allowed, so an
            // unset gap temperature differs from zero.
            ValueFields.getFormat(d_airTempFld).alias(null, new String[] { "TMPA", "" });
            d_airTempFld.setNullAllowed(true);
            d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());

            addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    updateVisibility();
                }
            });
        } //BackingComboBox
        
        /**
         * Overridden so showing or hiding the combo also re-evaluates the gap temperature
         * controls.
         */
        public void setVisible(boolean vis)
        {
            super.setVisible(vis);
            updateVisibility();
        } //setVisible
        
        public void updateVisibility()
        {
            // Identity comparison with the AIR_GAP constant, which is the instance placed in the
            // item list.
            boolean airGap = (getSelectedItem() == AIR_GAP);
            d_airTempLab.setVisible(airGap);
            d_airTempFld.setVisible(airGap);   
        } //updateVisibility

        public Backing getBacking()
        {
            // Any selection other than Air Gap or Exposed, including none, yields INSULATED.
            String s = (String) getSelectedItem();
            if (s == AIR_GAP)
                return new Backing.AirGap((UnitDouble) d_airTempFld.getValue());
            else if (s == EXPOSED)
                return Backing.EXPOSED;
            else
                return Backing.INSULATED;
        } //getBacking

        public void setBacking(Backing b)
        {
            // An unknown or null backing selects Insulated; the gap temperature is only written
            // for an air gap.
            if (b instanceof Backing.AirGap)
            {
                setSelectedItem(AIR_GAP);
                d_airTempFld.setValue(((Backing.AirGap) b).d_airTemp);
            }
            else if (b instanceof Backing.Exposed)
                setSelectedItem(EXPOSED);
            else 
                setSelectedItem(INSULATED);

        } //setBacking
    } //BackingComboBox

    /**
     * Table editor for material layers: each row holds a thickness, a collection of material
     * components with mass fractions, and an Edit button column. The layer divide is an optional
     * number, enabled by a check box, that may not exceed the number of complete layers.
     */
    private class LayersPanel extends guiPanel
    {
        private final guiTable d_table;
        private final guiCheckBox d_layerDivideCB;
        private final guiDoubleField d_layerDivideFld;
        /**
         * Used both as the table's row cap and as the cap on materials per layer in
         * SurfCompCollectionEditor.
         */
        private final int d_rowLimit = 20;
        private final guiLabel d_messageLabel;

        public LayersPanel()
        {
            setLayout(new GridBagLayout());

            d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide") + ":");
            d_layerDivideFld = new guiDoubleField(DoubleVR.above(0.0, true));
            LinkStatus.link(d_layerDivideCB, new Component[] { d_layerDivideFld });

            d_messageLabel = new guiLabel("");
            d_messageLabel.setForeground(Color.red);

            // With no materials in the model the table is created disabled, and loadData shows a
            // red message.
            if (! d_matMgr.flatten().isEmpty())
            {
                d_table = new guiTable(new SurfLayersTable(), 24);
            }
            else
            {
                d_table = new guiTable(new SurfLayersTable(), 0);
                d_table.setEnabled(false);
            }
            Unit lengthUnit = EltaBex.getApp().getUnitSystem().getLengthUnit();


            // The length (in rows) where the table won't add any more rows.
            d_table.setRowLimit(d_rowLimit);
            // Column 0 edits thickness in the length unit read at construction; column 1 is a text
            // editor parsed by parseSCCollection, with a clipboard that imports materials; column
            // 2 is the Edit button.
            d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(lengthUnit));
            d_table.getColumnModel().getColumn(1).setCellEditor(new SurfCompCollectionEditor(d_surfMgr, d_matMgr));
            d_table.getColumnModel().getColumn(1).setCellRenderer(new SurfCompCollectionRenderer());
            d_table.setClipboard(1, new SurfCompCollectionClipboard());
            d_table.getColumnModel().getColumn(2).setCellEditor(new EditCompEditor());
            d_table.getColumnModel().getColumn(2).setCellRenderer(new EditCompRenderer());

            TableColumnModel colModel = d_table.getColumnModel();
            colModel.getColumn(0).setPreferredWidth(40);
            colModel.getColumn(1).setPreferredWidth(150);
            colModel.getColumn(2).setPreferredWidth(40);

            int viewableWidth = d_table.autoSizeColumns(10);
            d_table.setPreferredScrollableViewportSize(new Dimension(viewableWidth, 10));
            guiTableEditor scrollPane = new guiTableEditor(d_table, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            int row = 0;
            GridBagUtil.add(this, d_layerDivideCB, 0, row, 1, 1, 12, 12, 6, 6, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_layerDivideFld, 1, row++, 1, 1, 12, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, new TitleSeparator(LAYERS), 0, row++, 2, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
            GridBagUtil.add(this, scrollPane, 0, row++, 2, 1, 0, 30, 6, 12, 1, 1.0, 1.0, 17);
            GridBagUtil.add(this, d_messageLabel, 0, row++, 1, 1, 0, 12, 12, 12, 0, 0.0, 0.0, 17);
        } //LayersPanel

        /**
         * Updates this panel's internal data representation of the data being edited.
         *
         * @param sc the data to load into this panel
         */
        public void loadData(SurfComposition sc)
        {
            // Empties the table by selecting and removing every row and unchecks the divide; a
            // null composition leaves it that way.
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_table.clearSelection();
            d_layerDivideCB.setSelected(false);

            if (sc == null)
                return;

            d_layerDivideCB.setSelected(sc.d_layerDivide != null);
            if (sc.d_layerDivide != null)
                d_layerDivideFld.setValue(sc.d_layerDivide);

            List<SurfComposition.SurfLayer> m = sc.d_layers;
            ResizableTableModel model = (ResizableTableModel) d_table.getModel();
            for (int row = 0; row < m.size(); row++)
            {
                Object[] lay = new Object[3];
                lay[0] = m.get(row).d_thickness;
                // A new list is placed in the cell so table edits do not change the loaded
                // composition's own list.
                lay[1] = new ArrayList(m.get(row).getComponents());
                lay[2] = null; // Used to display "Edit" button in table. No value is
                // necessary.
                model.insertRow(row, lay);
            }
            // The message is refreshed on each load from the current material manager.
            if (EltaBex.getApp().getMediator().getMaterialMgr().flatten().isEmpty())
                d_messageLabel.setText(Intl.intl("No materials currently exist in the model."));
            else
                d_messageLabel.setText("");
        } //loadData

        /**
         * Gathers current input for this panel and constructs the layers and layer divide.
         *
         * @return the data currently in this panel.
         */
        public Pair<List<SurfComposition.SurfLayer>, Double> saveData()
        {
            // Rows missing a thickness or a composition are skipped. The divide is returned only
            // when its box is checked and its value is at most the number of layers kept: a divide
            // of 2.5 with three complete layers is kept, with two it becomes null.
            ArrayList<SurfComposition.SurfLayer> sl = new ArrayList<SurfComposition.SurfLayer>(d_table.getRowCount());
            for (int row = 0; row < d_table.getRowCount(); row++)
            {
                if (d_table.getValueAt(row, 0) == null || d_table.getValueAt(row, 1) == null)
                    continue;

                SurfComposition.SurfLayer lay = new SurfComposition.SurfLayer((UnitDouble) d_table.getValueAt(row, 0), (Collection) d_table.getValueAt(row, 1));
                sl.add(lay);
            }

            Double layDivi = null;
            if (d_layerDivideCB.isSelected() && (Double) d_layerDivideFld.getValue() <= sl.size())
                layDivi = (Double) d_layerDivideFld.getValue();

            return new Pair(sl, layDivi);
        } //saveData

        /**
         * Checks this panel's state and shows an error message
         * if the state is invalid.
         *
         * @return true if the state is valid, false if not
         */
        public boolean validateData(boolean doAction, boolean manual)
        {
            // A row with any value must have both: a row with only a thickness, or only a
            // composition, fails with a blank-field error. The divide is then compared with the
            // number of non-empty rows, so three rows and a divide of 3.5 fail.
            if (!super.validateData(doAction, manual))
                return false;
            // Rows with a thickness or a composition are counted as layers, and the divide is
            // compared with that count.
            int count = 0;
            for (int row = 0; row < d_table.getRowCount(); row++)
                if (d_table.getValueAt(row, 0) != null || d_table.getValueAt(row, 1) != null)
                {
                    count++;
                    // The second part of this test catches a row that has a composition but no
                    // thickness.
                    if (d_table.getValueAt(row, 1) == null || (d_table.getValueAt(row, 0) == null && d_table.getValueAt(row, 1) != null))
                    {
                        // manual decides whether to switch to the layers tab; doAction decides
                        // whether a dialog is shown.
                        if (manual)
                            SurfacePanel.this.d_tabs.setSelectedComponent(SurfacePanel.this.d_layersPanel);
                        error(doAction, Intl.intl("Blank fields are not allowed"));
                        return false;
                    }
                }
            if (d_layerDivideCB.isSelected() && (Double) d_layerDivideFld.getValue() > count)
            {
                if (doAction)
                    error(true, String.format(Intl.intl("Layer Divide must be less than or equal to %d (the number of layers)."), count));
                return false;
            }
            return true;
        } //validateData

        /**
         * Displays an error message to the user.
         *
         * @param doAction true if the error message should be displayed
         * @param msg the error message
         */
        private void error(boolean doAction, String msg)
        {
            if (doAction)
                JOptionPane.showMessageDialog(this, msg, Intl.intl("Layer Error"), JOptionPane.ERROR_MESSAGE);
        } //error

        /**
         * Quotes a material name containing a space, semicolon or comma so renderSCCollection
         * output splits back into the same tokens; Gypsum Board becomes "Gypsum Board" while
         * CONCRETE is unchanged.
         */
        private String sanitizeNameIfNeeded(String name)
        {
            String needQuotes = " ;,";
            boolean spacesThere = false;
            char[] spaceArray = needQuotes.toCharArray();

            for (char c : spaceArray)
            {
                if (name.indexOf(c) != -1)
                {
                    spacesThere = true;
                    break;
                }
            }

            if (spacesThere)
                return "\"" + name + "\"";
            else
                return name;
        } //sanitizeNameIfNeeded

        /**
         * Writes each component as its fraction, from Global.format, then its name, separated by
         * "; "; two components give text such as 0.3 WOOD; 0.7 STEEL. A null or empty collection
         * gives empty text.
         */
        private String renderSCCollection(JTable table, int row, int column, Collection<SurfComposition.SurfLayer.SurfComponent> collComps)
        {
            StringBuffer buf = new StringBuffer();
            if (collComps != null && collComps.size() > 0)
            {
                int i = 0;
                for (SurfComposition.SurfLayer.SurfComponent comp : collComps)
                {
                    if (i > 0)
                        buf.append("; ");
                    buf.append(Global.format(comp.d_massFraction) + " " + sanitizeNameIfNeeded(comp.d_material.getName()));
                    // Any non-zero value marks that the first item has been written.
                    i = 2;
                }
            }
            return buf.toString();
        } //renderSCCollection

        /**
         * Tokenises with space and semicolon as separators and the double quote as quote
         * character. A single token naming a known material becomes that material at fraction 1.0.
         * Otherwise tokens are read as fraction, name pairs; each fraction must lie above 0 and at
         * most 1, and each name must be a known material, or a ParseException is thrown.
         */
        private Collection<SurfComposition.SurfLayer.SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException
        {
            Collection<SurfComposition.SurfLayer.SurfComponent> colComps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(); 
            List<String> group = CSVLineParser.parse(text, " ;", "\"");
            if (group.size() == 1)
            {
                Material temp = matMgr.get(group.get(0));
                if (temp != null)
                {
                    colComps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, temp));
                    return colComps;
                }
            }
            // Pairs are read at even positions and a trailing odd token is reported after the
            // loop: 0.5 WOOD 0.5 yields WOOD at 0.5 and then fails with A material is needed after
            // the value 0.5; a lone unknown name fails the same way because the loop never runs.
            for (int i = 0; i < group.size() - 1; i += 2)
            {
                String frac = group.get(i);
                String matName = group.get(i + 1);
                double dVal = Global.parseDouble(frac);
                if (dVal <= 0 || dVal > 1)
                    throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."), 0);
                Material mat = matMgr.get(matName);

                if (mat == null)
                    throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), matName), 0);

                SurfComposition.SurfLayer.SurfComponent colLay = new SurfComposition.SurfLayer.SurfComponent(dVal, mat);
                colComps.add(colLay);
            }

            if (group.size() % 2 == 1)
            {
                String val = group.get(group.size() - 1);
                throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), val), 0);
            }
            return colComps;
        } //parseSCCollection

        /**
         * Shows the thickness in the current length unit, or empty text when null.
         */
        private String renderUD(JTable table, int row, int column, UnitDouble ud)
        {
            if (ud != null)
                return Global.format(ud.getValue(d_currentUS.getLengthUnit()));
            else
                return "";
        } //renderUD

        /**
         * Unparsable text gives null rather than an exception.
         */
        private UnitDouble parseUD(String text)
        {
            Unit lengthUnit = d_currentUS.getLengthUnit();
            try
            {
                double dVal = Global.parseDouble(text);
                UnitDouble ud = new UnitDouble(dVal, lengthUnit);
                return ud;
            }
            catch (ParseException e)
            {
                return null;
            }
        } //parseUD

        /**
         * Cell editor for the Edit column: it returns a button that opens the composition dialog
         * for its row and writes the result into column 1. Its own value is the empty string, so
         * column 2 holds no data.
         */
        private class EditCompEditor extends DefaultCellEditor implements TableCellEditor, ActionListener
        {
            private final JButton d_button;
            private int d_row;

            public EditCompEditor()
            {
                super(new JTextField());
                d_button = new JButton(Intl.intl("Edit") + "...");
                d_button.addActionListener(this);
            } //EditCompEditor

            public boolean isCellEditable(EventObject anObject)
            {
                return true;
            } //isCellEditable

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);

                // Save the row here in case it changes.
                d_row = row;

                d_button.setBackground(comp.getBackground());
                return d_button;
            } //getTableCellEditorComponent

            public Object getCellEditorValue()
            {
                return "";
            } //getCellEditorValue

            /**
             * A return of 1 stops editing before writing the dialog's components into column 1 and
             * marking the table modified; anything else cancels.
             */
            public void actionPerformed(ActionEvent ae)
            {
                Collection<SurfComposition.SurfLayer.SurfComponent> collComps = (Collection<SurfComposition.SurfLayer.SurfComponent>) d_table.getValueAt(d_row,1);
               
                SurfacePanelEditCompDlg dlg = new SurfacePanelEditCompDlg(collComps, d_matMgr);
                int ret = dlg.doModal();
                if (ret == 1)
                {
                    collComps = dlg.getSurfComponent();
                    stopCellEditing();
                    d_table.setValueAt(collComps, d_row, 1);
                    d_table.setModified(true);
                }
                else
                {
                    cancelCellEditing();
                }
            } //actionPerformed
        } //EditCompEditor

        /**
         * Draws every Edit cell as a button coloured with the default renderer's background for
         * that cell.
         */
        private class EditCompRenderer extends DefaultTableCellRenderer
        {
            private final JButton d_button;

            public EditCompRenderer()
            {
                d_button = new JButton(Intl.intl("Edit") + "...");
            } //EditCompRenderer

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                d_button.setBackground(comp.getBackground());
                return d_button;
            } //getTableCellRendererComponent
        } //EditCompRenderer

        /**
         * Text cell editor for compositions: the value is rendered to text on entry and parsed
         * back in stopCellEditing, which refuses to stop while the text is invalid.
         */
        private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor
        {
            /**
             * Holds the value being edited; getCellEditorValue returns it after a successful stop.
             */
            private Collection<SurfComposition.SurfLayer.SurfComponent> d_list;
            private SurfaceManager d_surfMgr;
            private MaterialManager d_matMgr;

            public SurfCompCollectionEditor(SurfaceManager surfMgr, MaterialManager matMgr)
            {
                super(new JTextField());
                ((JTextField)getComponent()).setHorizontalAlignment(JTextField.RIGHT);
                d_surfMgr = surfMgr;
                d_matMgr = matMgr;
            } //SurfCompCollectionEditor

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                JTextField tf = (JTextField) getComponent();
                d_list = (Collection<SurfComposition.SurfLayer.SurfComponent>) value;
                tf.setText(LayersPanel.this.renderSCCollection(table, row, column, d_list));
                return tf;
            } //getTableCellEditorComponent

            protected void showError(String msg)
            {
                // Messages are parented to the window holding the outer panel; with no such window
                // nothing is shown.
                Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
                if (w != null)
                    guiDialog.showInvalidEntryMessage(w, msg);
            } //showError

            /**
             * Parse errors keep focus in the field. Parsed text with no components clears the cell
             * to null. Otherwise fractions must sum to 1 within 1e-6, repeated materials are
             * merged, and more than d_rowLimit materials is refused with the previous value
             * restored.
             */
            public boolean stopCellEditing()
            {
                JTextField tf = (JTextField) getComponent();
                Collection<SurfComposition.SurfLayer.SurfComponent> newCols = null;
                try
                {
                    newCols = parseSCCollection(tf.getText(), d_matMgr);
                }
                catch (ParseException e)
                {
                    showError(e.getLocalizedMessage());
                    tf.grabFocus();
                    return false;
                }

                Collection<SurfComposition.SurfLayer.SurfComponent> oldCols = d_list;
                if (newCols.size() < 1)
                    d_list = null;
                else
                {
                    double sum = 0;
                    for (SurfComposition.SurfLayer.SurfComponent col : newCols)
                    {
                        sum += col.d_massFraction;
                    }
                    if (!theUtil.eq(sum, 1.0, 1e-06))
                    {
                        showError(Intl.intl("Mass fraction values must add up to 1."));
                        return false;
                    }
                    d_list = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(newCols.size());
                    // Distinct materials in first-seen order: 0.3 WOOD; 0.2 STEEL; 0.5 WOOD sums
                    // to 1.0, has two materials, and becomes WOOD 0.8 and STEEL 0.2.
                    ArrayList<Material> mats = new ArrayList<Material>(newCols.size());
                    for (SurfComposition.SurfLayer.SurfComponent col : newCols)
                    {
                        if (!mats.contains(col.d_material))
                            mats.add(col.d_material);
                    }
                    // Merge repeated materials into one component each.
                    if (mats.size() != newCols.size())
                    {
                        for (Material mat : mats)
                        {
                            sum = 0;
                            for (SurfComposition.SurfLayer.SurfComponent col : newCols)
                            {
                                if (mat.equals(col.d_material))
                                {
                                    sum += col.d_massFraction;
                                }
                            }
                            d_list.add(new SurfComposition.SurfLayer.SurfComponent(sum, mat));
                        }
                    }
                    else
                    {
                        d_list = newCols;
                    }
                    // The message goes to the panel's label rather than a dialog, and the old list
                    // is restored before refusing.
                    if (d_list.size() > LayersPanel.this.d_rowLimit)
                    {
                        d_messageLabel.setText(Intl.intl("No more than 20 materials are allowed."));
                        d_list = oldCols;
                        return false;
                    }
                }
                return super.stopCellEditing();
            } //stopCellEditing

            public Object getCellEditorValue()
            {
                return d_list;
            } //getCellEditorValue
        } //SurfCompCollectionEditor

        private class SurfCompCollectionRenderer extends DefaultTableCellRenderer
        {
            public SurfCompCollectionRenderer()
            {
                setHorizontalAlignment(RIGHT);
            }

            /**
             * Text is set after the default renderer runs so the collection appears as parseable
             * text, right aligned.
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Collection<SurfComposition.SurfLayer.SurfComponent> collComps = (Collection<SurfComposition.SurfLayer.SurfComponent>) value;
                setText(LayersPanel.this.renderSCCollection(table, row, column, collComps));
                return comp;
            } //getTableCellRendererComponent
        } //SurfCompCollectionRenderer

        /**
         * This class represents the layers table model.
         */
        private class SurfLayersTable extends guiDefaultTableModel
        {
            /**
             * The thickness header includes the current length unit, read each time the header is
             * requested.
             */
            public String getColumnName(int column)
            {
                switch (column)
                {
                    case 0:
                        return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
                    case 1:
                        return Intl.intl("Material Composition");
                    case 2:
                        return Intl.intl("Edit");
                    default:
                        return null;
                } //switch
            } //getColumnName

            public Class getColumnClass(int column)
            {
                switch (column)
                {
                    case 0: return UnitDouble.class;
                    case 1: return Collection.class;
                    case 2: return String.class;
                    default:
                        assert false;
                        return null;
                } //switch
            } //getColumnClass

            public int getColumnCount()
            {
                return 3;
            } //getColumnCount
        } //SurfLayersTable

        private class SurfCompCollectionClipboard extends DefaultTableClipboard {
            // Materials from another model are inserted into this one before
            // the components are pasted, so the pasted components refer to them.
            @Override
            public boolean pasteObject(guiTable table, Object obj,
                                       int row, int col) {
                assert col == 1;
                
                // A collection the filter does not report as exclusive is refused; non-collections
                // fall through to the default paste.
                if (obj instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    IFilteredCollection mats = theUtil.filter(
                            (Collection) obj,
                            SurfComposition.SurfLayer.SurfComponent.class);
                    if (!mats.isExclusive()) {
                        return false;
                    }
                    
                    final PyroMod mod = EltaBex.getApp().getMediator();
                    Set to_paste =
                            new LinkedIdentityHashSet();
                    for (Iterator i = mats.iterator(); i.hasNext();) {
                        SurfComposition.SurfLayer.SurfComponent comp = (SurfComposition.SurfLayer.SurfComponent) i.next();
                        // Materials whose domain is not this model are collected, each instance
                        // once, for insertion.
                        if (comp.d_material.getDomain() != mod) {
                            to_paste.add(comp.d_material);
                        }
                    }
                    
                    // Existing model objects win on clashes. Every planned command must be command
                    // 1 with a model object as parameter, or the paste is refused before anything
                    // is inserted.
                    Actions.PasteInfo info = Actions.taskInsertObjects(mod, to_paste,
                            new Actions.UIPasteCallback(mod) {
                        @Override
                        public Actions.PasteOverwrite getReplaceModelObject(
                                IPyroObject existing, IPyroObject incoming)
                                throws CancellationException {
                            return Actions.PasteOverwrite.KEEP_EXISTING;
                        }
                    },
                    2);
                    for (Actions.PasteCommand cmd : info.commands.values()) {
                        if (cmd.command != 1 ||
                            !(cmd.param instanceof IPyroObject)) {
                            return false;
                        }
                    }
                    
                    // Runs the insertion, then rebuilds each pasted component so imported
                    // materials are replaced by their copies in this model.
                    info.task.run();
                    
                    List<SurfComposition.SurfLayer.SurfComponent> parsed = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(
                            mats.size());
                    for (Iterator i = mats.iterator(); i.hasNext();) {
                        SurfComposition.SurfLayer.SurfComponent comp = (SurfComposition.SurfLayer.SurfComponent) i.next();
                        Actions.PasteCommand find =
                                info.commands.get(comp.d_material);
                        if (find != null) {
                            if (!(find.param instanceof Material)) {
                                return false;
                            }
                            Material newMat = (Material) find.param;
                            comp = new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction,
                                    newMat);
                        }
                        parsed.add(comp);
                    }

                    obj = parsed;
                }
                return super.pasteObject(table, obj, row, col);
            }
        }
    } //LayersPanel

    /**
     * Edits a layered surface's leakage path, initial internal temperature, backing and
     * temperature ramp; saveSurface reads its getters to build the SurfComposition and
     * description.
     */
    private class LayersPropPanel extends guiPanel {
        private final ZonePathPanel d_leakPath = new ZonePathPanel(
                Intl.intl("Enable Leakage"), true);
        
        private final ValueField<UnitDouble> d_initInternTemp =
                ValueFields.udFld(UnitSystem.getSource(1));
        private final TimeFunctionEditor d_tempRampEditor;
        
        private final BackingComboBox d_backingCombo;
        
        public LayersPropPanel() {
            ValueFields.getFormat(d_initInternTemp).alias(null,
                    new String[] {"TMPA", ""});
            d_initInternTemp.setNullAllowed(true);
            d_tempRampEditor = newTimeFuncEditor(
                    Intl.intl("Temperature Ramp"));
            
            d_backingCombo = new BackingComboBox(d_currentUS);
            
            GridBagHelper hlpr = new GridBagHelper(this, true);
            
            hlpr.addRow(new Object[] {
                d_leakPath,
                GridBagHelper.REMAINING,
            });
            
            hlpr.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
            
            hlpr.addIdentRow(new Object[] {
                Intl.intl("Initial Internal Temperature") + ":",
                d_initInternTemp,
                1.0,
            });
            
            hlpr.addIdentRow(new Object[] {
                Intl.intl("Backing") + ":",
                d_backingCombo,
                1.0,
                d_backingCombo.d_airTempLab,
                d_backingCombo.d_airTempFld,
            });
            
            hlpr.addIdentRow(new Object[] {
                d_tempRampEditor.getLabel(),
                d_tempRampEditor.getCombo(),
                1.0,
                d_tempRampEditor.getEditor(),
                1.0,
            });
            
            hlpr.finalizeRows();
        }
        
        public void loadData(LayeredSurfDesc desc) {
            // Start from the defaults of a new layered description.
            LayeredSurfDesc layer4 = new LayeredSurfDesc();
            SurfComposition comp = layer4.d_surfComp;
            d_initInternTemp.setValue(
                    comp.d_initInnerTemp);
            d_backingCombo.setBacking(
                    comp.d_backing);
            d_leakPath.loadData(layer4.d_leakPath);
            
            if (desc == null) {
                return;
            }
            
            d_initInternTemp.setValue(
                    desc.d_surfComp.d_initInnerTemp);
            d_backingCombo.setBacking(
                    desc.d_surfComp.d_backing);
            d_leakPath.loadData(desc.d_leakPath);
            d_tempRampEditor.loadFunction(desc.d_surfComp.d_tempRamp);
        }
        
        public ZonePath leakPath() {
            return d_leakPath.saveData();
        }
        
        public UnitDouble internalTemp() {
            return d_initInternTemp.getValue();
        }
        
        public TimeFunction tempRamp() {
            return d_tempRampEditor.saveFunction();
        }
        
        public Backing backing() {
            return d_backingCombo.getBacking();
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            if (!super.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!d_tempRampEditor.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!d_leakPath.validateLeakage(createMsgDlg, fixData)) {
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Picks two zones, shown as zone <-> zone. With a check box, unchecking it means no path, and
     * the zone combos and arrow follow the box's enabled state.
     */
    private static class ZonePathPanel extends guiPanel {
        private final ZoneComboBox d_zone1;
        private final ZoneComboBox d_zone2;
        private final java.awt.Component d_label;
        
        public ZonePathPanel(final String str, final boolean useCheckBox) {
            super(new GridBagLayout());
            
            ZoneMgr zoneMgr = EltaBex.getApp().getMediator().getZoneMgr();
            d_zone1 = new ZoneComboBox(zoneMgr);
            d_zone2 = new ZoneComboBox(zoneMgr);
            
            d_label = (useCheckBox) ?
                new guiCheckBox(str) : new guiLabel(str);
            final guiLabel arrow = new guiLabel("<->");
            
            if (useCheckBox) {
                LinkStatus.link((guiCheckBox) d_label,
                        new Component[] {
                    d_zone1,
                    d_zone2,
                    arrow,
                });
            }
            
            GridBagUtil.add(this, d_label,
                    0, 0,
                    1, 1,
                    0, 0, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_zone1,
                    1, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, arrow,
                    2, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_zone2,
                    3, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
        }
        
        /**
         * A null path unchecks the box, if any, and clears both selections; otherwise the path's
         * first two zones fill the combos.
         */
        public void loadData(ZonePath data) {
            if (d_label instanceof guiCheckBox) {
                ((guiCheckBox) d_label).setSelected(data != null);
            }
            if (data == null) {
                d_zone1.setSelectedIndex(-1);
                d_zone2.setSelectedIndex(-1);
                return;
            }
            Zone[] zones = data.getZones();
            d_zone1.setSelectedItem(zones[0]);
            d_zone2.setSelectedItem(zones[1]);
        }
        
        /**
         * Returns null only when a check box exists and is unchecked; the label form always
         * returns a path, even with unselected zones.
         */
        public ZonePath saveData() {
            if (d_label instanceof guiCheckBox) {
                if (!((guiCheckBox) d_label).isSelected()) {
                    return null;
                }
            }
            return new ZonePath((Zone) d_zone1.getSelectedItem(),
                    (Zone) d_zone2.getSelectedItem());
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            if (!super.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!isEnabled()) {
                return true;
            }
            
            if (d_label instanceof guiCheckBox) {
                if (!((guiCheckBox) d_label).isSelected()) {
                    return true;
                }
            }
            Zone zone1 = (Zone) d_zone1.getSelectedItem();
            Zone zone2 = (Zone) d_zone2.getSelectedItem();
            
            if ((zone1 != null) && (zone2 != null) && (zone1 == zone2)) {
                if (createMsgDlg) {
                    JOptionPane.showMessageDialog(
                            EltaBex.getApp().getActiveFrame(),
                            Intl.intl("The selected zones must be different."),
                            Intl.intl("Invalid Zones"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            
            return true;
        }
        
        /**
         * Only when a dialog may be shown and both zones are set does it look up a leak between
         * them; with none it asks the user, and any answer but Yes fails. With createMsgDlg false
         * it passes.
         */
        public boolean validateLeakage(boolean createMsgDlg, boolean fixData) {
            // Verify that there exists a leakage path between the two zones if
            // leakage is enabled.
            ZonePath zp = saveData();
            if (zp == null) {
                // leakage disabled
                return true;
            }
            
            Zone[] zones = zp.getZones();
            Zone zone1 = zones[0];
            Zone zone2 = zones[1];
            if ((zone1 != null) && (zone2 != null)) {
                PyroMod mod = EltaBex.getApp().getMediator();
                
                if ((createMsgDlg) && (LeakUtil.getLeak(
                        mod, zone1, zone2) == null)) {
                    int result = JOptionPane.showConfirmDialog(
                            EltaBex.getApp().getActiveFrame(),
                            String.format(Intl.intl(
                                "No leakage area has been specified between "+
                                "zones %1$s and %2$s.\n"+
                                "Would you still like to save this leakage "+
                                "path?"),
                            zone1.getName(),
                            zone2.getName()),
                            Intl.intl("Warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.YES_OPTION) {
                        // Bad data
                        return false;
                    }
                }
            }
            
            return true;
        }
    }
    
    /**
     * Geometry chooser for non-layered types: a combo picks default, Cartesian, spherical or
     * cylindrical, and a card layout shows that choice's fields. Card names equal the geometry
     * names, so the combo text selects the card directly.
     */
    private class GeomPanel extends guiPanel {
        protected final guiComboBox d_geomCombo;
        
        private class CylinderOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_radius = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_length = ValueFields.udFld(
                    UnitSystem.getSource(0));
                    
            public CylinderOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Radius:")), d_radius});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Length:")), d_length});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                // This panel sets the outer radius and leaves the inner-radius argument null; the
                // layered panel does the opposite.
                return new IGeometry.Cylindrical(null,
                    (UnitDouble) d_radius.getValue(),
                    (UnitDouble) d_length.getValue());
            }
            
            public void loadGeometry(IGeometry.Cylindrical geom) {
                d_radius.setValue(geom.radius);
                d_length.setValue(geom.length);
            }
        }
        
        private class SphereOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_radius = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            public SphereOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Radius:")), d_radius});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                return new IGeometry.Spherical(null, (UnitDouble) d_radius.getValue());
            }
            
            public void loadGeometry(IGeometry.Spherical geom) {
                d_radius.setValue(geom.radius);
            }
        }
        
        private class CartesianOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_length = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_width = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_thickness = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            public CartesianOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Length:")), d_length});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Width:")), d_width});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Half-Thickness:")), d_thickness});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                return new IGeometry.Cartesian(
                    (UnitDouble) d_length.getValue(),
                    (UnitDouble) d_width.getValue(),
                    (UnitDouble) d_thickness.getValue());
            }
            
            public void loadGeometry(IGeometry.Cartesian geom) {
                d_length.setValue(geom.length);
                d_width.setValue(geom.width);
                d_thickness.setValue(geom.thickness);
            }
        }
        
        protected final CardLayout d_cards;
        protected final guiPanel d_cardPanel;
        
        protected final guiPanel d_defaultCard;
        protected final guiPanel d_cartesianCard;
        protected final guiPanel d_sphereCard;
        protected final guiPanel d_cylinderCard;
        
        public GeomPanel() {
            super.setLayout(new GridBagLayout());
            
            d_geomCombo = new guiComboBox(
                    new Object[] {
                        IGeometry.DEFAULT.getName(),
                        IGeometry.CARTESIAN.getName(),
                        IGeometry.SPHERICAL.getName(),
                        IGeometry.CYLINDRICAL.getName(),
                    });
            
            d_defaultCard = new guiPanel();
            d_cartesianCard = new CartesianOptionPanel();
            d_sphereCard = new SphereOptionPanel();
            d_cylinderCard = new CylinderOptionPanel();
            
            d_cards = new CardLayout();
            d_cardPanel = new guiPanel(d_cards);
            
            d_geomCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    d_cards.show(d_cardPanel,
                            (String) d_geomCombo.getSelectedItem());
                }
            });
            
            d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
            d_cardPanel.add(d_cartesianCard,
                    IGeometry.CARTESIAN.getName());
            d_cardPanel.add(d_sphereCard,
                    IGeometry.SPHERICAL.getName());
            d_cardPanel.add(d_cylinderCard,
                    IGeometry.CYLINDRICAL.getName());
            
            GridBagHelper helper = new GridBagHelper(this, true);
            
            helper.addRow(new Object[] {
                new guiLabel(Intl.intl("Geometry:")), d_geomCombo,
            });
            
            helper.addFilledRow(new guiSeparator());
            
            GridBagUtil.add(this, d_cardPanel, 0, 2,
                    2, 3,
                    12, 30, 6, 12,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
        }
        
        /**
         * Resets to the default geometry, then loads geom when given; a null or unknown geometry
         * leaves the default selected.
         */
        public void loadData(IGeometry geom) {
            forceLoad(IGeometry.DEFAULT);
            if (geom == null) {
                return;
            }
            
            forceLoad(geom);
        }
        
        /**
         * Selecting the item switches the card through the item listener; only the matching card's
         * fields are written, so other cards keep earlier values.
         */
        private void forceLoad(IGeometry geom) {
            if (geom instanceof IGeometry.Cartesian) {
                d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
                ((CartesianOptionPanel) d_cartesianCard).loadGeometry(
                        (IGeometry.Cartesian) geom);
            }
            else if (geom instanceof IGeometry.Cylindrical) {
                d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
                ((CylinderOptionPanel) d_cylinderCard).loadGeometry(
                        (IGeometry.Cylindrical) geom);
            }
            else if (geom instanceof IGeometry.Spherical) {
                d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
                ((SphereOptionPanel) d_sphereCard).loadGeometry(
                        (IGeometry.Spherical) geom);
            }
            else {
                // Treat geom as null.
                d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
            }
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            return super.validateData(createMsgDlg, fixData);
        }
        
        /**
         * Returns the card matching the combo text; otherwise the shared IGeometry.DEFAULT
         * instance.
         */
        public IGeometry saveData() {
            if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.CARTESIAN.getName())) {
                return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
            }
            else if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.CYLINDRICAL.getName())) {
                return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
            }
            else if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.SPHERICAL.getName())) {
                return ((SphereOptionPanel) d_sphereCard).getGeometry();
            }
            else {
                // This is the default geometry.
                return IGeometry.DEFAULT;
            }
        }
    }

      /**
       * Edits a layered surface's reaction: governed by material, or manual with a heat release,
       * ignition mode and optional heat of vaporization. The manual controls are enabled only
       * while the manual button is selected.
       */
      private class ReactionPanel extends guiPanel {

        private guiRadioButton d_matRB;

        private guiRadioButton d_manualRB;

        private guiRadioButton d_burnImRB;

        private guiRadioButton d_igniteAtRB;

        private ValueField<UnitDouble> d_igniteAt;

        private ValueField<UnitDouble> d_hov;

        private guiCheckBox d_hovCB;

        private HRPanel d_hrReactionPanel;

        private guiCheckBox d_burnAwayCB;

        /**
           * Initialize.
           */
        public ReactionPanel() {
          setLayout(new GridBagLayout());

          this.d_matRB = new guiRadioButton(Intl.intl("Governed by Material"));
          this.d_manualRB = new guiRadioButton(Intl.intl("Governed Manually"));

          final TitleSeparator ignitionSep = new TitleSeparator(Intl.intl("Ignition"));

          this.d_burnImRB = new guiRadioButton(Intl.intl("Burn Immediately"));
          this.d_igniteAtRB = new guiRadioButton(Intl.intl("Ignite at") + ":");
          this.d_igniteAt = ValueFields.udFld(UnitSystem.getSource(1));
          this.d_hovCB = new guiCheckBox(Intl.intl("Heat of Vaporization") + ":");
          this.d_hov = ValueFields.udFld(UnitSystem.getSource(46));

          this.d_hrReactionPanel = new HRPanel(Intl.intl("Heat Release"));

          this.d_burnAwayCB = new guiCheckBox(Intl.intl("Allow obstruction to burn away"));

          final guiPanel ignitionPanel = new guiPanel();
          ignitionPanel.setLayout(new GridBagLayout());

          int row = 0;
          GridBagUtil.add(
              this,
              d_matRB,
              0,
              row++,
              1,
              1,
              12,
              12,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.add(
              this,
              d_manualRB,
              0,
              row++,
              1,
              1,
              0,
              12,
              0,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              this,
              d_hrReactionPanel,
              0,
              row++,
              0,
              1,
              0,
              30,
              0,
              12,
              GridBagConstraints.BOTH,
              1.0,
              0.0);

          int ign_row = 0;
          GridBagUtil.add(
              ignitionPanel,
              ignitionSep,
              0,
              ign_row++,
              0,
              1,
              6,
              12,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              1.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_burnImRB,
              0,
              ign_row++,
              1,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.add(
              ignitionPanel,
              d_igniteAtRB,
              0,
              ign_row,
              1,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_igniteAt,
              1,
              ign_row++,
              1,
              1,
              0,
              0,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_hovCB,
              0,
              ign_row,
              1,
              1,
              0,
              12,
              6,
              52,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_hov,
              1,
              ign_row++,
              1,
              1,
              0,
              0,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.addGlue(ignitionPanel);

          GridBagUtil.add(
              this,
              ignitionPanel,
              0,
              row++,
              0,
              1,
              -6,
              30,
              6,
              12,
              GridBagConstraints.BOTH,
              1.0,
              0.0);

          GridBagUtil.add(
              this,
              d_burnAwayCB,
              0,
              row++,
              4,
              1,
              0,
              12,
              12,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0);
          GridBagUtil.addGlue(this);

          // Setup the Radio button groups
          final ButtonGroup bg = new ButtonGroup();

          bg.add(d_matRB);
          bg.add(d_manualRB);
          d_matRB.setSelected(true);
          final ButtonGroup bg2 = new ButtonGroup();
          bg2.add(d_burnImRB);
          bg2.add(d_igniteAtRB);
          d_burnImRB.setSelected(true);

          // Heat release and ignition controls follow the manual choice; the ignition temperature
          // and heat of vaporization fields follow their own controls.
          LinkStatus.link(d_manualRB, new Component[] {d_hrReactionPanel});
          LinkStatus.link(d_manualRB, new Component[] {ignitionPanel});
          LinkStatus.link(d_igniteAtRB, new Component[] {d_igniteAt});
          LinkStatus.link(d_hovCB, new Component[] {d_hov});
        }

        /**
         * Resets to material-governed, immediate ignition and the defaults of a new manual
         * reaction, with burn-away from allowBa; null stops there. Any reaction that is not a
         * MaterialReac is cast to ManualReac.
         */
        public void loadData(final Fuel.IReaction ir, final boolean allowBa) {

          d_hrReactionPanel.loadData(null);
          d_matRB.setSelected(true);
          d_burnImRB.setSelected(true);
          d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
          d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);

          d_burnAwayCB.setSelected(allowBa);

          if(ir == null) {
            return;
          }

          if(ir instanceof Fuel.MaterialReac) {
            d_matRB.setSelected(true);
            // For a material reaction the manual heat release is filled with the default manual
            // value.
            d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease);
            d_burnImRB.setSelected(true);
          } else {
            final Fuel.ManualReac mr = (Fuel.ManualReac) ir;
            d_manualRB.setSelected(true);
            d_hrReactionPanel.loadData(mr.d_heatRelease);
            if(mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
              d_burnImRB.setSelected(true);
            } else {
              d_igniteAtRB.setSelected(true);
              final Fuel.ManualReac.TemperatureIgnite ti =
                  (Fuel.ManualReac.TemperatureIgnite) mr.d_ignition;
              d_igniteAt.setValue(ti.d_temperature);
            }
            // A null heat of vaporization unchecks the box; the field keeps the default written
            // above.
            if(mr.d_heatOfVap != null) {
              d_hovCB.setSelected(true);
              d_hov.setValue(mr.d_heatOfVap);
            } else {
              d_hovCB.setSelected(false);
            }
          }
        }

        /**
         * Material-governed returns a bare MaterialReac and drops the manual fields. Otherwise the
         * heat of vaporization is null unless its box is checked, and the ignition radio chooses
         * immediate or temperature ignition.
         */
        public Fuel.IReaction saveData() {
          if(d_matRB.isSelected()) {
            return new Fuel.MaterialReac();
          }
          UnitDouble hovVal = null;
          if(d_hovCB.isSelected()) {
            hovVal = (UnitDouble) d_hov.getValue();
          }
          if(d_burnImRB.isSelected()) {
            return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hovVal, new Fuel.ManualReac.ImmediateIgnite());
          }
          return new Fuel.ManualReac(
              d_hrReactionPanel.saveData(),
              hovVal,
              new Fuel.ManualReac.TemperatureIgnite((UnitDouble) d_igniteAt.getValue()));
        }

        public boolean burnAway() {
          return this.d_burnAwayCB.isSelected();
        }

        /**
         * Only shows or hides the check box; burnAway still reports its state.
         */
        public void allowBurnAway(final boolean allow) {
          this.d_burnAwayCB.setVisible(allow);
        }
      }

      /**
       * Geometry chooser for layered surfaces. Its cards have no thickness or outer radius field;
       * instead a label sums the layer thicknesses, plus any inner radius, into a total. The
       * option classes nested below belong to this panel and shadow those in GeomPanel.
       */
      private class GeomPanelLayered extends guiPanel {

        protected final guiComboBox d_geomCombo;

        protected final CardLayout d_cards;

        protected final guiPanel d_cardPanel;

        protected final guiPanel d_defaultCard;

        protected final guiPanel d_cartesianCard;

        protected final guiPanel d_sphereCard;

        protected final guiPanel d_cylinderCard;

        /**
         * Name of the card shown before the current selection; updateCardData reads it to know
         * which card's values to carry over, then advances it.
         */
        private String d_selected;

        protected guiLabel d_thickLbl;

        public GeomPanelLayered() {
          this.setLayout(new GridBagLayout());
          d_geomCombo =
              new guiComboBox(
                  new Object[] {
                    IGeometry.DEFAULT.getName(),
                    IGeometry.CARTESIAN.getName(),
                    IGeometry.SPHERICAL.getName(),
                    IGeometry.CYLINDRICAL.getName()
                  });

          //set up layout label 

          d_thickLbl = new guiLabel();
          d_thickLbl.setFont(this.getFont().deriveFont( Font.ITALIC));
          

          //define our card layout 
          d_defaultCard = new guiPanel();
          d_cartesianCard = new CartesianOptionPanel();
          d_sphereCard = new SphereOptionPanel();
          d_cylinderCard = new CylinderOptionPanel();

          d_cards = new CardLayout();
          d_cardPanel = new guiPanel(d_cards);

          d_geomCombo.addItemListener(
              new ItemListener() {
                // Swing calls this for both the deselected and the selected item; the first call
                // carries values from the old card and advances d_selected, so the second carries
                // from the new card.
                public void itemStateChanged(ItemEvent ie) {
                  d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
                  //Carry the shared dimensions over from the previously selected card.
                  updateCardData();
                  updateThicknessLbl();
                }
              });
          // Selecting before the cards are added only sets the combo; d_selected starts at the
          // default name.
          d_selected = IGeometry.DEFAULT.getName();
          d_geomCombo.setSelectedItem(d_selected);
          d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
          d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
          d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
          d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());
          //Add to panel:

          GridBagHelper gbh = new GridBagHelper(this, true);
          gbh.addRow(new Object[] {new guiLabel(Intl.intl("Geometry:")), d_geomCombo});
          gbh.addFilledRow(new guiSeparator());

          GridBagUtil.add(
              this,
              d_cardPanel,
              0,
              1,
              2,
              3,
              12,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          

          GridBagUtil.add(
              this,
              d_thickLbl,
              0,
              4,
              2,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.addGlue(this);
        }

        /**
         * When we change geometric configuration, we update the
         * necessary dimensional parameters so that we can re-use
         * that data elsewhere.
         */
        public void updateCardData() {
          //We only need to worry about two values: "length" (for cartesian and cylinder) and inner radius (for spherical and cylinder)

          if(d_selected.equals(IGeometry.CARTESIAN.getName())) {
            // Leaving Cylindrical with inner radius 0.1 and length 2 copies 0.1 to the spherical
            // card and 2 to the Cartesian card; leaving Cartesian copies only its length to the
            // cylinder; leaving default copies nothing.
            IGeometry temp = ((CartesianOptionPanel) d_cartesianCard).getGeometry();
            UnitDouble length = ((IGeometry.Cartesian) temp).length;

            ((CylinderOptionPanel) d_cylinderCard).setLength(length);

          } else if(d_selected.equals(IGeometry.SPHERICAL.getName())) {
            IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry();
            UnitDouble inRad = ((IGeometry.Spherical) temp).innerRadius;

            ((CylinderOptionPanel) d_cylinderCard).setInnerRadius(inRad);

          } else if(d_selected.equals(IGeometry.CYLINDRICAL.getName())) {
            IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry();
            UnitDouble inRad = ((IGeometry.Cylindrical) temp).innerRadius;
            UnitDouble length = ((IGeometry.Cylindrical) temp).length;

            ((SphereOptionPanel) d_sphereCard).setInnerRadius(inRad);
            ((CartesianOptionPanel) d_cartesianCard).setLength(length);
          }

          d_selected = (String) d_geomCombo.getSelectedItem();
        }


        /**
         * Default geometry clears the label. When the layers validate silently, their thicknesses
         * are summed in the current length unit, and radial shapes add the inner radius: layers
         * 0.01 and 0.02 give Total Half-Thickness: 0.030 for Cartesian and, with inner radius
         * 0.05, Total Radius: 0.080. The pattern prints three decimals with grouping.
         */
        public void updateThicknessLbl() {
          UnitDouble total = new UnitDouble(0.0, d_currentUS.getLengthUnit());

          final DecimalFormat fmt = new DecimalFormat("#,###,###,##0.000");
          if(d_geomCombo.getSelectedItem().equals(IGeometry.DEFAULT.getName())) {
              d_thickLbl.setText("");
            } else if(d_layersPanel.validateData(false, false)) {
              
              for(SurfComposition.SurfLayer sl : (List<SurfComposition.SurfLayer>) (List) d_layersPanel.saveData().v1) {
                total = total.add(sl.d_thickness);
              }
              
              if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
                d_thickLbl.setText(String.format(Intl.intl("Total Half-Thickness: %s"), total.format(fmt)));
              }
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))  {
                
                IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry();
                if(((IGeometry.Spherical) temp).innerRadius != null) {
                  total = total.add(((IGeometry.Spherical) temp).innerRadius);
                }
                
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), total.format(fmt)));
              }
              
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))  {
                
                IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry();
                if(((IGeometry.Cylindrical) temp).innerRadius != null) {
                  total = total.add(((IGeometry.Cylindrical) temp).innerRadius);
                }
                
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), total.format(fmt)));
              }
              
              
            } else {
              // When the layers do not validate nothing is summed, so the Cartesian total shows
              // zero.
              if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
                d_thickLbl.setText(String.format(Intl.intl("Total Thickness: %s"), total.format(fmt)));
              }
              
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))  {
                IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry(); 
                // When the layers do not validate, only the inner radius is shown. An empty inner
                // radius field shows the zero total instead.
                UnitDouble inRad = ((IGeometry.Spherical) temp).innerRadius;
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), (inRad != null ? inRad : total).format(fmt)));             
              }else if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))  {
                IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry(); 
                UnitDouble inRad = ((IGeometry.Cylindrical) temp).innerRadius;
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), (inRad != null ? inRad : total).format(fmt)));             
              }
              
              
            }
          

          // Repaints so the new label text appears at once when called from a focus or tab change.
          repaint();
        }

        
        public void loadData(final IGeometry g) {
          // Resets to default first so a previously loaded shape does not stay selected.
          forceLoad(IGeometry.DEFAULT);
          //Without a geometry the default stays selected.
          if(g == null) {
            return;
          }
          forceLoad(g);
        }

        /**
         * d_selected is set to the new card before selecting it, so the listener's carry-over
         * starts from the card about to be loaded rather than from the one shown before.
         */
        private void forceLoad(final IGeometry g) {
          if(g instanceof IGeometry.Cartesian) {
            d_selected = IGeometry.CARTESIAN.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) g);
          } else if(g instanceof IGeometry.Cylindrical) {
            d_selected = IGeometry.CYLINDRICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) g);
          } else if(g instanceof IGeometry.Spherical) {
            d_selected = IGeometry.SPHERICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) g);
          } else {
            d_selected = IGeometry.DEFAULT.getName();
            d_geomCombo.setSelectedItem(d_selected);
          }
        }

        public boolean validateData(
            final boolean showDialog, final boolean readyForScriptGeneration) {
          return super.validateData(showDialog, readyForScriptGeneration);
        }

        public IGeometry saveData() {
          if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
            return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
          }
          if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
            return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
          }
          if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
            return ((SphereOptionPanel) d_sphereCard).getGeometry();
          }
          return IGeometry.DEFAULT;
        }

        /**
         * Panel for choosing a cartesian geometry 
         */
        private class CartesianOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_length;

          private ValueField<UnitDouble> d_width;

          public CartesianOptionPanel() {
            super(new GridBagLayout());

            d_length = ValueFields.udFld(UnitSystem.getSource(0));
            d_width = ValueFields.udFld(UnitSystem.getSource(0));

            GridBagHelper gbh = new GridBagHelper(this, false);

            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Length:")), d_length});
            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Width:")), d_width});
            
            gbh.finalizeRows();
          }

          /**
           * Two-argument form: only length and width are given.
           */
          public IGeometry getGeometry() {
            return new IGeometry.Cartesian((UnitDouble) d_length.getValue(), 
                                           (UnitDouble) d_width.getValue());
          }

          public void loadGeometry(final IGeometry.Cartesian geom) {
            d_length.setValue(geom.length);
            d_width.setValue(geom.width);
          }
          
          public void setLength(UnitDouble ud) {
            d_length.setValue(ud);
          }
        }

        /**
        * Panel for choosing a spherical geometry 
        */
        private class SphereOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_innerRadius;

          public SphereOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
            // Leaving the inner radius field refreshes the total radius label of the layered
            // geometry panel.
            d_innerRadius.addFocusListener( new FocusListener() {

              @Override
              public void focusGained(FocusEvent e) {
                //nothing to do
              }

              @Override
              public void focusLost(FocusEvent e) {
                d_GeomPanelLayered.updateThicknessLbl();

              }
            
            });

           GridBagHelper gbh = new GridBagHelper(this, false);

           gbh.addRow(new Object[] {new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius});
      
           gbh.finalizeRows();
          }

        /**
         * Only the inner radius is set; the outer radius argument is null.
         */
        public IGeometry getGeometry() {
          return new IGeometry.Spherical(
              (UnitDouble) d_innerRadius.getValue(), 
              null);
        }

        public void loadGeometry(final IGeometry.Spherical geom) {
          d_innerRadius.setValue(geom.innerRadius);
        }
        
        public void setInnerRadius(UnitDouble ud) {
          d_innerRadius.setValue(ud);
        }
      }

        /**
        * Panel for choosing a cylindrical geometry 
        */
        private class CylinderOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_innerRadius;

          private ValueField<UnitDouble> d_length;

          public CylinderOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
            d_innerRadius.addFocusListener( new FocusListener() {

              @Override
              public void focusGained(FocusEvent e) {
                //nothing to do
              }

              @Override
              public void focusLost(FocusEvent e) {
                d_GeomPanelLayered.updateThicknessLbl();

              }
            
            });
            d_length = ValueFields.udFld(UnitSystem.getSource(0));

            GridBagHelper gbh = new GridBagHelper(this, false);

            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius});
            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Length:")), d_length});
            
            gbh.finalizeRows();
         }

        /**
         * Only the inner radius and length are set; the outer radius argument is null.
         */
        public IGeometry getGeometry() {
          return new IGeometry.Cylindrical(
              (UnitDouble) d_innerRadius.getValue(), 
              null, 
              (UnitDouble) d_length.getValue());
        }

        public void loadGeometry(final IGeometry.Cylindrical geom) {
          d_innerRadius.setValue(geom.innerRadius);
          d_length.setValue(geom.length);
        }
        
        public void setInnerRadius(UnitDouble ud) {
          d_innerRadius.setValue(ud);
        }
        
        public void setLength(UnitDouble ud) {
          d_length.setValue(ud);
        }
      }

      }

    /** Panel for showing and editing thermal properties. */
    private class ThermalPanel
            extends guiPanel {

        /**
         * Convection model choice: default, logarithmic, or a user coefficient held in
         * d_heatTransCoef.
         */
        private final guiRadioButton d_defaultHTModelRb;
        private final guiRadioButton d_logHTModelRb;
        private final guiRadioButton d_userHTModelRb;
        private final ValueField<UnitDouble> d_heatTransCoef;
        /**
         * Offered options are replaced by updateOptions for each surface type.
         */
        private final guiComboBox d_bcOptCombo;
        private final ValueField<UnitDouble> d_surfaceTemp;
        private final ValueField<UnitDouble> d_netFlux;
        private final ValueField<UnitDouble> d_convFlux;
        private final guiDoubleField d_emissivity;
        private final TimeFunctionEditor d_rampTimeEditor;

        /** Creates new ThermalPanel */
        public ThermalPanel() {
            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));
            d_logHTModelRb = new guiRadioButton(Intl.intl("Logarithmic"));
            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // Assemble controls for convection level 1
            new guiButtonGroup(new AbstractButton[]{
                d_defaultHTModelRb,
                d_logHTModelRb,
                d_userHTModelRb});
            d_defaultHTModelRb.setSelected(true);

            // Create convection model stuff
            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(81));

            // Create the convection level 2 controls
            LinkStatus.link(d_userHTModelRb, new Component[]{d_heatTransCoef});
            // Choosing a user coefficient fills an empty field with zero in the coefficient's unit
            // and moves focus there, so the field holds a value to edit.
            d_userHTModelRb.addActionListener(event -> {
                if (d_heatTransCoef.isEmpty()) {
                    d_heatTransCoef.setValue(SIUS.newud(0.0,
                                               81));
                }
                d_heatTransCoef.requestFocusInWindow();
            });

            // Create the BC opt combo
            guiLabel label = new guiLabel(Intl.intl("Boundary Condition Model:"));
            d_bcOptCombo = new guiComboBox(new Object[]{
                ADIABATIC_OPT,
                FIXED_TEMP_OPT,
                NETFLUX_OPT,
                TOTALFLUX_OPT
            });

            // Create the temperature controls
            guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature"));
            guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity"));
            guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux"));
            guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux"));
            d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(1));
            d_surfaceTemp.setNullAllowed(true);
            // A null surface temperature is allowed and shown through the aliases, such as TMPA.
            ValueFields.getFormat(d_surfaceTemp).alias(null, "", "TMPA");
            d_netFlux = ValueFields.udFld(UnitSystem.getSource(33));
            d_convFlux = ValueFields.udFld(UnitSystem.getSource(33));
            d_emissivity = new guiDoubleField();
            d_rampTimeEditor = newTimeFuncEditor();

            // Each option change disables every boundary-condition control and re-enables those
            // the option uses: fixed temperature uses temperature and emissivity, net flux uses
            // flux and emissivity, total flux uses convective flux, temperature, emissivity and
            // the ramp, calculated uses emissivity. Adiabatic enables nothing and sets emissivity
            // to 1.0.
            d_bcOptCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    surfTempLbl.setEnabled(false);
                    emissivityLbl.setEnabled(false);
                    netFluxLbl.setEnabled(false);
                    convFluxLbl.setEnabled(false);
                    d_surfaceTemp.setEnabled(false);
                    d_emissivity.setEnabled(false);
                    d_netFlux.setEnabled(false);
                    d_convFlux.setEnabled(false);
                    d_rampTimeEditor.setEnabled(false);

                    if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                        d_emissivity.setValue(1.0);
                    } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_surfaceTemp.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                        netFluxLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_netFlux.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                        convFluxLbl.setEnabled(true);
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_convFlux.setEnabled(true);
                        d_surfaceTemp.setEnabled(true);
                        d_emissivity.setEnabled(true);
                        d_rampTimeEditor.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                        emissivityLbl.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    }
                }
            });

            // Called before layout so the fields hold defaults for the constructor's option list,
            // in which fixed temperature is chosen.
            loadData(null);

            // Assemble into a group
            int r = 0;
            GridBagUtil.add(this, new TitleSeparator(Intl.intl("Convective Heat Transfer Model")), 0, r++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_defaultHTModelRb, 0, r++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, r++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_userHTModelRb, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, new TitleSeparator(Intl.intl("Thermal Boundary Conditions")), 0, r++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, label, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, surfTempLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, emissivityLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, netFluxLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_netFlux, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, convFluxLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_convFlux, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_rampTimeEditor.addToPanel(this, 0, r++, 0, 30, 6, 12);

            GridBagUtil.addGlue(this); // -- eat space
        }

        /**
         * Replacing the list also resets every field to the new list's defaults; callers load real
         * data afterwards.
         */
        public void updateOptions(Object... options) {
            d_bcOptCombo.setItems(options);
            loadData(null);
        }

        /** Load data into the panel. */
        public void loadData(TempRegulation regulation0) {
            // The default regulation depends on which options are offered, tried in the order
            // fixed, calculated, net flux, adiabatic, total flux, with emissivity 0.9. The Layered
            // list has no fixed option but has calculated, so a calculated-temperature default
            // loads. The default is force-loaded first, then regulation0 if given.
            TempRegulation regulation = null;
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
                regulation = TempRegulation.newFixedTempTR(null, 0.9, null, false);
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
                regulation = TempRegulation.newCalcTempTR(0.9, null, false);
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
                regulation = TempRegulation.newNetHeatFluxTR(new UnitDouble(0.0, d_currentUS.getUnit(33)),
                                                             0.9, null, false);
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
                regulation = TempRegulation.newAdiabaticTR(null, false);
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
                regulation = TempRegulation.newFixedHeatFluxTR(
                        new UnitDouble(0.0, d_currentUS.getUnit(1)),
                        new UnitDouble(0.0, d_currentUS.getUnit(33)),
                        null,
                        0.9,
                        null,
                        false);
            } else {
                assert (false);
            }
            forceLoad(regulation);

            if (regulation0 == null) {
                return;
            }
            forceLoad(regulation0);
        }

        /** Force the specified temp regulation to be loaded into the panel. */
        private void forceLoad(TempRegulation tr) {
            // Convection level 1
            if (tr.d_logarithmic) {
                // Logarithmic takes precedence over a user coefficient, which takes precedence
                // over the default model.
                d_logHTModelRb.setSelected(true);
            } else if (tr.d_htCoef != null) {
                d_userHTModelRb.setSelected(true);
                d_heatTransCoef.setValue(tr.d_htCoef);
            } else {
                d_defaultHTModelRb.setSelected(true);
            }

            // The option is chosen by the regulation's kind and only that kind's fields are
            // written, so others keep earlier values; selecting the option fires the enable logic
            // set up in the constructor.
            if (tr.isAdiabaticTR()) {
                d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
            } else if (tr.isNetHeatFluxTR()) {
                d_bcOptCombo.setSelectedItem(NETFLUX_OPT);
                d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isGrossFluxTR()) {
                d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);
                d_convFlux.setValue(tr.d_thermalBCs.d_heatFlux);
                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temperature);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
                d_rampTimeEditor.loadFunction(tr.d_thermalBCs.d_rampup);
            } else if (tr.isCalcTempTR()) {
                d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isFixedTempTR()) {
                d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);
                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temperature);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            }
        }

        /** Validates the panel using the super class check. */
        @Override
        public boolean validateData(boolean beep,
                boolean setFocus) {
            return super.validateData(beep, setFocus);
        }

        /** Save all the data and return the appropriate TR. */
        public TempRegulation saveData() {
            // The coefficient is passed only for the user model, with the logarithmic flag passed
            // separately. Each option maps to one factory; an option outside the five returns
            // null.
            UnitDouble htCoef = null;
            if (d_userHTModelRb.isSelected()) {
                htCoef = d_heatTransCoef.getValue();
            }
            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            }
            // A null surface temperature is passed through, matching the null the field allows.
            if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                                                     d_emissivity.getValue(),
                                                     htCoef,
                                                     d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                return TempRegulation.newCalcTempTR(d_emissivity.getValue(), htCoef, d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                                                       d_emissivity.getValue(),
                                                       htCoef,
                                                       d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                                                         d_convFlux.getValue(),
                                                         d_rampTimeEditor.saveFunction(),
                                                         d_emissivity.getValue(),
                                                         htCoef,
                                                         d_logHTModelRb.isSelected());
            }

            // Shouldn't ever get here
            return null;
        }
    }
	
	
	/**
	 * Edits particle injection: with Emit Particles checked, a particle type, particles per cell,
	 * insertion interval and, for non-tracer particles, a mass flux with its ramp function. An
	 * unchecked box saves as no injection.
	 */
	private class PartInjPanel extends guiPanel
	{
		//GUI Items 
		private guiCheckBox d_emitPartCB;
		private guiIntField d_nppc;
		private final guiLabel d_massFluxLab;
		private final ValueField<UnitDouble> d_massFlux;
		private final ValueField<UnitDouble> d_dtInsert;
		private final TimeFunctionEditor d_mfFuncEditor;
		
		private final ParticleComboBox d_particleCombo;
		
		//Constructor
		public PartInjPanel()
		{			
			super();
			
			setLayout(new GridBagLayout());
			
			int row = 0;
			
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
			
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type")+":");
			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
			JButton editPartButton = new JButton(Intl.intl("Edit Particles")+"...");
			
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell")+":");
			d_nppc = new guiIntField(1);
			
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:"));
			// The insertion interval starts at 0.01 seconds.
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(2));
			
			//mass flux fields
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux")+":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX"); //NOI18N
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(44));
			
			// Mass flux starts disabled; updateMassFluxStatus enables it once a non-tracer
			// particle is emitted.
			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			// Shared by the check box, the particle combo and the Edit Particles button; the
			// button case opens the particle editor for the selection and, if the selection is
			// empty afterwards, picks the first particle.
			ActionListener partCBListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					//If the action comes from the "Edit Particles" button
					if(ae.getSource() instanceof JButton)
					{
						Actions.editParticles((Particle)d_particleCombo.getSelectedItem());
						if( (d_particleCombo.getSelectedItem() == null) && (d_particleCombo.getItemCount() > 0) )
							d_particleCombo.setSelectedIndex(0);
					}
					
					updateMassFluxStatus();
				}
			};
			
			GridBagUtil.add(this,d_emitPartCB,0,row++, 2,1, 12,12, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,partTypeLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_particleCombo,2,row, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,editPartButton,3,row++, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,nppcLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_nppc,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,dtInsertLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_dtInsert,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,d_massFluxLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_massFlux,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);
			
			//Add glue
			GridBagUtil.addGlue(this);
			
			// All controls follow the check box, while updateMassFluxStatus, run on the same
			// events, also disables mass flux for tracers.
			LinkStatus.link(d_emitPartCB,
					new Component[]{partTypeLab,d_particleCombo,editPartButton,nppcLab,d_nppc,dtInsertLab,
					d_dtInsert,d_massFluxLab,d_massFlux});
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());
			
			d_emitPartCB.addActionListener(partCBListener);
			d_particleCombo.addActionListener(partCBListener);
			editPartButton.addActionListener(partCBListener);
		}
		
		/**
		 * Mass flux is enabled only when emitting with a selected particle that is not a tracer.
		 */
		private void updateMassFluxStatus()
		{
			Particle selPart = (Particle)d_particleCombo.getSelectedItem();
			boolean enabled = d_emitPartCB.isSelected() && (selPart != null) && (!selPart.isType(Particle.Type.TRACER));
			
			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);
			for(Component c:d_mfFuncEditor.getComponents())
				c.setEnabled(enabled);
		}
		
		
		/**
		 * Loads a given data set into the GUI. The data set may be null, in which case the
		 * fields are loaded with default values.
		 * @param data - the data set to load.
		 */
		public void loadData(ParticleInjection data)
		{
			// Defaults come from a new ParticleInjection; the insertion interval is only written
			// when data is given.
			d_nppc.setValue((new ParticleInjection()).d_numPartsPerCell);
			
			//load default mass flux and time function
			TimeBasedValue<UnitDouble> defMF = new ParticleInjection().getMassFlux();
			((ValueField<UnitDouble>)d_massFlux).setValue( (defMF!=null)?defMF.val:null );
			d_mfFuncEditor.loadFunction((defMF!=null)?defMF.func:TimeFunction.newDefault());
			
			// No injection or no particle unchecks the box and preselects the first tracer
			// particle, if any, returning before the mass-flux status update.
			if( (data == null) || (data.getParticle() == null) )
			{
				d_emitPartCB.setSelected(false);
				
				//Try to select tracer particle by default.
				for(int i=0; i<d_particleCombo.getItemCount(); i++)
					if( ((Particle)d_particleCombo.getItemAt(i)).isType(Particle.Type.TRACER) )
					{
						d_particleCombo.setSelectedIndex(i);
						return;
					}
				return;
			}
			else
			{
				d_emitPartCB.setSelected(true);
				d_particleCombo.setSelectedItem(data.getParticle());
				
				d_nppc.setValue(data.d_numPartsPerCell);
				
				d_dtInsert.setValue(data.d_dtInsert);
				
				TimeBasedValue<UnitDouble> tbv = data.getMassFlux();
				if(tbv != null)
				{
					d_massFlux.setValue(tbv.val);
					d_mfFuncEditor.loadFunction(tbv.func);
				}
			}
			updateMassFluxStatus();
		}

		@Override
		public boolean validateData(boolean showMessage, boolean highlight)
		{
			return super.validateData(showMessage, highlight)
			&& d_mfFuncEditor.validateData(showMessage, highlight);
		}
		
		public ParticleInjection saveData()
		{
			//If the "Emit Particles" checkbox is selected
			if(d_emitPartCB.isSelected())
			{
				// Mass flux is saved only while its field is enabled, that is, for a non-tracer
				// particle; otherwise the injection's mass flux is null.
				TimeBasedValue<UnitDouble> mf = null;
				if(d_massFlux.isEnabled())
				{
					UnitDouble massFlux = d_massFlux.getValue();
					
					mf = new TimeBasedValue<UnitDouble>(massFlux, d_mfFuncEditor.saveFunction());
				}
				
				return new ParticleInjection((Particle)d_particleCombo.getSelectedItem(),
					(Integer) d_nppc.getValue(),
					mf,
					d_dtInsert.getValue());
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * A panel holding a table of species injections, each with an amount
	 * given either as a mass fraction or as a mass flux, and a ramp-up
	 * time function.
	 */
	private class SpecInjPanel extends guiPanel
	{
		/**
		 * Shows the species name in column 0; values there must be ExSpec objects.
		 */
		private class ExSpecRenderer extends DefaultTableCellRenderer 
		{
			public Component getTableCellRendererComponent(JTable table, 
					Object value, 
					boolean isSelected,boolean hasFocus, 
					int row, int col) 
			{
				Component comp = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
				ExSpec es = (ExSpec) value;
				
				setText(es.getName());
				
				return comp;
			}
		}
		

		
		//GUI Items
		private final guiTableEditor d_editor;
		private final guiTable d_table;
		private final guiRadioButton d_massFracRB;
		private final guiRadioButton d_massFluxRB;
		
		/**
		 * Mode strings come from TimeFunctionEditor; the model listener and saveData compare
		 * column 2 against these instances.
		 */
		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
		private final String TANH = TimeFunctionEditor.STR_TANH;
		private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
		private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		
		private final String MASSFRAC = Intl.intl("Mass Fraction");
		private final String MASSFLUX = Intl.intl("Mass Flux");
		
		/**
		 * Maps each species to its table row by identity; rebuilt in loadData.
		 */
		private Map<ExSpec, Integer> d_esMap; 
		private ExSpec[] d_availExSpec; 
		
		public SpecInjPanel()
		{
			
			
			super();
			d_esMap = null;
			d_availExSpec = null;
			
			setLayout(new GridBagLayout());
			
			d_massFracRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Fraction (%1$s)"),
							d_currentUS.getMassFractionUnit().toString()));
			d_massFluxRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Flux (%1$s)"),
							d_currentUS.getMLRPUA().toString()));
			
			//by default, select the mass fraction button
			d_massFracRB.setSelected(true);
			
			//Add both RB to group
			ButtonGroup injectGroup = new ButtonGroup();
			injectGroup.add(d_massFluxRB);
			injectGroup.add(d_massFracRB);
			
			//Create injection options listener
			ItemListener injPartListener = new ItemListener(){
				
				// Either radio change relabels the value column with the chosen quantity and unit
				// and marks the panel modified.
				public void itemStateChanged(ItemEvent ie){
					//If mass fraction radio button is selected
					if(d_massFracRB.isSelected())
					{
						d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFRAC+" ("+d_currentUS.getMassFractionUnit().toString()+")");
					}
					else
					{
						d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX+" ("+d_currentUS.getMLRPUA().toString()+")");
					}
					d_table.forceColumnUpdate();					
					setModified(true);
					getComm().touch(ie);
				}
			};
			d_massFluxRB.addItemListener(injPartListener);
			d_massFracRB.addItemListener(injPartListener);
			
			//Editor and renderer for constant values in the ramp column
			guiTable.UnitDoubleEditor defUnitEditor = new guiTable.UnitDoubleEditor(UnitSystem.getSource(2).getUnit(),UnitDoubleVR.above(0, SI.SECOND,true),false);
			guiTable.UnitDoubleRenderer defUnitRenderer = new guiTable.UnitDoubleRenderer();
			
			final RampTableCell rampCell = new RampTableCell(this);
			
			
			// Column 3 picks its renderer and editor per row: a ramp, or a null value under the
			// Custom mode, uses the ramp button cell; anything else uses the constant editor.
			d_table = new guiTable(new SpecInjTable(),0) 
			{
				@Override
				public TableCellRenderer getCellRenderer(int row, int column) {
					if(column == 3) {
						if(isRampType(row, column)) {
							return rampCell;
						}
						else {
							return defUnitRenderer;
						}
					}
					else
					{
						return super.getCellRenderer(row, column);
					}
				}
				
				@Override
				public TableCellEditor getCellEditor(int row, int column) {
					if(column == 3) {
						if(isRampType(row, column)) {
							return rampCell;
						}
						else {
							return defUnitEditor;
						}
					}
					else
					{
						return super.getCellEditor(row, column);
					}
				}

				private boolean isRampType(int row, int column) {
					Object value = getValueAt(row, column);
					if(value instanceof Ramp) {
						return true;
					} else if( value == null && CUSTOM.equals(getValueAt(row, 2))){
						return true;
					} else {
						return false;
					}
				}
			};
			d_table.getColumnModel().getColumn(0).setCellRenderer(new ExSpecRenderer());
			d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.guiDoubleEditor());
			d_table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.guiDoubleRenderer());
			d_table.setColumnOptions(2, new String[] {DEFAULT, TANH, TSQUARED, CUSTOM});
			
			//Set up the table to accept standard delimited column pastes into the ramp value cells.
			d_table.setClipboard(3, new RampUpValueClipboard());

			d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
			d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
			d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
			d_table.getColumnModel().getColumn(3).setPreferredWidth(100);		
			
			//
			//Add a table listener to keep the "Value" column consistent with the "Function" 
			//selection column, and the "Function" column consistent with edited values.
			//
			d_table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					if(e.getColumn() == 2 || 
							e.getColumn() == 3) {
						// Every row in the event's range is handled. Writes made here fire the
						// listener again for the other column, so each write is guarded by an
						// equality check that ends the exchange once both columns agree.
						for(int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
							String mode = (String) d_table.getValueAt(row, 2);
							Object ramp = d_table.getValueAt(row, 3);
							
							if(e.getColumn() == 2) {//If the user changed the mode...
								Object newRamp = ramp;
								// Mode to value: Custom without a ramp gets an empty ramp, Default
								// gets the default function value, and tanh or t-squared replace a
								// non-constant value with SIUS.newud(1, 2).
								if(CUSTOM == mode && !(ramp instanceof Ramp)) {
									//empty ramp
									newRamp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
								} else if(DEFAULT == mode) {
									//default value
									newRamp = TimeFunction.newDefault().val;
								} else if(mode != null && mode != CUSTOM && !(ramp instanceof UnitDouble)) {
									//default constant
									newRamp = SIUS.newud(1, 2);
								}
								if(!Objects.equals(newRamp, ramp)) {
									d_table.setValueAt(newRamp, row, 3);
								}
							} else if(e.getColumn() == 3) {//Or the user editing the ramp value...
								String newMode = mode;
								// Value to mode: a ramp forces Custom, a constant under Custom
								// switches to tanh, and a constant under another mode keeps it.
								if(ramp instanceof Ramp) {
									//goes straight to custom.
									newMode = CUSTOM;
								} else if(ramp instanceof UnitDouble) {
									if(CUSTOM.equals(mode)) {
										//goes to tanh
										newMode = TANH;
									}
								}
								if(!Objects.equals(mode, newMode)) {
									d_table.setValueAt(newMode, row, 2);
								}
							}
								
						}
					}
				}
			});			
			
			d_editor = new guiTableEditor(d_table,0);
			d_table.autoSizeColumns(100);
	
			GridBagUtil.add(this,d_massFracRB,0,0, 2,1, 12,12, 6,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_massFluxRB,0,1, 2,1, 0,12, 0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_editor,0,4, 10,1, 12,12, 12,12, GridBagConstraints.BOTH, 1,1);
		}

		
		/**
		 * When only one mode is allowed it is selected and both buttons are hidden; when both are
		 * allowed both show. Passing false for both is rejected by the assertion.
		 */
		public void setInjectionOptions(boolean massFluxEnabled, boolean massFracEnabled) {
			//At least one must be enabled.
			assert(massFluxEnabled || massFracEnabled);
			
			d_massFluxRB.setEnabled(massFluxEnabled);
			d_massFracRB.setEnabled(massFracEnabled);
			
			boolean bothEnabled = true;
			if(massFluxEnabled&&!massFracEnabled) {
				bothEnabled = false;
				d_massFluxRB.setSelected(true);
			} else if(massFracEnabled&&!massFluxEnabled) {
				bothEnabled = false;
				d_massFracRB.setSelected(true);
			}
			
			d_massFluxRB.setVisible(bothEnabled);
			d_massFracRB.setVisible(bothEnabled);
		}


		@Override
		public boolean validateData(boolean showMessage, boolean highlight)
		{	
			// Besides the ramp check when the tab is shown, any row with an empty value, mode or
			// ramp cell is rejected, and so is a negative value in column 1.
			if(!super.validateData(showMessage, highlight)) return false;
			
			//if the tab is actually in the display right now, then have a look
			if ( d_tabs.indexOfComponent(d_specInjPanel) > -1 )
			{
				if (!isRampTableSet())
				{
					if (highlight)
						d_tabs.setSelectedComponent(d_specInjPanel);
					if (showMessage)
						guiDialog.showInvalidEntryMessage(this,
								Intl.intl("Included species cannot have empty ramp value tables."));
					return false;
				}
			}
			
			//Check for illegal table cell entries
			for (int row=0; row<d_table.getRowCount(); row++) {
				if (d_table.getValueAt(row,1)==null || d_table.getValueAt(row,2) ==null
						|| d_table.getValueAt(row,3) == null) {
					d_table.flagInvalidCell(row, -1, showMessage, highlight, Intl.intl("Empty cells are not allowed"));
					return false;
				}				
			}

			//Check mass fraction cells to ensure that the allowed minimum value is respected
			for (int row=0; row<d_table.getRowCount(); row++)
			{
				Double massFrac = (Double)d_table.getValueAt(row,1);
				if ( (massFrac != null) && (massFrac<0) )
				{
					if (highlight)
					{
						d_surfPanel.d_tabs.setSelectedComponent(d_surfPanel.d_specInjPanel);
						d_table.setRowSelectionInterval(row,row);
						d_table.setColumnSelectionInterval(1,1);
					}
					if (showMessage)
						guiDialog.showInvalidEntryMessage(d_surfPanel,Intl.intl("The value must be positive."));
					return false;
				}
			}
			return true;
		}

		
		/**
		 * Load data from the given species injection list.
		 * @param data
		 */
		public void loadData(SpecInjList data)
		{
			/*
			 * Clear the table
			 */
			d_table.selectAll();
			// The table is cleared, then refilled with one row per species in Util.sort order,
			// each at 0.0 with the Default mode and value; stored injections then overwrite their
			// species' rows.
			d_table.removeSelectedRows();
			
			// Select mass fraction option by default
			d_massFracRB.setSelected(true);
			
			// Update the d_esMap and the d_availExSpec field. 
			Collection<ExSpec> sorted = Util.sort(d_exSpecList);
			d_availExSpec = sorted.toArray(new ExSpec[sorted.size()]);
			d_esMap = new IdentityHashMap<ExSpec,Integer>();					
			
			// Prefill the table
			int row = 0;
			for (ExSpec es: d_availExSpec) {					
				d_table.setValueAt(es,row,0);
				d_table.setValueAt(0.0,row,1);
				d_table.setValueAt(DEFAULT,row,2);
				d_table.setValueAt(TimeFunction.newDefault().val,row,3);
				d_esMap.put(es, row++);	
			}
		
			Unit compUnit = d_currentUS.getMassFractionUnit();
			Unit fluxUnit = d_currentUS.getUnit(45);
			
			if( (data == null) || (data.getInjections() == null) )
				return;
			
			// injType 1 means mass fraction, as in saveData; any other value means mass flux.
			if (data.injType == 1) {
				d_table.getColumnModel().getColumn(1).setHeaderValue(this.MASSFRAC+" ("+compUnit+")");
				d_massFracRB.setSelected(true);
			}
			else {
				d_massFluxRB.setSelected(true);
				d_table.getColumnModel().getColumn(1).setHeaderValue(this.MASSFLUX+" ("+fluxUnit+")");
			}
				
			for(SpeciesInjection si : data.getInjections())		
			{
				// Each injected species must be in the current species list, since its row comes
				// from d_esMap.
				row = d_esMap.get(si.species).intValue();
				// A constant flux value is converted to the flux unit; a fraction is stored as a
				// plain Double.
				double val = (si.val instanceof UnitDouble)?((UnitDouble)(si.val)).getValue(fluxUnit):((Double)(si.val)).doubleValue();
				d_table.setValueAt(val,row,1);				
				
				
				TimeFunction tf = si.func;
				String type = null;
				Object ramp = tf.val;
				// Equality with the default function maps to the Default mode; otherwise the
				// function's class picks the mode, with its own value shown in column 3.
				if(TimeFunction.newDefault().equals(tf)) {
					type = DEFAULT;
					ramp = TimeFunction.newDefault().val;
				} else if(tf instanceof TimeFunction.Custom) {
					type = CUSTOM;
				} else if (tf instanceof TimeFunction.TanH) {
					type = TANH;
				} else if (tf instanceof TimeFunction.TSquared) {
					type = TSQUARED;
				}
			
				d_table.setValueAt(type,row,2);
				d_table.setValueAt(ramp,row,3);
				
			}
		}	

		public SpecInjList saveData(PyroMod mod)
		{
			final ArrayList list = new ArrayList(d_table.getRowCount());

			// 1 == mass fraction, 0 == mass flux
			final int type;
			// 1 marks mass fraction and 0 mass flux, matching loadData.
			if (d_massFracRB.isSelected())
				type = 1;
			else
				type = 0;

			final Unit unit = d_currentUS.getUnit(45);

			for (int i=0; i < d_table.getRowCount(); i++)
			{
                final Object o;
                double value = ((Double)d_table.getValueAt(i, 1)).doubleValue();
        		Object ramp = d_table.getValueAt(i, 3);
                TimeFunction tf;
                // Ramps become custom functions and constants become t-squared or tanh by column
                // 2; rows whose ramp cell is neither are skipped.
                if (ramp instanceof Ramp)
                {
                    tf = new TimeFunction.Custom((Ramp)ramp);
                }
                else if (ramp instanceof UnitDouble)
                {
                    Object type2 = d_table.getValueAt(i, 2);
                    UnitDouble func = (UnitDouble)ramp;
                    if (TSQUARED.equals(type2))
                    {
                        tf = new TimeFunction.TSquared(func);
                    }
                    else if (TANH.equals(type2))
                    {
                        tf = new TimeFunction.TanH(func);
                    }
                    else
                    {
                        // not expected but try to recover
                        tf = TimeFunction.newDefault();
                    }
                }
                else
                    continue;

		        // A zero row with the default function is left out, so untouched prefilled rows
		        // are not saved; an empty result returns null rather than an empty list.
		        if (value == 0.0 && tf.equals(TimeFunction.newDefault()))
                    continue;

                final ExSpec spec = (ExSpec)d_table.getValueAt(i, 0);
                if (type == 1)
                    o = value;
                else
                    o = new UnitDouble(value, unit);

				list.add(new SpeciesInjection(spec, o, tf));
			}

			if (list.isEmpty())
				return null;
			else
				return new SpecInjList(type, list);
		}

		/**
		 * Fails when a row holds a ramp with no records, or the Custom mode with no ramp.
		 */
		public boolean isRampTableSet()
		{
			for (int i = 0; i < d_table.getRowCount(); i++)
			{
				Object ramp = d_table.getValueAt(i, 3);
				if ((ramp instanceof Ramp) && ((Ramp)ramp).getRecords().isEmpty())
					return false;
				else if (CUSTOM.equals(d_table.getValueAt(i, 2)) && ramp == null)
					return false;
			}
			return true;
		}

		/**
		 * Checks only in mass fraction mode: the column-1 sum may exceed 1 by at most 1e-8, so 0.3
		 * plus 0.7 passes and 0.6 plus 0.5 fails; mass flux mode always passes.
		 */
		public boolean isMassFracOK()
		{
			if (d_massFracRB.isSelected())
			{
				double sum = 0.0;
				for (int i = 0; i < d_table.getRowCount(); i++)
					sum += ((Double)d_table.getValueAt(i, 1)).doubleValue();

				return sum < 1E-8 || !(sum > 1.00000001);
			}
			else
				return true;
		}

		/**
		 * Prints the value in the given unit, or empty text for null.
		 */
		private String renderUD(JTable table, int row, int column, UnitDouble ud, Unit unit)
		{
			if (ud != null)
				return ud.getValue(unit) + "";
			else
				return "";
		}

		/**
		 * Unparsable text gives null rather than an exception.
		 */
		private UnitDouble parseUD(String str, Unit unit)
		{
			UnitDouble ud;
			try
			{
				double val = Global.parseDouble(str);
				ud = new UnitDouble(val, unit);
			}
			catch (ParseException e)
			{
				ud = null;
			}
			return ud;
		}

        /**
         * Returns the constant of a tanh or t-squared function, null for any other.
         */
        private UnitDouble getUDVal(TimeFunction tf)
        {
            UnitDouble ramp = null;
            if (tf instanceof TimeFunction.TanH)
                ramp = ((TimeFunction.TanH)tf).val;
            else if (tf instanceof TimeFunction.TSquared)
                ramp = ((TimeFunction.TSquared)tf).val;
            return ramp;
        }

		/**
		 * Maps a mode string to a new function; anything unmatched, including Default, gives the
		 * default function. A null type throws.
		 */
		private TimeFunction getDefaultValue(String type)
		{
			TimeFunction rv;
			if (type.equals(CUSTOM))
				rv = new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28));
			else if (type.equals(TSQUARED))
				rv = new TimeFunction.TSquared();
			else if (type.equals(TANH))
				rv = new TimeFunction.TanH();
			else
				rv = TimeFunction.newDefault();
			return rv;
		}

        /**
		 * Editor that launches a TimeFunctionEditor
		 * 
		 */
		private class RampTableCell
			extends DefaultCellEditor
			implements TableCellEditor, TableCellRenderer
		{
			/**
			 * Both the editor and the renderer show an Edit Values button; only the editor's
			 * button launches the ramp action.
			 */
			private final TimeFunctionEditor.RampAction d_rampAction;
			private final JButton d_editButton;
			private final DefaultTableCellRenderer d_defRend;
			private final JButton d_renderButton;

			public RampTableCell(Modifiable modif)
			{
				super(new JTextField());

				d_editButton = new JButton(Intl.intl("Edit Values...")); //$NON-NLS-1$
				d_defRend = new DefaultTableCellRenderer();
				d_renderButton = new JButton(Intl.intl("Edit Values...")); //$NON-NLS-1$

				d_rampAction = new TimeFunctionEditor.RampAction(modif)
				{
					protected void rampEdited(boolean commit)
					{
						super.rampEdited(commit);

						// If committed, stop editing; otherwise cancel.
						if (commit)
							RampTableCell.this.stopCellEditing();
						else
							RampTableCell.this.cancelCellEditing();
					}
				};

				d_editButton.addActionListener(d_rampAction);
			}

			public boolean isCellEditable(EventObject anEvent)
			{
				// Our class doesn't care whether it can edit or not;
				// that's the responsibility of SpecInjTable.
				return true;
			}

			public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column)
			{
				Component c = super.getTableCellEditorComponent(table, value,
					isSelected, row, column);

                // A null cell value opens on a new empty time ramp.
                Ramp ramp = (Ramp)value;
				if (ramp == null)
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
                d_rampAction.setRamp(ramp);

				// Copy the default editor component's background into the
				// button so that it matches the table cell.
				d_editButton.setBackground(c.getBackground());

				return d_editButton;
			}

			/**
			 * The ramp held by the action becomes the cell value, which the model listener then
			 * maps to Custom.
			 */
			public Object getCellEditorValue()
			{
				return d_rampAction.getRamp();
			}

			public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
			{
				Component c = d_defRend.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

				d_renderButton.setBackground(c.getBackground());

				return d_renderButton;
			}
		};

		/**
		 * A table model representing a SpecInjTable
		 */
		private class SpecInjTable
			extends guiDefaultTableModel
		{
			public int getColumnCount()
			{
				return 4;
			}

			@Override
			public Class getColumnClass(int columnIndex)
			{
				Class rv;
				switch (columnIndex)
				{
					case 0:
						rv = ExSpec.class;
						break;

					case 1:
						rv = Double.class;
						break;

					case 2:
						rv = String.class;
						break;

					case 3:
						rv = Object.class;
						break;

					default:
						assert false;
						rv = null;
				}
				return rv;
			}

			public String getColumnName(int column)
			{
				switch (column)
				{
					case 0:
						return Intl.intl("Species");

					case 1:
						// Header text follows the radio button selected when the header is built.
						if (d_massFluxRB.isSelected())
							return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
						else
							return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";

					case 2:
						return Intl.intl("Ramp-Up Type");

					case 3:
						return Intl.intl("Ramp Value");

					default:
						return null;
				}
			}

			/**
			 * {@inheritDoc}<br><br>
			 *
			 * This versions always returns <code>false</code> for column 0
			 */
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				if (columnIndex == 0)
					return false;
				else if (columnIndex == 3)
				{
					// Column 3 is editable only under a non-empty mode other than Default.
					String val = (String)d_table.getValueAt(rowIndex, 2);
					if (val != null && !val.equals(DEFAULT) && !val.equals(""))
						return true;
					else
						return false;
				}
				else
					return true;
			}
		}

		private class RampUpValueClipboard
			extends DefaultTableClipboard
		{
 			/**
 			 * Null is refused and constants paste as is; a ramp first imports the objects it
 			 * depends on from other models; any other object is parsed as a constant in the unit
 			 * of source 2, and a parse failure refuses the paste.
 			 */
 			public boolean pasteObject(guiTable table, Object obj, int row, int column)
			{
				if (obj == null)
					return false;

				boolean rv = false;
				if (obj instanceof UnitDouble)
					rv = super.pasteObject(table, obj, row, column);
				else if (obj instanceof Ramp)
				{
					Ramp ramp = (Ramp) obj;

					PyroMod mod = EltaBex.getApp().getMediator();

					// Insert the objects the ramp depends on that are not yet
					// part of the model.
					DepSnapshot snap = new DepSnapshot(Collections.singleton(ramp));
					snap.takeSnapshot(ramp);
					List inst = new ArrayList();
					for (IPyroObject obj2 : snap.getAllDependedOn())
					{
						if (obj2.getDomain() != mod)
							inst.add(obj2);
					}
					Actions.PasteInfo info = Actions.taskInsertObjects(mod, inst,
						new Actions.UIPasteCallback(mod)
						{
							public Actions.PasteOverwrite getReplaceModelObject(
								IPyroObject existing, IPyroObject obj)
								throws CancellationException
							{
								// keep the existing object
								return Actions.PasteOverwrite.KEEP_EXISTING;
							}
						}, 2);

					// Every planned command must be command 1 with a model object, or nothing is
					// inserted and the paste fails.
					boolean canPaste = true;
					for (Actions.PasteCommand cmd : info.commands.values())
					{
						if (cmd.command != 1 ||
							!(cmd.param instanceof IPyroObject))
						{
							canPaste = false;
							break;
						}
					}
					if (canPaste)
					{
						// After insertion, each dependency of the pasted ramp on an imported
						// object is redirected to its copy in this model before the ramp is
						// pasted.
						info.task.run();
						// now, make sure we update the references to the new
						// objects.
						for (IPyroObject origObj : (List<IPyroObject>)inst)
						{
							IPyroObject rampObj = (IPyroObject)info.commands.get(origObj).param;
							for (Dependency dep : snap.getDependents(origObj))
							{
								if (dep.source == ramp)
									ramp.taskReplaceDep(origObj, rampObj).run();
							}
						}
						rv = super.pasteObject(table, ramp, row, column);
					}
				}
				else
				{
					String str = obj.toString();
					try
					{
						rv = super.pasteObject(table,
							Global.parseUnitDouble(str, UnitSystem.getSource(2).getUnit()), row, column);
					}
					catch (Throwable e)
					{
						rv = false;
					}
				}
				return rv;
			}
		}
	}

	/**
	 * Heat-release editor: a rate per area or a mass loss rate, chosen by radio buttons, plus a
	 * shared ramp function and an extinguishing coefficient.
	 */
	private class HRPanel
		extends guiPanel
	{
		// radio button for hrrpua or mlrpua
		private JRadioButton d_hrrpuaRB, d_mlrpuaRB;
		// value field for hrrpua, mlrpua & extinguish coeff
		private ValueField<UnitDouble> d_hrrpua, d_mlrpua, d_extCoeff;
		// time function editor: for hrrpua, time varying
		private final TimeFunctionEditor d_RampTimeEditor;

		public HRPanel(String title)
		{
			setLayout(new GridBagLayout());
			int row = 0;
			// add labels & value fields
			GridBagUtil.add(this, new TitleSeparator(title), 0, row++,
				0, 1, 12, 12, 6, 0, 2, 1.0, 0.0, 17);
			d_hrrpuaRB = new JRadioButton(Intl.intl("Heat Release Rate Per Area (HRRPUA)")+":");
			d_hrrpuaRB.setToolTipText("HRRPUA");
			d_hrrpua = ValueFields.udFld(UnitSystem.getSource(22));
			GridBagUtil.add(this, d_hrrpuaRB, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_hrrpua, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// mlrpua

			d_mlrpuaRB = new JRadioButton(Intl.intl("Mass Loss Rate") + ":");
			d_mlrpuaRB.setToolTipText("MLRPUA");
			d_mlrpua = ValueFields.udFld(UnitSystem.getSource(44));
			GridBagUtil.add(this, d_mlrpuaRB, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_mlrpua, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// ramp-up time function
			d_RampTimeEditor = newTimeFuncEditor();
			d_RampTimeEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

			// Extinguishing Coefficient
			guiLabel elabel = new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
			elabel.setToolTipText("E_COEFFICIENT");
			d_extCoeff = ValueFields.udFld(UnitSystem.getSource(21));
			GridBagUtil.add(this, elabel, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_extCoeff, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// add glue for maximum effect
			GridBagUtil.addGlue(this);

			// add radio button group
			d_hrrpuaRB.setSelected(true);
			// The mass loss field starts disabled to match the initially selected rate button.
			d_mlrpua.setEnabled(false);
			ButtonGroup sg = new ButtonGroup();
			sg.add(d_hrrpuaRB);
			sg.add(d_mlrpuaRB);
			// A rate type switch marks the panel modified and notifies its change notifier.
			ItemListener il = new ItemListener(){
				public void itemStateChanged(ItemEvent e)
				{
					setModified(true);
					getComm().touch(e);
				}
			};
			d_hrrpuaRB.addItemListener(il);
			d_mlrpuaRB.addItemListener(il);

			LinkStatus.link(d_mlrpuaRB, new Component[] {d_mlrpua});
			LinkStatus.link(d_hrrpuaRB, new Component[] {d_hrrpua});
		}

		/**
		 * Resets to the HRR type with the defaults of new objects; null stops there. The ramp
		 * function is loaded only from a given heat release.
		 */
		public void loadData(HeatRelease hr)
		{
			d_hrrpuaRB.setSelected(true);
			d_hrrpua.setValue(new HeatRelease.HRRType().val);
			d_mlrpua.setValue(new HeatRelease.MLRType().val);
			d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

			if (hr == null)
				return;

			if (hr.d_type instanceof HeatRelease.HRRType)
			{
				d_hrrpuaRB.setSelected(true);
				d_hrrpua.setValue(hr.d_type.val);
			}
			else
			{
				d_mlrpuaRB.setSelected(true);
				d_mlrpua.setValue(hr.d_type.val);
			}

			d_RampTimeEditor.loadFunction(hr.d_type.func);
			d_extCoeff.setValue(hr.d_extingCoeff);
		}

		public boolean validateData(boolean silent, boolean strict)
		{
			return super.validateData(silent,strict) &&
				d_RampTimeEditor.validateData(silent,strict);
		}

		/**
		 * The ramp function is shared; the selected radio decides whether an HRR or an MLR type
		 * wraps it.
		 */
		public HeatRelease saveData()
		{
			TimeFunction tf = d_RampTimeEditor.saveFunction();

			if (d_hrrpuaRB.isSelected())
			{
				UnitDouble hrrpua = (UnitDouble) d_hrrpua.getValue();
				return new HeatRelease(new HeatRelease.HRRType(hrrpua, tf), (UnitDouble)d_extCoeff.getValue());
			}
			else
			{
				UnitDouble mlrpua = (UnitDouble) d_mlrpua.getValue();
				return new HeatRelease(new HeatRelease.MLRType(mlrpua, tf), (UnitDouble)d_extCoeff.getValue());
			}
		}
	}

	/**
	 * Holds a slip combo and roughness controls and adds them as one row; roughness shows only for
	 * Default Slip.
	 */
	private static class SlipData
	{
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");
		private final String ROUGH_SLIP = Intl.intl("Default Slip");

		private final guiComboBox<String> d_slipCB;
		private final guiLabel d_roughnessLbl;
		private final ValueField<UnitDouble> d_roughnessFld;

		public SlipData()
		{
			d_slipCB = new guiComboBox(new Object[] {ROUGH_SLIP, FREE_SLIP, NO_SLIP});
			d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
			d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(0));

			// Reacts only to SELECTED events, so each change updates visibility once.
			d_slipCB.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
							updateRoughVis();
					}
				});

			updateRoughVis();
		}

		private void updateRoughVis()
		{
			boolean v = d_slipCB.getSelectedItem() == ROUGH_SLIP;
			d_roughnessLbl.setVisible(v);
			d_roughnessFld.setVisible(v);
		}

		public void add(GridBagHelper helper)
		{
			helper.addRow(new Object[] {
					Intl.intl("Tangential Boundary Condition:"),
					d_slipCB,
					d_roughnessLbl, d_roughnessFld, 1.0
				});
		}

		/**
		 * Roughness resets to 0 m; a null or unknown slip leaves the combo selection unchanged.
		 */
		public void loadData(ISlip slip)
		{
			d_roughnessFld.setValue(new UnitDouble(0.0, SI.METER));
			if (slip instanceof ISlip.FreeSlip)
				d_slipCB.setSelectedItem(FREE_SLIP);
			else if (slip instanceof ISlip.NoSlip)
				d_slipCB.setSelectedItem(NO_SLIP);
			else if (slip instanceof ISlip.RoughSlip)
			{
				d_slipCB.setSelectedItem(ROUGH_SLIP);
				ISlip.RoughSlip rslip = (ISlip.RoughSlip)slip;
				d_roughnessFld.setValue(rslip.roughness);
			}
		}

		public ISlip saveData()
		{
			// Compared by identity with this instance's own label strings.
			String item = (String) d_slipCB.getSelectedItem();
			if (item == FREE_SLIP)
				return ISlip.FREE_SLIP;
			else if (item == NO_SLIP)
				return ISlip.NO_SLIP;
			else if (item == ROUGH_SLIP)
				return new ISlip.RoughSlip((UnitDouble) d_roughnessFld.getValue());
			else
			{
				// Shouldn't reach here.
				assert false;
				return null;
			}
		}
	}
}
