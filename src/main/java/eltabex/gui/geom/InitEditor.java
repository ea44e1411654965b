/*
 * Edits the initial temperature, density and species mass fractions of a selection of initial
 * regions inside a model object dialog. The constructor builds the controls and a species table
 * from the domain's flattened species list, sorted by name. Table row i corresponds to
 * d_specs.get(i), and load, save and validateData all index by that. load fills the controls
 * through Composite properties, using a third checkbox state for values that differ across the
 * selection. save writes back only what the user set. validateData asks for confirmation when AIR
 * has a non-zero mass fraction.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.geom.InitRegion;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SortCache;

public class InitEditor
    implements ModelObjectDialog.IEditor<InitRegion>
{
    // ======================================================================
    // ==== FIELDS ==========================================================
    // ======================================================================

    private final PyroMod d_domain;
    /**
     * State 2 marks a temperature that differs across the selection.
     */
    private final guiMultiStateCheckBox d_tempCB;
    private final ValueField<UnitDouble> d_tempFld;
    private final guiMultiStateCheckBox d_densityCB;
    private final ValueField<UnitDouble> d_densityFld;
    private final guiTable d_specTbl;
    /**
     * Built once in the constructor, so the rows follow the species list as it was at that time.
     */
    private final SortCache<ExSpec> d_specs;

    // ======================================================================
    // ==== METHODS =========================================================
    // ======================================================================

    public InitEditor(PyroMod domain)
    {
        d_domain = domain;
        
        d_tempCB = new guiMultiStateCheckBox(Intl.intl("Temperature:"));
        d_tempFld = ValueFields.udFld(UnitSystem.getSource(1));
        // Allows an empty field, which save treats as "leave unchanged" while the box is checked.
        d_tempFld.setNullAllowed(true);
        // Ticking the box moves focus into the value field so the user can type at once.
        d_tempCB.addActionListener(e -> d_tempFld.requestFocusInWindow());
        LinkStatus.link(d_tempCB, d_tempFld);

        d_densityCB = new guiMultiStateCheckBox(Intl.intl("Density:"));
        d_densityFld = ValueFields.udFld(UnitSystem.getSource(4));
        d_densityCB.addActionListener(e -> d_densityFld.requestFocusInWindow());
        d_densityFld.setNullAllowed(true);
        LinkStatus.link(d_densityCB, d_densityFld);
        
        // The sorted list must exist before the table is built, because the table takes its row
        // count and names from it.
        d_specs = sortSpecs(domain);
        d_specTbl = prepareSpecTbl(d_specs);
    }

    @Override
    public boolean isControllable(InitRegion obj)
    { return obj.isControllable(); }

    private SortCache<ExSpec> sortSpecs(PyroMod domain)
    {
        ExSpecList specList = domain.getExSpecList();
        return new SortCache<ExSpec>(specList.flatten(), new NamedSorter());
    }

    /**
     * Builds two columns, the species name and the mass fraction labelled with the current unit
     * system's mass-fraction unit, with one row per species. Only the name column is filled and
     * locked; the fraction column is left for loadExSpec.
     */
    private static guiTable prepareSpecTbl(SortCache<ExSpec> specs)
    {
        UnitSystem us = EltaBex.getApp().getUnitSystem();

        guiTable tbl = guiTableUtil.fixedColumnTable(
            new String[] { Intl.intl("Species"),
                           String.format(Intl.intl("Mass Fraction (%s)"), us.getMassFractionUnit()) },
            new Class[] { String.class, Double.class },
            specs.size(), specs.size(), 0);

        for(int i = 0; i < specs.size(); i++)
            tbl.setValueAt(specs.get(i).getName(), i, 0);
        
        tbl.setColumnEditable(0, false);
        
        return tbl;
    }

    @Override
    public String getDialogTitle()
    { return Intl.intl("Initial Region Properties"); }

    @Override
    public Class<InitRegion> getType()
    { return InitRegion.class; }

    @Override
    public List<Pair<String,guiPanel>> getExtraTabs()
    { return Collections.emptyList(); }

    @Override
    public void add(ModelObjectDialog dg, GridBagHelper c)
    { add(c); }

    /**
     * Adds a title, then indented temperature and density rows, then the species table. The table
     * sits in a scroll pane whose preferred width comes from auto-sizing the columns and whose
     * height is 100.
     */
    public void add(GridBagHelper c)
    {
        TitleSeparator envTS = new TitleSeparator(Intl.intl("Initial Environment Properties"));
        
        JScrollPane specPane = new JScrollPane(d_specTbl);
        int specTblWidth = d_specTbl.autoSizeColumns();
        specPane.setPreferredSize(new Dimension(specTblWidth, 100));

        c.addFilledRow(envTS);
        c.indent();
        c.addRow(d_tempCB, d_tempFld);
        c.addRow(d_densityCB, d_densityFld);
        c.addFilledRow(specPane);
    }

    @Override
    public boolean validateData(Component comp, boolean showMsg, boolean focusOnInvalid)
    {
        // Only the AIR row is checked. A null or zero fraction passes silently; any other value
        // brings up an OK/Cancel warning.
        for(int i = 0; i < d_specs.size(); ++i)
        {
            ExSpec spec = d_specs.get(i);
            if( ExSpecList.Predefined.AIR.spec.equals(spec) )
            {
                Double mf = (Double)d_specTbl.getValueAt(i, 1);
                // A zero mass fraction for AIR raises no warning.
                if( mf != null && mf != 0.0 )
                {
                    guiLabel msg = new guiLabel(
                        PyroGuiUtil.encodeToHtmlLabel(
                            Intl.intl(
    "AIR is usually the background species and should be set to 0. It will\n"
  + "automatically account for any unspecified mass fraction. If you have\n"
  + "defined a custom background species other than AIR, click OK to ignore\n"
  + "this warning.")));

                    int choice = JOptionPane.showConfirmDialog(comp,
                        msg, Intl.intl("Warning"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                    
                    // Any answer other than OK, including closing the dialog, rejects the entry.
                    // For example, AIR at 0.2 followed by OK lets the loop go on, and the method
                    // returns true.
                    if( choice != JOptionPane.OK_OPTION )
                        return false;
                }
            }
        }

        return true;
    }

    @Override
    public void load(PyroMod domain, Collection<? extends InitRegion> sel)
    {
        SimParams.Environment envParams = domain.getSimParams().getEnvironment();
        
        // When no region in the selection sets a temperature, the field shows the ambient
        // temperature from the simulation environment. Density has no such default.
        loadCB(d_tempCB, d_tempFld, envParams.getAmbTemp(), InitRegion.tempProp, sel);
        loadCB(d_densityCB, d_densityFld, null, InitRegion.densityProp, sel);
        loadExSpec(sel);
    }

    /**
     * There are three cases: mixed values give state 2 and a blank field; an unset (null) value
     * gives an unchecked box showing defaultVal; a common value gives a checked box showing that
     * value.
     */
    private static void loadCB(guiMultiStateCheckBox cb, ValueField<UnitDouble> fld, UnitDouble defaultVal,
        Composite.IObjectProp<InitRegion,UnitDouble> prop, Collection<? extends InitRegion> sel)
    {
        Object val = Composite.getProperty(prop, sel);
        if( val == Composite.NON_UNIFORM )
        {
            cb.setState(2);
            fld.setValue(null);
        }
        else if( val == null )
        {
            cb.setSelected(false);
            fld.setValue(defaultVal);
        }
        else
        {
            cb.setSelected(true);
            fld.setValue((UnitDouble)val);
        }
    }

    /**
     * Reuses one SpecMFProp by pointing currSpec at each species in turn. A mixed value becomes an
     * empty cell; any other result is taken as a UnitDouble and shown in the current mass-fraction
     * unit.
     */
    private void loadExSpec(Collection<? extends InitRegion> sel)
    {
        Unit unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
        InitRegion.SpecMFProp prop = new InitRegion.SpecMFProp();
        for(int i = 0; i < d_specs.size(); i++)
        {
            prop.currSpec = d_specs.get(i);
            
            Object val = Composite.getProperty(prop, sel);  
            Double massFraction = (val == Composite.NON_UNIFORM)
                ? null
                : ((UnitDouble)val).getValue(unit);
            d_specTbl.setValueAt(massFraction, i, 1);
        }
    }

    @Override
    public void save(PyroMod domain, Collection<? extends InitRegion> sel)
    {
        // Temperature, density and species are written in turn, each to the whole selection.
        saveCB(d_tempCB, d_tempFld, InitRegion.tempProp, sel);
        saveCB(d_densityCB, d_densityFld, InitRegion.densityProp, sel);
        saveExSpec(sel);
    }

    private static void saveCB(guiMultiStateCheckBox cb, ValueField<UnitDouble> fld,
        Composite.IObjectProp<InitRegion,UnitDouble> prop, Collection<? extends InitRegion> sel)
    {
        // state 2: mixed selection, leave the values untouched
        if( cb.getState() == 2 )
            return;
        
        // An unchecked box clears the property on every selected region. A checked box with an
        // empty field changes nothing.
        if( !cb.isSelected() )
            Composite.setProperty(prop, null, sel);
        else if( fld.getValue() != null )
            Composite.setProperty(prop, fld.getValue(), sel);
    }

    /**
     * Empty cells are skipped, so a species left blank after a mixed load keeps each region's own
     * value. Filled cells are written to all selected regions in the current mass-fraction unit.
     */
    private void saveExSpec(Collection<? extends InitRegion> sel)
    {
        Unit unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
        InitRegion.SpecMFProp prop = new InitRegion.SpecMFProp();
        
        for(int i = 0; i < d_specs.size(); i++)
        {
            prop.currSpec = d_specs.get(i);
            
            Double massFraction = (Double) d_specTbl.getValueAt(i, 1);
            if( massFraction != null )
                Composite.setProperty(prop, new UnitDouble(massFraction, unit), sel);
        }
    }
}
