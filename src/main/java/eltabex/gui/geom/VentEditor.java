/*
 * Provides the vent page of a model object dialog: a surface selector, an outline toggle and a
 * texture panel on the main page, plus tabbed panels for open-vent properties, HVAC louvers, fire
 * spread and, when evacuation is enabled, evacuation data. The dialog calls add to build the page,
 * then load to fill every control from the selected vents and save to write the edits back. The
 * surface combo drives the rest: each change reruns updateSelSurf, which enables or resets the
 * control panel and shows or hides the open, HVAC and fire-spread tabs. save writes the surface
 * before any tab panel, because the open and HVAC panels choose which vents to touch from each
 * vent's current surface.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.Vent.OpenProps;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.theUtil;

/**
 * Editor for creating and editing {@link Vent} objects.
 */
public class VentEditor implements ModelObjectDialog.IEditor<Vent>
{
    private final ModelObjectDialog d_parent;
    private final guiMultiStateCheckBox d_outlineCB;
    private final SurfaceComboBox d_surfCB;
    private final TexMapperPnl d_texOriginPanel;
    private final FireSpreadPnl d_fireSpreadPnl;
    private final OpenPropsPnl d_openPropsPnl;
    private final EvacPanel d_evacPanel;
    private final HvacPnl d_hvacPanel;
    /**
     * Set only in add; stays null until then, so updateSelSurf skips the control panel for any
     * combo change before the page is built.
     */
    private ControlSelPnl d_controlPnl;
    /**
     * Copy of the vents from the last load. It starts as an empty list, so an early surface change
     * finds no controllable vent instead of failing.
     */
    private Collection<? extends Vent> d_loadedVents;

    private static final String HVAC_PROPS_TAB = Intl.intl("HVAC Properties");
    private static final String BURNER_PROPS_TAB = Intl.intl("Fire Spread Properties");
    private static final String OPEN_PROPS_TAB = Intl.intl("Open Properties");

    /**
     * These flags record which special surfaces appear among the loaded vents when they share no
     * single surface. updateSelSurf reads them only while the combo selection is null.
     */
    private boolean d_burnerSurfLoaded = false;
    private boolean d_openSurfLoaded = false;
    private boolean d_hvacSurfLoaded = false;
    private boolean d_ctrlSurfLoaded = false;

    public VentEditor(ModelObjectDialog parent, PyroMod pyromod)
    {
        d_parent = parent;
        d_loadedVents = Collections.emptyList();

        d_outlineCB = new guiMultiStateCheckBox(Intl.intl("Display as Outline"));
        d_surfCB = new SurfaceComboBox(pyromod.getSurfaceMgr(), pyromod.getDefaultSurface());
        d_texOriginPanel = new TexMapperPnl();
        d_fireSpreadPnl = new FireSpreadPnl(d_surfCB);
        d_openPropsPnl = new OpenPropsPnl();
        d_evacPanel = (pyromod.getFdsEvacEnabled() ? new EvacPanel() : null);

        // Every change of the selected surface, whether made by the user or by load, re-evaluates
        // the control panel and the extra tabs.
        d_surfCB.addItemListener(new ItemListener() { @Override
        public void itemStateChanged(ItemEvent ev)
        {
            updateSelSurf();
        }});

        d_hvacPanel = new HvacPnl();
    }

    @Override
    public Class<Vent> getType()
    {
        return Vent.class;
    }

    @Override
    public String getDialogTitle()
    {
        return Intl.intl("Vent Properties");
    }

    @Override
    public boolean validateData(Component parent, boolean showAll, boolean showErrors)
    {
        // Warns only on a full validation in which the user actually changed the surface to the
        // HVAC surface. Choosing Cancel returns false, which stops the save. Any other case
        // passes.
        if (showAll && d_surfCB.isModified())
        {
            Surface hvacSurf = (Surface) d_surfCB.getSelectedItem();
            if (hvacSurf != null && hvacSurf.isPredefined(PredefSurf.HVAC))
            {
                if (JOptionPane.showConfirmDialog(parent,
                    Intl.intl("WARNING: Once a vent is assigned to an HVAC surface, it\n" +
                    "cannot be changed to another surface type."),
                    Intl.intl("HVAC Surface"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                    != JOptionPane.OK_OPTION)
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void add(ModelObjectDialog dialog, GridBagHelper gbh)
    {
        d_controlPnl = dialog.getControlPanel();
        dialog.addControlInput(gbh);

        gbh.addRow(Intl.intl("Surface:"), d_surfCB);

        dialog.addColor(gbh);

        gbh.addRow(d_outlineCB, 0);
        gbh.addRow(d_texOriginPanel, 1d, 0);
    }

    /**
     * A surface chosen in the combo overrides the vent's own surface, so the answer follows the
     * pending edit. With a null selection (the vents differ), each vent answers for its current
     * surface.
     */
    @Override
    public boolean isControllable(Vent v)
    {
        Surface surf = (Surface) d_surfCB.getSelectedItem();
        if (surf == null)
        {
            return v.isControllable();
        }
        else
        {
            return Vent.isControllableSurf(surf);
        }
    }
    
    private void updateSelSurf()
    {
        Surface surf = (Surface) d_surfCB.getSelectedItem();

        // The control panel stays enabled if at least one loaded vent is controllable under the
        // current selection. Otherwise it is disabled and forced back to always-on, so a vent
        // cannot keep a control its surface does not accept.
        if (d_controlPnl != null)
        {
            boolean ctrlSurf = false;
            for (Vent v : d_loadedVents)
            {
                if (isControllable(v))
                {
                    ctrlSurf = true;
                    break;
                }
            }

            d_controlPnl.setEnabled(ctrlSurf);
            if (!ctrlSurf)
            {
                d_controlPnl.selectAlwaysOn();
            }
        }
        
        // A tab is shown for a concrete selection of the matching surface type. With a null
        // selection it is shown when some loaded vent had that type. For example, loading one OPEN
        // vent and one HVAC vent leaves the combo empty and sets both flags, so the open and HVAC
        // tabs both appear and the fire-spread tab is removed.
        if ((surf == null && d_burnerSurfLoaded) || (surf != null && Vent.isValidFireSpreadSurf(surf)))
        {
            d_parent.addExtraTab(BURNER_PROPS_TAB, d_fireSpreadPnl);
        }
        else
        {
            d_parent.removeExtraTab(BURNER_PROPS_TAB);
        }

        if ((surf == null && d_openSurfLoaded) || (surf != null && surf.isPredefined(PredefSurf.OPEN)))
        {
            d_parent.addExtraTab(OPEN_PROPS_TAB, d_openPropsPnl);
        }
        else
        {
            d_parent.removeExtraTab(OPEN_PROPS_TAB);
        }

        if ((surf == null && d_hvacSurfLoaded) || (surf != null && surf.isPredefined(PredefSurf.HVAC)))
        {
            d_parent.addExtraTab(HVAC_PROPS_TAB, d_hvacPanel);
        }
        else
        {
            d_parent.removeExtraTab(HVAC_PROPS_TAB);
        }
    }

    /**
     * Lists every panel the editor can offer, including ones that updateSelSurf may later remove
     * by the same title. The evac panel is included only when it was created.
     */
    @Override
    public List<Pair<String, guiPanel>> getExtraTabs()
    {
        List<Pair<String, guiPanel>> pnls = new ArrayList<Pair<String, guiPanel>>();
        pnls.add(new Pair<String, guiPanel>(OPEN_PROPS_TAB, d_openPropsPnl));
        pnls.add(new Pair<String, guiPanel>(HVAC_PROPS_TAB, d_hvacPanel));
        pnls.add(new Pair<String, guiPanel>(BURNER_PROPS_TAB, d_fireSpreadPnl));
        if (d_evacPanel != null)
        {
            pnls.add(new Pair<String, guiPanel>(Intl.intl("Evac"), d_evacPanel));
        }
        return pnls;
    }

    @Override
    public void load(PyroMod mod, Collection<? extends Vent> items)
    {
        // Copied so the editor's view of the loaded vents does not change if the caller's
        // collection changes later.
        d_loadedVents = new ArrayList<Vent>(items);

        // Each vent limits which surfaces it may take. The combo offers only the surfaces that
        // pass every vent's filter. The set drops duplicate filters, and with no vents the general
        // vent surface filter is used instead.
        Set<Predicate> surfFilters = new HashSet<Predicate>();
        for (Vent vent : items)
        {
            surfFilters.add(vent.getSurfFilter());
        }

        Predicate filter;
        if (surfFilters.isEmpty())
        {
            filter = Vent.getSurfaceFilter();
        }
        else
        {
            filter = Predicates.and(theUtil.toArray(surfFilters, Predicate.class));
        }

        d_surfCB.setFilter(filter);

        // A result that is not a Surface (the vents do not share one surface, or there are none)
        // clears the selection, which later lets each vent keep its own surface on save.
        Object surf = Composite.getProperty(Vent.surfProp, items);
        if (!(surf instanceof Surface))
        {
            d_surfCB.setSelectedItem(null);
        }
        else
        {
            d_surfCB.setSelectedItem((Surface) surf);
        }

        d_texOriginPanel.load(items);
        d_fireSpreadPnl.load(items);

        ModelDialogsUtil.loadBoolean(items, d_outlineCB, new Vent.OptionProp(1));

        // Reset before the scan so flags left from an earlier load cannot keep a tab visible.
        d_burnerSurfLoaded = false;
        d_openSurfLoaded = false;
        d_ctrlSurfLoaded = false;
        d_hvacSurfLoaded = false;

        if (d_surfCB.getSelectedItem() != null)
        {
            // The selected surface will determine the state of the extra tabs. No need to check the specific surfaces.
        }
        else
        {
            // The scan stops early once every flag is set. A vent counts toward at most one of the
            // fire-spread, open and HVAC flags, checked in that order.
            for (Vent vent : items)
            {
                Surface surface = vent.getSurface();
                if (Vent.isValidFireSpreadSurf(surface))
                {
                    d_burnerSurfLoaded = true;
                }
                else if (surface.isPredefined(PredefSurf.OPEN))
                {
                    d_openSurfLoaded = true;
                }
                else if (surface.isPredefined(PredefSurf.HVAC))
                {
                    d_hvacSurfLoaded = true;
                }

                d_ctrlSurfLoaded |= isControllable(vent);

                if (d_openSurfLoaded && d_ctrlSurfLoaded && d_hvacSurfLoaded && d_burnerSurfLoaded)
                {
                    break;
                }
            }
        }

        // Called explicitly after the flags are recomputed, so the tabs and control panel match
        // this load rather than whatever an earlier combo event produced.
        updateSelSurf();

        d_openPropsPnl.load(mod, items);
        d_hvacPanel.load(items);
        if (d_evacPanel != null)
        {
            d_evacPanel.load(mod, items);
        }
    }

    @Override
    public void save(PyroMod mod, Collection<? extends Vent> items)
    {
        // A null selection leaves each vent's surface untouched. Writing the surface before the
        // tab panels matters: OpenPropsPnl.save and HvacPnl.save decide per vent from getSurface,
        // so a vent just switched to OPEN gets default open properties and a vent switched away
        // from HVAC loses its louver.
        Surface surf = (Surface) d_surfCB.getSelectedItem();
        if (surf != null)
        {
            Composite.setProperty(Vent.surfProp, surf, items);
        }

        d_texOriginPanel.save(mod, items);
        d_fireSpreadPnl.save(mod, items);

        ModelDialogsUtil.saveBoolean(mod, items, d_outlineCB, new Vent.OptionProp(1));
        d_openPropsPnl.save(mod, items);
        d_hvacPanel.save(items);
        if (d_evacPanel != null)
        {
            d_evacPanel.save(mod, items);
        }
    }

    /**
     * Edits the exterior temperature and the time-varying dynamic pressure shared by the OPEN
     * vents among the items. Vents on other surfaces are ignored.
     */
    private static class OpenPropsPnl extends guiPanel
    {
        private final ValueField<UnitDouble> d_tempFld = ValueFields.udFld(UnitSystem.getSource(1));
        private final ValueField<UnitDouble> d_pressureFld = ValueFields.udFld(UnitSystem.getSource(39));
        private final TimeFunctionEditor d_pressureFuncEditor = new TimeFunctionEditor(Intl.intl("Pressure Ramp"), 17);

        /**
         * Sentinel temperature of positive infinity, shown in the field as the text "TMPA". In the
         * model it corresponds to a null temperature: load turns null into this value and save
         * turns it back into null.
         */
        private static final UnitDouble TMPA = new UnitDouble(Double.POSITIVE_INFINITY, SI.CELSIUS);

        public OpenPropsPnl()
        {
            super(new GridBagLayout());

            ValueFields.getFormat(d_tempFld).alias(TMPA, "TMPA");
            d_tempFld.setNullAllowed(true);

            d_pressureFld.setNullAllowed(true);

            guiLabel tempLbl = new guiLabel(Intl.intl("Exterior Temperature") + ":");
            guiLabel pressureLbl = new guiLabel(Intl.intl("Dynamic Pressure") + ":");

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(tempLbl, d_tempFld);
            gbh.addRow(pressureLbl, d_pressureFld);
            gbh.addRow(d_pressureFuncEditor.getLabel(), d_pressureFuncEditor.getCombo(), d_pressureFuncEditor
                .getEditor());
            gbh.finalizeRows();
        }

        public void load(PyroMod mod, Collection<? extends Vent> items)
        {
            // With no OPEN vents, the fields show the defaults so the tab still has sensible
            // content if the surface is changed to OPEN before saving.
            Collection<? extends Vent> openVents = theUtil.filter(items, new PredefSurfFilter(PredefSurf.OPEN));
            if (openVents.isEmpty())
            {
                OpenProps openProps = OpenProps.DEFAULT;
                d_tempFld.setValue(TMPA);
                d_pressureFld.setValue(openProps.pressure.val);
                d_pressureFuncEditor.loadFunction(openProps.pressure.func);
            }
            else
            {
                Object temp = PropertyUtil.getProperty(s_extTempProp, openVents);
                // When the vents disagree or the property cannot be read, the field is left empty,
                // and save then writes no temperature.
                if (temp == PropertyUtil.NON_UNIFORM || temp == PropertyUtil.NOT_SUPPORTED)
                {
                    temp = null;
                }
                else if (temp == null)
                {
                    temp = TMPA;
                }
                d_tempFld.setValue((UnitDouble) temp);

                Object pressureObj = PropertyUtil.getProperty(s_pressureProp, openVents);
                // Anything other than one shared time-based value empties both the pressure field
                // and the function editor.
                if (!(pressureObj instanceof TimeBasedValue<?>))
                {
                    pressureObj = null;
                }

                UnitDouble pval = pressureObj == null ? null : ((TimeBasedValue<UnitDouble>) pressureObj).val;
                TimeFunction pfunc = pressureObj == null ? null : ((TimeBasedValue<UnitDouble>) pressureObj).func;

                d_pressureFld.setValue(pval);
                d_pressureFuncEditor.loadFunction(pfunc);
            }
        }

        public void save(PyroMod mod, Collection<? extends Vent> items)
        {
            // This pass must run before the property setters below. It gives every OPEN vent a
            // non-null OpenProps (the setters read the existing object to keep the other half) and
            // drops the open properties of every other vent.
            for (Vent vent : items)
            {
                if (vent.getSurface().isPredefined(PredefSurf.OPEN))
                {
                    if (vent.getOpenProps() == null)
                    {
                        vent.setOpenProps(OpenProps.DEFAULT);
                    }
                }
                else
                {
                    vent.setOpenProps(null);
                }
            }

            Collection<? extends Vent> openVents = theUtil.filter(items, new PredefSurfFilter(PredefSurf.OPEN));

            // An empty field means "leave as is", which keeps differing temperatures intact when
            // several vents were loaded.
            UnitDouble temp = d_tempFld.getValue();
            if (temp != null)
            {
                if (temp == TMPA)
                {
                    temp = null;
                }

                PropertyUtil.setProperty(s_extTempProp, temp, openVents);
            }

            UnitDouble pressure = d_pressureFld.getValue();
            TimeFunction pressureFunc = d_pressureFuncEditor.saveFunction();
            // Pressure is written only when both the value and the ramp function are present. If
            // either is missing, each vent keeps its current pressure.
            if (pressure != null && pressureFunc != null)
            {
                TimeBasedValue<UnitDouble> presprop = new TimeBasedValue<UnitDouble>(pressure, pressureFunc);
                PropertyUtil.setProperty(s_pressureProp, presprop, openVents);
            }
        }

        @Override
        public boolean validateData(boolean showAll, boolean showErrors)
        {
            return super.validateData(showAll, showErrors) && d_pressureFuncEditor.validateData(showAll, showErrors);
        }
    }

    /**
     * Property adapter over a vent's open temperature. A vent without OpenProps reports the
     * default temperature, so it compares equal to vents that hold the default. set replaces the
     * whole OpenProps, keeping the pressure, and needs a non-null OpenProps on the vent.
     */
    private static final PropertyUtil.IProp<Vent, UnitDouble> s_extTempProp = new PropertyUtil.AProp<Vent, UnitDouble>(Vent.class)
    {
        @Override
        public Object get(Vent vent)
        {
            return vent.getOpenProps() != null ? vent.getOpenProps().temp : OpenProps.DEFAULT.temp;
        }

        @Override
        public void set(Vent vent, UnitDouble temp)
        {
            OpenProps openProps = vent.getOpenProps();
            vent.setOpenProps(new OpenProps(temp, openProps.pressure));
        }};

    /**
     * Pressure counterpart of s_extTempProp. It reports the default pressure for a vent without
     * OpenProps, and set rebuilds OpenProps while keeping the existing temperature.
     */
    private static final PropertyUtil.IProp<Vent, TimeBasedValue<UnitDouble>> s_pressureProp = new PropertyUtil.AProp<Vent, TimeBasedValue<UnitDouble>>(Vent.class)
    {
        @Override
        public Object get(Vent vent)
        {
            return vent.getOpenProps() != null ? vent.getOpenProps().pressure : OpenProps.DEFAULT.pressure;
        }

        @Override
        public void set(Vent vent, TimeBasedValue<UnitDouble> pressure)
        {
            OpenProps openProps = vent.getOpenProps();
            vent.setOpenProps(new OpenProps(openProps.temp, pressure));
        }};

    /**
     * Edits the fire-spread rate with a three-state checkbox. A null rate in the model means fire
     * spread is off, and a non-null rate means it is on at that rate.
     */
    private static class FireSpreadPnl extends guiPanel
    {
        private final guiMultiStateCheckBox d_enableFireSpread;
        private final ValueField<UnitDouble> d_spreadRateFld;
        private final guiLabel d_spreadRateLbl;

        private final Composite.IObjectProp rateProp = new Composite.AObjectProp<Vent, UnitDouble>(Vent.class)
        {

            @Override
            public void set(Vent item, UnitDouble value)
            {
                item.setFireSpreadRate(value);
            }

            @Override
            public Object get(Vent item)
            {
                return item.getFireSpreadRate();
            }
        };

        public FireSpreadPnl(SurfaceComboBox surfCB)
        {
            super(new GridBagLayout());

            d_enableFireSpread = new guiMultiStateCheckBox(Intl.intl("Enable Fire Spread"));

            guiLabel instructions = new guiLabel(
                Intl.intl("Fire spreads from the Center Point defined on the Geometry tab."));
            instructions.setFont(instructions.getFont().deriveFont(Font.ITALIC));

            d_spreadRateFld = ValueFields.udFld(DoubleVR.above(0, true), SIUS.unit(8),
                UnitSystem.getSource(8));
            d_spreadRateFld.setNullAllowed(true);
            // Turning the checkbox on with an empty field fills in a zero rate and focuses the
            // field, so the user can type over it at once.
            d_enableFireSpread.addActionListener((ev) -> {
                if (d_spreadRateFld.isEmpty())
                {
                    d_spreadRateFld.setValue(SIUS.newud(0, 8));
                    d_spreadRateFld.requestFocusInWindow();
                }
            });

            d_spreadRateLbl = new guiLabel(Intl.intl("Spread Rate:"));

            LinkStatus.link(d_enableFireSpread, d_spreadRateLbl, d_spreadRateFld);

            GridBagUtil.add(this, d_enableFireSpread, 0, 0, 4, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, instructions, 0, 1, 3, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_spreadRateLbl, 0, 2, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_spreadRateFld, 1, 2, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.addGlue(this);
        }

        public void load(Collection<? extends Vent> items)
        {
            Object rate = Composite.getProperty(rateProp, items);

            // State 0 means every vent has a null rate. State 1 means all vents share one rate.
            // Any other result selects state 2 and clears the field. Only state 1 leaves the rate
            // controls enabled.
            if (rate == null)
            {
                d_enableFireSpread.setState(0);
                d_spreadRateFld.setValue((UnitDouble) rate);
            }
            else if (rate instanceof UnitDouble)
            {
                d_enableFireSpread.setState(1);
                d_spreadRateFld.setValue((UnitDouble) rate);
            }
            else
            {
                d_enableFireSpread.setState(2);
                d_spreadRateFld.setValue(null);
            }

            boolean enableControls = d_enableFireSpread.getState() == 1;
            d_spreadRateLbl.setEnabled(enableControls);
            d_spreadRateFld.setEnabled(enableControls);
        }

        public void save(PyroMod mod, Collection<? extends Vent> items)
        {
            UnitDouble rate = d_spreadRateFld.getValue();
            int specState = d_enableFireSpread.getState();

            // State 1 with a rate writes it to every vent, and state 0 clears it on every vent.
            // State 2, or state 1 with an empty field, leaves each vent's rate unchanged.
            if (rate != null && specState == 1)
            {
                Composite.setProperty(rateProp, rate, items);
            }
            else if (specState == 0)
            {
                Composite.setProperty(rateProp, null, items);
            }
        }
    }

    private static class FireSpreadFilter implements Predicate<Vent>
    {
        @Override
        public boolean test(Vent t)
        {
            return Vent.isValidFireSpreadSurf(t.getSurface());
        }
    }

    /**
     * Accepts a vent whose current surface is the given predefined surface. The open and HVAC
     * panels use it to pick the vents they act on.
     */
    private static class PredefSurfFilter implements Predicate<Vent>
    {
        private final PredefSurf d_surf;

        public PredefSurfFilter(PredefSurf surf)
        {
            d_surf = surf;
        }

        @Override
        public boolean test(Vent t)
        {
            return t.getSurface().isPredefined(d_surf);
        }
    }

    /**
     * Edits the louver vector of HVAC vents. A null louver in the model means no louver is
     * specified.
     */
    private static class HvacPnl extends guiPanel
    {
        private final guiMultiStateCheckBox d_louverCB;
        private final Point3DPanel d_louverPnl;

        private final Composite.IObjectProp louverProp = new Composite.AObjectProp<Vent, Vector3d>(Vent.class)
        {

            @Override
            public void set(Vent item, Vector3d value)
            {
                item.setLouver(value);
            }

            // A missing louver reads as the zero vector, so vents with no louver and vents with a
            // zero louver count as equal for the vector field. Whether a louver exists is read
            // separately through louverSpecProp.
            @Override
            public Object get(Vent item)
            {
                Vector3d louver = item.getLouver();
                if (louver == null)
                {
                    louver = GeomConstants.VEC3D_ZERO;
                }
                return louver;
            }
        };

        private final Composite.IObjectProp louverSpecProp = new Composite.AObjectProp<Vent, Boolean>(Vent.class)
        {

            @Override
            public void set(Vent item, Boolean value)
            {
            }

            @Override
            public Object get(Vent item)
            {
                return item.getLouver() != null;
            }
        };

        public HvacPnl()
        {
            d_louverCB = new guiMultiStateCheckBox(Intl.intl("Louver:"));
            d_louverPnl = new Point3DPanel(null, true, 28);

            LinkStatus.link(d_louverCB, d_louverPnl);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(d_louverCB, d_louverPnl, 1d, 0);
            gbh.finalizeRows();
        }

        public void load(Collection<? extends Vent> items)
        {
            Collection<? extends Vent> filteredItems = theUtil.filter(items, new PredefSurfFilter(PredefSurf.HVAC));
            // With no HVAC vents, the panel resets to unchecked with a zero point instead of
            // keeping values from an earlier load.
            if (filteredItems.isEmpty())
            {
                d_louverCB.setSelected(false);
                d_louverPnl.load(new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE));
            }
            else
            {
                Object specObj = Composite.getProperty(louverSpecProp, filteredItems);
                if (specObj instanceof Boolean)
                {
                    d_louverCB.setSelected(((Boolean) specObj).booleanValue());
                }
                else
                {
                    d_louverCB.setState(2);
                }

                Object obj = Composite.getProperty(louverProp, filteredItems);
                // Vectors that differ between vents load as an empty point panel.
                if (obj instanceof Vector3d)
                {
                    Vector3d louver = (Vector3d) obj;
                    d_louverPnl.load(new UnitPoint3D(louver.x, louver.y, louver.z, Unit.ONE));
                }
                else
                {
                    d_louverPnl.load(null);
                }
            }
        }

        public void save(Collection<? extends Vent> items)
        {
            Predicate<Vent> filter = new PredefSurfFilter(PredefSurf.HVAC);
            // Vents that are not on the HVAC surface always lose their louver, whatever the
            // checkbox says.
            for (Vent v : items)
            {
                if (!filter.test(v))
                {
                    v.setLouver(null);
                }
            }
            Collection<? extends Vent> filteredItems = theUtil.filter(items, filter);

            // The mixed state leaves each HVAC vent's louver unchanged. Checked writes the panel's
            // point as a unitless vector, or nothing if the panel returns no point. Unchecked
            // clears the louver on every HVAC vent.
            if (d_louverCB.getState() != 2)
            {
                if (d_louverCB.isSelected())
                {
                    UnitPoint3D louver = d_louverPnl.save();
                    if (louver != null)
                    {
                        Composite.setProperty(louverProp, louver.getVector3dValue(Unit.ONE), filteredItems);
                    }

                }
                else
                {
                    Composite.setProperty(louverProp, null, filteredItems);
                }
            }
        }
    }
}
