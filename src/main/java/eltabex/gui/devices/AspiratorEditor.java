/*
 * Edits an aspirator: a bypass flow rate field plus a table with one row for each aspirator
 * sampler in the model, where the user picks which samplers feed the aspirator and sets each one's
 * transfer delay and flowrate. load() copies the device's values into the field and into the table
 * model's arrays, and save() writes them back, rebuilding the device's sampler line list from the
 * enabled rows. The table's rows are fixed when the editor is built, so they reflect the samplers
 * that existed in the model at that time. create() builds a new aspirator from the current flow
 * rate only, and the inherited panel factories call it to decide which extra panels to offer.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.SortCache;

/**
 * Editor for {@link Aspirator}
 */
public class AspiratorEditor extends ADevcEditor<Aspirator>
{
    //---------------------------------------------------------------------------------------------
    //  members
    //---------------------------------------------------------------------------------------------

    /** Aspirator data panel. */
    private final AspiratorDataPanel d_dataPanel = new AspiratorDataPanel();

    /** Sampler properties panel. */
    private final SamplerPanel d_samplerPanel;

    //---------------------------------------------------------------------------------------------
    //  ctor
    //---------------------------------------------------------------------------------------------

    /**
     * Initialize a new editor.
     *
     * @param mod Model.
     */
    public AspiratorEditor(PyroMod mod)
    {
        // The sampler panel needs the model to list its samplers, so it is built here rather than
        // in a field initializer.
        this.d_samplerPanel = new SamplerPanel(mod);
    }

    //---------------------------------------------------------------------------------------------
    //  IDevcEditor interface
    //---------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public String getDesc()
    {
        return Intl.intl("Aspirator");
    }

    /** {@inheritDoc} */
    @Override
    public String getDefName()
    {
        return Intl.intl("ASP");
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("rawtypes")
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        // A free point editor matches the FreePointLoc that create() gives each new aspirator.
        return new FreePointGeomEditor();
    }

    /** {@inheritDoc} */
    @Override
    public guiPanel getDataPanel()
    {
        // A new container is built on each call, but it holds the same two panel instances, so
        // entered values survive repeated calls; Swing removes a component from its old parent
        // when it is added to a new one.
        guiPanel p = new guiPanel();
        GridBagHelper h = new GridBagHelper(p);

        h.addFilledRow(this.d_dataPanel);
        h.addFilledRow(new TitleSeparator(Intl.intl("Input Samplers")));
        h.addFilledRow(this.d_samplerPanel);
        h.finalizeRows();

        return p;
    }

    /** {@inheritDoc} */
    @Override
    public boolean validateData(Component c, Aspirator dev, boolean s, boolean i)
    {
        // Always returns true; table rows with an empty delay or flowrate are not rejected here
        // but are dropped in save().
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void load(Aspirator dev)
    {
        // The flow rate goes to the data panel and the sampler lines to the table model; neither
        // step depends on the other.
        this.d_dataPanel.setFlowRate(dev.getBypassFlowrate());
        this.d_samplerPanel.load(dev);
    }

    /** {@inheritDoc} */
    @Override
    public Aspirator create()
    {
        // The name is left empty and no sampler lines are set, so this device carries only the
        // bypass flow rate; the sampler table is applied only through save().
        return new Aspirator("", this.d_dataPanel.getFlowRate(), new FreePointLoc());
    }

    /** {@inheritDoc} */
    @Override
    public void save(Aspirator dev)
    {
        // The device's sampler lines are replaced, not merged, by the table model's save.
        dev.setBypassFlowrate(this.d_dataPanel.getFlowRate());
        this.d_samplerPanel.save(dev);
    }

    //---------------------------------------------------------------------------------------------
    //  impl methods
    //---------------------------------------------------------------------------------------------

    /**
     * Panel editing aspirator data (excluding geometry).
     */
    static public class AspiratorDataPanel extends guiPanel
    {
        //-----------------------------------------------------------------------------------------
        //  members
        //-----------------------------------------------------------------------------------------

        /** Flow rate field. */
        private final ValueField<UnitDouble> d_flowRate;

        //-----------------------------------------------------------------------------------------
        //  ctor
        //-----------------------------------------------------------------------------------------

        /**
         * Initialize a new panel.
         */
        public AspiratorDataPanel()
        {
            // The layout must be set before GridBagHelper starts adding rows to this panel.
            this.setLayout(new GridBagLayout());

            // A temporary aspirator with a null location supplies the default bypass flow rate
            // that seeds the field.
            Aspirator d = new Aspirator("", null);
            // Unit type 38 is the same unit type the sampler table model uses for its flowrate
            // column.
            this.d_flowRate = ValueFields.udFld(d.getBypassFlowrate(), UnitSystem.getSource(38));

            GridBagHelper h = new GridBagHelper(this);
            h.addRow(new Object[] { Intl.intl("Bypass Flow Rate:"), this.d_flowRate });
            h.finalizeRows();
        }

        //-----------------------------------------------------------------------------------------
        //  getters
        //-----------------------------------------------------------------------------------------

        /**
         * @return Flow rate.
         */
        public UnitDouble getFlowRate()
        {
            // Returns the field's current value in whatever unit the field holds; callers pass it
            // straight into the device.
            return this.d_flowRate.getValue();
        }

        //-----------------------------------------------------------------------------------------
        //  setters
        //-----------------------------------------------------------------------------------------

        /**
         * @param ud Flow rate.
         */
        public void setFlowRate(UnitDouble ud)
        {
            this.d_flowRate.setValue(ud);
        }
    }

    /**
     * Panel editing sampler properties: delay, transfer flow rates.
     */
    private class SamplerPanel extends guiPanel
    {
        //-----------------------------------------------------------------------------------------
        //  members
        //-----------------------------------------------------------------------------------------

        /** Table model. */
        private final SamplerTableModel d_tableModel;

        /** Sampler table. */
        private guiTable d_table;

        //-----------------------------------------------------------------------------------------
        //  ctor
        //-----------------------------------------------------------------------------------------

        /**
         * Initialize a new panel.
         *
         * @param mod Model.
         */
        public SamplerPanel(PyroMod mod)
        {
            // BorderLayout lets the single child, the table editor or the label, fill the whole
            // panel.
            super(new BorderLayout());
            this.d_tableModel = new SamplerTableModel(mod);

            // If we have samplers, then create the table, otherwise we put a label
            if (this.d_tableModel.getRowCount() > 0)
            {
                this.d_table = new guiTable(this.d_tableModel, 0);

                // We attach the samplers table to a table editor
                guiTableEditor ted = new guiTableEditor(this.d_table, 0);
                // The width returned by the auto-sizing becomes the editor's preferred width, with
                // a fixed height of 100.
                int width = this.d_table.autoSizeColumns(true, 100);
                ted.setPreferredSize(new Dimension(width, 100));

                this.add(ted, BorderLayout.CENTER);
            }
            else
            {
                this.add(new guiLabel(Intl.intl("There are currently no samplers in the model.")),
                         BorderLayout.CENTER);
            }
        }

        //-----------------------------------------------------------------------------------------
        //  interface
        //-----------------------------------------------------------------------------------------

        /**
         * Load.
         *
         * @param dev Aspirator device.
         */
        public void load(Aspirator dev)
        {
            this.d_tableModel.load(dev);
        }

        /**
         * Save.
         *
         * @param dev Aspirator device.
         */
        public void save(Aspirator dev)
        {
            this.d_tableModel.save(dev);
        }

        //-----------------------------------------------------------------------------------------
        //  table model
        //-----------------------------------------------------------------------------------------

        /**
         * Table model allowing the user to edit sampler properties.
         */
        private class SamplerTableModel extends AbstractTableModel
        {
            //-------------------------------------------------------------------------------------
            //  members
            //-------------------------------------------------------------------------------------

            /** Unit for flowrate. */
            private final Unit d_frUnit;

            /** Unit for delay. */
            private final Unit d_delayUnit;

            /** Enabled state. */
            private final boolean[] d_enabled;

            /** Sampler delays. */
            private final Double[] d_delays;

            /** Sampler flowrates. */
            private final Double[] d_flowrates;

            /** Samplers. */
            private final SortCache<AspiratorSampler> d_samplers;

            //-------------------------------------------------------------------------------------
            //  ctor
            //-------------------------------------------------------------------------------------

            /**
             * Initialize a new table model.
             *
             * @param mod Model.
             */
            public SamplerTableModel(PyroMod mod)
            {
                // Row i of the table is d_samplers.get(i), so every array below is indexed by the
                // sampler's position in this name-sorted cache and has the same length.
                this.d_samplers = new SortCache<AspiratorSampler>(mod.getDevices()
                                               .flatten(AspiratorSampler.class), new NamedSorter());
                this.d_enabled = new boolean[this.d_samplers.size()];
                // Values are held as plain Doubles in the app's current flowrate and delay units
                // and are turned back into UnitDoubles with these same units in save().
                UnitSystem us = EltaBex.getApp().getUnitSystem();
                this.d_frUnit = us.getUnit(38);
                this.d_delayUnit = us.getUnit(2);
                // A sampler line with no sampler supplies the default delay and flowrate that
                // prefill every row, so a newly enabled row already shows usable values.
                Aspirator.SamplerLine sl = new Aspirator.SamplerLine(null);

                Arrays.fill(this.d_enabled, false);

                this.d_delays = new Double[this.d_samplers.size()];
                Arrays.fill(this.d_delays, sl.d_delay.getValue(this.d_delayUnit));

                this.d_flowrates = new Double[this.d_samplers.size()];
                Arrays.fill(this.d_flowrates, sl.d_flowrate.getValue(this.d_frUnit));
            }

            //-------------------------------------------------------------------------------------
            //  interface
            //-------------------------------------------------------------------------------------

            /**
             * Save.
             *
             * @param dev Device
             */
            public void save(Aspirator dev)
            {
                // Only rows that are enabled and have both a delay and a flowrate become lines;
                // for example, with three samplers where row 0 is enabled but its delay cell was
                // cleared, and rows 1 and 2 are disabled, the device gets an empty list.
                List<Aspirator.SamplerLine> lines = new ArrayList<Aspirator.SamplerLine>();
                for (int i = 0; i < this.d_enabled.length; i++)
                {
                    if (this.d_enabled[i] && (this.d_flowrates[i] != null) && (this.d_delays[i] != null))
                    {
                        UnitDouble frVal = new UnitDouble(this.d_flowrates[i], this.d_frUnit);
                        UnitDouble delVal = new UnitDouble(this.d_delays[i], this.d_delayUnit);
                        // The sampler is looked up by the same row index, which keeps each line
                        // tied to the sampler shown in that row.
                        Aspirator.SamplerLine sl = new Aspirator.SamplerLine(this.d_samplers.get(i),
                                                                             frVal,
                                                                             delVal);
                        lines.add(sl);
                    }
                }
                dev.setSamplerLines(lines);
            }

            /**
             * Load.
             *
             * @param dev Device
             */
            public void load(Aspirator dev)
            {
                // Each line's sampler is mapped to its row with indexOf; rows for samplers the
                // device does not use are left untouched and keep their earlier values.
                for (Aspirator.SamplerLine sl : dev.getSamplerLines())
                {
                    int ix = this.d_samplers.indexOf(sl.d_sampler);
                    this.d_enabled[ix] = true;
                    // The stored UnitDoubles are converted into the table's display units, so a
                    // delay saved in one unit appears in the current unit system's delay unit.
                    this.d_delays[ix] = sl.d_delay.getValue(this.d_delayUnit);
                    this.d_flowrates[ix] = sl.d_flowrate.getValue(this.d_frUnit);
                }
            }

            //-------------------------------------------------------------------------------------
            //  TableModel
            //-------------------------------------------------------------------------------------

            /** {@inheritDoc} */
            @Override
            public int getRowCount()
            {
                return this.d_samplers.size();
            }

            /** {@inheritDoc} */
            @Override
            public int getColumnCount()
            {
                // The columns are: enabled flag, sampler name, transfer delay and flowrate, in
                // that order, matching the switches below.
                return 4;
            }

            /** {@inheritDoc} */
            @Override
            public String getColumnName(int columnIndex)
            {
                switch (columnIndex)
                {
                 case 0:
                     return Intl.intl("Enabled");
                 case 1:
                     return Intl.intl("Sampler");
                 case 2:
                     // The headers include the unit symbols, since the cells themselves hold bare
                     // numbers.
                     return String.format(Intl.intl("Transfer Delay (%s)"),
                                          this.d_delayUnit.toString());
                 case 3:
                     return String.format(Intl.intl("Flowrate (%s)"),
                                          this.d_frUnit.toString());
                }
                return null;
            }

            /** {@inheritDoc} */
            @Override
            public Class<?> getColumnClass(int columnIndex)
            {
                switch (columnIndex)
                {
                 case 0:
                     return Boolean.class;
                 case 1:
                     return String.class;
                 case 2:
                     return Double.class;
                 case 3:
                     return Double.class;
                }
                return null;
            }

            /** {@inheritDoc} */
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // The sampler name in column 1 is read-only; every other column is editable.
                return (columnIndex == 0) || (columnIndex == 2) || (columnIndex == 3);
            }

            /** {@inheritDoc} */
            @Override
            public Object getValueAt(int rowIndex, int columnIndex)
            {
                switch (columnIndex)
                {
                 case 0:
                     // The primitive boolean is autoboxed to Boolean, matching the Boolean.class
                     // reported for column 0.
                     return this.d_enabled[rowIndex];
                 case 1:
                     return this.d_samplers.get(rowIndex).getName();
                 case 2:
                     return this.d_delays[rowIndex];
                 case 3:
                     return this.d_flowrates[rowIndex];
                }
                return null;
            }

            /** {@inheritDoc} */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex)
            {
                switch (columnIndex)
                {
                 case 0:
                     // A null value is ignored for the enabled flag, but null delays and flowrates
                     // are stored as they are and then skipped in save().
                     if (aValue!=null)
                     {
                         this.d_enabled[rowIndex] = ((Boolean)aValue).booleanValue();
                     }
                     break;
                 case 2:
                     this.d_delays[rowIndex] = (Double)aValue;
                     break;
                 case 3:
                     this.d_flowrates[rowIndex] = (Double)aValue;
                     break;
                }
                // Only the edited row is reported as changed, so the view repaints just that row.
                this.fireTableChanged(new TableModelEvent(this, rowIndex));
            }
        }
    }
}
