package eltabex.gui.boundcond;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Panel which handles editing a surface.  This is a rather complicated panel since there are a number of
 * subpanels in it which allow the user to edit data particular to the surface type being used.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
	/**
	 * Tab content for leak surfaces: a single leak-path editor whose value is wrapped in a
	 * LeakSurfDesc on save.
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
		public void loadData(LeakSurfDesc desc)
		{
			// A null descriptor still reaches the path editor as null, so the tab is cleared
			// rather than keeping the path of the previously shown surface.
			if(desc == null)
			{
				d_leakPath.loadData(null);
				return;
			}
			d_leakPath.loadData(desc.d_leak);
		}
		public LeakSurfDesc save()
		{
			// Always builds a new descriptor from the current editor state, so the caller gets a
			// fresh object on every save.
			return new LeakSurfDesc(d_leakPath.saveData());
		}
		@Override
		public boolean validateData(boolean warn, boolean strict)
		{
			// The base panel checks run first; the leakage rules are checked only when those pass,
			// and the first failure stops validation.
			if(!super.validateData(warn, strict)) return false;
	        if(!d_leakPath.validateLeakage(warn, strict)) return false;
			return true;
		}
	}
	/**
	 * Tab content for burner surfaces, holding only the heat release editor. It is an inner class,
	 * so each instance belongs to one SurfacePanel.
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
		 * The returned value is whatever the heat release editor saves from its fields at the time
		 * of the call.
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
	
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	private final guiComboBox<String> d_profileListBox;
	private final JTabbedPane d_tabs;	
	private final guiDialog d_parent;
	private final SurfacePanel d_surfPanel;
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
	 * Kept in a field so the same listener can be found again later, for example to detach it from
	 * the type selector.
	 */
	private final ItemListener d_surfTypeItemListener;	
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;	
	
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
	private final ChangeListener d_layeredGeomListener;



	
	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	/**
	 * The surface currently being edited; it is not final because the panel is reused for
	 * different surfaces.
	 */
	private Surface d_currentSurf;
	
	private ExSpecList d_exSpecList;
	
	/**
	 * These labels pass through Intl.intl, so they depend on the active language. They are fine
	 * for display and matching within one session, but not as stored keys.
	 */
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
	public final static String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
	/**
	 * Translates the same text as ADIABATIC but serves as a temperature option, not as a surface
	 * type.
	 */
	public final static String ADIABATIC_OPT = Intl.intl("Adiabatic");
	public final static String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
	public final static String NETFLUX_OPT = Intl.intl("Net Heat Flux");
	public final static String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

	
}
