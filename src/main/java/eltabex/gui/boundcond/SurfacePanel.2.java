package eltabex.gui.boundcond;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.appearance.MaterialBtn;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
* Panel for editing surface properties.
*/

public class SurfacePanel
  extends    guiPanel
  implements IEditor<Surface>
{
  private final guiTextField d_surfID;
  private final guiTextField d_fyi;
  private final ColorButton  d_color;
  private final MaterialBtn  d_appearance;
  private final guiComboBox<String> d_profileListBox;
  private final JTabbedPane  d_tabs;
  
  private final guiDialog d_parent;
  private final SurfacePanel d_surfPanel;
  private final BurnerPanel   d_burnerPanel;
  private final SpecInjPanel  d_specInjPanel;
  private final PartInjPanel  d_partInjPanel;
  private final ThermalPanel d_thermalPanel;
  private final GeomPanel   d_geomPanel;
  private final GeomPanelLayered d_GeomPanelLayered;
  private final AirFlowPanel d_airFlowPanel;
  private final ReactionPanel d_reactionPanel;
  private final LayersPanel d_layersPanel;
  private final LayersPropPanel d_layerPropPanel;
  private final ItemListener   d_surfTypeItemListener;
  private final LeakPanel    d_leakPanel;
  private final CustomFDSPanel d_advancedPanel;
  private final guiPanel d_inertDescPanel;
  private final guiPanel d_mirroredDescPanel;
  private final guiPanel d_hvacDescPanel;
  private final guiPanel d_openDescPanel;
  private final guiPanel d_adiabaticDescPanel;
  private final guiPanel d_periodicDescPanel;
  private final ChangeListener d_layeredGeomListener;
  
  private final SurfaceManager d_surfMgr;
  private final MaterialManager d_matMgr;
  
  private Surface d_currentSurf;
  
  private ExSpecList d_exSpecList;

  
  /**
   * Editor for the leak-path setting of an air-leak surface.
   */
  private static class LeakPanel
    extends guiPanel
  {
    private final ZonePathPanel d_leakPath = new ZonePathPanel(
      Intl.intl("Leak Path:"), false);
    
    public LeakPanel()
    {
      super(new GridBagLayout());
      GridBagUtil.add(this,d_leakPath,0,0,1,1,12,12,6,12,0,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.addGlue (this);
    }
    
    /**
     * A null description clears the path field rather than failing.
     */
    public void loadData(LeakSurfDesc desc)
    {
      if (desc == null) {
        d_leakPath.loadData(null);
      } else {
        d_leakPath.loadData(desc.d_leak);
      }
    }
    
    /**
     * Always returns a new description built from the current path field contents.
     */
    public LeakSurfDesc save()
    {
      return new LeakSurfDesc(d_leakPath.saveData());
    }
    
    @Override
    public boolean validateData(boolean showError, boolean required)
    {
      // Both the base checks and the leakage check must pass; the leakage check is skipped once
      // the base checks fail.
      if (!super.validateData(showError,required)) return false;
      if (!d_leakPath.validateLeakage(showError,required)) return false;
      return true;
    }

  }

  /**
   * Wraps a single heat-release editor so the Burner and General types can share one Heat Release
   * tab.
   */
  private class BurnerPanel extends guiPanel
  {
    private final HRPanel d_hrPanel;

    public BurnerPanel()
    {
      setLayout(new GridBagLayout());

      d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
      GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 
        0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.addGlue(this);
    }

    public HeatRelease getHeatRelease()
    {
      return d_hrPanel.saveData();
    }

    public void loadData(HeatRelease hr)
    {
      d_hrPanel.loadData(hr);
    }
  }
  
  // Strings used in creating drop down menus and tabs
  static public final String INERT      = Intl.intl("Inert");
  static public final String BASIC      = Intl.intl("Basic");
  static public final String ADIABATIC  = Intl.intl("Adiabatic");
  static public final String MIRROR     = Intl.intl("Mirror");
  static public final String OPEN       = Intl.intl("Open");
  static public final String HVAC       = Intl.intl("HVAC");
  static public final String PERIODIC   = Intl.intl("Periodic");
  static public final String BURNER     = Intl.intl("Burner");
  static public final String CONSTANT_TEMP = Intl.intl("Heater / Cooler");
  static public final String GENERAL    = Intl.intl("General Surface");
  static public final String LAYERED    = Intl.intl("Layered");
  static public final String SUPPLY     = Intl.intl("Supply");
  static public final String EXHAUST    = Intl.intl("Exhaust");
  static public final String AIR_FLOW   = Intl.intl("Air Flow");
  static public final String LEAK       = Intl.intl("Air Leak");
 
  static public final String SPECIES_INJECTION  = Intl.intl("Species Injection");
  static public final String PARTICLE_INJECTION = Intl.intl("Particle Injection");
  static public final String HEAT_RELEASE       = Intl.intl("Heat Release");
  
  static public final String GEOMETRY    = Intl.intl("Geometry");
  static public final String THERMAL     = Intl.intl("Thermal");
  static public final String LAYERS      = Intl.intl("Material Layers");
  
  static public final String CALC_TEMP_OPT  = Intl.intl("Temperature Calculated");
  static public final String ADIABATIC_OPT  = Intl.intl("Adiabatic");
  static public final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
  static public final String NETFLUX_OPT    = Intl.intl("Net Heat Flux");
  static public final String TOTALFLUX_OPT  = Intl.intl("Total Heat Flux");

  public SurfacePanel(guiDialog parent)
  { 
    // The managers and species list come from the running application's mediator, so this panel
    // needs the application to exist before it is created.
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
    // The surface ID is shown read-only in this panel.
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
    // The color button reports changes straight to d_comm, while the appearance button below uses
    // an observer that forwards the update argument to d_comm.touch.
    d_color.addObserver(d_comm);
    guiLabel appearanceLabel = new guiLabel(Intl.intl("Appearance:"));
    str = "<html>"+
      Intl.intl("Controls how objects using this surface appear in the 3D and 2D<br>"+
      "views when appearances are enabled.")+
      "</html>";
    appearanceLabel.setToolTipText(str);
    d_appearance = new MaterialBtn(true);
    d_appearance.setMinimumSize(d_appearance.getPreferredSize());
    d_appearance.addObserver(new IObserver(){public void update(IObservable o,Object a){d_comm.touch(a);}}  ,false);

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
        if(d_tabs.getSelectedIndex()==-1)return;
        if(d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)){
          d_GeomPanelLayered.updateThicknessLbl();
        }
      }
    };
    
    
    // Rebuilds the tab set from scratch for whichever surface type is now chosen, so no tab from
    // the previous type is left behind. It runs for both the select and the deselect event of a
    // change and reads only the item's text, so the tabs end up matching whichever event fires
    // last.
    d_surfTypeItemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        String surf = e.getItem().toString();
        // Clearing the tabs fires d_layeredGeomListener while it is still attached; that listener
        // returns early when no tab is selected, which is why it checks for index -1.
        d_tabs.removeAll();
        // The geometry listener is detached here and re-added only in the layered branch, so
        // non-layered types never call updateThicknessLbl. Removing it on every change also keeps
        // it from being registered twice.
        d_tabs.removeChangeListener(d_layeredGeomListener);
        
        // The surface counts as modified by default; a branch clears the flag only when
        // d_currentSurf already holds the description class matching the chosen type. Those checks
        // read d_currentSurf, so it must be set before a type is selected.
        setModified(true);
        if (LAYERED.equals(surf)) {
          d_tabs.addTab(LAYERS,d_layersPanel);
          d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
          d_tabs.addTab(THERMAL, d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
          // The listener is added after the Geometry tab exists, so a later selection of that tab
          // finds the GEOMETRY title and refreshes the layered thickness label.
          d_tabs.addChangeListener(d_layeredGeomListener);
          d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
          d_reactionPanel.allowBurnAway(true);
          d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          d_specInjPanel.setInjectionOptions(true,true);
          d_thermalPanel.updateOptions(CALC_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
            setModified(false);
          }
        } else if (EXHAUST.equals(surf)) {
          // Uses add(title, component) here while the other branches use addTab; both create a tab
          // with that title.
          d_tabs.add(AIR_FLOW, d_airFlowPanel);
          // Exhaust is the only type that turns off the extra-species mass flux; Supply turns it
          // on, and General leaves it as the last branch set it.
          d_airFlowPanel.enableExSpecMassFlux(false);
          d_airFlowPanel.setVelAboveZeroOnly(true);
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
          // Supply and General refresh the blower fields before the panel is shown; Exhaust and
          // the other types do not.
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
          d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
          d_tabs.addTab(THERMAL,d_thermalPanel);
          d_tabs.addTab(GEOMETRY, d_geomPanel);
          d_tabs.addTab(PARTICLE_INJECTION,d_partInjPanel);
          d_thermalPanel.updateOptions(FIXED_TEMP_OPT,ADIABATIC_OPT,NETFLUX_OPT,TOTALFLUX_OPT);
          if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
            setModified(false);
          }
        } else if (LEAK.equals(surf)) {
          // The leak tab reuses the LEAK string, so its title matches the combo entry "Air Leak".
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
        // Every type ends with the Advanced tab, so it is always the last tab whatever the branch
        // added.
        d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
      }
    };

    // The list order sets the order of entries in the drop-down; BASIC comes first.
    d_profileListBox = new guiComboBox(new Object[]
      {BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK});
    // The listener refers to d_tabs, which is only assigned further down. That works because the
    // listener runs on a selection event, and by then the constructor has finished.
    d_profileListBox.addItemListener(d_surfTypeItemListener);

    GridBagUtil.add(this,new guiLabel(Intl.intl("Surface Type")+":"),0,row,1,1,0,0,
                   6,12,0,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(this,d_profileListBox,1,row++,3,1,0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST);

    // create tabbed pane
    d_tabs = new JTabbedPane();
    // Starts with a single empty Properties tab until a surface type is chosen and the listener
    // rebuilds the tabs.
    d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
    // The preferred size is taken from the larger option panels so the dialog does not resize as
    // tabs are swapped by type. The thermal, geometry and advanced panels are not part of this
    // measurement.
    d_tabs.setPreferredSize(
      PyroGuiUtil.determineMinimumTabbedPaneSize(d_burnerPanel,
                     d_specInjPanel, d_partInjPanel,
                     d_airFlowPanel,d_reactionPanel,
                     d_layersPanel,d_layerPropPanel,
                     d_leakPanel));
    // The grid width of 100 makes the tabbed pane span every column of the form above it, and it
    // grows both ways with the dialog.
    GridBagUtil.add(this,d_tabs,0,row++,100,1,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0);

    // The panel starts disabled and unmodified until a surface is loaded.
    setEnabled(false);
    setModified(false);
  }

}
