/*
 * A dialog, built on TransformDialog, that collects a rotation axis, an angle and a base point,
 * then turns them into a RotateTask that may also make copies. The constructor builds the fields
 * and lays out the mode, angle and base point panels. It then maps the degrees of freedom of the
 * selection to a rotation kind per axis before calling super.init(). For an axis limited to
 * aligned rotation, the free angle field is swapped for a combo box of right angles. On every axis
 * click, updateControls keeps the two angle inputs and the base point fields consistent.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.RotateTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Dialog allowing user to rotate geometry and duplicate rotated copies of it.
 */
public class RotateDialog
extends TransformDialog
{
    private final ValueField<UnitDouble> d_bx;
    private final ValueField<UnitDouble> d_by;
    private final ValueField<UnitDouble> d_bz;
    private final guiRadioButton d_ax;
    private final guiRadioButton d_ay;
    private final guiRadioButton d_az;
    private final JButton d_centerButton;
    /**
     * d_angleCB offers right angles for aligned rotation and d_angle takes any angle. Only one is
     * visible at a time, and getRotateAngle reads the visible one.
     */
    private final guiComboBox<UnitDouble> d_angleCB;
    private final ValueField<UnitDouble> d_angle;

    /**
     * The superclass button at index 1 is kept as the focus target after the center button in the
     * custom Tab order.
     */
    private JButton d_okButton;

    /**
     * FREE allows any angle, ALIGNED allows only the right-angle choices, and NONE disables that
     * axis button.
     */
    private enum RotType
    {
        FREE, ALIGNED, NONE
    }

    private RotType d_allowedRotX;
    private RotType d_allowedRotY;
    private RotType d_allowedRotZ;

    /**
     * Creates a new rotate dialog for the given objects of the given EltaBex model.
     */
    public RotateDialog(
        final PyroMod mod,
        Collection<? extends IPyroObject> source)
    {
        super(Intl.intl("Rotate Objects"), mod, source, true, true);

        // One shared listener reruns updateControls whenever an axis button is clicked.
        final ActionListener updateAL = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateControls();
            }
        };

        /* BASE POINT PANEL */
        d_bx = ValueFields.udFld(
          0.0,
          SI.METER,
          UnitSystem.getSource(0));
        d_by = ValueFields.udFld(
          0.0,
          SI.METER,
          UnitSystem.getSource(0));
        d_bz = ValueFields.udFld(
          0.0,
          SI.METER,
          UnitSystem.getSource(0));
        d_centerButton = getCenterForBaseButton();
        d_okButton = super.getButton(1);

        /* ROTATE PROPERTIES */
        d_angle = ValueFields.udFld(
          new UnitDouble(
            0.0,
            UnitSystem.getSource(29).getUnit()),
          UnitSystem.getSource(29));
        d_bx.setColumns(8);
        d_by.setColumns(8);
        d_bz.setColumns(8);
        d_angle.setColumns(8);
        d_ax = new guiRadioButton("X");
        d_ay = new guiRadioButton("Y");
        // Z starts selected, and the ButtonGroup below makes the three axis buttons mutually
        // exclusive.
        d_az = new guiRadioButton("Z", true);
        d_ax.addActionListener(updateAL);
        d_ay.addActionListener(updateAL);
        d_az.addActionListener(updateAL);
        ButtonGroup group = new ButtonGroup();
        group.add(d_ax);
        group.add(d_ay);
        group.add(d_az);
        Unit au = NonSI.DEGREE_ANGLE;

        // The seven aligned choices run from -270 to 270 degrees in 90-degree steps.
        UnitDouble[] aligned =
        {
          new UnitDouble(-270.0, au),
          new UnitDouble(-180.0, au),
          new UnitDouble(-90.0, au),
          new UnitDouble(0.0, au),
          new UnitDouble(90.0, au),
          new UnitDouble(180.0, au),
          new UnitDouble(270.0, au)
        };
        d_angleCB = new guiComboBox<UnitDouble>(aligned);
        d_angleCB.setVisible(false);
        // Giving the free field the combo box's size keeps the layout steady when the two are
        // swapped.
        d_angle.setPreferredSize(d_angleCB.getPreferredSize());

        guiPanel angPan = new guiPanel();
        GridBagHelper ghelper = new GridBagHelper(angPan);
        ghelper.addFilledRow(new TitleSeparator(Intl.intl("Rotation")));
        ghelper.addIdentRow(new Object[] { Intl.intl("Axis:"), d_ax, d_ay, d_az, 0 });
        ghelper.addIdentRow(new Object[]
        {
          Intl.intl("Angle:"), d_angle, 0, d_angleCB, 0
        });
        ghelper.finalizeRows();

        // BASE POINT ---------
        guiPanel ptPan = new guiPanel();
        ghelper = new GridBagHelper(ptPan);
        ghelper.addFilledRow(new TitleSeparator(Intl.intl("Base Point")));
        ghelper.indent();
        ghelper.addRow(new Object[]
        {
          Intl.intl("X:"), d_bx
        });
        ghelper.addRow(new Object[]
        {
          Intl.intl("Y:"), d_by, d_centerButton
        });
        ghelper.addRow(new Object[]
        {
          Intl.intl("Z:"), d_bz
        });
        ghelper.finalizeRows();

        // PANEL ASSEMBLY -----
        guiPanel d_mainPanel = super.getDialogPane();

        ghelper = new GridBagHelper(d_mainPanel);
        ghelper.addFilledRow(getModePanel());
        ghelper.addFilledRow(angPan);
        ghelper.addFilledRow(ptPan);
        ghelper.finalizeRows();

        // The existing policy is wrapped, so only the Tab order around the base point fields
        // changes.
        setFocusTraversalPolicy(new CustomFocusTraversalPolicy(getFocusTraversalPolicy()));

        // This sets the rotation kinds and the control states before super.init() runs.
        updateSelection(source);

        super.init();
    }

    @Override
    protected String getTaskDesc()
    {
        // The description mentions copying as soon as at least one copy is requested.
        return getNumCopies() > 0
                ? Intl.intl("Copy/Rotate Objects")
                : Intl.intl("Rotate Objects");
    }

    private UnitPoint3D getBasePoint()
    {
        return new UnitPoint3D(
          d_bx.getValue(),
          d_by.getValue(),
          d_bz.getValue());
    }

    private UnitDouble getRotateAngle()
    {
        if ( d_angle.isVisible() ) {
            return d_angle.getValue();
        }

        return (UnitDouble) d_angleCB.getSelectedItem();
    }

    /**
     * Z is the fallback whenever neither X nor Y is selected.
     */
    private Vector3d getRotateAxis()
    {
        if ( d_ax.isSelected() ) {
            return GeomConstants.VEC3D_XPOS;
        } else if ( d_ay.isSelected() ) {
            return GeomConstants.VEC3D_YPOS;
        } else {
            return GeomConstants.VEC3D_ZPOS;
        }
    }

    private void updateSelection(Collection<? extends IPyroObject> objs)
    {
        IDOF dof = getDOF();

        // Any DOF not matched below keeps FREE on all axes. WallGeom.DOF leaves only Z free, and
        // IDOF.NONE disables all three axes.
        d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.FREE;

        // map geometry DOF to allowed rotations

        if ( dof == IDOF.ALIGNED ) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.ALIGNED;
        } else if ( dof == WallGeom.DOF ) {
            d_allowedRotX = d_allowedRotY = RotType.NONE;
        } else if ( dof == IDOF.NONE ) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.NONE;
        }

        // All buttons are re-enabled first, so state from an earlier call does not linger.
        d_ax.setEnabled(true);
        d_ay.setEnabled(true);
        d_az.setEnabled(true);

        // disable axes that allow no rotation
        if ( d_allowedRotX == RotType.NONE ) {
            d_ax.setEnabled(false);
        }
        if ( d_allowedRotY == RotType.NONE ) {
            d_ay.setEnabled(false);
        }
        if ( d_allowedRotZ == RotType.NONE ) {
            d_az.setEnabled(false);
        }

        updateControls();
    }

    private void updateControls()
    {
        updateControls(d_ax, d_bx, d_allowedRotX);
        updateControls(d_ay, d_by, d_allowedRotY);
        updateControls(d_az, d_bz, d_allowedRotZ);
    }

    private void updateControls(
        guiRadioButton toggle,
        ValueField<UnitDouble> field,
        RotType type)
    {
        // The base coordinate along the selected axis is disabled, because moving the pivot along
        // the rotation axis does not change the result; for a Z rotation, d_bz is disabled.
        if ( !toggle.isSelected() ) {
            field.setEnabled(true);
            return;
        }

        field.setEnabled(false);

        // When switching to the combo box, the current free angle is rounded with a 90-degree step
        // and preselected, so the user's value carries over.
        if ( type == RotType.ALIGNED ) {
            if ( !d_angleCB.isVisible() ) {
                UnitDouble ang = theUtil.roundAngle(
                                   getRotateAngle(),
                                   new UnitDouble(90.0, NonSI.DEGREE_ANGLE),
                                   NonSI.DEGREE_ANGLE);
                d_angleCB.setSelectedItem(ang);
                d_angle.setVisible(false);
                d_angleCB.setVisible(true);
            }
        } else {
            assert type == RotType.FREE;
            if ( !d_angle.isVisible() ) {
                // When switching back, the combo box's degree value is copied into the free field,
                // so the angle stays the same.
                d_angle.setValue(
                  ((UnitDouble) d_angleCB.getSelectedItem()).getValue(NonSI.DEGREE_ANGLE));
                d_angleCB.setVisible(false);
                d_angle.setVisible(true);
            }
        }
    }

    @Override
    protected void setBase(UnitPoint3D base)
    {
        // The three base fields are filled from the point the superclass supplies.
        d_bx.setValue(base.xu());
        d_by.setValue(base.yu());
        d_bz.setValue(base.zu());
    }

    @Override
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
    {
        // Copies, base point, axis and angle are read at the moment the task is built, so they
        // reflect the current dialog state.
        return new RotateTask(
          getMediator(),
          objs,
          getNumCopies(),
          getBasePoint(),
          getRotateAxis(),
          getRotateAngle());
    }

    @Override
    public boolean validateData(boolean popup, boolean setting)
    {
        if ( !super.validateData(popup, setting) ) {
            return false;
        }

        // No checks are added beyond those of the superclass.
        return true;
    }

    /**
     * Tab moves d_by, then d_bz, then the center button, then OK, and Shift+Tab walks the same
     * chain backwards; every other component defers to the wrapped policy.
     */
    private class CustomFocusTraversalPolicy
    extends ContainerOrderFocusTraversalPolicy
    {
        private final FocusTraversalPolicy oldPolicy;

        public CustomFocusTraversalPolicy(FocusTraversalPolicy oldPolicy)
        {
            this.oldPolicy = oldPolicy;
        }

        @Override
        public Component getComponentAfter(Container aContainer, Component aComponent)
        {
            if ( aComponent.equals(d_by) ) {
                return d_bz;
            } else if ( aComponent.equals(d_bz) ) {
                return d_centerButton;
            } else if ( aComponent.equals(d_centerButton) ) {
                return d_okButton;
            } else {
                return oldPolicy.getComponentAfter(aContainer, aComponent);
            }
        }

        @Override
        public Component getComponentBefore(Container aContainer, Component aComponent)
        {
            if ( aComponent.equals(d_okButton) ) {
                return d_centerButton;
            } else if ( aComponent.equals(d_centerButton) ) {
                return d_bz;
            } else if ( aComponent.equals(d_bz) ) {
                return d_by;
            } else {
                return oldPolicy.getComponentBefore(aContainer, aComponent);
            }
        }

        @Override
        public Component getFirstComponent(Container aContainer)
        {
            // The first focused component is still chosen by the wrapped policy.
            return oldPolicy.getFirstComponent(aContainer);
        }
    }
}
