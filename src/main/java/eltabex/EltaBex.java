/*
 * Ties one PyroMod model to a Swing main window with its menus, file handling and FDS runs, and
 * also works without a window for scripts, tests and host programs. Construction runs init() to
 * load colours, the number formatter and the databases, and to register the model observer, then
 * builds the window only when asked. modelChanged receives each batch of model events, sets or
 * clears the modified flag behind the title, the save prompt and autosave, and runs the updaters
 * that buildWindow registered to keep menu items in step. Commands that replace the model ask to
 * save first; saving writes the model and then a fixed sequence of view values. Running FDS
 * validates, saves, writes the .fds file into a folder named after the model, and hands the run to
 * a monitor on its own thread.
 */
package eltabex;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.event.NonModifyingEvent;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.LibraryDlg;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.SnapshotDialog;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.actions.ARunFDSValidation;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ActionsMesh;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.ExposedOverlapValidation;
import eltabex.gui.actions.FlameConditionValidation;
import eltabex.gui.actions.ImportAction;
import eltabex.gui.actions.VentCollapseValidation;
import eltabex.gui.actions.ViewActions;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.RestoreResultsDlg;
import eltabex.gui.geom.ViewClipDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.reaction.SetActiveReacDlg;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.IOUtil;
import eltabex.io.ImportFDSFile;
import eltabex.io.TimeHistoryData;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The EltaBex application: the model, the preferences and services every part reaches through
 * {@link #getApp()}, and the main window (tree, 3D view and record view with the menus that start
 * every job).
 */
public class EltaBex extends Application {
	/** Whether the immersed-boundary geometry option is offered (system property EltaBex.FSD7). */
	public static final boolean FSD7 = Boolean.getBoolean("EltaBex.FSD7");

	static {
		// JEuclid's formula panes then compile their stylesheet instead of reading the serialized
		// XSLT templates that this JDK refuses.
		if (java.io.ObjectInputFilter.Config.getSerialFilter() == null)
			java.io.ObjectInputFilter.Config.setSerialFilter(java.io.ObjectInputFilter.Config.createFilter(
					"!com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl"));
	}

	/**
	 * Run modes passed from each RunAction to runFDS. RUN_VIEW skips validation and writing the
	 * FDS file, RUN_CLUSTER asks for hosts first, and each mode picks the monitor call made in the
	 * run thread.
	 */
	private static final int RUN_LOCAL = 0, RUN_PARALLEL = 1, RUN_CLUSTER = 2, RUN_PREVIEW = 3, RUN_VIEW = 4;

	/**
	 * English units only when the stored preference equals EnglishUS's system name exactly; any
	 * other stored value gives SI. Afterwards only setUnitSystem changes this field.
	 */
	private UnitSystem d_units = EnglishUS.getInstance().getSystemName().equals(PyroPrefs.getString(PyroPrefs.UnitSystemProp))
			? EnglishUS.getInstance() : SIUS.getInstance();
	private final EltaBexColors d_colors = new EltaBexColors();
	private final FDSRenderProps d_renderProps = new FDSRenderProps();
	private final FilenameManager d_filenames = new FilenameManager(this);
	/**
	 * Backups live in "backup" under the per-user data directory. The override adds the
	 * create-backup-on-open preference as a condition, and when it is off the superclass check is
	 * never reached because of the short-circuit &&.
	 */
	private final ModelBackup d_backup = new ModelBackup(new File(dataDir(), "backup")) {
		@Override
		public boolean createBackupFile(String fn) {
			return PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN) && super.createBackupFile(fn);
		}
	};
	/**
	 * The one model this application edits; init() registers d_observer on its event source, so
	 * all title, modified-flag and menu updates come from here.
	 */
	private final PyroMod d_mod = new PyroMod(true);
	/**
	 * Choosing a recent model first asks to save a changed model and opens the file only when
	 * promptSaveIfModified returns true, meaning the user did not cancel and any save succeeded.
	 */
	private final RecentFiles d_mru = new RecentFiles(Intl.intl("Recent Models"), "File.recent.psm.", fn -> {
		if (promptSaveIfModified(true))
			open(fn);
	});
	/**
	 * Unlike the model list, this goes straight to importFDS, which runs the same save prompt
	 * itself.
	 */
	private final RecentFiles d_fdsMru = new RecentFiles(Intl.intl("Recent FDS Files"), "File.recent.fds.", this::importFDS);
	/**
	 * Refreshers for menu state, added in buildWindow. modelChanged passes every event batch to
	 * each of them in the order they were added, and buildWindow runs them once so the menus start
	 * out matching the model.
	 */
	private final List<Consumer<Events>> d_updaters = new ArrayList<>();
	/**
	 * Held in a field so the observer registered in init() is a single fixed instance rather than
	 * a new method reference each time.
	 */
	private final IEventObserver d_observer = this::modelChanged;
	/**
	 * Null while the model is untitled; save() then goes to Save As, and runFDS and resultsDir
	 * refuse to use a results folder.
	 */
	private String d_filename;
	/**
	 * True when d_filename is not the user's own model file; save() then asks for a new name
	 * instead of overwriting it.
	 */
	private boolean d_reserved;
	/**
	 * Set by modelChanged for modifying events and by writeProtect; cleared only when an
	 * EVT_FILENAME_CHANGED event arrives.
	 */
	private boolean d_modified;
	/**
	 * The frame and the three views below stay null until buildWindow, and the null checks on them
	 * across this class let scripts and tests run without a window.
	 */
	private guiFrame d_frame;
	private ModelView d_view;
	private RecordView d_records;
	private RunDropDown d_runDropdown;

	/** The application without a window, as the tests use it. */
	public EltaBex() {
		this(new String[0], false);
	}

	/** @param show whether to open the main window */
	public EltaBex(boolean show) {
		this(new String[0], show);
	}

	/**
	 * @param args optional model file to open
	 * @param show whether to open the main window (scripts run without one)
	 */
	public EltaBex(String[] args, boolean show) {
		super(Version.APP_NAME, null);
		// init must run before showApp because building the window creates the ModelView from
		// d_colors and uses the model's databases.
		init();
		if (show)
			showApp();
		// The file opens after any window exists, so with show true open() uses the task path with
		// a camera reset rather than the script path.
		if (args != null && args.length > 0)
			open(args[0]);
	}

	/** The application inside a host program that loads models through the loader API. */
	public EltaBex(String name, File installDir, Frame frame) {
		// With no install directory the base class gets a null path.
		super(name, installDir == null ? null : installDir.getPath());
		init();
		// Only a JFrame host becomes the main frame. No window is built here, so d_view stays null
		// and open() takes the script path.
		if (frame instanceof JFrame)
			setMainFrame((JFrame) frame);
	}

	private void init() {
		d_colors.load(getPrefs());
		// The decimal formatter is rebuilt from the saved preferences; savePreferences writes them
		// back in the matching form.
		d_renderProps.setDecimalFormatter(savedFormatter());
		// The data directory must exist before the databases are initialised inside it and before
		// the backup folder is used.
		dataDir().mkdirs();
		d_mod.initializeDatabases(dataDir());
		// From here on every model event batch reaches modelChanged.
		d_mod.getEvents().addObserver(d_observer);
	}

	public static void main(String[] args) {
		// Built on the event dispatch thread because the constructor may create Swing components.
		SwingUtilities.invokeLater(() -> new EltaBex(args, true));
	}

	public static EltaBex getApp() {
		// The cast fails with ClassCastException if the registered Application is not an EltaBex.
		return (EltaBex) Application.getApp();
	}

	// ---------------------------------------------------------------------------------------------
	// services
	// ---------------------------------------------------------------------------------------------

	public PyroMod getMediator() {
		return d_mod;
	}

	public UnitSystem getUnitSystem() {
		return d_units;
	}

	public FDSRenderProps getFDSRenderProps() {
		return d_renderProps;
	}

	public EltaBexColors getColorManager() {
		return d_colors;
	}

	public ColorScheme getColorScheme() {
		return d_colors.getCurrentColorScheme();
	}

	/** The 3D view, or null while there is no window. */
	public ModelView get3DView() {
		// Same object as getModelView; both return null without a window.
		return d_view;
	}

	public ModelView getModelView() {
		return d_view;
	}

	public static FilenameManager getFilenames() {
		// Static access through the current application instance, so it needs getApp() to return
		// an EltaBex.
		return getApp().d_filenames;
	}

	public ModelBackup getBackup() {
		return d_backup;
	}

	public RecentFiles getMRUMenu() {
		return d_mru;
	}

	public RecentFiles getFDSMRUMenu() {
		return d_fdsMru;
	}

	public RunDropDown getFDSRunDropdown() {
		return d_runDropdown;
	}

	public static EltaBexLM getLicenseManager() {
		return EltaBexLM.getInstance();
	}

	public static boolean is64Bit() {
		// Tests the JVM's os.arch property for "64" (for example "amd64" or "aarch64"), which
		// describes the running JVM rather than the operating system.
		return System.getProperty("os.arch").contains("64");
	}

	/** The model's file, or null if it has none. */
	public String getFilename() {
		return d_filename;
	}

	/** @param reserved whether fn is not the user's model file (a backup, an imported FDS file) */
	public void setFilename(String fn, boolean reserved) {
		d_filename = fn;
		// The reserved flag is what later sends save() to Save As instead of overwriting this
		// file.
		d_reserved = reserved;
		// Only the title is refreshed here; save() raises EVT_FILENAME_CHANGED separately, and
		// that event clears the modified flag.
		updateTitle();
	}

	/** A file beside the model with the given extension, or an untitled one (in the folder used last). */
	public File suggestFile(String ext) {
		// Without a model file the name is relative, for example "untitled.fds" for ext "fds".
		return new File(d_filename != null ? FilenameManager.changeExtension(d_filename, ext) : "untitled." + ext);
	}

	public FDSVersion getFDSCompability() {
		// Compares the stored compatibility string with each supported version's toString; if
		// nothing matches, including when no value is stored, Version.FDS_DESIGN is returned.
		for (FDSVersion v : FDSVersion.getSupported())
			if (v.toString().equals(PyroPrefs.getString(PyroPrefs.PREF_FDSCOMPABILITY)))
				return v;
		return Version.FDS_DESIGN;
	}

	public void setFDSCompability(FDSVersion v) {
		// Stored as the version's string, which is exactly the form getFDSCompability matches
		// against.
		PyroPrefs.set(PyroPrefs.PREF_FDSCOMPABILITY, v.toString(), false);
	}

	public void setSnapToSpacing(double spacing) {
		// Ignored without a window, as is setView below.
		if (d_view != null)
			d_view.setSketchGridSpacing(spacing);
	}

	public void setView(eltabex.domain.view.CameraState cam, View.NavTool nav) {
		if (d_view != null)
			d_view.setView(cam, nav);
	}

	public void showError(Throwable t) {
		error(new guiExceptionError(t));
	}

	/** Stores the state of the application (formats, colours, view options) and the preferences. */
	@Override
	public void savePreferences() {
		FDSRenderProps.IDecimalFormatter f = d_renderProps.getDecimalFormatter();
		// The formatter kind and its settings are stored so that savedFormatter can rebuild an
		// equal one. General keeps its precision, Aligned keeps its width and decimals, and any
		// other formatter is recorded as scientific.
		if (f instanceof FDSRenderProps.GeneralFormatter) {
			PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_GENERAL, false);
			PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, ((FDSRenderProps.GeneralFormatter) f).precision, false);
		} else if (f instanceof FDSRenderProps.AlignedFormatter) {
			PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_ALIGNED, false);
			PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, ((FDSRenderProps.AlignedFormatter) f).width, false);
			PyroPrefs.set(PyroPrefs.FDSFormatAlignedDec, ((FDSRenderProps.AlignedFormatter) f).numDecimals, false);
		} else
			PyroPrefs.set(PyroPrefs.FDSFormatProp, PyroPrefs.FDSFORMAT_SCIENTIFIC, false);
		// Colours and view options are put into the preferences first, and the base class writes
		// them last so these entries are included.
		d_colors.store(getPrefs());
		if (d_view != null)
			d_view.savePreferences();
		superSavePreferences();
	}

	/** Writes the preferences as they are set. */
	public void superSavePreferences() {
		// Bypasses the override, so formatter, colour and view state are not collected again
		// before writing.
		super.savePreferences();
	}

	private static FDSRenderProps.IDecimalFormatter savedFormatter() {
		// The reverse of savePreferences. The default branch covers both the general kind and any
		// unrecognised stored value, which then uses the stored general precision.
		switch (PyroPrefs.getInt(PyroPrefs.FDSFormatProp)) {
		case PyroPrefs.FDSFORMAT_SCIENTIFIC:
			return new FDSRenderProps.ScientificFormatter();
		case PyroPrefs.FDSFORMAT_ALIGNED:
			return new FDSRenderProps.AlignedFormatter(PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth),
					PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedDec));
		default:
			return new FDSRenderProps.GeneralFormatter(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
		}
	}

	private File dataDir() {
		// A hidden folder in the user's home directory, named "." followed by the application
		// name.
		return new File(System.getProperty("user.home"), "." + getName());
	}

	private void modelChanged(Events evts) {
		// A file-name change, sent after a save, clears the flag, and in that same batch it also
		// stops other channels' changes from marking the model modified.
		boolean fileChanged = evts.getEvents(PyroMod.class).containsChange(PyroMod.EVT_FILENAME_CHANGED);
		if (fileChanged)
			d_modified = false;
		// Outside a file-name change, any channel that reports an added or removed object, or any
		// change not marked NonModifyingEvent, marks the model modified. Once set, the flag stays
		// set until the next file-name change.
		for (EventChannel<?> c : evts.getChannels())
			if (!fileChanged && (!c.getAddedObjs().isEmpty() || !c.getRemovedObjs().isEmpty()
					|| c.getChanges().stream().anyMatch(k -> !(k instanceof NonModifyingEvent))))
				d_modified = true;
		// A preference change restarts autosave so that new on/off and interval settings take
		// effect.
		if (evts.getEvents(PyroMod.class).containsChange(PyroMod.EVT_PREFS_CHANGED))
			updateAutosave();
		// Updaters run after the modified flag is settled and before the title is refreshed.
		d_updaters.forEach(u -> u.accept(evts));
		updateTitle();
	}

	private void updateTitle() {
		// For example "<app name> - room.psm *" for a changed model, or "Untitled" when there is
		// no file. Nothing happens before the window exists.
		if (d_frame != null)
			d_frame.setTitle(Version.APP_NAME + " - " + (d_filename == null ? Intl.intl("Untitled") : new File(d_filename).getName())
					+ (d_modified ? " *" : ""));
	}

	private void updateAutosave() {
		// The running schedule is cancelled first, so restarts never stack two autosaves. A new
		// one starts only with a window and with the preference on.
		d_backup.cancelAutosave();
		if (d_frame != null && PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE))
			d_backup.startAutosave(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL), "autosave.psm", f -> {
				try {
					// The write is moved onto the Swing event thread and waited for, so the model
					// is serialized on the thread that edits it rather than on the autosave's
					// thread.
					SwingUtilities.invokeAndWait(() -> {
						// Skips the write when nothing changed. Autosaving never clears
						// d_modified, so the title star and the save prompt remain afterwards.
						if (!d_modified)
							return;
						try {
							writeModel(f);
						} catch (IOException e) {
							// A failed autosave is only printed, and later ticks still run.
							e.printStackTrace();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
	}

	// ---------------------------------------------------------------------------------------------
	// files
	// ---------------------------------------------------------------------------------------------

	/** Opens the model file fn (without a window, as scripts open it). */
	public void open(String fn) {
		// Does not ask to save; callers such as openChosen and the recent-files menu do that
		// first. With a window, the open runs as a task that resets the camera and runs even while
		// the current model is write-protected.
		if (d_view == null)
			new ScriptApi().open(d_mod, fn);
		else
			d_mod.getTaskManager().exec(new OpenModelTask(this, d_mod, fn), Intl.intl("Open Model"),
					PyroTaskManager.OPT_RESET_CAMERA | PyroTaskManager.OPT_IGNORE_WRITE_PROTECT);
	}

	private void importFDS(String fn) {
		// The import runs without OPT_IGNORE_WRITE_PROTECT, unlike opening a model, but still
		// resets the camera.
		if (promptSaveIfModified(true))
			d_mod.getTaskManager().exec(new ImportFDSFile(this, d_mod, fn), Intl.intl("Import FDS File"),
					PyroTaskManager.OPT_RESET_CAMERA);
	}

	private void newModel() {
		if (!promptSaveIfModified(true))
			return;
		// Resetting the model and clearing the file name happen in one task, so the next save goes
		// to Save As.
		d_mod.getTaskManager().exec(new AOneTimeTask() {
			@Override
			public void run() {
				d_mod.resetModel(true);
				setFilename(null, false);
			}
		}, Intl.intl("New Model"), PyroTaskManager.OPT_RESET_CAMERA | PyroTaskManager.OPT_IGNORE_WRITE_PROTECT);
	}

	private void openChosen() {
		if (!promptSaveIfModified(true))
			return;
		// Returns null when the chooser is cancelled, and then nothing opens.
		File f = getFilenames().getOpenFile(d_frame, "psm", Intl.intl("EltaBex Models"));
		if (f != null)
			open(f.getPath());
	}

	/**
	 * Asks whether to save a changed model first.
	 *
	 * @param cancel whether the user may cancel
	 * @return false if the user cancelled or the save failed
	 */
	public boolean promptSaveIfModified(boolean cancel) {
		// Applies a pending record-view edit first, so it reaches the model before d_modified is
		// checked.
		applyRecordEdits();
		if (!d_modified)
			return true;
		// With cancel false the dialog offers only Yes and No.
		int rc = JOptionPane.showConfirmDialog(getActiveFrame(), Intl.intl("The model has changed. Save the changes?"),
				Intl.intl("Save Changes?"), cancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
		// Yes returns the save's own result, so a cancelled Save As or a failed write also stops
		// the caller.
		if (rc == JOptionPane.YES_OPTION)
			return save();
		// No returns true. Cancel, and closing the dialog (CLOSED_OPTION), return false.
		return rc == JOptionPane.NO_OPTION;
	}

	private boolean save() {
		// An untitled model or a reserved file goes to Save As; otherwise the current file is
		// overwritten.
		return d_filename == null || d_reserved ? saveAs() : save(new File(d_filename));
	}

	private boolean saveAs() {
		File f = getFilenames().getSaveFile(d_frame, Intl.intl("Save Model"), suggestFile("psm"), "psm", Intl.intl("EltaBex Models"));
		// A cancelled chooser gives false without writing anything.
		return f != null && save(f);
	}

	private boolean save(File f) {
		applyRecordEdits();
		// The wait cursor is ended in the finally block, so it is restored even when the write
		// fails.
		beginWaitCursor();
		try {
			writeModel(f);
		} catch (IOException e) {
			// On failure the file name and the recent-files list stay unchanged and the caller
			// gets false.
			PyroGuiUtil.showError(this, Intl.intl("File Error"), Intl.intl("Could not save the model."), e);
			return false;
		} finally {
			endWaitCursor();
		}
		// The bookkeeping below runs only after a successful write. The event at the end makes
		// modelChanged clear the modified flag and refresh the title.
		setFilename(f.getPath(), false);
		d_mru.usedFile(f.getPath());
		d_mod.getEvents().changed(d_mod, PyroMod.EVT_FILENAME_CHANGED);
		return true;
	}

	/** Hands the model an edit of the additional records that has not yet lost the focus. */
	private void applyRecordEdits() {
		if (d_records != null && d_records.isModified()) {
			// The flag is cleared after applying so the same edit is not applied a second time by
			// a later call.
			d_records.applyChanges();
			d_records.setModified(false);
		}
	}

	/** Writes the model and the view state that {@link OpenModel} reads after it. */
	private void writeModel(File f) throws IOException {
		// try-with-resources closes the stream, which flushes the buffer, whether or not the write
		// succeeds.
		try (EltaBexObjectOutputStream out = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			d_mod.saveModel(out);
			// Four view values follow the model in this order: snap spacing, the background-image
			// flag, the snapper and the filter properties. The reader must consume them in the
			// same order. Without a window, the default snap spacing preference, true, the
			// sketch-grid snapper and new filter properties are written instead.
			out.writeDouble(d_view != null ? d_view.getSketchGridSpacing() : PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing));
			out.writeBoolean(d_view == null || d_view.getShowBGImagesAction().isSelected());
			out.writeInt(d_view != null ? d_view.getCurrentSnapper() : ModelView.SNAPPER_SKETCH_GRID);
			out.writeObject(d_view != null ? d_view.getFilterProps() : new ModelView.ModelViewFilterProps());
		}
	}

	private void exportFDS() {
		File f = getFilenames().getSaveFile(d_frame, Intl.intl("Export FDS File"), suggestFile("fds"), "fds", Intl.intl("FDS Files"));
		// Nothing is written when the chooser is cancelled.
		if (f != null)
			writeFDS(f);
	}

	private boolean writeFDS(File f) {
		// A pending record edit is applied first so it appears in the rendered file.
		applyRecordEdits();
		try {
			// Creates the parent folder, because run files go into a subfolder named after the
			// model (see runFile) that may not exist yet.
			f.getAbsoluteFile().getParentFile().mkdirs();
			// The FDS text is rendered from the model in memory using the current decimal
			// formatter, not from the saved model file.
			FDS.newRenderer(d_mod).renderFile(f, d_renderProps);
			return true;
		} catch (IOException e) {
			PyroGuiUtil.showError(this, Intl.intl("File Error"), Intl.intl("Could not write the FDS file."), e);
			return false;
		}
	}

	private void snapshot() {
		File f = getFilenames().getSaveFile(d_frame, Intl.intl("Snapshot"), suggestFile("png"), "png", Intl.intl("PNG Images"));
		// The snapshot dialog works on the 3D view, which exists whenever this menu does.
		if (f != null)
			new SnapshotDialog(d_frame, this, d_view, f).doModal();
	}

	private void importBIM() {
		File f = getFilenames().getOpenFile(d_frame, "txt", Intl.intl("BIM Text Files"));
		if (f == null)
			return;
		// A one-element array lets the anonymous task hand its result back to this method. It
		// stays false if the task does not run.
		boolean[] read = new boolean[1];
		d_mod.getTaskManager().exec(new AOneTimeTask() {
			@Override
			public void run() {
				read[0] = d_mod.readBIMFile(f.getPath());
			}
		}, Intl.intl("Import BIM File"), PyroTaskManager.OPT_RESET_CAMERA);
		// No error message for a write-protected model, where this task runs without
		// OPT_IGNORE_WRITE_PROTECT.
		if (!read[0] && !d_mod.isWriteProtected())
			JOptionPane.showMessageDialog(d_frame, Intl.intl("Could not read the BIM file."));
	}

	/** Protects the model from changes with a password, or lifts the protection given the password. */
	private void writeProtect() {
		// The current state picks the mode: an unprotected model gets protected, and a protected
		// one gets unprotected.
		boolean protect = !d_mod.isWriteProtected();
		JPasswordField pw = new JPasswordField(16);
		String title = protect ? Intl.intl("Write Protect Model") : Intl.intl("Remove Write Protection");
		JOptionPane pane = new JOptionPane(new Object[] { protect ? Intl.intl("Password that will lift the protection:")
				: Intl.intl("Password:"), pw }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// The dialog is built from the pane rather than with a showXxxDialog call so the focus
		// listener can be attached; the dialog from createDialog is modal, so setVisible blocks
		// until it closes.
		JDialog dlg = pane.createDialog(d_frame, title);
		// the password typed at once goes into its field, not to the OK button
		dlg.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				pw.requestFocusInWindow();
			}
		});
		dlg.setVisible(true);
		dlg.dispose();
		// getValue holds an Integer after a button press and something else when the dialog is
		// closed. Comparing through equals handles every case without unboxing.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
			return;
		byte[] hash;
		try {
			// Only the SHA-256 digest of the UTF-8 bytes of the password is stored or compared.
			// SHA-256 is an algorithm every Java platform must provide.
			hash = MessageDigest.getInstance("SHA-256").digest(new String(pw.getPassword()).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			showError(e);
			return;
		}
		// Lifting the protection requires the digest to match the stored hash byte for byte;
		// otherwise the method stops after the message.
		if (!protect && !MessageDigest.isEqual(hash, d_mod.getWriteProtectedPassHash())) {
			JOptionPane.showMessageDialog(d_frame, Intl.intl("Wrong password."), title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		d_mod.getTaskManager().exec(new AOneTimeTask() {
			@Override
			public void run() {
				// Protecting stores the new digest. Lifting replaces the stored hash with an empty
				// array.
				d_mod.setWriteProtected(protect, protect ? hash : new byte[0]);
			}
		}, title, PyroTaskManager.OPT_IGNORE_WRITE_PROTECT);
		// The model is marked modified here, and the title refreshed, so the new protection state
		// is offered for saving.
		d_modified = true;
		updateTitle();
	}

	/** The custom actions of the JavaScript plug-ins in the install folder's "plugins". */
	private List<Action> loadPlugins() {
		List<Action> rv = new ArrayList<>();
		// Only names ending in ".js" (case-sensitive) are used. listFiles gives null when the
		// folder is missing, which results in no plug-ins.
		File[] files = new File(getInstallDir(), "plugins").listFiles((d, n) -> n.endsWith(".js"));
		if (files != null) {
			// Sorted by path so the menu order is stable, for example "a.js" before "b.js".
			Arrays.sort(files);
			for (File f : files)
				try {
					// A script that fails to load is reported on stderr and skipped, and the
					// remaining scripts still load.
					rv.add(new ScriptAction(f));
				} catch (Exception e) {
					System.err.println(f + ": " + e);
				}
		}
		return rv;
	}

	private String newName(Class<? extends IPyroObject> cls) {
		// Draws a name from the model's name set for that class.
		return d_mod.getNames(cls).generateName();
	}

	private static AABoxGeom unitBox() {
		// A unit cube from 0 to 1 on each axis, the starting shape for new obstructions, holes,
		// init regions and particle clouds.
		return new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
	}

	private void setActiveReaction() {
		// Offers every reaction in the model, labelled by name, with the current active reaction
		// preselected.
		SetActiveReacDlg dlg = new SetActiveReacDlg(new ArrayList<>(d_mod.getReactions().flatten()), Reaction::getName,
				d_mod.getReactions().getActiveReaction());
		// A result of 1 from doModal means OK, as with every dialog in this class; only then is
		// the active reaction changed through an undoable task.
		if (dlg.doModal() == 1)
			d_mod.getTaskManager().exec(d_mod.getReactions().taskSetActiveReaction(dlg.getSelectedReac()),
					Intl.intl("Set Active Reaction"));
	}

	private boolean exit() {
		// A cancelled or failed save stops the exit. The frame's close() passes this false on, so
		// the window stays open.
		if (!promptSaveIfModified(true))
			return false;
		// Preferences are saved and autosave is stopped before the window is disposed and the JVM
		// exits with status 0.
		savePreferences();
		d_backup.cancelAutosave();
		d_frame.dispose();
		System.exit(0);
		return true;
	}

	/** Menu of the files used last, kept in the preferences. */
	public class RecentFiles extends JMenu {
		private static final long serialVersionUID = 1L;
		/**
		 * At most eight entries, stored under the keys key+"0" to key+"7".
		 */
		private static final int MAX = 8;
		private final String d_key;
		private final Consumer<String> d_open;

		RecentFiles(String title, String key, Consumer<String> open) {
			super(title);
			d_key = key;
			d_open = open;
			rebuild();
		}

		/** Puts fn first in the list. */
		public void usedFile(String fn) {
			List<String> files = files();
			// Any older copy is removed before fn is put first, so the list holds no duplicates;
			// for example, using b in [a, b, c] gives [b, a, c].
			files.remove(fn);
			files.add(0, fn);
			// All eight slots are rewritten. Slots beyond the list's length are removed, and a
			// ninth entry drops off because only the first eight are written.
			for (int i = 0; i < MAX; i++)
				if (i < files.size())
					setPreference(d_key + i, files.get(i));
				else
					getPrefs().remove(d_key + i);
			rebuild();
		}

		private List<String> files() {
			List<String> rv = new ArrayList<>();
			// Reading stops at the first empty slot, so an empty slot hides every entry after it.
			for (int i = 0; i < MAX && getPreference(d_key + i) != null; i++)
				rv.add(getPreference(d_key + i));
			return rv;
		}

		private void rebuild() {
			removeAll();
			for (String f : files())
				add(new JMenuItem(f)).addActionListener(e -> d_open.accept(f));
			// The menu is disabled while it has no entries.
			setEnabled(getItemCount() > 0);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// running FDS
	// ---------------------------------------------------------------------------------------------

	/** Runs FDS or Smokeview on the model, whose FDS file is written in a folder beside the model. */
	private class RunAction extends guiAction implements Actions.IRunFDSAction {
		private static final long serialVersionUID = 1L;
		private final int d_mode;

		RunAction(String name, int mode) {
			super(name);
			putValue(SHORT_DESCRIPTION, name);
			d_mode = mode;
		}

		@Override
		public File getFDSFile(File modelFile, PyroMod mod) {
			// The same location that runFDS writes to and that resultsDir uses.
			return runFile(modelFile);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action is remembered as the dropdown's last-used one before the run starts.
			// d_runDropdown is set in buildWindow before any run action can fire.
			d_runDropdown.d_selected = this;
			runFDS(getName(), d_mode);
		}
	}

	/** The tool bar button of the run actions; its selected action is the run action used last. */
	public static class RunDropDown extends DropDownButton {
		private static final long serialVersionUID = 1L;
		private Action d_selected;

		RunDropDown(List<? extends Action> actions) {
			super(actions);
			// The first action starts out selected, so the list must not be empty (get(0) throws
			// on an empty list).
			d_selected = actions.get(0);
		}

		public Action getSelectedAction() {
			return d_selected;
		}
	}

	private static File runFile(File modelFile) {
		// The folder and the file are both named after element 0 of splitFilename on the model's
		// name. With base "room" the result is <model folder>/room/room.fds.
		String base = FilenameManager.splitFilename(modelFile.getName())[0];
		return new File(new File(modelFile.getAbsoluteFile().getParentFile(), base), base + ".fds");
	}

	private void runFDS(String title, int mode) {
		// Viewing existing results writes nothing, so it skips the checks.
		if (mode != RUN_VIEW) {
			for (ARunFDSValidation v : new ARunFDSValidation[] { new VentCollapseValidation(),
					new ExposedOverlapValidation(), new FlameConditionValidation() }) {
				Collection<IPyroObject> objs = v.validateModel(this, d_mod);
				// The three checks run in order. A check that finds objects shows a prompt, and a
				// result of 1 there selects those objects and cancels the run; any other result
				// moves on to the next check.
				if (!objs.isEmpty() && v.getPrompt(d_frame, objs.size()).doModal() == 1) {
					d_mod.getSelectionModel().setSelection(objs);
					return;
				}
			}
		}
		// An untitled or reserved model must first be saved under a new name, and cancelling ends
		// the run. Otherwise a changed model is saved only when the autosave-on-run preference is
		// on, and a failed save ends the run.
		if (d_filename == null || d_reserved ? !saveAs()
				: d_modified && PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS) && !save())
			return;
		// d_filename is set by this point, because the condition above either confirmed it or a
		// successful Save As set it.
		File fds = runFile(new File(d_filename));
		SimParams.OpenMp omp = d_mod.getSimParams().getOpenMp();
		List<Grid> grids = new ArrayList<>();
		// Only enabled meshes count. Their number is passed as the process count for parallel and
		// cluster runs.
		for (Grid g : d_mod.getGridManager().flatten())
			if (g.isEnabled())
				grids.add(g);
		Map<String, Integer> hosts = null;
		if (mode == RUN_CLUSTER) {
			ClusterFDSDlg dlg = new ClusterFDSDlg(d_frame, grids, d_mod);
			dlg.setFDSFile(fds);
			// Cancelling the cluster dialog stops the run. On OK, the dialog's output file
			// replaces the default FDS file and supplies the host map.
			if (dlg.doModal() != 1)
				return;
			fds = dlg.getOutFile();
			hosts = dlg.getHosts();
		}
		// Viewing skips writing and opens the results that are already there. A write failure has
		// already been reported, so the method just returns.
		if (mode != RUN_VIEW && !writeFDS(fds))
			return;
		FDSRunMonitor mon = new FDSRunMonitor(title, fds.getAbsolutePath());
		// hosts is assigned more than once, so the lambda needs this effectively final copy.
		Map<String, Integer> clusterHosts = hosts;
		// the monitor waits for the run, which must not hold up the window
		new Thread(() -> {
			switch (mode) {
			case RUN_LOCAL:
				mon.startFDS(omp);
				break;
			case RUN_PARALLEL:
				mon.startFDSmpi(grids.size(), omp);
				break;
			case RUN_CLUSTER:
				mon.startClusterFDS(clusterHosts, grids.size(), new File(PyroPrefs.getFDSLocation()), omp);
				break;
			case RUN_PREVIEW:
				mon.previewSmokeview(omp);
				break;
			// RUN_VIEW is handled here, since it is the only mode without its own case.
			default:
				mon.startSmokeview();
			}
		}, "FDS run").start();
	}

	/** The folder of the model's FDS results, or null (with a message) if the model has no file. */
	private File resultsDir() {
		// Results exist only for a model saved under its own name; in any other case the user is
		// told and null is returned.
		if (d_filename != null && !d_reserved)
			return runFile(new File(d_filename)).getParentFile();
		JOptionPane.showMessageDialog(d_frame, Intl.intl("Save the model and run FDS first."));
		return null;
	}

	private void archiveResults() {
		File dir = resultsDir();
		if (dir == null)
			return;
		// With no results folder there is nothing to archive.
		if (!dir.isDirectory()) {
			JOptionPane.showMessageDialog(d_frame, Intl.intl("There are no results to archive."));
			return;
		}
		ArchiveResultsDlg dlg = new ArchiveResultsDlg(d_frame);
		// The default name is the results folder's name followed by "_", the date and the time to
		// the minute.
		dlg.setName(dir.getName() + new SimpleDateFormat("_yyyyMMdd_HHmm").format(new Date()));
		if (dlg.doModal() != 1)
			return;
		try {
			// The archive is placed beside the results folder. The record is added only if
			// archiving succeeds; an IOException is shown and no record is added.
			dlg.getMethod().archive(dir, dir.getParentFile(), dlg.getName(), dlg.getRetainCurrentResults(), dlg.getOptions());
			d_mod.getResultsArchive().addArchive(new ResultsArchive.Record(dlg.getName(), dlg.getMethod(), System.currentTimeMillis()));
		} catch (IOException e) {
			showError(e);
		}
	}

	private void restoreResults() {
		File dir = resultsDir();
		if (dir == null)
			return;
		RestoreResultsDlg dlg = new RestoreResultsDlg(d_frame);
		dlg.setDefaultDestination(dir);
		// Offers the archives recorded for the folder that holds the results folder.
		dlg.load(d_mod.getResultsArchive().getActiveArchives(dir.getParentFile()));
		if (dlg.doModal() != 1)
			return;
		ResultsArchive.Record rec = dlg.getSelectedRecord();
		try {
			// the user agreed to replace what the destination holds
			if (dlg.getDestinationDir().exists())
				IOUtil.delete(dlg.getDestinationDir());
			// Runs after any existing destination has been deleted.
			rec.method.restore(dir.getParentFile(), rec.name, dlg.getDestinationDir(), dlg.getRetainArchive());
			// When the archive is not kept, its record is removed as well.
			if (!dlg.getRetainArchive())
				d_mod.getResultsArchive().deleteArchive(rec);
		} catch (IOException e) {
			showError(e);
		}
	}

	private void plotTimeHistory() {
		// The chooser starts in the results folder when one exists; otherwise it gets null and
		// starts wherever the chooser decides.
		File dir = d_filename == null || d_reserved ? null : runFile(new File(d_filename)).getParentFile();
		File f = getFilenames().getOpenFile(d_frame, dir != null && dir.isDirectory() ? dir : null, "csv",
				Intl.intl("FDS Time History Files"));
		if (f != null)
			TimeHistoryPlotDlg.open(d_frame, new TimeHistoryData(f));
	}

	private void editOpenMp() {
		OpenMpDlg dlg = new OpenMpDlg(d_frame);
		dlg.initFrom(d_mod.getSimParams().getOpenMp());
		// OK saves the OpenMP settings through an undoable task.
		if (dlg.doModal() == 1)
			d_mod.getTaskManager().exec(dlg.getSaveTask(d_mod.getSimParams().getOpenMp()), Intl.intl("OpenMP Settings"));
	}

	// ---------------------------------------------------------------------------------------------
	// edit
	// ---------------------------------------------------------------------------------------------

	private void showOnlySelected() {
		// The selection is flattened to model objects and copied to a list used as the visibility
		// test, so every geometry object not in the list is hidden.
		Collection<IModelObj> sel = new ArrayList<>(Hierarchy.flatten(d_mod.getSelectionModel().getSelection(), IModelObj.class));
		Actions.setVisible(d_mod, d_mod.getAllGeom(), sel::contains, Intl.intl("Show Only Selected"));
	}

	private void find() {
		String text = JOptionPane.showInputDialog(d_frame, Intl.intl("Find the objects whose name contains:"), Intl.intl("Find"),
				JOptionPane.QUESTION_MESSAGE);
		// A cancelled dialog gives null and an empty entry gives ""; both end the search without
		// touching the selection.
		if (text == null || text.isEmpty())
			return;
		List<IPyroObject> found = new ArrayList<>();
		// Case-insensitive substring match on names; objects without a name, and objects that are
		// not INamed, are skipped.
		for (IPyroObject o : d_mod.getSelectableMembers())
			if (o instanceof INamed && ((INamed) o).getName() != null
					&& ((INamed) o).getName().toLowerCase().contains(text.toLowerCase()))
				found.add(o);
		// The selection is replaced even when nothing matched, which clears it.
		d_mod.getSelectionModel().setSelection(found);
		if (found.isEmpty())
			JOptionPane.showMessageDialog(d_frame, Intl.intl("No object has a name containing that text."));
	}

	private void setUnitSystem(UnitSystem us) {
		d_units = us;
		// The choice is stored in the preferences, and the event lets unit-dependent displays
		// refresh.
		PyroPrefs.set(PyroPrefs.UnitSystemProp, us.getSystemName(), false);
		d_mod.getEvents().changed(d_mod, PyroMod.EVT_UNITSYSTEM_CHANGED);
	}

	// ---------------------------------------------------------------------------------------------
	// the window
	// ---------------------------------------------------------------------------------------------

	/** Opens the main window, building it on first use. */
	public void showApp() {
		// The window is built once; later calls only show it and bring it to the front.
		if (d_frame == null)
			buildWindow();
		d_frame.setVisible(true);
		d_frame.toFront();
	}

	private void buildWindow() {
		// The crash handler is installed only when a window is built.
		setCrashHandler(CrashHandler.INSTANCE);
		d_frame = new guiFrame(Version.FULL_APP_NAME) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean close() {
				// Closing the window goes through exit(), so cancelling the save prompt keeps it
				// open.
				return exit();
			}
		};
		setMainFrame(d_frame);
		// The view is created before the menus because many menu items are actions that come from
		// it.
		d_view = new ModelView(d_mod, d_colors);

		PyroTreeView tree = new PyroTreeView(d_mod);
		guiToolBar treeBar = new guiToolBar();
		treeBar.add(tree.getAutoExpandButton());
		treeBar.add(tree.getExpandAllButton());
		treeBar.add(tree.getCollapseAllButton());
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.add(treeBar, BorderLayout.NORTH);
		treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
		// d_records is assigned inline here; a resize weight of 0.75 gives the 3D view three
		// quarters of any extra height.
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, d_view.getViewComponent(), d_records = new RecordView(d_mod));
		right.setResizeWeight(0.75);

		guiAction newAct = action(Intl.intl("New"), Accelerators.NEW, this::newModel);
		guiAction openAct = action(Intl.intl("Open..."), Accelerators.OPEN, this::openChosen);
		guiAction saveAct = action(Intl.intl("Save"), Accelerators.SAVE, this::save);
		guiAction undoAct = action(Intl.intl("Undo"), Accelerators.UNDO, () -> d_mod.getTaskManager().undo());
		guiAction redoAct = action(Intl.intl("Redo"), Accelerators.REDO, () -> d_mod.getTaskManager().redo());
		ImportAction importAct = new ImportAction();
		// These four modes fill the toolbar dropdown and the Analysis menu. The RUN_VIEW action
		// appears only in the menu.
		List<RunAction> runs = Arrays.asList(new RunAction(Intl.intl("Run FDS..."), RUN_LOCAL),
				new RunAction(Intl.intl("Run FDS Parallel..."), RUN_PARALLEL),
				new RunAction(Intl.intl("Run FDS on Cluster..."), RUN_CLUSTER), new RunAction(Intl.intl("Run Smokeview..."), RUN_PREVIEW));
		d_runDropdown = new RunDropDown(runs);

		guiToolBar toolBar = new guiToolBar();
		// Null entries become separators, and each button shows its text beside its icon.
		for (Action a : new Action[] { newAct, openAct, saveAct, null, undoAct, redoAct, null, importAct })
			if (a == null)
				toolBar.addSeparator();
			else {
				JButton b = toolBar.add(a);
				b.setHideActionText(false);
				b.setVerticalTextPosition(SwingConstants.CENTER);
				b.setHorizontalTextPosition(SwingConstants.TRAILING);
			}
		toolBar.addSeparator();
		toolBar.add(d_runDropdown);

		JMenuBar bar = new JMenuBar();
		// In the menus, null entries are separators and RecentFiles instances are added as
		// sub-menus through addItem's JMenuItem branch.
		bar.add(menu(Intl.intl("File"), newAct, openAct, d_mru, null, saveAct, action(Intl.intl("Save As..."), this::saveAs), null,
				importAct, d_fdsMru, action(Intl.intl("Import BIM File..."), this::importBIM),
				action(Intl.intl("Export FDS File..."), this::exportFDS), new ExportSmokeINIFileAction(),
				action(Intl.intl("Snapshot..."), this::snapshot), null,
				action(Intl.intl("Preferences..."), () -> {
					PreferencesDialog dlg = new PreferencesDialog();
					// The preferences are saved only when the dialog returns OK.
					if (dlg.doModal() == 1)
						dlg.saveData();
				}),
				action(Intl.intl("Libraries..."), () -> new LibraryDlg(d_frame, Surface.class).doModal()),
				action(Intl.intl("Write Protection..."), this::writeProtect), null,
				action(Intl.intl("Exit"), this::exit)));
		// Select All selects only geometry objects, which is the same set Show All makes visible.
		bar.add(menu(Intl.intl("Edit"), undoAct, redoAct, null, Actions.getCutAction(), Actions.getCopyAction(),
				Actions.getPasteAction(), Actions.getDeleteAction(), null,
				action(Intl.intl("Select All"), () -> d_mod.getSelectionModel().setSelection(new ArrayList<>(d_mod.getAllGeom()))),
				action(Intl.intl("Find..."), Accelerators.FIND, this::find), Actions.getEditNodeAction(), null,
				Actions.getHideAction(), Actions.getShowAction(), action(Intl.intl("Show All"), Accelerators.SHOW_ALL,
						() -> Actions.setVisible(d_mod, d_mod.getAllGeom(), o -> true, Intl.intl("Show All"))),
				action(Intl.intl("Show Only Selected"), Accelerators.FILTER, this::showOnlySelected)));

		ActionsMesh.MergeMeshAction merge = new ActionsMesh.MergeMeshAction();
		ActionsMesh.RefineMeshAction refine = new ActionsMesh.RefineMeshAction();
		ActionsMesh.SplitMeshAction split = new ActionsMesh.SplitMeshAction();
		guiAction setActiveReac = action(Intl.intl("Set Active Reaction..."), this::setActiveReaction);
		JCheckBoxMenuItem evac = new JCheckBoxMenuItem(Intl.intl("FDS+Evac"));
		evac.addActionListener(e -> d_mod.setEvacEnabled(evac.isSelected()));
		// Runs on every event batch. refine is set before split because split copies refine's
		// state; both need at least one selected mesh. The reaction action needs at least one
		// reaction, and the Evac box mirrors the model's flag.
		d_updaters.add(e -> {
			merge.setEnabled(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(d_mod.getSelectionModel()));
			refine.setEnabled(!d_mod.getSelectionModel().flatten(Grid.class).isEmpty());
			split.setEnabled(refine.isEnabled());
			setActiveReac.setEnabled(!d_mod.getReactions().flatten().isEmpty());
			evac.setSelected(d_mod.getFdsEvacEnabled());
		});
		// New obstructions and vents take the model's default surface; a new particle cloud takes
		// the first particle type, or null when there is none.
		bar.add(menu(Intl.intl("Model"), action(Intl.intl("Simulation Parameters..."), () -> {
			SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(d_frame);
			if (dlg.doModal() == 1)
				dlg.saveData();
		}), null, action(Intl.intl("Edit Meshes..."), () -> Actions.editMeshes(null)), merge, refine, split, null,
				action(Intl.intl("Edit Surfaces..."), () -> Actions.editSurfaces(null)),
				action(Intl.intl("Edit Materials..."), () -> Actions.editMaterials(null)), action(Intl.intl("Edit Reactions..."), () -> Actions.editReactions(null)), setActiveReac, action(Intl.intl("Edit Species..."), () -> Actions.editSpecies(null)),
				action(Intl.intl("Edit Particles..."), () -> Actions.editParticles(null)), null,
				action(Intl.intl("Edit Zones..."), () -> Actions.editZones(null)), d_view.getManageFloorsAction(), action(Intl.intl("Edit Activation Controls..."), () -> Actions.editControls(null)), action(Intl.intl("Edit HVAC Components..."), () -> Actions.editHvac(null)), evac, null,
				action(Intl.intl("New Obstruction..."), () -> Actions.addModelObject(new Obstruction(newName(Obstruction.class),
						GeomNodeUtil.newNode(unitBox()), new Surface[] { d_mod.getDefaultSurface() }))),
				action(Intl.intl("New Hole..."), () -> Actions.addModelObject(new Hole(newName(Hole.class), GeomNodeUtil.newNode(unitBox())))),
				action(Intl.intl("New Vent..."), () -> Actions.addModelObject(new Vent(newName(Vent.class), d_mod.getDefaultSurface()))),
				action(Intl.intl("New Init Region..."), () -> Actions.addModelObject(new InitRegion(newName(InitRegion.class), unitBox()))),
				action(Intl.intl("New Particle Cloud..."), () -> Actions.addModelObject(new PartCloud(newName(PartCloud.class),
						d_mod.getPartList().flatten().stream().findFirst().orElse(null), unitBox()))), null,
				action(Intl.intl("Edit Heat Detector Models..."), () -> Actions.editHeatLinkModels(null)),
				action(Intl.intl("Edit Smoke Detector Models..."), () -> Actions.editSmokeLinkModels(null)),
				action(Intl.intl("Edit Sprinkler Link Models..."), () -> Actions.editSprinklerLinkModels(null)),
				action(Intl.intl("Edit Spray Models..."), () -> Actions.editSprayModel(null))));

		bar.add(menu(Intl.intl("Devices"), Actions.getNewDeviceAction(Intl.intl("New Gas-phase Device..."), GasPointMeasurer.class),
				Actions.getNewDeviceAction(Intl.intl("New Thermocouple..."), Thermocouple.class),
				Actions.getNewDeviceAction(Intl.intl("New Solid-phase Device..."), SolidPointMeasurer.class),
				Actions.getNewDeviceAction(Intl.intl("New Flow Measuring Device..."), FlowMeasurer.class),
				Actions.getNewDeviceAction(Intl.intl("New Heat Release Rate Device..."), AABoxMeasurer.class),
				Actions.getNewDeviceAction(Intl.intl("New Layer Zoning Device..."), LayerMeasurer.class),
				Actions.getNewDeviceAction(Intl.intl("New Beam Detector..."), PathObscurationMeasurer.class), null,
				Actions.getNewDeviceAction(Intl.intl("New Heat Detector..."), HeatDetector.class),
				Actions.getNewDeviceAction(Intl.intl("New Smoke Detector..."), SmokeDetector.class),
				Actions.getNewDeviceAction(Intl.intl("New Aspiration Sampler..."), AspiratorSampler.class),
				Actions.getNewDeviceAction(Intl.intl("New Aspiration Detector..."), Aspirator.class),
				Actions.getNewDeviceAction(Intl.intl("New Sprinkler Link..."), SprinklerLink.class), null,
				Actions.getNewDeviceAction(Intl.intl("New Sprinkler..."), Sprinkler.class),
				Actions.getNewDeviceAction(Intl.intl("New Nozzle..."), Nozzle.class), Actions.NEW_DRY_PIPE_ACTION, null,
				Actions.getNewDeviceAction(Intl.intl("New Simulation Control..."), ASimCtrlDevice.class)));

		bar.add(menu(Intl.intl("Output"), action(Intl.intl("Slices..."), () -> new SlcfDialog(d_frame).doModal()),
				action(Intl.intl("Boundary Quantities..."), () -> {
					BoundariesDlg dlg = new BoundariesDlg(d_frame, d_mod);
					if (dlg.doModal() == 1)
						d_mod.getTaskManager().exec(dlg.taskSaveValues(), Intl.intl("Save Boundary Quantities"));
				}), action(Intl.intl("Plot3D Data..."), () -> {
					Plot3dDlg dlg = new Plot3dDlg(d_frame, Intl.intl("Plot3D Data"), d_mod.getPlot3d(), 5,
							PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY);
					if (dlg.doModal() == 1)
						d_mod.getTaskManager().exec(dlg.taskSaveValues(), Intl.intl("Save Plot3D Data"));
				}), action(Intl.intl("Statistics..."), () -> Actions.editStatistics(null))));

		// The runs list is expanded into separate items by addItem's Collection branch.
		bar.add(menu(Intl.intl("Analysis"), runs, new RunAction(Intl.intl("View Results in Smokeview"), RUN_VIEW), null,
				action(Intl.intl("OpenMP Settings..."), this::editOpenMp), null,
				action(Intl.intl("Archive Results..."), this::archiveResults),
				action(Intl.intl("Restore Results..."), this::restoreResults), null,
				action(Intl.intl("Plot Time History Results..."), this::plotTimeHistory)));

		ViewActions.DuplicateView dupView = new ViewActions.DuplicateView();
		ViewActions.SaveViewpoint saveVp = new ViewActions.SaveViewpoint(false);
		ViewActions.ShowViewpoint showVp = new ViewActions.ShowViewpoint(false);
		ViewActions.CreationSection section = new ViewActions.CreationSection();
		ViewActions.AddSectionBox addBox = new ViewActions.AddSectionBox(false);
		ViewActions.ResetSectionBox resetBox = new ViewActions.ResetSectionBox(false);
		// These two name themselves only when enabled; the menu shows them by name while disabled.
		dupView.setName(Intl.intl("Duplicate View"));
		// Shown by name in the menu even while disabled.
		section.setName(Intl.intl("Create Section"));
		// The view and section actions re-check their enabled state against each event batch.
		d_updaters.add(e -> {
			dupView.updateEnabled(d_mod, e, true);
			saveVp.updateEnabled(d_mod, e, true);
			showVp.updateEnabled(d_mod, e, true);
			section.updateEnabled(d_mod, e, true);
			addBox.updateEnabled(d_mod, e, true);
			resetBox.updateEnabled(d_mod, e, true);
		});
		// Units and colour scheme are radio menus whose initial selection is the current object,
		// compared by identity.
		bar.add(menu(Intl.intl("View"), new ViewActions.AddViewAction(false), dupView, saveVp, showVp, null, section, addBox,
				resetBox, d_view.getClipFilterActions(), action(Intl.intl("Clipping Planes..."), () -> {
					ViewClipDlg dlg = new ViewClipDlg(d_frame);
					View view = d_mod.getViews().getActiveView();
					dlg.load(view);
					if (dlg.doModal() == 1)
						d_mod.getTaskManager().exec(dlg.taskSave(view), Intl.intl("Edit Clipping Planes"));
				}), null, action(Intl.intl("2D View"), () -> d_view.setMode(ViewMode.MV_2D)),
				action(Intl.intl("3D View"), () -> d_view.setMode(ViewMode.MV_3D)), d_view.getResetToAllAction(),
				d_view.getResetToSelectedAction(), null, d_view.getShowOriginAction(),
				d_view.getShowGuidesAction(), d_view.getShowPointerAction(), d_view.getShowAppearancesAction(),
				d_view.getShowOutlinesAction(), d_view.getUseSmoothShadingAction(), d_view.getDrawWireframeAction(),
				d_view.getShowBGImagesAction(), d_view.getUseSVNavAction(), d_view.getCutHolesAction(), null,
				d_view.getNoGridAction(), d_view.getSketchGridAction(), d_view.getModelGridsAction(),
				d_view.getEditSnapSizeAction(), d_view.getToolPropsAction(), null,
				choiceMenu(Intl.intl("Units"), Arrays.asList(SIUS.getInstance(), EnglishUS.getInstance()), d_units,
						UnitSystem::getSystemName, this::setUnitSystem),
				choiceMenu(Intl.intl("Colour Scheme"), d_colors.getSchemes(), d_colors.getCurrentColorScheme(),
						ColorScheme::getName, d_colors::setCurrentColorScheme)));

		List<Action> plugins = loadPlugins();
		// The Plug-ins menu appears only when at least one script loaded.
		if (!plugins.isEmpty())
			bar.add(menu(Intl.intl("Plug-ins"), plugins));
		// This key runs System.gc(), and the next binding throws an IllegalStateException on the
		// event thread with a message that names its key.
		d_frame.getRootPane().registerKeyboardAction(e -> System.gc(), Accelerators.GARBAGE_COLLECTOR, JComponent.WHEN_IN_FOCUSED_WINDOW);
		d_frame.getRootPane().registerKeyboardAction(e -> {
			throw new IllegalStateException("Crash requested with " + Accelerators.CRASH);
		}, Accelerators.CRASH, JComponent.WHEN_IN_FOCUSED_WINDOW);
		d_frame.setJMenuBar(bar);
		d_frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, right);
		d_frame.getContentPane().add(main, BorderLayout.CENTER);
		// Initial size 1280 by 860, with the tree panel 260 pixels wide.
		d_frame.setSize(1280, 860);
		main.setDividerLocation(260);
		d_frame.setLocationByPlatform(true);
		// Each updater runs once with the model's current events, so menu states are correct
		// before the first change arrives.
		d_updaters.forEach(u -> u.accept(d_mod.getEvents()));
		updateTitle();
		// Autosave can start only now, because updateAutosave requires d_frame.
		updateAutosave();
	}

	private static guiAction action(String name, Runnable run) {
		return action(name, null, run);
	}

	private static guiAction action(String name, KeyStroke key, Runnable run) {
		guiAction a = new guiAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
		// A null key stroke leaves the action without an accelerator.
		a.putValue(Action.ACCELERATOR_KEY, key);
		return a;
	}

	/** A menu of actions (check boxes for selectable ones), menu items, collections of them, null for a separator. */
	private static JMenu menu(String name, Object... items) {
		JMenu m = new JMenu(name);
		for (Object o : items)
			addItem(m, o);
		return m;
	}

	private static void addItem(JMenu m, Object o) {
		// The checks run in order: null becomes a separator, a Collection is expanded recursively,
		// a JMenuItem (including sub-menus) is added as it is, and a SelectableAction becomes a
		// check box. Anything else is cast to Action, which throws ClassCastException for other
		// types.
		if (o == null)
			m.addSeparator();
		else if (o instanceof Collection)
			((Collection<?>) o).forEach(i -> addItem(m, i));
		else if (o instanceof JMenuItem)
			m.add((JMenuItem) o);
		else if (o instanceof SelectableAction)
			m.add(new JCheckBoxMenuItem((Action) o));
		else
			m.add((Action) o);
	}

	private static <T> JMenu choiceMenu(String name, Collection<? extends T> items, T current, Function<T, String> label,
			Consumer<T> choose) {
		JMenu m = new JMenu(name);
		ButtonGroup group = new ButtonGroup();
		for (T t : items) {
			// An item starts selected only when it is the current object (identity, not equals).
			// The ButtonGroup keeps one item selected, and choosing an item passes its value to
			// the consumer.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(label.apply(t), t == current);
			item.addActionListener(e -> choose.accept(t));
			group.add(item);
			m.add(item);
		}
		return m;
	}
}
