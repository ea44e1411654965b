/*
 * Picks an editor for a selection of geometry sources, and offers helpers that read, write and
 * check numbered geometry values across that selection. A static list of (node predicate, editor
 * supplier) pairs is filled once. newEditor takes the first pair whose predicate accepts every
 * selected node, then wraps that editor with a transform editor when TransformEditor.isNeeded asks
 * for one. AGeomProp exposes one numbered slot of a geometry as a property: get flattens the local
 * geometry with saveData, and set also rebuilds it with constructGeom. The get/set helpers call
 * setIndex on the shared prop before each PropertyUtil call, so its index changes with every call.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertyUtil;

public class GeomGuiUtil
{
    // ======================================================================
    // ==== static (factory), FIELDS and METHODS ============================
    // ======================================================================

    /** Default factory */
    private static final List<Pair<Predicate<IGeomNode>,IEditorSupplier>> EDITOR_FACTORY = new ArrayList<>();

    /**
     * Registration order is lookup order, because newEditor stops at the first match. The polygon
     * entry accepts only single-loop polygons, so a multi-loop polygon never gets PolygonEditor
     * from this list.
     */
    static
    {
        addEditor(Point.class, sel -> new PointGeomEditor());
        addEditor(AABoxGeom.class, sel -> new AABoxGeomEditor(true, true));
        addEditor(WallGeom.class, sel -> new WallGeomEditor());
        addEditor(Vent.VentGeom.class, sel -> new VentGeomEditor());
        addEditor(AARectangle.class, sel -> new AARectangleEditor(true));
        addEditor(IPolygon.class, poly -> poly.getNumLoops() == 1, sel -> new PolygonEditor());
        addEditor(ExtrudedPoly.class, sel -> new ExtrudedPolyEditor());
    }

    /**
     * Registers a class-based entry with no extra test beyond the type and no-children checks.
     */
    private static <T extends IGeom> void addEditor(Class<T> cls, IEditorSupplier sup)
    { addEditor(cls, Predicates.alwaysTrue(), sup); }

    /**
     * A node matches only if its local geometry is an instance of cls and it has no children, so
     * nodes with children never match a class-based entry. The cast to T runs only after
     * isInstance passed, because && short-circuits.
     */
    private static <T extends IGeom> void addEditor(Class<T> cls, Predicate<T> pred, IEditorSupplier sup)
    { addEditor(n -> cls.isInstance(n.getLocalGeom()) && n.getChildren().isEmpty() && pred.test((T) n.getLocalGeom()), sup); }

    /**
     * Appends to the end of the list, which puts the entry last in lookup priority.
     */
    private static <T extends IGeom> void addEditor(Predicate<IGeomNode> pred, IEditorSupplier sup)
    { EDITOR_FACTORY.add(new Pair<>(pred, sup)); }

    /**
     * Returns null for an empty selection. Otherwise there are four outcomes: a matching editor
     * plus a needed transform gives a wrapped editor; a matching editor alone is returned as is; a
     * needed transform alone gives a bare TransformEditor; neither gives null.
     */
    public static IGeomEditor newEditor(Collection<? extends IPyroGeomSrc> objs)
    {
        if( objs.isEmpty() )
            return null;
        
        List<IGeomNode> nodes = new ArrayList<>(objs.size());
        for(IPyroGeomSrc ob : objs)
        { nodes.add(ob.getGeom()); }
        
        IGeomEditor base = null;
        for(Pair<Predicate<IGeomNode>,IEditorSupplier> fac : EDITOR_FACTORY)
        {
            // Every node must pass the same entry's predicate. For example, a selection of one
            // Point and one AABoxGeom fails both the Point and the AABox entries, so no editor is
            // taken from the list. The supplier is then given the original source collection, not
            // the node list.
            if( nodes.stream().allMatch(fac.v1) )
            {
                base = fac.v2.apply(objs);
                break;
            }
        }
        
        // Evaluated even when no editor matched, so a selection with only a transform to edit
        // still gets an editor.
        boolean needED = TransformEditor.isNeeded(objs);
        
        if( base != null && needED )
            return new XformedGeomNodeEditor(base);
        
        if( base != null )
            return base;
        
        if( needED )
            return new TransformEditor();
        
        return null;
    }
    
    /**
     * Returns {smallest, largest} of data slot dataIx over the selection. The values are gathered
     * as a side effect of the anonymous property's get while PropertyUtil reads the selection, and
     * getProperty's own result is ignored. If get is never called, the seeds come back unchanged
     * as {MAX_VALUE, -MAX_VALUE}.
     */
    public static <T extends IGeom> double[] getValueRange(AGeomProp<T> fld, int dataIx,
        Collection<? extends IPyroGeomSrc> sel)
    {
        // Changes the index of the caller's prop, which stays at dataIx after this returns.
        fld.setIndex(dataIx);
        // The seeds are the extreme opposites of the running min and max, so the first real value
        // replaces both.
        double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE };
        
        PropertyUtil.getProperty(
            // the property to retrieve
            new PropertyUtil.AProp<IPyroGeomSrc,Double>(IPyroGeomSrc.class)
            {
                @Override
                public Object get(IPyroGeomSrc obj)
                {
                    // Reads through fld, so the value comes from slot dataIx of the geometry's
                    // saveData array.
                    double val = (Double)fld.get(obj);
                    if( val < data[0] )
                        data[0] = val;
                    if( val > data[1] )
                        data[1] = val;
                    
                    return val;
                }

                // Only reads are needed for the range, so writes are ignored.
                @Override
                public void set(IPyroGeomSrc obj, Double value) { /* no-op */ }
            },
            // the selection
            sel);
        
        return data;
    }
    
    /**
    Validate that the min value entry is numerically less than (or, if
    <code>includeEqual</code>, equal to) the max value entry.  An empty entry is
    replaced by the extremal value of the items in the <code>sel</code>
    collection that it has to be checked against.
    <p>
    For example, in case of a <code>LineSeg</code>, data index 0 refers to the
    x coordinate of the first point; if the min entry is empty, it would be taken
    as the largest such coordinate of all items in <code>sel</code>.
    **/
    public static <T extends IGeom> boolean validateMinMax(Component parent, ValueField<UnitDouble> minFld,
        ValueField<UnitDouble> maxFld, String minName, String maxName, boolean includeEqual,
        AGeomProp<T> fld, int minDataIx, int maxDataIx, Collection<? extends IPyroGeomSrc> sel,
        boolean showMsg, boolean focusOnError)
    {
        // Both empty means nothing to compare, so the check passes. With one field empty, the
        // blank side is replaced by a value drawn from the selection, and that side's name becomes
        // the formatted number, so an error message shows the number. For example, with min blank,
        // max 2, and selected items whose slot minDataIx holds 1 and 3, min becomes 3 and the
        // check fails.
        UnitDouble min, max;
        
        if( minFld.isEmpty() && maxFld.isEmpty() )
            return true;
        else if( minFld.isEmpty() || maxFld.isEmpty() )
        {
            if( minFld.isEmpty() )
            {
                // Replace the blank minimum with the largest existing minimum
                double[] range = getValueRange(fld, minDataIx, sel);
                
                // range[1] is the largest value in slot minDataIx across the selection, in
                // Geometry.LU.
                min = new UnitDouble(range[1],Geometry.LU);
                max = maxFld.getValue();
                
                minName = Global.format(min);
            }
            else
            {
                // Replace the blank maximum with the smallest existing maximum
                double[] range = getValueRange(fld, maxDataIx, sel);
                
                min = minFld.getValue();
                // range[0] is the smallest value in slot maxDataIx across the selection.
                max = new UnitDouble(range[0],Geometry.LU);
                
                maxName = Global.format(max);
            }
        }
        else
        {
            min = minFld.getValue();
            max = maxFld.getValue();
        }
        
        boolean valid = validateMinMax(parent, min, max, minName, maxName, includeEqual, showMsg, focusOnError);
        // Focus always goes to the min field, even when the max entry is the one being checked
        // against.
        if( !valid && focusOnError )
            minFld.requestFocus();
        
        return valid;
    }
    
    public static <T extends IGeom> boolean validateMinMax(Component parent,
        UnitDouble min, UnitDouble max, String minName, String maxName, boolean includeEqual,
        boolean showMsg, boolean focusOnError)
    {
        // With includeEqual, only min > max fails. Without it, min >= max fails as well, so min =
        // max = 1 passes the first mode and fails the second.
        int cmp = min.compareTo(max);
        
        if( includeEqual && cmp > 0 )
        {
            if( showMsg )
            {
                guiDialog.showInvalidEntryMessage(parent,
                    String.format(
                        Intl.intl("%1$s must be less than or equal to %2$s."),
                        minName, maxName));
            }
            
            return false;
        }
        else if( !includeEqual && cmp >= 0 )
        {
            if( showMsg )
            {
                guiDialog.showInvalidEntryMessage(parent,
                    String.format(Intl.intl("%1$s must be less than %2$s."), minName, maxName));
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Slot i of the result holds the selection's value for data index i in the given unit. Any
     * property result that is not a Double becomes null. The prop's index is left at nVals - 1.
     */
    public static <T extends IGeom> UnitDouble[] getDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, int nVals, Unit unit)
    {
        UnitDouble[] vals = new UnitDouble[nVals];
        
        for(int i = 0; i < nVals; ++i)
        {
            geomProp.setIndex(i);
            Object val = PropertyUtil.getProperty(geomProp, sel);
            vals[i] = !(val instanceof Double) ? null : new UnitDouble((Double)val, unit);
        }
        
        return vals;
    }
    
    /**
     * vals[i] is written to data index i of every selected geometry after conversion to unit. Null
     * entries are skipped, so those slots keep their current values.
     */
    public static <T extends IGeom> void setDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, Unit unit, UnitDouble... vals)
    {
        for(int i = 0; i < vals.length; ++i)
        {
            if( vals[i] != null )
            {
                geomProp.setIndex(i);
                PropertyUtil.setProperty(geomProp, vals[i].getValue(unit), sel);
            }
        }
    }
    
    /**
     * Passes Unit.ONE as both the source and the target unit.
     */
    public static <T extends IGeom> Double[] getDoubleDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, int nVals)
    {
        return getDoubleDataVals(sel, geomProp, nVals, Unit.ONE, Unit.ONE);
    }
    
    /**
     * Like getDataVals, but returns plain Doubles converted from fromUnit to toUnit. A non-Double
     * result gives a null slot.
     */
    public static <T extends IGeom> Double[] getDoubleDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, int nVals, Unit fromUnit, Unit toUnit)
    {
        Double[] vals = new Double[nVals];
        
        for(int i = 0; i < nVals; ++i)
        {
            geomProp.setIndex(i);
            Object val = PropertyUtil.getProperty(geomProp, sel);
            vals[i] = !(val instanceof Double)
                ? null
                : UnitDouble.convert((Double)val, fromUnit, toUnit);
        }
        
        return vals;
    }
    
    public static <T extends IGeom> void setDoubleDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, Double... vals)
    { setDoubleDataVals(sel, geomProp, Unit.ONE, Unit.ONE, vals); }
    
    /**
     * Converts each non-null vals[i] from fromUnit to toUnit and writes it to slot i of the whole
     * selection. Null entries leave their slot untouched.
     */
    public static <T extends IGeom> void setDoubleDataVals(Collection<? extends IPyroGeomSrc> sel,
        AGeomProp<T> geomProp, Unit fromUnit, Unit toUnit, Double... vals)
    {
        for(int i = 0; i < vals.length; ++i)
        {
            if( vals[i] != null )
            {
                geomProp.setIndex(i);
                PropertyUtil.setProperty(geomProp,
                    UnitDouble.convert(vals[i], fromUnit, toUnit), sel);
            }
        }
    }
    
    /**
     * Maps a selection to a new editor for it, so each factory entry can build its editor from the
     * objects chosen.
     */
    private interface IEditorSupplier extends Function<Collection<? extends IPyroGeomSrc>,IGeomEditor<? extends IGeom>> {}
    
    // ======================================================================
    // ==== INNER CLASS, FIELDS and METHODS =================================
    // ======================================================================
    
    private static class XformedGeomNodeEditor
        extends guiPanel
        implements IGeomEditor
    {
        /**
         * Editor for the node's transform, shown above the base editor.
         */
        public final TransformEditor d_xformEditor;
        public final IGeomEditor d_baseEditor;

        /**
         * Lays out a "Transformation" title and the transform panel, then a title built from the
         * base editor's geometry name and the base panel.
         */
        public XformedGeomNodeEditor(IGeomEditor baseEditor)
        {
            d_xformEditor = new TransformEditor();
            d_baseEditor = baseEditor;
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(new TitleSeparator(Intl.intl("Transformation")));
            gbh.addIdentRow(d_xformEditor.getPanel(), 1.0, 0);
            gbh.addFilledRow(new TitleSeparator(String.format(Intl.intl("%s Properties"), d_baseEditor.getGeomName())));
            gbh.addIdentRow(d_baseEditor.getPanel(), 1.0, 0);
            gbh.finalizeRows();
        }

        @Override
        public String getGeomName()
        { return d_baseEditor.getGeomName(); }

        @Override
        public guiPanel getPanel()
        { return this; }

        @Override
        public void load(Collection sel)
        {
            // Both editors receive the same selection; the transform is loaded first.
            d_xformEditor.load(sel);
            d_baseEditor.load(sel);
        }

        @Override
        public void save(Collection sel)
        {
            // The transform is saved before the base geometry.
            d_xformEditor.save(sel);
            d_baseEditor.save(sel);
        }

        @Override
        public boolean validateData(Collection sel, boolean showMsg, boolean focusOnError)
        {
            // The && short-circuits, so when the transform fails, the base editor is not checked
            // and shows no message.
            return d_xformEditor.validateData(showMsg, focusOnError)
                && d_baseEditor.validateData(sel, showMsg, focusOnError);
        }

        /**
         * Face information comes only from the base geometry.
         */
        @Override
        public int getNumFaces()
        { return d_baseEditor.getNumFaces(); }

        @Override
        public String[] getFaceNames()
        { return d_baseEditor.getFaceNames(); }

        @Override
        public int[] getFaceOrder(IGeomNode inode)
        { return d_baseEditor.getFaceOrder(inode); }
    }
    
    /**
     * One numbered slot of a geometry, as a Double property of a geometry source. The order of
     * saveData's array defines what each index means, and constructGeom must accept an array in
     * that same order.
     */
    public abstract static class AGeomProp<T extends IGeom>
        extends PropertyUtil.AProp<IPyroGeomSrc,Double>
    {
        /**
         * Shared across all reads and writes through this instance; the static helpers reset it
         * before each PropertyUtil call.
         */
        private int d_dataIx;
        
        public AGeomProp()
        { this(0); }
        
        public AGeomProp(int index)
        {
            super(IPyroGeomSrc.class);
            d_dataIx = index;
        }
        
        public void setIndex(int index)
        { d_dataIx = index; }
        
        protected abstract double[] saveData(T inode);
        /**
         * Receives the current geometry as well as the edited array, so an implementation may copy
         * fields that the array does not hold.
         */
        protected abstract T constructGeom(T inode, double[] data);
        
        @Override
        public Object get(IPyroGeomSrc obj)
        {
            IGeomNode inode = obj.getGeom();
            double[] data = saveData((T)inode.getLocalGeom());
            // An index outside the saveData array throws ArrayIndexOutOfBoundsException.
            return data[d_dataIx];
        }
        
        @Override
        public void set(IPyroGeomSrc obj, Double value)
        {
            IGeomNode inode = obj.getGeom();
            double[] data = saveData((T)inode.getLocalGeom());
            data[d_dataIx] = value;
            // Only slot d_dataIx changes. The rebuilt local geometry is applied to the node, and
            // the result is stored back on the source.
            obj.setGeom(inode.applyLocalGeom(constructGeom((T)inode.getLocalGeom(), data)));
        }
    }
}
