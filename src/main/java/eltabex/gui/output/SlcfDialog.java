/*
 * Edits the model's planar slices as table rows. loadData copies each PlanarSlice from the
 * mediator's slice list into a row of plane letter, location, gas quantity and vector flag, and
 * getSlices turns every row back into a new PlanarSlice. validateData rejects rows that repeat the
 * same plane, location and quantity. doModal stores the window size and, when the dialog returns
 * 1, saveData replaces the whole slice list through one task. setInitialSel treats a slice's
 * position in getAllSlices as its row index, the same order that loadData uses to write rows.
 */
package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class SlcfDialog extends guiDialog {

    private PyroMod d_pyroMod = null;
    private guiTableEditor d_editor;
    private guiTable table;
    private Unit d_lengthUnit;
    /**
     * The "Use Vector?" column holds these translated strings, and getSlices compares each cell
     * against OPT_YES, so any other value counts as no vector.
     */
    private static final String OPT_YES = Intl.intl("YES"),
                                OPT_NO = Intl.intl("NO");

    public SlcfDialog( JFrame parent ) {
        super( parent, Intl.intl("Animated Planar Slices"), 9 );

        d_pyroMod = ((EltaBex)Application.getApp()).getMediator();
        d_lengthUnit = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
        guiPanel pnlCenter = getDialogPane();
        pnlCenter.setLayout( new GridBagLayout() );
        // Columns are addressed by index 0 to 3 in loadData, getSlices and noTwoPointsSame, so
        // changing this order means changing all three.
        String[] colNames = new String[] { Intl.intl("XYZ Plane"), Intl.intl("Plane Value"), Intl.intl("Gas Phase Quantity"), Intl.intl("Use Vector?") };
        d_editor = new guiTableEditor( guiTableUtil.fixedColumnTable( colNames, new Class[]{String.class,
                                                                                      UnitDouble.class,
                                                                                      IQuantity.class,
                                                                                      String.class} ), 30 );
        table = d_editor.getTable();
        table.setNullValuesAllowed( false );
        table.setColumnOptions( 0, new String[] { "X", "Y", "Z" } );
        table.getColumnModel().getColumn( 1 ).setCellEditor( new guiTable.UnitDoubleEditor( d_lengthUnit ) );
        table.getColumnModel().getColumn( 1 ).setCellRenderer( new guiTable.UnitDoubleRenderer() );

        // create gas quantity editor
        QuantityComboBox cb = new QuantityComboBox( 128, QuantityType.GAS );
        ComboBoxTableCell cell = new ComboBoxTableCell( cb );
        // Built with the same 128 and GAS arguments as the combo box above, so the column 2
        // clipboard and its editor use matching settings.
        QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter( 128, QuantityType.GAS );
        table.setClipboard( 2, new QuantityClipboard( filter ) );

        // hook up renderer and editor
        table.getColumnModel().getColumn( 2 ).setCellRenderer( cell );
        table.getColumnModel().getColumn( 2 ).setCellEditor( cell );

        table.setColumnOptions( 3, new String[] { OPT_YES, OPT_NO } );

        loadData();
        table.autoSizeColumns( 200 );
        GridBagUtil.add( pnlCenter, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST );
        int height = table.getRowHeight();
        table.setRowHeight(height + 1);
        setResizable( true );
        setMinimumSizeEnabled( true );
        loadPreferredSize( PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString() );
    }

    @Override
    public boolean validateData( boolean first_failure, boolean bad_values ) {
    // The parent's checks run first, and the duplicate check only runs once they pass.
    if (!super.validateData( first_failure, bad_values ))
        return false;
    // For example, two rows of "Z", the same location and the same quantity give equal hashes, so
    // noTwoPointsSame returns false and the dialog stays open.
    if (!noTwoPointsSame())
    {
        showMessageBox( Intl.intl("Error: Duplicate values of the same quantity are not permitted.") );
        requestFocusHack();
            return false;
    }
    return true;
    }

    private Collection<PlanarSlice> getAllSlices() {
        return d_pyroMod.getSlcfList().flatten( PlanarSlice.class );
    }

    /**
     * Selecting columns 0 to 3 makes each chosen row highlight across the whole table. A slice
     * that is not found in getAllSlices (index below zero) is skipped.
     */
    public void setInitialSel( Collection<? extends Slice> selection ) {
        table.clearSelection();
        table.setColumnSelectionInterval( 0, 3 );
        for( Slice slice : selection ) {
            int ix = Util.indexOf( getAllSlices(), slice );
            if (ix < 0)
                continue;
            table.addRowSelectionInterval( ix, ix );
        }
    }

    public void loadData() {
        Collection<PlanarSlice> slices = getAllSlices();
        // Rows are written only for existing slices. With an empty list the table model is left as
        // it is.
        if( slices.size() > 0 ) {
            String sDirection;
            guiDefaultTableModel tableModel = (guiDefaultTableModel)table.getModel();
            int ixRow = 0;
            for( PlanarSlice s : slices ) {
                String str = (s.includeFlowVector()) ? OPT_YES : OPT_NO;
                // Plane index 0, 1 and 2 maps to "X", "Y" and "Z". Any other index writes an empty
                // direction.
                switch( s.getPlane() ) {
                case 0:
                    sDirection = "X";
                    break;
                case 1:
                    sDirection = "Y";
                    break;
                case 2:
                    sDirection = "Z";
                    break;
                default:
                    sDirection = "";
                    break;
                }
                tableModel.setValueAt( sDirection, ixRow, 0 );
                tableModel.setValueAt( s.getLocation(), ixRow, 1 );
                tableModel.setValueAt( s.getQuantity(), ixRow, 2 );
                // ixRow is advanced only after the last column is set, so all four cells of a
                // slice land on the same row.
                tableModel.setValueAt( str, ixRow++, 3 );
            }
        }
    }

    /**
     * Every row becomes a fresh PlanarSlice, and the whole list is replaced in one task run by the
     * task manager under the name "Save Slices".
     */
    public void saveData() {
        // retrieve slices from table
        List<PlanarSlice> slices = Arrays.asList( getSlices() );

        // replace slices
        Task t = guiOutputUtil.taskReplaceObjs( d_pyroMod.getSlcfList(), slices );
        d_pyroMod.getTaskManager().exec( t, Intl.intl("Save Slices") );
    }

    private PlanarSlice[] getSlices() {
        TableModel tableModel = d_editor.getTable().getModel();
        String sDirection;
        int size = tableModel.getRowCount();
        PlanarSlice[] arr = new PlanarSlice[size];
        for( int i = 0; i < size; i++ ) {
            boolean bVector = tableModel.getValueAt( i, 3 ).equals( OPT_YES );
            sDirection = (String)tableModel.getValueAt( i, 0 );

            // convert direction to plane index
            int plane;
            // Only "X" and "Y" are tested, so every other direction string becomes plane 2. Column
            // 0 offers "X", "Y" and "Z" as its options.
            if( sDirection.equals( "X" ) ) plane = 0;
            else if( sDirection.equals( "Y" ) ) plane = 1;
            else plane = 2;

            // init slice
            arr[i] = new PlanarSlice( plane, (UnitDouble)tableModel.getValueAt( i, 1 ),
                                      (IQuantity)tableModel.getValueAt( i, 2 ), bVector );
        }
        return arr;
    }

    /**
     * The hash key holds plane, location and quantity but not the vector flag, so two rows that
     * differ only in "Use Vector?" still count as duplicates. HashSet.add returns false when an
     * equal key is already present, and the loop stops at the first such row.
     */
    private boolean noTwoPointsSame() {
        Set<PlanarSlice.PlanarSliceHash> hashSet = new HashSet<>();
        TableModel tableModel = d_editor.getTable().getModel();
        String sDirection;
        for( int i = 0; i < tableModel.getRowCount(); i++ ) {
            // convert direction to plane index
            sDirection = (String)tableModel.getValueAt( i, 0 );
            int plane;
            if( sDirection.equals( "X" ) ) plane = 0;
            else if( sDirection.equals( "Y" ) ) plane = 1;
            else plane = 2;

            // init slice
            PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash( plane, (UnitDouble)tableModel.getValueAt( i, 1 ),
                                                        (IQuantity)tableModel.getValueAt( i, 2 ) );

            // attempt to insert in hashed slice set
            if( !hashSet.add( hash ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int doModal() {
    // The size is saved whatever the result. Edits are written back only when the result is 1; any
    // other result leaves the slice list untouched.
    int rc = super.doModal();
        savePreferredSize( PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString() );
    if (rc == 1)
        saveData();
    return rc;
    }

}
