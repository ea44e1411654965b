/*
 * Shows a window that launches FDS, parallel or cluster FDS, or Smokeview as external processes,
 * streams their output into a text area, and estimates progress and remaining time from FDS output
 * lines. Each start method sets a mode, loads the Smokeview checkbox and shows the window. It then
 * calls a runner that builds a command line, starts the process with a shutdown hook, hands its
 * output and error streams to reader threads through monitorProcess, and blocks in waitFor. When
 * FDS exits with code 0 and the checkbox is on, Smokeview is run on CHID.smv next to the input
 * file. A static identity set records which monitors have FDS running, while d_fdsProcess and
 * d_process track the live FDS process and the process whose output is echoed. stopMonitoring must
 * follow every process exit to clear that state.
 */
package eltabex.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.UncUtil;

public class FDSRunMonitor extends guiFrame
{
	//Functions to keep track of whether FDS is running.
	private static final Set<FDSRunMonitor> d_fdsRunningMonitors = new IdentityHashSet<FDSRunMonitor>();
	
	/**
	 * Called with true just before an FDS process is started and with false after it exits or
	 * fails to start, so the set holds this monitor only while its process may be running.
	 */
	private static synchronized void setFDSRunning( FDSRunMonitor monitor, boolean isRunning ) {
		if ( isRunning ) {
			d_fdsRunningMonitors.add( monitor );
		} else {
			d_fdsRunningMonitors.remove( monitor );
		}
	}
	
	/**
	 * True while any monitor in the application has FDS running, regardless of which window
	 * started it.
	 */
	public static synchronized boolean isFDSRunning() {
		return !d_fdsRunningMonitors.isEmpty();
	}

	/**
	 * Unlike the no-argument form, this asks about one window only; close uses it so closing one
	 * monitor does not prompt about another monitor's run.
	 */
	protected static synchronized boolean isFDSRunning( FDSRunMonitor which ) {
		return d_fdsRunningMonitors.contains( which );
	}
		
	private JTextArea d_textArea = new JTextArea();
	private JScrollPane d_textScrollPane = new JScrollPane( d_textArea );
	private Rectangle d_viewport = new Rectangle();
	private JButton d_kill = new JButton( Intl.intl( "Kill" ));
	private JButton d_stop = new JButton( Intl.intl( "Stop" ));
	private guiCheckBox d_cbRunSV = new guiCheckBox( Intl.intl( "Run smokeview when finished" ));
	private JButton d_bRunSV = new JButton( Intl.intl( "Run Smokeview" ));
	private JButton d_bSaveLog = new JButton( Intl.intl( "Save Log" ));
	private String d_progressStr = Intl.intl("Progress") + ": ";
	private String d_timeRemStr = Intl.intl("Time Remaining") + ": ";
	private String d_ammtProgStr;
	private guiLabel d_progressLbl = new guiLabel(d_progressStr);
	private guiLabel d_timeRemLbl = new guiLabel(d_timeRemStr);
	private guiLabel d_timeElapsedLbl = new guiLabel(Intl.intl("Time Elapsed") + ": ");
	private guiLabel d_ammtRemLbl;
	private guiLabel d_ammtElapsedLbl;
	private guiLabel d_ammtProgLbl;
	/**
	 * Maps each started process to its two reader threads; synchronized because entries are added
	 * by the launching thread and removed after waitFor returns.
	 */
	private Map<Process, MonitoredProcess> d_monitoredProcesses = Collections.synchronizedMap( new HashMap<Process, MonitoredProcess>() );
	/**
	 * The FDS process of the current run, non-null only between start and exit; startFDS and
	 * startClusterFDS return early while it is set, and killFDS and gentleStop act on it.
	 */
	private Process d_fdsProcess = null;
	/**
	 * Set true by the Stop handler's FDS monitor or by a STOP line from FDS, after which the
	 * one-second timer no longer advances the elapsed-time label.
	 */
	private boolean d_monitoring = true;
	private boolean d_endTime = false;
	/**
	 * First process handed to monitorProcess that is still being monitored; only its streams are
	 * echoed into the text area, and stopMonitoring clears it when that process ends.
	 */
	private java.lang.Process d_process = null;
	private static final String nl = System.getProperty( "line.separator" );
	private PyroMod d_mediator;
	/**
	 * Simulation stop time scaled by 1000, the same scale parseLine applies to the simulation
	 * times it reads, so the two can be divided directly.
	 */
	private double d_endSimTime;
	private final String d_chid;
	private final File d_datafile;
	private String d_svFilename;
	
	/**
	 * Mode constants chosen by the start methods; runFDS picks its command line from the mode and
	 * runSmokeview uses it to decide whether to hide the window.
	 */
	public static final int SV_PREVIEW_MODE = 0;
	public static final int SV_RUN_MODE = 1;
	public static final int FDS_RUN_MODE = 2;
	public static final int FDS_MPI_RUN_MODE = 3;
	private int d_mode = FDS_RUN_MODE;

	/**
	 * Builds the window for one input file at path; the file name also fixes the CHID, and with it
	 * the Smokeview file and the stop file that later calls use.
	 */
	public FDSRunMonitor( String title, String path )
	{
		super( title );
		
		d_mediator = ((EltaBex)Application.getApp()).getMediator();
		
		// Application-modal dialogs elsewhere do not block this window, so the run can still be
		// watched and stopped while they are open.
		setModalExclusionType( Dialog.ModalExclusionType.APPLICATION_EXCLUDE );
		
		Document doc = d_textArea.getDocument();
		doc.addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e) { }
			public void removeUpdate(DocumentEvent e) { }
			// Insert events may come from reader threads, so the caret is moved later on the event
			// thread after the appended text is in the document.
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						int len = doc.getLength();
						try {
							// This is, get the previous 100 (or whatever's available) characters and look for a \n.  
							// If we don't see one, then just scroll to the bottom.
							int numChars = Math.min(100, len);
							String lastNumBytes = doc.getText(len - numChars, numChars);
							int lastIdx = lastNumBytes.lastIndexOf('\n');
							if (lastIdx == -1)
								lastIdx = 0;
							// With 250 characters and a newline at offset 80 of the last 100, the
							// caret goes to 250 - 20 + 1 = 231, just past that newline. Text
							// ending in a newline gives lastIdx 99 and a caret at the very end.
							d_textArea.setCaretPosition(len - (numChars - lastIdx) + 1);						
						} catch (Throwable t) {
							t.printStackTrace();
							// if anything else weird happened, just scroll to the bottom.
							d_textArea.setCaretPosition(doc.getLength());
						}
					} });
		    }
		});
		
		// Default of 1000 stands for a stop time of 1 when the simulation parameters give none.
		d_endSimTime = 1000.0;
		UnitDouble stopTime = d_mediator.getSimParams().getTime().getStopTime();
		if (stopTime != null) {
			// A stop time of 60 in the application's time unit becomes 60000 here, and the
			// progress label starts as "0.0s / 60.0s".
			d_endSimTime = stopTime.getValue( ((EltaBex) Application.getApp()).getUnitSystem().getTimeUnit() ) * 1000;
		}
		
		d_ammtProgStr = "0.0s / " + d_endSimTime / 1000 + "s";
		d_ammtRemLbl = new guiLabel("");
		d_ammtElapsedLbl = new guiLabel("0:00:00");
		d_ammtProgLbl = new guiLabel(d_ammtProgStr);
		
		setIconImage( PyroGuiUtil.loadEltaBexIcon( "run16.png" ).getImage() );
		
		Container contentPane = getContentPane();
		contentPane.setLayout( new GridBagLayout() );
		d_kill.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae )
		{ killFDS(); }} );
		
		d_stop.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae )
		{ gentleStop(); }} );
		
		// Kill and Stop stay disabled until a runner has started an FDS process and are disabled
		// again once waitFor returns.
		d_kill.setEnabled(false);
		d_stop.setEnabled(false);
		
		d_textArea.setEditable( false );
		d_textScrollPane.setAutoscrolls(true);
		// Each toggle is written straight to preferences, so the choice carries over to later runs
		// except in preview mode, where loadValues forces it on.
		d_cbRunSV.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) {
				PyroPrefs.set( PyroPrefs.PREF_RUNSV, d_cbRunSV.isSelected(), true );
			}});
		
		d_datafile = new File( path );
		// CHID taken from the input file path; the .smv and .stop file names are built from it in
		// the directory of the input file.
		d_chid = FDS6Renderer.getProperCHID(path);
		d_svFilename = new File(d_datafile.getParent(), d_chid + ".smv").getPath();

		// Starts Smokeview on a separate thread so the click does not wait for Smokeview to exit;
		// the mode stays as it is, so the window is not hidden afterwards.
		d_bRunSV.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
			// Run Smokeview on the results in a separate thread without changing the mode.
			new Thread() {
				public void run() {
					runSmokeview( d_svFilename );
				}
			}.start();
		}});
		d_bSaveLog.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
				saveLog();
			}});

		
		setSize( 500, 500 );
		setResizable( true );
		int row = 0;

		// Rows from top to bottom: header, output area that takes all extra space, progress,
		// elapsed and remaining labels with their values in column 1, the checkbox, then the
		// button row.
		GridBagUtil.add(contentPane, new FlashyHeader(), 0, row++, 6, 1, 12,12,0,12, 0, 1.0, 0.0);
		GridBagUtil.add( contentPane, d_textScrollPane, 0, row++, 6, 1, 12, 12, 0, 12,
			GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER );
		GridBagUtil.add( contentPane, d_progressLbl, 0, row, 
			1, 1, 12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add(contentPane, d_ammtProgLbl, 1, row++, 
			1, 1, 12, 6, 0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(contentPane, d_timeElapsedLbl, 0, row, 
			1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(contentPane, d_ammtElapsedLbl, 1, row++, 
			1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(contentPane, d_timeRemLbl, 0, row, 
			1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(contentPane, d_ammtRemLbl, 1, row++, 
			1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add( contentPane, d_cbRunSV, 0, row++, 6, 1, 12, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.CENTER );
		
		guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER,6,0));
		buttonPanel.add(d_kill); buttonPanel.add(d_stop); buttonPanel.add(d_bRunSV); buttonPanel.add(d_bSaveLog);
		GridBagUtil.add( contentPane, buttonPanel, 0, row++, 6, 1, 12, 0, 12, 0, 0, 0.0, 0.0, GridBagConstraints.CENTER );
	}
	
	/**
	 * In either Smokeview mode the Run Smokeview button is disabled, since Smokeview is already
	 * started by the window itself.
	 */
	private void setMode(int mode) {
		d_mode = mode;
		if (d_mode == SV_PREVIEW_MODE || d_mode == SV_RUN_MODE) {
			d_bRunSV.setEnabled(false);
		}
	}
	
	/**
	 * Runs Smokeview on CHID.smv and blocks the caller until Smokeview exits; on exit code 0 the
	 * window is hidden because of SV_RUN_MODE.
	 */
	public void startSmokeview( )
	{
		setMode(SV_RUN_MODE);
		loadValues();
		setVisible(true);
		setLocationRelativeTo(getParentFrame());
		runSmokeview( d_svFilename );
	}
	
	/**
	 * Runs FDS in preview mode with one process; loadValues forces the checkbox on, so a
	 * successful run is followed by Smokeview and the window then hides.
	 */
	public void previewSmokeview( SimParams.OpenMp smp ) {

		setMode(SV_PREVIEW_MODE);
		loadValues();
		setVisible(true);
		setLocationRelativeTo(getParentFrame());
		startFDSExecution( d_datafile.getAbsolutePath(), 1, smp );
	}

	/**
	 * Starts a single FDS run and blocks the calling thread until it and any following Smokeview
	 * have finished; a second call while FDS runs does nothing.
	 */
	public void startFDS( SimParams.OpenMp smp )
	{
		if (d_fdsProcess != null)  // already running, no need to restart.
			return;
		
		setMode(FDS_RUN_MODE);
		loadValues();
		setVisible( true );
		setLocationRelativeTo(getParentFrame());
		startFDSExecution( d_datafile.getAbsolutePath(), 1, smp );
	}
	
	private Component getParentFrame() {
		// Null when no application is running, in which case setLocationRelativeTo centers the
		// window on the screen.
		return ((Application.getApp() == null) ? null : Application.getApp().getMainFrame());
	}

	/**
	 * Starts MPI FDS with numGrids processes; the input path is first converted to UNC form, and
	 * the local path is used if that conversion throws.
	 */
	public void startFDSmpi( int numGrids, SimParams.OpenMp smp )
	{
		setMode(FDS_MPI_RUN_MODE);
		setIconImage( PyroGuiUtil.loadEltaBexIcon( "runparallel16.png" ).getImage() );

		loadValues();
		setVisible( true );

		setLocationRelativeTo(getParentFrame());
		System.out.println( "Starting fds_mpi for " + numGrids + " grids." );
		String fdsPath = d_datafile.getAbsolutePath();
		try {
			// Convert the input file path to UNC format for FDS.
			String newPath = fdsPath;

			// A colon at index 1 marks a drive-letter path such as c:\runs\a.fds, which becomes
			// C:\runs\a.fds before the UNC conversion.
			if ( newPath.indexOf( ':' ) == 1 ) {
				String driveLetter = newPath.substring( 0, 2 ).toUpperCase();
				newPath = driveLetter.toUpperCase() + newPath.substring( 2 );
			}
			fdsPath = UncUtil.convertToUnc( newPath );
		} catch ( Throwable e ) {
			e.printStackTrace();
			System.err.println(
				Intl.intl( "Unable to convert FDS input file name to UNC format." ) );
		}
		startFDSExecution( fdsPath, numGrids, smp );
	}

	/**
	 * Starts FDS across the hosts in hostGrids, each entry giving a host name and its process
	 * count; the current mode is kept, and a second call while FDS runs does nothing.
	 */
	public void startClusterFDS( Map<String, Integer> hostGrids, int numGrids, File fdsMPI, SimParams.OpenMp smp )
	{
		if (d_fdsProcess != null)  // already running, no need to restart.
			return;
		
		setIconImage( PyroGuiUtil.loadEltaBexIcon( "runcluster.png" ).getImage() );

		loadValues();
		setVisible( true );
		setLocationRelativeTo(getParentFrame());
		System.out.println( "Starting " + fdsMPI + " for " + numGrids + " grids." );

		startClusterFDSExecution( hostGrids, d_datafile.getAbsolutePath(), fdsMPI, smp );
	}
	
	/**
	 * Writes the whole text area to a file the user picks; cancelling the file chooser returns
	 * without writing, and any write failure only shows an error dialog.
	 */
	public void saveLog() {
		File file = EltaBex.getFilenames().getSaveFile( this, new String[] { "log", Intl.intl( "Log Files" )});
		
		if( file == null ) {
			return;
		}
		
		try {
			PrintWriter writer = new PrintWriter( new FileOutputStream( file ));
			writer.print(d_textArea.getText());
			writer.close();
		 } catch( Exception e ) {
			JOptionPane.showMessageDialog( this,
				Intl.intl( "An unknown error occurred trying to write the file." ),
				Intl.intl( "Error Writing File" ),
				JOptionPane.ERROR_MESSAGE );
		 }
	}
	
	/**
	 * Returning false keeps the window open; when the user confirms, FDS is killed first, and
	 * killFDS waits for the process to end before the window closes.
	 */
	@Override
	public boolean close() {
		if (isFDSRunning( this )) {
			if (JOptionPane.showConfirmDialog( this, Intl.intl("Close and terminate FDS simulation?"), Intl.intl("Simulation in Progress"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return false;
			}
			killFDS();
		}
		return super.close();
	}
	
	/**
	 * In preview mode the checkbox is forced on without touching the stored preference; otherwise
	 * it mirrors the stored preference.
	 */
	public void loadValues()
	{
		if (d_mode == SV_PREVIEW_MODE) {
			d_cbRunSV.setSelected(true);
			return;
		}

		boolean b_runSV = PyroPrefs.getBoolean( PyroPrefs.PREF_RUNSV );
		
		d_cbRunSV.setSelected(b_runSV);
	}

	/**
	 * Shared path for the local and MPI starts: clear the stop file, run FDS to completion, then
	 * run Smokeview only on exit code 0 with the checkbox on.
	 */
	private void startFDSExecution( String datafile, int numGrids, SimParams.OpenMp smp )
	{
		// First, make sure there's no stale stopfile lying around.
		File stopFile = getStopFile();
		// A stop file left over from an earlier gentleStop would make the new run stop early, so
		// it is removed before launch.
		if (stopFile.exists()) {
			stopFile.delete();
		}
		// Blocks until FDS exits; -1 means it was never started or an error dialog was already
		// shown.
		int errorCode = runFDS( datafile, numGrids, smp );
		System.out.println( "FDS Exit Code: " + errorCode );

		if (errorCode == 0 && d_cbRunSV.isSelected())
			runSmokeview( d_svFilename );
	}

	/**
	 * Same sequence as startFDSExecution, but through the cluster command line built by
	 * runClusterFDS.
	 */
	private void startClusterFDSExecution( Map<String, Integer> hostGrids, String datafile, File fdsMPI, SimParams.OpenMp smp )
	{
		// First, make sure there's no stale stopfile lying around.
		File stopFile = getStopFile();
		if (stopFile.exists()) {
			stopFile.delete();
		}
		
		int errorCode = runClusterFDS( hostGrids, datafile, fdsMPI, smp );
		System.out.println( "FDS Exit Code: " + errorCode );

		if (errorCode == 0 && d_cbRunSV.isSelected())
			runSmokeview( d_svFilename );
	}

	/**
	 * Checks that the configured programs exist, builds the launcher command and environment for
	 * the current mode, then starts and waits for the process. Returns the exit code or -1,
	 * showing a dialog for every -1 except the failed MPI check, which returns without one.
	 */
	private int runFDS( String datafile, int numGrids, SimParams.OpenMp smp )
	{
		String fdsFileLoc = PyroPrefs.getFDSLocation();
		String runLoc = PyroPrefs.getRunFDSLocation();
		String mpiExecLoc = PyroPrefs.getMPIExecLocation();
		String fdsFile = null;

		switch (d_mode) {
		case SV_PREVIEW_MODE:
		case FDS_RUN_MODE:
		case FDS_MPI_RUN_MODE:
			fdsFile = fdsFileLoc;
			break;
		default:
			assert (false); // Whoa!!! What kind of mode is this?!!
		}

		if ( fdsFile == null ) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl(
					"The location for FDS has not yet been specified.  Please do so by" ) + nl +
				Intl.intl( "going to \"File->Preferences.\"" ),
				Intl.intl( "Invalid FDS File Specified" ),
				JOptionPane.ERROR_MESSAGE );
			return -1;
		}
		
		// Only OMP_NUM_THREADS goes into this map; OMP_STACKSIZE is added to the process
		// environment separately below for every mode.
		Map<String,String> environment = new HashMap<String,String>();   // Build up OMP environment variables.

		String[] arguments = new String[0];

		// Our ultimate goal is to generate a set of command line arguments that will be passed to the ProcessBuilder.
		if (d_mode == FDS_RUN_MODE || d_mode == SV_PREVIEW_MODE) {

			// Check to see if we can locate FDS.
			if ( !new File( fdsFile ).exists() ) {
				JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
					Intl.intl( "The location specified for FDS is invalid.  Please specify a "
					+ "valid file by" )
					+ nl + Intl.intl( "going to \"File->Preferences.\"" ),
					Intl.intl( "Invalid FDS File Specified" ),
					JOptionPane.ERROR_MESSAGE );
				return -1;
			}

			// If it can be found, check to see if we can locate RUNFDS.
			if ( !new File( runLoc ).exists() ) {
				JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
					Intl.intl( "Cannot find program launcher (runfds.exe)." ),
					Intl.intl( "Error Lanuching FDS" ), JOptionPane.ERROR_MESSAGE );
				return -1;
			}

			// RUNFDS.exe /belownormal fds.exe fdsfile.data
			List<String> argList = new ArrayList<String>();
			argList.add(runLoc);
			argList.add("/belownormal");
			argList.add(fdsFile);
			// The input path is wrapped in literal quote characters, so a path with spaces reaches
			// the launcher as one quoted argument.
			argList.add("\"" + datafile + "\"");
			arguments = argList.toArray(new String[argList.size()]);

			// if ompnumthreads flag is selected, use the OMP_NUM_THREADS value.
			if (smp.getOmpNumThreadsFlag()) {
				environment.put( "OMP_NUM_THREADS", smp.getOmpNumThreads() );
			}
			
		} else if (d_mode == FDS_MPI_RUN_MODE) {
			
			// A nonzero result from the readiness check aborts before any path checks; no dialog
			// is shown here.
			if (MpiUtil.testHydraServiceReady(this, new File( mpiExecLoc )) != 0)
				return -1;

			if (!MpiUtil.mpiAuth(this, new File( mpiExecLoc ))) {
				println( Intl.intl( "Parallel FDS was unable to start processes on this computer." ) );
				return -1;
			}

			// Check to see if we can locate fdsFile.
			if ( !new File( fdsFile ).exists() ) {
				JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
					Intl.intl(
						"The location for FDS_MPI has not yet been specified.  Please do so by" ) + nl +
					Intl.intl( "going to \"File->Preferences.\"" ),
					Intl.intl( "Invalid FDS_MPI File Specified" ),
					JOptionPane.ERROR_MESSAGE );
				return -1;
			}

			// If it can be found, check to see if we can locate MPIEXEC.
			if ( !new File( mpiExecLoc ).exists() ) {
				JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
					Intl.intl( "Cannot find program launcher (mpiexec.exe)." ),
					Intl.intl( "Error Lanuching FDS" ), JOptionPane.ERROR_MESSAGE );
				return -1;
			}

			// RUNFDS.exe MPIEXEC.exe -n gridnumber fds.exe fdsfile.data
			List<String> argList = new ArrayList<String>();
			argList.add(runLoc);
			argList.add(mpiExecLoc);
			argList.add("-n");
			// With 4 grids the command is launcher, mpiexec, -n, 4, the FDS program and the quoted
			// input file.
			argList.add(Integer.toString(numGrids));
			argList.add(fdsFile);
			argList.add("\"" + datafile + "\"");
			arguments = argList.toArray(new String[argList.size()]);
			
			// In MPI mode, use the MPI-specific OMP_NUM_THREADS value.
			if (smp.getOmpNumThreadsMPIFlag()) {
				environment.put( "OMP_NUM_THREADS", smp.getOmpNumThreadsMPI() );
			}
		}

		Process process;

		try {

			System.out.println();
			// FDS runs in the directory of the input file, where its output files and the stop
			// file are placed.
			File dir = new File( datafile ).getParentFile();

			// Marked as running before the process starts, so close and isFDSRunning see it even
			// during startup; the catch block clears the mark if starting fails.
			setFDSRunning( this, true );
			
			ProcessBuilder pb = new ProcessBuilder(arguments);
			pb.directory(dir);

			Map<String,String> processEnv = pb.environment();
			processEnv.putAll(environment);
			if (smp.getOmpStacksizeFlag()) {
				processEnv.put( "OMP_STACKSIZE", smp.getOmpStacksize() );
			}
			process = pb.start();

			// If thread is created, add it to the list of shut down hooks.
			Thread shutdown = new ProcessDestroyer( process );
			Runtime.getRuntime().addShutdownHook( shutdown );

			// Both streams are read with FDSTextMonitor, so time lines from FDS update the
			// progress and remaining-time labels.
			monitorProcess( process, "FDS", fdsFile, FDSTextMonitor.class );
			d_fdsProcess = process;
			d_kill.setEnabled(true);
			d_stop.setEnabled(true);
			// Blocks this thread until FDS exits; Kill and Stop are enabled only for this wait.
			int exitValue = process.waitFor();
			d_kill.setEnabled(false);
			d_stop.setEnabled(false);

			// Now remove shutdown hook.
			Runtime.getRuntime().removeShutdownHook( shutdown );

			setFDSRunning( this, false );

			// Waits briefly for the reader threads to drain the last output, then stops them and
			// clears d_process if it was this process.
			stopMonitoring( process );
			d_fdsProcess = null;
			
			return exitValue;

		} catch ( Exception e ) {
			setFDSRunning( this, false );
			e.printStackTrace();
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(), Intl.intl(
					"An unknown error ocurred while attempting to run FDS." ),
				Intl.intl( "Error While Executing FDS" ), JOptionPane.ERROR_MESSAGE );

			return -1;
		}
	}
	/**
	 * Builds an mpiexec command with one section per host, each running the FDS program by file
	 * name on the UNC path of the input file, and waits for it like runFDS. Returns the exit code
	 * or -1, with a dialog on every -1 except the failed readiness check.
	 */
	private int runClusterFDS( Map<String, Integer> hostGrids, String datafile, File fdsMPI, SimParams.OpenMp smp )
	{
		File mpiExecLoc = new File(PyroPrefs.getMPIExecLocation());
		String runLoc = PyroPrefs.getRunFDSLocation();

		if ( fdsMPI == null ) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl(
					"The location for FDS has not yet been specified.  Please do so by" ) + nl +
				Intl.intl( "going to \"File->Preferences.\"" ),
				Intl.intl( "Invalid FDS File Specified" ),
				JOptionPane.ERROR_MESSAGE );
			return -1;
		}
		
		if (MpiUtil.testHydraServiceReady(this, mpiExecLoc) != 0)
			return -1;

		if (!MpiUtil.mpiAuth(this, mpiExecLoc)) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl( "Cluster FDS was unable to start processes on this computer." ),
				Intl.intl( "MPI Error" ), JOptionPane.ERROR_MESSAGE );
			return -1;
		}
		
		// Check to see if we can locate FDS_MPI.exe
		if ( !fdsMPI.exists() ) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl( "The location for FDS_MPI has not yet been specified.  Please do so by" ) + nl +
				Intl.intl( "going to \"File->Preferences.\"" ),
				Intl.intl( "Invalid FDS_MPI File Specified" ),
				JOptionPane.ERROR_MESSAGE );
			return -1;
		}

		// If it can be found, check to see if we can locate MPIEXEC
		if ( !mpiExecLoc.exists() ) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl( "Cannot find program launcher (mpiexec.exe)." ),
				Intl.intl( "Error Lanuching FDS" ), JOptionPane.ERROR_MESSAGE );
			return -1;
		}
		
		String dataUNC = "";
		String workUNC = "";
		try {
			// Build paths to the data file and its directory that use a UNC mount if we have one.
			dataUNC = UncUtil.convertToUnc( d_datafile.getPath() );
			workUNC = UncUtil.convertToUnc( d_datafile.getParent() );
		} catch ( Throwable e ) {
			e.printStackTrace();
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl( "Unable to convert FDS file to UNC format." ) );
			return -1;
		}

		// RUNFDS.exe MPIEXEC.exe [-v] -gwdir dir -gpath dir <options> -host <host> -n <count> fds datafile [: ...]
		List<String> argList = new ArrayList<String>();
		argList.add(runLoc);
		argList.add(mpiExecLoc.getPath());
		// Setting the debugcluster system property adds -v to the mpiexec arguments.
		if (System.getProperties().containsKey("debugcluster")) {
			argList.add("-v");
		}
		argList.add("-gwdir");
		argList.add(workUNC);
		argList.add("-gpath");
		// The FDS program is later named only by file name, and its directory is given here after
		// -gpath.
		argList.add(fdsMPI.getParentFile().getPath());

		// Unlike the local modes, the OpenMP settings are passed to mpiexec as -genv arguments
		// rather than set in this process's environment.
		if (smp.getOmpNumThreadsFlag()) {
			argList.add("-genv");
			argList.add("OMP_NUM_THREADS");
			argList.add(smp.getOmpNumThreads());
		}
		if (smp.getOmpStacksizeFlag()) {
			argList.add("-genv");
			argList.add("OMP_STACKSIZE");
			argList.add(smp.getOmpStacksize());
		}

		// Host sections follow the map's iteration order and are separated by ":". Hosts A with 2
		// and B with 3 give -host A -n 2 prog data : -host B -n 3 prog data.
		Iterator<String> iterator = hostGrids.keySet().iterator();
		while (iterator.hasNext()) {
			String host = iterator.next();
			argList.add("-host");
			argList.add(host);
			argList.add("-n");
			argList.add(hostGrids.get(host).toString());
			argList.add(fdsMPI.getName());
			argList.add(dataUNC);
			if (iterator.hasNext()) {
				argList.add(":");
			}
		}

		Process process;

		try {
			// The process runs in the directory of mpiexec; the remote working directory comes
			// from -gwdir instead.
			File dir = new File( mpiExecLoc.getParent() );

			setFDSRunning( this, true );
			
			System.out.println("Command String:");
			System.out.println(String.join(" ", argList));

			ProcessBuilder pb = new ProcessBuilder(argList);
			pb.directory(dir);

			process = pb.start();

			// If thread is created, add it to the list of shut down hooks.
			Thread shutdown = new ProcessDestroyer( process );
			Runtime.getRuntime().addShutdownHook( shutdown );

			monitorProcess( process, "FDS", fdsMPI.getName(), FDSTextMonitor.class );
			d_fdsProcess = process;
			d_kill.setEnabled(true);
			d_stop.setEnabled(true);
			int exitValue = process.waitFor();
			d_kill.setEnabled(false);
			d_stop.setEnabled(false);

			// Now remove shutdown hook.
			Runtime.getRuntime().removeShutdownHook( shutdown );

			setFDSRunning( this, false );

			stopMonitoring( process );
			d_fdsProcess = null;
			
			return exitValue;

		} catch ( Exception e ) {
			setFDSRunning( this, false );
			e.printStackTrace();
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(), Intl.intl(
					"An unknown error ocurred while attempting to run FDS." ),
				Intl.intl( "Error While Executing FDS" ), JOptionPane.ERROR_MESSAGE );

			return -1;
		}
	}

	/**
	 * Runs Smokeview on a .smv file and waits for it to exit. A UNC name is first turned back into
	 * a local path, and the name is left unchanged if that conversion throws. Returns the exit
	 * code, or -1 when Smokeview is not found or fails to start.
	 */
	private int runSmokeview( String filename )
	{
		try {
			filename = UncUtil.convertToLocal( filename );
		} catch ( Throwable e ) {
			e.printStackTrace();
		}

		String svFile = PyroPrefs.getSmokeviewLocation();
		
		if ( !new File( svFile ).exists() ) {
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
				Intl.intl(
					"The location specified for Smokeview is invalid.  Please specify a " +
					"valid file by" )
				+ nl + Intl.intl( "going to \"File->Preferences.\"" ),
				Intl.intl( "Invalid Smokeview File Specified" ),
				JOptionPane.ERROR_MESSAGE );
			return -1;
		}

		java.lang.Process process;

		try {
			File datap = new File( filename );
			File dir = datap.getParentFile();

			// Smokeview runs in the directory of the .smv file with this process's environment.
			process = Runtime.getRuntime().exec( new String[] { svFile, filename }, null, dir );

			// If thread is created, add it to the list of shut down hooks.
			Thread shutdown = new ProcessDestroyer( process );
			Runtime.getRuntime().addShutdownHook( shutdown );

			monitorProcess( process, "Smokeview", svFile, TextMonitor.class );

			int returnVal = process.waitFor();

			// If thread was originally created, now remove it from the
			// list of shut down hooks.
			if ( shutdown.getState() == Thread.State.NEW ) {
				Runtime.getRuntime().removeShutdownHook( shutdown );
			}

			stopMonitoring( process );
			
			// We only want to close the popup in PREVIEW or RUN mode,
			// not FDS modes.
			if ( ( d_mode == SV_PREVIEW_MODE || d_mode == SV_RUN_MODE ) && returnVal == 0) {
				setVisible( false );
			}
			
			return returnVal;

		} catch ( Exception e ) {
			e.printStackTrace();
			JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(), Intl.intl(
					"An unknown error ocurred while attempting to run FDS." ),
				Intl.intl( "Error While Executing FDS" ), JOptionPane.ERROR_MESSAGE );

			return -1;
		}
	}



	/**
	 * Creates two reader threads of the given class for the process's output and error streams,
	 * registers them with the process and starts them. Only the first process monitored while
	 * d_process is null is echoed to the text area, so a Smokeview started during an FDS run is
	 * read but not shown.
	 */
	private void monitorProcess( Process process,
	                             String processName,
	                             String processPath,
	                             Class<? extends TextMonitor> clazz )
	{
		TextMonitor outputMonitor;
		TextMonitor errorMonitor;

		try {
			// Both monitor classes are inner classes, so their reflective constructors take the
			// enclosing FDSRunMonitor as a hidden first parameter, passed as this below.
			Class[] c = new Class[] { FDSRunMonitor.class, InputStream.class, Color.class, boolean.class };
			Constructor constructor = clazz.getConstructor( c );

			if ( d_process == null ) {
				print( nl + "Starting " + processName + ": " + processPath + "..." +
					nl + "" + nl );
				outputMonitor = (TextMonitor)constructor.newInstance( new Object[] { this, process.getInputStream(), Color.BLUE, true } );
				errorMonitor = (TextMonitor)constructor.newInstance( new Object[] { this, process.getErrorStream(), Color.RED, true } );
				d_process = process;
			} else {
				outputMonitor = (TextMonitor)constructor.newInstance( new Object[] { this, process.getInputStream(), Color.BLUE, false } );
				errorMonitor = (TextMonitor)constructor.newInstance( new Object[] { this, process.getErrorStream(), Color.RED, false } );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			// If the constructor cannot be found or called, the process is not registered, so
			// stopMonitoring later finds nothing to stop.
			assert( false );
			return;
		}


		d_monitoredProcesses.put( process,
			new MonitoredProcess( process, outputMonitor, errorMonitor ));

		outputMonitor.startMonitoring();
		errorMonitor.startMonitoring();
	}

	/**
	 * Does nothing when no FDS process is recorded; otherwise it blocks until the process has
	 * ended, which close and the shutdown hook rely on.
	 */
	public void killFDS()
	{
		if (d_fdsProcess == null)
			return;

		// This is totally not a graceful way to stop FDS!

		try {
			// Send a ctrl + c through the stream, then wait for the process to end.
			d_fdsProcess.getOutputStream().write(0x3);
			d_fdsProcess.getOutputStream().flush();
			d_fdsProcess.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stop file named after the CHID in the input file's directory, such as example.stop for CHID
	 * example.
	 */
	private File getStopFile() {
		File parentDir = d_datafile.getParentFile();
		String fn = d_chid + ".stop"; // "example.stop"
		File stopFile = new File(parentDir, fn);
		return stopFile;
	}
	/**
	 * Creates the stop file from a background worker, then waits for FDS to exit while a progress
	 * dialog shows the three steps from 0 to 2. execute returns at once, so the finally block
	 * re-enables the window as soon as the worker is queued.
	 */
	public void gentleStop()
	{
		// When this function is called, it probably means that the user
		// really REALLY wants FDS to wrap up the simulation now.  So we
		// add a wait cursor and block all the GUI elements until a further
		// interruption occurs.

		beginWaitCursor();

		// A .stop file next to the input file signals FDS to
		// stop the simulation early.
		try {
			final ProgressMonitor pm = new ProgressMonitor(this, "Stopping FDS Run", "", 0, 2);
			pm.setProgress(0);
			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);

			final SwingWorker worker = new SwingWorker<Void,Void>() {
				@Override
				public Void doInBackground() throws Exception {
					File stopFile = getStopFile();
					stopFile.createNewFile();
					// Progress 1 means the stop file exists; 2 means the FDS process has exited.
					setProgress(1);
					d_fdsProcess.waitFor();
					setProgress(2);
					return null;
				}
				@Override
				public void done() {
					// The task is finished (FDS has stopped following the
					// request to stop it early), so close the monitor.
					pm.setProgress(0);
					pm.close();
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// The property name is compared by reference, relying on the name string
					// SwingWorker uses for the progress property.
					if ("progress" == event.getPropertyName()) {
						// if the cancel button is pressed by the user...
						if (pm.isCanceled()) {
							// Cancelling interrupts the wait and deletes the stop file, so FDS is
							// no longer asked to stop if it has not read the file yet.
							worker.cancel(true);
							File stopFile = getStopFile();
							stopFile.delete();
						} else {
							int progress = (Integer)event.getNewValue();
							pm.setProgress(progress);
						}
					}
				}
			} );
			worker.execute();
		} catch (Exception e) {
			return;
		} finally {
			endWaitCursor();
		}
	}

	// Freeze the window for feedback.
	@Override
	public void beginWaitCursor() {
		// Disabling the root pane blocks the buttons while the wait cursor shows; endWaitCursor
		// turns them back on in the reverse order.
		getRootPane().setEnabled(false);
		super.beginWaitCursor();
	}
	@Override
	public void endWaitCursor() {
		super.endWaitCursor();
		getRootPane().setEnabled(true);
	}

	/**
	 * Removes the process's monitors, lets each reader finish what the ended process left in its
	 * pipe for up to one second, then calls stopMonitoring on both. For FDS readers that freezes
	 * the elapsed label and zeroes the remaining time.
	 */
	private void stopMonitoring( Process process )
	{
		MonitoredProcess monitored = d_monitoredProcesses.remove( process );
		if ( monitored != null ) {
			if ( d_process == process ) {
				d_process = null;
			}

			// The ended process's last lines are read before the monitors stop reading.
			try {
				monitored.d_errorMonitor.join( 1000 );
				monitored.d_outputMonitor.join( 1000 );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			monitored.d_errorMonitor.stopMonitoring();
			monitored.d_outputMonitor.stopMonitoring();
		}
	}

	/**
	 * Shutdown hook for one process: it asks killFDS to end the current FDS run, then destroys the
	 * process it was created for.
	 */
	private class ProcessDestroyer extends Thread {
		private final Process pid;

		public ProcessDestroyer( Process pid )
		{
			this.pid = pid;
		}

		public void run() {
			killFDS();
			pid.destroy();
		}
	}

	/**
	 * Copies the input stream to the output stream line by line until end of input, then flushes
	 * and closes the output; any exception gives false.
	 */
	public static boolean redirectStream( OutputStream out, InputStream in )
	{
		try {
			InputStreamReader reader = new InputStreamReader( in );
			BufferedReader lineReader = new BufferedReader( reader );
			PrintWriter writer = new PrintWriter( out );
			String line = null;

			while ( (line = lineReader.readLine()) != null ) {
				writer.println( line );
			}

			writer.flush();
			writer.close();

			return true;
		} catch ( Exception e ) {
			return false;
		}
	}

	/**
	 * Called from the reader threads as well as the event thread; each append fires the document
	 * listener that moves the caret.
	 */
	public void print( String text )
	{
		d_textArea.append( text );
	}

	public void println( String text )
	{
		d_textArea.append( text );
		d_textArea.append( nl );
	}

	/**
	 * Reader for FDS output that parses time lines into a remaining-time estimate and drives a
	 * one-second Swing timer to refresh the elapsed and remaining labels. Each FDS stream gets its
	 * own instance, each with its own timer writing the same labels.
	 */
	public class FDSTextMonitor extends TextMonitor implements ActionListener {
		/**
		 * Whole seconds left; the timer shows it and counts it down, and it stays hidden once it
		 * drops below 0 until parseLine sets it again.
		 */
		private int d_remainingTime; //In seconds
		private int d_timeElapsed;
		private StringTokenizer d_token;
		private long d_startTime = System.currentTimeMillis();
		private long d_checkTime;
		private long d_prevTime = d_startTime;
		private double d_requiredTotal = 0.0;
		private double d_required;
		private double d_count = 0.0; //Used as counter
		private double d_prevSimTime = 0.0; //Used to calculate sim dt
		private double d_currentSimTime;
		private double d_e;

		/**
		 * The timer starts as soon as the monitor is built, before startMonitoring, so elapsed
		 * time counts from construction.
		 */
		public FDSTextMonitor( InputStream stream, Color color, boolean print )
		{
			super( stream, color, print );

			d_timeElapsed = 0;
			new Timer( 1000, this ).start();
		}

		@Override
		public void actionPerformed( ActionEvent ev ) {
			String timeRemaining;


			//Update the remaining time
			if (d_remainingTime >= 0) {
				// Before any time line the field is 0, so the first tick shows 0:00:00 and later
				// ticks skip the label until an estimate arrives.
				int remaining = d_remainingTime--;			// post (--) decrement
				int hours = remaining / 3600;				// truncate remaining into
				int refactor = hours * 3600;				// hours:minutes:seconds
				int minutes = (remaining - refactor) / 60;
				refactor += (minutes * 60);
				// For 3725 s, hours is 1, minutes is (3725 - 3600) / 60 = 2 and seconds is 3725 -
				// 3720 = 5, giving 1:02:05.
				int seconds = remaining - refactor;
				if ( seconds < 0 ) {
					seconds = 0;
				}

				timeRemaining = hours + ":";			// construct string.  FIXME localize

				if (minutes >= 10) {
					timeRemaining += minutes + ":";
				} else {
					timeRemaining += "0" + minutes + ":";
				}

				if (seconds >= 10) {
					timeRemaining += seconds;
				} else {
					timeRemaining += "0" + seconds;
				}

				d_ammtRemLbl.setText(timeRemaining);
			}

			//Update the time elapsed
			if ( !d_endTime ) {
				// Counts ticks rather than reading the clock, so the label shows the number of
				// one-second timer events since this monitor was built.
				int elapsed = d_timeElapsed++;
				int hours = elapsed / 3600; // truncate elapsed into
				int mins = hours * 3600;    //hours:minutes:seconds
				int minutes = (elapsed - mins) / 60;
				mins += (minutes * 60);
				int seconds = elapsed - mins;
				timeRemaining = hours + ":";
				if ( minutes >= 10 ) {
					timeRemaining += minutes + ":";
				} else {
					timeRemaining += "0" + minutes + ":";
				}
				if ( seconds >=10 ) {
					timeRemaining += seconds;
				} else {
					timeRemaining += "0" + seconds;
				}
				d_ammtElapsedLbl.setText("" + timeRemaining);
			}
		}

		/**
		 * Besides ending the read loop, this freezes the window's elapsed label and resets the
		 * remaining time to zero.
		 */
		public void stopMonitoring()
		{
			d_running = false;
			FDSRunMonitor.this.d_endTime = true;
			d_remainingTime = 0;
		}

		protected void parseLine( String line )
		{
			// Space, comma, tab, colon and the letter s all separate tokens. A line starting with
			// Time has four tokens skipped, and the fifth is read as the simulation time.
			d_token = new StringTokenizer(line, ",\t s:");

			if (d_token.hasMoreTokens()){
				String firstToken = d_token.nextToken();

				if ( firstToken.equals("Time") ) {
					try {
						d_token.nextToken(); d_token.nextToken();
						d_token.nextToken(); d_token.nextToken();

						d_checkTime = System.currentTimeMillis();
						// The simulation time is scaled by 1000 to match d_endSimTime, and dt is
						// the wall-clock time in milliseconds since the previous time line.
						d_currentSimTime = new Double(d_token.nextToken()) * 1000;
						int dt = (int)(d_checkTime - d_prevTime);

						d_ammtProgStr = "" + (d_currentSimTime / 1000) + "s / "
							+ (d_endSimTime / 1000) + "s";
						d_ammtProgLbl.setText( d_ammtProgStr );

						// Wall time for the whole run at the latest rate. If sim time went from
						// 1000 to 1500 in 2000 ms with an end of 60000, this is 2000 * 60000 / 500
						// = 240000 ms; 30000 ms after start, 210 s remain.
						d_required = dt * (d_endSimTime) / (d_currentSimTime -
							d_prevSimTime);
						d_requiredTotal = d_required;
						d_remainingTime = (int)(d_requiredTotal - (d_checkTime -
							d_startTime))/1000;

						d_prevSimTime = d_currentSimTime;
						d_prevTime = d_checkTime;
					} catch (Exception e) {
						System.out.println("Line in incorrect format\n" + line);
					}
				} else if(firstToken.equals("STOP")){
					d_endTime = true;
				}
			}
		}
	}

	/**
	 * Thread that reads one process stream line by line, optionally echoes each line to the text
	 * area, and passes it to parseLine until end of stream or until d_running is cleared. The base
	 * class parses nothing, and its stopMonitoring does nothing.
	 */
	public class TextMonitor extends Thread
	{
		private InputStream d_stream;
		private Color d_textColor;
		/**
		 * Volatile because stopMonitoring in subclasses clears it from another thread; the loop
		 * checks it before each read.
		 */
		protected volatile boolean d_running = true;
		private boolean d_print;

		public TextMonitor( InputStream stream, Color color, boolean print )
		{
			d_stream = stream;
			d_textColor = color;
			d_print = print;
		}

		/**
		 * Sets the flag before start so the loop runs; a Thread can only be started once, so each
		 * instance monitors a single stream.
		 */
		public void startMonitoring()
		{
			d_running = true;
			start();
		}

		public void stopMonitoring() { }
		public boolean isRunning() { return d_running; }
		protected void parseLine( String line ) { }

		public void run()
		{
			try {
				InputStreamReader reader = new InputStreamReader( d_stream );
				BufferedReader lineReader = new BufferedReader( reader );
				String line = null;

				// readLine blocks, so a cleared flag is only seen after the next line or end of
				// stream arrives.
				while ( d_running && (line = lineReader.readLine()) != null ) {
					if ( d_print ) {
						println( line );
					}

					parseLine( line );
				}

				if ( d_print ) {
					print( nl );
				}

				d_running = false;
			} catch ( Exception e ) {
			}
		}
	}

	/**
	 * Text area that paints the loaded logo image tiled across its bounds at 10 percent opacity on
	 * top of the text; if the image cannot be read, it paints as a plain text area.
	 */
	private class CustomTextArea extends JTextArea {

		private BufferedImage nistLogo;
		private final Composite alpha = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.1f );

		public CustomTextArea() {
			try {
				nistLogo = ImageIO.read( ClassLoader.getSystemResource( "eltabex/icons/nist_logo.gif" ) );
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		@Override
		public void paintComponent( Graphics g ) {
			super.paintComponent( g );
			if ( nistLogo == null ) {
				return;
			}
			Rectangle bb = this.getBounds();
			int startX = 0, startY = 0;

			Graphics2D g2 = (Graphics2D) g;
			// The saved composite is restored after the tiles are drawn so later painting by Swing
			// is not drawn translucent.
			Composite comp = g2.getComposite();	// save in case it changes.
			g2.setComposite( alpha );
			// Tiles column by column from the top-left, resetting startY for each column, until
			// both width and height are covered.
			while ( startX < bb.width ) {
				while ( startY < bb.height ) {
					g.drawImage( nistLogo, startX, startY, nistLogo.getWidth(), nistLogo.getHeight(), this );
					startY += nistLogo.getHeight();
				}
				startX += nistLogo.getWidth();
				startY = 0;
			}

			g2.setComposite( comp );
		}
	}

	/**
	 * Header panel with the logo image on the left spanning five rows and three text labels to its
	 * right. Glue in rows 0 and 4 takes the spare height, so the labels stay vertically centered
	 * beside the image.
	 */
	private class FlashyHeader extends JPanel {
		public FlashyHeader() {
			super( new GridBagLayout() );
			ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource( "eltabex/icons/fds_dlg_logo.gif"));
			JLabel iconLbl = new JLabel(icon);
			iconLbl.setBorder(BorderFactory.createRaisedBevelBorder());

			guiLabel fdsLbl = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
			guiLabel nelLbl = new guiLabel("NIST Engineering Laboratory");
			guiLabel nistLbl = new guiLabel("National Institute of Standards and Technology (NIST)");

			GridBagUtil.add(this, iconLbl, 0, 0, 1, 5, 0, 0, 0, 0);
			GridBagUtil.add(this, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);
			
			GridBagUtil.add(this, fdsLbl, 1, 1, 1, 1, 0, 12, 0, 0);
			GridBagUtil.add(this, nelLbl, 1, 2, 1, 1, 0, 12, 0, 0);
			GridBagUtil.add(this, nistLbl, 1, 3, 1, 1, 0, 12, 0, 0);
			GridBagUtil.add(this, Box.createGlue(), 1, 4, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);

		}
	}

	/**
	 * Links a process to the reader threads for its output and error streams, so stopMonitoring
	 * can find and stop both after waitFor returns.
	 */
	private static class MonitoredProcess {
		public Process d_process;
		public TextMonitor d_outputMonitor;
		public TextMonitor d_errorMonitor;

		public MonitoredProcess( Process process, TextMonitor output, TextMonitor error )
		{
			d_process = process;
			d_outputMonitor = output;
			d_errorMonitor = error;
		}
	}
}
