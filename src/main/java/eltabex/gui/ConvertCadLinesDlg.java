package eltabex.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Dialog that collects input for the operation
 * 'Convert CAD Lines to Walls'.
 */
public class ConvertCadLinesDlg extends guiDialog {
    
    /* Member Data */
    private final ValueField<UnitDouble> d_height;
    private final ValueField<UnitDouble> d_thickness;

    /**
     * Constructor
     * @param owner the owner frame
     */
    public ConvertCadLinesDlg(JFrame owner) {

        super(owner, Intl.intl("Convert To Wall"), 9);
        
        guiPanel c = getDialogPane();
        c.setLayout(new GridBagLayout());
        
        /* Wall height */
        d_height = ValueFields.udFld(2.75, DoubleVR.above(0.0, true), SI.METER, UnitSystem.getSource(0));
        
        /* Wall thickness */
        d_thickness = ValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, UnitSystem.getSource(0));
        
        /* Set up GridBagHelper and add components */
        GridBagHelper h = new GridBagHelper(c);
        
        h.addRow(new Object[] {
            Intl.intl("Height:"),
            d_height
        });

        h.addRow(new Object[] {
            Intl.intl("Thickness:"), 
            d_thickness
        });   
        
        h.finalizeRows();

        // The dialog is sized to its two rows because no size is set anywhere else.
        pack();
        
    }// end ConvertCadLinesDlg()

    /**
     * Accessor for the wall height
     * @return wall height
     */
    public UnitDouble getWallHeight() {
        return d_height.getValue();
    }// end getWallHeight()

    /**
     * Accessor for the wall thickness
     * @return wall thickness
     */
    public UnitDouble getWallThickness() {
        return d_thickness.getValue();
    }// end getWallThickness()

}// end ConvertCadlinesDlg
