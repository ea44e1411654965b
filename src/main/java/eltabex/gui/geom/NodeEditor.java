/*
 * Edits one or more HVAC nodes at once inside a ModelObjectDialog: load copies the chosen nodes
 * into the widgets, validateData checks the vent choice, and save writes the edited values back to
 * the nodes and the model. Values shared by several nodes are read and written through small
 * property adapters passed to Composite. A field therefore shows a value only when every node
 * agrees, and an unset filter or type choice leaves those properties unchanged. The node-type
 * radio buttons decide which other controls and the geometry tab are shown. A panel observer
 * recomputes the duct-count warnings, which apply only when exactly one node is loaded.
 */
package eltabex.gui.geom;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacNode.NodeType;
import eltabex.domain.hvac.HvacUtil;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NodeEditor implements ModelObjectDialog.IEditor<HvacNode>{        
    public NodeEditor(ModelObjectDialog parent, PyroMod d, IGeomEditor geomEditor){
        d_parent    = parent;
        d_domain    = d;
        d_geomEditor= geomEditor;
        // Starts empty so the updateTypeState call at the end of this constructor sees no nodes;
        // load replaces this list.
        d_nodes     = Collections.emptyList();
        
        guiLabel fyiLbl = new guiLabel(Intl.intl("FYI: "));
        d_fyi = new guiTextField();
        
        d_connectedDuctLbl = new MultiLineLabel("");
        d_connectedDuctLbl.setFont(d_connectedDuctLbl.getFont().deriveFont(Font.ITALIC));
                
        d_autoBtn = new guiRadioButton(Intl.intl("Auto"));
        d_autoBtn.setToolTipText("<html>"+Intl.intl("This option selects <b>Ambient Endpoint</b> if exactly one duct is<br>"+
                                 "connected or <b>Internal</b> if more are connected.")+"</html>");
        
        d_ambientBtn = new guiRadioButton(Intl.intl("Ambient Endpoint"));
        d_ambientBtn.setToolTipText("<html>"+Intl.intl("This option connects the node to the outside of the domain.<br>"+
                                    "Only one duct may be connected to this node.")+"</html>");

        d_ventBtn = new guiRadioButton(Intl.intl("Vent Endpoint"));
        d_ventBtn.setToolTipText("<html>"+Intl.intl("This option connects the node to a vent on the interior of the domain.<br>"+
                                 "Only one duct may be connected to this node.")+"</html>");
        
        d_internalBtn = new guiRadioButton(Intl.intl("Internal"));
        d_internalBtn.setToolTipText("<html>"+Intl.intl("This option makes the node a junction. At least two ducts must be<br>"+
                                     "connected to the node.")+"</html>");
        
        // Grouping makes the four type buttons mutually exclusive; load clears this group to show
        // a selection of mixed types.
        new guiButtonGroup(d_autoBtn, d_ambientBtn, d_ventBtn, d_internalBtn);
        
        // The assert requires the predefined HVAC surface to exist, since the vent filter below
        // compares surfaces by identity.
        Surface hvacSurf = d.getSurfaceMgr().get(PredefSurf.HVAC); assert hvacSurf != null;
        // Lists vents from the model's obstructions; after each model event the Vent Endpoint
        // button is enabled only while at least one vent is offered.
        d_ventCB = new PyroComboBox<Vent>(d.getObstructions(), Vent.class){

            @Override
            public void update(Events e){
                super.update(e);
                d_ventBtn.setEnabled(getItemCount() > 0);
            }
        };
        // Only vents whose surface is that same HVAC surface object (reference equality) can back
        // a vent node.
        d_ventCB.setFilter(v -> v.getSurface() == hvacSurf);
        
        d_filterCB = new PyroComboBox<HvacFilter>(d.getHvacList(), HvacFilter.class){

            // Prepends the FILTER_NONE sentinel so "no filter" is a real selectable entry, kept
            // distinct from a null selection, which means the nodes' filters differ.
            protected Collection<?> getObjList(){
                Collection<?> lst = super.getObjList();
                List<Object> ret = new ArrayList<Object>(lst.size() + 1);
                ret.add(FILTER_NONE);
                ret.addAll(lst);
                return ret;
            }
        };
        
        d_lossBtn = new JButton(Intl.intl("Edit Duct Losses"));
        d_lossBtn.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ae){
                // Duct losses belong to one node and its connected ducts, so editing needs a
                // single node; load builds d_nodeLossDlg whenever exactly one node is loaded, so
                // it is non-null past this check.
                if (d_nodes.size() != 1){
                    guiDialog.showInvalidEntryMessage(d_dlgPanel, Intl.intl("Select only one node to edit losses."));
                    return;
                }
                // Only a doModal result of 1 replaces the pending losses and marks the panel
                // modified; the losses reach the model in save, not here.
                if (d_nodeLossDlg.doModal() == 1){
                    d_losses    = d_nodeLossDlg.getLosses(d_domain.getObstructions(), d_nodes.get(0));
                    d_dlgPanel.setModified(true);
                }
            }
        });
        
        d_lossIn = ValueFields.udFld(UnitSystem.getSource(85));
        d_lossOut= ValueFields.udFld(UnitSystem.getSource(85));
        // Null is allowed so a field can show a blank when the terminal losses of the loaded nodes
        // differ.
        Stream.of(d_lossIn, d_lossOut).forEach(tf -> tf.setNullAllowed(true));                
        guiLabel inLossLbl  = new guiLabel(Intl.intl("In Loss"));
        inLossLbl.setToolTipText(Intl.intl("The loss for flow entering the HVAC system through a terminal node."));
        
        guiLabel outLossLbl = new guiLabel(Intl.intl("Out Loss"));
        outLossLbl.setToolTipText(Intl.intl("The loss for flow exiting the HVAC system through a terminal node."));
        
        // Groups both loss fields with their labels so updateLossVis can show or hide all four
        // together.
        d_termLossGroup = new ComponentGroup2(d_lossIn, inLossLbl, d_lossOut, outLossLbl);
        
        ItemListener il = new ItemListener(){
            
            public void itemStateChanged(ItemEvent ie){
                // Reacting only to SELECTED avoids a second refresh from the button that is
                // deselected in the same switch.
                if (ie.getStateChange() == ItemEvent.SELECTED) updateTypeState();
            }
        };
        d_internalBtn.addItemListener(il);
        d_ambientBtn.addItemListener(il);
        d_autoBtn.addItemListener(il);
        d_ventBtn.addItemListener(il);
        // Built later by createNodeLossDlg during load.
        d_nodeLossDlg   = null;
        
        // Each rule's message gets its own hidden red label; checkValidNode shows the general
        // invalid label plus at most one of the others.
        d_invalid = newErrorLbl(Intl.intl("Warning: Node is invalid."));
        d_minDucts2 = newErrorLbl(Intl.intl("A minimum of two ducts must be connected to an interior node."));
        d_maxDucts10= newErrorLbl(Intl.intl("A maximum of ten ducts may be connected to an interior node."));
        d_ductCount1= newErrorLbl(Intl.intl("An endpoint node must be connected to exactly one duct."));
        d_filterErr = newErrorLbl(Intl.intl("A maximum of two ducts may be connected to a node with a filter."));
        d_minDucts1 = newErrorLbl(Intl.intl("A minimum of one duct must be connected to an auto node."));
        
        // Re-runs the duct-count checks whenever the dialog panel notifies its observers, so the
        // warnings follow the type and filter choices.
        Observer o = new Observer(){

            @Override
            public void update(Observable o, Object arg){
                checkValidNode();
            }
        };
        d_dlgPanel.addObserver(o);
        
        guiPanel p1 = new guiPanel();
        GridBagHelper gbh1 = new GridBagHelper(p1);
        gbh1.addRow(d_autoBtn);
        gbh1.addRow(d_internalBtn);
        gbh1.addRow(d_ambientBtn);
        gbh1.addRow(d_ventBtn, d_ventCB, 0);
        gbh1.finalizeRows();
        
        guiPanel p2 = new guiPanel();
        GridBagHelper gbh2 = new GridBagHelper(p2);        
        gbh2.addRow(d_connectedDuctLbl, new double[]{1,1}, new int[]{0, 1});
        gbh2.addRow(d_lossBtn, 0);
        gbh2.addRow(inLossLbl, d_lossIn, 0);
        gbh2.addRow(outLossLbl, d_lossOut, 0);
        gbh2.finalizeRows();
                
        GridBagHelper gbh = new GridBagHelper(d_dlgPanel, false);
        gbh.addFilledRow(new JSeparator());
        gbh.addRow(fyiLbl, d_fyi, 1.0, GridBagHelper.REMAINING);
        gbh.addRow(Intl.intl("Filter:"), d_filterCB, 0);       
        gbh.addRow(Intl.intl("Node Type:"), 0);
        gbh.addIdentRow(p1, 1.0, 0);
        gbh.addRow(Intl.intl("Ducts:"), 0);
        gbh.addIdentRow(p2, new double[]{1,1}, new int[]{0, 1});       
        
        gbh.addFilledRow(d_invalid);
        gbh.addFilledRow(d_minDucts2);
        gbh.addFilledRow(d_maxDucts10);
        gbh.addFilledRow(d_ductCount1);
        gbh.addFilledRow(d_filterErr);
        gbh.addFilledRow(d_minDucts1);
        gbh.finalizeRows();
        
        // With no nodes and no button selected, each anyMatch in the update methods is false, so
        // the loss group, loss button and geometry tab start hidden and the vent combo disabled.
        updateTypeState();
        // Sets the Vent Endpoint button's initial state from the vent list before any model event
        // arrives.
        d_ventBtn.setEnabled(d_ventCB.getItemCount() > 0);
    }
    
    /**
     * Error labels start hidden; checkValidNode toggles them.
     */
    private static guiLabel newErrorLbl(String text){
        guiLabel lbl = new guiLabel(text);
        lbl.setForeground(Color.RED);
        lbl.setVisible(false);
        return lbl;
    }

    private final ModelObjectDialog d_parent;
    private final IGeomEditor       d_geomEditor;    
    private final PyroMod           d_domain;
    private final guiPanel          d_dlgPanel  = new guiPanel();
    private final guiTextField      d_fyi;
    private final PyroComboBox<HvacFilter>  d_filterCB;
    private final PyroComboBox<Vent>        d_ventCB;
    private final guiLabel          d_invalid, d_minDucts2, d_maxDucts10, d_ductCount1, d_minDucts1, d_filterErr;
    private final MultiLineLabel    d_connectedDuctLbl;
    private final guiRadioButton    d_autoBtn, d_ventBtn, d_ambientBtn, d_internalBtn;                    
    private final JButton           d_lossBtn;
    private final ValueField<UnitDouble> d_lossIn, d_lossOut;
    private final ComponentGroup    d_termLossGroup;
    
    private List<HvacNode>          d_nodes;
    private List<HvacDuctLoss>      d_losses;
    private NodeLossDialog          d_nodeLossDlg;
    
    /**
     * Shared sentinel for "no filter" in the combo; save turns it into a null filter.
     */
    private static final HvacFilter FILTER_NONE = new HvacFilter(Intl.intl("<none>"));    
    
    private static void addUngriddedRow(GridBagHelper gbh, Object...comps){
        LayoutManager l = new FlowLayout(FlowLayout.LEFT, gbh.d_colSpace, 0);
        guiPanel p = new guiPanel(l);
        for(Object c : comps){
            if (c instanceof String) c = new guiLabel((String)c);
            if (c instanceof Component) p.add((Component)c);
        }
        gbh.addFilledRow(p);
    }
    
    /**
     * Adapts a getter and setter pair to AObjectProp so Composite can read and write one node
     * property across many nodes.
     */
    private static class StandardProp<T> extends AObjectProp<HvacNode, T>{
        public StandardProp(Function<HvacNode, T> getter, BiConsumer<HvacNode, T> setter){
            super(HvacNode.class);
            d_setter    = setter;
            d_getter    = getter;
        }
        
        private final Function<HvacNode, T>     d_getter;
        private final BiConsumer<HvacNode, T>   d_setter;
        
        public Object get(HvacNode node){
            return d_getter.apply(node);
        }
        
        public void set(HvacNode node, T val){
            d_setter.accept(node, val);
        }
    }
    
    /**
     * Reads and writes a node property by its key string through getProp and setProp.
     */
    private static class GenericProp<T> extends AObjectProp<HvacNode, T>{
        public GenericProp(String entry){
            super(HvacNode.class);
            d_propKey   = entry;
        }
        
        private final String d_propKey;
        
        public Object get(HvacNode node){
            return node.getProp(d_propKey);
        }
        
        public void set(HvacNode node, T val){
            node.setProp(d_propKey, val);
        }
    }    
    
    /**
     * Exposes one entry of a node's terminal loss list: index 0 is the in-loss and 1 the out-loss,
     * matching the field order in load and save.
     */
    private static class LossProp extends AObjectProp<HvacNode, UnitDouble>{
        public LossProp(int index){
            super(HvacNode.class);
            d_index = index;
        }
        
        private final int d_index;
        
        public Object get(HvacNode node){
            return node.getTerminalLoss().get(d_index);
        }        
        
        public void set(HvacNode node, UnitDouble val){
            // Copies the list, replaces one entry and writes both values back, because
            // setTerminalLoss takes both; for example, setting index 1 keeps the old in-loss and
            // changes only the out-loss. The list must hold at least two entries.
            List<UnitDouble> lst = new ArrayList<UnitDouble>(node.getTerminalLoss());
            lst.set(d_index, val);
            node.setTerminalLoss(lst.get(0), lst.get(1));
        }
    }
    
    private static class LocProp extends AObjectProp<HvacNode, UnitDouble>{
        public LocProp(int coord){
            super(HvacNode.class);
            d_coord = coord;
        }
        
        private final int d_coord;
        
        public void set(HvacNode node, UnitDouble ud){
            UnitPoint3D pnt = (UnitPoint3D)node.getProp("XYZ");
            if (pnt == null) pnt = new UnitPoint3D(new UnitDouble[0]);
            UnitDouble[] coords = {pnt.xu(), pnt.yu(), pnt.zu()};
            coords[d_coord] = ud;
            pnt = new UnitPoint3D(coords);
            node.setProp("XYZ", pnt);
        }
        
        public Object get(HvacNode node){
            if (requiresVent(node.getNodeType())){
                Point3d c = node.getVent().getBounds().getCenter();
                switch(d_coord){
                    case 0:
                        return new UnitDouble(c.x, Geometry.LU);
                    case 1:
                        return new UnitDouble(c.y, Geometry.LU);
                    default:
                        return new UnitDouble(c.z, Geometry.LU);
                }
            }else{
                UnitPoint3D pnt = (UnitPoint3D)node.getProp("XYZ");
                if (pnt == null) return null;
                switch(d_coord){
                    case 0: return pnt.xu();
                    case 1: return pnt.yu();
                }
                return pnt.zu();
            }
        }
    }    
    
    /**
     * Static adapters shared by every editor; the filter is stored under the FILTER_ID property
     * key rather than through a typed accessor.
     */
    private static final StandardProp<String>           fyiProp     = new StandardProp<>(HvacComponent::getDesc, HvacComponent::setDesc);
    private static final StandardProp<HvacNode.NodeType>nodeTypeProp= new StandardProp<>(HvacNode::getNodeType, HvacNode::setNodeType);
    private static final StandardProp<Vent>             ventProp    = new StandardProp<>(HvacNode::getVent, HvacNode::setVent);
    private static final GenericProp<HvacFilter>        filterProp  = new GenericProp<HvacFilter>("FILTER_ID");

    public String getDialogTitle(){
        return Intl.intl("HVAC Node Properties");
    }
    
    public Class<HvacNode> getType(){
        return HvacNode.class;
    }
    
    /**
     * The whole editor is added to the parent layout as one filled row.
     */
    public void add(ModelObjectDialog parent, GridBagHelper gbh){
        gbh.addFilledRow(d_dlgPanel);
    }
    
    public List<Pair<String, guiPanel>> getExtraTabs(){
        return Collections.emptyList();
    }
    
    /**
     * Nodes are never offered as controllable objects.
     */
    @Override
    public boolean isControllable(HvacNode obj){
        return false;        
    }
    
    /**
     * Returns null when no button is selected, which load causes for nodes of mixed type; callers
     * then fall back to the loaded nodes' own types.
     */
    private HvacNode.NodeType getSelectedNodeType(){
        if (d_autoBtn.isSelected()) return HvacNode.NodeType.AUTO; 
        if (d_ambientBtn.isSelected()) return HvacNode.NodeType.AMBIENT; 
        if (d_internalBtn.isSelected()) return HvacNode.NodeType.INTERNAL; 
        if (d_ventBtn.isSelected()) return HvacNode.NodeType.VENT;
        return null;
    }
    
    /**
     * AUTO counts as terminal here and as non-terminal below, because an auto node resolves to
     * either, depending on its duct count.
     */
    private static boolean isTerminal(HvacNode.NodeType nodeType){
        switch(nodeType){
            case AMBIENT:
            case AUTO:
            case VENT:
                return true;
        }          
        return false;
    }
    
    private static boolean isNonTerminal(HvacNode.NodeType nodeType){
        switch(nodeType){
            case AUTO:
            case INTERNAL:
                return true;
        }          
        return false;
    }
    
    private void updateLossVis(){
        // With a single selected type the button decides; with mixed types a control shows if any
        // loaded node needs it. For example, one AMBIENT and one INTERNAL node show both the
        // terminal loss fields and the loss button.
        d_termLossGroup.setVisible( (getSelectedNodeType() != null) ? isTerminal(getSelectedNodeType()) : d_nodes.stream().anyMatch(n -> isTerminal(n.getNodeType())));
        d_lossBtn.setVisible( (getSelectedNodeType() != null) ? isNonTerminal(getSelectedNodeType()) : d_nodes.stream().anyMatch(n -> isNonTerminal(n.getNodeType())));
        // Repacks the enclosing dialog, when there is one, so rows that are shown or hidden resize
        // it.
        guiDialog dlg = (guiDialog)SwingUtilities.getAncestorOfClass(guiDialog.class, d_dlgPanel);
        if (dlg != null) dlg.pack();
    }
    
    /**
     * VENT is left out because a vent node's position comes from its vent, so only the other types
     * need the geometry tab.
     */
    private static boolean requiresLocation(HvacNode.NodeType type){
        switch(type){
            case AMBIENT:
            case AUTO:
            case INTERNAL:
                return true;
        }
        return false;
    }
    
    private void updateCoords(){
        boolean ret = (getSelectedNodeType() != null) ? requiresLocation(getSelectedNodeType()) : d_nodes.stream().anyMatch(n -> requiresLocation(n.getNodeType()));                
        d_parent.setGeomTabVis(ret);
    }
    
    private static boolean requiresVent(HvacNode.NodeType type){
        return type == HvacNode.NodeType.VENT;
    }
    
    private void updateVent(){        
        boolean ret = (getSelectedNodeType() != null) ? requiresVent(getSelectedNodeType()) : d_nodes.stream().anyMatch(n -> requiresVent(n.getNodeType()));                        
        d_ventCB.setEnabled(ret);
    }
    
    /**
     * Runs on every type-button selection and at the end of load.
     */
    private void updateTypeState(){
        updateCoords();
        updateLossVis();
        updateVent();
    }

    /**
     * Keeps a private copy of the nodes, which the loss button, validation, the duct checks and
     * the duct-loss save all read.
     */
    public void load(PyroMod d, Collection<? extends HvacNode> nodes){    
        d_nodes = new ArrayList<>(nodes);
        
        //  Description            
        Property<String> val = Composite.getProp(fyiProp, nodes);                                
        // Shows "<multiple>" when the nodes do not share one description.
        d_fyi.setText(val.orElse(Intl.intl("<multiple>")));
        
        //  Filter        
        Property<?> filter = Composite.getProp(filterProp, nodes);
        // A shared null filter maps to the FILTER_NONE entry; differing filters select nothing,
        // which save treats as leaving filters unchanged.
        if (filter.isUniform()){
            Object filtObj = filter.get() == null ? FILTER_NONE : (HvacFilter)filter.get();
            d_filterCB.setSelectedItem(filtObj);
        }else{
            d_filterCB.setSelectedItem(null);
        }
        
        Property<HvacNode.NodeType> nodeType = Composite.getProp(nodeTypeProp, nodes);
        if (nodeType.isUniform()){
            switch(nodeType.get()){
                    case AUTO:      d_autoBtn.setSelected(true);     break;
                    case INTERNAL:  d_internalBtn.setSelected(true); break;
                    case AMBIENT:   d_ambientBtn.setSelected(true);  break;
                    case VENT:      d_ventBtn.setSelected(true);     break;                    
            }
        }else{
            // Mixed node types leave every radio unselected. setSelected(false) on a grouped
            // button can be ignored, so the group's selection is cleared as well.
            d_autoBtn.setSelected(false);
            d_ambientBtn.setSelected(false);
            d_internalBtn.setSelected(false);
            d_ventBtn.setSelected(false);
            if (d_autoBtn.getModel() instanceof DefaultButtonModel){
                ButtonGroup grp = ((DefaultButtonModel)d_autoBtn.getModel()).getGroup();
                if (grp != null) grp.clearSelection();
            }
        }
        
        // The vent is read only from nodes already of VENT type, so other nodes in the selection
        // do not blank the combo; with no vent nodes, or with differing vents, the combo is
        // cleared.
        Property<Vent> vent = Composite.getProp(ventProp, theUtil.filter(nodes, n -> NodeEditor.requiresVent(n.getNodeType())));
        d_ventCB.setSelectedItem(vent.orElse(null));
        
        // Duct losses are loaded, and the loss dialog built, only for a single node; for several
        // nodes an empty list is held.
        if (nodes.size() == 1){
            HvacNode nn = nodes.iterator().next();
            d_losses    = new ArrayList<>(HvacUtil.getDuctLosses(d_domain.getBridges(), nn));
            List<HvacDuct>  ducts = new ArrayList<>(HvacUtil.getConnectedDucts(d_domain.getObstructions(), nn));
            createNodeLossDlg(d_domain.getObstructions(), ducts, d_losses);
        }else{
            d_losses    = Collections.emptyList();
        }                        
                        
        // Loss fields reflect terminal nodes only; if their in-losses or out-losses differ, that
        // field is left blank.
        IFilteredCollection<HvacNode> term = theUtil.filter(nodes, n -> isTerminal(n.getNodeType()));
        ValueField<UnitDouble>[] flds = new ValueField[]{d_lossIn, d_lossOut};
        for(int i = 0; i < 2; ++ i){
            Property<UnitDouble> p = Composite.getProp(new LossProp(i), term);
            flds[i].setValue(p.orElse(null));            
        }
        
        updateTypeState();
        
        // Cleared last so the programmatic fills above do not count as user edits.
        d_dlgPanel.setModified(false);
    }
    
    @Override
    public boolean validateData(Component parent, boolean alertUser, boolean updateComps){
        //  Must have vent
        Predicate<HvacNode> noVent = n -> n.getNodeType() == HvacNode.NodeType.VENT;
        // The predicate matches VENT nodes, so its negation keeps the nodes that are not yet vent
        // nodes.
        Collection<HvacNode> nodesWp    = theUtil.filter(d_nodes, noVent.negate());
        // Fails only when Vent Endpoint is chosen, at least one node would become a vent node, and
        // no vent is picked; a selection made only of vent nodes passes even with no vent picked.
        if (d_ventBtn.isSelected() && !nodesWp.isEmpty() && d_ventCB.getSelectedItem() == null){
            if (alertUser) guiDialog.showInvalidEntryMessage(d_dlgPanel, Intl.intl("A vent must be selected."));
            if (updateComps) d_ventCB.requestFocus();
            return false;
        }        
        
        return true;
    }
    
    public void save(PyroMod d, Collection<? extends HvacNode> nodes){
        //  Fyi        
        if (d_fyi.isModified()){
            String nm = d_fyi.getText();
            Composite.setProperty(fyiProp, nm, nodes);
        }
            
        HvacFilter filt = (HvacFilter)d_filterCB.getSelectedItem();
        // A null selection means differing filters were left alone, so filters stay as they are;
        // FILTER_NONE clears them to null.
        if (filt != null){
            if (filt == FILTER_NONE) filt = null;
            Composite.setProperty(filterProp, filt, nodes);
        }
                                
        // Stays null when load cleared the type buttons for mixed types and the user chose none.
        NodeType nodeType = null;
        if (d_ambientBtn.isSelected()) nodeType= NodeType.AMBIENT;
        else if (d_internalBtn.isSelected()) nodeType = NodeType.INTERNAL;
        else if (d_autoBtn.isSelected()) nodeType = NodeType.AUTO;
        else if (d_ventBtn.isSelected()) nodeType = NodeType.VENT;
        
        if (nodeType != null){
            // Non-vent types are written directly, and then the geometry editor, if present, saves
            // the location; for Vent Endpoint only the chosen vent, wrapped by
            // Property.ofNullable, is written through ventProp.
            if (nodeType != NodeType.VENT){
                Composite.setProperty(nodeTypeProp, nodeType, nodes);
                if (d_geomEditor != null) d_geomEditor.save(nodes);
            }else{
                Vent vent = (Vent)d_ventCB.getSelectedItem();
                Composite.setProp(ventProp, Property.ofNullable(vent), nodes);
            }
        }            
        
        IFilteredCollection<HvacNode> ventNodes = theUtil.filter(nodes, n -> requiresVent(n.getNodeType()));
        // With mixed types the vent combo still applies, but only to nodes that are already vent
        // nodes.
        if (nodeType == null){
            Vent vent = (Vent)d_ventCB.getSelectedItem();
            Composite.setProp(ventProp, Property.ofNullable(vent), ventNodes);
        }
            
        // Terminal nodes are filtered after the type writes above, so the filter sees the types as
        // they stand now.
        IFilteredCollection<HvacNode> term = theUtil.filter(nodes, n -> isTerminal(n.getNodeType()));
        ValueField<UnitDouble>[] flds = new ValueField[]{d_lossIn, d_lossOut};
        for(int i = 0; i < 2; ++ i){
            UnitDouble loss = flds[i].getValue();
            Composite.setProp(new LossProp(i), Property.ofNullable(loss), term);
        }
        
        // For a single node, every duct loss attached to it in the model's bridges is removed and
        // replaced by d_losses, which holds either the set loaded in load or the one taken from
        // the loss dialog.
        if (d_nodes.size() == 1){
            List<HvacDuctLoss> toRemove = new ArrayList(HvacUtil.getDuctLosses(d_domain.getBridges(), d_nodes.get(0)));
            d_domain.getBridges().removeAll(toRemove);
            d_domain.getBridges().addAll(d_losses);            
        }
    }
    
    /**
     * Builds the loss dialog with a leading String column and one UnitDouble column per connected
     * duct, titled with the duct's name; a null duct leaves its column name and type null.
     */
    private void createNodeLossDlg(ModelComposite obs, List<HvacDuct> ducts, List<HvacDuctLoss> nodeLosses){
        if (!ducts.isEmpty()){
            String[] paramNames = new String[ducts.size() + 1];
            paramNames[0]       = Intl.intl("*");
            Class<?>[] types    = new Class[ducts.size() + 1];
            types[0]            = String.class;
            for(int i = 0; i < ducts.size(); ++ i){                
                if (ducts.get(i) != null){
                    paramNames[i + 1]   = ducts.get(i).getName();
                    types[i + 1]        = UnitDouble.class;
                }
            }
            // The dialog is owned by the window holding the panel, which is null while the panel
            // is not yet in a window.
            d_nodeLossDlg   = new NodeLossDialog(SwingUtilities.getWindowAncestor(d_dlgPanel), paramNames, types);
            d_nodeLossDlg.loadLosses(obs, nodeLosses);            
        }else{
            // With no connected ducts the dialog gets only the single String column, and no losses
            // are loaded into it.
            String[] paramNames = new String[]{Intl.intl("***")};
            Class<?>[] types    = new Class[]{String.class};
            d_nodeLossDlg   = new NodeLossDialog(SwingUtilities.getWindowAncestor(d_dlgPanel), paramNames, types);
        }
    }
    
    /**
     * Recomputes which warning labels show: the list bad collects the components that must be
     * visible, and the connected-duct text joins it only when exactly one node is loaded.
     */
    private void checkValidNode(){
        List<Component> bad = new ArrayList<>();
        //  Can check node validity
        if (d_nodes.size() == 1){
            bad.add(d_connectedDuctLbl);
            HvacNode nn             = d_nodes.get(0);
            // Counts the ducts anywhere in the obstruction tree that are attached to the node and
            // lists their names; for example, two attached ducts A and B give "Connected Ducts: A,
            // B" with count 2.
            Collection<HvacDuct>    dl      = d_domain.getObstructions().flatten(HvacDuct.class);
            StringBuilder       buff    = new StringBuilder(Intl.intl("Connected Ducts: "));
            int                 count   = 0;
            for(HvacDuct d : dl){
                if (d.isNodeAttached(nn)){
                    if (count > 0) buff.append(", ");
                    buff.append(d.getName());                    
                    ++ count;
                }
            }
            if (count == 0) buff.append("<none>");
            d_connectedDuctLbl.setText(buff.toString());
            
            boolean internal= d_internalBtn.isSelected();
            boolean ambient = d_ambientBtn.isSelected();
            boolean vent    = d_ventBtn.isSelected();
            boolean auto    = d_autoBtn.isSelected();
            guiLabel    badLbl  = null;
            
            // Auto resolves by duct count: three ducts make it internal, one duct makes it
            // ambient, and zero ducts is its own error.
            if (auto){
                if (count == 0){
                    badLbl = d_minDucts1;
                }else{
                    internal= count >= 2;
                    ambient = count == 1;
                }
            }
            
            if (internal){
                // The filter rule is tested first, so a filtered node with more than two ducts
                // reports the filter error even past ten ducts; for example, eleven ducts with a
                // filter show the filter warning, not the maximum-of-ten one.
                if (count > 2 && d_filterCB.getSelectedItem() != null && d_filterCB.getSelectedItem() != FILTER_NONE) badLbl = d_filterErr;
                else if (count < 2){
                    badLbl  = d_minDucts2;
                }else if (count > 10){
                    badLbl  = d_maxDucts10;
                }
            }else if (ambient || vent){                
                // Ambient and vent endpoints, including auto resolved to ambient, need exactly one
                // duct.
                if (count != 1) badLbl = d_ductCount1;
            }
            // At most one specific reason is shown, always paired with the general invalid-node
            // label.
            if (badLbl != null){
                bad.add(d_invalid);
                bad.add(badLbl);
            }
        }
                
        // A one-element array lets the lambda record whether any label changed visibility.
        boolean[] atr = {false};
        // Only labels whose visibility differs are touched, and the dialog repacks once afterwards
        // if any did; with several nodes loaded, bad stays empty and every label ends hidden.
        Stream.of(d_invalid, d_ductCount1, d_minDucts2, d_maxDucts10, d_filterErr, d_minDucts1, d_connectedDuctLbl).forEach(c -> {
            boolean vis = bad.contains(c);
            if (vis != c.isVisible()){
                c.setVisible(vis);
                atr[0]   = true;
            }                        
        });        
        
        if (atr[0]){
            guiDialog dlg = (guiDialog)SwingUtilities.getAncestorOfClass(guiDialog.class, d_dlgPanel);
            if (dlg != null) dlg.pack();
        }
    }
}
