/*
 * Lets the user edit a mesh's bounding box and pick how its cells are generated. Six bound fields
 * sit in a header panel above one page per grid creator, and the pages go to the superclass
 * through setPanels. The superclass's selection decides which creator validates, builds or
 * receives a Grid. validateData checks that each minimum is below its maximum before handing off
 * to the selected creator. setValues picks page 0 for regular grids and page 1 otherwise, so
 * creators must be passed in the order 0, 1 for those pages to match.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Meshbox, contains grid creators
 */
public class GridPanel extends CreateGridPanel {
    
    /**
     * One creator per page, in constructor-argument order; index i matches the superclass
     * selection value for page i.
     */
    private GridCreator [] d_creators;
    
    /**
     * Bound fields, all built with the unit of UnitSystem source 0; creators read them back
     * through getMin/getMax, and callers can poll them through the tryGet methods.
     */
    ValueField<UnitDouble> d_minX;
    ValueField<UnitDouble> d_minY;
    ValueField<UnitDouble> d_minZ;
    ValueField<UnitDouble> d_maxX;
    ValueField<UnitDouble> d_maxY;
    ValueField<UnitDouble> d_maxZ;
    
    // Coordinate indices
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    
	/**
	 * Fields are created first because getHeaderPanel places them and its focus policy refers to
	 * them; creator codes other than 0 and 1 fail the assertion when assertions are enabled.
	 */
	public GridPanel(Integer... creators) {
        
        assert creators != null && creators.length > 0;
        
        // Create fields
        d_minX = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        d_minY = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        d_minZ = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        d_maxX = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        d_maxY = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        d_maxZ = ValueFields.<UnitDouble>udFld(UnitSystem.getSource(0));
        
        // Create the creators: 0 = regular, 1 = non-uniform
        d_creators = new GridCreator[creators.length];
        for (int i = 0; i < creators.length; ++i) {
            switch (creators[i].intValue()) {
                case 0:
                    d_creators[i] = new RegularGridCreator(this);
                    break;
                case 1:
                    d_creators[i] = new MeshmakerGridCreatorFDS(this);
                    break;
                default:
                    assert false;
                    break;
            }
        }
        // Pass panels and names to superclass
        guiPanel [] panels = new guiPanel[creators.length];
        String [] names = new String[creators.length];
        for (int i = 0; i < creators.length; ++i) {
            panels[i] = d_creators[i].getPanel();
            names[i] = d_creators[i].getPanelName();
        }
        setPanels(panels,getHeaderPanel(),names);
    }
    
    /**
     * Checks run in order: superclass data, then each axis's bounds, then the selected creator.
     * The first failure reports through invalidateFld and stops. A minimum equal to or above its
     * maximum, within the 1e-06 tolerance, fails; for example, Min X 2.0 with Max X 2.0 fails.
     */
    public boolean validateData(boolean warn, boolean focus) {
        if (! super.validateData(warn,focus))
            return false;
       
        if (d_minX.getValue().ge(d_maxX.getValue(),1e-06))
            return PyroGuiUtil.invalidateFld(
                this,warn,focus,d_minX,Intl.intl("Min X must be less than Max X.")
            );
        if (d_minY.getValue().ge(d_maxY.getValue(),1e-06))
            return PyroGuiUtil.invalidateFld(
                this,warn,focus,d_minY,Intl.intl("Min Y must be less than Max Y.")
            );
        if (d_minZ.getValue().ge(d_maxZ.getValue(),1e-06))
            return PyroGuiUtil.invalidateFld(
                this,warn,focus,d_minZ,Intl.intl("Min Z must be less than Max Z.")
            );              
    
        // Runs only once the bounds are valid; the non-uniform creator reads them back through
        // getMin/getMax to check its cell sums.
        return d_creators[super.getSelection()].validateData(warn,focus);
    }
    
    
    /**
     * Takes the fields as they stand and does not validate them; the grid's extent comes from
     * these two corners, while its cells come from the selected creator.
     */
    public Grid getGrid() {
        UnitPoint3D min = new UnitPoint3D(
            d_minX.getValue(),
            d_minY.getValue(),
            d_minZ.getValue()
        );
        UnitPoint3D max = new UnitPoint3D(
            d_maxX.getValue(),
            d_maxY.getValue(),
            d_maxZ.getValue()
        );
        
        return d_creators[super.getSelection()].createGrid(min,max);
    }
    
    
    /**
     * The selection is set before the creators are filled, so the page that receives g is the one
     * that matches its regularity. With null, the box is reset to 0..1 on every axis in the
     * source-0 unit, and the regular page is selected.
     */
    public void setValues(Grid g) {
        if (g != null) {
            if (RegularGridCreator.isGridRegular(g))
                super.setSelection(0);
            else
                super.setSelection(1);
            
            d_minX.setValue(g.getMinPoint().xu());
            d_minY.setValue(g.getMinPoint().yu());
            d_minZ.setValue(g.getMinPoint().zu());
            d_maxX.setValue(g.getMaxPoint().xu());
            d_maxY.setValue(g.getMaxPoint().yu());
            d_maxZ.setValue(g.getMaxPoint().zu());
        }
        else {
            Unit u = UnitSystem.getSource(0).getUnit();
            super.setSelection(0);
            d_minX.setValue(new UnitDouble(0.0,u));
            d_minY.setValue(new UnitDouble(0.0,u));
            d_minZ.setValue(new UnitDouble(0.0,u));
            d_maxX.setValue(new UnitDouble(1.0,u));
            d_maxY.setValue(new UnitDouble(1.0,u));
            d_maxZ.setValue(new UnitDouble(1.0,u));
        }
        
        // Pass to the creators
        d_creators[super.getSelection()].setValues(g);
        // Every creator other than the selected one gets null, so a page that is not in use never
        // shows stale values from an earlier grid.
        for (int i = 0; i < d_creators.length; ++i)
            if (i != super.getSelection())
                d_creators[i].setValues(null);
    }
    
    
    /**
     * The same listener goes on all six fields, so a change to any bound fires it.
     */
    public void addBoundsValueChangeListener(PropertyChangeListener l) {
        
        d_minX.addValueChangeListener(l);
        d_minY.addValueChangeListener(l);
        d_minZ.addValueChangeListener(l);
        d_maxX.addValueChangeListener(l);
        d_maxY.addValueChangeListener(l);
        d_maxZ.addValueChangeListener(l);
    }
    
    /**
     * Row 0 holds a title spanning two columns; rows 1 and 2 hold the min and max fields, with
     * columns 0 to 5 alternating label and field for X, Y and Z. Setting the panel as a focus
     * traversal policy provider makes tab order follow CoordsFocusTP without the panel becoming a
     * focus cycle root.
     */
    private guiPanel getHeaderPanel() {
        guiPanel p = new guiPanel(new GridBagLayout());
        
        p.setFocusTraversalPolicy(new CoordsFocusTP());
        p.setFocusTraversalPolicyProvider(true);
        
        // Mesh boundary coordinates
        int y = 0;
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Mesh Boundary:")),0,y,2,1,
            0,0,12,0,0,0.0,0.0,GridBagConstraints.WEST
        );
        ++y;
        
        // Min
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Min X")+":"),0,y,1,1,
            0,18,6,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_minX,1,y,1,1,0,0,6,12);
        
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Min Y")+":"),2,y,1,1,
            0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_minY,3,y,1,1,0,0,6,12);
        
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Min Z")+":"),4,y,1,1,
            0,0,6,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_minZ,5,y,1,1,0,0,6,0);
        ++y;
        
        // Max
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Max X")+":"),0,y,1,1,
            0,18,12,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_maxX,1,y,1,1,0,0,12,12);
        
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Max Y")+":"),2,y,1,1,
            0,0,12,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_maxY,3,y,1,1,0,0,12,12);
        
        GridBagUtil.add(
            p,new guiLabel(Intl.intl("Max Z")+":"),4,y,1,1,
            0,0,12,12,0,0.0,0.0,GridBagConstraints.WEST
        );
        GridBagUtil.add(p,d_maxZ,5,y,1,1,0,0,12,0);
        
        return p;
    }
    
    /**
     * Uses the application unit system's length unit, which can differ from the source-0 unit that
     * the bound fields were created with.
     */
    public Unit getUnit() {
        return EltaBex.getApp().getUnitSystem().getLengthUnit();
    }
    
    /**
     * Validates without warning or moving focus and returns null when the field's content is
     * invalid, so callers can poll values without dialogs appearing.
     */
    private UnitDouble tryGetVal(ValueField<UnitDouble> fld) {
        if (! fld.validateData(false,false))
            return null;
        return fld.getValue();
    }
    public UnitDouble tryGetMinX() {
        return tryGetVal(d_minX);
    }
    public UnitDouble tryGetMinY() {
        return tryGetVal(d_minY);
    }
    public UnitDouble tryGetMinZ() {
        return tryGetVal(d_minZ);
    }
    public UnitDouble tryGetMaxX() {
        return tryGetVal(d_maxX);
    }
    public UnitDouble tryGetMaxY() {
        return tryGetVal(d_maxY);
    }
    public UnitDouble tryGetMaxZ() {
        return tryGetVal(d_maxZ);
    }
    
    /**
     * A coordinate index other than X, Y or Z gives +infinity here and −infinity from getMax, so
     * the range it implies is empty: max − min = −infinity.
     */
    public UnitDouble getMin(int coord) {
        switch(coord) {
            case X: return d_minX.getValue();
            case Y: return d_minY.getValue();
            case Z: return d_minZ.getValue();
            default: return new UnitDouble(
                Double.POSITIVE_INFINITY, UnitSystem.getSource(0).getUnit()
            );
        }
    }
    
    public UnitDouble getMax(int coord) {
        switch(coord) {
            case X: return d_maxX.getValue();
            case Y: return d_maxY.getValue();
            case Z: return d_maxZ.getValue();
            default: return new UnitDouble(
                Double.NEGATIVE_INFINITY, UnitSystem.getSource(0).getUnit()
            );
        }
    }
    
    /**
     * Puts focus on the first field of the CoordsFocusTP order.
     */
    public void giveFocus() {
        d_minX.requestFocusInWindow();
    }
    
    /**
     * Tab order runs by axis rather than by row: minX, maxX, minY, maxY, minZ, maxZ. Moving
     * forward from maxZ or backward from minX returns null, which ends traversal within this
     * panel.
     */
    private class CoordsFocusTP extends FocusTraversalPolicy {
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(d_minX)) return d_maxX;
            else if (aComponent.equals(d_maxX)) return d_minY;
            else if (aComponent.equals(d_minY)) return d_maxY;
            else if (aComponent.equals(d_maxY)) return d_minZ;
            else if (aComponent.equals(d_minZ)) return d_maxZ;
            else if (aComponent.equals(d_maxZ)) return null;
            // Any component outside the six fields maps to minX, in both directions.
            return d_minX;
        }
        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(d_minX)) return null;
            else if (aComponent.equals(d_maxX)) return d_minX;
            else if (aComponent.equals(d_minY)) return d_maxX;
            else if (aComponent.equals(d_maxY)) return d_minY;
            else if (aComponent.equals(d_minZ)) return d_maxY;
            else if (aComponent.equals(d_maxZ)) return d_minZ;
            return d_minX;
        }
        public Component getDefaultComponent(Container focusCycleRoot) {
            return d_minX;
        }
        public Component getLastComponent(Container focusCycleRoot) {
            return d_maxZ;
        }
        public Component getFirstComponent(Container focusCycleRoot) {
            return d_minX;
        }    
    }
}
