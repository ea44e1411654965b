/*
 * Edits which input drives a control object and what that control does to a chosen set of signal
 * sinks. The panel stacks an input-type choice, an action choice and a statement area. Each radio
 * click runs updatePanels, which feeds the chosen action and input into the statement's
 * ControlDesc. The ControlDesc renders an HTML sentence whose links open popup windows; these
 * write values back into the same ControlDesc. At most one popup is tracked in d_currentPopup, and
 * validateData and commit ask it first. Commit connects the control's input to the pin the
 * statement builds and rewires the chosen sinks to the control's first output pin.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.ResizableWindow;
import eltabex.gui.controls.ControlDesc.SinkType;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.StringPrintWriter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Implements the editor contract for ControlBridge: init loads an object, preview writes the input
 * pin without dialogs or sink changes, and commit also resolves sink conflicts and rewires sinks
 * inside a task.
 */
public class ControlPnl extends guiPanel implements IEditor<ControlBridge> {
    
    /*****************************************************
     * Constants
     */
    private static final int INDENT = 18;
    
    /*****************************************************
     * Data
     */
    // secondary states
    private final ActionPnl d_actionPnl;
    /**
     * Holds the input choice as an index from 0 to 3, which must match the d_input codes used by
     * ControlDesc and StatementPnl.
     */
    private final InputPnl d_inputTypePnl;
    private final StatementPnl d_statementPnl;
    /**
     * Sinks that were driving from this control when it was loaded. At commit, any of these that
     * are no longer selected get disconnected. It stays empty when destinations are given by name
     * or the object has no domain, so nothing is disconnected in those cases.
     */
    private List<ISignalSink> d_originalSinks = Collections.emptyList(); // list to determine changes
    /**
     * Set by PopupWindow.setVisible(true) and cleared when the popup hides; while it is non-null
     * the panel counts as modified and is validated and committed through the popup first.
     */
    private PopupWindow d_currentPopup = null;
    
    /**
     * Defaults to allowing the multiple-event action.
     */
    public ControlPnl() {
        this(true);
    }
    
    /**
     * allowMultiple is only handed on to the ControlDesc that StatementPnl creates.
     */
    public ControlPnl(boolean allowMultiple) {
        super(new GridBagLayout());
        d_actionPnl = new ActionPnl();
        d_inputTypePnl = new InputPnl();
        d_statementPnl = new StatementPnl(this, allowMultiple);
        
        // Rows start at 1 because each add pre-increments r; the statement row alone takes
        // vertical weight 1.0, so it absorbs any extra height.
        int r = 0;
        GridBagUtil.add(this, d_inputTypePnl, 0,++r, 1,1, 0,0,12,0, 2, 1.0,0.0, 17);
        GridBagUtil.add(this, d_actionPnl, 0,++r, 1,1, 0,0,12,0, 2, 1.0,0.0, 17);
        GridBagUtil.add(this, d_statementPnl, 0,++r, 1,1, 0,0,0,0, 1, 1.0,1.0, 17);
        
        // One shared listener, so any radio click in either choice panel re-syncs the statement
        // with both current selections.
        ActionListener refresh = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updatePanels();
            }
        };
        d_actionPnl.addListener(refresh);
        d_inputTypePnl.addListener(refresh);
        // Seeds a consistent create-on-time state and pushes it into the ControlDesc, so the
        // statement has valid data before any object is loaded.
        d_actionPnl.d_createBtn.setSelected(true);
        d_inputTypePnl.d_timeBtn.setSelected(true);
        updatePanels();
        // setEnabled also runs updateAvailOptions, which clears the detector and deadband tooltips
        // while the panel is disabled.
        setEnabled(false);
        // updatePanels marks the statement modified through StatementPnl.changed, so the flag is
        // reset here to leave a freshly built panel unmodified.
        setModified(false);
    }
    
    @Override
    public ControlBridge preview(ControlBridge obj) {
        if (!validateData(false, false))
            return null;
        savePin(obj);
        return obj;
    }
    
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        updateAvailOptions();
    }
    
    /**
     * Enables the detector and deadband inputs only when the model has
     * matching devices.
     */
    private void updateAvailOptions() {
        // The -1 row and column arguments are ignored by isDataValid. The first call builds the
        // cached logic-pin and measurer-pin lists in StatementPnl, which later calls reuse.
        boolean detectorsValid = d_statementPnl.isDataValid(-1, -1, StatementPnl.DETECTOR_VALIDATOR);
        d_inputTypePnl.d_detectorBtn.setEnabled(isEnabled() && detectorsValid);
        // The explanatory tooltip appears only while the panel is enabled and the option is
        // unavailable; otherwise it is removed.
        if (isEnabled() && !detectorsValid) {
            d_inputTypePnl.d_detectorBtn.setToolTipText(
                    Intl.intl("No detectors or triggering devices are currently in the model."));
        } else {
            d_inputTypePnl.d_detectorBtn.setToolTipText(null);
        }
        boolean devicesValid = d_statementPnl.isDataValid(-1, -1, StatementPnl.MSR_VALIDATOR);
        d_inputTypePnl.d_thermostatBtn.setEnabled(isEnabled() && devicesValid);
        if (isEnabled() && !devicesValid) {
            d_inputTypePnl.d_thermostatBtn.setToolTipText(
                    Intl.intl("No device input for a deadband is currently in model."));
        } else {
            d_inputTypePnl.d_thermostatBtn.setToolTipText(null);
        }
    }
    
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
    
    @Override
    public void init(ControlBridge obj) {
        init(obj, null, null);
    }
    
    /**
     * A null object just disables the editor. A non-null dstObjNames means destinations are plain
     * names, which turns off sink selection and sink rewiring at commit.
     */
    public void init(ControlBridge obj, Collection<String> dstObjNames, SinkType sinkType) {
        setEnabled(obj != null);
        if (obj != null) {
            load(obj, dstObjNames, sinkType);
        }
        setModified(false);
    }
    
    /**
     * Sinks come from one of three places. Explicit names are used as given. Otherwise they are
     * read from the domain's dependency graph. With no domain, d_originalSinks keeps its value and
     * sinkType stays as passed.
     */
    private void load(ControlBridge obj, Collection<String> dstObjNames, SinkType sinkType) {
        if (dstObjNames != null) {
            // specified externally
            d_statementPnl.d_desc.setSinkNames(dstObjNames); // generate destination objs
        } else if (obj.getDomain() != null) {
            // Collects the control's dependents; each dependency whose source is an input pin
            // yields that pin's attached sink, giving the objects this control currently drives.
            Set<Dependency> deps = ((PyroMod)obj.getDomain()).getDependencies(obj).getDependents(obj);
            d_originalSinks = new ArrayList<>(deps.size());
            for (Dependency dep : deps) {
                if (dep.source instanceof IInPin) {
                    d_originalSinks.add(((IInPin)dep.source).getAttachedSink());
                }
            }
            // When sinks are read from the model, the sink type is recomputed from them and the
            // caller's sinkType argument is replaced.
            sinkType = ControlDesc.getSinkType(d_originalSinks);
            d_statementPnl.d_desc.setSinks(d_originalSinks);
        }
        setSinkType(sinkType);
        // Loading the pin sets the ControlDesc's action and input codes first; the radio buttons
        // are then set from those codes, and updatePanels writes the possibly corrected selection
        // back.
        d_statementPnl.load(obj.getInputPin());
        d_actionPnl.setValue(d_statementPnl.d_desc.d_action);
        d_inputTypePnl.setValue(d_statementPnl.d_desc.d_input);
        updatePanels();
    }
    
    private void setSinkType(SinkType sinkType) {
        d_statementPnl.setSinkType(sinkType);
        d_actionPnl.setSinkType(sinkType);
    }
    
    @Override
    public boolean isModified() {
        return super.isModified() || (d_currentPopup != null);
    }
    
    @Override
    public boolean validateData(boolean showMsg, boolean strict) {
        if (d_currentPopup != null) {
            // validate subwindow first
            if (!d_currentPopup.validateData(showMsg, strict)) {
                return false;
            }
        }
        return super.validateData(showMsg, strict);
    }
    
    @Override
    public ControlBridge commit(final ControlBridge obj) {
        // First, force the subwindow to update
        if (d_currentPopup != null) {
            // Pushes the popup's pending value into the ControlDesc before saving. Hiding it then
            // disposes it and clears d_currentPopup.
            d_currentPopup.commit();
            d_currentPopup.setVisible(false);
        }
        boolean reload;
        final Set<ISignalSink> finalObjs;
        if (d_statementPnl.d_desc.d_dstObjNames == null) {
            // Copies the selection into a new set, so removing conflicting sinks below does not
            // alter the ControlDesc's own list.
            Set<ISignalSink> objs = new LinkedIdentityHashSet(d_statementPnl.d_desc.d_dstObjs);
            reload = false;
            // check if overwriting another control
            List<ISignalSink> conflictingObjs = new ArrayList<>();
            for (ISignalSink sink : objs) {
                // A sink conflicts when its input pin has any connection and its first connected
                // source is not this control; for example, a sink driven by control B while
                // control A is being edited.
                if (!sink.getInputPin().getConnections().isEmpty() && sink.getInputPin().getConnectedSources().iterator().next() != obj) {
                    conflictingObjs.add(sink);
                }
            }
            if (!conflictingObjs.isEmpty()) {
                int retCode = JOptionPane.showConfirmDialog(this, 
                        String.format(Intl.intl(
                        "WARNING: Some of the selected activation objects already have\n"
                        +"different controls assigned to them. Would to like to assign\n"
                        +"\"%s\" to them instead?"), obj.getName()), 
                        Intl.intl("Reassign Activation Logic"), JOptionPane.YES_NO_CANCEL_OPTION);
                // Cancel or closing the dialog returns before anything is applied; the modified
                // flag is left set, so the edit can still be committed later.
                if (retCode != JOptionPane.YES_OPTION && retCode != JOptionPane.NO_OPTION) {
                    return obj;
                }
                // Choosing No keeps the other controls: conflicting sinks are dropped from this
                // commit, and the panel reloads afterwards to show the sinks that are really
                // connected.
                if (retCode == JOptionPane.NO_OPTION) {
                    // keep existing controls
                    reload = true;
                    objs.removeAll(conflictingObjs);
                }
            }
            finalObjs = objs;
        } else {
            // objects are string references
            finalObjs = Collections.emptySet();
            reload = false;
        }
        // All model changes go into one task run by the application's task manager under the "Edit
        // Control" label, so pin saving and sink rewiring happen together.
        AOneTimeTask task = new AOneTimeTask() {
            @Override
            public void run() {
                savePin(obj);
                if (d_statementPnl.d_desc.d_dstObjNames == null) {
                    // disconnect old sinks that are no longer selected
                    for (ISignalSink sink : d_originalSinks) {
                        if (!finalObjs.contains(sink)) {
                            sink.getInputPin().disconnectAll();
                            sink.changedEvt();
                        }
                    }
                    // assign this new control to the sinks
                    for (ISignalSink sink : finalObjs) {
                        // Clearing first leaves each chosen sink with exactly one source, this
                        // control's first output pin, which replaces any control it had before.
                        sink.getInputPin().disconnectAll();
                        sink.getInputPin().connect((IOutPin)obj.getOutputPins().get(0));
                        sink.changedEvt();
                    }
                    // The new set becomes the baseline, so a later commit disconnects only what is
                    // deselected after this point.
                    d_originalSinks = new ArrayList<>(finalObjs);
                }
            }
        };
        EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Control"));
        setModified(false);
        // The reload comes after the task, so init reads the updated dependencies from the model.
        if (reload) {
            init(obj);
        }
        return obj;
    }
    
    /**
     * StatementPnl.save builds a source pin from the description. The control's input is cleared
     * and connected to it. A null pin leaves the input with no connections.
     */
    private void savePin(ControlBridge obj) {
        IOutPin outPin = d_statementPnl.save();
        obj.getInputPin().disconnectAll();
        if (outPin != null) {
            obj.getInputPin().connect(outPin);
            // if outPin belongs to a control, set its name to match this control
            if (outPin.getAttachedSource() instanceof IControl) {
                ((IControl)outPin.getAttachedSource()).setName(obj.getName());
            }
        }
        // Fires the change notification even when no pin was produced, because the input
        // connections were still cleared.
        obj.changedEvt();
    }
    
    /**
     * The action panel is updated first because setInput can change which action is selected; the
     * statement then reads the corrected action.
     */
    private void updatePanels() {
        d_actionPnl.setInput(d_inputTypePnl.getValue());
        d_statementPnl.setData(d_actionPnl.getValue(), d_inputTypePnl.getValue());
    }
    
    /*****************************************************
     * Inner Classes
     */
    
    /** Popup editor shown below a link in the statement; it hides itself on
     *  escape or on a mouse press in the parent window. */
    private abstract static class PopupWindow extends ResizableWindow implements Validateable {
        /**
         * Added to the owner window and every component inside it while the popup is shown, so a
         * press anywhere there closes the popup.
         */
        private MouseAdapter d_parentMouseListener;
        public PopupWindow() { init(); }
        public PopupWindow(Frame frame) { super(frame); init(); }
        public PopupWindow(Window window) { super(window); init(); }
        /**
         * getParent of a window returns its owner; the owner's component tree is searched
         * depth-first and the first ControlPnl found is returned, or null if the popup has no
         * owner.
         */
        protected ControlPnl findPanel() {
            Container p = getParent();
            return (p != null) ? findPanel(p) : null;
        }
        private ControlPnl findPanel(Container c) {
            for (Component child : c.getComponents()) {
                if (child instanceof ControlPnl) {
                    return (ControlPnl)child;
                }
                if (child instanceof Container) {
                    ControlPnl cp = findPanel((Container)child);
                    if (cp != null) {
                        return cp;
                    }
                }
            }
            return null;
        }
        /**
         * Delivers the current value to the callback without hiding the window; ControlPnl.commit
         * uses this when OK is pressed while a popup is open.
         */
        public abstract void commit();
        /**
         * Shorthand that validates with messages shown and strict checking.
         */
        public boolean validateData() {
            return validateData(true, true);
        }
        @Override
        public boolean validateData(boolean showMsg, boolean strict) {
            return true;
        }
        /**
         * Returns the owner plus all its descendants, flattened; with no owner the list is empty
         * and no listeners are attached.
         */
        private List<Component> getParentComponents() {
            Container parent = getParent();
            if (parent != null) {
                List<Component> components = new ArrayList<>();
                components.add(parent);
                getComponents(parent, components);
                return components;
            } else {
                return Collections.emptyList();
            }
        }
        private void getComponents(Container c, List<Component> components) {
            for (Component child : c.getComponents()) {
                components.add(child);
                if (child instanceof Container) {
                    getComponents((Container)child, components);
                }
            }
        }
        /**
         * Escape anywhere in the popup hides it, and because setVisible(false) disposes the
         * window, the pending value is discarded.
         */
        private void init() {
            d_parentMouseListener = new ParentMouseListener();
            ActionListener escapeListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            };
            getRootPane().registerKeyboardAction(
                    escapeListener, 
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );
        }
        @Override
        public void setVisible(boolean b) {
            ControlPnl ctrlPnl = findPanel();
            if (b) {
                for (Component comp : getParentComponents()) {
                    comp.addMouseListener(d_parentMouseListener);
                }
                if (ctrlPnl != null) {
                    ctrlPnl.d_currentPopup = this;
                }
            }
            super.setVisible(b);
            if (!b) {
                if (ctrlPnl != null) {
                    ctrlPnl.d_currentPopup = null;
                }
                for (Component comp : getParentComponents()) {
                    comp.removeMouseListener(d_parentMouseListener);
                }
                dispose();
            }
        }
        /**
         * Closes the popup when the user presses the mouse anywhere in the owner window.
         */
        private class ParentMouseListener extends MouseAdapter {
            @Override
            public void mousePressed(MouseEvent e) {
                // hide it later to get past the mouse event,
                // unless the OK or Apply button was pressed
                if (e.getComponent() instanceof guiDialog.OkBtn || e.getComponent() instanceof guiDialog.ApplyBtn) {
                    // Presses on the dialog's OK or Apply buttons are ignored, so the popup stays
                    // registered and ControlPnl.validateData and commit can still reach it.
                    return;
                }
                // Hiding is deferred until the current mouse event has finished dispatching,
                // because the listener being run is removed during the hide.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(false);
                    }
                });
            }
        }
    }
    
    /**
     * Popup holding a single ValueField; Enter or the field's commit event sends the value to the
     * callback, and cancel closes without sending.
     */
    private static class ValueFieldHelperWindow<T> extends PopupWindow {
        public interface Callback<T> {
            public void select(T object);
        }
        private ValueField<T> d_fld;
        private Callback<T> d_callback;
        public ValueFieldHelperWindow() { super(); }
        public ValueFieldHelperWindow(Frame frame) { super(frame); }
        public ValueFieldHelperWindow(Window parent) { super(parent); }
        @Override
        public void commit() {
            // Sends the field's current value even if the user never confirmed it;
            // ControlPnl.commit relies on this to keep unconfirmed edits.
            d_callback.select(d_fld.getValue());
        }
        @Override
        public boolean validateData(boolean showMsg, boolean strict) {
            // Delegates to the field, so an invalid entry blocks ControlPnl validation while the
            // popup is open.
            return d_fld.validateData(showMsg, strict);
        }
        /**
         * Must be called once, after construction. It wires commit (value event and default
         * command) to callback-then-hide and cancel to hide only, then sizes the window and shows
         * it at the given screen point.
         */
        public void init(Point location, final ValueField<T> fld, final Callback<T> callback) {
            d_fld = fld;
            d_callback = callback;
            // set a good length
            d_fld.setColumns(12);
            final Consumer commitAction =  (evt) -> {
                callback.select(fld.getValue());
                setVisible(false);
            };
            final Consumer cancelAction = (evt) -> {
                setVisible(false);
            };
            fld.addValueListener(ValueField.VAL_COMMIT, evt -> commitAction.accept(evt));
            fld.setDefaultCommand(commitAction);
            fld.addValueListener(ValueField.VAL_CANCEL, evt -> cancelAction.accept(evt));
            getContentPane().add(fld, BorderLayout.CENTER);
            pack();
            setLocation(location);
            setVisible(true);
        }
    }
    
    /**
     * Popup list of display names, each paired with an int value; the callback receives the paired
     * value, not the row index.
     */
    private static class ListHelperWindow extends PopupWindow {
        public interface Callback {
            public void select(int selIdx);
        }
        private Callback d_callback;
        private JList optionsList;
        private int[] itemVals;
        private int initialSel;
        public ListHelperWindow() { super(); }
        public ListHelperWindow(Frame frame) { super(frame); }
        public ListHelperWindow(Window parent) { super(parent); }
        /**
         * itemNames and itemVals must be the same length, though the assert checks this only when
         * assertions are enabled. initialSel is a value, not an index.
         */
        public void init(Point location, boolean extraSearch, int initialSel, int[] itemVals, String[] itemNames, Callback callback) {
            // check sizes match
            assert(itemVals.length==itemNames.length);
            d_callback = callback;
            this.itemVals = itemVals;
            this.initialSel = initialSel;
            // make list
            optionsList = (JList)new JList(itemNames);
            JScrollPane scrollPane = new JScrollPane(optionsList);
            optionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // set previous value
            int selIdx = -1;
            for (int i=0; i<itemVals.length; i++) {
                if (initialSel == itemVals[i]) {
                    selIdx = i;
                    break;
                }
            }
            optionsList.setSelectedIndex(selIdx);
            // attach listeners
            optionsList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent evt) {
                    if (evt.getButton()==MouseEvent.BUTTON1) {
                        commitSelection();
                    }
                }
            });
            // Enter or Space commits the selected row from the keyboard.
            optionsList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent evt) {
                    if (evt.getKeyCode()==KeyEvent.VK_ENTER || evt.getKeyCode()==KeyEvent.VK_SPACE) {
                        commitSelection();
                    }
                }
            });
            getContentPane().add(scrollPane, BorderLayout.CENTER);
            // The search field is added only when the caller asks for it and the list has more
            // than 8 items.
            if (extraSearch && itemVals.length>8) {
                Comparator<String> comp = new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return a.compareToIgnoreCase(b);
                    }
                };
                final guiTextField findFld = new guiTextField();
                findFld.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent evt) {
                        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
                            commitSelection();
                        } else {
                            String text = findFld.getText();
                            // Searches with a case-insensitive binary search, so itemNames must
                            // already be sorted that way. A miss is turned into its insertion
                            // point and clamped. With ["Alpha","Beta","Gamma"], "c" returns -3,
                            // giving index 2 (Gamma); "z" returns -4, giving 3, which is clamped
                            // to 2.
                            int i = Arrays.binarySearch(itemNames, text, comp);
                            if (i<0) {
                                i = -i-1;
                            }
                            if (i>=itemNames.length) {
                                i = itemNames.length-1;
                            }
                            optionsList.setSelectedIndex(i);
                            // The row rectangle is stretched to the viewport height, so scrolling
                            // places the match at the top of the list rather than just into view.
                            Rectangle r = optionsList.getCellBounds(i,i);
                            r.height = optionsList.getVisibleRect().height;
                            optionsList.scrollRectToVisible(r);
                        }
                    }
                });
                guiPanel pnl = new guiPanel(new BorderLayout());
                pnl.add(findFld);
                pnl.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
                add(pnl, BorderLayout.NORTH);
            }
            requestFocus();
            pack();
            setLocation(location);
            setVisible(true);
        }
        private void commitSelection() {
            commit();
            setVisible(false);
        }
        @Override
        public void commit() {
            // With no selected row the callback receives initialSel, so committing without
            // choosing keeps the original value, which may be -1.
            int sel = optionsList.getSelectedIndex();
            int selVal = (sel>=0) ? itemVals[sel] : initialSel;
            d_callback.select(selVal);
        }
    }
    
    /**
     * Popup with a checkbox table over every candidate object, used for multi-selection; OK sends
     * the checked objects to the callback.
     */
    private static class MultiSelectHelperWindow<T> extends PopupWindow {
        /**
         * Rows follow the order of the SortCache, and the selection is stored as a set of row
         * indices rather than as objects.
         */
        private static class TableModel<T> extends AbstractTableModel {
            private static final int COL_ENABLED = 0;
            private static final int COL_DETECTOR = 1;
            private static final int NUM_COLS = 2; 
            private final SortCache<T> d_objCache;
            /**
             * Keeping the indices sorted makes save return objects in table order, whatever order
             * they were checked in.
             */
            private final Set<Integer> d_selObjs; // sorted
            public TableModel(Collection<? extends T> objs) {
                d_objCache = new SortCache(objs);
                d_selObjs = new TreeSet<>();
            }
            /**
             * Selects every row index and repaints all rows; the resulting event also refreshes
             * the count label.
             */
            public void selectAll() {
                for (int i=0; i<d_objCache.size(); i++) {
                    d_selObjs.add(i);
                }
                fireTableRowsUpdated(0, d_objCache.size()-1);
            }
            public void clearSel() {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size()-1);
            }
            /**
             * Replaces the selection with the row index of each given object; save skips an index
             * of -1.
             */
            public void load(Collection<? extends T> objs) {
                d_selObjs.clear();
                for (T obj : objs) {
                    int idx = d_objCache.indexOf(obj);
                    d_selObjs.add(idx);
                }
                fireTableRowsUpdated(0, d_objCache.size()-1);
            }
            /**
             * Maps the selected indices back to objects in ascending row order.
             */
            public List<T> save() {
                List<T> selObjs = new ArrayList<>(d_selObjs.size());
                for (Integer objIdx : d_selObjs) {
                    if (objIdx == -1) {
                        continue;
                    }
                    selObjs.add(d_objCache.get(objIdx));
                }
                return selObjs;
            }
            @Override
            public int getColumnCount() {
                return NUM_COLS;
            }
            @Override
            public int getRowCount() {
                return d_objCache.size();
            }
            @Override
            public String getColumnName(int columnIndex) {
                return "";
            }
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex == COL_ENABLED;
            }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                case COL_ENABLED:   return Boolean.class;
                case COL_DETECTOR:  return String.class;
                default:            return null;
                }
            }
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                case COL_ENABLED:
                    return d_selObjs.contains(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
                case COL_DETECTOR:
                    return ControlDesc.getName(d_objCache.get(rowIndex));
                default:
                    return null;
                }
            }
            @Override
            public void setValueAt(Object buf, int objIndex, int columnIndex) {
                if (buf == null) {
                    return;
                }
                switch (columnIndex) {
                case COL_ENABLED:
                    if ((boolean)buf) {
                        d_selObjs.add(objIndex);
                    } else {
                        d_selObjs.remove(objIndex);
                    }
                    break;
                default:
                    assert(false);
                }
                fireTableChanged(new TableModelEvent(this, objIndex));
            }
        }
        public interface Callback<T> {
            public void select(List<T> objs);
        }
        private TableModel<T> d_tableModel;
        private guiTable d_table;
        private JButton d_okBtn, d_clearBtn, d_selAllBtn;
        private Callback<T> d_callback;
        public MultiSelectHelperWindow() { super(); }
        public MultiSelectHelperWindow(Frame frame) { super(frame); }
        public MultiSelectHelperWindow(Window parent) { super(parent); }
        /**
         * Only meaningful after initAllObjs, which creates the model.
         */
        public boolean isEmpty() {
            return d_tableModel.getRowCount()==0;
        }
        /**
         * Must run before init: it builds the table, buttons and search field. With no objects it
         * shows only a message and creates no OK button, so the callers in this file return before
         * this when their option set is empty.
         */
        public void initAllObjs(Collection<? extends T> allObjs) {
            d_tableModel = new TableModel<>(allObjs);
            if (d_tableModel.getRowCount() > 0) {
                d_table = new guiTable(d_tableModel, 0);
                guiTableEditor editor = new guiTableEditor(d_table, 0);
                d_table.setTableHeader(null);
                d_table.setShowVerticalLines(false);
                d_table.setColumnSelectionAllowed(false);
                d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // need to do the next part dynamically to get the width of the checkbox
                int width = d_table.getCellRenderer(0,0)
                                .getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0)
                                .getPreferredSize().width+20;
                d_table.getColumnModel().getColumn(TableModel.COL_ENABLED).setMaxWidth(width);
                d_table.getColumnModel().getColumn(TableModel.COL_ENABLED).setMinWidth(width);
                // set a good size
                d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, 100));
                d_okBtn = new JButton(Intl.intl("OK"));
                d_clearBtn = new JButton(Intl.intl("Clear"));
                d_clearBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        d_tableModel.clearSel();
                    }
                });
                d_selAllBtn = new JButton(Intl.intl("Select All"));
                d_selAllBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        d_tableModel.selectAll();
                    }
                });
                // make the buttons slightly shorter
                d_clearBtn.setPreferredSize(new Dimension(d_clearBtn.getPreferredSize().width, d_clearBtn.getPreferredSize().height-4));
                d_selAllBtn.setPreferredSize(new Dimension(d_selAllBtn.getPreferredSize().width, d_selAllBtn.getPreferredSize().height-4));
                // Compares by display name ignoring case, for the search lookup into the sorted
                // cache.
                Comparator<Object> comp = new Comparator<Object>() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ControlDesc.getName(a).compareToIgnoreCase(ControlDesc.getName(b));
                    }
                };
                // A search field appears only when there are more than 8 rows.
                if (d_table.getRowCount()>8) {
                    final guiTextField findFld = new guiTextField();
                    findFld.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(KeyEvent evt) {
                            String text = findFld.getText();
                            // Enter toggles the highlighted row through the table, so the model
                            // event and label update still fire, then selects the search text so
                            // the next keystroke replaces it.
                            if (evt.getKeyCode()==KeyEvent.VK_ENTER) { // toggle via keyboard
                                int i = d_table.getSelectedRow();
                                if (i>=0) {
                                    boolean b = (Boolean)d_table.getValueAt(i,0);
                                    d_table.setValueAt(!b, i, 0);
                                }
                                findFld.setSelectionStart(0);
                                findFld.setSelectionEnd(text.length());
                            } else {
                                // A negative result is converted to its insertion point and
                                // clamped to the last row, as in ListHelperWindow's search.
                                int i = d_tableModel.d_objCache.findGeneric(text, comp);
                                if (i<0) {
                                    i = -i-1;
                                }
                                if (i>=d_table.getRowCount()) {
                                    i = d_table.getRowCount()-1;
                                }
                                d_table.setRowSelectionInterval(i,i);
                                Rectangle r = d_table.getCellRect(i, -1, true);
                                r.height = d_table.getVisibleRect().height;
                                d_table.scrollRectToVisible(r);
                            }
                        }
                    });
                    guiPanel topPnl =  new guiPanel(new BorderLayout());
                    topPnl.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
                    topPnl.add(findFld);
                    add(topPnl, BorderLayout.NORTH);
                }
                // The label listens for every model change, so toggles, Clear and Select All all
                // refresh the count and tooltip.
                final guiLabel numSelLbl = new guiLabel("");
                d_tableModel.addTableModelListener(new TableModelListener() {
                    @Override
                    public void tableChanged(TableModelEvent evt) {
                        updateSelLabel(numSelLbl);
                    }
                });
                updateSelLabel(numSelLbl);
                guiPanel botPnl = new guiPanel(new GridBagLayout());
                int r = 0;
                GridBagUtil.add(botPnl, d_clearBtn, 0,++r, 1,1, 6,0,3,6, 0, 0.0,0.0, 17);
                GridBagUtil.add(botPnl, d_selAllBtn, 1,r, 1,1, 6,0,3,0, 0, 0.0,0.0, 17);
                ++r;
                GridBagUtil.add(botPnl, numSelLbl, 0,r, 2,1, 0,0,6,0, 0, 0.0,0.0, 17);
                GridBagUtil.add(botPnl, d_okBtn, 0,++r, 2,1, 0,0,0,0, 0, 1.0,0.0, 13);
                add(editor, BorderLayout.CENTER);
                add(botPnl, BorderLayout.SOUTH);
            } else {
                add(new guiLabel(Intl.intl("There are currently no objects in the model.")), BorderLayout.CENTER);
            }
            pack();
        }
        /**
         * The label shows the total selected; the tooltip lists up to 10 names and adds ", ..."
         * when more are selected. For example, 12 selected gives 10 names plus the ellipsis, while
         * exactly 10 gives no ellipsis.
         */
        private void updateSelLabel(guiLabel numSelLbl) {
            String selNames = "";
            int i = 0;
            for (Integer idx : d_tableModel.d_selObjs) {
                if (idx<0) continue;
                Object obj = d_tableModel.d_objCache.get(idx);
                if (i++!=0) {
                    selNames += ", ";
                }
                selNames += ControlDesc.getName(obj);
                if (i==10) {
                    break;
                }
            }
            if (i<d_tableModel.d_selObjs.size()) {
                selNames += ", ...";
            }
            numSelLbl.setText(
                    String.format(
                        Intl.intl("Number selected: %d"), 
                        d_tableModel.d_selObjs.size()
                    )
            );
            numSelLbl.setToolTipText(selNames);
        }
        /**
         * Loads the starting selection, replaces any earlier OK listeners so callbacks from a
         * previous init do not stack, then shows the window at the given point.
         */
        public void init(Point location, Collection<? extends T> initialSel, final Callback<T> callback) {
            d_callback = callback;
            d_tableModel.load(initialSel);
            for (ActionListener l : d_okBtn.getActionListeners()) {
                d_okBtn.removeActionListener(l);
            }
            d_okBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    callback.select(d_tableModel.save());
                    setVisible(false);
                }
            });
            setLocation(location);
            setVisible(true);
        }
        @Override
        public void commit() {
            // Used when the owning dialog commits while this popup is open; it sends the current
            // checks without closing.
            d_callback.select(d_tableModel.save());
        }
    }
    
    /**
     * Holds the ControlDesc and shows it as a linked HTML sentence. It also holds the
     * custom-record editor and the timed-event table, and only the part that matches the current
     * input is visible. The model lookups behind the popups are cached here.
     */
    private static class StatementPnl extends guiPanel {
        private static final String CUSTOM_CARD = Intl.intl("Custom");
        private static final String TIME_CARD = Intl.intl("Time");
        
        private final ControlPnl d_ctrlPnl;
        /**
         * Extra modified flag kept alongside the superclass flag so that isModified reports true
         * after changed().
         */
        private boolean d_modified = false;
        private final JEditorPane d_editor;
        private final JTextArea d_customEditor;
        private final DocumentListener d_customListener;
        private final JScrollPane d_customSP;
        private final TimeActivationPanel d_timePnl;
        private final guiPanel d_customPnl;
        private final guiCheckBox d_linkWithModelCB;
        
        /**
         * The single description being edited; every popup callback changes it through a setter
         * and then calls changed().
         */
        private final ControlDesc d_desc;
        
        private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
        
        // cached data
        private Set<ISignalSink> d_sinks = null; // other controllable objects
        /**
         * Logic output pins of all devices, sorted by name; built on first use and reused
         * afterwards.
         */
        private Set<ILogicOutPin> d_logicPins = null; // logic detector sources
        /**
         * Measurer pins with double output, in a name-sorted cache whose positions serve as list
         * values in selectMeasurerSource.
         */
        private SortCache<IDoubleOutPin> d_msrPins = null;
        /**
         * Top-level control IDs parsed from the custom text; set to null on every document edit so
         * the next read parses again.
         */
        private List<String> d_customCtrlNames = null;
        
        public StatementPnl(ControlPnl ctrlPnl, boolean allowMultiple) {
            super(new GridBagLayout());
            d_ctrlPnl = ctrlPnl;
            d_desc = new ControlDesc(true, allowMultiple);
            
            // Kept read-only because JEditorPane fires hyperlink events only when it is not
            // editable, and the links are how values are edited.
            d_editor = new JEditorPane("text/html", "");
            d_editor.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent evt) {
                    hyperlinkSelected(evt);
                }
            });
            d_editor.setEditable(false);
            JScrollPane s = new JScrollPane(d_editor);
            
            d_linkWithModelCB = new guiCheckBox(
                    "<html>"
                    +Intl.intl("Synchronize entered controls with model<br>(EltaBex may slightly alter the controls).")
                    +"</html>"
            );
            d_customPnl = new guiPanel(new GridBagLayout());
            guiLabel lbl = new guiLabel(Intl.intl("Enter FDS CTRL Records:"));
            d_customEditor = new JTextArea();
            d_customEditor.setEditable(true);
            d_customEditor.setFont(d_editor.getFont());
            d_customSP = new JScrollPane(d_customEditor);
            GridBagUtil.add(d_customPnl,d_linkWithModelCB,0,0,1,1,0,0,0,0,2,1.0,0.0,17);
            GridBagUtil.add(d_customPnl,lbl,0,1,1,1,6,0,0,0,0,0.0,0.0,17);
            GridBagUtil.add(d_customPnl,d_customSP,0,2,1,1,6,0,6,0,1,1.0,1.0,10);
            d_timePnl = new TimeActivationPanel();
            // Custom records and timed events each take weight 0.75 and the sentence 0.25; setData
            // hides whichever of the two is not relevant.
            GridBagUtil.add(this,d_customPnl,0,0,1,1,0,0,0,0,1,1.0,0.75,10);
            GridBagUtil.add(this,s,0,1,1,1,0,0,0,0,1,1.0,0.25,10);
            GridBagUtil.add(this,d_timePnl,0,2,1,1,6,0,0,0,1,1.0,0.75,10);
            // set preferred sizes
            s.setPreferredSize(new Dimension(300,150));
            d_customSP.setPreferredSize(new Dimension(200,150));
            d_timePnl.setPreferredSize(new Dimension(200,150));
            // Only insertions and removals change the text; attribute-only changes are ignored.
            d_customListener = new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent evt) {}
                @Override
                public void insertUpdate(DocumentEvent evt) { changed(); }
                @Override
                public void removeUpdate(DocumentEvent evt) { changed(); }
                // Parses the names again after each edit. A selected name that no longer appears
                // is dropped, and if none is selected the first name alphabetically is taken. For
                // example, with IDs A and B and "C" selected, C is not found, so A becomes
                // selected.
                private void changed() {
                    d_customCtrlNames = null; // force regeneration
                    List<String> ctrlNames = getCustomCtrlNames();
                    if (d_desc.d_customCtrlName != null &&
                            0>theUtil.binarySearch(ctrlNames, d_desc.d_customCtrlName, newNameComparator())) {
                        d_desc.setCustomCtrlName(null);
                        StatementPnl.this.changed();
                    }
                    if (d_desc.d_customCtrlName==null && ctrlNames.size()>0) {
                        d_desc.setCustomCtrlName(ctrlNames.iterator().next());
                        StatementPnl.this.changed();
                    }
                    StatementPnl.this.changed();
                }
            };
            d_customEditor.getDocument().addDocumentListener(d_customListener);
        }
        
        /**
         * Same case-insensitive order as the TreeSet that builds the name list, so binary searches
         * on that list agree with its sort.
         */
        private static Comparator<String> newNameComparator() {
            return new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            };
        }
        
        /**
         * Accepts CTRL, RAMP and TABL records, and DEVC records only when their QUANTITY is TIME.
         */
        private static boolean isValidCustomRec(FDSRecord rec) {
            return rec.getType().equals("CTRL")
                    || rec.getType().equals("RAMP")
                    || rec.getType().equals("TABL")
                    || (rec.getType().equals("DEVC")
                        && "TIME".equals(rec.getString("QUANTITY"))
                       );
        }
        
        /**
         * Shows the parse warnings in a modal two-column table of line and message.
         */
        private void showSimplifiedWarnings(FDSWarningReport warnings) {
            WarningReport warningReport = new WarningReport(
                    FDSParseWarning.class, 
                    new int[] { 2, 0 }, 
                    new String[] { Intl.intl("Line"), Intl.intl("Warning") }, 
                    2
            );
            for (FDSParseWarning warning : (Collection<FDSParseWarning>)(Collection)warnings.getWarnings()) {
                warningReport.addWarning(warning);
            }
            WarningDlg dlg = WarningDlg.create(this, Intl.intl("FDS Warnings"), Intl.intl("The following table lists some problems reading the FDS controls."), warningReport);
            dlg.doModal();
        }
        
        /**
         * Returns null unless the input is custom (code 3) and a control name is set. With
         * synchronisation off, the raw text and name are wrapped in a ManualCtrl without parsing.
         * With it on, the text is parsed, checked, loaded into a scratch model, and the named
         * control's first input connection is returned.
         */
        private IOutPin parseCustomControl(boolean showError) {
            if (d_desc.d_input != 3) {
                return null;
            }
            if (d_desc.d_customCtrlName == null) {
                if (showError) {
                    JOptionPane.showMessageDialog(
                            this, 
                            Intl.intl("At least one CTRL record with a valid ID must be specified."), 
                            Intl.intl("No CTRL Found"), 
                            JOptionPane.ERROR_MESSAGE
                    );
                }
                return null;
            }
            if (!d_linkWithModelCB.isSelected()) {
                // plop it directly in
                return (IOutPin)new ManualCtrl(d_customEditor.getText(), d_desc.d_customCtrlName).getOutputPins().get(0);
            }
            // Collects warnings from the grammar stage; they are shown but do not stop the parse.
            FDSWarningReport warnings = new FDSWarningReport();
            try {
                List<FDSParseRecord> records = getCustomRecords(warnings);
                // warn about the warnings
                if (showError && !warnings.isEmpty()) {
                    showSimplifiedWarnings(warnings);
                }
                // verify records
                for (FDSParseRecord rec : records) {
                    // Any record of a disallowed type rejects the whole text.
                    if (!isValidCustomRec(rec)) {
                        if (showError) {
                            JOptionPane.showMessageDialog(this, 
                                Intl.intl(
                                    "Only enter records of type CTRL and RAMP.  You may additionally specify\n"
                                    +"DEVC records if the QUANTITY is \"TIME\"."
                                ), 
                                Intl.intl("Invalid Custom Records"),
                                JOptionPane.ERROR_MESSAGE
                            );
                        }
                        return null;
                    }
                }
                // parse into a scratch model and find the named control
                PyroMod model = new PyroMod();
                FDSParseResult result = new FDS6Parser().parseRecords(records, model, EltaBex.getApp().getMediator());
                if (showError && !result.warningReport.isEmpty()) {
                    showSimplifiedWarnings(result.warningReport);
                }
                ControlBridge bridge = null;
                for (Object extracted : theUtil.filter(result.extractedObjs, ControlBridge.class)) {
                    ControlBridge bridge1 = (ControlBridge)extracted;
                    // The name must match exactly, case included, even though the name list is
                    // sorted ignoring case.
                    if (bridge1.getName().equals(d_desc.d_customCtrlName)) {
                        bridge = bridge1;
                        break;
                    }
                }
                // A control with no input connection has nothing to drive it, so it is treated as
                // invalid.
                if (bridge == null || bridge.getInputPin().getConnections().isEmpty()) {
                    if (showError) {
                        JOptionPane.showMessageDialog(this, 
                                String.format(Intl.intl("The specified CTRL, \"%s\", is invalid."), d_desc.d_customCtrlName), 
                                Intl.intl("Specified CTRL Invalid"),
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                    return null;
                }
                return (IOutPin)bridge.getInputPin().getConnections().iterator().next();
            } catch (Exception e) {
                if (showError) {
                    JOptionPane.showMessageDialog(this, e.getMessage(), Intl.intl("FDS Format Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return null;
            }
        }
        
        /*****************************************************
         * guiPanel
         */
        
        @Override
        public boolean validateData(boolean showMsg, boolean strict) {
            if (!super.validateData(showMsg, strict)) {
                return false;
            }
            if (!d_desc.validateData(this, d_sinkType, showMsg, strict)) {
                return false;
            }
            if (d_desc.d_input == 3) {
                return parseCustomControl(showMsg) != null;
            }
            return true;
        }
        
        /**
         * The time table relabels its event column from the new sink type.
         */
        private void setSinkType(SinkType sinkType) {
            d_sinkType = sinkType;
            d_timePnl.setSinkType(sinkType);
        }
        
        /**
         * Loads the description from the pin, then rebuilds the time table when the action is
         * multiple and the input is time. Either way it fills the custom editor from the pin's
         * single source, or clears it when the pin has none or several.
         */
        public void load(IInPin pin) {
            d_desc.load(pin);
            if (d_desc.d_action == 2 && d_desc.d_input == 0) {
                // recreate timer activation
                assert(pin.getConnections().size() == 1);
                // The timed form is expected to be a CustomCtrl fed by a Clock; the asserts check
                // this only when assertions are enabled.
                ISignalSource src = (ISignalSource)pin.getConnectedSources().iterator().next();
                assert(src instanceof CustomCtrl);
                CustomCtrl customCtrl = (CustomCtrl)src;
                assert(customCtrl.getInputPin().getConnections().size() == 1);
                src = (ISignalSource)customCtrl.getInputPin().getConnectedSources().iterator().next();
                assert(src instanceof Clock);
                // Rows are loaded without reversing the logic and with no time shift.
                d_timePnl.load(customCtrl, false, new UnitDouble(0.0, SI.SECOND));
            } else {
                d_timePnl.clearRows();
            }
            if (pin.getConnections().size() == 1) {
                ISignalSource src = (ISignalSource)pin.getConnectedSources().iterator().next();
                if (src instanceof ManualCtrl) {
                    d_linkWithModelCB.setSelected(false);
                    ManualCtrl customCtrl = (ManualCtrl)src;
                    d_desc.setCustomCtrlName(customCtrl.getName());
                    // The listener is detached while the stored text is set, so loading does not
                    // pick a different name or mark the panel modified.
                    d_customEditor.getDocument().removeDocumentListener(d_customListener);
                    d_customEditor.setText(customCtrl.getFDSText());
                    d_customEditor.getDocument().addDocumentListener(d_customListener);
                } else {
                    // For any other source, the attached sink is rendered back into records and
                    // only the allowed record types are kept. The listener stays attached here, so
                    // the name it picks is then replaced by the source's own name, or null if the
                    // source has none.
                    d_linkWithModelCB.setSelected(true);
                    FDS6Renderer renderer = new FDS6Renderer(EltaBex.getApp().getMediator());
                    final FDSRenderProps props = EltaBex.getApp().getFDSRenderProps();
                    FDSRecordCollector collector = new FDSRecordCollector(props);
                    renderer.renderObjects(collector, Arrays.asList(new ISignalSink[] {pin.getAttachedSink()}), Collections.emptyMap());
                    StringPrintWriter buf = new StringPrintWriter();
                    for (FDSRenderRecord record : collector.getRecords()) {
                        if (isValidCustomRec(record)) {
                            record.renderRecord(buf, props, DefaultFieldRenderer.INSTANCE);
                        }
                    }
                    String text = buf.toString();
                    d_customEditor.setText(text);
                    String name;
                    if (src instanceof INamed) {
                        name = ((INamed)src).getName();
                    } else {
                        name = null;
                    }
                    d_desc.setCustomCtrlName(name);
                }
            } else {
                // With no connection, or several, custom mode starts empty and unsynchronised.
                d_linkWithModelCB.setSelected(false);
                d_customEditor.setText("");
                d_desc.setCustomCtrlName(null);
            }
        }
        
        /**
         * The description builds the pin first. Only if it returns null does the time table
         * (multiple timed events) or the custom parser, run without messages, supply one;
         * otherwise the result is null.
         */
        public IOutPin save() {
            IOutPin pin = d_desc.save();
            if (pin != null) {
                return pin;
            }
            if (d_desc.d_input == 0 && d_desc.d_action == 2) {
                return d_timePnl.save();
            } else if (d_desc.d_input == 3) {
                return parseCustomControl(false);
            }
            return null;
        }
        
        /*****************************************************
         * engine
         */
        
        private static final int DETECTOR_VALIDATOR = 1;
        /**
         * Codes for isDataValid: 1 asks whether any logic pins exist and 2 whether any measurer
         * pins exist.
         */
        private static final int MSR_VALIDATOR = 2;
        
        /**
         * The first two arguments are ignored, and an unknown code returns true.
         */
        public boolean isDataValid(int i, int j, int n) {
            if (n == DETECTOR_VALIDATOR) {
                return !getLogicPins().isEmpty();
            } else if (n == MSR_VALIDATOR) {
                return getMsrPins().size()>0;
            }
            return true;
        }
        
        // use this funnel to access changes
        private void changed() {
            updateMessage();
            setModified(true);
        }
        
        /**
         * Shows the custom panel only for input 3 and the time table only for time input with the
         * multiple action, then marks the panel changed.
         */
        private void setData(int action, int input) {
            d_desc.setData(action, input);
            d_customPnl.setVisible(input == 3);
            d_timePnl.setVisible(input == 0 && action == 2);
            changed();
            updateMessage();
        }
        
        @Override
        public boolean isModified() {
            return super.isModified() || d_modified;
        }
        
        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
            super.setModified(modified);
        }
        
        /**
         * The sentence is greyed out in custom mode when the text holds no usable control IDs, so
         * there is no name for its link to offer.
         */
        private void updateMessage() {
            String text = d_desc.formatMessage(d_sinkType);
            d_editor.setText(text);
            d_editor.setEnabled(d_desc.d_input != 3 || !getCustomCtrlNames().isEmpty());
        }
        
        /**
         * Runs only when enabled and on activation (a click). The link's href text chooses the
         * popup, which opens at the bottom-left corner of the link on screen: its x, and its y
         * plus its height, offset by the editor's screen position.
         */
        private void hyperlinkSelected(HyperlinkEvent evt) {
            if (!isEnabled()) {
                return;
            }
            String value = evt.getDescription();
            Rectangle pos = null;
            if (evt.getSourceElement()==null) {
                return;
            }
            try {
                // If the link cannot be mapped to screen coordinates, pos stays null and the click
                // is ignored.
                pos = d_editor.modelToView(evt.getSourceElement().getStartOffset());
            } catch (BadLocationException e) {}
            if (pos==null) {
                return;
            }
            if (evt.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
                Point location = new Point(d_editor.getLocationOnScreen());
                location.x += pos.x;
                location.y += pos.y + pos.height;
                if (value.equals("LOGIC")) {
                    selectLogic(location);
                } else if (value.equals("ACTIVATE")) {
                    selectActivate(location);
                } else if (value.equals("N")) {
                    selectN(location);
                } else if (value.equals("T")) {
                    selectT(location);
                } else if (value.equals("DBLOWERV")) {
                    selectDBBound(location, true);
                } else if (value.equals("DBUPPERV")) {
                    selectDBBound(location, false);
                } else if (value.equals("DBLOWERL")) {
                    selectDBLogic(location, true);
                } else if (value.equals("DBUPPERL")) {
                    selectDBLogic(location, false);
                } else if (value.equals("DETSOURCES")) {
                    selectDetectorSources(location);
                } else if (value.equals("MSRSOURCES")) {
                    selectMeasurerSource(location);
                } else if (value.equals("SINKS")) {
                    selectSinks(location);
                } else if (value.equals("DELAY")) {
                    selectDelay(location);
                } else if (value.equals("CUSTOMINPUT")) {
                    selectCustomInput(location);
                }
            }
        }
        
        /**
         * Builds and caches every signal sink with a logic input pin, leaving out controls and
         * HVAC objects.
         */
        private Set<ISignalSink> getSinks() {
            if (d_sinks != null) {
                return d_sinks;
            }
            // The wait cursor covers the walk over the model's whole hierarchy on the first call.
            beginWaitCursor();
            PyroMod model = EltaBex.getApp().getMediator();
            Set<ISignalSink> sinks = new TreeSet<>(
                    new Comparator<ISignalSink>() {
                        @Override
                        public int compare(ISignalSink a, ISignalSink b) {
                            // Sorts by name ignoring case, then by identity hash, so two distinct
                            // objects with the same name both stay in the set.
                            int diff = ControlDesc.getName(a).compareToIgnoreCase(ControlDesc.getName(b));
                            if (diff != 0) {
                                return diff;
                            }
                            return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
                        }
                    }
            );
            for (ISignalSink obj : Hierarchy.flatten(model.getMembers(), ISignalSink.class)) {
                // skip other controls and hvac objects
                if (obj instanceof IControl || obj instanceof IHvacObject) {
                    continue;
                }
                // only allow logic pins
                if (!(obj.getInputPin() instanceof ILogicInPin)) {
                    continue;
                }
                sinks.add(obj);
            }
            d_sinks = sinks;
            endWaitCursor();
            return sinks;
        }
        
        /**
         * Does nothing when destinations are given by name or there are no candidate sinks. After
         * a selection, the sink type is recomputed and sent through ControlPnl, so the action
         * labels and time-table labels change too.
         */
        private void selectSinks(Point location) {
            if (d_desc.d_dstObjNames != null) {
                return;
            }
            Set<ISignalSink> options = getSinks();
            if (options.isEmpty()) {
                return;
            }
            final MultiSelectHelperWindow<ISignalSink> win = createHelperWindow(MultiSelectHelperWindow.class);
            win.initAllObjs(options);
            win.init(location, d_desc.d_dstObjs, new MultiSelectHelperWindow.Callback<ISignalSink>() {
                @Override
                public void select(List<ISignalSink> selections) {
                    SinkType sinkType = ControlDesc.getSinkType(selections);
                    d_desc.setSinks(selections);
                    d_ctrlPnl.setSinkType(sinkType);
                    changed();
                }
            });
        }
        
        /**
         * Builds and caches, sorted by name, every logic output pin of every flattened device that
         * is a signal source.
         */
        private Set<ILogicOutPin> getLogicPins() {
            if (d_logicPins != null) {
                return d_logicPins;
            }
            beginWaitCursor();
            PyroMod model = EltaBex.getApp().getMediator();
            d_logicPins = new TreeSet<>(new Comparator<ILogicOutPin>() {
                @Override
                public int compare(ILogicOutPin a, ILogicOutPin b) {
                    return ControlDesc.getName(a).compareToIgnoreCase(ControlDesc.getName(b));
                }
            });
            for (IDevice obj : model.getDevices().flatten()) {
                if (obj instanceof ISignalSource) {
                    for (IOutPin pin : ((ISignalSource)obj).getOutputPins()) {
                        if (pin instanceof ILogicOutPin) {
                            d_logicPins.add((ILogicOutPin)pin);
                        }
                    }
                }
            }
            endWaitCursor();
            return d_logicPins;
        }
        
        /**
         * Opens the multi-select over the logic pins, starting from the current detector sources;
         * it does nothing when no logic pins exist.
         */
        private void selectDetectorSources(Point loc) {
            Set<ILogicOutPin> options = getLogicPins();
            if (options.isEmpty()) {
                return;
            }
            final MultiSelectHelperWindow<ILogicOutPin> win = createHelperWindow(MultiSelectHelperWindow.class);
            win.initAllObjs(options);
            win.init(loc, d_desc.d_srcDetectors, new MultiSelectHelperWindow.Callback<ILogicOutPin>() {
                @Override
                public void select(List<ILogicOutPin> objs) {
                    d_desc.setSources(objs);
                    changed();
                }
            });
        }
        
        /**
         * Builds and caches every double-valued output pin of the model's devices, in a cache
         * sorted by name ignoring case.
         */
        private SortCache<IDoubleOutPin> getMsrPins() {
            if (d_msrPins != null) {
                return d_msrPins;
            }
            beginWaitCursor();
            List<IDoubleOutPin> msrPins = new ArrayList<>();
            PyroMod model = EltaBex.getApp().getMediator();
            for (IDevice obj : model.getDevices().flatten()) {
                if (obj instanceof ISignalSource) {
                    for (IOutPin pin : ((ISignalSource)obj).getOutputPins()) {
                        if (pin instanceof IDoubleOutPin) {
                            msrPins.add((IDoubleOutPin)pin);
                        }
                    }
                }
            }
            d_msrPins = new SortCache<>(msrPins, new Comparator<IDoubleOutPin>() {
                @Override
                public int compare(IDoubleOutPin a, IDoubleOutPin b) {
                    return ControlDesc.getName(a).compareToIgnoreCase(ControlDesc.getName(b));
                }
            });
            endWaitCursor();
            return d_msrPins;
        }
        
        /**
         * Item values equal item indices, so the value the callback receives indexes straight into
         * the cache. The starting value is -1 when no measurer is set.
         */
        private void selectMeasurerSource(Point loc) {
            final SortCache<IDoubleOutPin> sensorObjs = getMsrPins();
            if (sensorObjs.size()==0) {
                return;
            }
            ListHelperWindow win = newListHelperWindow();
            int[] itemVals = new int[sensorObjs.size()];
            for (int i=0; i<itemVals.length; i++) {
                itemVals[i] = i;
            }
            String[] itemNames = new String[sensorObjs.size()];
            for (int i=0; i<itemNames.length; i++) {
                itemNames[i] = ControlDesc.getName(sensorObjs.get(i));
            }
            win.init(
                loc, 
                true,
                d_desc.d_srcMeasurer==null ? -1 : sensorObjs.indexOf(d_desc.d_srcMeasurer), 
                itemVals, 
                itemNames, 
                new ListHelperWindow.Callback() {
                    @Override
                    public void select(int selIdx) {
                        // A value of -1, which comes back when nothing was chosen and no measurer
                        // was set, clears the measurer.
                        IDoubleOutPin pin = (selIdx>=0) ? sensorObjs.get(selIdx) : null;
                        d_desc.setSourceMeasurer(pin);
                        changed();
                    }
                }
            );
        }
        
        /**
         * Parses the editor text with the FDS version 6 record specs; grammar errors are thrown
         * and warnings go into the report.
         */
        private List<FDSParseRecord> getCustomRecords(FDSWarningReport warningReport) throws FDSParseException {
            final String text = d_customEditor.getText();
            return FDSGrammar.parse(
                    text, 
                    null, 
                    warningReport, 
                    FDS6Const.getRecordSpecs(), 
                    "TAIL"
            );
        }
        
        /**
         * The candidates are IDs of CTRL records and of DEVC records with QUANTITY TIME, minus any
         * ID named in some CTRL's INPUT_ID list, which leaves the controls at the top of the
         * chain. For example, CTRL A with INPUT_ID B, CTRL B and a DEVC T timer give [A, T].
         */
        private List<String> getCustomCtrlNames() {
            if (d_customCtrlNames != null) {
                // we have the cached version
                return d_customCtrlNames;
            }
            
            // The case-insensitive TreeSet sorts the names and merges IDs that differ only in
            // case.
            Set<String> ctrlNames = new TreeSet<>(
                    new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return a.compareToIgnoreCase(b);
                        }
                    }
            );
            try {
                FDSWarningReport warningReport = new FDSWarningReport();
                List<String> potentialCtrlNames = new ArrayList<>();
                Set<String> usedCtrlNames = new HashSet<>();
                for (FDSParseRecord rec : getCustomRecords(warningReport)) {
                    if (rec.getType().equals("CTRL")) {
                        String name = rec.getString("ID");
                        if (name!=null) {
                            potentialCtrlNames.add(name);
                        }
                        List<String> inputIds = rec.getList("INPUT_ID", true);
                        if (inputIds != null) {
                            usedCtrlNames.addAll(inputIds);
                        }
                    } else if (rec.getType().equals("DEVC") && "TIME".equals(rec.getString("QUANTITY"))) {
                        String name = rec.getString("ID");
                        if (name!=null) {
                            potentialCtrlNames.add(name);
                        }
                    }
                }
                for (String ctrlName : potentialCtrlNames) {
                    if (!usedCtrlNames.contains(ctrlName)) {
                        ctrlNames.add(ctrlName);
                    }
                }
            } catch (Exception e) {
                // ignore, return empty list
                return Collections.emptyList();
            }
            
            d_customCtrlNames = new ArrayList<>(ctrlNames);
            return d_customCtrlNames;
        }
        
        /**
         * The list value is the position in the sorted name list; the current name is found by
         * exact match, and a result of -1 clears the name.
         */
        private void selectCustomInput(Point loc) {
            List<String> ctrlNames0 = getCustomCtrlNames();
            final String[] ctrlNames = ctrlNames0.toArray(new String[ctrlNames0.size()]);
            final int[] ctrlIdxs = new int[ctrlNames0.size()];
            int selIdx = -1;
            for (int i=0; i<ctrlNames.length; i++) {
                ctrlIdxs[i] = i;
                if (ctrlNames[i].equals(d_desc.d_customCtrlName)) {
                    selIdx = i;
                }
            }
            newListHelperWindow().init(loc, true, selIdx, ctrlIdxs, ctrlNames, new ListHelperWindow.Callback() {
                @Override
                public void select(int retVal) {
                    if (retVal==-1) {
                        d_desc.setCustomCtrlName(null);
                    } else {
                        d_desc.setCustomCtrlName(ctrlNames[retVal]);
                    }
                    changed();
                }
            });
        }
        
        /**
         * Opens a duration field seeded with the current delay and limited to values above zero
         * seconds.
         */
        private void selectDelay(Point loc) {
            this.<UnitDouble>newVFHelperWindow().init(loc, 
                    ValueFields.udFld(d_desc.d_delay, UnitDoubleVR.above(0.0, SI.SECOND, true),
                    UnitSystem.getSource(2)), new ValueFieldHelperWindow.Callback<UnitDouble>() {
                @Override
                public void select(UnitDouble value) {
                    d_desc.setDelay(value);
                    changed();
                }
            });
        }
        
        /**
         * Offers the sink type's on and off words with values 1 and 0. The lower link starts from
         * the opposite of d_dbUpper; for example, with d_dbUpper true the upper link starts on and
         * the lower link starts off.
         */
        private void selectDBLogic(Point loc, final boolean lower) {
            ListHelperWindow win = newListHelperWindow();
            String[] strings = new String[] { d_sinkType.strings.on, d_sinkType.strings.off };
            int[] ivals = new int[] { 1, 0 };
            boolean defVal = lower ? !d_desc.d_dbUpper : d_desc.d_dbUpper;
            win.init(loc, false, defVal ? 1 : 0, ivals, strings, 
                    new ListHelperWindow.Callback() {
                        @Override
                        public void select(int selIdx) {
                            boolean dbUpper = selIdx == 1;
                            d_desc.setDBLogic(dbUpper, lower);
                            changed();
                        }
                    }
            );
        }
        
        /**
         * Edits either the lower or the upper deadband bound, shown in the units chosen by
         * d_dbRangeType.
         */
        private void selectDBBound(Point loc, final boolean lower) {
            this.<UnitDouble>newVFHelperWindow().init(
                    loc, 
                    ValueFields.udFld(
                        lower ? d_desc.d_dbRange[0] : d_desc.d_dbRange[1], 
                        UnitSystem.getSource(d_desc.d_dbRangeType)
                    ), 
                    new ValueFieldHelperWindow.Callback<UnitDouble>() {
                        @Override
                        public void select(UnitDouble value) {
                            d_desc.setDBBound(value, lower);
                            changed();
                        }
                    }            
            );
        }
        
        /**
         * The values equal the list positions, 0 to 4, so the logic type code is stored directly.
         */
        private void selectLogic(Point loc) {
            ListHelperWindow win = newListHelperWindow();
            String[] strings = new String[] {
                Intl.intl("any"),
                Intl.intl("all"),
                Intl.intl("at least n"),
                Intl.intl("no more than n"),
                Intl.intl("exactly n")
            };
            int[] ivals = new int[] { 0, 1, 2, 3, 4 };
            int defVal = d_desc.d_logicType;
            win.init(loc, false, defVal, ivals, strings, 
                    new ListHelperWindow.Callback() {
                        @Override
                        public void select(int selIdx) {
                            d_desc.setLogicType(selIdx);
                            changed();
                        }
                    }
            );
        }
        
        /**
         * Value 1 means the source activates and 0 means it deactivates.
         */
        private void selectActivate(Point loc) {
            ListHelperWindow win = newListHelperWindow();
            String[] strings = new String[] { 
                Intl.intl("activate"), Intl.intl("deactivate") 
            };
            int[] ivals = new int[] { 1, 0 };
            boolean defVal = d_desc.d_sourceActivates;
            win.init(loc, false, defVal ? 1 : 0, ivals, strings, 
                    new ListHelperWindow.Callback() {
                        @Override
                        public void select(int selIdx) {
                            boolean sourceActivates = selIdx == 1;
                            d_desc.setSourceActivates(sourceActivates);
                            changed();
                        }
                    }
            );
        }
        
        /**
         * The count n must be an integer of at least 1.
         */
        private void selectN(Point loc) {
            this.<Integer>newVFHelperWindow().init(
                    loc, 
                    ValueFields.intFld(d_desc.d_n, IntVR.above(1, true)),
                    new ValueFieldHelperWindow.Callback<Integer>() {
                        @Override
                        public void select(Integer object) {
                            d_desc.setN(object);
                            changed();
                        }
                    }
            );
        }
        
        /**
         * The field is built from a zero-second value to fix its units, then set to the current
         * time, which may be null. A null value is shown as the TBEGIN alias.
         */
        private void selectT(Point loc) {
            ValueFieldHelperWindow win = newVFHelperWindow();
            ValueField<UnitDouble> fld = ValueFields.udFld(
                        new UnitDouble(0.0, SI.SECOND), 
                        UnitSystem.getSource(2)
            );
            fld.setNullAllowed(true);
            ValueFields.getFormat(fld).alias(null, new String[] {ControlDesc.TBEGIN});
            fld.setValue(d_desc.d_t);
            win.init(loc, 
                    fld,
                    new ValueFieldHelperWindow.Callback<UnitDouble>() {
                        @Override
                        public void select(UnitDouble object) {
                            d_desc.setT(object);
                            changed();
                        }
                    }
            );
        }
        
        /**
         * Unchecked generic wrapper; the caller's type argument only fixes the callback type.
         */
        private <T> ValueFieldHelperWindow<T> newVFHelperWindow() {
            return createHelperWindow(ValueFieldHelperWindow.class);
        }
        
        private ListHelperWindow newListHelperWindow() {
            return createHelperWindow(ListHelperWindow.class);
        }
        
        private PopupWindow newHelperWindow() {
            return createHelperWindow(PopupWindow.class);
        }
        
        /**
         * Picks the constructor that matches the owner: the Frame one when the owner is a frame,
         * the Window one for other windows, and the no-argument one when there is no window.
         * getConstructor finds only public constructors, and any reflective failure returns null.
         */
        private <T extends PopupWindow> T createHelperWindow(Class<T> popupWindowType) {
            Component c = Utils.findParentWindow(this);
            try {
                if (c instanceof Frame) {
                    return popupWindowType.getConstructor(new Class<?>[] {Frame.class}).newInstance((Frame)c);
                } else if (c instanceof Window) {
                    return popupWindowType.getConstructor(new Class<?>[] {Window.class}).newInstance((Window)c);
                } else {
                    return popupWindowType.getConstructor(new Class<?>[] {}).newInstance();
                }
            } catch (Exception e) {
                return null;
            }
        }
    }
    
    /**
     * Table of time and event rows for the multiple-events action; save turns the rows into a
     * Timer or a clock-driven CustomCtrl.
     */
    private static class TimeActivationPanel extends guiPanel {
        /**
         * toString reads the panel's current sink type when drawn, so setSinkType followed by a
         * repaint relabels existing rows.
         */
        private class Activation {
            public final boolean value;
            public Activation(boolean value) {
                this.value = value;
            }
            @Override
            public String toString() {
                return value ? d_sinkType.strings.activate : d_sinkType.strings.deactivate;
            }
        }
        
        // data
        private final guiTable d_table;
        private SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
        
        public TimeActivationPanel() {
            // The time column is edited and labelled in the time unit from the application's unit
            // system.
            Unit timeUnit = EltaBex.getApp().getUnitSystem().getTimeUnit();
            d_table = guiTableUtil.fixedColumnTable(
                    new String[] { String.format(Intl.intl("Time (%s)"), timeUnit), Intl.intl("Event") },
                    new Class<?>[] { UnitDouble.class, String.class }
            );
            guiTableEditor editor = new guiTableEditor(d_table, 0);
            d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(timeUnit));
            d_table.setColumnOptions(1, new Activation[] {
                new Activation(true),
                new Activation(false)
            });
            setLayout(new BorderLayout());
            add(editor, BorderLayout.CENTER);
        }
        
        /**
         * Returns the complete rows keyed by time in ascending order. Rows missing either cell are
         * skipped, and when two rows share a time the later one wins.
         */
        private Map<UnitDouble,Boolean> parseTimes() {
            Map<UnitDouble,Boolean> values = new TreeMap<>();
            for (int r=0; r<d_table.getRowCount(); r++) {
                UnitDouble time = (UnitDouble)d_table.getValueAt(r, 0);
                Activation value = (Activation)d_table.getValueAt(r, 1);
                if (time != null && value != null) {
                    values.put(time, value.value);
                }
            }
            return values;
        }
        
        @Override
        public boolean validateData(boolean showMsg, boolean strict) {
            if (!isVisible()) {
                // ignore invisible components
                return true;
            }
            if (!super.validateData(showMsg, strict)) {
                return false;
            }
            if (parseTimes().isEmpty()) {
                if (showMsg) {
                    JOptionPane.showMessageDialog(
                            Utils.findParentWindow(this), 
                            Intl.intl("You must enter at least one timed event."), 
                            Intl.intl("Missing Time Events"), 
                            JOptionPane.ERROR_MESSAGE
                    );
                }
                return false;
            }
            return true;
        }
        
        public void setSinkType(SinkType sinkType) {
            d_sinkType = sinkType;
            repaint();
        }
        
        /**
         * Clears the cells but keeps the rows, so the table keeps its row count.
         */
        private void clearRows() {
            for (int i=0; i<d_table.getModel().getRowCount(); i++) {
                d_table.getModel().setValueAt(null, i, 0);
                d_table.getModel().setValueAt(null, i, 1);
            }
            d_table.repaint();
        }
        
        /**
         * Each trip time toggles the state, starting from the initial state XOR reverseLogic, and
         * the row gets the state after the toggle. For example, initial off with trips at 10 s and
         * 20 s gives the rows (10 s, activate) and (20 s, deactivate).
         */
        public void load(CustomCtrl obj, boolean reverseLogic, UnitDouble shiftTime) {
            clearRows();
            boolean value = obj.getInitialState() ^ reverseLogic;
            int r = 0;
            for (UnitDouble t : obj.getTripValues()) {
                value = !value;
                t = t.add(shiftTime);
                d_table.getModel().setValueAt(t, r, 0);
                d_table.getModel().setValueAt(new Activation(value), r, 1);
                r++;
            }
            d_table.repaint();
        }
        
        /**
         * Drops rows that repeat the previous state, so only real transitions remain; for example,
         * {5 on, 8 on, 12 off, 15 off} becomes {5 on, 12 off}. The initial state is the opposite
         * of the first transition. One transition gives a Timer; more give a CustomCtrl driven by
         * the clock.
         */
        public ILogicOutPin save() {
            Map<UnitDouble,Boolean> values = parseTimes();
            if (values.isEmpty()) {
                return null;
            }
            Iterator<Entry<UnitDouble,Boolean>> iter = values.entrySet().iterator();
            // prevTrip is the last known state at a trip point
            boolean prevTrip = iter.next().getValue();
            // remove intermediate values that aren't needed
            while (iter.hasNext()) {
                Entry<UnitDouble,Boolean> entry = iter.next();
                if (entry.getValue() == prevTrip) {
                    iter.remove();
                } else {
                    prevTrip = entry.getValue();
                }
            }
            boolean init = !values.values().iterator().next();
            if (values.size() == 1) {
                return (ILogicOutPin)new Timer(values.keySet().iterator().next(), init).getOutputPins().get(0);
            }
            CustomCtrl ctrl = new CustomCtrl(init, values.keySet());
            // use clock
            Clock clock = Clock.INSTANCE;
            ctrl.getInputPin().connect((IOutPin)clock.getOutputPins().get(0));
            return (ILogicOutPin)ctrl.getOutputPins().get(0);
        }
    }
    
    /**
     * Input-type radios whose indices match the description's input codes: 0 time, 1 detector, 2
     * deadband, 3 custom.
     */
    private static class InputPnl extends guiPanel {
        private guiRadioButton d_timeBtn = new guiRadioButton(Intl.intl("Time")); 
        private guiRadioButton d_detectorBtn = new guiRadioButton(Intl.intl("Detector"));
        private guiRadioButton d_thermostatBtn = new guiRadioButton(Intl.intl("Deadband Control (e.g. Thermostat)"));
        private guiRadioButton d_customBtn = new guiRadioButton(Intl.intl("Custom"));
        
        public InputPnl() {
            super(new GridBagLayout());
            TitleSeparator sep = new TitleSeparator(Intl.intl("Input Type"));
            new guiButtonGroup(
                new AbstractButton[] { d_timeBtn, d_detectorBtn, d_thermostatBtn, d_customBtn }
            );
            d_timeBtn.setSelected(true);
            
            int r = 0;
            GridBagUtil.add(this,sep,0,++r,2,1,0,0,6,0,2,1.0,0.0,17);
            GridBagUtil.add(this,d_timeBtn,0,++r,2,1,0,INDENT,0,0,0,0.0,0.0,17);
            GridBagUtil.add(this,d_detectorBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
            GridBagUtil.add(this,d_thermostatBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
            GridBagUtil.add(this,d_customBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
        }
        
        public void addListener(ActionListener l) {
            d_timeBtn.addActionListener(l);
            d_detectorBtn.addActionListener(l);
            d_thermostatBtn.addActionListener(l);
            d_customBtn.addActionListener(l);
        }
        
        /**
         * Any code other than 0, 1 or 2 selects custom.
         */
        public void setValue(int inputType) {
            switch (inputType) {
            case 0:
                d_timeBtn.setSelected(true);
                break;
            case 1:
                d_detectorBtn.setSelected(true);
                break;
            case 2:
                d_thermostatBtn.setSelected(true);
                break;
            default:
                d_customBtn.setSelected(true);
                break;
            }
        }
        
        /**
         * Falls back to 3 (custom) when none of the first three buttons is selected.
         */
        public int getValue() {
            if (d_timeBtn.isSelected()) {
                return 0;
            } else if (d_detectorBtn.isSelected()) {
                return 1;
            } else if (d_thermostatBtn.isSelected()) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * Action radios: 0 create, 1 remove, 2 multiple. The first two take their labels from the sink
     * type; getValue returns -1 when nothing is selected.
     */
    private static class ActionPnl extends guiPanel {
        private guiRadioButton d_createBtn;
        private guiRadioButton d_removeBtn;
        private guiRadioButton d_multipleBtn;
        
        public ActionPnl() {
            super(new GridBagLayout());
            d_createBtn = new guiRadioButton();
            d_removeBtn = new guiRadioButton();
            d_multipleBtn = new guiRadioButton(Intl.intl("Multiple"));
            TitleSeparator sep = new TitleSeparator(Intl.intl("Action to Perform"));
            new guiButtonGroup(
                new AbstractButton[] { d_createBtn, d_removeBtn, d_multipleBtn }
            );
            int r = 0;
            GridBagUtil.add(this,sep,0,++r,1,1,0,0,6,0,2,1.0,0.0,17);
            GridBagUtil.add(this,d_createBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
            GridBagUtil.add(this,d_removeBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
            GridBagUtil.add(this,d_multipleBtn,0,++r,1,1,0,INDENT,0,0,0,0.0,0.0,17);
        }
        
        /**
         * The panel is hidden for deadband and custom inputs, and its last selection stays as it
         * was. For time, all three actions show; for detector, only create and remove. A selection
         * that is now hidden is moved to a visible action. setSelected does not fire action
         * events, so this does not start another refresh.
         */
        public void setInput(int inputType) {
            setVisible(inputType != 3 && inputType != 2);
            if (isVisible()) {
                d_createBtn.setVisible(inputType == 0 || inputType == 1);
                d_removeBtn.setVisible(d_createBtn.isVisible());
                d_multipleBtn.setVisible(inputType == 0 || inputType == 2);
                // update selection in case something got invalidated
                if (!d_multipleBtn.isVisible() && d_multipleBtn.isSelected()) {
                    // invalid case, set to creation
                    d_createBtn.setSelected(true);
                } else if (!d_createBtn.isVisible() && d_createBtn.isSelected()) {
                    // invalid case, set to multiple
                    d_multipleBtn.setSelected(true);
                } else if (!d_removeBtn.isVisible() && d_removeBtn.isSelected()) {
                    // invalid case, set to multiple
                    d_multipleBtn.setSelected(true);
                }
            }
        }
        
        public void addListener(ActionListener l) {
            d_createBtn.addActionListener(l);
            d_removeBtn.addActionListener(l);
            d_multipleBtn.addActionListener(l);
        }
        
        /**
         * Only the create and remove labels depend on the sink type; the Multiple label is fixed.
         */
        private void setSinkType(SinkType sinkType) {
            d_createBtn.setText(sinkType.strings.activate);
            d_removeBtn.setText(sinkType.strings.deactivate);
        }
        
        /**
         * Codes outside 0 to 2 leave the current selection unchanged.
         */
        public void setValue(int action) {
            switch (action) {
            case 0:
                d_createBtn.setSelected(true);
                break;
            case 1:
                d_removeBtn.setSelected(true);
                break;
            case 2:
                d_multipleBtn.setSelected(true);
                break;
            }
        }
        
        public int getValue() {
            if (d_createBtn.isSelected()) {
                return 0;
            } else if (d_removeBtn.isSelected()) {
                return 1;
            } else if (d_multipleBtn.isSelected()) {
                return 2;
            }
            return -1;
        }
    }
    
}
