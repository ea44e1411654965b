/*
 * Collects an archive name and two options for archiving FDS results, and remembers the option
 * choices in preferences between uses. doModal loads the checkboxes from preferences before
 * showing the dialog and stores them back only when it returns 1. Callers then read the name, the
 * archive method (compressed or directory) and the compression options from the accessors.
 */
package eltabex.gui.fds;

import java.awt.Window;
import java.util.zip.Deflater;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TypedProp;

/**
 * Dialog for naming FDS results while sending to archive.
 *
 */
public class ArchiveResultsDlg extends guiDialog
{
//==============================================================================
public static final TypedProp<Boolean> PREF_RETAIN =
	new TypedProp("ArchiveResultsDlg.retainResults", true);
	
/**
 * Stored as 2 when compression is chosen and 0 otherwise; loadPrefs treats any nonzero value as
 * compressed.
 */
public static final TypedProp<Integer> PREF_METHOD =
	new TypedProp("ArchiveResultsDlg.method", 0);

/**
 * Read only by getOptions, as a value from 1 to 10.
 */
public static final TypedProp<Integer> PREF_COMPRESSION =
	new TypedProp("ArchiveResultsDlg.compression", 10);

/** Name of archive. */
private final guiTextField  d_nameFld;

/** Controls state of preference. */
private final guiCheckBox   d_retainOldCB;

/** Controls method of archive. */
private final guiCheckBox   d_compressCB;
//==============================================================================
/**
 * ctor
 */
public ArchiveResultsDlg( Window parent )
{
    super( parent, Intl.intl("Archive FDS Results"), 9 );

    d_nameFld = new guiTextField();
    d_nameFld.setColumns(30);
    
    d_retainOldCB = new guiCheckBox(
            Intl.intl("Retain current results"), true);
        
	d_compressCB = new guiCheckBox(
		Intl.intl("Compress to a ZIP file"), true );

    GridBagHelper helper = new GridBagHelper(getDialogPane());

    helper.addRow( new Object[] {
            Intl.intl("Archive name:"), d_nameFld, 1.0, 0
    });
    
    helper.addRow( new Object[] {
            d_retainOldCB, 0
    });
    
    helper.addRow( new Object[] {
            d_compressCB, 0
    });
    
    helper.finalizeRows();
}
//------------------------------------------------------------------------------
@Override
public int doModal()
{
	// Preferences override the checkboxes' constructor defaults each time the dialog opens.
	loadPrefs();
	
	int status = super.doModal();
    
    // Any other status leaves stored preferences unchanged, so cancelling discards the checkbox
    // edits.
    if( status == 1 )
		savePrefs();
	
	return status;
}
//------------------------------------------------------------------------------
private void loadPrefs()
{
	d_retainOldCB.setSelected( PyroPrefs.getBoolean( PREF_RETAIN ) );
	int method = PyroPrefs.getInt( PREF_METHOD );
	
	d_compressCB.setSelected( method != 0 );
}
//------------------------------------------------------------------------------
private void savePrefs()
{
	PyroPrefs.set( PREF_RETAIN, d_retainOldCB.isSelected(), false );
	PyroPrefs.set( PREF_METHOD, d_compressCB.isSelected()
		? 2
		: 0, true );
}
//------------------------------------------------------------------------------
@Override
public boolean validateData(boolean showMessage, boolean setFocus)
{
    if (!super.validateData(showMessage, setFocus))
        return false;

    // The text is trimmed first, so a name made only of spaces is rejected; getName still returns
    // the untrimmed text.
    if( d_nameFld.getText().trim().isEmpty() )
        return invalidateFld( showMessage, setFocus, d_nameFld, 
			Intl.intl( "You must specify an archive name." ) );

    return true;
}
//------------------------------------------------------------------------------
/**
 * Sets the archive name that this dialog chooses--
 *
 */
@Override
public void setName( String name )
{
    // Overrides Component.setName, so the component name accessors read and write the archive name
    // field instead.
    d_nameFld.setText( name );
}
//------------------------------------------------------------------------------
/**
 * Gets the archive name that this dialog chooses--
 *
 */
@Override
public String getName()
{
    return d_nameFld.getText();
}
//------------------------------------------------------------------------------
  public ResultsArchive.IMethod getMethod()
{
	return d_compressCB.isSelected() ?
	  ResultsArchive.COMPRESSED :
	  ResultsArchive.DIRECTORY;
}
//------------------------------------------------------------------------------
@SuppressWarnings("boxing")
public Object getOptions()
{
	// Values from 1..10 map to 0..9 for the options
	int level = PyroPrefs.getInt( PREF_COMPRESSION )-1;
	
	// The default preference of 10 gives level 9. A stored 0 gives -1 and 11 gives 10; both fall
	// outside 0..9, so they fall back to Deflater.BEST_COMPRESSION.
	if( level < 0 || level > 9 )
		level = Deflater.BEST_COMPRESSION;
	
	// No options object is returned when writing to a plain directory.
	return d_compressCB.isSelected() ?
	  new ResultsArchive.CompressedOptions( level ) :
	  null;
}
//------------------------------------------------------------------------------
public boolean getRetainCurrentResults()
{
    return d_retainOldCB.isSelected();
}
//==============================================================================
}
