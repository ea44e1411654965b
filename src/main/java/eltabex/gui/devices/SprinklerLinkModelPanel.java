/*
 * Edits one sprinkler link model through a two-tab panel: a Properties grid with name,
 * description, optional initial temperature, activation temperature, response time index and C
 * factor, and an Advanced tab handled by CustomFDSPanel. init copies a model into the widgets and
 * clears the modified flag. save copies widget values back into a model, including the Advanced
 * tab's data. commit runs save inside a one-time task given to the application's task manager,
 * while preview calls save directly on the model it is given.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

/**
 * Editor panel for editing sprinkler link models.
 * <p>
 *
 * This panel is composed of a standard editor panel (for editing
 * the specific link model parameters) and a "Advanced" editor
 * which allows the user to edit customize the FDS input script data
 * generated from the link model.
 *
 */
public class SprinklerLinkModelPanel
        extends guiPanel
        implements IEditor<SprinklerLinkModel>
{
//==============================================================================
    private final SprinklerLinkModelMgr d_sprinklerLMMgr;

    private final guiDialog   d_parent;
    private final UnitSystem  d_currentUS;

    /**
     * When selected, the model carries an initial temperature; when cleared, save writes null
     * instead of the field value.
     */
    private final guiCheckBox  d_initTempCB;
    private final ValueField<UnitDouble> d_initTemp;
    private final ValueField<UnitDouble> d_activTemp;
    /**
     * Fixed-unit field whose unit is set at construction and shown as a separate label beside it
     * in the grid.
     */
    private final guiConstUnitDoubleField d_respTimeInd;

    private final guiConstUnitDoubleField d_cFactor;

    /**
     * Holds the Advanced tab; it loads from and saves to the same model as the Properties fields.
     */
    private final CustomFDSPanel d_customPnl;

    /** Displays the key */
    private final guiTextField  d_name;

    /**
     * Editable description, written back to the model as its FYI text by save.
     */
    private final guiTextField  d_fyi;
//==============================================================================
/**
 * ctor
 */
public SprinklerLinkModelPanel(guiDialog parent)
{
    super();

    EltaBex app = EltaBex.getApp();

    d_sprinklerLMMgr = app.getMediator().getSprinklerLinkModels();

    d_currentUS = app.getUnitSystem();
    d_parent    = parent;

    d_name = new guiTextField();
    d_name.setEditable(false);

    d_fyi = new guiTextField();

    d_customPnl = new CustomFDSPanel(6);

    d_initTempCB = new guiCheckBox( Intl.intl("Initial Temperature") + ":" );

    d_initTemp = ValueFields.udFld( UnitSystem.getSource( 1 ) );

    d_activTemp = ValueFields.udFld( UnitSystem.getSource( 1 ) );

    // Both constant-unit fields take their unit once here; rtiUnits and cfUnits below read it back
    // to build their labels.
    d_respTimeInd = new guiConstUnitDoubleField( UnitSystem.getSource(
            3 ).getUnit() );

    d_cFactor = new guiConstUnitDoubleField( UnitSystem.getSource(
            60 ).getUnit() );

    guiLabel actLabel = new guiLabel(
            Intl.intl("Activation Temperature") + ":");

    guiLabel rtiLabel = new guiLabel(
            Intl.intl("Response Time Index") + ":");

    guiLabel cfLabel = new guiLabel(
            Intl.intl("C Factor") + ":");

    guiLabel rtiUnits = new guiLabel(
            d_respTimeInd.getUnit().toString());

    guiLabel cfUnits = new guiLabel(
            d_cFactor.getUnit().toString());

    guiPanel props = new guiPanel( new GridBagLayout() );

    // Layout the stuff

    int row = 0;

    // Every cell is anchored west, and row advances only on the last cell of each line. The six
    // lines therefore land on rows 0 (ID) through 5 (C factor).
    int cs = GridBagConstraints.WEST;

    GridBagUtil.add( props, new guiLabel(
            Intl.intl("Sprinkler Link Model ID") + ":"), 0, row, 1, 1, 0,
            0, 6, 12, 0, 0.0, 0.0, cs );

    // Name and description span three columns with horizontal weight 1.0, so they stretch with the
    // panel while other cells keep their preferred width.
    GridBagUtil.add( props, d_name, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, cs );

    GridBagUtil.add( props, new guiLabel( Intl.intl("Description") + ":"),
            0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs );

    GridBagUtil.add( props, d_fyi, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, cs );

    GridBagUtil.add( props, d_initTempCB, 0, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, d_initTemp, 1, row++,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, actLabel, 0, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, d_activTemp, 1, row++,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, rtiLabel, 0, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    // RTI and C factor lines use three cells: label, value field, and unit label in column 2.
    GridBagUtil.add( props, d_respTimeInd, 1, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, rtiUnits, 2, row++,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, cfLabel, 0, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, d_cFactor, 1, row,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.add( props, cfUnits, 2, row++,  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, cs);

    GridBagUtil.addGlue( props );

    // Ties the initial temperature field to its checkbox, in step with save, which reads
    // d_initTemp only while the box is selected.
    LinkStatus.link( d_initTempCB, new Component[]{ d_initTemp } );

    props.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    JTabbedPane tabs = new JTabbedPane();

    tabs.addTab( Intl.intl("Properties"), props );

    tabs.addTab( Intl.intl("Advanced"), d_customPnl );

    add( tabs, BorderLayout.CENTER );

    // Load an "empty" sprinker link model to start

    init( new SprinklerLinkModel("") );

    // init just enabled the panel because the blank model is not null, so it is disabled again
    // here until a real model is loaded. Modified is then cleared so the blank load does not count
    // as an edit.
    setEnabled( false );

    setModified( false );
}
//------------------------------------------------------------------------------
/**
 * Saves changes to the link model managed by this editor to the FDS data
 * model wrapped in a task.
 *
 */
@Override
public SprinklerLinkModel commit(final SprinklerLinkModel slm)
{
    // save runs only when the task manager runs this task, and it writes into the model passed to
    // commit, not necessarily the one last given to init.
    AOneTimeTask task = new AOneTimeTask()
    {
        @Override
        public void run()
        {
            save(slm);
        }
    };

    EltaBex.getApp().getMediator().getTaskManager().exec(
            task, Intl.intl("Edit Sprinkler Link Model") );

    // Cleared right after handing the task over; the same slm instance is returned.
    setModified( false );

    return slm;
}
//------------------------------------------------------------------------------
/**
 * Saves changes to a model without a task
 *
 */
@Override
public SprinklerLinkModel preview( SprinklerLinkModel model)
{
    // Writes straight into the given model with no task, so nothing is handed to the task manager.
    save(model);
    
    return model;
}
//------------------------------------------------------------------------------
private void save( SprinklerLinkModel model )
{
    model.setFYI( d_fyi.getText() );

    // Stays null when the box is cleared, so saving with the box unchecked removes any initial
    // temperature from the model.
    UnitDouble initTemp = null;

    if( d_initTempCB.isSelected() )
        initTemp = (UnitDouble)d_initTemp.getValue();

    model.setCFactor( (UnitDouble)d_cFactor.getValue() );

    model.setActivationTemp( (UnitDouble)d_activTemp.getValue() );

    model.setRti((UnitDouble)d_respTimeInd.getValue());

    // The name is never written here: d_name is read-only and only shows the model's key.
    model.setInitialTemp(initTemp);

    d_customPnl.save(model);
}
//------------------------------------------------------------------------------
@Override
public guiPanel getEditorPanel()
{
    return this;
}
//------------------------------------------------------------------------------
@Override
public void init(SprinklerLinkModel model)
{
    // A null model disables the panel and leaves the previous values in the widgets; modified is
    // still cleared at the end.
    setEnabled( model != null );

    if (model != null)
    {
        d_name.setText( model.getName() );

        d_fyi.setText( model.getFYI() );

        if( model.getInitialTemp() != null )
        {
            d_initTempCB.setSelected( true );
            d_initTemp.setValue( model.getInitialTemp() );
        }
        else
        {
            d_initTempCB.setSelected(false);
            // Without an initial temperature the field still gets 20 °C, so it holds a value if
            // the user ticks the box; save ignores it while the box stays clear.
            d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS ));
        }

        d_activTemp.setValue(model.getActivationTemp());

        d_respTimeInd.setValue(model.getRti());
        d_cFactor.setValue(model.getCFactor());

        // The Advanced tab is loaded last, from the same model.
        d_customPnl.load(model);
    }

    setModified( false );
}
//==============================================================================
}
