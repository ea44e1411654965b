package eltabex.gui.output;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.SplitButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

/**
 *  Base class dialog for selecting a set of <code>Quantity</code>
 */
public class QuantitySetDlg extends guiDialog {

    /**
     * The mediator is looked up once, when the dialog is built, so getPyroMod and getFileOutput
     * always refer to the model that was active at that moment.
     */
    private final PyroMod d_pyromod = ((EltaBex)Application.getApp()).getMediator();
    private final AMeasurementSet d_measurementSet;
    /**
     * Not final because updateMeasurementTableModel swaps in a new model; code holding the old
     * model sees stale state after a swap.
     */
    private MeasurementTableModel d_model;
    private final guiTable d_tEnabledQuantities;
    private final JScrollPane d_spEnabledQuantities;
    private final guiLabel d_lNumberQuansChosen;
    private final guiLabel d_velSignLbl;
    private final guiComboBox<VelocitySign> d_velSignCB;
    private final int d_maxQuantities;
    private final JButton d_resetButton;
    private final TypedProp<Integer> d_prefSizeX, d_prefSizeY;

    public static final String DLG = "QuantityDlg";

    /** Creates a new instance of QuantitySetDlg */
    public QuantitySetDlg( JFrame parent,
            String title,
            AMeasurementSet measurementSet,
            int maxQuantities,
            TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY,
            Action... resetActions )
    {
        // Passes the same third argument as SlcfDialog uses for its own dialogs.
        super( parent, title, 9 );

        // save measurement set
        d_measurementSet =  measurementSet;

        // save max quantities
        d_maxQuantities = maxQuantities;

        // save default properties
        d_prefSizeX = prefSizeX;
        d_prefSizeY = prefSizeY;

        // create table of measurements
        d_model = new MeasurementTableModel( measurementSet.getOutputType() );
        // Single-row selection with cell selection off means a click toggles whole rows; the check
        // box in column 0 holds the actual choice.
        d_tEnabledQuantities = new guiTable( d_model, ListSelectionModel.SINGLE_SELECTION );
        d_tEnabledQuantities.setCellSelectionEnabled( false );
        d_tEnabledQuantities.setShowVerticalLines( false );

        // create scroller
        d_spEnabledQuantities = new JScrollPane( d_tEnabledQuantities );

        // create number chosen label
        d_lNumberQuansChosen = new guiLabel( Intl.intl("0 Quantities Chosen") );
        getNumberQuansChosen().setForeground( Color.BLUE );

        // set column widths
        d_tEnabledQuantities.autoSizeColumns( true, 200 );

        // setup sizes of first column
        TableColumn col = d_tEnabledQuantities.getColumnModel().getColumn( 0 );
        // Column 0 holds only a check box, so it is capped at its auto-sized width and any extra
        // width goes to the description column.
        col.setMaxWidth( col.getPreferredWidth() );

        // create velocity sign label
        d_velSignLbl = new guiLabel( Intl.intl("Velocity Sign:" ) );

        // create velocity sign combo box
        d_velSignCB = new guiComboBox<VelocitySign>( VelocitySign.values() );

        // setup tooltip
        getVelSignLbl().setToolTipText( "PLOT3D_VELO_INDEX" );

        // init reset button with a popup menu, or a plain clear button when we don't have any reset actions
        if( resetActions.length > 0 ) {
            // create pop up menu
            JPopupMenu popup = new JPopupMenu();

            // insert base clear action
            popup.add( new ClearAction( Intl.intl("Clear Selection") ) );

            // finish pop up menu by inserting actions
            for( Action action : resetActions ) {
                // set dialog property
                action.putValue( "QuantityDlg", QuantitySetDlg.this );

                // add to menu
                popup.add( action );
            }

            // create reset button
            d_resetButton = new JButton( Intl.intl("Reset...") );

            // hook up popup menu
            d_resetButton.addActionListener( (ActionEvent e)->{
                // The popup opens just under the button's bottom edge, offset one pixel from its
                // left edge, so it reads as a drop-down.
                int x =1;
                int y = d_resetButton.getSize().height;
                popup.show( d_resetButton, x, y );
                });
        }
        else {
            // With no reset actions, the button clears the selection directly and shows no menu.
            d_resetButton = new JButton( Intl.intl("Clear Selection") );

            d_resetButton.addActionListener( (ActionEvent e)->clearSelection() );
        }

        // load values from the measurement set
        loadValues();

        // install listener to update count
        d_model.addTableModelListener( new TableModelListener() {
            // Every check box change fires a cell update, so the count label and velocity sign
            // controls stay in step with the table.
            @Override
            public void tableChanged( TableModelEvent e ) {
                updateNumQuansSelected();
                updateVelSign();
            }
        });

        // set dialog properties
        setResizable( true );
        setMinimumSizeEnabled( true );
        // The size properties are used both here and in doModal; a null prefSizeX or prefSizeY
        // fails here, while the dialog is still being built.
        loadPreferredSize( d_prefSizeX.key.toString(), d_prefSizeY.key.toString() );
    }

    protected String getTaskDesc() {
        return Intl.intl("Save Quantities");
    }

    @Override
    public int doModal() {
        // show dialog and retrieve result
        int result = super.doModal();

        // save preferred size
        savePreferredSize( d_prefSizeX.key.toString(), d_prefSizeY.key.toString() );

        // return result to caller
        return result;
    }

    /**
     * Over-limit selections are rejected before the parent validation runs, so the user gets the
     * limit message first. When the limit is Integer.MAX_VALUE this check can never fail.
     */
    @Override
    public boolean validateData( boolean first_error, boolean dont_return ) {
        // retrieve number of quantities chosen
        int numQuan = countSelQuantities();

        // check if we have more chosen quantities than allowed
        if( numQuan > d_maxQuantities ) {
            // show error message
            String msg = String.format( Intl.intl("Please choose no more than %d quantities."), d_maxQuantities );
            JOptionPane.showMessageDialog( QuantitySetDlg.this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE );

            return false;
        }

        // verify parent
        return super.validateData( first_error, dont_return );
    }

    /**
     * Only sets check marks and never clears them, so calling it again adds to earlier choices
     * instead of replacing them. Quantities in the set that are not in the model are skipped.
     */
    public void loadValues() {
        // load table with values from the measurement set
        d_model.loadValues( d_measurementSet.getQuantities() );

        // set velocity sign if velocity is included
        if( d_measurementSet.getQuantities().contains( Quantity.VELOCITY.create() ) ) {
            // The stored velocity sign is shown only when VELOCITY is part of the set; otherwise
            // the combo box keeps its current item.
            getVelSignCB().setSelectedItem( d_measurementSet.getVelocitySign() );
        }

        // update information in labels
        updateNumQuansSelected();
        updateVelSign();
    }

    /**
     * Each quantity must be among the model's choices, or the row index is null. Writes go through
     * the table so that listeners fire and the labels update.
     */
    public void selectQuantities( Set<IQuantity> quantities ) {
        // iterate through quantities selecting them
        for( IQuantity quan : quantities ) {
            // retrieve index of quantity
            Integer row = d_model.d_ixMap.get( quan );

            // update check box
            d_tEnabledQuantities.setValueAt( Boolean.TRUE, row, 0 );
        }
    }

    public void updateUI() {
        // update table
        d_tEnabledQuantities.updateUI();
    }

    protected Collection<IQuantity> getSelectedQuantities() {
        return d_model.saveValues();
    }

    // save task used by apply button
    protected Task getSaveTask() {
        // get selected quantities (for closure to run method)
        final Collection<IQuantity> measurements = getSelectedQuantities();

        // return «save» task
        return new AUndoableTask() {

            // Filled in by run; undo restores these values, so undo is only meaningful after run.
            private List<IQuantity> d_oldMeasurements;
            private VelocitySign d_oldVelocitySign;

            // Undo always restores the old velocity sign, even when run did not change it. That is
            // harmless because the old value was read back from the set.
            @Override
            public void undo() {
                // perform undo
                d_measurementSet.setQuantities( d_oldMeasurements );
                d_measurementSet.setVelocitySign( d_oldVelocitySign );
            }

            // Quantities are set before the VELOCITY check below, so the check tests the new
            // selection. The combo's sign is read when the task runs, not when it is created.
            @Override
            public void run() {
                // store old measurements
                d_oldMeasurements = new ArrayList<>( d_measurementSet.getQuantities() );
                d_measurementSet.setQuantities( measurements );

                // store old velocity sign
                d_oldVelocitySign = d_measurementSet.getVelocitySign();

                // store velocity sign
                if( d_measurementSet.getQuantities().contains( Quantity.VELOCITY.create() ) ) {
                    d_measurementSet.setVelocitySign( (VelocitySign)getVelSignCB().getSelectedItem() );
                }
            }

        };        
    }

    /**
     * Counts check marks in column 0; this relies on getValueAt returning a non-null Boolean for
     * every row.
     */
    private int countSelQuantities() {
        // variables for loop
        int numQuan = 0;
        Boolean val;

        // figure out number of quantities chosen
        for( int i=0; i<d_tEnabledQuantities.getRowCount(); ++i ) {
            // retrieve status of quantity
            val = (Boolean)d_tEnabledQuantities.getValueAt( i, 0 );

            // count if status is true
            if( val ) ++numQuan;
        }

        // return quantity
        return numQuan;
    }

    /**
     * The label turns red when the count is above the limit, matching the check in validateData.
     * An unlimited dialog (Integer.MAX_VALUE) shows only the count, e.g. "3 Quantities Chosen",
     * instead of "3/10 Quantities Chosen".
     */
    protected void updateNumQuansSelected() {
        // retrieve number of quantities chosen
        int numQuan = countSelQuantities();

        // set foreground color depending on max quantities
        Color clr = numQuan > d_maxQuantities ? Color.RED : Color.BLUE;
        getNumberQuansChosen().setForeground( clr );

        // compute text for label
        String text = (d_maxQuantities < Integer.MAX_VALUE)
            ? String.format( Intl.intl("%d/%d Quantities Chosen"), numQuan, d_maxQuantities )
            : String.format( Intl.intl("%d Quantities Chosen"), numQuan );

        // update label with new text
        getNumberQuansChosen().setText( text );
    }

    /**
     * If VELOCITY is not among the choices, the velocity controls keep their current enabled
     * state.
     */
    protected void updateVelSign() {
        // retrieve index of velocity
        Integer idx = d_model.d_ixMap.get( Quantity.VELOCITY.create() );

        // enable/disable based on selection status
        if( idx != null ) {
            // compute status
            boolean status = d_model.d_enableStatus[ idx ];

            // update status of components
            getVelSignCB().setEnabled( status );
            getVelSignLbl().setEnabled( status );
        }
    }

    protected boolean isMsrSelected( IQuantity msr ) {
        return d_model.isMsrSelected( msr );
    }

    // checks if a quantity is contained in our list of choices
    public boolean containsQauntity( IQuantity quan ) {
        return d_model.d_ixMap.containsKey( quan );
    }

    /**
     * Rebuilds the list of choices for the measurement set's current output type and keeps each
     * earlier check mark. A previously checked quantity that is missing from the new list is
     * dropped.
     */
    protected void updateMeasurementTableModel() {
        // retrieve selected values
        Collection<IQuantity> selection = d_model.saveValues();

        // reload measurements
        d_model = new MeasurementTableModel( d_measurementSet.getOutputType() );
        // A new model has no listeners, so the count and velocity listener must be installed again
        // below. Column sizing must also be redone, because setModel rebuilds the columns.
        d_tEnabledQuantities.setModel( d_model );

        // update column sizes
        d_tEnabledQuantities.autoSizeColumns( true, 200 );

        // setup size of first column
        TableColumn col = d_tEnabledQuantities.getColumnModel().getColumn( 0 );
        col.setMaxWidth( col.getPreferredWidth() );

        // re-install table listener
        d_model.addTableModelListener( new TableModelListener() {
            @Override
            public void tableChanged( TableModelEvent e ) {
                updateNumQuansSelected();
                updateVelSign();
            }
        });

        // re-enable previously selected quantities
        d_model.loadValues( new HashSet<>( selection ) );
    }

    public PyroMod getPyroMod() {
        return d_pyromod;
    }

    public SimParams.FileOutput getFileOutput() {
        return d_pyromod.getSimParams().getFileOutput();
    }

    /**
     * @return the spEnabledQuantities
     */
    public JScrollPane getspEnabledQuantities() {
        return d_spEnabledQuantities;
    }

    /**
     * @return the lNumberQuansChosen
     */
    public guiLabel getNumberQuansChosen() {
        return d_lNumberQuansChosen;
    }

    /**
     * @return the lVelSignLbl
     */
    public guiLabel getVelSignLbl() {
        return d_velSignLbl;
    }

    /**
     * @return the cbVelSign
     */
    public guiComboBox<VelocitySign> getVelSignCB() {
        return d_velSignCB;
    }

    /**
     * @return the quantities table
     */
    public guiTable getQuantitiesTable() {
        return d_tEnabledQuantities;
    }

    /**
     * @return the resetButton
     */
    public JButton getResetButton() {
        return d_resetButton;
    }

    /**
     * Each write goes through setValueAt, so the table listeners fire and the velocity controls
     * are refreshed too. The explicit label update here is therefore redundant.
     */
    protected void clearSelection() {
        // clear check boxes
        for( int i=0; i<d_tEnabledQuantities.getRowCount(); ++i ) {
            // turn off selection
            d_tEnabledQuantities.setValueAt( Boolean.FALSE, i, 0 );
        }

        // update table
        d_tEnabledQuantities.updateUI();

        // update quantities chosen label
        updateNumQuansSelected();
    }

    // helper class for clear selection
    protected class ClearAction extends guiAction {

        public ClearAction( String name ) {
            super( name );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            clearSelection();
        }

    }

    // helper class for reset button
    protected class ResetAction extends guiAction {

        public ResetAction( String name ) {
            // call parent constructor
            super( name );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            // check type of event src
            if( !(e.getSource() instanceof SplitButton) ) {
                return;
            }

            // retrieve split button
            SplitButton btn = (SplitButton)e.getSource();

            // show popup
            btn.getMenu().show( btn, 0, btn.getPreferredSize().height );
        }

    }

    /**
     *  Internal data model
     */
    protected class MeasurementTableModel extends AbstractTableModel {
        // data members
        private final Map<IQuantity, Integer> d_ixMap;
        /**
         * The row index is the position in this array; d_ixMap maps each quantity back to its row,
         * and d_enableStatus holds the check mark for the same row.
         */
        private final IQuantity[] d_availMsr;
        private final boolean[] d_enableStatus;

        // constructor (builds a list of all measurements for the object type)
        public MeasurementTableModel( int type ) {
            // build list with all quantities for object type
            List<IQuantity> list = new ArrayList<>();
            QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter( type );
            // Object quantities come first, then static ones; this order fixes the row order. A
            // quantity that appears in both lists keeps the later row in d_ixMap.
            list.addAll( QuantityUtil.generateAllObjectQuanties( EltaBex.getApp().getMediator(), filter, true ) );
            list.addAll( QuantityUtil.generateStaticQuantities( filter, true ) );

            // build available measurements array
            d_availMsr = list.toArray( new IQuantity[ list.size() ] );

            // build mapping for indexing
            d_ixMap = new HashMap<>();

            // build values
            int ix = 0;

            for( IQuantity msr : d_availMsr ) {
                d_ixMap.put( msr, ix++ );
            }

            // create enable array
            d_enableStatus = new boolean[ d_availMsr.length ];
            // Everything starts unchecked; loadValues sets the initial selection.
            Arrays.fill( d_enableStatus, false );
        }

        /**
         * Throws if msr is not among this model's choices, because unboxing the null index fails.
         */
        protected boolean isMsrSelected( IQuantity msr ) {
            // retrieve index of quantity
            int ix = d_ixMap.get( msr );

            // return enable status
            return d_enableStatus[ ix ];
        }

        // loads values from the given set
        public void loadValues( Set<IQuantity> values ) {
            // translates objects to indices
            for( IQuantity value : values ) {
                // retrieve index of quantity
                Integer ix = d_ixMap.get( value );

                // update status, skipping quantities that are not among the choices
                if( ix != null ) d_enableStatus[ ix ] = true;
            }
        }

        // collects values from model
        public Collection<IQuantity> saveValues() {
            // storage for enabled quantities
            List<IQuantity> quantities = new ArrayList<>( 5 );

            // collect chosen quantities
            for( int i=0; i<getRowCount(); ++i ) {
                // retrieve status from table
                boolean status = (Boolean)getValueAt( i, 0 );

                // insert quantity into list if chosen
                if( status ) quantities.add( d_availMsr[i] );
            }

            // return values
            return quantities;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return d_availMsr.length;
        }

        @Override
        public String getColumnName( int col ) {
            // compute value
            switch( col ) {
            case 0:
                return Intl.intl("Output");

            case 1:
                return Intl.intl("Quantity");

            default:
                return null;
            }
        }

        @Override
        public Class getColumnClass( int col ) {
            // return a class depending on column
            return col == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable( int row, int col ) {
            // only first column is editable
            return col==0;
        }

        @Override
        public Object getValueAt( int row, int col ) {
            // compute value
            switch( col ) {
            case 0:
                return d_enableStatus[ row ];

            case 1:
                return d_availMsr[ row ].getDescription();

            default:
                return null;
            }
        }

        @Override
        public void setValueAt( Object value, int row, int col ) {
            // only process if first column is set
            if( col != 0 || value==null ) return;

            // retrieve old value
            boolean oldVal = d_enableStatus[ row ];
            // A value that is not a Boolean causes a ClassCastException. The event fires only when
            // the value changes, so setting the same value does not trigger the listeners.
            boolean newVal = (Boolean)value;

            // post new value and update status if values differ
            if( oldVal != newVal ) {
                // update value
                d_enableStatus[ row ] = newVal;

                // update status
                fireTableCellUpdated( row, col );
            }
        }

    }

}
