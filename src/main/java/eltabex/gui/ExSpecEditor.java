/*
 * Builds the panel that edits one species record: fixed fields for ID, description and initial
 * mass fraction sit above a tabbed pane whose tabs are rebuilt for each record. init loads a
 * record, resets the inner panels and adds only the tabs that match the record's type code, then
 * clears the modified flag. validateData checks the fields and may ask about a nonzero AIR
 * fraction; preview and commit both write back through save. save hands each inner panel's
 * saveData the record or its primitive parameters, choosing by type code and by each panel's
 * modified flag.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.theUtil;

/**
 * Holds one instance of every inner panel for the editor's lifetime; init only swaps which of them
 * the tab pane shows.
 */
public class ExSpecEditor extends guiPanel implements IEditor<ExSpec> {
    
    /**
     * Species list taken from the mediator at construction; LumpedPanel reads it to list candidate
     * components.
     */
    private ExSpecList d_exSpecList;

    private guiDialog d_parent;
    private guiTextField d_ID, d_FYI;
    private guiDoubleField d_massFrac;

    private PrimitivePanel d_primitivePanel;
    private LumpedPanel d_lumpedPanel;
    private CustomFDSPanel d_advancedPanel;
    private VisDifPanel d_visDifPanel;
    private RadiationPanel d_radiationPanel;
    private DepositionPanel d_depositionPanel;
    private LiquidPanel d_liquidPanel;
    private GasPanel d_gasPanel;

    private JTabbedPane d_tabs;

    private static String CONST = Intl.intl("Constant"); 
    private static String RAMP = Intl.intl("Custom");
    

    /**
     * The editor starts disabled and unmodified, so it stays inert until init receives a non-null
     * record.
     */
    public ExSpecEditor(guiDialog parent) {
        d_exSpecList = EltaBex.getApp().getMediator().getExSpecList();
        d_parent = parent;
        setLayout(new GridBagLayout());
        d_primitivePanel = new PrimitivePanel();
        d_lumpedPanel = new LumpedPanel(d_exSpecList);
        d_advancedPanel = new CustomFDSPanel(7);
        d_visDifPanel = new VisDifPanel();
        d_radiationPanel = new RadiationPanel();
        d_depositionPanel = new DepositionPanel();
        d_liquidPanel = new LiquidPanel();
        d_gasPanel = new GasPanel();
        
        guiLabel lSpec = new HTMLLabel(Intl.intl("Species ID") + ":");
        lSpec.setToolTipText("ID");
        
        d_ID = new guiTextField();
        // The ID is never editable here; init disables it again on every load.
        d_ID.setEnabled(false);
        
        guiLabel descLabel = new HTMLLabel(Intl.intl("Description") + ":");
        descLabel.setToolTipText("FYI");
        
        d_FYI = new guiTextField();
        
        guiLabel massLabel = new HTMLLabel(Intl.intl("Initial Mass Fraction") + ":");
        
        massLabel.setToolTipText("MASS_FRACTION_O");
        
        // The validity range accepts 0.0 through 1.0, both ends included.
        d_massFrac = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
        
        d_tabs = new JTabbedPane();
       
        // Placeholder tab; the first init call removes it with removeAll.
        d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
        // The preferred size is computed once from all eight panels, so it does not depend on
        // which tabs a later init adds.
        d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_primitivePanel, d_lumpedPanel, d_advancedPanel, d_visDifPanel, d_radiationPanel, d_depositionPanel, d_liquidPanel, d_gasPanel));
        int row = 0;

        GridBagUtil.add(this, lSpec, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_ID, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, descLabel, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_FYI, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, massLabel, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_massFrac, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        // The tab pane spans the remaining width (gridwidth 100) and takes all extra space in both
        // directions.
        GridBagUtil.add(this, d_tabs, 0, row, 100, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);

        // With no varargs items, Java overload resolution picks the inherited single-argument
        // setEnabled over the private varargs helper below.
        setEnabled(false);
        setModified(false);
    }

    /**
     * Returns false as soon as the inherited field checks fail, so the AIR prompt only appears for
     * otherwise valid input.
     */
    public boolean validateData(boolean warn, boolean report) {
        
        if (!super.validateData(warn, report)) {
            return false;
        }
        
        // The AIR prompt runs only when warn is true, so preview, which passes false, never shows
        // it.
        if (warn && theUtil.equal(ExSpecList.Predefined.AIR.getName(), d_ID.getValue())) {
            
            // Example: ID AIR with fraction 0.2 shows an OK/Cancel warning; OK falls through to
            // true, while Cancel or closing the dialog returns false. A fraction of exactly 0.0
            // skips the dialog.
            if (((Double) d_massFrac.getValue()).doubleValue() != 0.0) {
                if (JOptionPane.showConfirmDialog(this, new guiLabel(PyroGuiUtil.encodeToHtmlLabel(
                                        Intl.intl("AIR is usually the background species and should be set to 0. It will\n" +
                                                "automatically account for any unspecified mass fraction. If you have\n" +
                                                "defined a custom background species other than AIR, click OK to ignore\n" +
                                                "this warning."))), 
                                 Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                    return false;
            }
        }
        return true;
    }

    /**
     * Validates silently and then writes the fields straight into the given record, so the
     * caller's object is changed; returns null and leaves it untouched when validation fails.
     */
    public ExSpec preview(ExSpec d) {
        if (!validateData(false, false)) {
            return null;
        }
        save(d);
        return d;
    }

    /**
     * Callers must pass a non-null record and call only while the editor is modified, as the
     * assertions require. The write is wrapped in a one-shot task handed to the task manager under
     * the label "Edit Species"; the modified flag is cleared right after exec, and the same object
     * is returned.
     */
    public ExSpec commit(final ExSpec dataObj) {
        assert dataObj != null;
        assert isModified();
        AOneTimeTask task = new AOneTimeTask() {
            public void run() {
                ExSpecEditor.this.save(dataObj);
            }
        };
        EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Species"));
        setModified(false);
        return dataObj;
    }

    /**
     * Enabling happens before the null check, so passing null disables the editor and leaves the
     * old field values in place.
     */
    public void init(final ExSpec dataObj) {
        setEnabled(dataObj != null);
        setModified(false);
        
        if (dataObj == null) {
            return;
        }
        
        d_ID.setValue(dataObj.getName());
        d_FYI.setValue(dataObj.getFYI());
        d_FYI.setEnabled(true);
        d_massFrac.setValue(dataObj.getMassFrac0());
        d_massFrac.setEnabled(true);

        // Old tabs are removed and the panels reset before new ones are added, so no tab from the
        // previous record's type stays visible.
        d_tabs.removeAll();
        clearPanels();
        d_ID.setEnabled(false);

        // Type 1 is the only type that shows the six property tabs; each panel is added and then
        // loaded from the same record.
        if (dataObj.getType() == 1) {
            
            d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
            d_primitivePanel.init(dataObj);
            d_tabs.addTab(Intl.intl("Vis/Dif"), d_visDifPanel);
            d_visDifPanel.init(dataObj);
            d_tabs.addTab(Intl.intl("Radiation"), d_radiationPanel);
            d_radiationPanel.init(dataObj);
            d_tabs.addTab(Intl.intl("Soot"), d_depositionPanel);
            d_depositionPanel.init(dataObj);
            d_tabs.addTab(Intl.intl("Liquid"), d_liquidPanel);
            d_liquidPanel.init(dataObj);
            d_tabs.addTab(Intl.intl("Gas"), d_gasPanel);
            d_gasPanel.init(dataObj);
            
        }
        else if (dataObj.getType() == 0) {
            // shown read-only
            d_tabs.addTab(Intl.intl("Primitive"), d_primitivePanel);
            // Type 0 shows the same primitive tab as type 1 but disables it, and gets none of the
            // property tabs.
            d_primitivePanel.init(dataObj);
            d_primitivePanel.setEnabled(false);
        }
        
        else if (dataObj.getType() == 2) {
            // Types 2 and 3 share the lumped tab; LumpedPanel.init chooses mass or volume
            // composition from which of the two it is.
            d_tabs.addTab(Intl.intl("Lumped"), d_lumpedPanel);
            d_lumpedPanel.init(dataObj);
        }
        
        else if (dataObj.getType() == 3) {
            d_tabs.addTab(Intl.intl("Lumped"), d_lumpedPanel);
            d_lumpedPanel.init(dataObj);
        }
        
        else if (dataObj.getType() == 4) {
            // Type 4 gets only an empty tab, and its description and mass fraction are disabled,
            // so nothing in the editor can change it except through save.
            d_tabs.addTab(Intl.intl("Reaction Fuel"), new guiPanel());
            d_FYI.setEnabled(false);
            d_massFrac.setEnabled(false);
            
        }
        
        
        // Every type but 4 gets the Advanced tab, loaded with this record alone and its
        // force-write flag.
        if (dataObj.getType() != 4) {
            d_advancedPanel.load(Collections.singleton(dataObj), new CustomFDSPanel.AdvPropWrapper(dataObj.isForceWrite(), 1));
            d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);

        }
        // loading marks the fields modified, so the flag is cleared again afterwards
        setModified(false);
    }

    /**
     * For every panel except LumpedPanel, init(null) returns at once without touching its fields,
     * so only the lumped table and the advanced panel are really emptied here; the others keep old
     * values until their next init with a record.
     */
    public void clearPanels() {
                
        d_primitivePanel.init(null);
        d_lumpedPanel.init(null);
        d_visDifPanel.init(null);
        d_radiationPanel.init(null);
        d_depositionPanel.init(null);
        d_liquidPanel.init(null);
        d_gasPanel.init(null);
        d_advancedPanel.clear();
        
    }

    /**
     * save() writes to every panel's target no matter which tabs are shown. The primitive values
     * are saved only for primitive types, the property panels only for type 1, and the other panels
     * only when modified. A panel never shown keeps the modified flag it got while being built, so
     * the type decides rather than the flag.
     */
    protected void save(ExSpec dataObj) {
        // Description and mass fraction are written for every type, including type 4, whose fields
        // init disabled.
        dataObj.setFYI(d_FYI.getText());
        dataObj.setMassFrac0((Double) d_massFrac.getValue());

        // This runs on every save of a primitive type without a modified check. Lumped and
        // reaction types are skipped, since the panel fields do not belong to them.
        if (dataObj.getType() == 0 || dataObj.getType() == 1) {
            d_primitivePanel.saveData(dataObj);
        }
        
        // Each property panel writes only into the primitive parameters and only for type 1, and
        // only when its own modified flag is set; an untouched tab leaves the stored values as
        // they were.
        if (dataObj.getType() == 1 && d_visDifPanel.isModified()) {
            d_visDifPanel.saveData(dataObj.getPrimParams());
        }
        if (dataObj.getType() == 1 && d_radiationPanel.isModified()) {
            d_radiationPanel.saveData(dataObj.getPrimParams());
        }
        if (dataObj.getType() == 1 && d_depositionPanel.isModified()) {
            d_depositionPanel.saveData(dataObj.getPrimParams());
        }
        if (dataObj.getType() == 1 && d_gasPanel.isModified()) {
            d_gasPanel.saveData(dataObj.getPrimParams());
        }
        if (dataObj.getType() == 1 && d_liquidPanel.isModified()) {
            d_liquidPanel.saveData(dataObj.getPrimParams());
        }            
        // No type check here: LumpedPanel.saveData also returns early unless modified, and init
        // resets that flag, so this writes only after a user edit to the lumped tab.
        if (d_lumpedPanel.isModified()) {
            d_lumpedPanel.saveData(dataObj);
        }

        // Runs for every type, including type 4, for which init only cleared this panel and never
        // loaded it.
        d_advancedPanel.save(Collections.singleton(dataObj));
    }

    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Returns a new panel on each call; the constructor uses it as the placeholder tab.
     */
    public guiPanel getEmptyPanel() {
        return new guiPanel();
    }

    public guiPanel getPrimitivePanel() {
        return d_primitivePanel;
    }

    public guiPanel getLumpedPanel() {
        return d_lumpedPanel;
    }

    public guiPanel getAdvancedPanel() {
        return d_advancedPanel;
    }

	/**
	 * Applies one enabled state to each given component; an empty argument list does nothing.
	 */
	private void setEnabled(boolean flag, JComponent... items) {
        for (JComponent item : items) {
            item.setEnabled(flag);
        }
    }

    /**
     * Sets editability on each given text field; an empty list does nothing.
     */
    private void setEditable(boolean flag, JTextField... items) {
        for (JTextField item : items) {
            item.setEditable(flag);
        }
    }

    /**
     * Edits molecular weight or chemical formula; the two radio buttons share a group, so exactly
     * one of the two values is written back.
     */
    private class PrimitivePanel extends guiPanel {
        private ValueField<UnitDouble> d_molecularWeight;
        private guiTextField d_formula;
        private guiRadioButton d_rbMolecularWeight, d_rbFormula;

        public PrimitivePanel() {
            setLayout(new GridBagLayout());            
            d_rbMolecularWeight = new guiRadioButton(Intl.intl("Molecular Weight:"));
            d_rbMolecularWeight.setToolTipText("MW");
            d_rbFormula = new guiRadioButton(Intl.intl("Chemical Formula:"));
            d_rbFormula.setToolTipText("FORMULA");
            // The field's units come from unit source 17.
            d_molecularWeight = ValueFields.udFld(UnitSystem.getSource(17));
            d_formula = new guiTextField("");
            
            ButtonGroup group = new ButtonGroup();
            group.add(d_rbMolecularWeight);
            group.add(d_rbFormula);
            // Each radio button is linked to its own field, pairing the choice with the value it
            // governs.
            LinkStatus.link(d_rbMolecularWeight, d_molecularWeight);
            LinkStatus.link(d_rbFormula, d_formula);

            GridBagHelper helper = new GridBagHelper(this, true);
            
            helper.addRow(d_rbMolecularWeight, d_molecularWeight);
            helper.addRow(d_rbFormula, d_formula);

            helper.indent();
            helper.finalizeRows();
        }

        /**
         * Writes only the value whose radio button is selected; the other stored value is left as
         * it was.
         */
        public void saveData(ExSpec obj) {
            if (d_rbMolecularWeight.isSelected()) {
                obj.setMolecularWeight((UnitDouble) d_molecularWeight.getValue());
            } else {
                obj.setChemFormula(d_formula.getText());
            }
        }

        /**
         * Both fields are filled whatever the weight type, so switching the radio button later
         * shows the stored alternative; weight type 2 selects the formula, any other value selects
         * molecular weight.
         */
        public void init(ExSpec obj) {
            if (obj == null) {
                return;
            }
            d_molecularWeight.setValue(obj.getMolecularWeight());
            d_formula.setValue(obj.getChemFormula());
            if (obj.getWtType() == 2) {
                d_rbFormula.setSelected(true);
            } else {
                d_rbMolecularWeight.setSelected(true);
            }
            setModified(false);
        }        
    }

    /**
     * Edits the composition of a species as a two-column table of component species and fractions,
     * plus a mass/volume choice.
     */
    private class LumpedPanel extends guiPanel {
        private ExSpecList d_exSpecs;
        private guiRadioButton d_rbMass, d_rbVolume;
        private guiTable d_table;

        public LumpedPanel(ExSpecList exSpecs) {
            d_exSpecs = exSpecs;
            guiLabel labComposition = new guiLabel(Intl.intl("Composition:"));
            d_rbMass = new guiRadioButton(Intl.intl("by Mass"));
            d_rbMass.setToolTipText("MASS_FRACTION(:)");
            d_rbVolume = new guiRadioButton(Intl.intl("by Volume"));
            d_rbVolume.setToolTipText("VOLUME_FRACTION(:)");

            ButtonGroup group = new ButtonGroup();
            group.add(d_rbMass);
            group.add(d_rbVolume);

            // Column 0 holds ExSpec objects and column 1 Double fractions; the renderer shows each
            // species by name and the column is read-only, so only fractions can be edited.
            d_table = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Primitive Species"), ""},
                    new Class[]{ExSpec.class, Double.class});
            d_table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
                public void setValue(Object value) {
                    setText(value == null ? "" : ((ExSpec) value).getName());
                }
            });
            d_table.setColumnEditable(0, false);
            // the fraction column header follows the selected composition type
            d_rbMass.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (d_rbMass.isSelected()) {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(Intl.intl("Mass Fraction"));
                    } else {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(Intl.intl("Volume Fraction"));
                    }
                    d_table.updateUI();
                }
            });
            // The scroll viewport asks for 150 by 200 pixels.
            d_table.setPreferredScrollableViewportSize(new Dimension(150, 200));

            GridBagHelper helper = new GridBagHelper(this, true);
            helper.addRow(labComposition, d_rbMass, d_rbVolume);
            helper.addRow(new JScrollPane(d_table), new double[]{1.0, 1.0}, new int[]{0, 0});
            helper.indent();
            helper.finalizeRows();
        }

        /**
         * Rebuilds the whole composition from the table rather than patching it; an unmodified
         * panel writes nothing.
         */
        public void saveData(ExSpec obj) {
            if (!isModified()) {
                return;
            }
            // LinkedHashMap keeps the table's alphabetical row order in the saved composition.
            Map<ExSpec, Double> composition = new LinkedHashMap<ExSpec, Double>();
            int rowCount = d_table.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                double fraction = (Double) d_table.getValueAt(i, 1);
                // Zero or negative fractions are dropped, so setting a component to 0.0 removes it
                // from the composition instead of storing a zero entry.
                if (fraction > 0.0) {
                    composition.put((ExSpec) d_table.getValueAt(i, 0), fraction);
                }
            }
            // The mass button maps to code 2 and volume to code 3, the same codes init reads back
            // from the record's type.
            obj.setComposition(d_rbMass.isSelected() ? 2 : 3, composition);
        }

        public void init(ExSpec obj) {
            // A null record empties the table and clears the modified flag.
            if (obj == null) {
                ((guiDefaultTableModel) d_table.getModel()).setRowCount(0);
                setModified(false);
                return;
            }
            // The candidate list is rebuilt from the full flattened species list on every init,
            // sorted by name with String.compareTo, so the order is case-sensitive.
            List<ExSpec> specs = new ArrayList<ExSpec>(d_exSpecs.flatten());
            Collections.sort(specs, new Comparator<ExSpec>() {
                public int compare(ExSpec s1, ExSpec s2) {
                    return s1.getName().compareTo(s2.getName());
                }
            });
            // only primitive species other than AIR and PRODUCTS can be components
            int row = 0;
            for (ExSpec spec : specs) {
                if (spec.getType() != 2 && spec.getType() != 3 && !spec.getName().equals("AIR")
                        && !spec.getName().equals("PRODUCTS")) {
                    d_table.getModel().setValueAt(spec, row, 0);
                    // A candidate missing from the record's composition gets 0.0, so every
                    // eligible species gets a row and an editable fraction.
                    if (obj.getComposition().containsKey(spec)) {
                        d_table.getModel().setValueAt(obj.getComposition().get(spec), row, 1);
                    } else {
                        d_table.getModel().setValueAt(0.0, row, 1);
                    }
                    row++;
                }
            }
            // The row limit matches the number of filled rows; with no eligible species it is
            // still 1, so the table never has zero rows.
            if (row > 0) {
                d_table.setRowLimit(row);
            } else {
                d_table.setRowLimit(1);
            }
            // Type 2 selects the mass button and any other type the volume button; the item
            // listener then sets the fraction column header to match.
            if (obj.getType() == 2) {
                d_rbMass.setSelected(true);
            } else {
                d_rbVolume.setSelected(true);
            }
            setModified(false);
        }
    }

    /**
     * Label whose text colour follows its enabled state.
     */
    private static class HTMLLabel extends guiLabel {

        public HTMLLabel() {
            this("");
        }

        public HTMLLabel(String text) {
            super(text);
        }

        /**
         * Uses the look-and-feel colours for enabled and disabled labels, so a label changes
         * colour along with the rest of its panel when the editor is enabled or disabled.
         */
        public void setEnabled(boolean flag) {
            
            super.setEnabled(flag);
            
            if (flag ) {
            	setForeground((Color) UIManager.get("Label.foreground"));
            }
            else {
                setForeground((Color) UIManager.get("Label.disabledForeground"));
            }
        }
    }

/**
 * Edits the liquid-phase properties: a variant editor for specific heat and six optional scalar
 * values, each gated by a checkbox linked to its field.
 */
private class LiquidPanel extends guiPanel{

	private VariantEditor d_specHeatLiquid;
    private ValueField<UnitDouble> d_density, d_vapTemp, d_meltTemp, d_HoV, d_EoF, d_HVRefTemp;
    private guiCheckBox d_densitySet, d_vapTempSet, d_meltTempSet, d_HoVSet, d_EoFSet, d_HVRefTempSet;

    /**
     * Units for the scalar fields come from unit sources 4, 1, 46 and 86; all three temperature
     * fields use source 1.
     */
    public LiquidPanel() {
        d_specHeatLiquid = new VariantEditor(Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);

        d_density = ValueFields.udFld(UnitSystem.getSource(4));
        d_densitySet = new guiCheckBox(Intl.intl("Density:"));
        d_densitySet.setToolTipText("DENSITY_LIQUID");
        LinkStatus.link(d_densitySet, d_density);

        d_vapTemp = ValueFields.udFld(UnitSystem.getSource(1));
        d_vapTempSet = new guiCheckBox(Intl.intl("Vaporization Temperature:"));
        d_vapTempSet.setToolTipText("VAPORIZATION_TEMPERATURE");
        LinkStatus.link(d_vapTempSet, d_vapTemp);
        
        d_meltTemp = ValueFields.udFld(UnitSystem.getSource(1));
        d_meltTempSet = new guiCheckBox(Intl.intl("Melting Temperature:"));
        d_meltTempSet.setToolTipText("MELTING_TEMPERATURE");
        LinkStatus.link(d_meltTempSet, d_meltTemp);
        
        d_HoV = ValueFields.udFld(UnitSystem.getSource(46));
        d_HoVSet = new guiCheckBox(Intl.intl("Heat of Vaporization:"));
        d_HoVSet.setToolTipText("HEAT_OF_VAPORIZATION");
        LinkStatus.link(d_HoVSet, d_HoV);
        
        d_EoF = ValueFields.udFld(UnitSystem.getSource(86));
        d_EoFSet = new guiCheckBox(Intl.intl("Enthalpy of Formation:"));
        d_EoFSet.setToolTipText("ENTHALPY_OF_FORMATION");
        LinkStatus.link(d_EoFSet, d_EoF);
        
        d_HVRefTemp = ValueFields.udFld(UnitSystem.getSource(1));
        d_HVRefTempSet = new guiCheckBox(Intl.intl("H-V Reference Temperature:"));
        d_HVRefTempSet.setToolTipText("H_V_REFERENCE_TEMPERATURE");
        LinkStatus.link(d_HVRefTempSet, d_HVRefTemp);
        
        GridBagHelper helper = new GridBagHelper(this, true);
        helper.addRow(d_specHeatLiquid.getVisLabel(), d_specHeatLiquid.getCombo(), d_specHeatLiquid.getEditor());
        // The null middle cell lines each field up with the variant editor's third column.
        helper.addRow(d_densitySet, null, d_density);
        helper.addRow(d_vapTempSet, null, d_vapTemp);
        helper.addRow(d_meltTempSet, null, d_meltTemp);
        helper.addRow(d_HoVSet, null, d_HoV);
        helper.addRow(d_EoFSet, null, d_EoF);
        helper.addRow(d_HVRefTempSet, null, d_HVRefTemp);
        helper.finalizeRows();
    }

    /**
     * A field is filled only when the stored value is constant; for any other stored form the
     * field keeps whatever it showed before, while the checkbox still follows the stored set flag.
     */
    public void init(ExSpec obj) {
        if (obj == null) {
            return;
        }
        ExSpec.PrimitiveParams pp = obj.getPrimParams();
        d_specHeatLiquid.init(pp.getSpecHeatLiquid());
        if (pp.getDensityLiquid().isConstant()) 
        	d_density.setValue((UnitDouble) pp.getDensityLiquid().val);
        d_densitySet.setSelected(pp.isDensityLiquidSet());
        if (pp.getVapTemp().isConstant())
        	d_vapTemp.setValue((UnitDouble) pp.getVapTemp().val);
        d_vapTempSet.setSelected(pp.isVapTempSet());
        if (pp.getMeltTemp().isConstant())
        	d_meltTemp.setValue((UnitDouble) pp.getMeltTemp().val);
        d_meltTempSet.setSelected(pp.isMeltingTempSet());
        if (pp.getHoVaporization().isConstant())
        	d_HoV.setValue((UnitDouble) pp.getHoVaporization().val);
        d_HoVSet.setSelected(pp.isHoVaporizationSet());
        if (pp.getEoFormation().isConstant())
        	d_EoF.setValue((UnitDouble) pp.getEoFormation().val);
        d_EoFSet.setSelected(pp.isEoFormationSet());
        if (pp.getHVRefTemp().isConstant())
        	d_HVRefTemp.setValue((UnitDouble) pp.getHVRefTemp().val);
        d_HVRefTempSet.setSelected(pp.isHVRefTempSet());
        setModified(false);
    }

    /**
     * Fails if either the panel's own fields or the specific-heat variant editor are invalid.
     */
    public boolean validateData(boolean warn, boolean report) {
        return(super.validateData(warn, report) && d_specHeatLiquid.validateData(warn, report));
    }

    /**
     * A cleared checkbox stores null, which unsets the property. When the box is checked, the
     * field value is written, unless the stored value is set and not constant.
     */
    public void saveData(ExSpec.PrimitiveParams pp) {
        // Specific heat is written on every save; for the six scalars see the rule above. Example:
        // a set, non-constant density with its box still checked is left unchanged, while
        // unchecking it replaces it with null.
        pp.setSpecHeatLiquid(d_specHeatLiquid.getValue());
        if (d_densitySet.isSelected()) {
        	if (!pp.isDensityLiquidSet() || pp.getDensityLiquid().isConstant())
        		pp.setDensityLiquid((UnitDouble) d_density.getValue());
        } else pp.setDensityLiquid(null);
        if (d_vapTempSet.isSelected()) {
        	if (!pp.isVapTempSet() || pp.getVapTemp().isConstant())
        		pp.setVapTemp((UnitDouble) d_vapTemp.getValue());
        } else pp.setVapTemp(null);
        if (d_meltTempSet.isSelected()) {
        	if (!pp.isMeltingTempSet() || pp.getMeltTemp().isConstant())
        		pp.setMeltingTemp((UnitDouble) d_meltTemp.getValue());
        } else pp.setMeltingTemp(null);
        if (d_HoVSet.isSelected()) {
        	if (!pp.isHoVaporizationSet() || pp.getHoVaporization().isConstant())
        		pp.setHoVaporization((UnitDouble) d_HoV.getValue());
        } else pp.setHoVaporization(null);
        if (d_EoFSet.isSelected()) {
        	if (!pp.isEoFormationSet() || pp.getEoFormation().isConstant())
        		pp.setEoFormation((UnitDouble) d_EoF.getValue());
        } else pp.setEoFormation(null);
        if (d_HVRefTempSet.isSelected()) {
        	if (!pp.isHVRefTempSet() || pp.getHVRefTemp().isConstant())
        		pp.setHVRefTemp((UnitDouble) d_HVRefTemp.getValue());
        } else pp.setHVRefTemp(null);
        
    }
}

/**
 * Edits the gas-phase specific heat, reference temperature and optional reference enthalpy.
 */
private class GasPanel extends guiPanel {

	private VariantEditor d_specHeat;
	private ValueField<UnitDouble> d_referenceTemperature, d_referenceEnthalpy;
	private guiCheckBox d_refTempSet, d_refEnthalpySet;

	public GasPanel() {
		d_specHeat = new VariantEditor(Intl.intl("Specific Heat"), ExSpec.SPECHEAT_PROFILE, false);
		d_referenceTemperature = ValueFields.udFld(UnitSystem.getSource(1));
		d_refTempSet = new guiCheckBox(Intl.intl("Reference Temperature:"));
		d_refTempSet.setToolTipText("REFERENCE_TEMPERATURE");
		LinkStatus.link(d_refTempSet, d_referenceTemperature);
		d_referenceEnthalpy = ValueFields.udFld(UnitSystem.getSource(65));
		d_refEnthalpySet = new guiCheckBox(Intl.intl("Reference Enthalpy:"));
		d_refEnthalpySet.setToolTipText("REFERENCE_ENTHALPY");
		LinkStatus.link(d_refEnthalpySet, d_referenceEnthalpy);
		
        GridBagHelper helper = new GridBagHelper(this, true);
        helper.addRow(d_specHeat.getVisLabel(), d_specHeat.getCombo(), d_specHeat.getEditor());
        helper.addRow(d_refTempSet, null, d_referenceTemperature);
        helper.addRow(d_refEnthalpySet, null, d_referenceEnthalpy);
        helper.finalizeRows();
	}
	
	public void init(ExSpec obj) {
		if (obj == null) {
			return;
		}
		ExSpec.PrimitiveParams pp = obj.getPrimParams();
		d_specHeat.init(pp.getSpecHeat());
		// The reference temperature is loaded as a plain value, while the enthalpy field is filled
		// only when the stored enthalpy is constant.
		d_referenceTemperature.setValue(pp.getRefTemp());
		d_refTempSet.setSelected(pp.isRefTempSet());
		if (pp.getRefEnthalpy().isConstant()) 
			d_referenceEnthalpy.setValue((UnitDouble) pp.getRefEnthalpy().val);
		d_refEnthalpySet.setSelected(pp.isRefEnthalpySet());

		setModified(false);
	}
	
	/**
	 * Also requires the specific-heat variant editor to validate.
	 */
	public boolean validateData(boolean warn, boolean report) {
		return(super.validateData(warn, report) && d_specHeat.validateData(warn, report));
	}
	
	public void saveData(ExSpec.PrimitiveParams pp) {
		pp.setSpecHeat(d_specHeat.getValue());
		// The temperature value is always written together with the checkbox state, so an
		// unchecked temperature keeps its number but is marked unset.
		pp.setRefTemp((UnitDouble) d_referenceTemperature.getValue(), d_refTempSet.isSelected());
		// Unlike the temperature, an unchecked enthalpy is stored as null.
		if (d_refEnthalpySet.isSelected())
			pp.setRefEnthalpy((UnitDouble) d_referenceEnthalpy.getValue());
		else pp.setRefEnthalpy(null);
	}
	
}

/**
 * Edits the aerosol flag and the solid density, conductivity and mean diameter that go with it.
 */
private class DepositionPanel extends guiPanel {

	private guiCheckBox d_cbAerosol;
	private ValueField<UnitDouble> d_density, d_conductivity, d_diameter;
	
	public DepositionPanel() {
		setLayout(new GridBagLayout());
		
		d_cbAerosol = new guiCheckBox(Intl.intl("Aerosol"));
		d_cbAerosol.setToolTipText("AEROSOL");
		guiLabel labDensity = new HTMLLabel(Intl.intl("Density (Solid):"));
		labDensity.setToolTipText("DENSITY_SOLID");
		guiLabel labConductivity = new HTMLLabel(Intl.intl("Conductivity (Solid):"));
		labConductivity.setToolTipText("CONDUCTIVITY_SOLID");
		guiLabel labDiameter = new HTMLLabel(Intl.intl("Mean Diameter:"));
		labDiameter.setToolTipText("MEAN_DIAMETER");
		
		d_density = ValueFields.udFld(UnitSystem.getSource(4));
		d_conductivity = ValueFields.udFld(UnitSystem.getSource(19));
		d_diameter = ValueFields.udFld(UnitSystem.getSource(0));

		// All three value fields are linked to the single aerosol checkbox.
		LinkStatus.link(d_cbAerosol, d_density, d_conductivity, d_diameter);
		
		GridBagHelper helper = new GridBagHelper(this, true);
		helper.addRow(d_cbAerosol);
		helper.addIdentRow(labDensity, d_density);
		helper.addIdentRow(labConductivity, d_conductivity);
		helper.addIdentRow(labDiameter, d_diameter);
		helper.finalizeRows();
	}

	/**
	 * Fields are filled from the stored values even when the aerosol flag is off.
	 */
	public void init(ExSpec obj) {
		if (obj == null)
			return;
		ExSpec.PrimitiveParams pp = obj.getPrimParams();
		d_cbAerosol.setSelected(pp.isAerosol());
		d_density.setValue(pp.getDensitySolid());
		d_conductivity.setValue(pp.getConductivitySolid());
		d_diameter.setValue(pp.getMeanDiameter());
		setModified(false);
	}
	
	public void saveData(ExSpec.PrimitiveParams pp) {
		pp.setAerosol(d_cbAerosol.isSelected());
		// Reads back the flag just written, so the three solid values are saved only when aerosol
		// is checked; unchecking leaves the stored solid values as they were.
		if (pp.isAerosol()) {
			pp.setDensitySolid((UnitDouble)d_density.getValue());
			pp.setConductivitySolid((UnitDouble)d_conductivity.getValue());
			pp.setMeanDiameter((UnitDouble)d_diameter.getValue());
		}
	}
	
}
	
/**
 * Edits an optional RadCal surrogate name chosen from the list ExSpecList supplies.
 */
private class RadiationPanel extends guiPanel {

	private guiCheckBox d_cbRadCal;
	private guiComboBox d_surrogateCombo;
	
	public RadiationPanel() {
		setLayout(new GridBagLayout());
		d_cbRadCal = new guiCheckBox(Intl.intl("RadCal Surrogate:"));
		d_surrogateCombo = new guiComboBox(ExSpecList.getRadCalSurrogates());
		d_surrogateCombo.setToolTipText("RADCAL_ID");
		LinkStatus.link(d_cbRadCal, d_surrogateCombo);

		GridBagHelper helper = new GridBagHelper(this, true);

		helper.addRow(d_cbRadCal, d_surrogateCombo);

		helper.finalizeRows();
	}

	public void init(ExSpec obj) {
		if (obj == null)
			return;
		ExSpec.PrimitiveParams pp = obj.getPrimParams();
		// An empty surrogate string means none is set; any non-empty value checks the box and
		// selects that name in the combo.
		if (pp.getRadCalSurrogate().length() > 0) {
			d_surrogateCombo.setSelectedItem(pp.getRadCalSurrogate());
			d_cbRadCal.setSelected(true);
		}
		else {
			d_cbRadCal.setSelected(false);
			// With no surrogate set, the combo is preset to METHANE, so checking the box offers
			// that name first.
			d_surrogateCombo.setSelectedItem("METHANE");
		}
		setModified(false);
	}
	
	public void saveData(ExSpec.PrimitiveParams pp) {
		// Unchecked is saved as the empty string, which init reads back as unchecked, so the round
		// trip keeps the box state.
		if (d_cbRadCal.isSelected())
			pp.setRadCalSurrogate((String)d_surrogateCombo.getSelectedItem());
		else pp.setRadCalSurrogate("");
	}
	
}

/**
 * Edits diffusivity and viscosity through variant editors, plus two optional Lennard-Jones style
 * parameters as plain doubles without units.
 */
private class VisDifPanel extends guiPanel {
	
	private VariantEditor d_diffEditor, d_viscEditor;
	private guiDoubleField d_sigma, d_epsilonK;
	private guiCheckBox d_sigmaSet, d_epsilonSet;
	
	public VisDifPanel() {
		setLayout(new GridBagLayout());
		d_diffEditor = new VariantEditor(Intl.intl("Diffusivity"), ExSpec.DIFFUSIVITY_PROFILE, false);
		d_viscEditor = new VariantEditor(Intl.intl("Viscosity"), ExSpec.VISCOSITY_PROFILE, false);
		d_sigmaSet = new guiCheckBox(Intl.intl("<html>&#963;:"));
		d_sigmaSet.setToolTipText("SIGMALJ");
		d_sigma = new guiDoubleField();
		LinkStatus.link(d_sigmaSet, d_sigma);
		d_epsilonSet = new guiCheckBox(Intl.intl("<html>&#949;/&#954;:"));
		d_epsilonSet.setToolTipText("EPSILONKLJ");
		d_epsilonK = new guiDoubleField();
		LinkStatus.link(d_epsilonSet, d_epsilonK);

		GridBagHelper helper = new GridBagHelper(this, true);

		helper.addRow(d_diffEditor.getVisLabel(), d_diffEditor.getCombo(), d_diffEditor.getEditor());
		helper.addRow(d_viscEditor.getVisLabel(), d_viscEditor.getCombo(), d_viscEditor.getEditor());
		helper.addFilledRow(new TitleSeparator(Intl.intl("Leonard-Jones Parameters")));
		helper.addRow(d_sigmaSet, d_sigma);
		helper.addRow(d_epsilonSet, d_epsilonK);

		helper.finalizeRows();
	}

	/**
	 * Sigma and epsilon fields are always filled, and their checkboxes follow the stored set
	 * flags.
	 */
	public void init(ExSpec obj) {
		if (obj == null)
			return;
		ExSpec.PrimitiveParams pp = obj.getPrimParams();
		d_diffEditor.init(pp.getDiffusivity());
		d_viscEditor.init(pp.getViscosity());
		d_sigma.setValue(pp.getSigmaLJ());
		d_sigmaSet.setSelected(pp.isSigmaLJSet());
		d_epsilonK.setValue(pp.getEpsilonKLJ());
		d_epsilonSet.setSelected(pp.isEpsilonKLJSet());

		setModified(false);
	}
	
	/**
	 * Short-circuits: the variant editors are checked only when the panel's own fields are valid,
	 * and viscosity only when diffusivity is.
	 */
	public boolean validateData(boolean warn, boolean report) {
		return (super.validateData(warn, report) && 
				d_diffEditor.validateData(warn, report) && 
				d_viscEditor.validateData(warn, report));
	}
	
	public void saveData(ExSpec.PrimitiveParams pp) {
		pp.setDiffusivity(d_diffEditor.getValue());
		pp.setViscosity(d_viscEditor.getValue());
		// Sigma and epsilon are written with their checkbox states, so unchecking keeps the number
		// and marks it unset rather than clearing it.
		pp.setSigmaLJ((Double)d_sigma.getValue(), d_sigmaSet.isSelected());
		pp.setEpsilonKLJ((Double)d_epsilonK.getValue(), d_epsilonSet.isSelected());
	}
}
    
}
