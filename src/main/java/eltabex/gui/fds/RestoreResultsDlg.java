/*
 * Lets the user pick one archived FDS results set from a table, a destination directory to extract
 * it into, and whether to keep the archive afterwards. Callers fill the table with load, may set a
 * default destination, and then call doModal. validateData blocks closing until a destination and
 * a row are chosen and, for a non-empty destination, the user agrees to delete its files. Each
 * table cell wraps the archive record in a RecordVal that decides how the cell displays and sorts.
 */
package eltabex.gui.fds;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;
import eltabex.io.IOUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiTFWithButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.TypedProp;

/**
 * Dialog for choosing old FDS results to restore.
 *
 */
public class RestoreResultsDlg extends guiDialog
{
//==============================================================================
public static final TypedProp<Boolean> PREF_RETAIN =
	new TypedProp("RestoreResultsDlg.retainArchive", true);
  
    /**
     * Its state is loaded from and saved to PREF_RETAIN around each modal run.
     */
    private final guiCheckBox d_retainArchiveCB;
	private final guiTable d_recordTbl;
    
    /**
     * Text field plus browse button; the button opens d_dstDirChooser, which accepts directories
     * only and has no all-files filter.
     */
    private final guiTFWithButton d_dstChooser;
	private final guiFileChooser  d_dstDirChooser;
//==============================================================================
public RestoreResultsDlg( Window parent )
{
    super( parent, Intl.intl("Restore Archived Results"), 9 );

    // Build table with single selection for one of available archives
	
	d_recordTbl = guiTableUtil.fixedColumnTable( new String[]
		{ Intl.intl( "FDS Results" ), Intl.intl( "Date Created" ) },
		new Class[] { RecordVal.class, RecordVal.class }, 0, 0,
		6 );
	
    // Rows are selected whole and only one at a time, so getSelectedRow identifies a single
    // archive; both columns are read-only.
    d_recordTbl.setRowSelectionAllowed( true );
    d_recordTbl.setColumnSelectionAllowed( false );
    d_recordTbl.setColumnEditable( 0, false );
    d_recordTbl.setColumnEditable( 1, false );
    d_recordTbl.setPreferredScrollableViewportSize( new Dimension( 300, 200 ) );
    d_recordTbl.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    // Sorting is on column 1, the creation date, which RecordVal compares numerically rather than
    // by its formatted text.
    d_recordTbl.setSortColumn( 1 );
    d_recordTbl.setSortOrder( 2 );
    
    JScrollPane pane = new JScrollPane( d_recordTbl );
    
    d_retainArchiveCB = new guiCheckBox(
            Intl.intl("Retain selected archive."), true );
    
    // Choose destination -- only choose directories!!!
    
    d_dstChooser = new guiTFWithButton();
    
    d_dstDirChooser = new guiFileChooser();
    d_dstDirChooser.setAcceptAllFileFilterUsed( false );
    d_dstDirChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    
    guiTFWithButton.BrowseFileCmd dchooser = new guiTFWithButton.BrowseFileCmd( 
            d_dstChooser.getTextField(), d_dstDirChooser );
    
    d_dstChooser.setButtonCommand( dchooser );

    // Stuff pane into viewing region.
        
    GridBagHelper helper = new GridBagHelper( getDialogPane() );

    helper.addRow( new Object[]
	{
		Intl.intl( "Destination directory:" ),
		d_dstChooser,
		1.0,
		0
	});
    
    helper.addRow( new Object[] { d_retainArchiveCB, 0 } );
    
    helper.addFilledRow( new TitleSeparator(
            Intl.intl("Available Archives (choose one)") ) );
    
    // The scroll pane gets weight 1.0 in both directions, so the table absorbs extra space when
    // the resizable dialog grows.
    helper.addIdentRow( new Object[]
    {
        pane, new double[] { 1.0, 1.0 }, new int[] { 0, 0 }
    });
	
	helper.finalizeRows();   
    
    setResizable( true );
}
//------------------------------------------------------------------------------
@Override
public int doModal()
{
	loadPrefs();
	
	int status = super.doModal();
    
    // Only status 1 saves the checkbox back to preferences.
    if( status == 1 )
		savePrefs();
	
	return status;
}
//------------------------------------------------------------------------------
private void loadPrefs()
{
	d_retainArchiveCB.setSelected( PyroPrefs.getBoolean( PREF_RETAIN ) );
}
//------------------------------------------------------------------------------
private void savePrefs()
{
	PyroPrefs.set( PREF_RETAIN, d_retainArchiveCB.isSelected(), true );
}
//------------------------------------------------------------------------------
@Override
public boolean validateData(boolean showMessage, boolean setFocus)
{
    // Ensure a selected  "destination directory" to hold extracted files.
    
    if(!super.validateData(showMessage, setFocus))
        return false;
    
    // Checks run in order: base validation, a non-blank destination, a selected row, then the
    // delete confirmation, stopping at the first failure.
    if( d_dstChooser.getTextField().getText().trim().isEmpty() )
    {
        String msg = Intl.intl( "You must specify a destination directory " +
			"for the restored results." );
		
		return invalidateFld( showMessage, setFocus, 
			d_dstChooser.getTextField(), msg );
    }
    
    // Ensure archive selection
    
    if (d_recordTbl.getSelectedRow() == -1)
    {
        // This check fails even when no message is shown, and it moves no focus because the table
        // has no field to highlight.
        if( showMessage )
            showInvalidEntryMessage(this, Intl.intl(
                    "Select an archive from the table to restore."));
        
        return false;
    }   
    
    // Confirm the deletion of directory contents if the directory is not empty.
    
    File dstDir = getDestinationDir();
    
    // A destination that does not exist yet, or that is a file, skips the confirmation.
    if (dstDir.isDirectory())
    {
        List<File> files = IOUtil.listFiles( dstDir );
        
        // With showMessage false the confirmation is skipped, so a non-empty directory passes.
        if( files.size() > 0 && showMessage )
        {
            String msg = Intl.intl(
                    "All existing files in the destination directory " +
                    "will be deleted.\n" +
                    "Would you like to continue?" );

            String title = Intl.intl("Delete Existing Files?");
            
            int status = JOptionPane.showConfirmDialog(
                    this, msg, title, JOptionPane.YES_NO_OPTION );
            
            // Answering No or closing the prompt keeps the dialog open.
            if( status != JOptionPane.YES_OPTION )
                return false;
        }
    }
        
    return true;
}
//------------------------------------------------------------------------------
/**
 * Sets the default destination.
 *
 */
public void setDefaultDestination( File dstDir )
{
    d_dstChooser.getTextField().setText( dstDir.getAbsolutePath() );
}
//------------------------------------------------------------------------------
/**
 * Returns the file referring to the destination (output) directory.
 *
 */
public File getDestinationDir()
{
    // Trimmed like the validation check, so stray spaces around the path are dropped.
    return new File( d_dstChooser.getTextField().getText().trim() );
}
//------------------------------------------------------------------------------
/**
 * Loads the available archives into the record table.
 *
 */
  public void load( List<ResultsArchive.Record> records )
{
    guiDefaultTableModel model = (guiDefaultTableModel)d_recordTbl.getModel();
	
	// The row count is set to match the list first. Each row then gets two RecordVal wrappers of
	// the same record, one per column.
	model.setRowCount( records.size() );
	
	for( int i = 0; i < records.size(); ++i )
	{
		ResultsArchive.Record rec = records.get( i );
		
		model.setValueAt( new RecordVal(
			rec, RecordVal.Type.NAME ), i, 0 );
		
		model.setValueAt( new RecordVal(
			rec, RecordVal.Type.DATE ), i, 1 );
	}
	
	d_recordTbl.autoSizeColumns( true );
	
	// The first row is preselected when there are records, so the dialog can be accepted without a
	// click. An empty list leaves no selection, and validateData refuses it.
	if( records.size() > 0 )
	{
		d_recordTbl.setRowSelectionInterval( 0, 0 );
		d_recordTbl.setColumnSelectionInterval( 0, 1 );
	}
}
//------------------------------------------------------------------------------
/**
 * Indicates that selected archive should be retained.
 *
 */
public boolean getRetainArchive()
{
    return d_retainArchiveCB.isSelected();
}
//------------------------------------------------------------------------------
/**
 * Returns the chosen archive.
 *
 */
public ResultsArchive.Record getSelectedRecord()
{
	// Expects a selected row, which validateData requires before it returns true; column 0 holds
	// the NAME wrapper, whose record is returned.
	return ((RecordVal)d_recordTbl.getValueAt( d_recordTbl.getSelectedRow(), 0 )).record;
}
//==============================================================================
private static class RecordVal
	implements Comparable<RecordVal>
{
	/**
	 * Picks which record field the wrapper shows and compares by.
	 */
	public enum Type
	{
		DATE,
		NAME
	};
	
	public final Type field;
	
	public final ResultsArchive.Record record;
	
	public RecordVal( ResultsArchive.Record rec, Type field )
	{
		this.field = field;
		this.record = rec;
	}
		
	@Override
	public int compareTo( RecordVal other )
	{
		// Compares by this wrapper's field only, assuming both sides come from the same column.
		switch( this.field )
		{
			case NAME: return record.name.compareToIgnoreCase( 
				other.record.name );
				
			// Long.signum turns the millisecond difference into -1, 0 or 1; for example, 1000
			// versus 3000 gives signum(-2000) = -1.
			case DATE: return Long.signum(
				this.record.dateCreated - other.record.dateCreated );
				
			default: return 0;
		}
	}
	
	@Override
	public String toString()
	{
		switch( this.field )
		{
			case NAME: return this.record.name;
			
			case DATE:
			{
				Date date = new Date( record.dateCreated );
				
				// Formats the timestamp with short date and time styles in the default locale.
				return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT ).format( date );
			}
			
			default: return super.toString();
		}	
	}
}
//==============================================================================
}
