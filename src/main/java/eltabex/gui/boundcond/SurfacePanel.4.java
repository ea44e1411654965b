package eltabex.gui.boundcond;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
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
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
    private final JTabbedPane    d_tabs;
    private final LayersPanel    d_layersPanel;
    private UnitSystem           d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
    private final SurfaceManager d_surfMgr;
    private final MaterialManager d_matMgr;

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
            // Output that is "TMPA" or empty is treated as null, matching setNullAllowed below.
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
         * Overridden so the gap temperature label and field hide and show together with the combo
         * box.
         */
        public void setVisible(boolean vis)
        {
            super.setVisible(vis);
            updateVisibility();
        } //setVisible
        
        public void updateVisibility()
        {
            // Identity comparison works because the selected item is always one of the three
            // constants passed to the constructor.
            boolean airGap = (getSelectedItem() == AIR_GAP);
            d_airTempLab.setVisible(airGap);
            d_airTempFld.setVisible(airGap);   
        } //updateVisibility

        /**
         * Any selection other than air gap or exposed maps to insulated, including no selection.
         */
        public Backing getBacking()
        {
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
            if (b instanceof Backing.AirGap)
            {
                setSelectedItem(AIR_GAP);
                // The gap temperature is only loaded for an air gap; other backings leave the
                // field's previous value in place.
                d_airTempFld.setValue(((Backing.AirGap) b).d_airTemp);
            }
            else if (b instanceof Backing.Exposed)
                setSelectedItem(EXPOSED);
            else 
                setSelectedItem(INSULATED);

        } //setBacking
    } //BackingComboBox

    public static final String LAYERS = Intl.intl("Material Layers");

    private class LayersPanel extends guiPanel
    {
        private final guiTable d_table;
        private final guiCheckBox d_layerDivideCB;
        private final guiDoubleField d_layerDivideFld;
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

            // With no materials in the model the table starts with no rows and is disabled, since
            // no composition could be entered.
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
            // All rows are removed first so that loading replaces any earlier surface's layers
            // rather than adding to them.
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_table.clearSelection();
            d_layerDivideCB.setSelected(false);

            // A null composition leaves an empty table and the divide unchecked.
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
                lay[1] = new ArrayList(m.get(row).getComponents());
                // Column 2 holds no data; its renderer and editor always show an Edit button.
                lay[2] = null; // Used to display "Edit" button in table. No value is
                // necessary.
                model.insertRow(row, lay);
            }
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
            ArrayList<SurfComposition.SurfLayer> sl = new ArrayList<SurfComposition.SurfLayer>(d_table.getRowCount());
            for (int row = 0; row < d_table.getRowCount(); row++)
            {
                // Rows missing a thickness or a composition are dropped silently; validateData is
                // what reports them.
                if (d_table.getValueAt(row, 0) == null || d_table.getValueAt(row, 1) == null)
                    continue;

                SurfComposition.SurfLayer lay = new SurfComposition.SurfLayer((UnitDouble) d_table.getValueAt(row, 0), (Collection) d_table.getValueAt(row, 1));
                sl.add(lay);
            }

            Double layDivi = null;
            // A divide larger than the number of kept layers is discarded as null instead of being
            // saved.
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
            if (!super.validateData(doAction, manual))
                return false;
            // Only rows with a thickness are counted as layers, and the divide is compared with
            // that count.
            int count = 0;
            for (int row = 0; row < d_table.getRowCount(); row++)
                if (d_table.getValueAt(row, 0) != null)
                {
                    count++;
                    // The second part of this test can never be true inside this branch, since
                    // column 0 is already known to be non-null here.
                    if (d_table.getValueAt(row, 1) == null || (d_table.getValueAt(row, 0) == null && d_table.getValueAt(row, 1) != null))
                    {
                        // On a manual check the layers tab is brought forward so the user sees
                        // which table is in error.
                        if (manual)
                            SurfacePanel.this.d_tabs.setSelectedComponent(SurfacePanel.this.d_layersPanel);
                        error(doAction, Intl.intl("Blank fields are not allowed"));
                        return false;
                    }
                }
            // The layer divide may equal but not exceed the number of layers; the message is only
            // shown when doAction is set.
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

        private String sanitizeNameIfNeeded(String name)
        {
            // Names containing a space, semicolon or comma are quoted so that parseSCCollection,
            // which splits on spaces and semicolons, reads them back as one token.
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
         * Writes components as "fraction name" joined by "; ", e.g. "0.6 Brick; 0.4 Gypsum"; null
         * or empty gives an empty string.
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
                    // Any nonzero value marks that a separator is needed before the next item.
                    i = 2;
                }
            }
            return buf.toString();
        } //renderSCCollection

        /**
         * Reads text of the form "fraction material; fraction material", split on spaces and
         * semicolons with double quotes grouping a name, the inverse of renderSCCollection.
         */
        private Collection<SurfComposition.SurfLayer.SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException
        {
            Collection<SurfComposition.SurfLayer.SurfComponent> colComps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(); 
            List<String> group = CSVLineParser.parse(text, " ;", "\"");
            // A single token that names an existing material is read as that material with
            // fraction 1.0, so "Steel" means "1.0 Steel".
            if (group.size() == 1)
            {
                Material temp = matMgr.get(group.get(0));
                if (temp != null)
                {
                    colComps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, temp));
                    return colComps;
                }
            }
            // Tokens are read in pairs of fraction then material name; a trailing unpaired token
            // is only reported after all full pairs pass their checks.
            for (int i = 0; i < group.size() - 1; i += 2)
            {
                String frac = group.get(i);
                String matName = group.get(i + 1);
                double dVal = Global.parseDouble(frac);
                // Zero is rejected, so a fraction must lie in (0, 1].
                if (dVal <= 0 || dVal > 1)
                    throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."), 0);
                Material mat = matMgr.get(matName);

                if (mat == null)
                    throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), matName), 0);

                SurfComposition.SurfLayer.SurfComponent colLay = new SurfComposition.SurfLayer.SurfComponent(dVal, mat);
                colComps.add(colLay);
            }

            // An odd count means a value with no material after it, e.g. "0.5 A; 0.5" fails here
            // naming 0.5.
            if (group.size() % 2 == 1)
            {
                String val = group.get(group.size() - 1);
                throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), val), 0);
            }
            return colComps;
        } //parseSCCollection

        private String renderUD(JTable table, int row, int column, UnitDouble ud)
        {
            if (ud != null)
                return Global.format(ud.getValue(d_currentUS.getLengthUnit()));
            else
                return "";
        } //renderUD

        /**
         * Text that cannot be parsed as a number gives null rather than an exception.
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

            /**
             * The row is stored because the button's action runs later, after the table may have
             * changed its editing row.
             */
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);

                // Save the row here in case it changes.
                d_row = row;

                d_button.setBackground(comp.getBackground());
                return d_button;
            } //getTableCellEditorComponent

            /**
             * The button column stores no value, so an empty string is returned.
             */
            public Object getCellEditorValue()
            {
                return "";
            } //getCellEditorValue

            public void actionPerformed(ActionEvent ae)
            {
                Collection<SurfComposition.SurfLayer.SurfComponent> collComps = (Collection<SurfComposition.SurfLayer.SurfComponent>) d_table.getValueAt(d_row,1);
               
                SurfacePanelEditCompDlg dlg = new SurfacePanelEditCompDlg(collComps, d_matMgr);
                int ret = dlg.doModal();
                // A result of 1 from the dialog means accept; editing is stopped before writing
                // the new composition so the editor does not overwrite it.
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

        private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor
        {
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

            /**
             * The message is shown only when the panel sits inside a window; otherwise it is
             * dropped.
             */
            protected void showError(String msg)
            {
                Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
                if (w != null)
                    guiDialog.showInvalidEntryMessage(w, msg);
            } //showError

            /**
             * Parses the typed composition and returns false, keeping the editor open, on any
             * parse error, bad sum or too many materials.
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
                // An empty text parses to an empty list, which is stored as null, so a cleared
                // cell reads as blank and is skipped by saveData.
                if (newCols.size() < 1)
                    d_list = null;
                else
                {
                    double sum = 0;
                    for (SurfComposition.SurfLayer.SurfComponent col : newCols)
                    {
                        sum += col.d_massFraction;
                    }
                    // The fractions are checked before merging, so the tolerance of 1e-06 applies
                    // to the raw typed sum; merging cannot change that total.
                    if (!theUtil.eq(sum, 1.0, 1e-06))
                    {
                        showError(Intl.intl("Mass fraction values must add up to 1."));
                        return false;
                    }
                    d_list = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(newCols.size());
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
                                // Several entries for one material collapse into a single
                                // component whose fraction is their sum, e.g. "0.3 A; 0.2 B; 0.5
                                // A" becomes 0.8 A and 0.2 B, in first-seen order.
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
                    // The component count is checked against the same limit of 20 used for table
                    // rows; on failure the previous list is restored and editing stays open.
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

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The component from the superclass is returned after setText, since it is this
                // renderer itself, now holding the composition text.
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
            public String getColumnName(int column)
            {
                switch (column)
                {
                    case 0:
                        // The heading carries the current length unit, matching the unit used to
                        // show and parse thickness values.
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
                        // Only columns 0 to 2 exist; any other index is a caller error.
                        assert false;
                        return null;
                } //switch
            } //getColumnClass

            public int getColumnCount()
            {
                return 3;
            } //getColumnCount
        } //SurfLayersTable
    } //LayersPanel
} //SurfacePanel
