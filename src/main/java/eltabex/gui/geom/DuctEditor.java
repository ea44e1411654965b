/*
 * Builds the editor for one or more selected HVAC ducts. It covers the FYI text, the two end
 * nodes, a length and shape panel, and a "Flow Model" tab where one of five flow-device
 * sub-editors is picked. load reads each duct property across the whole selection through
 * Composite.getProp and shows a value only when every duct agrees; otherwise it leaves the control
 * blank or unselected. save writes back only what the user settled, then rewrites each duct's node
 * list and removes duct-loss bridges tied to a node the duct no longer uses. The sub-editors share
 * one CardLayout keyed by their toString text, and each keeps the ducts from its last load for its
 * own validation, so load must run before validation and save.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Property;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Dialog editor for HvacDuct objects; all property access goes through the static
 * Composite.IObjectProp adapters built in the static block at the end of the class.
 */
public class DuctEditor implements ModelObjectDialog.IEditor<HvacDuct>
{
    /**
     * Reads or replaces only the value half of the duct's TimeBasedValue volume flow; the ramp
     * half is carried over unchanged on set.
     */
    private static final Composite.IObjectProp<HvacDuct,UnitDouble> volflowProp;
    /**
     * Counterpart of volflowProp for the ramp TimeFunction half of the volume flow, keeping the
     * stored value when setting.
     */
    private static final Composite.IObjectProp<HvacDuct,TimeFunction> volflowRampProp;

    /**
     * FYI text, mapped onto the component description getter and setter.
     */
    private static final StandardProp<String> fyiProp;

    /**
     * GenericProp fields each wrap one string key of the duct's keyed property map; see the static
     * block for the keys.
     */
    private static final GenericProp<UnitDouble> lossProp;
    private static final GenericProp<UnitDouble> lengthProp;
    private static final GenericProp<HvacDuct.Shape> shapeProp;
    private static final GenericProp<UnitDouble> areaProp;
    private static final GenericProp<UnitDouble> diamProp;
    private static final GenericProp<UnitDouble> perimProp;
    private static final GenericProp<UnitDouble> roughnessProp;
    /**
     * Chosen flow device type; its key is also read directly by every sub-editor's validateData.
     */
    private static final GenericProp<HvacDuct.AirflowObj> airflowProp;

    /**
     * Flow direction flag, used by both BasicFanPnl and FanPnl, so save resets it only when
     * neither of them is the chosen device.
     */
    private static final GenericProp<Boolean> revProp;

    private static GenericProp<HvacAircoil> aircoilProp;
    private static final GenericProp<HvacFan> fanProp;
    /**
     * Activation control, shared by DamperPnl, FanPnl and AircoilPnl.
     */
    private static final Composite.IObjectProp<HvacDuct,ControlBridge> ctrlProp;

    /**
     * Name field owned by the dialog; it is passed to the control selection panels through each
     * sub-editor's load.
     */
    private final guiTextField d_nameFld;
    private final guiTextField d_fyi;

    private final ValueField<UnitDouble> d_areaFld;
    private final ValueField<UnitDouble> d_perimeterFld;

    private final ValueField<UnitDouble> d_diaFld;
    /**
     * The two length radio buttons share a button group; when neither is selected, the selection
     * has mixed lengths and save leaves length alone.
     */
    private final guiRadioButton d_autoLenRB;
    private final guiRadioButton d_fixedLenRB;
    private final ValueField<UnitDouble> d_lengthFld;
    /**
     * The shape radio buttons work like the length buttons: neither selected means mixed shapes,
     * and save then writes no shape data.
     */
    private final guiRadioButton d_circularBtn;
    private final guiRadioButton d_nonCircularBtn;
    /**
     * The node combos list HvacNode objects from the domain obstructions; a null selection means
     * the ducts differ and save keeps each duct's own node.
     */
    private final guiComboBox<HvacNode> d_fromNodeCB;
    private final guiComboBox<HvacNode> d_toNodeCB;
    /**
     * Warning icons next to the node combos, shown by updateValidationFlares.
     */
    private final guiLabel d_flare1;
    private final guiLabel d_flare2;

    /**
     * Content of the extra "Flow Model" tab returned by getExtraTabs.
     */
    private final guiPanel d_flowPnl;
    private final ValueField<UnitDouble> d_forwardLossFld;
    private final ValueField<UnitDouble> d_reverseLossFld;
    private final ValueField<UnitDouble> d_roughFld;
    /**
     * Its items are the flow-device sub-editors themselves; each item's toString is both the shown
     * text and the card name in the device panel.
     */
    private final guiComboBox<IFlowDevcEditor> d_flowDevcEditorCB;

    private final PyroMod d_domain;
    private guiPanel d_dlgPanel;
    /**
     * Ducts used by updateValidationFlares to choose between its single-duct and multi-duct rule.
     */
    private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();


    /**
     * Builds all controls and lays out the length/shape panel and the flow panel; the node, FYI
     * and shape panel rows are placed later by add.
     */
    public DuctEditor(final PyroMod domain, final guiTextField nameFld)
    {
        // The panel's own validation runs first, and DuctEditor.validateData runs only if that
        // passes, so either one can veto the dialog.
        d_dlgPanel = new guiPanel() {
            @Override public boolean validateData(final boolean showMessages, final boolean focusOnError) {
                if(!super.validateData(showMessages, focusOnError)) return false;

                return DuctEditor.this.validateData(d_dlgPanel, showMessages, focusOnError);
            }
        };

        d_domain = domain;
        d_nameFld = nameFld;

        d_fyi = new guiTextField();
        d_fyi.setToolTipText(Intl.intl("FYI"));

        // Fields accept null so that a value that differs across several ducts can be shown as
        // empty rather than as one duct's value.
        d_roughFld = ValueFields.udFld(UnitSystem.getSource(0));
        d_roughFld.setNullAllowed(true);

        d_circularBtn = new guiRadioButton(Intl.intl("Circular"));
        d_nonCircularBtn = new guiRadioButton(Intl.intl("Non-circular"));
        // The group makes the circular and non-circular buttons mutually exclusive.
        new guiButtonGroup(new AbstractButton[] {d_circularBtn, d_nonCircularBtn});

        final guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
        d_areaFld = ValueFields.udFld(UnitSystem.getSource(79));
        final guiLabel diamLbl = new guiLabel(Intl.intl("Diameter:"));
        d_diaFld = ValueFields.udFld(UnitSystem.getSource(0));
        final guiLabel perimeterLbl = new guiLabel(Intl.intl("Perimeter:"));
        d_perimeterFld = ValueFields.udFld(UnitSystem.getSource(0));

        LinkStatus.link(d_nonCircularBtn, new Component[] {areaLbl, d_areaFld, perimeterLbl, d_perimeterFld});
        LinkStatus.link(d_circularBtn, new Component[] {diamLbl, d_diaFld});

        // Null is allowed for every shape field, because load fills all three from the selection
        // no matter which shape is chosen.
        Stream.of(d_areaFld, d_diaFld, d_perimeterFld).forEach(fld -> fld.setNullAllowed(true));

        d_autoLenRB = new guiRadioButton(Intl.intl("Automatic"));
        d_autoLenRB.setToolTipText(Intl.intl("Length is calculated as the distance between the connected nodes."));
        d_fixedLenRB = new guiRadioButton(Intl.intl("Fixed:"));
        d_lengthFld = ValueFields.udFld(UnitSystem.getSource(0));
        d_lengthFld.setNullAllowed(true);
        LinkStatus.link(d_fixedLenRB, new Component[] {d_lengthFld});
        // Grouped like the shape buttons; load clears this group when the ducts disagree on
        // length.
        new guiButtonGroup(new AbstractButton[] {d_autoLenRB, d_fixedLenRB});

        d_fromNodeCB = new PyroComboBox<>(d_domain.getObstructions(), HvacNode.class);
        d_flare1 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
        d_flare1.setToolTipText(Intl.intl("Node must be unique."));

        d_toNodeCB = new PyroComboBox<>(d_domain.getObstructions(), HvacNode.class);
        d_flare2 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
        d_flare2.setToolTipText(Intl.intl("Node must be unique."));

        // Runs on both deselect and select events, so the flares follow every change of either
        // node combo.
        final ItemListener revalidate = event -> updateValidationFlares();

        d_fromNodeCB.addItemListener(revalidate);
        d_toNodeCB.addItemListener(revalidate);

        // Acts only on the SELECTED event, because Swing also fires a DESELECTED event for each
        // change. It also waits until the panel validates, and only then updates the distance in
        // the Automatic label.
        final ItemListener nodeStateCheck = event -> {
            if(event.getStateChange() != ItemEvent.SELECTED) return;
            if(!d_dlgPanel.validateData(false, false)) return;
            updateAutoLbl();
        };

        d_fromNodeCB.addItemListener(nodeStateCheck);
        d_toNodeCB.addItemListener(nodeStateCheck);

        d_forwardLossFld = ValueFields.udFld(UnitSystem.getSource(28));
        d_reverseLossFld = ValueFields.udFld(UnitSystem.getSource(28));
        Stream.of(d_forwardLossFld, d_reverseLossFld).forEach(fld -> fld.setNullAllowed(true));

        // Card names come from each editor's toString, so the five editors must return distinct
        // strings.
        final CardLayout flowDevcLayout = new CardLayout();
        // Order matters: index 0 is the no-device editor, which load falls back to when the
        // current choice becomes disabled.
        final List<IFlowDevcEditor> flowDevcEditors = Arrays.asList(
            new NoDevcPnl(),
            new DamperPnl(domain),
            new BasicFanPnl(domain),
            new AircoilPnl(domain),
            new FanPnl(domain));

        final guiPanel flowDevcPnl = new guiPanel(flowDevcLayout);
        for(final IFlowDevcEditor editor : flowDevcEditors) {
            flowDevcPnl.add(editor.getPanel(), editor.toString());
        }

        d_flowDevcEditorCB = new guiComboBox<>();
        // Overrides the model so a disabled device cannot be picked by the user or by
        // setSelectedIndex; null still passes and clears the selection.
        d_flowDevcEditorCB.setModel(new DefaultComboBoxModel<IFlowDevcEditor>(new Vector<>(flowDevcEditors)) {
            @Override
            public void setSelectedItem(final Object obj) {
                // disabled flow devices cannot be selected
                if(obj instanceof IFlowDevcEditor) {
                    if(!((IFlowDevcEditor) obj).getPanel().isEnabled()) {
                        return;
                    }
                }

                super.setSelectedItem(obj);
            }
        });

        // Each selection change flips the card panel to the chosen editor, found by the same
        // toString key used when the cards were added.
        d_flowDevcEditorCB.addItemListener(new ItemListener() {
            @Override public void itemStateChanged(final ItemEvent e) {
                if(e.getStateChange() != ItemEvent.SELECTED) return;
                final IFlowDevcEditor editor = (IFlowDevcEditor) e.getItem();
                flowDevcLayout.show(flowDevcPnl, editor.toString());
            }
        });

        // Draws a disabled device entry greyed out, to match the model's refusal to select it.
        d_flowDevcEditorCB.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                final IFlowDevcEditor editor = (IFlowDevcEditor) value;
                if(editor != null) setEnabled(editor.getPanel().isEnabled());
                return this;
            }
        });

        // Fills d_dlgPanel with the Length and Shape sections; add then puts this whole panel into
        // the dialog as one filled row.
        final GridBagHelper lenHelp = new GridBagHelper(d_dlgPanel, false);
        lenHelp.addFilledRow(new TitleSeparator(Intl.intl("Length")));
        lenHelp.addIdentRow(d_autoLenRB, 0);
        lenHelp.addIdentRow(d_fixedLenRB, d_lengthFld, 0);
        lenHelp.addFilledRow(new TitleSeparator(Intl.intl("Shape")));
        lenHelp.indent();
        lenHelp.addRow(d_circularBtn, 0);
        lenHelp.addIdentRow(diamLbl, d_diaFld, 0);
        lenHelp.addRow(d_nonCircularBtn, 0);
        lenHelp.addIdentRow(areaLbl, d_areaFld, 0);
        lenHelp.addIdentRow(perimeterLbl, d_perimeterFld, 0);
        lenHelp.finalizeRows();

        final guiLabel forwardLossLbl = PyroGuiUtil.label(Intl.intl("Foward Loss:"), Intl.intl("The flow loss from Node 1 to Node 2."));
        final guiLabel reverseLossLbl = PyroGuiUtil.label(Intl.intl("Reverse Loss:"), Intl.intl("The flow loss from Node 2 to Node 1."));

        d_flowPnl = new guiPanel();

        // The flow panel stacks the two loss fields, roughness, the device combo, and under it the
        // card panel, which is given all spare space through weights of 1.
        final GridBagHelper flowHelp = new GridBagHelper(d_flowPnl, true);
        flowHelp.addRow(forwardLossLbl, d_forwardLossFld, 0);
        flowHelp.addRow(reverseLossLbl, d_reverseLossFld, 0);
        flowHelp.addRow(Intl.intl("Roughness:"), d_roughFld, 0);
        flowHelp.addRow(Intl.intl("Flow Device:"), d_flowDevcEditorCB, 0);
        flowHelp.addIdentRow(flowDevcPnl, new int[] {0,0}, new double[] {1,1});
        flowHelp.finalizeRows();
    }


    /**
     * Adds no checks of its own, so validation of d_dlgPanel rests on guiPanel's own checks.
     */
    @Override public boolean validateData(final Component fld, final boolean showMsgDlg, final boolean shouldFocus)
    {
        return true;
    }

    /**
     * Shows the centre-to-centre distance between the two selected nodes in the Automatic button's
     * text; with either node missing, the text reverts to plain "Automatic".
     */
    private void updateAutoLbl()
    {
        final HvacNode node1 = d_fromNodeCB.getSelectedItem();
        final HvacNode node2 = d_toNodeCB.getSelectedItem();

        if(node1 == null || node2 == null) {
            d_autoLenRB.setText(Intl.intl("Automatic"));
            return;
        }

        final UnitDouble distance = HvacDuct.getDistance(node1, node2);

        final String text = String.format(Intl.intl("Automatic (%s)"), PyroGuiUtil.format(distance, 0));
        d_autoLenRB.setText(text);
    }

    /**
     * Places the FYI field and the two node rows, each node combo with its flare icon beside it,
     * above the length/shape panel.
     */
    @Override public void add(final ModelObjectDialog dialog, final GridBagHelper gbl)
    {
        gbl.addRow(Intl.intl("FYI:"), d_fyi, 1d, 0);
        gbl.addRow(Intl.intl("Node 1:"), d_fromNodeCB, d_flare1);
        gbl.addRow(Intl.intl("Node 2:"), d_toNodeCB, d_flare2);
        gbl.addFilledRow(d_dlgPanel);
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("HVAC Duct Properties");
    }

    @Override
    public Class<HvacDuct> getType() {
        return HvacDuct.class;
    }

    /**
     * Adds one extra dialog tab holding the flow panel built in the constructor.
     */
    @Override
    public List<Pair<String, guiPanel>> getExtraTabs()
    {
        return Arrays.asList(
            new Pair<>(Intl.intl("Flow Model"), d_flowPnl));
    }

    @Override
    public boolean isControllable(final HvacDuct duct) {
        return true;
    }

    /**
     * Shows a flare when both combos hold the same non-null node. For example, if Node 1 and Node
     * 2 are both N, both flares show. If both combos are null, badSame is false, because a null
     * from-node never counts as a match.
     */
    private void updateValidationFlares()
    {
        final boolean badSame = d_fromNodeCB.getSelectedItem() != null &&
                                d_fromNodeCB.getSelectedItem() == d_toNodeCB.getSelectedItem();

        // With exactly one duct in d_ducts, an empty node combo is also flagged; with several
        // ducts, an empty combo only means the ducts differ.
        if(d_ducts.size() == 1) {
            d_flare1.setVisible(d_fromNodeCB.getSelectedItem() == null || badSame);
            d_flare2.setVisible(d_toNodeCB.getSelectedItem() == null || badSame);
        }
        else {
            d_flare1.setVisible(badSame);
            d_flare2.setVisible(badSame);
        }
    }


    /**
     * Builds a direction combo whose Boolean items match the REVERSE flag: FALSE shows as Node 1
     * to Node 2 and TRUE as Node 2 to Node 1. A null selection, used for mixed values, keeps the
     * default rendering.
     */
    private static guiComboBox<Boolean> newDirCB()
    {
        final guiComboBox<Boolean> result = new guiComboBox<>(new Boolean[] {Boolean.FALSE, Boolean.TRUE});
        result.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if(value != null) {
                    setText((Boolean) value ? Intl.intl("Node 2 to Node 1") : Intl.intl("Node 1 to Node 2"));
                }
                return this;
            }
        });
        return result;
    }

    /**
     * Fills every control from the selected ducts in a fixed order: device enablement, then
     * fields, then the device choice, then every sub-editor. It ends by clearing the panel's
     * modified flag so nothing loaded counts as a user edit.
     */
    @Override
    public void load(final PyroMod domain, final Collection<? extends HvacDuct> ducts)
    {
        // Enablement is refreshed first, because the combo model refuses disabled entries during
        // the selection steps below.
        for(int index=0; index<d_flowDevcEditorCB.getItemCount(); ++index) {
            final IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(index);
            editor.updateEnabled(d_domain);
        }

        final IFlowDevcEditor selItem = d_flowDevcEditorCB.getSelectedItem();
        // If the current device became disabled, for example because no fans exist any more, the
        // choice falls back to index 0, the no-device editor.
        if(selItem != null && !selItem.getPanel().isEnabled()) {
            d_flowDevcEditorCB.setSelectedIndex(0);
        }

        Property<String> property = Composite.getProp(fyiProp, ducts);
        // Ducts with differing FYI text show the "<multiple>" placeholder.
        d_fyi.setText(property.orElse(Intl.intl("<multiple>")));

        final guiComboBox<?>[] nodeCBs = new guiComboBox<?>[]{d_fromNodeCB, d_toNodeCB};
        for(int i=0; i<nodeCBs.length; ++i) {
            // Index 0 feeds the Node 1 combo and index 1 feeds the Node 2 combo; differing nodes
            // leave the combo empty.
            final Property<HvacNode> node = Composite.getProp(new NodeProp(i), ducts);
            nodeCBs[i].setSelectedItem(node.orElse(null));
        }

        // A null stored length means automatic. In that case the fixed field gets a 1 metre
        // placeholder so that switching to Fixed starts from a value.
        final Property<UnitDouble> length = Composite.getProp(lengthProp, ducts);
        if(!length.isUniform()) {
            d_fixedLenRB.setSelected(false);
            d_autoLenRB.setSelected(false);
            // A grouped button ignores setSelected(false), so the group's selection is cleared too.
            ((DefaultButtonModel) d_fixedLenRB.getModel()).getGroup().clearSelection();
        }
        else if(length.get() == null) {
            d_autoLenRB.setSelected(true);
            d_lengthFld.setValue(new UnitDouble(1d, SI.METER));
        }
        else {
            d_fixedLenRB.setSelected(true);
            d_lengthFld.setValue(length.get());
        }

        // Mixed shapes leave both shape buttons unselected; the group is cleared too, since
        // grouped buttons ignore setSelected(false).
        final Property<HvacDuct.Shape> shape = Composite.getProp(shapeProp, ducts);
        if(shape.isUniform()) {
            switch(shape.get()) {
                case CIRCULAR: d_circularBtn.setSelected(true); break;
                case NON_CIRCULAR: d_nonCircularBtn.setSelected(true); break;
            }
        }
        else {
            d_circularBtn.setSelected(false);
            d_nonCircularBtn.setSelected(false);
            ((DefaultButtonModel) d_circularBtn.getModel()).getGroup().clearSelection();
        }

        // Area, diameter and perimeter are all loaded from their own property, whatever shape is
        // active.
        final ValueField<UnitDouble>[] shapeVFs = new ValueField[] {d_areaFld, d_diaFld, d_perimeterFld};
        final GenericProp[] shapeProps = new GenericProp[] {areaProp, diamProp, perimProp};
        for(int i=0; i<shapeVFs.length; ++i) {
            final Property<UnitDouble> val = Composite.getProp(shapeProps[i], ducts);
            shapeVFs[i].setValue(val.orElse(null));
        }

        // LossProp(0) feeds the forward loss field and LossProp(1) the reverse loss field,
        // followed by roughness; a mixed value leaves its field empty.
        final ValueField<UnitDouble>[] lossVFs = new ValueField[]{ d_forwardLossFld,  d_reverseLossFld,  d_roughFld};
        final Composite.IObjectProp[] lossProps = new Composite.IObjectProp[]{new LossProp(0), new LossProp(1), roughnessProp};
        for(int i=0; i<lossVFs.length; ++i) {
            final Property<UnitDouble> val = Composite.getProp(lossProps[i], ducts);
            lossVFs[i].setValue(val.orElse(null));
        }

        // The combo entry is found by matching the stored device type against each editor's
        // getDevcType. If the ducts disagree or nothing matches, choiceIndex stays -1, which
        // clears the combo. If the matching editor is disabled, the model refuses it and the
        // earlier selection remains.
        final Property<HvacDuct.AirflowObj> choice = Composite.getProp(airflowProp, ducts);
        int choiceIndex = -1;
        if(choice.isUniform()) {
            for(int i=0; i<d_flowDevcEditorCB.getItemCount(); ++i) {
                if(d_flowDevcEditorCB.getItemAt(i).getDevcType() == choice.get()) {
                    choiceIndex = i;
                    break;
                }
            }
        }
        d_flowDevcEditorCB.setSelectedIndex(choiceIndex);

        // Every sub-editor loads, not just the selected one, so switching devices in the dialog
        // shows the ducts' stored values. This also sets each editor's duct list for its
        // validation.
        for(int index=0; index<d_flowDevcEditorCB.getItemCount(); ++index) {
            final IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(index);
            editor.load(ducts, d_nameFld);
        }

        updateAutoLbl();
        d_dlgPanel.setModified(false);
    }

    /**
     * Shows the message only when asked and moves focus only when asked. It always returns false,
     * so a validator can return its result directly.
     */
    private static boolean error(
        final boolean showMessages,
        final boolean shouldFocus,
        final Component fld,
        final Supplier<String> message)
    {
        if(showMessages) {
            guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(fld),
                message.get());
        }
        if(shouldFocus) fld.requestFocus();

        return false;
    }

    /**
     * Writes controls back in order: FYI, length, shape, losses, flow device, then end nodes with
     * their loss bridges.
     */
    @Override
    public void save(final PyroMod domain, final Collection<? extends HvacDuct> ducts)
    {
        // FYI is written only when the field was edited, so an untouched "<multiple>" placeholder
        // never overwrites the descriptions.
        if(d_fyi.isModified()) {
            Composite.setProperty(fyiProp, d_fyi.getText(), ducts);
        }

        // Automatic stores a null length; with neither button selected, stored lengths are left as
        // they were.
        if(d_autoLenRB.isSelected()) {
            Composite.setProperty(lengthProp, null, ducts);
        }
        else if(d_fixedLenRB.isSelected()) {
            Composite.setProp(lengthProp, Property.ofNullable(d_lengthFld.getValue()), ducts);
        }

        // Only the dimensions of the chosen shape are written; the other shape's stored values
        // stay on the ducts.
        if(d_circularBtn.isSelected()) {
            Composite.setProperty(shapeProp, HvacDuct.Shape.CIRCULAR, ducts);
            Composite.setProp(diamProp, Property.ofNullable(d_diaFld.getValue()), ducts);
        }
        else if(d_nonCircularBtn.isSelected()) {
            Composite.setProperty(shapeProp, HvacDuct.Shape.NON_CIRCULAR, ducts);
            Composite.setProp(areaProp, Property.ofNullable(d_areaFld.getValue()), ducts);
            Composite.setProp(perimProp, Property.ofNullable(d_perimeterFld.getValue()), ducts);
        }

        // Losses and roughness are written on every save, whatever device or shape is chosen.
        Composite.setProp(new LossProp(0), Property.ofNullable(d_forwardLossFld.getValue()), ducts);
        Composite.setProp(new LossProp(1), Property.ofNullable(d_reverseLossFld.getValue()), ducts);
        Composite.setProp(roughnessProp, Property.ofNullable(d_roughFld.getValue()), ducts);

        {
            final IFlowDevcEditor saveDevcEditor = d_flowDevcEditorCB.getSelectedItem();
            // A null device choice, as after load with mixed devices, skips the whole device block
            // and leaves device data untouched.
            if(saveDevcEditor != null) {
                // reset the properties used only by the flow devices that are not selected
                final Set<Composite.IObjectProp> set = new HashSet<>();
                for(int index=0; index<d_flowDevcEditorCB.getItemCount(); ++index) {
                    final IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(index);
                    editor.getProps(set);
                }

                final Set<Composite.IObjectProp> saveSet = new HashSet<>();
                saveDevcEditor.getProps(saveSet);
                // Removing the chosen device's properties first stops another editor from
                // resetting a shared property that the chosen device still needs.
                set.removeAll(saveSet);

                for(int index=0; index<d_flowDevcEditorCB.getItemCount(); ++index) {
                    final IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(index);
                    if(editor == saveDevcEditor) continue;
                    editor.resetProps(set, ducts);
                }

                // The device type is recorded before the chosen editor writes its own fields.
                Composite.setProperty(airflowProp, saveDevcEditor.getDevcType(), ducts);
                saveDevcEditor.save(ducts);
            }
        }

        final HvacNode fromNode = d_fromNodeCB.getSelectedItem();
        final HvacNode toNode = d_toNodeCB.getSelectedItem();

        final List<HvacDuctLoss> deleteLosses = new ArrayList<>();

        // Each duct gets a new two-element node list, in which a null combo keeps that duct's
        // current node at that end.
        for(final HvacDuct duct : ducts) {
            final List<HvacNode> nodes = duct.getProp("NODE_ID");

            final HvacNode cur1 = nodes.get(0);
            final HvacNode cur2 = nodes.get(1);

            final List<HvacNode> newNodes = Arrays.asList(
                fromNode != null ? fromNode : cur1,
                toNode != null ? toNode : cur2);

            assert(fromNode == null || d_domain.getObstructions().containsDeep(fromNode));
            assert(toNode == null || d_domain.getObstructions().containsDeep(toNode));

            // A bridge loss is collected only when an old node drops out of the duct entirely. For
            // example, A-B to A-C collects B's losses, while swapping A-B to B-A collects nothing.
            if(cur1 != null && !newNodes.contains(cur1)) {
                deleteLosses.addAll(HvacUtil.getDuctLosses(
                    d_domain.getBridges(), cur1, duct));
            }
            if(cur2 != null && !newNodes.contains(cur2)) {
                deleteLosses.addAll(HvacUtil.getDuctLosses(
                    d_domain.getBridges(), cur2, duct));
            }

            duct.setProp("NODE_ID", newNodes);
        }

        // Removal waits until every duct has been rewritten, so bridge lookups inside the loop see
        // the original bridge list.
        d_domain.getBridges().removeAll(deleteLosses);
    }

    /**
     * Contract for one flow-device choice. getProps adds the properties the device owns,
     * resetProps restores defaults for those in the given set, and toString names both the combo
     * entry and the card.
     */
    private interface IFlowDevcEditor
    {
        HvacDuct.AirflowObj getDevcType();
        void getProps(final Set<Composite.IObjectProp> set);
        void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts);

        void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld);
        void save(final Collection<? extends HvacDuct> ducts);

        @Override String toString();

        guiPanel getPanel();
        void updateEnabled(PyroMod domain);
    }

    private static class NoDevcPnl extends guiPanel implements IFlowDevcEditor
    {
        @Override public HvacDuct.AirflowObj getDevcType() {
            return HvacDuct.AirflowObj.NONE;
        }

        @Override public void getProps(final Set<Composite.IObjectProp> set) {
        }

        @Override public void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts) {
        }

        @Override public String toString() {
            return Intl.intl("<none>");
        }
        @Override public guiPanel getPanel() { return this; }
        @Override public void updateEnabled(final PyroMod domain) {}

        @Override public void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld) {}
        @Override public void save(final Collection<? extends HvacDuct> ducts) {}
    }

    /**
     * Basic fan with a fixed volume flow, a ramp-up function and a flow direction.
     */
    private static class BasicFanPnl extends guiPanel implements IFlowDevcEditor
    {
        private final ValueField<UnitDouble> d_volFlowFld;
        private final TimeFunctionEditor d_ramp;
        private final guiComboBox<Boolean> d_dirCB;
        /**
         * Holds the ducts from the last load, which validateData consults.
         */
        private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

        public BasicFanPnl(final PyroMod domain)
        {
            d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
            d_volFlowFld.setNullAllowed(true);

            d_ramp = new TimeFunctionEditor(Intl.intl("Ramp up time"), 29);
            d_dirCB = newDirCB();

            final GridBagHelper gbl = new GridBagHelper(this);
            gbl.addRow(Intl.intl("Volume Flow:"), d_volFlowFld, 2);
            gbl.addRow(d_ramp.getLabel(), d_ramp.getCombo(), 1d, d_ramp.getEditor());
            gbl.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
            gbl.finalizeRows();
        }

        @Override public HvacDuct.AirflowObj getDevcType() {
            return HvacDuct.AirflowObj.VOLFLOW;
        }

        @Override
        public void getProps(final Set<Composite.IObjectProp> set)
        {
            set.add(volflowProp);
            set.add(volflowRampProp);
            set.add(revProp);
        }

        /**
         * Reset defaults are zero volume flow, a default time function and forward direction, each
         * applied only if its property is in the set.
         */
        @Override
        public void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts)
        {
            if(set.contains(volflowProp)) {
                Composite.setProperty(volflowProp, SIUS.newud(0d, 24), ducts);
            }
            if(set.contains(volflowRampProp)) {
                Composite.setProperty(volflowRampProp, TimeFunction.newDefault(), ducts);
            }
            if(set.contains(revProp)) {
                Composite.setProperty(revProp, Boolean.FALSE, ducts);
            }
        }

        @Override public String toString() {
            return Intl.intl("Basic Fan");
        }
        @Override public guiPanel getPanel() { return this; }
        @Override public void updateEnabled(final PyroMod domain) {}

        @Override
        public void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld)
        {
            d_ducts = ducts;

            final Property<UnitDouble> flow = Composite.getProp(volflowProp, ducts);
            d_volFlowFld.setValue(flow.orElse(null));

            final Property<TimeFunction> ramp = Composite.getProp(volflowRampProp, ducts);
            d_ramp.loadFunction(ramp.orElse(null));

            final Property<Boolean> rev = Composite.getProp(revProp, ducts);
            d_dirCB.setSelectedItem(rev.orElse(null));
        }

        /**
         * Fields are checked only if at least one loaded duct does not already store the basic fan
         * type; with no ducts loaded, checks are skipped. The checks run in the order volume flow,
         * direction, ramp, and the first failure is reported.
         */
        @Override public boolean validateData(final boolean showDlgMessage, final boolean requestFocus)
        {
            if(!super.validateData(showDlgMessage, requestFocus)) return false;
            if(!d_ramp.validateData(showDlgMessage, requestFocus)) return false;

            final boolean shouldValidate = d_ducts.stream()
                .anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType());

            if(!shouldValidate) return true;

            if(d_volFlowFld.getValue() == null) {
                return error(showDlgMessage, requestFocus, d_volFlowFld,
                    () -> Intl.intl("Volume Flow must not be empty."));
            }
            else if(d_dirCB.getSelectedItem() == null) {
                return error(showDlgMessage, requestFocus, d_dirCB,
                    () -> Intl.intl("A Flow Direction must be chosen."));
            }
            else if(d_ramp.saveFunction() == null) {
                return error(showDlgMessage, requestFocus, d_ramp.getCombo(),
                    () -> Intl.intl("A ramp-up time must be chosen."));
            }

            return true;
        }

        /**
         * Writes direction, volume flow and ramp; each null control value goes through
         * Property.ofNullable.
         */
        @Override public void save(final Collection<? extends HvacDuct> ducts)
        {
            final Boolean dir = d_dirCB.getSelectedItem();
            Composite.setProp(revProp, Property.ofNullable(dir), ducts);
            final UnitDouble flow = d_volFlowFld.getValue();
            Composite.setProp(volflowProp, Property.ofNullable(flow), ducts);
            final TimeFunction fun = d_ramp.saveFunction();
            Composite.setProp(volflowRampProp, Property.ofNullable(fun), ducts);
        }
    }

    /**
     * Damper choice, whose only property is the activation control.
     */
    private static class DamperPnl extends guiPanel implements IFlowDevcEditor
    {
        private final ControlSelPnl d_controlPnl;
        private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

        public DamperPnl(final PyroMod domain)
        {
            d_controlPnl = new ControlSelPnl(domain.getControls());
            final GridBagHelper gbl = new GridBagHelper(this);
            d_controlPnl.add(gbl);
            gbl.finalizeRows();
        }

        @Override public HvacDuct.AirflowObj getDevcType() {
            return HvacDuct.AirflowObj.DAMPER;
        }

        @Override
        public void getProps(final Set<Composite.IObjectProp> set)
        {
            set.add(ctrlProp);
        }

        @Override
        public void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts)
        {
            if(set.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        @Override public String toString() {
            return Intl.intl("Damper");
        }
        @Override public guiPanel getPanel() { return this; }
        @Override public void updateEnabled(final PyroMod domain) {}

        @Override public void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld)
        {
            d_ducts = ducts;
            d_controlPnl.setNameSrc(nameFld, ducts);

            final Property<ControlBridge> ctrl = Composite.getProp(ctrlProp, ducts);
            d_controlPnl.load(ctrl);
        }

        @Override public boolean validateData(final boolean showDlgMessage, final boolean requestFocus)
        {
            if(!super.validateData(showDlgMessage, requestFocus)) return false;

            final boolean shouldValidate = d_ducts.stream()
                .anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType());

            // save() is used here only to read the panel's current choice; if it is not uniform,
            // the activation is treated as unspecified.
            if(shouldValidate && !d_controlPnl.save().isUniform()) {
                return error(showDlgMessage, requestFocus, d_controlPnl.getComboBox(),
                    () -> Intl.intl("Activation must be specified."));
            }

            return true;
        }

        /**
         * Stores whatever the control panel returns, including a non-uniform result.
         */
        @Override public void save(final Collection<? extends HvacDuct> ducts)
        {
            final Property<ControlBridge> ctrl = d_controlPnl.save();
            Composite.setProp(ctrlProp, ctrl, ducts);
        }
    }

    /**
     * Fan choice: a fan from the domain's HVAC list, a flow direction and an activation control.
     */
    private static class FanPnl extends guiPanel implements IFlowDevcEditor
    {
        private final guiComboBox<HvacFan> d_fanCB;
        private final guiComboBox<Boolean> d_dirCB;
        private final ControlSelPnl d_controlPnl;
        private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

        public FanPnl(final PyroMod domain)
        {
            d_fanCB = new PyroComboBox<>(domain.getHvacList(), HvacFan.class);
            d_dirCB = newDirCB();

            d_controlPnl = new ControlSelPnl(domain.getControls());

            final GridBagHelper gbl = new GridBagHelper(this);
            gbl.addRow(Intl.intl("Fan:"), d_fanCB, 0);
            gbl.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
            d_controlPnl.add(gbl);
            gbl.finalizeRows();
        }

        @Override public HvacDuct.AirflowObj getDevcType() {
            return HvacDuct.AirflowObj.FAN;
        }

        @Override public void getProps(final Set<Composite.IObjectProp> set)
        {
            set.add(fanProp);
            set.add(revProp);
            set.add(ctrlProp);
        }

        @Override
        public void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts)
        {
            if(set.contains(fanProp)) {
                Composite.setProperty(fanProp, null, ducts);
            }
            if(set.contains(revProp)) {
                Composite.setProperty(revProp, Boolean.FALSE, ducts);
            }
            if(set.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        @Override public String toString() {
            return Intl.intl("Fan");
        }
        @Override public guiPanel getPanel() { return this; }

        /**
         * The choice is disabled when the HVAC list holds no fan. Otherwise the first fan is
         * preselected if none is, so the combo is not blank.
         */
        @Override public void updateEnabled(final PyroMod domain)
        {
            setEnabled(d_fanCB.getItemCount() > 0);
            if(d_fanCB.getSelectedIndex() < 0 && d_fanCB.getItemCount() > 0) {
                d_fanCB.setSelectedIndex(0);
            }
        }

        @Override public void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld)
        {
            d_ducts = ducts;

            final Property<HvacFan> fan = Composite.getProp(fanProp, ducts);
            d_fanCB.setSelectedItem(fan.orElse(null));

            final Property<Boolean> rev = Composite.getProp(revProp, ducts);
            d_dirCB.setSelectedItem(rev.orElse(null));

            d_controlPnl.setNameSrc(nameFld, ducts);
            final Property<ControlBridge> ctrl = Composite.getProp(ctrlProp, ducts);
            d_controlPnl.load(ctrl);
        }

        /**
         * Fan, direction and activation are checked in that order, but only if some loaded duct
         * does not already store the fan type.
         */
        @Override public boolean validateData(final boolean showDlgMessage, final boolean requestFocus)
        {
            if(!super.validateData(showDlgMessage, requestFocus)) return false;

            final boolean shouldValidate = d_ducts.stream()
                .anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType());

            if(shouldValidate) {
                if(d_fanCB.getSelectedItem() == null) {
                    return error(showDlgMessage, requestFocus, d_fanCB,
                        () -> Intl.intl("A fan must be chosen."));
                }
                else if(d_dirCB.getSelectedItem() == null) {
                    return error(showDlgMessage, requestFocus, d_dirCB,
                        () -> Intl.intl("A Flow Direction must be chosen."));
                }
                else if(!d_controlPnl.save().isUniform()) {
                    return error(showDlgMessage, requestFocus, d_controlPnl.getComboBox(),
                        () -> Intl.intl("Activation must be specified."));
                }
            }

            return true;
        }

        @Override public void save(final Collection<? extends HvacDuct> ducts)
        {
            final HvacFan fan = d_fanCB.getSelectedItem();
            Composite.setProp(fanProp, Property.ofNullable(fan), ducts);

            final Boolean rev = d_dirCB.getSelectedItem();
            Composite.setProp(revProp, Property.ofNullable(rev), ducts);

            final Property<ControlBridge> ctrl = d_controlPnl.save();
            Composite.setProp(ctrlProp, ctrl, ducts);
        }
    }

    /**
     * Aircoil choice: an aircoil from the domain's HVAC list plus an activation control.
     */
    private static class AircoilPnl extends guiPanel implements IFlowDevcEditor
    {
        private final guiComboBox<HvacAircoil> d_aircoilCB;
        private final ControlSelPnl d_controlPnl;
        private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

        public AircoilPnl(final PyroMod domain)
        {
            d_aircoilCB = new PyroComboBox<>(domain.getHvacList(), HvacAircoil.class);

            d_controlPnl = new ControlSelPnl(domain.getControls());

            final GridBagHelper gbl = new GridBagHelper(this);
            gbl.addRow(Intl.intl("Aircoil:"), d_aircoilCB, 0);
            d_controlPnl.add(gbl);
            gbl.finalizeRows();
        }

        @Override public HvacDuct.AirflowObj getDevcType() {
            return HvacDuct.AirflowObj.AIRCOIL;
        }

        @Override public void getProps(final Set<Composite.IObjectProp> set)
        {
            set.add(aircoilProp);
            set.add(ctrlProp);
        }

        @Override
        public void resetProps(final Set<Composite.IObjectProp> set, final Collection<? extends HvacDuct> ducts)
        {
            if(set.contains(aircoilProp)) {
                Composite.setProperty(aircoilProp, null, ducts);
            }
            if(set.contains(ctrlProp)) {
                Composite.setProperty(ctrlProp, null, ducts);
            }
        }

        @Override public String toString() {
            return Intl.intl("Aircoil");
        }
        @Override public guiPanel getPanel() { return this; }

        /**
         * Same enablement rule as FanPnl, applied to aircoils.
         */
        @Override public void updateEnabled(final PyroMod domain)
        {
            setEnabled(d_aircoilCB.getItemCount() > 0);
            if(d_aircoilCB.getSelectedIndex() < 0 && d_aircoilCB.getItemCount() > 0) {
                d_aircoilCB.setSelectedIndex(0);
            }
        }

        @Override public void load(final Collection<? extends HvacDuct> ducts, final JTextField nameFld)
        {
            d_ducts = ducts;

            final Property<HvacAircoil> aircoil = Composite.getProp(aircoilProp, ducts);
            d_aircoilCB.setSelectedItem(aircoil.orElse(null));

            d_controlPnl.setNameSrc(nameFld, ducts);
            final Property<ControlBridge> ctrl = Composite.getProp(ctrlProp, ducts);
            d_controlPnl.load(ctrl);
        }

        /**
         * The aircoil is checked before the activation, under the same rule as the other device
         * editors.
         */
        @Override public boolean validateData(final boolean showDlgMessage, final boolean requestFocus)
        {
            if(!super.validateData(showDlgMessage, requestFocus)) return false;

            final boolean shouldValidate = d_ducts.stream()
                .anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType());

            if(shouldValidate) {
                if(d_aircoilCB.getSelectedItem() == null) {
                    return error(showDlgMessage, requestFocus, d_aircoilCB,
                        () -> Intl.intl("An aircoil must be chosen."));
                }
                else if(!d_controlPnl.save().isUniform()) {
                    return error(showDlgMessage, requestFocus, d_controlPnl.getComboBox(),
                        () -> Intl.intl("Activation must be specified."));
                }
            }

            return true;
        }

        @Override public void save(final Collection<? extends HvacDuct> ducts)
        {
            final HvacAircoil aircoil = d_aircoilCB.getSelectedItem();
            Composite.setProp(aircoilProp, Property.ofNullable(aircoil), ducts);

            final Property<ControlBridge> ctrl = d_controlPnl.save();
            Composite.setProp(ctrlProp, ctrl, ducts);
        }
    }

    /**
     * Element 0 of the LOSS list is the forward loss and element 1 the reverse loss, matching the
     * two flow panel fields.
     */
    private static class LossProp extends ListProp<UnitDouble>
    {
        public LossProp(final int index) {
            super("LOSS", index);
        }
    }

    /**
     * Element 0 of the NODE_ID list is Node 1 and element 1 is Node 2.
     */
    private static class NodeProp extends ListProp<HvacNode>
    {
        public NodeProp(final int index) {
            super("NODE_ID", index);
        }
    }

    /**
     * Plain adapter that reads and writes one keyed duct property without conversion.
     */
    private static class GenericProp<T> extends Composite.AObjectProp<HvacDuct,T>
    {
        private final String d_propKey;

        public GenericProp(final String propKey)
        {
            super(HvacDuct.class);
            d_propKey = propKey;
        }

        public Object get(final HvacDuct comp) {
            return comp.getProp(d_propKey);
        }
        public void set(final HvacDuct comp, final T value) {
            comp.setProp(d_propKey, value);
        }
    }

    /**
     * Adapter over a getter and setter pair, used where the value is not held in the keyed
     * property map.
     */
    private static class StandardProp<T> extends Composite.AObjectProp<HvacDuct,T>
    {
        private final Function<HvacDuct,T> d_getter;
        private final BiConsumer<HvacDuct,T> d_setter;

        public StandardProp(
            final Function<HvacDuct,T> getter, final BiConsumer<HvacDuct,T> setter)
        {
            super(HvacDuct.class);

            d_setter = setter;
            d_getter = getter;
        }

        public Object get(final HvacDuct comp) {
            return d_getter.apply(comp);
        }
        public void set(final HvacDuct comp, final T value) {
            d_setter.accept(comp, value);
        }
    }

    /**
     * Adapter for one element of a list-valued property; the list must already hold an element at
     * the index.
     */
    private static class ListProp<T> extends Composite.AObjectProp<HvacDuct,T>
    {
        private final String d_key;
        private final int d_index;

        public ListProp(final String key, final int index)
        {
            super(HvacDuct.class);
            d_key = key;
            d_index = index;
        }

        public Object get(final HvacDuct duct)
        {
            final List<T> list = duct.getProp(d_key);
            return list.get(d_index);
        }
        /**
         * Copies the list, replaces one element and stores the copy, so the duct receives a new
         * list object instead of an in-place change.
         */
        public void set(final HvacDuct duct, final T value)
        {
            final List<Object> list = new ArrayList<>((List) duct.getProp(d_key));
            list.set(d_index, value);
            duct.setProp(d_key, list);
        }
    }


    static {
        // Each setter rebuilds the TimeBasedValue from the new part plus the duct's current other
        // part, so editing flow and ramp in turn keeps both.
        volflowProp = new Composite.AObjectProp<HvacDuct,UnitDouble>(HvacDuct.class) {
            public Object get(final HvacDuct duct) {
                return duct.getVolflow().val;
            }
            public void set(final HvacDuct duct, final UnitDouble val) {
                duct.setVolflow(new TimeBasedValue<>(val, duct.getVolflow().func));
            }
        };

        volflowRampProp = new Composite.AObjectProp<HvacDuct,TimeFunction>(HvacDuct.class) {
            public Object get(final HvacDuct duct) {
                return duct.getVolflow().func;
            }
            public void set(final HvacDuct duct, final TimeFunction val) {
                duct.setVolflow(new TimeBasedValue<>(duct.getVolflow().val, val));
            }
        };

        fyiProp = new StandardProp<>(HvacComponent::getDesc, HvacComponent::setDesc);

        lossProp = new GenericProp<UnitDouble>("LOSS");
        lengthProp = new GenericProp<UnitDouble>("LENGTH");
        shapeProp = new GenericProp<HvacDuct.Shape>("opt_shape");
        areaProp = new GenericProp<UnitDouble>("AREA");
        diamProp = new GenericProp<UnitDouble>("DIAMETER");
        perimProp = new GenericProp<UnitDouble>("PERIMETER");
        roughnessProp = new GenericProp<UnitDouble>("ROUGHNESS");
        // The same key string is read directly in each sub-editor's validateData to compare
        // against its device type.
        airflowProp = new GenericProp<HvacDuct.AirflowObj>("opt_none_damper_fan");

        revProp = new GenericProp<Boolean>("REVERSE");

        aircoilProp = new GenericProp<HvacAircoil>("AIRCOIL_ID");
        fanProp = new GenericProp<HvacFan>("FAN_ID");

        // The control property comes from ControlSelPnl, so it is shared by every editor that uses
        // a ControlSelPnl.
        ctrlProp = ControlSelPnl.getControlProp(HvacDuct.class);
    }
}
