/*
 * Builds a Swing editor for one spray model: a read-only ID, a description, an ejected-particle
 * choice, and tabs for flow rate, jet streams, miscellaneous values and custom settings. init and
 * loadSpray push a SprayModel's values into each sub-panel's load method. preview and commit pull
 * the values back through saveSprayModel, which calls each sub-panel's save or get methods on the
 * same model object. The jet tab keeps conical, elliptical and table editors as cards behind a
 * combo box. The flow-rate tab offers specified, calculated and varying modes that share one
 * ramp-up time editor. Validation is split: this class checks the particle, and the jet table and
 * flow-rate panels check their own rules.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.table.TableModel;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModel.Jet;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.RampFuncDlg;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import thunderheadeng.gui.guiButtonGroup;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTable.UnitDoubleEditor;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.theUtil;

/**
 * This panel allows displaying and editing spray models.
 */
public class SprayModelPanel extends guiPanel implements IEditor<SprayModel>
{
    // tabs on the UI
    public class MiscPanel extends guiPanel
    {
        /**
         * Droplets per second. The constructor starts it at 1 and restricts it to a range above 0.
         */
        private guiIntField d_fldDropsPerSec;
        
        public MiscPanel()
        {
            guiLabel lblDropsPerSec = new guiLabel(Intl.intl("Droplets Per Second:"));
            this.d_fldDropsPerSec = new guiIntField(1);
            this.d_fldDropsPerSec.setValueRange(IntVR.above(0, false));
            
            // The same tooltip goes on both label and field, so hovering either one explains that
            // this count leaves the flow rate unchanged.
            String tooltip = Intl.intl("DROPLETS_PER_SECOND does not affect flow rate.");
            lblDropsPerSec.setToolTipText(tooltip);
            this.d_fldDropsPerSec.setToolTipText(tooltip);
            
            setLayout(new GridBagLayout());
            GridBagHelper h = new GridBagHelper(this);
            
            h.addRow(lblDropsPerSec, this.d_fldDropsPerSec);
            h.finalizeRows();
            
            setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        }
        
        /**
         * Returns the field's current integer, which saveSprayModel stores as the model's droplets
         * per second.
         */
        public int getDropsPerSec()
        {
            return this.d_fldDropsPerSec.getValue();
        }
        
        /**
         * Called by loadSpray with the model's stored value.
         */
        public void setDropsPerSec(int val)
        {
            this.d_fldDropsPerSec.setValue(val);
        }
    }
    
    /**
     * Edits the jet stream offset and the list of jets. A combo box picks one of three cards: a
     * single conical jet, a single elliptical jet, or a table of several jets. load chooses the
     * card from the model's jets, and saveJets reads back from whichever card the combo currently
     * names.
     */
    public class JetStreamPanel extends guiPanel
    {
        // panel that allows for multiple jets
        private class TablePanel extends guiPanel
        {
            // custom default table model
            private class MultipleJetStreamTable extends guiDefaultTableModel
            {
                /**
                 * Column 0 holds plain Double flow fractions, and columns 1 to 5 hold UnitDouble
                 * velocity and angles, which makes the table use the UnitDouble editors set in
                 * TablePanel. Any other index trips the assertion and returns null.
                 */
                @Override
                public Class getColumnClass(int columnIndex)
                {
                    switch (columnIndex)
                    {
                    case 0:
                        return Double.class;
                    case 1:
                        return UnitDouble.class;
                    case 2:
                        return UnitDouble.class;
                    case 3:
                        return UnitDouble.class;
                    case 4:
                        return UnitDouble.class;
                    case 5:
                        return UnitDouble.class;
                    default:
                        assert (false);
                        return null;
                    }
                }

                /**
                 * Six fixed columns in the order fraction, velocity, Lat1, Lat2, Long1, Long2.
                 * getColumnClass, getColumnName, getJets and TablePanel.loadData all depend on
                 * this order.
                 */
                @Override
                public int getColumnCount()
                {
                    return 6;
                }

                /**
                 * The velocity header shows the current unit system's velocity unit, matching the
                 * column 1 editor. The four angle headers show degrees.
                 */
                @Override
                public String getColumnName(int columnIndex)
                {
                    switch (columnIndex)
                    {
                    case 0:
                        return Intl.intl("Flow Fraction");
                    case 1:
                        return String.format(Intl.intl("Velocity (%s)"),
                                d_currentUS.getVelocityUnit());
                    case 2:
                        return String.format(Intl.intl("Lat1 (%s)"), NonSI.DEGREE_ANGLE.toString());
                    case 3:
                        return String.format(Intl.intl("Lat2 (%s)"), NonSI.DEGREE_ANGLE.toString());
                    case 4:
                        return String.format(Intl.intl("Long1 (%s)"), NonSI.DEGREE_ANGLE.toString());
                    case 5:
                        return String.format(Intl.intl("Long2 (%s)"), NonSI.DEGREE_ANGLE.toString());
                    default:
                        return null;
                    }
                }

                /**
                 * Builds one Jet per row, in row order, with a null orifice diameter. The
                 * seven-argument Jet constructor takes longitudes (columns 4 and 5) before
                 * latitudes (columns 2 and 3), the same order EllipticalPanel.getJet uses, so the
                 * column indexes are passed out of table order.
                 */
                public List<Jet> getJets()
                {
                    int rows = getRowCount();
                    ArrayList<Jet> v = new ArrayList<Jet>(rows);
                    for(int i = 0; i < rows; i++)
                    {
                        // Column 0 is cast to Double and unboxed into the flow-fraction argument.
                        v.add(
                                new Jet(
                                        (UnitDouble)getValueAt(i, 1), 
                                        null,
                                        (double)((Double)getValueAt(i, 0)), 
                                        (UnitDouble)getValueAt(i,4), 
                                        (UnitDouble)getValueAt(i,5), 
                                        (UnitDouble)getValueAt(i,2),
                                        (UnitDouble)getValueAt(i,3)));
                    }
                    return v;
                }
            }
            
            /**
             * The table shown on this card. Its model is always a MultipleJetStreamTable, which
             * getJets casts to, and a ResizableTableModel, which loadData casts to.
             */
            private final guiTable d_table;
            
            public TablePanel()
            {
                this.setLayout(new GridBagLayout());
                this.d_table = new guiTable(new MultipleJetStreamTable(), 24);
                // Null cell values are disallowed, which matters because getJets unboxes column 0.
                this.d_table.setNullValuesAllowed(false);
                
                // Set cell editors
                this.d_table.getColumnModel().getColumn(1).setCellEditor(new UnitDoubleEditor(d_currentUS.getVelocityUnit()));
                // Angle columns 2 to 5 are edited in degrees, matching their headers. The column 1
                // editor above uses the velocity unit read once when this panel is built.
                this.d_table.getColumnModel().getColumn(2).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
                this.d_table.getColumnModel().getColumn(3).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
                this.d_table.getColumnModel().getColumn(4).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
                this.d_table.getColumnModel().getColumn(5).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
                
                // set preferred widths
                this.d_table.getColumnModel().getColumn(2).setPreferredWidth(25);
                // Narrow preferred widths for the four angle columns are set before
                // autoSizeColumns runs.
                this.d_table.getColumnModel().getColumn(3).setPreferredWidth(25);
                this.d_table.getColumnModel().getColumn(4).setPreferredWidth(25);
                this.d_table.getColumnModel().getColumn(5).setPreferredWidth(25);
                
                this.d_table.autoSizeColumns();
                
                // Wraps the table in a guiTableEditor whose preferred size is forced to 90 pixels
                // tall and widened by 15, so the card keeps a fixed compact height whatever the
                // row count.
                guiTableEditor editor = new guiTableEditor(d_table, 0);
                Dimension ps = editor.getPreferredSize();
                ps.height = 90;
                ps.width += 15;
                editor.setPreferredSize(ps);
                
                GridBagUtil.add(this, editor, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.addGlue(this);
            }
            
            /**
             * Checks run in a fixed order: the superclass checks, at least one row, each fraction
             * in (0, 1], then a sum of at most 1. The first failure shows its message on the
             * parent dialog if showError is set, focuses the table if setFocus is set, and returns
             * false. For example, rows 0.6 and 0.5 each pass fracBad but sum to 1.1 and fail
             * fracSumBad.
             */
            @Override
            public boolean validateData(boolean showError, boolean setFocus)
            {
                if( ! super.validateData(showError, setFocus) )
                    return false;
                
                // must be at least one jet
                TableModel model = this.d_table.getModel();
                if( model.getRowCount() == 0 )
                {
                    if( showError )
                        guiDialog.showInvalidEntryMessage(d_parent, 
                                Intl.intl("At least one jet must be entered."));
                    if( setFocus )
                        this.d_table.requestFocus();
                    return false;
                }
                
                if( fracBad(model) )
                {
                    if( showError )
                        guiDialog.showInvalidEntryMessage(d_parent, 
                                Intl.intl("Flow fraction must be > 0 and <= 1."));
                    if( setFocus )
                        this.d_table.requestFocus();
                    return false;
                }
                
                if( fracSumBad(model) )
                {
                    if( showError )
                        guiDialog.showInvalidEntryMessage(d_parent, 
                                Intl.intl("Fractions must add up to 1 or less."));
                    if( setFocus )
                        this.d_table.requestFocus();
                    return false;
                }
                
                return true;
            }
            
            /**
             * Empties the table by selecting every row, removing the selection and clearing it. It
             * then inserts one row per jet in list order, using the column layout of
             * MultipleJetStreamTable. An empty list leaves the table empty.
             */
            public void loadData(List<Jet> jets)
            {
                this.d_table.selectAll();
                this.d_table.removeSelectedRows();
                this.d_table.clearSelection();
                
                ResizableTableModel model = (ResizableTableModel)this.d_table.getModel();
                int row = 0;
                for(Jet jet : jets)
                {
                    model.insertRow(row++, new Object[]{
                            jet.d_flowFrac,
                            jet.d_velocity,
                            jet.d_lat1,
                            jet.d_lat2,
                            jet.d_long1,
                            jet.d_long2
                    });
                }
            }
            
            /**
             * Delegates to the model, so the result reflects the cells as currently edited.
             */
            public List<Jet> getJets()
            {
                return ((MultipleJetStreamTable)this.d_table.getModel()).getJets();
            }
            
            /**
             * Returns true as soon as any row's fraction is 0 or below, or above 1. For example, 0
             * or 1.2 fails while exactly 1.0 passes.
             */
            private boolean fracBad(TableModel model)
            {
                int rows = model.getRowCount();
                for(int r = 0; r < rows; r++)
                {
                    double flowFrac = guiTableUtil.getDouble(model, r, 0);
                    if( flowFrac <= 0 || flowFrac > 1.0 )
                        return true;
                }
                return false;
            }
            
            /**
             * Sums column 0 over all rows and returns true only when the total exceeds 1, so
             * totals below 1 are accepted. For example, 0.3 + 0.3 = 0.6 passes, and a single row
             * of 1.0 also passes.
             */
            private boolean fracSumBad(TableModel model)
            {
                int rows = model.getRowCount();
                double total = 0.0;
                for(int r = 0; r < rows; r++)
                {
                    total += guiTableUtil.getDouble(model, r, 0);
                }
                if( total > 1 )
                    return true;
                return false;
            }
        }
        
        // panel for conical jet stream
        private class ConicalPanel extends guiPanel
        {
            public ValueField<UnitDouble> d_velocity;
            public ValueField<UnitDouble> d_orificeDiam;
            public ValueField<UnitDouble> d_latAngle1;
            public ValueField<UnitDouble> d_latAngle2;
            /**
             * Velocity and orifice diameter are alternatives. Each radio button is linked to its
             * own value field by LinkStatus.link2, and both buttons are placed in one group below.
             */
            public guiRadioButton d_orificeRB;
            public guiRadioButton d_velocityRb;
            
            public ConicalPanel()
            {
                setLayout(new GridBagLayout());
                
                d_orificeRB = new guiRadioButton(Intl.intl("Orifice Diameter:"));
                d_velocityRb = new guiRadioButton(Intl.intl("Velocity:"));
                
                
                d_orificeDiam = ValueFields.udFld(UnitSystem.getSource(0));
                d_velocity = ValueFields.udFld(UnitSystem.getSource(8));
                
                LinkStatus.link2(d_orificeRB, new Component[]{d_orificeDiam});
                LinkStatus.link2(d_velocityRb, new Component[]{d_velocity});
                
                // The group is created only for its effect on the two buttons, and no reference to
                // it is kept.
                new guiButtonGroup(d_orificeRB, d_velocityRb);
                
                guiLabel lblLat1 = new guiLabel(Intl.intl("Latitude Angle 1:"));
                guiLabel lblLat2 = new guiLabel(Intl.intl("Latitude Angle 2:"));
                d_latAngle1 = ValueFields.udFld(UnitSystem.getSource(29));
                d_latAngle2 = ValueFields.udFld(UnitSystem.getSource(29));

                GridBagHelper h = new GridBagHelper(this);
                
                h.addRow(d_velocityRb, d_velocity);
                h.addRow(d_orificeRB, d_orificeDiam);
                h.addRow(lblLat1, d_latAngle1, lblLat2, d_latAngle2);
                
                h.finalizeRows();
            }
            
            /**
             * Sets both latitudes. It then selects velocity when the jet has one; otherwise it
             * selects orifice diameter, which the assertion requires to be non-null. This card has
             * no longitude fields, so any longitudes on the jet are ignored.
             */
            public void loadData(Jet jet)
            {
                d_latAngle1.setValue(jet.d_lat1);
                d_latAngle2.setValue(jet.d_lat2);
                
                // only one of the following should be true
                if( jet.d_velocity != null )
                {
                    d_velocityRb.setSelected(true);
                    d_velocity.setValue(jet.d_velocity);
                }
                else
                {
                    // If velocity is not specified, then orifice diam must be specified.
                    assert(jet.d_orificeDiam != null);
                    d_orificeRB.setSelected(true);
                    d_orificeDiam.setValue(jet.d_orificeDiam);
                }
            }
            
            /**
             * Returns a single jet with the flow fraction fixed at 1.0. Only the value behind the
             * selected radio button is passed and the other slot is null, which keeps the
             * velocity-or-orifice rule that loadData expects.
             */
            public Jet getJet()
            {
                return new Jet(
                        d_velocityRb.isSelected() ? d_velocity.getValue() : null,
                        d_orificeRB.isSelected() ? d_orificeDiam.getValue() : null,
                        1.0, // frac flow
                        d_latAngle1.getValue(),
                        d_latAngle2.getValue());
            }
        }
        
        // panel for elliptical jet streams
        private class EllipticalPanel extends guiPanel
        {
            public ValueField<UnitDouble> d_velocity;
            public ValueField<UnitDouble> d_orificeDiam;
            public ValueField<UnitDouble> d_latAngle1;
            public ValueField<UnitDouble> d_latAngle2;
            public guiRadioButton d_orificeRB;
            public guiRadioButton d_velocityRB;
            /**
             * The longitude fields start at 0 and 360 degrees in the constructor, and loadData
             * falls back to the same values.
             */
            public final ValueField<UnitDouble> d_longAngle1;
            public final ValueField<UnitDouble> d_longAngle2;
            
            
            public EllipticalPanel()
            {
                setLayout(new GridBagLayout());
                
                d_orificeRB = new guiRadioButton(Intl.intl("Orifice Diameter:"));
                d_velocityRB = new guiRadioButton(Intl.intl("Velocity:"));
                
                d_orificeDiam = ValueFields.udFld(UnitSystem.getSource(0));
                d_velocity = ValueFields.udFld(UnitSystem.getSource(8));
                
                LinkStatus.link2(d_orificeRB, new Component[]{d_orificeDiam});
                LinkStatus.link2(d_velocityRB, new Component[]{d_velocity});
                
                new guiButtonGroup(d_orificeRB, d_velocityRB);
                
                guiLabel lblLat1 = new guiLabel(Intl.intl("Latitude Angle 1:"));
                guiLabel lblLat2 = new guiLabel(Intl.intl("Latitude Angle 2:"));
                d_latAngle1 = ValueFields.udFld(UnitSystem.getSource(29));
                d_latAngle2 = ValueFields.udFld(UnitSystem.getSource(29));
                

                guiLabel lblLong1 = new guiLabel(Intl.intl("Longitude Angle 1:"));
                guiLabel lblLong2 = new guiLabel(Intl.intl("Longitude Angle 2:"));
                d_longAngle1 = ValueFields.udFld(UnitSystem.getSource(29));
                d_longAngle2 = ValueFields.udFld(UnitSystem.getSource(29));
                
                // Default longitude range from 0 to 360 degrees, shown until a jet supplies its
                // own.
                d_longAngle1.setValue(new UnitDouble(0, NonSI.DEGREE_ANGLE));
                d_longAngle2.setValue(new UnitDouble(360, NonSI.DEGREE_ANGLE));
                
                GridBagHelper h = new GridBagHelper(this);
                
                h.addRow(d_velocityRB, d_velocity);
                h.addRow(d_orificeRB, d_orificeDiam);
                h.addRow(lblLat1, d_latAngle1, lblLat2, d_latAngle2);
                h.addRow(lblLong1, d_longAngle1, lblLong2, d_longAngle2);
                
                h.finalizeRows();
            }
            
            /**
             * With elliptical set to true, both longitudes are replaced, falling back to 0 and 360
             * degrees when the jet has none. With false, which is used when conical values are
             * carried over, a longitude is only overwritten if the jet supplies it, so values
             * already entered on this card survive. Velocity or orifice diameter is then chosen as
             * in ConicalPanel.loadData.
             */
            public void loadData(Jet jet, boolean elliptical)
            {
                d_latAngle1.setValue(jet.d_lat1);
                d_latAngle2.setValue(jet.d_lat2);
                
                if(elliptical)
                {
                    d_longAngle1.setValue(jet.d_long1 != null ? jet.d_long1 : new UnitDouble(0, NonSI.DEGREE_ANGLE));
                    d_longAngle2.setValue(jet.d_long2 != null ? jet.d_long2 : new UnitDouble(360, NonSI.DEGREE_ANGLE));
                }
                else
                {
                    if(jet.d_long1 != null)
                        d_longAngle1.setValue(jet.d_long1);
                    if(jet.d_long2 != null)
                        d_longAngle2.setValue(jet.d_long2);
                }
                
                // only one of the following should be true
                if( jet.d_velocity != null )
                {
                    d_velocityRB.setSelected(true);
                    d_velocity.setValue(jet.d_velocity);
                }
                else
                {
                    // If velocity is not specified, then orifice diam must be specified.
                    assert(jet.d_orificeDiam != null);
                    d_orificeRB.setSelected(true);
                    d_orificeDiam.setValue(jet.d_orificeDiam);
                }
            }
            
            /**
             * Same as ConicalPanel.getJet, with flow fraction 1.0 and only the selected velocity
             * or orifice value. It uses the seven-argument constructor, which takes the longitudes
             * before the latitudes.
             */
            public Jet getJet()
            {
                return new Jet(
                        d_velocityRB.isSelected() ? d_velocity.getValue() : null,
                        d_orificeRB.isSelected() ? d_orificeDiam.getValue() : null,
                        1.0, // frac flow
                        d_longAngle1.getValue(),
                        d_longAngle2.getValue(),
                        d_latAngle1.getValue(),
                        d_latAngle2.getValue());
            }
        }
        
        // panel that contains cards for above panels
        private final CardLayout d_cards;
        /**
         * Card container whose card names are the three localized type strings below.
         */
        private final guiPanel d_cardPanel;
        
        // panels currently available to be shown
        private final ConicalPanel d_conicalPanel;
        private final EllipticalPanel d_ellipticalPanel;
        private final TablePanel d_tablePanel;
        private final guiComboBox d_jetTypeCombo;
        
        /**
         * These localized strings serve both as the combo items and as the card names. That lets
         * the combo's selected item be passed straight to d_cards.show and compared with equals.
         */
        public final String CONICAL_SPRAY = Intl.intl("Conical");
        public final String ELLIPTICAL_SPRAY = Intl.intl("Elliptical");
        public final String TABLE_SPRAY = Intl.intl("Spray Table");
        
        private ValueField<UnitDouble> d_offset;
        /**
         * The type that was showing before the latest combo change. The listener compares against
         * it to decide whether to copy the single jet across. It starts as conical to match the
         * combo's first item.
         */
        private String d_selected;
        
        public JetStreamPanel()
        {
            // Define the main layout for this panel.
            this.setLayout(new GridBagLayout());
            
            this.d_cards = new CardLayout();
            this.d_cardPanel = new guiPanel(d_cards);
            this.d_conicalPanel = new ConicalPanel();
            this.d_ellipticalPanel = new EllipticalPanel();
            this.d_tablePanel = new TablePanel();
            
            this.d_jetTypeCombo = new guiComboBox(new Object[]{CONICAL_SPRAY, ELLIPTICAL_SPRAY, TABLE_SPRAY});
            // Shows the card for the new selection. Moving from elliptical to conical, or back,
            // copies the current jet so velocity, orifice diameter and latitudes carry over; the
            // table card neither gives nor receives a copy. d_selected is updated last, so if one
            // change fires both a deselect and a select event, only the first run copies.
            this.d_jetTypeCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent ev)
                {
                    if(d_jetTypeCombo.getSelectedItem().equals(CONICAL_SPRAY))
                    {
                        d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
                        if(d_selected.equals(ELLIPTICAL_SPRAY))
                            d_conicalPanel.loadData(d_ellipticalPanel.getJet());
                    }
                    else if(d_jetTypeCombo.getSelectedItem().equals(ELLIPTICAL_SPRAY))
                    {
                        d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
                        if(d_selected.equals(CONICAL_SPRAY))
                            d_ellipticalPanel.loadData(d_conicalPanel.getJet(), false);
                    }
                    else if(d_jetTypeCombo.getSelectedItem().equals(TABLE_SPRAY))
                    {
                        d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
                    }
                    d_selected = (String)d_jetTypeCombo.getSelectedItem();
                }
            });
            this.d_selected = CONICAL_SPRAY;
            
            this.d_cardPanel.add(CONICAL_SPRAY, this.d_conicalPanel);
            this.d_cardPanel.add(ELLIPTICAL_SPRAY, this.d_ellipticalPanel);
            this.d_cardPanel.add(TABLE_SPRAY, this.d_tablePanel);
            
            guiLabel lblJetStream = new guiLabel(Intl.intl("Jet Stream Type:"));
            
            // Jet stream offset, stored separately from the jets through saveOffset.
            this.d_offset = ValueFields.udFld(UnitSystem.getSource(0));
            guiLabel label = new guiLabel(Intl.intl("Jet Stream Offset:"));
            
            // Offset row, then the type combo row, then the card panel spanning three columns and
            // indented by 30.
            int row = 0;
            GridBagUtil.add(this, label, 0, row, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_offset, 1, row++, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, lblJetStream, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_jetTypeCombo, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_cardPanel, 0, row++, 3, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
        }
        
        /**
         * Sets the offset, then picks the editor from the jet count. More than one jet fills the
         * table card. Exactly one jet picks conical or elliptical by isConicalSpray, loads that
         * card, and resets the other single-jet card from a default Jet. An empty list changes
         * nothing but the offset. The combo is set before the single-jet cards are loaded, so any
         * copy made by the listener is then overwritten.
         */
        public void load(UnitDouble offset, List<Jet> jets)
        {
            this.d_offset.setValue(offset);
            
            if(jets.size() > 1)
            {
                // its a table.
                this.d_tablePanel.loadData(jets);
                this.d_jetTypeCombo.setSelectedItem(TABLE_SPRAY);
            }
            else if(jets.size() > 0)
            {
                // only 1 jet
                Jet jet = jets.get(0);
                
                if(jet.isConicalSpray())
                {
                    this.d_jetTypeCombo.setSelectedItem(CONICAL_SPRAY);
                    this.d_conicalPanel.loadData(jet);
                    // Passing true makes the elliptical card fall back to 0 and 360 degrees when
                    // the default Jet has no longitudes.
                    this.d_ellipticalPanel.loadData(new Jet(), true);
                }
                else
                {
                    this.d_jetTypeCombo.setSelectedItem(ELLIPTICAL_SPRAY);
                    this.d_ellipticalPanel.loadData(jet, true);
                    this.d_conicalPanel.loadData(new Jet());
                }
            }
        }
        
        /**
         * Conical and elliptical return a fixed-size, one-element list from Arrays.asList. Any
         * other selection returns the table rows, each with its own flow fraction.
         */
        public List<Jet> saveJets()
        {
            if(this.d_jetTypeCombo.getSelectedItem().equals(CONICAL_SPRAY))
                return Arrays.asList(new Jet[]{this.d_conicalPanel.getJet()});
            else if(this.d_jetTypeCombo.getSelectedItem().equals(ELLIPTICAL_SPRAY))
            {
                return Arrays.asList(new Jet[]{this.d_ellipticalPanel.getJet()});
            }
            else
                return this.d_tablePanel.getJets();
        }
        
        /**
         * Returns the offset field's value as it stands; validation is left to the field and the
         * superclass.
         */
        public UnitDouble saveOffset()
        {
            return this.d_offset.getValue();
        }
    }
    
    /**
     * Edits the flow rate in one of three modes chosen by a button group. The modes are a
     * specified rate, a rate calculated from operating pressure and K factor, or a varying rate
     * described by a pressure ramp plus at least two of flow rate, pressure and K factor. One
     * ramp-up time editor is shared by all modes and saved with each of them.
     */
    public class FlowRatePanel extends guiPanel
    {
        private final guiRadioButton d_specifyRB;
        private final guiRadioButton d_calculateRB;
        private final guiRadioButton d_varyingRB;
        private final ValueField<UnitDouble> d_pressure;
        private final ValueField<UnitDouble> d_kFactor;
        private final ValueField<UnitDouble> d_flowRate;
        
        /**
         * Opens the pressure-ramp dialog. The result is kept in d_currPressureRamp, not in a
         * visible field.
         */
        private final JButton d_pressureRampBtn;
        
        // varying flow controls
        private final guiCheckBox d_varyPressureCB;
        /**
         * The varying value fields start at 1.0. saveVaryVal returns null for any value whose
         * checkbox is unchecked.
         */
        private final ValueField<UnitDouble> d_varyPressure;
        private final guiCheckBox d_varyKFactorCB;
        private final ValueField<UnitDouble> d_varyKFactor;
        private final guiCheckBox d_varyFlowrateCB;
        private final ValueField<UnitDouble> d_varyFlowRate;
        /**
         * Shows how many of the three varying values are checked, against the two that are
         * required.
         */
        private final guiLabel d_varyCountLbl;
        
        /**
         * Cleared by load, then set from a varying model or from the ramp dialog. validateData
         * requires it in varying mode, and save asserts it there.
         */
        private Ramp d_currPressureRamp; // may be null
        
        /**
         * Shows K times the square root of p, computed from the calculate-mode fields.
         */
        private final guiLabel d_flowCalcLab;
        private final TimeFunctionEditor d_rampTimeEditor;
        
        
        public FlowRatePanel()
        {
            this.setLayout(new GridBagLayout());
            int row = 0;
            
            this.d_specifyRB = new guiRadioButton(Intl.intl("Specify") + ":");
            this.d_calculateRB = new guiRadioButton(Intl.intl("Calculate"));
            this.d_varyingRB = new guiRadioButton(Intl.intl("Varies with the number of active sprinklers tied to ejected particle"));
            
            // Shows 0.0 until the pressure or K-factor listener first runs.
            this.d_flowCalcLab = new guiLabel(
                    String.format(Intl.intl("<html> (Flow Rate (K&#8730p) = %g)</html>"), 0.0));
            
            d_flowRate = ValueFields.udFld(UnitSystem.getSource(30));
            // Operating pressure is restricted to values above 0, so the square root in the label
            // listener does not see a negative.
            d_pressure = ValueFields.udFld(
                    DoubleVR.above(0.0, true), SIUS.unit(12), UnitSystem.getSource(12));
            d_kFactor = ValueFields.udFld(UnitSystem.getSource(58));
            
            guiLabel lblOpPressure = new guiLabel(Intl.intl("Operating Pressure (p)") + ":");
            guiLabel lblKFactor = new guiLabel(Intl.intl("K Factor (K)") + ":");
            
            this.d_pressureRampBtn = new JButton(Intl.intl("Edit Pressure Ramp..."));
            
            this.d_varyFlowrateCB = new guiCheckBox(Intl.intl("Flow Rate") + ":");
            this.d_varyFlowRate = ValueFields.udFld(
                    1.0, SIUS.unit(30), 
                    UnitSystem.getSource(30));
            
            // The varying checkboxes reuse the calculate-mode label texts, so both modes name the
            // quantities identically.
            this.d_varyPressureCB = new guiCheckBox(lblOpPressure.getText());
            this.d_varyPressure = ValueFields.udFld(
                    1.0, DoubleVR.above(0.0, true), 
                    SIUS.unit(12), UnitSystem.getSource(12));
            
            
            this.d_varyKFactorCB = new guiCheckBox(lblKFactor.getText());
            this.d_varyKFactor = ValueFields.udFld(
                    1.0, 
                    SIUS.unit(58), 
                    UnitSystem.getSource(58));
            
            d_varyCountLbl = new guiLabel();
            
            // first row
            GridBagUtil.add(this, this.d_specifyRB, 0, row, 2, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_flowRate, 2, row++, 1, 1, 12, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, this.d_calculateRB, 0, row, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_flowCalcLab, 1, row++, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, lblOpPressure, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_pressure, 2, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, lblKFactor, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_kFactor, 2, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            // The varying-mode radio button spans nine columns to fit its long label.
            GridBagUtil.add(this, this.d_varyingRB, 0, row++, 9, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, this.d_pressureRampBtn, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, this.d_varyFlowrateCB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_varyFlowRate, 2, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, this.d_varyPressureCB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_varyPressure, 2, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, this.d_varyKFactorCB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_varyKFactor, 2, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, this.d_varyCountLbl, 0, row++, 2, 1, 
                    0, 30, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            
            // Use the same ramp editor for both modes.
            this.d_rampTimeEditor = newTimeFuncEditor();
            // The shared ramp-up editor is placed below every mode's controls and stays active
            // whatever mode is chosen.
            this.d_rampTimeEditor.addToPanel(this, 0, row++, 0, 12, 12, 12);
            
            GridBagUtil.addGlue(this);
            
            
            ButtonGroup grp = new ButtonGroup();
            grp.add(this.d_specifyRB);
            grp.add(this.d_calculateRB);
            grp.add(this.d_varyingRB);
            
            // Each mode's controls are linked to its radio button. Each varying value field is
            // also linked to its own checkbox.
            LinkStatus.link(this.d_specifyRB, new Component[]{
                    this.d_flowRate});
            LinkStatus.link(this.d_calculateRB, new Component[]{
                    lblOpPressure, this.d_pressure,
                    lblKFactor, this.d_kFactor});
            
            LinkStatus.link2(this.d_varyingRB, new Component[]{
                    this.d_pressureRampBtn,
                    this.d_varyFlowrateCB, this.d_varyFlowRate,
                    this.d_varyKFactorCB, this.d_varyKFactor,
                    this.d_varyPressureCB, this.d_varyPressure,
                    this.d_varyCountLbl
            });
            LinkStatus.link(this.d_varyFlowrateCB, new Component[]{this.d_varyFlowRate});
            LinkStatus.link(this.d_varyKFactorCB, new Component[]{this.d_varyKFactor});
            LinkStatus.link(this.d_varyPressureCB, new Component[]{this.d_varyPressure});
            
            // Recomputes the label whenever pressure or K factor changes: K times the square root
            // of p, converted to the flow-rate unit. For example, K = 2 and p = 9 give 2 × 3 = 6
            // before conversion. Any exception prints the stack trace and shows "?" instead of a
            // number.
            PropertyChangeListener listener = ev -> {
                try
                {
                    UnitDouble p = this.d_pressure.getValue();
                    UnitDouble flow = this.d_kFactor.getValue().multiply(p.sqrt());
                    
                    this.d_flowCalcLab.setText(
                            String.format(
                                    Intl.intl("<html> (Flow Rate (K&#8730p) = %s)</html>"),
                                    Global.format(flow.convert(UnitSystem.getSource(30).getUnit()))));
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                    this.d_flowCalcLab.setText(Intl.intl("<html> (Flow Rate (K&#8730p) = ?)</html>"));
                }
            };
            this.d_pressure.addValueChangeListener(listener);
            this.d_kFactor.addValueChangeListener(listener);
         
            // Any toggle of a varying checkbox refreshes the count label.
            ItemListener varyCountListener = new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent event)
                {
                    updateVaryCountLbl();
                }
            };
            this.d_varyFlowrateCB.addItemListener(varyCountListener);
            this.d_varyKFactorCB.addItemListener(varyCountListener);
            this.d_varyPressureCB.addItemListener(varyCountListener);
            
            // Pressure ramp editor.
            this.d_pressureRampBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // The dialog starts from the current ramp's default input, or the
                    // VaryingFlowRate default when there is no ramp, and is preloaded with the
                    // current ramp. Only a doModal result of 1 is accepted. The panel is marked
                    // modified only when the returned ramp differs from the current one.
                    IRampInput defInput = SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
                    if(d_currPressureRamp != null)
                    {
                        defInput = d_currPressureRamp.getDefaultInput();
                    }
                    
                    RampFuncDlg dlg = new RampFuncDlg(
                            defInput, 12, Intl.intl("Pipe Pressure"), null);
                    if(d_currPressureRamp != null)
                        dlg.loadData(d_currPressureRamp);
                    if(dlg.doModal() == 1)
                    {
                        Ramp r = dlg.getRamp();
                        if(!theUtil.equal(r, d_currPressureRamp))
                        {
                            d_currPressureRamp = r;
                            setModified(true);
                        }
                    }
                }
            });
            
            // initial
            load(new SprayModel.ExplicitFlowRate());
        }
        
        /**
         * Counts the checked varying boxes, giving a value from 0 to 3.
         */
        private int countSelectedVaryingProps()
        {
            int count = 0;
            if(d_varyFlowrateCB.isSelected())
                count += 1;
            if(d_varyKFactorCB.isSelected())
                count += 1;
            if(d_varyPressureCB.isSelected())
                count += 1;
            return count;
        }
        
        /**
         * Writes "n/2 properties chosen", in blue when n is 2 or 3 and in red otherwise. For
         * example, one checked box gives a red "1/2", and all three give a blue "3/2".
         */
        private void updateVaryCountLbl()
        {
            int counted = countSelectedVaryingProps();
            String str = String.format(Intl.intl("%d/2 properties chosen."), counted);
            d_varyCountLbl.setText(str);
            Color color = counted >= 2 ? Color.BLUE : Color.RED;
            d_varyCountLbl.setForeground(color);
        }
        
        /**
         * Clears the pressure ramp first, so a previously loaded model's ramp does not survive
         * into a non-varying one. Next it loads the shared ramp-up function, then selects the mode
         * by the rate's runtime type. For specify and calculate, the other mode's fields get
         * defaults from a freshly built rate object, so switching modes shows default values. The
         * varying branch leaves those fields unchanged.
         */
        public void load(SprayModel.FlowRate rate)
        {
            d_currPressureRamp = null;
            
            d_rampTimeEditor.loadFunction(rate.d_ramp);
            
            if(rate instanceof SprayModel.ExplicitFlowRate)
            {
                SprayModel.ExplicitFlowRate explRate = (SprayModel.ExplicitFlowRate)rate;
                d_specifyRB.setSelected(true);
                d_flowRate.setValue(explRate.d_rate);
                d_pressure.setValue(new SprayModel.PressurizedFlowRate().d_opPressure);
                d_kFactor.setValue(new SprayModel.PressurizedFlowRate().d_kFactor);
            }
            else if(rate instanceof SprayModel.PressurizedFlowRate)
            {
                SprayModel.PressurizedFlowRate calcRate = (SprayModel.PressurizedFlowRate)rate;
                d_calculateRB.setSelected(true);
                d_pressure.setValue(calcRate.d_opPressure);
                d_kFactor.setValue(calcRate.d_kFactor);
                d_flowRate.setValue(new SprayModel.ExplicitFlowRate().d_rate);
            }
            else if(rate instanceof SprayModel.VaryingFlowRate)
            {
                SprayModel.VaryingFlowRate varyRate = (SprayModel.VaryingFlowRate)rate;
                d_varyingRB.setSelected(true);
                
                loadVaryVal(d_varyFlowrateCB, d_varyFlowRate, varyRate.d_rate);
                loadVaryVal(d_varyKFactorCB, d_varyKFactor, varyRate.d_kFactor);
                loadVaryVal(d_varyPressureCB, d_varyPressure, varyRate.d_opPressure);
                
                d_currPressureRamp = varyRate.d_pressureRamp;
            }
            
            // The count label is refreshed explicitly because setSelected on a checkbox fires an
            // item event only when its state actually changes.
            updateVaryCountLbl();
        }
        
        /**
         * Checks the box and fills the field when a value exists. With null, the box is cleared
         * and the field keeps its previous value.
         */
        private void loadVaryVal(guiCheckBox cb, ValueField<UnitDouble> vf, UnitDouble val)
        {
            cb.setSelected(val != null);
            if(val != null)
                vf.setValue(val);
        }
        
        /**
         * Builds a new FlowRate for the selected mode, each carrying the ramp-up function. The
         * varying constructor takes the ramp, then pressure, K factor and flow rate, in an order
         * different from load's, each null when unchecked. The assertion holds only if
         * validateData passed first.
         */
        public SprayModel.FlowRate save()
        {
            if(d_specifyRB.isSelected())
                return new SprayModel.ExplicitFlowRate(
                        d_flowRate.getValue(), d_rampTimeEditor.saveFunction());
            else if(d_calculateRB.isSelected())
                return new SprayModel.PressurizedFlowRate(
                        d_pressure.getValue(), d_kFactor.getValue(), d_rampTimeEditor.saveFunction());
            else
            {
                // Varying
                assert d_currPressureRamp != null;
                return new SprayModel.VaryingFlowRate(
                        d_currPressureRamp, 
                        saveVaryVal(d_varyPressureCB, d_varyPressure), 
                        saveVaryVal(d_varyKFactorCB, d_varyKFactor), 
                        saveVaryVal(d_varyFlowrateCB, d_varyFlowRate),
                        d_rampTimeEditor.saveFunction());
            }
        }
        
        /**
         * Returns null for an unchecked box, whatever its field holds.
         */
        private UnitDouble saveVaryVal(guiCheckBox cb, ValueField<UnitDouble> vf)
        {
            return cb.isSelected() ? vf.getValue() : null;
        }
        
        /**
         * Runs the superclass checks, then the ramp-up editor. In varying mode it also requires at
         * least two checked values and then a pressure ramp. When too few values are checked,
         * focus goes to the first unchecked box in the order flow rate, pressure, K factor.
         */
        @Override
        public boolean validateData(boolean showError, boolean setFocus)
        {
            if( ! super.validateData(showError, setFocus))
                return false;
            
            if (!d_rampTimeEditor.validateData(showError, setFocus))
                return (false);
            
            if(d_varyingRB.isSelected())
            {
                if(countSelectedVaryingProps() < 2)
                {
                    if( showError )
                    {
                        this.error(Intl.intl("You must specify at least two of the flow rate parameters."));
                    }
                    if( setFocus )
                    {
                        if(!d_varyFlowrateCB.isSelected())
                            d_varyFlowrateCB.requestFocus();
                        else if(!d_varyPressureCB.isSelected())
                            d_varyPressureCB.requestFocus();
                        else
                            d_varyKFactorCB.requestFocus();
                    }
                    return false;
                }
                
                if(d_currPressureRamp == null )
                {
                    if( showError )
                    {
                        this.error(Intl.intl("You must specify the pipe pressure ramp."));
                    }
                    if( setFocus )
                    {
                        d_pressureRampBtn.requestFocus();
                    }
                    return false;
                }
            }
            
            return true;
        }
        
        /**
         * Errors here use a plain JOptionPane with a pipe-pressure title, unlike the table and
         * particle checks, which use guiDialog.
         */
        private void error(String err)
        {
            JOptionPane.showMessageDialog(this, err, Intl.intl("Pipe Pressure Error"), JOptionPane.ERROR_MESSAGE);
        }
        
        /**
         * Creates the ramp-up time editor.
         */
        private TimeFunctionEditor newTimeFuncEditor()
        {
            return this.newTimeFuncEditor(Intl.intl("Ramp-Up Time"));
        }
        
        /**
         * Both overloads build the editor the same way, and only the label text differs.
         */
        private TimeFunctionEditor newTimeFuncEditor(String timeFuncName)
        {
            return new TimeFunctionEditor(timeFuncName, 29);
        }
    }
    
    /**
     * Read once when the panel is built. Field initializers run before the constructor body, so
     * the inner panels created there, such as the table's velocity column, already see this unit
     * system.
     */
    private final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
    private final SprayModelMgr d_sprayMgr = 
            EltaBex.getApp().getMediator().getSprayModels();
    
    /**
     * Shows the model name. It is read-only, set only by init, and never written back by
     * saveSprayModel.
     */
    private final guiTextField d_sprayID;
    private final guiTextField d_fyi;
    
    /**
     * Lists the mediator's particles, filtered by SprayModel.getParticleFilter.
     */
    private final ParticleComboBox d_particleCombo;
    
    private final FlowRatePanel d_flowRatePanel;
    private final JetStreamPanel d_jetPanel;
    private final MiscPanel d_miscPanel;
    
    private final CustomFDSPanel d_customPanel;
    
    /**
     * Owner dialog for the invalid-entry messages of this panel and of the jet table.
     */
    private final guiDialog d_parent;
    private final JTabbedPane d_tabs;
    
    /**
     * Lays out the ID, description and particle rows above the four tabs. It then loads a blank
     * SprayModel so every field holds a default. Finally it disables the panel and clears the
     * modified flag until init supplies a model.
     */
    public SprayModelPanel(guiDialog parent)
    {
        d_parent = parent;
        
        guiLabel lblParticle = new guiLabel(Intl.intl("Ejected Particle") + ":");
        
        // First row
           d_sprayID = new guiTextField();
            d_sprayID.setEditable(false);
        
        // 2nd row
        guiLabel lblFyi = new guiLabel(Intl.intl("Description:"));
            
            d_fyi = new guiTextField();
        
        
        // Combobox panel
        d_particleCombo = new ParticleComboBox(
                EltaBex.getApp().getMediator().getPartList());
        d_particleCombo.setFilter(SprayModel.getParticleFilter());
        
        JButton btnEditParticles = new JButton(Intl.intl("Edit Particles") + "...");
        btnEditParticles.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            // After the particle editor returns, the first item is
                                            // selected if the selection has become null while
                                            // items remain.
                                            Actions.editParticles(
                                                    (Particle)d_particleCombo.getSelectedItem());
                                            // if the selected particle is deleted, we want to show something else.
                                            if(d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
                                                d_particleCombo.setSelectedIndex(0);
                                        }
                                    });
        
        // Sub-panels
        this.d_customPanel = new CustomFDSPanel(6);
        
        // layout
        this.setLayout(new GridBagLayout());
        int row = 0;
        
        // First row
        GridBagUtil.add(this, new guiLabel(Intl.intl("Spray Model ID") + ":"), 0, row, 1, 1,
                0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        // The ID and description fields span three columns and take all extra horizontal space.
        GridBagUtil.add(this, d_sprayID, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        
        // 2nd row
        GridBagUtil.add(this, lblFyi, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fyi, 1, row++, 3, 1, 0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        
           d_flowRatePanel = new FlowRatePanel();
        d_jetPanel = new JetStreamPanel();
        d_miscPanel = new MiscPanel();
        
        GridBagUtil.add(this, lblParticle, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_particleCombo, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnEditParticles, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        
        // Add sub-panels
        this.d_tabs = new JTabbedPane();
        this.d_tabs.addTab(Intl.intl("Flow Rate"), this.d_flowRatePanel);
        this.d_tabs.addTab(Intl.intl("Jet Streams"), this.d_jetPanel);
        this.d_tabs.addTab(Intl.intl("Misc"), this.d_miscPanel);
        this.d_tabs.addTab(Intl.intl("Advanced"), d_customPanel);
        // The tabs span the full width and stretch horizontally only.
        GridBagUtil.add(this, this.d_tabs, 0, row++, 3, 1, 
                0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        
        // initial
        this.loadSpray(new SprayModel("",null));
        
        // Stays disabled until init is given a non-null model.
        setEnabled(false);
        setModified(false);
    }
    
    /**
     * Writes the current field values straight into the given model and returns that same object.
     * It uses no task and leaves the modified flag as it is.
     */
    @Override
    public SprayModel preview(SprayModel spray)
    {
        saveSprayModel(spray);
        return spray;
    }
    
    /**
     * Runs the same save inside an AOneTimeTask executed by the mediator's task manager under the
     * label "Edit Spray Model". It then clears the modified flag and returns the given model.
     */
    @Override
    public SprayModel commit(SprayModel spray)
    {
        // The anonymous task captures the model through this final local.
        final SprayModel fSpray = spray;
        AOneTimeTask edit = new AOneTimeTask()
        {
            @Override
            public void run()
            {
                saveSprayModel(fSpray);
            }
        };
        EltaBex.getApp().getMediator().getTaskManager().exec(edit, Intl.intl("Edit Spray Model"));
        
        setModified(false);
        return spray;
    }
    
    /**
     * Copies the description, particle, flow rate, droplets per second, jets and offset, then lets
     * the custom panel save its own part. The name is not written.
     */
    private void saveSprayModel(SprayModel spray)
    {
        spray.setFYI(d_fyi.getText());
        
        spray.setParticle((Particle)d_particleCombo.getSelectedItem());
        spray.setFlowRate(d_flowRatePanel.save());
        spray.setDropsPerSecond(d_miscPanel.getDropsPerSec());
        
        spray.setJets(d_jetPanel.saveJets());
        spray.setSprayOffset(d_jetPanel.saveOffset());
        
        d_customPanel.save(spray);
    }

    /**
     * Returns this panel as the editor panel.
     */
    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
    
    /**
     * 
     * @param obj may be null, which disables the panel.
     */
    @Override
    public void init(SprayModel obj)
    {
        // A null model disables the panel and keeps whatever values were shown. The modified flag
        // is cleared last, so freshly loaded values count as unmodified.
        setEnabled(obj != null);
        if (obj != null)
        {
            loadSpray(obj);
            // The ID is set here rather than in loadSpray, so the constructor's blank load leaves
            // the ID field empty.
            this.d_sprayID.setText(obj.getName());
        }
        
        setModified(false);
    }

    /**
     * 
     * @param obj cannot be null.
     */
    public void loadSpray(SprayModel obj)
    {
        // Pushes each part of the model into its sub-panel. A null particle leaves the combo's
        // current selection unchanged instead of clearing it.
        d_fyi.setText(obj.getFYI());
        d_flowRatePanel.load(obj.getFlowRate());
        d_jetPanel.load(obj.getSprayOffset(), obj.getJets());
        d_miscPanel.setDropsPerSec(obj.getDropsPerSecond());
        
        if(obj.getParticle() != null)
        {
            d_particleCombo.setSelectedItem(obj.getParticle());
        }
        
        d_customPanel.load(obj);
    }
    
    /**
     * After the superclass checks, it requires a selected particle and rejects one of TRACER type
     * as massless. Each failure shows a message on the parent dialog if showError is set and
     * focuses the particle combo if setFocus is set.
     */
    @Override
    public boolean validateData(boolean showError, boolean setFocus)
    {
        if( ! super.validateData(showError, setFocus) )
            return false;
        
        if(d_particleCombo.getSelectedItem() == null)
        {
            if( showError )
            {
                guiDialog.showInvalidEntryMessage(d_parent, 
                        Intl.intl("An ejected particle is required."));
            }
            if( setFocus )
            {
                d_particleCombo.requestFocus();
            }
            return false;
        }
        
        if(((Particle)d_particleCombo.getSelectedItem()).isType(Particle.Type.TRACER))
        {
            if( showError )
            {
                guiDialog.showInvalidEntryMessage(d_parent, 
                        Intl.intl("The ejected particle cannot be massless."));
            }
            if( setFocus )
            {
                d_particleCombo.requestFocus();
            }
            return false;
        }
        
        return true;
    }
}
