package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ZoneComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    private class LayersPanel extends guiPanel {
        private class SurfCompCollectionClipboard extends DefaultTableClipboard {
            // Materials from another model are inserted into this one before
            // the components are pasted, so the pasted components refer to them.
            @Override
            public boolean pasteObject(guiTable table, Object obj,
                                       int row, int col) {
                assert col == 1;
                
                // Only a collection of surface components gets the material handling; any other
                // object goes straight to the default paste.
                if (obj instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    IFilteredCollection mats = theUtil.filter(
                            (Collection) obj,
                            SurfComposition.SurfLayer.SurfComponent.class);
                    // The paste is refused unless every element of the collection is a surface
                    // component, so a mixed clipboard never pastes part of its contents.
                    if (!mats.isExclusive()) {
                        return false;
                    }
                    
                    final PyroMod mod = EltaBex.getApp().getMediator();
                    Set to_paste =
                            new LinkedIdentityHashSet();
                    // Only materials whose domain is a different model are gathered; components
                    // that already refer to this model's materials keep their material as is. The
                    // identity set collects a material shared by several components only once.
                    for (Iterator i = mats.iterator(); i.hasNext();) {
                        SurfComposition.SurfLayer.SurfComponent comp = (SurfComposition.SurfLayer.SurfComponent) i.next();
                        if (comp.d_material.getDomain() != mod) {
                            to_paste.add(comp.d_material);
                        }
                    }
                    
                    // When a material with the same identity already exists here, the callback
                    // keeps the existing one, so pasting never overwrites a material of this
                    // model.
                    Actions.PasteInfo info = Actions.taskInsertObjects(mod, to_paste,
                            new Actions.UIPasteCallback(mod) {
                        @Override
                        public Actions.PasteOverwrite getReplaceModelObject(
                                IPyroObject existing, IPyroObject incoming)
                                throws CancellationException {
                            return Actions.PasteOverwrite.KEEP_EXISTING;
                        }
                    },
                    2);
                    // Every planned insert must have command 1 and carry a model object; if any
                    // one does not, the whole paste is refused before the task runs, so nothing is
                    // inserted in part.
                    for (Actions.PasteCommand cmd : info.commands.values()) {
                        if (cmd.command != 1 ||
                            !(cmd.param instanceof IPyroObject)) {
                            return false;
                        }
                    }
                    
                    // The materials are inserted before the components are rebuilt, so each new
                    // component points at a material that already belongs to this model.
                    info.task.run();
                    
                    List<SurfComposition.SurfLayer.SurfComponent> parsed = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(
                            mats.size());
                    // Components are rebuilt in their original order with their mass fractions
                    // unchanged; only the material reference is swapped for the inserted copy.
                    for (Iterator i = mats.iterator(); i.hasNext();) {
                        SurfComposition.SurfLayer.SurfComponent comp = (SurfComposition.SurfLayer.SurfComponent) i.next();
                        Actions.PasteCommand find =
                                info.commands.get(comp.d_material);
                        // A component whose material had no insert command keeps its material
                        // untouched, which is the case for materials already in this model.
                        if (find != null) {
                            // The command for a material must produce a Material; any other result
                            // refuses the paste, although the materials inserted above stay in the
                            // model.
                            if (!(find.param instanceof Material)) {
                                return false;
                            }
                            Material newMat = (Material) find.param;
                            comp = new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction,
                                    newMat);
                        }
                        parsed.add(comp);
                    }

                    // The default paste then handles the rebuilt list in place of the clipboard
                    // contents.
                    obj = parsed;
                }
                return super.pasteObject(table, obj, row, col);
            }
        }
    }

    /**
     * Edits the properties of a layered surface: the leakage path, the initial internal
     * temperature, the backing and the temperature ramp.
     */
    private class LayersPropPanel extends guiPanel {
        private final ZonePathPanel d_leakPath = new ZonePathPanel(
                Intl.intl("Enable Leakage"), true);
        
        private final ValueField<UnitDouble> d_initInternTemp =
                ValueFields.udFld(UnitSystem.getSource(1));
        private final TimeFunctionEditor d_tempRampEditor;
        
        private final BackingComboBox d_backingCombo;
        
        public LayersPropPanel() {
            // TMPA and the empty string are registered as aliases for a null value, and null is
            // allowed, so the field can be left unset.
            ValueFields.getFormat(d_initInternTemp).alias(null,
                    new String[] {"TMPA", ""});
            d_initInternTemp.setNullAllowed(true);
            d_tempRampEditor = newTimeFuncEditor(
                    Intl.intl("Temperature Ramp"));
            
            d_backingCombo = new BackingComboBox(d_currentUS);
            
            GridBagHelper hlpr = new GridBagHelper(this, true);
            
            hlpr.addRow(new Object[] {
                d_leakPath,
                GridBagHelper.REMAINING,
            });
            
            hlpr.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
            
            hlpr.addIdentRow(new Object[] {
                Intl.intl("Initial Internal Temperature") + ":",
                d_initInternTemp,
                1.0,
            });
            
            hlpr.addIdentRow(new Object[] {
                Intl.intl("Backing") + ":",
                d_backingCombo,
                1.0,
                d_backingCombo.d_airTempLab,
                d_backingCombo.d_airTempFld,
            });
            
            hlpr.addIdentRow(new Object[] {
                d_tempRampEditor.getLabel(),
                d_tempRampEditor.getCombo(),
                1.0,
                d_tempRampEditor.getEditor(),
                1.0,
            });
            
            hlpr.finalizeRows();
        }
        
        public void loadData(LayeredSurfDesc desc) {
            // Start from the defaults of a new layered description.
            LayeredSurfDesc layer4 = new LayeredSurfDesc();
            SurfComposition comp = layer4.d_surfComp;
            d_initInternTemp.setValue(
                    comp.d_initInnerTemp);
            d_backingCombo.setBacking(
                    comp.d_backing);
            d_leakPath.loadData(layer4.d_leakPath);
            
            // The temperature ramp is loaded only from a real description; a null description
            // leaves the ramp editor as it was.
            if (desc == null) {
                return;
            }
            
            d_initInternTemp.setValue(
                    desc.d_surfComp.d_initInnerTemp);
            d_backingCombo.setBacking(
                    desc.d_surfComp.d_backing);
            d_leakPath.loadData(desc.d_leakPath);
            d_tempRampEditor.loadFunction(desc.d_surfComp.d_tempRamp);
        }
        
        public ZonePath leakPath() {
            return d_leakPath.saveData();
        }
        
        public UnitDouble internalTemp() {
            return d_initInternTemp.getValue();
        }
        
        public TimeFunction tempRamp() {
            return d_tempRampEditor.saveFunction();
        }
        
        public Backing backing() {
            return d_backingCombo.getBacking();
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            // The checks run in order and stop at the first failure, so the leakage prompt appears
            // only after the ramp is valid.
            if (!super.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!d_tempRampEditor.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!d_leakPath.validateLeakage(createMsgDlg, fixData)) {
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * A row made of a label or check box, two zone selectors with an arrow between them,
     * describing a path between two zones. With a check box, the box switches the path on and off
     * and enables or disables the selectors.
     */
    private static class ZonePathPanel extends guiPanel {
        private final ZoneComboBox d_zone1;
        private final ZoneComboBox d_zone2;
        private final java.awt.Component d_label;
        
        public ZonePathPanel(final String str, final boolean useCheckBox) {
            super(new GridBagLayout());
            
            ZoneMgr zoneMgr = EltaBex.getApp().getMediator().getZoneMgr();
            d_zone1 = new ZoneComboBox(zoneMgr);
            d_zone2 = new ZoneComboBox(zoneMgr);
            
            d_label = (useCheckBox) ?
                new guiCheckBox(str) : new guiLabel(str);
            final guiLabel arrow = new guiLabel("<->");
            
            if (useCheckBox) {
                LinkStatus.link((guiCheckBox) d_label,
                        new Component[] {
                    d_zone1,
                    d_zone2,
                    arrow,
                });
            }
            
            GridBagUtil.add(this, d_label,
                    0, 0,
                    1, 1,
                    0, 0, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_zone1,
                    1, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, arrow,
                    2, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_zone2,
                    3, 0,
                    1, 1,
                    0, 6, 0, 0,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
        }
        
        /**
         * A null path clears both selectors and, with a check box, clears the box. A non-null path
         * is expected to hold at least two zones.
         */
        public void loadData(ZonePath data) {
            if (d_label instanceof guiCheckBox) {
                ((guiCheckBox) d_label).setSelected(data != null);
            }
            if (data == null) {
                d_zone1.setSelectedIndex(-1);
                d_zone2.setSelectedIndex(-1);
                return;
            }
            Zone[] zones = data.getZones();
            d_zone1.setSelectedItem(zones[0]);
            d_zone2.setSelectedItem(zones[1]);
        }
        
        /**
         * Returns null only when the check box is cleared. Otherwise a path is built even if one
         * or both selectors are empty, so its zones can be null.
         */
        public ZonePath saveData() {
            if (d_label instanceof guiCheckBox) {
                if (!((guiCheckBox) d_label).isSelected()) {
                    return null;
                }
            }
            return new ZonePath((Zone) d_zone1.getSelectedItem(),
                    (Zone) d_zone2.getSelectedItem());
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            if (!super.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            // A disabled panel, or one whose check box is cleared, passes without checking the
            // zones.
            if (!isEnabled()) {
                return true;
            }
            
            if (d_label instanceof guiCheckBox) {
                if (!((guiCheckBox) d_label).isSelected()) {
                    return true;
                }
            }
            Zone zone1 = (Zone) d_zone1.getSelectedItem();
            Zone zone2 = (Zone) d_zone2.getSelectedItem();
            
            // Only two identical zones are rejected; one or two empty selections pass this check.
            if ((zone1 != null) && (zone2 != null) && (zone1 == zone2)) {
                if (createMsgDlg) {
                    JOptionPane.showMessageDialog(
                            EltaBex.getApp().getActiveFrame(),
                            Intl.intl("The selected zones must be different."),
                            Intl.intl("Invalid Zones"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            
            return true;
        }
        
        /**
         * Returns false only when the user declines the prompt. With createMsgDlg false the leak
         * lookup is skipped and the path is always accepted.
         */
        public boolean validateLeakage(boolean createMsgDlg, boolean fixData) {
            // Verify that there exists a leakage path between the two zones if
            // leakage is enabled.
            ZonePath zp = saveData();
            if (zp == null) {
                // leakage disabled
                return true;
            }
            
            Zone[] zones = zp.getZones();
            Zone zone1 = zones[0];
            Zone zone2 = zones[1];
            // The lookup runs only when both zones are chosen; a path with an empty side is
            // accepted here without a prompt.
            if ((zone1 != null) && (zone2 != null)) {
                PyroMod mod = EltaBex.getApp().getMediator();
                
                if ((createMsgDlg) && (LeakUtil.getLeak(
                        mod, zone1, zone2) == null)) {
                    int result = JOptionPane.showConfirmDialog(
                            EltaBex.getApp().getActiveFrame(),
                            String.format(Intl.intl(
                                "No leakage area has been specified between "+
                                "zones %1$s and %2$s.\n"+
                                "Would you still like to save this leakage "+
                                "path?"),
                            zone1.getName(),
                            zone2.getName()),
                            Intl.intl("Warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.YES_OPTION) {
                        // Bad data
                        return false;
                    }
                }
            }
            
            return true;
        }
    }
    
    /**
     * Edits a leak surface, which holds only a zone path. The label is not a check box, so the
     * path is always saved and is never null.
     */
    private static class LeakPanel extends guiPanel {
        private final ZonePathPanel d_leakPath = new ZonePathPanel(
                Intl.intl("Leak Path:"), false);
                
        public LeakPanel() {
            super(new GridBagLayout());
            
            GridBagUtil.add(this, d_leakPath,
                    0, 0,
                    1, 1,
                    12, 12, 6, 12,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
        }
        
        /**
         * A null description clears both zone selectors.
         */
        public void loadData(LeakSurfDesc desc) {
            if (desc == null) {
                d_leakPath.loadData(null);
                return;
            }
            
            d_leakPath.loadData(desc.d_leak);
        }
        
        public LeakSurfDesc save() {
            return new LeakSurfDesc(d_leakPath.saveData());
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            if (!super.validateData(createMsgDlg, fixData)) {
                return false;
            }
            
            if (!d_leakPath.validateLeakage(createMsgDlg, fixData)) {
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Chooses the geometry of a surface and shows the input card that belongs to it. The combo
     * items and the card names are both the geometry names, so the selected item picks the card
     * directly.
     */
    private class GeomPanel extends guiPanel {
        protected final guiComboBox d_geomCombo;
        
        private class CylinderOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_radius = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_length = ValueFields.udFld(
                    UnitSystem.getSource(0));
                    
            public CylinderOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Radius:")), d_radius});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Length:")), d_length});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                // The first argument is null. The values are passed on as read, so an empty field
                // gives a null radius or length.
                return new IGeometry.Cylindrical(null,
                    (UnitDouble) d_radius.getValue(),
                    (UnitDouble) d_length.getValue());
            }
            
            /**
             * Expects a non-null geometry; forceLoad calls it only after an instanceof check.
             */
            public void loadGeometry(IGeometry.Cylindrical geom) {
                d_radius.setValue(geom.radius);
                d_length.setValue(geom.length);
            }
        }
        
        private class SphereOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_radius = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            public SphereOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Radius:")), d_radius});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                return new IGeometry.Spherical(null, (UnitDouble) d_radius.getValue());
            }
            
            public void loadGeometry(IGeometry.Spherical geom) {
                d_radius.setValue(geom.radius);
            }
        }
        
        private class CartesianOptionPanel extends guiPanel {
            private ValueField<UnitDouble> d_length = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_width = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            private ValueField<UnitDouble> d_thickness = ValueFields.udFld(
                    UnitSystem.getSource(0));
            
            public CartesianOptionPanel() {
                super(new GridBagLayout());
                
                GridBagHelper helper = new GridBagHelper(this, false);
                
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Length:")), d_length});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Width:")), d_width});
                helper.addRow(new Object[]{
                    new guiLabel(Intl.intl("Half-Thickness:")), d_thickness});
                
                helper.finalizeRows();
            }
            
            public IGeometry getGeometry() {
                return new IGeometry.Cartesian(
                    (UnitDouble) d_length.getValue(),
                    (UnitDouble) d_width.getValue(),
                    (UnitDouble) d_thickness.getValue());
            }
            
            public void loadGeometry(IGeometry.Cartesian geom) {
                d_length.setValue(geom.length);
                d_width.setValue(geom.width);
                d_thickness.setValue(geom.thickness);
            }
        }
        
        protected final CardLayout d_cards;
        protected final guiPanel d_cardPanel;
        
        protected final guiPanel d_defaultCard;
        protected final guiPanel d_cartesianCard;
        protected final guiPanel d_sphereCard;
        protected final guiPanel d_cylinderCard;
        
        public GeomPanel() {
            super.setLayout(new GridBagLayout());
            
            d_geomCombo = new guiComboBox(
                    new Object[] {
                        IGeometry.DEFAULT.getName(),
                        IGeometry.CARTESIAN.getName(),
                        IGeometry.SPHERICAL.getName(),
                        IGeometry.CYLINDRICAL.getName(),
                    });
            
            d_defaultCard = new guiPanel();
            d_cartesianCard = new CartesianOptionPanel();
            d_sphereCard = new SphereOptionPanel();
            d_cylinderCard = new CylinderOptionPanel();
            
            d_cards = new CardLayout();
            d_cardPanel = new guiPanel(d_cards);
            
            // The listener is added before the cards exist, but it fires only when the selection
            // changes, which happens after the constructor has finished.
            d_geomCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    d_cards.show(d_cardPanel,
                            (String) d_geomCombo.getSelectedItem());
                }
            });
            
            d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
            d_cardPanel.add(d_cartesianCard,
                    IGeometry.CARTESIAN.getName());
            d_cardPanel.add(d_sphereCard,
                    IGeometry.SPHERICAL.getName());
            d_cardPanel.add(d_cylinderCard,
                    IGeometry.CYLINDRICAL.getName());
            
            GridBagHelper helper = new GridBagHelper(this, true);
            
            helper.addRow(new Object[] {
                new guiLabel(Intl.intl("Geometry:")), d_geomCombo,
            });
            
            helper.addFilledRow(new guiSeparator());
            
            GridBagUtil.add(this, d_cardPanel, 0, 2,
                    2, 3,
                    12, 30, 6, 12,
                    0,
                    0.000000d, 0.000000d,
                    GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
        }
        
        public void loadData(IGeometry geom) {
            // Resetting to the default first returns the combo to the default card, so a null
            // geometry does not leave the previous selection showing. The field values on the
            // other cards are not cleared.
            forceLoad(IGeometry.DEFAULT);
            if (geom == null) {
                return;
            }
            
            forceLoad(geom);
        }
        
        /**
         * The combo selection changes the visible card through the item listener. Any geometry
         * that is not Cartesian, cylindrical or spherical, including null, selects the default.
         */
        private void forceLoad(IGeometry geom) {
            if (geom instanceof IGeometry.Cartesian) {
                d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
                ((CartesianOptionPanel) d_cartesianCard).loadGeometry(
                        (IGeometry.Cartesian) geom);
            }
            else if (geom instanceof IGeometry.Cylindrical) {
                d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
                ((CylinderOptionPanel) d_cylinderCard).loadGeometry(
                        (IGeometry.Cylindrical) geom);
            }
            else if (geom instanceof IGeometry.Spherical) {
                d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
                ((SphereOptionPanel) d_sphereCard).loadGeometry(
                        (IGeometry.Spherical) geom);
            }
            else {
                // Treat geom as null.
                d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
            }
        }
        
        @Override
        public boolean validateData(boolean createMsgDlg, boolean fixData) {
            return super.validateData(createMsgDlg, fixData);
        }
        
        /**
         * Only the card that is selected is read, so values typed into hidden cards are dropped.
         * The selected item is assumed never to be null, since the combo always starts with the
         * default name chosen.
         */
        public IGeometry saveData() {
            if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.CARTESIAN.getName())) {
                return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
            }
            else if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.CYLINDRICAL.getName())) {
                return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
            }
            else if (d_geomCombo.getSelectedItem().equals(
                    IGeometry.SPHERICAL.getName())) {
                return ((SphereOptionPanel) d_sphereCard).getGeometry();
            }
            else {
                // This is the default geometry.
                return IGeometry.DEFAULT;
            }
        }
    }
}
