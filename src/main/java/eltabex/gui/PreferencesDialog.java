/*
 * Builds a tabbed preferences dialog in which each of five panels copies stored settings into its
 * controls in loadData and writes them back in saveData. The constructor registers the panels in
 * an insertion-ordered map keyed by localized tab title. That order sets both the tab order and
 * the order in which panels are loaded and saved, and the constructor then fills every control
 * once through loadValues. saveData pauses the mediator's updates, lets every panel write its
 * values, persists the preferences, fires a preferences-changed event and resumes updates, so the
 * event follows all writes. ExeFileChooserPanel is not a component: it places a label, a read-only
 * path field, a browse button and an optional version label into a row of the panel that owns it.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Dialog whose content is a JTabbedPane of PrefsPanel tabs; callers use loadValues to refill the
 * controls and saveData to apply them.
 */
public class PreferencesDialog extends guiDialog {
    /**
     * LinkedHashMap keeps insertion order, so tabs and load/save passes follow the order of the
     * put calls in the constructor.
     */
    private final Map<String, PrefsPanel> d_tabPanels = new LinkedHashMap<>();
    /**
     * Resolved at construction by casting the running application to EltaBex, so the dialog can
     * only be built while that application is active.
     */
    private final PyroMod d_pyroMod = ((EltaBex) Application.getApp()).getMediator();

    /**
     * The panels must be in the map before the loop below, because the loop is the only place tabs
     * are added to the pane.
     */
    public PreferencesDialog() {
        super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"), 9);
        d_tabPanels.put(Intl.intl("EltaBex"), new EltaBexPanel());
        d_tabPanels.put(Intl.intl("Record View"), new RecordViewPanel());
        d_tabPanels.put(Intl.intl("FDS"), new FDSPanel());
        d_tabPanels.put(Intl.intl("SMV"), new SmokeviewPanel());
        d_tabPanels.put(Intl.intl("Display"), new DisplayPanel());

        final JTabbedPane tabPanel = new JTabbedPane();
        for (Map.Entry<String, PrefsPanel> entry : d_tabPanels.entrySet()) {
            PrefsPanel component = entry.getValue();
            // Gives every tab a 12-pixel empty margin on all four sides, set here rather than in
            // each panel.
            component.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            tabPanel.add(entry.getKey(), component);
        }
        getDialogPane().add(tabPanel, BorderLayout.CENTER);
        // Fills the controls from stored preferences so the dialog opens showing current values
        // rather than control defaults.
        loadValues();
    }

    /**
     * Calling this again discards any edits not yet saved, because every panel overwrites its
     * controls from storage.
     */
    public void loadValues() {
        for (PrefsPanel panel : d_tabPanels.values()) {
            panel.loadData();
        }
    }

    /**
     * Panels only push values into the preference stores; this method decides when they are
     * persisted and announced.
     */
    public void saveData() {
        d_pyroMod.pauseUpdates();
        for (PrefsPanel panel : d_tabPanels.values()) {
            panel.saveData();
        }
        // Persisting must come after the loop so the saved preferences include every panel's new
        // values.
        EltaBex.getApp().superSavePreferences();
        // Listeners are told only once, after all panels have written, with EVT_PREFS_CHANGED as
        // the event payload.
        d_pyroMod.getEvents().changed(d_pyroMod, new Object[]{PyroMod.EVT_PREFS_CHANGED});
        d_pyroMod.resumeUpdates();
    }

    /**
     * Contract for a tab: loadData reads stored settings into the controls, saveData writes the
     * controls back, and neither persists anything itself.
     */
    private abstract static class PrefsPanel extends guiPanel {
        public PrefsPanel(LayoutManager layoutManager) {
            super(layoutManager);
        }

        public abstract void loadData();

        public abstract void saveData();
    }

    /**
     * General tab: FDS output number formatting, autosave with its interval, backup on open,
     * record preview and the splash screen.
     */
    private static class EltaBexPanel extends PrefsPanel {
        private final guiCheckBox d_easyReadFormatBox;
        private final guiIntField d_easyReadPrecision;
        private final guiCheckBox d_autosave;
        private final ValueField<UnitDouble> d_autosaveInterval;
        private final guiCheckBox d_createBackupOnOpen;
        private final guiCheckBox d_recordPreview;
        private final guiCheckBox d_showSplash;

        public EltaBexPanel() {
            super(new GridBagLayout());
            TitleSeparator formatSeparator = new TitleSeparator(Intl.intl("FDS File Format"));
            d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
            // Precision field with a lower bound of 2 set by IntVR.above.
            d_easyReadPrecision = new guiIntField(IntVR.above(2, true));
            guiLabel precisionLabel = new guiLabel(Intl.intl("Max precision:"));
            // The precision field and its label are tied to the easy-read checkbox through
            // LinkStatus.
            LinkStatus.link(d_easyReadFormatBox, d_easyReadPrecision, precisionLabel);

            TitleSeparator optionsSeparator = new TitleSeparator(Intl.intl("Options"));
            d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
            // Interval defaults to 10 minutes and is validated against a lower bound of 0 minutes.
            d_autosaveInterval = ValueFields.udFld(new UnitDouble(10.0, NonSI.MINUTE),
                    UnitDoubleVR.above(new UnitDouble(0.0, NonSI.MINUTE), false),
                    UnitSystem.getSource(2));
            LinkStatus.link(d_autosave, d_autosaveInterval);
            d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));
            d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));
            d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));
            GridBagHelper helper = new GridBagHelper(this);
            helper.addFilledRow(formatSeparator);
            // The easy-read checkbox sits at the outer level, and the precision row below is
            // indented under it until unindent.
            helper.addIdentRow(d_easyReadFormatBox, 0);
            helper.indent();
            helper.addIdentRow(precisionLabel, d_easyReadPrecision);
            helper.unindent();
            helper.addFilledRow(optionsSeparator);
            helper.addIdentRow(d_autosave, d_autosaveInterval);
            helper.addIdentRow(d_createBackupOnOpen, 0);
            helper.addIdentRow(d_recordPreview, 0);
            helper.addIdentRow(d_showSplash, 0);
            helper.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex eltaBex = EltaBex.getApp();
            FDSRenderProps.IDecimalFormatter formatter = eltaBex.getFDSRenderProps().getDecimalFormatter();
            // The checkbox state is not stored separately; it is derived from whether the current
            // decimal formatter is a GeneralFormatter.
            d_easyReadFormatBox.setSelected(formatter instanceof FDSRenderProps.GeneralFormatter);
            // With a GeneralFormatter the field shows its precision; otherwise it falls back to
            // the stored FDSFormatGenPrecision, so the field still holds a usable number if the
            // user ticks the box.
            if (formatter instanceof FDSRenderProps.GeneralFormatter) {
                d_easyReadPrecision.setValue(((FDSRenderProps.GeneralFormatter) formatter).precision);
            } else {
                d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
            }
            d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
            d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
            d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
            d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));
            // The splash flag lives in the application's own prefs rather than in PyroPrefs, and
            // saveData writes it back to the same place.
            d_showSplash.setSelected(eltaBex.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
        }

        /**
         * Replaces the render properties' formatter instead of editing it, and never writes
         * FDSFormatGenPrecision.
         */
        @Override
        public void saveData() {
            FDSRenderProps.IDecimalFormatter formatter;
            EltaBex eltaBex = EltaBex.getApp();
            FDSRenderProps fdsRenderProps = eltaBex.getFDSRenderProps();
            // Ticked: a GeneralFormatter with the field's precision, for example 6 gives
            // GeneralFormatter(6). Unticked: a ScientificFormatter, and the typed precision is not
            // kept.
            if (d_easyReadFormatBox.isSelected()) {
                formatter = new FDSRenderProps.GeneralFormatter((Integer) d_easyReadPrecision.getValue());
            } else {
                formatter = new FDSRenderProps.ScientificFormatter();
            }
            fdsRenderProps.setDecimalFormatter(formatter);
            PyroPrefs.set(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected(), false);
            PyroPrefs.set(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue(), false);
            PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected(), false);
            PyroPrefs.set(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected(), false);
            eltaBex.getPrefs().set(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
        }
    }

    /**
     * Helper holding the widgets for one executable path stored under d_preferenceKey; with
     * detection on, it also shows the FDS version found in the chosen file.
     */
    private static class ExeFileChooserPanel {
        /**
         * Loaded once when the class initializes and shared by every browse button.
         */
        private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");
        private final guiLabel d_label;
        private final guiTextField d_locationTF;
        private final guiLabel d_versionLbl;
        private final String d_preferenceKey;
        private final JButton d_locationBtn;
        private final guiPanel d_parent;

        /**
         * Convenience form with version detection off, so d_versionLbl stays null.
         */
        public ExeFileChooserPanel(guiPanel parent, String preferenceKey, String label) {
            this(parent, preferenceKey, label, false);
        }

        /**
         * detectFDSComp decides whether a version label exists and whether browsing re-runs
         * detection.
         */
        public ExeFileChooserPanel(guiPanel parent, String preferenceKey, String label, final boolean detectFDSComp) {
            super();
            d_parent = parent;
            d_preferenceKey = preferenceKey;
            d_label = new guiLabel(label);
            d_locationTF = new guiTextField();
            d_locationTF.setEditable(false);
            d_locationTF.setColumns(35);
            d_locationBtn = new JButton(OPEN_ICON);
            // Browse handler: lets the user pick a file, then re-detects the version for the path
            // now in the text field, which is unchanged if the chooser was cancelled.
            d_locationBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getFile(parent);
                    if (detectFDSComp) {
                        detectFDSVersion(d_locationTF.getText());
                    }
                }
            });
            if (detectFDSComp) {
                // Size the label to fit the design version text, then leave it empty until a version is detected
                d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
                Dimension versionPrefSize = d_versionLbl.getPreferredSize();
                // Widens the preferred width by a tenth with integer arithmetic, for example 95
                // pixels becomes 104, so detected version text has some room.
                d_versionLbl.setPreferredSize(new Dimension((versionPrefSize.width * 11) / 10, versionPrefSize.height));
                // The tooltip is taken before the text is cleared, so the empty label still shows
                // the design version on hover.
                d_versionLbl.setToolTipText(d_versionLbl.getText());
                d_versionLbl.setText("");
            } else {
                d_versionLbl = null;
            }
        }

        /**
         * Returns at once when no version label exists, so load can call it for any chooser; the
         * wait cursor is shown on the owning panel during detection.
         */
        private void detectFDSVersion(String location) {
            if (d_versionLbl == null) {
                return;
            }
            d_parent.beginWaitCursor();
            File file = new File(location);
            try {
                FDSVersion compability = FDSVersion.detectCompability(file, 1000);
                // On success both the label and its tooltip show the detected compatibility.
                d_versionLbl.setText(compability.toString());
                d_versionLbl.setToolTipText(d_versionLbl.getText());
            } catch (IOException e) {
                // On an IOException the label shows a localized unknown-version text, and the
                // tooltip carries the exception's class name and localized message.
                d_versionLbl.setText(Intl.intl("Version: ?"));
                d_versionLbl.setToolTipText(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
            }
            // Placed after the try/catch so it runs both when detection succeeds and when it fails
            // with an IOException.
            d_parent.endWaitCursor();
        }

        public void addToPanel(GridBagHelper helper) {
            // Adds the whole chooser as one grid row: label, path field with weight 1.0, browse
            // button, then the version label, which may be null.
            helper.addIdentRow(d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl);
        }

        /**
         * A missing stored location becomes an empty string so the text field never receives null;
         * detection then runs for whatever path was loaded.
         */
        public void load(EltaBex app) {
            String location = PyroPrefs.getFDSLoc(d_preferenceKey, true);
            if (location == null) {
                location = "";
            }
            d_locationTF.setText(location);
            detectFDSVersion(location);
        }

        /**
         * Stores the field text as is, including an empty string if no path was ever chosen.
         */
        public void save(EltaBex app) {
            String newLocation = d_locationTF.getText();
            PyroPrefs.setFDSLoc(d_preferenceKey, newLocation);
        }

        /**
         * Opens the chooser at the current path, filtered to "exe" files; on cancel (null) the
         * field keeps its old text.
         */
        public void getFile(guiPanel parentPanel) {
            File file = EltaBex.getFilenames().getOpenFile(parentPanel, new File(d_locationTF.getText()),
                    new String[]{"exe", Intl.intl("Executable Files")});
            if (file == null) {
                return;
            }
            d_locationTF.setText(file.getAbsolutePath());
        }
    }

    /**
     * FDS tab: executable paths for FDS and Smokeview, FDS version compatibility, and run-time
     * options.
     */
    private static class FDSPanel extends PrefsPanel {
        private final guiComboBox<FDSVersion> d_fdsCompCB;
        private final ExeFileChooserPanel d_svExe;
        private final ExeFileChooserPanel d_fdsExe;
        private final guiCheckBox d_autosaveFileOnRun;
        private final guiCheckBox d_runSV;

        public FDSPanel() {
            super(new GridBagLayout());
            // This label is only placed if the compatibility combo has more than one choice.
            guiLabel lbl = new guiLabel("FDS Compability:");
            d_fdsCompCB = new guiComboBox<>(FDSVersion.getSupported());
            boolean is64Bit = EltaBex.is64Bit();
            TitleSeparator execLocationSep = new TitleSeparator(
                    Intl.intl("Executable Locations") + (is64Bit ? " (x64)" : ""));
            TitleSeparator executionSep = new TitleSeparator(Intl.intl("Execution"));
            d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-save EltaBex model before running FDS"), false);
            d_runSV = new guiCheckBox(Intl.intl("Run Smokeview when FDS simulation completes"), true);
            guiLabel versionInfoLbl = new guiLabel(
                    String.format(Intl.intl("NOTE: EltaBex is designed to work with FDS %s and later."),
                            Version.FDS_DESIGN));
            versionInfoLbl.setFont(versionInfoLbl.getFont().deriveFont(Font.BOLD));
            GridBagHelper helper = new GridBagHelper(this);
            helper.addFilledRow(execLocationSep);
            // The two choosers store under the keys "sv.location" and "location"; only the FDS
            // chooser detects versions.
            d_svExe = new ExeFileChooserPanel(this, "sv.location", Intl.intl("Smokeview:"));
            d_fdsExe = new ExeFileChooserPanel(this, "location", Intl.intl("FDS:"), true);
            // The FDS row is added before the Smokeview row, so the order on screen is independent
            // of the construction order above.
            d_fdsExe.addToPanel(helper);
            d_svExe.addToPanel(helper);
            helper.addIdentRow(versionInfoLbl, GridBagHelper.REMAINING);
            helper.addFilledRow(executionSep);
            helper.addIdentRow(d_autosaveFileOnRun, 0);
            // With a single supported version the combo is hidden, but loadData and saveData still
            // read and write it, so the application value is kept.
            if (d_fdsCompCB.getModel().getSize() > 1) {
                helper.addIdentRow(lbl, d_fdsCompCB);
            }
            helper.addIdentRow(d_runSV, 0);
            helper.finalizeRows();
        }

        @Override
        public void loadData() {
            EltaBex app = EltaBex.getApp();
            // Selects the application's current compatibility; load on the FDS chooser then
            // triggers version detection for the stored path.
            d_fdsCompCB.setSelectedItem(app.getFDSCompability());
            d_fdsExe.load(app);
            d_svExe.load(app);
            d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
            boolean prefsRunSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
            d_runSV.setSelected(prefsRunSV);
        }

        @Override
        public void saveData() {
            EltaBex app = EltaBex.getApp();
            // The combo only offers FDSVersion.getSupported() entries, which makes the cast hold.
            app.setFDSCompability((FDSVersion) d_fdsCompCB.getSelectedItem());
            d_fdsExe.save(app);
            d_svExe.save(app);
            PyroPrefs.set(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected(), false);
            PyroPrefs.set(PyroPrefs.PREF_RUNSV, d_runSV.isSelected(), false);
        }
    }

    /**
     * Smokeview tab: two initialization flags stored under SMVPREF_USEGE1 and SMVPREF_MESHBOUNDS.
     */
    private static class SmokeviewPanel extends PrefsPanel {
        private final guiCheckBox d_showInCad;
        private final guiCheckBox d_showMesh;

        public SmokeviewPanel() {
            super(new GridBagLayout());
            TitleSeparator separator = new TitleSeparator(Intl.intl("Initialization"));
            d_showInCad = new guiCheckBox(Intl.intl("Display in CAD view"));
            d_showMesh = new guiCheckBox(Intl.intl("Display mesh boundaries in CAD view"));
            GridBagHelper helper = new GridBagHelper(this);
            helper.addFilledRow(separator);
            helper.addIdentRow(d_showInCad);
            helper.addIdentRow(d_showMesh);
            helper.finalizeRows();
        }

        @Override
        public void loadData() {
            d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.SMVPREF_USEGE1));
            d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.SMVPREF_MESHBOUNDS));
        }

        @Override
        public void saveData() {
            PyroPrefs.set(PyroPrefs.SMVPREF_USEGE1, d_showInCad.isSelected(), false);
            PyroPrefs.set(PyroPrefs.SMVPREF_MESHBOUNDS, d_showMesh.isSelected(), false);
        }
    }

    /**
     * Display tab: hardware drawing options, where the depth option depends on the color option.
     */
    private static class DisplayPanel extends PrefsPanel {
        private final guiCheckBox d_useFastColorRedraws;
        private final guiCheckBox d_useFastDepthRedraws;
        private final guiCheckBox d_useVertexBuffers;

        public DisplayPanel() {
            super(new GridBagLayout());
            TitleSeparator separator = new TitleSeparator(Intl.intl("Hardware Drawing Options"));
            d_useFastColorRedraws = new guiCheckBox(Intl.intl("Hardware accelerated cursor"), false);
            d_useFastColorRedraws.setToolTipText(
                    Intl.intl("Accelerates drawing and editing objects in complex models."));
            d_useFastDepthRedraws = new guiCheckBox(
                    Intl.intl("Hardware accelerated 3D editing (only available on some hardware)"), false);
            d_useVertexBuffers = new guiCheckBox(Intl.intl("Hardware accelerated vertex buffers"));
            d_useVertexBuffers.setToolTipText(Intl.intl("Can greatly improve performance in the 3D and 2D Views"));
            // Links the depth checkbox's status to the color checkbox through LinkStatus.
            LinkStatus.link(d_useFastColorRedraws, d_useFastDepthRedraws);
            // When an action on the color box leaves it unticked, the depth box is cleared too, so
            // depth redraws are not saved without color redraws after a user click.
            d_useFastColorRedraws.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!d_useFastColorRedraws.isSelected()) {
                        d_useFastDepthRedraws.setSelected(false);
                    }
                }
            });
            GridBagHelper helper = new GridBagHelper(this);
            helper.addFilledRow(separator);
            helper.addIdentRow(d_useFastColorRedraws);
            helper.addIdentRow(d_useFastDepthRedraws);
            helper.addIdentRow(d_useVertexBuffers);
            helper.finalizeRows();
        }

        @Override
        public void loadData() {
            // Values are applied as stored; the dependency between the two boxes is only enforced
            // by the listener above.
            boolean prefsColorBuffers = PyroPrefs.getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
            d_useFastColorRedraws.setSelected(prefsColorBuffers);
            boolean prefsDepthBuffers = PyroPrefs.getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);
            d_useFastDepthRedraws.setSelected(prefsDepthBuffers);
            boolean prefsVertexBuffers = PyroPrefs.getBoolean(PyroPrefs.PREF_USEVERTEXBUFFERS);
            d_useVertexBuffers.setSelected(prefsVertexBuffers);
        }

        @Override
        public void saveData() {
            // Each flag is written under its own key, so the depth flag is whatever the checkbox
            // shows at save time.
            PyroPrefs.set(PyroPrefs.PREF_DRAWCOLORBUFFER, d_useFastColorRedraws.isSelected(), false);
            PyroPrefs.set(PyroPrefs.PREF_DRAWDEPTHBUFFER, d_useFastDepthRedraws.isSelected(), false);
            PyroPrefs.set(PyroPrefs.PREF_USEVERTEXBUFFERS, d_useVertexBuffers.isSelected(), false);
        }
    }

    /**
     * Record View tab: an editable font-size combo and a syntax-highlighting toggle.
     */
    private static class RecordViewPanel extends PrefsPanel {
        private guiComboBox d_fontSizeCombo;
        private guiCheckBox d_enableSyntaxHi;

        public RecordViewPanel() {
            super(new GridBagLayout());
            GridBagHelper gridbag = new GridBagHelper(this);
            guiLabel fontSizeLabel = new guiLabel(Intl.intl("Font Size:"));

            // Preset sizes are strings; since the combo is editable, any other value typed in is
            // checked by validateData.
            final String[] sizeStrings = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28",
                    "36"};
            d_fontSizeCombo = new guiComboBox(Arrays.asList(sizeStrings)) {
                @Override
                public boolean validateData(boolean showMessage, boolean editOnly) {
                    super.validateData(showMessage, editOnly);
                    try {
                        float fontSize = Float.parseFloat(getSelectedItem() + "");
                        if (fontSize < 1) {
                            throw new Exception("Invalid font size.");
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (showMessage) {
                            showMessageBox(String.format(Intl.intl("Invalid font size.")));
                            // Shows the message and returns focus to the combo only when the
                            // caller asks for messages.
                            requestFocusHack();
                        }
                        return false;
                    }
                }
            };
            d_fontSizeCombo.setEditable(true);
            gridbag.addRow(fontSizeLabel, 2, d_fontSizeCombo);

            d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));
            gridbag.addRow(d_enableSyntaxHi, 3);
            gridbag.finalizeRows();

        }

        @Override
        public void loadData() {
            // Loads the stored size as a Float and selects it in the combo.
            float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
            d_fontSizeCombo.setSelectedItem(fontSize);
            boolean syntaxHighlightEnabled = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
            d_enableSyntaxHi.setSelected(syntaxHighlightEnabled);
        }

        @Override
        public void saveData() {
            // Parses the string form of the selection again, so a value rejected by validateData
            // would make parseFloat throw here.
            PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE,
                    Float.parseFloat("" + d_fontSizeCombo.getSelectedItem()), false);
            PyroPrefs.set(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected(), false);

        }
    }
}
