/*
 * Swing action that writes a Smokeview INI file of viewpoints for the current model. It takes a
 * default path from the selected FDS run action and the saved model file, then asks the user where
 * to save. It then builds a bounding box for the scene, first from the mesh bounds in the SMV file
 * next to the chosen INI file and otherwise from the model's grids. That box goes to INIWriter
 * along with the objects collected by the FDS6 renderer, a GE1 existence flag and a preference.
 * Any failure is shown in an error dialog, and the wait cursor is restored in the finally block.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.Action;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.INIWriter;
import eltabex.io.fds.SMVReader;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;
import thunderheadeng.io.FilenameManager;

public class ExportSmokeINIFileAction extends guiAction
{

	public ExportSmokeINIFileAction( )
	{
		super( Intl.intl( "Smokeview Viewpoints..." ) );
		this.putValue( SHORT_DESCRIPTION, Intl.intl( "Writes the Smokeview INI file, containing viewpoints" ) );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		EltaBex app = EltaBex.getApp();
		PyroMod engine = EltaBex.getApp().getMediator();

		File lastFile = null;
		// ge1Exists stays false unless the run-action branch below finds a GE1 file next to the
		// FDS input.
		boolean ge1Exists = false;

		// check current FDS run product info
		Action runAct = app.getFDSRunDropdown().getSelectedAction();
		// Only an FDS run action can name the FDS input file, and it needs a saved model filename
		// to resolve it; otherwise the default path comes from suggestFile.
		if( runAct instanceof Actions.IRunFDSAction && app.getFilename() != null )
		{
			File f = ((Actions.IRunFDSAction)runAct).getFDSFile( new File( app.getFilename() ), engine );
			FDSRenderer.Filenames fn = new FDSRenderer.Filenames( f );
			lastFile = new File( fn.dir, fn.ini );
			ge1Exists = new File( fn.dir, fn.ge1 ).exists();
		}

		if( lastFile == null )
			lastFile = app.suggestFile( "ini" );

		File file = EltaBex.getFilenames().getSaveFile( EltaBex.getApp().getMainFrame(), Intl.intl( "Choose a Location to Save the INI File" ), lastFile, new String[] { "ini",
				Intl.intl( "Smokeview INI Files" ) } );

		if( file == null )
			return;

		//we need an smv file to calculate the bounds in smokeview
		File smvFile = new File( FilenameManager.changeExtension( file.getAbsolutePath(), "smv" ) );

		app.beginWaitCursor();

		try
		{

			Collection objects = new FDS6Renderer( engine ).collectPyroObjects();

			//get smv bounds
			AABox smvBounds = null;
			// A missing or unreadable SMV file is not an error here: the catch prints the trace
			// and leaves smvBounds null so grid bounds are used instead.
			try( InputStream is = new BufferedInputStream( new FileInputStream( smvFile ) ) )
			{
				SMVReader.SMVInfo fileInfo = new SMVReader().read( is );
				// An SMV file with no meshes also falls through to the grid bounds, because
				// smvBounds is only created inside this check.
				if( !fileInfo.meshes.isEmpty() )
				{
					smvBounds = new AABox();
					for( SMVReader.MeshInfo m : fileInfo.meshes )
						smvBounds.add( m.bounds );

					System.out.printf( "Using mesh bounds in SMV file, %s%n%s%n", smvFile.getAbsolutePath(), smvBounds );
				}
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				smvBounds = null;
			}

			//if not have smv bounds, calculate from grids
			if( smvBounds == null )
			{
				smvBounds = new AABox();
				for( Grid g : Hierarchy.flatten( objects, Grid.class ) )
					smvBounds.add( g.getBounds() );

				// Only grid-derived bounds pass through ensureValidSize; bounds read from SMV
				// meshes are used as they are.
				smvBounds.ensureValidSize( 5, 5 );
			}

			//do the write
			try( OutputStream os = new BufferedOutputStream( new FileOutputStream( file ) ) )
			{
				// Both the GE1 existence flag and the SMVPREF_USEGE1 preference are passed, and
				// INIWriter decides how they combine.
				new INIWriter( smvBounds ).write( os, ge1Exists, PyroPrefs.getBoolean( PyroPrefs.SMVPREF_USEGE1 ), objects );
			}

		}
		catch( Throwable t )
		{
			// Because this catches Throwable, errors from collecting objects, the grid fallback or
			// writing all end in this dialog; SMV read errors are already handled above and never
			// reach it.
			PyroGuiUtil.showError( EltaBex.getApp(), Intl.intl( "File Error" ), Intl.intl( "Could not write INI file" ), t );
		}
		finally
		{
			app.endWaitCursor();
		}

	}
}
