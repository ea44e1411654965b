/*
 * Lays out one row of a label, a combo box of ControlBridges and a clickable description, and lets
 * the user choose which control drives a set of signal sinks. The combo lists a "<New...>" entry,
 * a separator, NULL_ENTRY (no control, named after the current sink type's default text) and then
 * the manager's controls. Picking the new entry opens a naming dialog and then an edit dialog, and
 * adds the control through a task. Each selection change rebuilds the description and its enabled
 * state, and clicking the description edits the chosen control. Callers move the choice in and out
 * through OneLogicInPin collections or through a Property, where a null selection means mixed
 * values and NULL_ENTRY means no control.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlDesc.SinkType;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Pair;

/**
 * Panel that lets you choose one control to apply to activation
 *
 */
public class ControlSelPnl implements IGridBagAdder {
  /**
   * Compared by identity in setSelectedItem, so only this exact instance starts control creation.
   */
  public static final String NEW_ENTRY = Intl.intl("<New...>");
  /**
   * Each panel has its own entry, and updateNullDesc renames it; identity checks against it
   * separate "no control" from a null (mixed) selection.
   */
  public final ControlBridge NULL_ENTRY = new ControlBridge("");

  /**
   * Turns the source objects into the names shown in the edit dialog; by default each object gives
   * its own name.
   */
  private Function<Stream<? extends INamed>, Stream<String>> d_nameSource;
  /**
   * The objects being configured: getSinkNames drops them from the found dependents and then
   * appends their names through d_nameSource.
   */
  private Collection<? extends INamed> d_nameSrcs = Collections.EMPTY_LIST;
  /**
   * setSourceObjs derives this from d_nameSrcs, and it also picks NULL_ENTRY's name.
   */
  private SinkType d_sinkType = SinkType.ACTIVATE;

  private final guiLabel d_lbl;
  private final ControlComboBox d_cb;
  private final guiLabel d_descLbl;

  public ControlSelPnl(ControlMgr mgr) {
    this(mgr, null, null);
  }

  public ControlSelPnl(ControlMgr mgr, String label, String tt) {
    d_cb = new ControlComboBox(mgr);

    d_lbl = new guiLabel(label == null ? Intl.intl("Activation:") : label);
    if (tt != null) {
      d_lbl.setToolTipText(tt);
    }

    d_nameSource = s -> s.map(n -> n.getName());

    // Setup the link to edit the control
    d_descLbl = new guiLabel();
    // The preferred width is small, but the height copies the combo's, so the row lines up; the
    // grid layout stretches the width.
    d_descLbl.setPreferredSize(new Dimension(20, d_cb.getPreferredSize().height));
    d_descLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    d_descLbl.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // updateEnabled disables the description unless a real control is selected in an enabled
        // combo, so those clicks do nothing.
        if (!d_descLbl.isEnabled()) {
          return;
        }

        ControlBridge selCtrl = (ControlBridge) d_cb.getSelectedItem();
        if (selCtrl != NULL_ENTRY) {
          editControl(selCtrl);
          // The edit may have changed the control, so the description is rebuilt.
          updateFromSelection();
        }
      }
    });

    // Hook up items
    d_cb.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
        updateFromSelection();
      }
    });


    // NULL_ENTRY is named before the first description update, so the combo shows the right
    // default text.
    updateNullDesc();
    updateFromSelection();
  }

  /**
   * Finds every ISignalSink that depends on the control, leaves out the objects being edited and
   * picks one sink type for the edit panel. If both groups are present and the found sinks' type
   * differs from d_sinkType, it falls back to ACTIVATE. If only one group is present, that group's
   * type is used, and with neither it uses ACTIVATE.
   */
  private Pair<List<String>, SinkType> getSinkNames(ControlBridge ctrl) {
    Set<ISignalSink> sinks = EltaBex.getApp().getMediator().getDependencies(ctrl)
        .findAllDependents(ISignalSink.class, ctrl);

    // The edited objects would otherwise appear twice, once here and once through d_nameSource
    // below.
    sinks.removeAll(d_nameSrcs);

    SinkType sinkType;
    if (sinks.isEmpty() || d_nameSrcs.isEmpty()) {
      if (!sinks.isEmpty()) {
        sinkType = ControlDesc.getSinkType(sinks);
      } else if (!d_nameSrcs.isEmpty()) {
        sinkType = d_sinkType;
      } else {
        sinkType = SinkType.ACTIVATE;
      }
    } else {
      SinkType curSinkType = ControlDesc.getSinkType(sinks);

      if (curSinkType == d_sinkType) {
        sinkType = curSinkType;
      } else {
        sinkType = SinkType.ACTIVATE;
      }
    }

    ArrayList<String> sinkNames = new ArrayList<>(sinks.size() + d_nameSrcs.size());

    for (ISignalSink sink : sinks) {
      // A sink that is not INamed still counts toward the sink type but adds no name.
      if (sink instanceof INamed) {
        sinkNames.add(((INamed) sink).getName());
      }
    }

    // sequential keeps forEach on one thread, which matters because ArrayList is written without
    // locking.
    d_nameSource.apply(d_nameSrcs.stream()).sequential().forEach(n -> sinkNames.add(n));

    return new Pair<List<String>, SinkType>(sinkNames, sinkType);
  }

  private void editControl(ControlBridge ctrl) {
    guiDialog dlg = new guiDialog(EltaBex.getApp().getActiveFrame(),
        String.format(Intl.intl("Edit %s"), ctrl.getName()), 9);

    dlg.setResizable(true);

    ControlPnl pnl = new ControlPnl();
    dlg.getDialogPane().add(pnl, BorderLayout.CENTER);

    Pair<List<String>, SinkType> nameAndSinkType = getSinkNames(ctrl);
    pnl.init(ctrl, nameAndSinkType.v1, nameAndSinkType.v2);

    // The edit is committed only when the dialog returns 1; any other result leaves the control
    // unchanged.
    if (dlg.doModal() == 1) {
      // Wrapping the commit in a one-time task runs it through the task manager under the "Edit
      // Control" label.
      AOneTimeTask edit = new AOneTimeTask() {

        @Override
        public void run() {
          pnl.commit(ctrl);
        }

      };

      EltaBex.getApp().getMediator().getTaskManager().exec(edit, Intl.intl("Edit Control"));
    }
  }

  public void setSourceObjs(Collection<? extends INamed> nameSrc) {
    d_nameSrcs = nameSrc;

    // The sink type is recomputed from the new objects before NULL_ENTRY is renamed from it.
    d_sinkType = ControlDesc.getSinkType(d_nameSrcs);

    // Also regenerates the combo, so the renamed NULL_ENTRY shows at once.
    updateNullDesc();
  }

  private void updateNullDesc() {
    NULL_ENTRY.setName(d_sinkType.strings.defaultDesc);

    d_cb.regen();
  }

  public void setNameSrc(final JTextComponent jc, final Collection<? extends INamed> nameSrc) {
    // A text field is wrapped in a TextFldNameSource so the same function-based path handles it.
    setNameSrc(new TextFldNameSource(jc), nameSrc);
  }

  public void setNameSrc(final Function<Stream<? extends INamed>, Stream<String>> nameSrc,
      final Collection<? extends INamed> nameSrcObjs) {
    d_nameSource = nameSrc;
    setSourceObjs(nameSrcObjs);
  }

  @Override
  public void add(GridBagHelper h) {
    h.addRow(new Object[] { d_lbl, d_cb, d_descLbl, 1.0, GridBagConstraints.REMAINDER });
  }

  /**
   * Places the label, combo and description in columns x, x+1 and x+2 of row y, and only the
   * description stretches (weight 1.0, five columns wide); for example y=3 returns 4, the next
   * free row.
   */
  public int add(Container c, int x, int y, int ins_top, int ins_left, int ins_bottom, int ins_right) {
    GridBagUtil.add(c, d_lbl, x++, y, 1, 1, ins_top, ins_left, ins_bottom, 6, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(c, d_cb, x++, y, 1, 1, ins_top, 0, ins_bottom, 6, 0, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(c, d_descLbl, x++, y, 5, 1, ins_top, 0, ins_bottom, ins_right,
        GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

    return ++y;
  }

  public ControlComboBox getComboBox() {
    return d_cb;
  }

  public void setSelectedComboItem(Object obj) {
    d_cb.setSelectedItem(obj);
  }

  public void resetCombo() {
    d_cb.setSelectedItem(NULL_ENTRY);
  }

  private String convertFromHTML(String html) {
    html = html.replace("&lt;", "<");
    html = html.replace("&gt;", ">");
    html = html.replace("<br>", " ");
    html = html.replace("  ", " ");

    return html;
  }

  private void updateFromSelection() {
    String desc = "";
    ControlBridge bridge = (ControlBridge) d_cb.getSelectedItem();

    // Both a null (mixed) selection and NULL_ENTRY leave the description empty.
    if (bridge != null && bridge != NULL_ENTRY) {
      ControlDesc d = new ControlDesc(false, false);
      d.load(bridge.getInputPin());

      desc = d.formatMessage(d_sinkType);
    }

    // The anchor only gives link styling; nothing here reads the href.
    d_descLbl.setText("<html><a href=\"BLAH\">" + desc + "</a></html>");
    String tt = null;
    // A blank description sets a null tooltip, which removes any earlier one.
    if (desc.trim().length() > 0) {
      tt = "<html>" + desc + "</html>";
    }

    d_descLbl.setToolTipText(tt);

    updateEnabled();
  }

  private void updateEnabled() {
    d_descLbl.setEnabled(
        d_cb.isEnabled() && d_cb.getSelectedItem() != NULL_ENTRY && d_cb.getSelectedItem() != null);
  }

  public void setEnabled(boolean enable) {
    d_lbl.setEnabled(enable);
    d_cb.setEnabled(enable);

    // Disabling switches a real selection to NULL_ENTRY, so a later save disconnects the sinks,
    // while a null (mixed) selection is kept.
    if (!enable) {
      if (d_cb.getSelectedItem() != null) {
        d_cb.setSelectedItem(NULL_ENTRY);
      }
    }

    updateEnabled();
  }

  /***************************************************************************
   * Checks if any part of the panel is enabled
   * @return true if the label, combo box or description link is enabled, otherwise false
   */
  public boolean isEnabled() {
    return d_lbl.isEnabled() || d_cb.isEnabled() || d_descLbl.isEnabled();
  }

  public void selectAlwaysOn() {
    // Has the same effect as resetCombo: NULL_ENTRY becomes the selection.
    d_cb.setSelectedItem(NULL_ENTRY);
  }

  /***************************************************************************
   * Connects a collection of pins (in the form of OneLogicInPins) with the selected ControlBridge
   * and only the selected ControlBridge
   *
   * @param sinks The input pins to connect with the ControlBridge
   * @return False if nothing is selected in the combo box, otherwise true
   */
  public boolean save(Collection<OneLogicInPin> sinks) {
    ControlBridge ctrl = (ControlBridge) d_cb.getSelectedItem();
    // A null selection stands for mixed values, so the sinks are left untouched.
    if (ctrl == null) {
      // Not the same
      return false;
    }

    for (OneLogicInPin sink : sinks) {
      // Every sink is cleared first, so it ends up linked only to the selected control's first
      // output pin, or to nothing for NULL_ENTRY.
      sink.disconnectAll();

      if (ctrl != NULL_ENTRY) {
        sink.connect((IOutPin) ctrl.getOutputPins().get(0));
      }
    }
    return true;
  }

  /***************************************************************************
   * Scans through a collection of pins (OneLogicInPin) and highlights (ie. Selects in the combo
   * box) the controlBridge that is linked to all of them.
   *
   * <p>If they don't match then it doesn't highlight anything
   *
   * @param sinks The collection of pins to use to scan for the controlBridge
   */
  public void load(Collection<OneLogicInPin> sinks) {
    if (sinks.isEmpty()) {
      return;
    }

    Iterator<OneLogicInPin> pins = sinks.iterator();
    IInPin first = pins.next();
    while (pins.hasNext()) {
      // Each remaining pin is checked with equals against the first, and a mismatch blanks the
      // combo with a null selection.
      if (!pins.next().equals(first)) {
        d_cb.setSelectedItem(null);
        return;
      }
    }

    Set<ISignalSource> srcs = first.getConnectedSources();
    // Only the first connected source is used, and a pin with no sources selects NULL_ENTRY.
    if (!srcs.isEmpty()) {
      ISignalSource src = srcs.iterator().next();
      assert (src instanceof ControlBridge);
      d_cb.setSelectedItem((ControlBridge) src);
    } else {
      d_cb.setSelectedItem(NULL_ENTRY);
    }
  }

  /***************************************************************************
   * Highlights (ie selects in the combo box) the ControlBridge in the Property passed as input
   *
   * <p>If the Property passed as input isn't uniform then the combo box is set to blank
   *
   * @param ctrl The Property of the ControlBridge to highlight
   */
  public void load(Property<ControlBridge> ctrl) {
    // A non-uniform property blanks the combo, and a uniform null property maps to NULL_ENTRY.
    if (!ctrl.isUniform()) {
      d_cb.setSelectedItem(null);
    } else {
      if (ctrl.get() == null) {
        d_cb.setSelectedItem(NULL_ENTRY);
      } else {
        d_cb.setSelectedItem(ctrl.get());
      }
    }
  }

  /***************************************************************************
   * Saves the currently selected ControlBridge into a property object
   * @return The ControlBridge (in property form) which is currently selected (even if null)
   */
  public Property<ControlBridge> save() {
    // Mirrors load(Property): null gives nonUniform, NULL_ENTRY gives Property.of(null) and any
    // other item gives Property.of(ctrl), so a load followed by a save returns the same value.
    ControlBridge ctrl = (ControlBridge) d_cb.getSelectedItem();
    if (ctrl == null) {
      return Property.nonUniform();
    }

    if (ctrl == NULL_ENTRY) {
      return Property.of(null);
    }

    return Property.of(ctrl);
  }


  private class ControlComboBox extends PyroComboBox<ControlBridge> {
    public ControlComboBox(ControlMgr mgr) {
      super(mgr, ControlBridge.class);

      // The combo starts on NULL_ENTRY, meaning no control.
      super.setSelectedItem(NULL_ENTRY);
    }

    @Override
    public void setSelectedItem(Object obj) {
      // NEW_ENTRY opens the creation dialogs and is never itself selected. Any other
      // non-ControlBridge item, such as the separator, is ignored, while null stays allowed for
      // the mixed state.
      if (obj == NEW_ENTRY) {
        newControl();
      } else if (obj == null || ControlBridge.class.isInstance(obj)) {
        super.setSelectedItem(obj);
      }
    }

    /**
     * The control is added only if both the naming dialog and the edit dialog return 1, and if
     * either is cancelled the selection stays as it was.
     */
    private void newControl() {
      NewControlDlg d = new NewControlDlg((ControlMgr) getManager());
      if (d.doModal() == 1) {
        guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(),
            Intl.intl("New Control"), 9);

        ctrlDlg.setResizable(true);

        ControlPnl pnl = new ControlPnl();
        ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);

        ControlBridge tmpCtrl = new ControlBridge(d.getName());

        // getSinkNames runs on the new, unregistered control, so its dependents should be empty
        // and only the edited objects' names and type remain.
        Pair<List<String>, SinkType> nameAndSinkType = getSinkNames(tmpCtrl);
        pnl.init(tmpCtrl, nameAndSinkType.v1, nameAndSinkType.v2);

        if (ctrlDlg.doModal() == 1) {
          // The control returned by commit is the one added and selected.
          tmpCtrl = pnl.commit(tmpCtrl);

          AddTask add = new AddTask(getManager(), tmpCtrl);
          EltaBex.getApp().getMediator().getTaskManager().exec(add, Intl.intl("New Control"));

          super.setSelectedItem(tmpCtrl);
        }
      }
    }

    @Override
    protected Collection<?> getObjList() {
      Collection<?> list = getDefaultList();

      // The list holds three fixed entries in front of the manager's controls, hence the extra
      // capacity of 3.
      ArrayList<Object> objs = new ArrayList<Object>(list.size() + 3);
      objs.add(NEW_ENTRY);
      objs.add(new JSeparator());
      objs.add(NULL_ENTRY);
      objs.addAll(list);

      return objs;
    }

    public void regen() {
      // Rebuilding the list is what makes a renamed NULL_ENTRY appear.
      updateList();
    }
  }

  public interface INameSource extends Function<Stream<? extends INamed>, Stream<String>> {
  }

  // Helper Functions

  public static final Composite.IObjectProp<OneLogicInPin, ControlBridge> CTRL_PROP = new Composite.AObjectProp<OneLogicInPin, ControlBridge>(
      OneLogicInPin.class) {

    @Override
    public Object get(OneLogicInPin sink) {
      // Returns the pin's first connection, or null when it has none; the value is not checked to
      // be a ControlBridge.
      Object control = null;

      Set<?> conns = sink.getConnections();
      if (!conns.isEmpty()) {
        Object src = conns.iterator().next();

        control = src;
      }

      return control;
    }

    @Override
    public void set(OneLogicInPin sink, ControlBridge control) {
      // Clears every connection and then links the control's first output pin, so a null control
      // leaves the pin unconnected.
      sink.disconnectAll();

      if (control != null) {
        sink.connect((IOutPin) control.getOutputPins().get(0));
      }
    }

  };

  public static <T extends ISignalSink> Composite.IObjectProp<T, ControlBridge> getControlProp(
      Class<T> sinkClass) {

    return new Composite.AObjectProp<T, ControlBridge>(sinkClass) {

      @Override
      public Object get(T sink) {
        Object control;
        Stream<ISignalSource> srcStream = sink.getInputPin().getConnectedSources().stream();

        // Only sources that are ControlBridges count, and the first one found is returned.
        Optional<ISignalSource> srcOpt = srcStream.filter(s -> s instanceof ControlBridge)
            .findFirst();

        if (srcOpt.isPresent()) {
          ISignalSource src = srcOpt.get();
          control = src;
        } else {
          control = null;
        }

        return control;
      }

      @Override
      public void set(T sink, ControlBridge control) {
        // Connecting always fires changedEvt, while clearing fires it only if the pin had
        // connections; for example, set(sink, null) on a pin that is already empty fires nothing.
        boolean fireEvt = true;
        if (control == null) {
          fireEvt = !sink.getInputPin().getConnections().isEmpty();
        }

        sink.getInputPin().disconnectAll();

        if (control != null) {
          sink.getInputPin().connect((IOutPin) control.getOutputPins().get(0));
        }

        // Only sinks that are also IPyroObjects get changedEvt.
        if (fireEvt && sink instanceof IPyroObject) {
          ((IPyroObject) sink).changedEvt();
        }
      }

    };

  }
}
