/*
 * A dialog for moving or copying the selected objects by a fixed offset. The constructor places
 * the inherited mode panel above a panel of three offset fields and six read-only fields, fills
 * those fields with the bounding box of the selection, and only then calls super.init(). When the
 * inherited dialog logic asks for a transform, taskTransform packs the mediator, the objects, the
 * inherited copy count and the current offset into a TranslateTask. isIdentityTransform lets that
 * logic detect an all-zero offset.
 */
package eltabex.gui.geom;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.domain.tasks.TranslateTask;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 *
 * <p>
 * Displays controls for translating selected objects. See
 * {@link eltabex.domain.tasks.TranslateTask TranslateTask}.
 * </p>
 *
 */
public class TranslateDialog extends TransformDialog {
    
    // x,y,z offset
    private ValueField<UnitDouble> d_x = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
    /**
     * Each offset component starts at 0.0 meters, so a freshly opened dialog holds the zero offset
     * that isIdentityTransform tests for.
     */
    private ValueField<UnitDouble> d_y = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
    private ValueField<UnitDouble> d_z = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
    
    // bounds
    private ValueField<UnitDouble> d_minXField = ValueFields.udFld(UnitSystem.getSource(0));
    /**
     * The bounds fields show the selection's extent as the constructor computed it; nothing in
     * this class writes to them afterwards.
     */
    private ValueField<UnitDouble> d_minYField = ValueFields.udFld(UnitSystem.getSource(0));
    private ValueField<UnitDouble> d_minZField = ValueFields.udFld(UnitSystem.getSource(0));
    private ValueField<UnitDouble> d_maxXField = ValueFields.udFld(UnitSystem.getSource(0));
    private ValueField<UnitDouble> d_maxYField = ValueFields.udFld(UnitSystem.getSource(0));
    private ValueField<UnitDouble> d_maxZField = ValueFields.udFld(UnitSystem.getSource(0));
    
    /**
     * Creates a new translate dialog for the specified objects.
     * @param mod the mediator for the mod
     * @param objs the objects to translate
     */
    public TranslateDialog(
        final PyroMod mod,
        final Collection<? extends IPyroObject> objs)
    {
        super(Intl.intl("Translate"), mod, objs, true, true);
        
        // The bounds are output only, so the user cannot edit them.
        d_minXField.setEditable(false);
        d_minYField.setEditable(false);
        d_minZField.setEditable(false);
        d_maxXField.setEditable(false);
        d_maxYField.setEditable(false);
        d_maxZField.setEditable(false);
        
        // Taking focus away as well as editability means keyboard traversal skips these fields and
        // only lands on the offset inputs.
        d_minXField.setFocusable(false);
        d_minYField.setFocusable(false);
        d_minZField.setFocusable(false);
        d_maxXField.setFocusable(false);
        d_maxYField.setFocusable(false);
        d_maxZField.setFocusable(false);
        
        Container pane = getDialogPane();
        pane.setLayout(new GridBagLayout());
        // Row counter for the outer grid: the mode panel goes in row 0 and the translate panel in
        // row 1.
        int y = 0;
        GridBagUtil.add(pane, getModePanel(), 0, y++, 1, 1, 0, 0,
            6, 0, 2, 1.0, 0.0, 17);
        GridBagUtil.add(pane, getPanel(), 0, y++, 1, 1, 0, 0,
            6, 0, 2, 1.0, 0.0, 17);
        
        // The bounds come from the same objs passed to super and are filled before super.init() is
        // called.
        updateSelection(objs);
        super.init();
    }
    
    protected String getTaskDesc()
    {
        // The label follows the inherited copy count: 0 copies gives "Move Objects", and 1 or more
        // gives "Copy/Move Objects".
        return (getNumCopies() > 0)
             ? Intl.intl("Copy/Move Objects")
             : Intl.intl("Move Objects");
    }
    
    private guiPanel getPanel()
    {
        final guiPanel panel = new guiPanel(new GridBagLayout());
        // Each ++y starts a new row: header in 0, axis labels in 1, offsets in 2, the separator in
        // 3, Min in 4 and Max in 5.
        int y = 0;
        
        // header
        GridBagUtil.add(panel, new TitleSeparator(Intl.intl("Translate")),
            0, y, 99, 1, 0, 0, 0, 0, 2,
            1.0, 0.0, 17);
        
        // offset controls
        GridBagUtil.add(panel, new guiLabel("X"),
            1, ++y, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
            10);
        GridBagUtil.add(panel, new guiLabel("Y"),
            2, y, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
            10);
        GridBagUtil.add(panel, new guiLabel("Z"),
            3, y, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
            10);
        
        // Column 0 holds the row captions, and columns 1 to 3 line up with the X, Y and Z labels
        // above.
        GridBagUtil.add(panel, new guiLabel(Intl.intl("Offset") + ": "),
            0, ++y, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
            17);
        GridBagUtil.add(panel, d_x, 1, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0,
            17);
        GridBagUtil.add(panel, d_y, 2, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0,
            17);
        GridBagUtil.add(panel, d_z, 3, y, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0,
            17);
        
        // selected border group
        GridBagUtil.add(panel, new TitleSeparator(Intl.intl("Selected Border")),
            0, ++y, 40, 1, 6, 0, 6, 12, 2, 0.0, 0.0,
            17);
        
        // min bounds
        GridBagUtil.add(panel, new guiLabel(Intl.intl("Min") + ": "),
            0, ++y, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_minXField, 1, y, 1, 1, 0, 0, 6, 12,
            0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_minYField, 2, y, 1, 1, 0, 0, 6, 12,
            0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_minZField, 3, y, 1, 1, 0, 0, 6, 12,
            0, 0.0, 0.0, 17);
        
        // max bounds
        GridBagUtil.add(panel, new guiLabel(Intl.intl("Max") + ": "),
            0, ++y, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_maxXField, 1, y, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
            17);
        GridBagUtil.add(panel, d_maxYField, 2, y, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
            17);
        GridBagUtil.add(panel, d_maxZField, 3, y, 1, 1, 0, 0, 6, 0, 0, 1.0, 1.0,
            17);
        
        return panel;
    }
    
    private UnitPoint3D getOffset()
    {
        // The point is rebuilt from the fields on every call, so it always reflects what is
        // currently typed in, and each component keeps its own unit.
        return new UnitPoint3D(d_x.getValue(), d_y.getValue(), d_z.getValue());
    }
    
    // UI helpers ==============================================================
    
    private void updateSelection(Collection<? extends IPyroObject> sel)
    {
        // Hierarchy.flatten narrows the selection to its IPyroGeomSrc members, and
        // GeomUtil.getUnitBounds gives the box around them.
        final UnitAABox box = GeomUtil.getUnitBounds(Hierarchy.flatten(sel,
            IPyroGeomSrc.class));
        final UnitPoint3D min = box.getMin();
        final UnitPoint3D max = box.getMax();
        
        // The fields take the unit-bearing coordinates of the box's min and max corners directly,
        // with no conversion here.
        d_minXField.setValue(min.xu());
        d_minYField.setValue(min.yu());
        d_minZField.setValue(min.zu());
        d_maxXField.setValue(max.xu());
        d_maxYField.setValue(max.yu());
        d_maxZField.setValue(max.zu());
    }
    
    // TransformDialog ========================================================

    @Override
    protected boolean isIdentityTransform()
    {
        // Builds the offset from the current fields, so the check is made against live input.
        final UnitPoint3D off = getOffset();
        // The offset is compared with a zero point expressed in the unit of
        // UnitSystem.getSource(0). For example, 0, 0, 0 counts as identity, while 0, 0, 1 does
        // not.
        return off.equals(new UnitPoint3D(
            0.0, 0.0, 0.0, UnitSystem.getSource(0).getUnit()));
    }

    @Override
    protected TransformTask taskTransform(
        Collection<? extends IPyroObject> objs)
    {
        // The copy count is read when the task is built, so copies and offset are taken from the
        // dialog at that same moment.
        return new TranslateTask(getMediator(), objs, getNumCopies(),
            getOffset());
    }
}
