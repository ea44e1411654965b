/*
 * Supplies the obstruction-specific parts of a model-object dialog: option checkboxes, texture
 * mapping, an optional single bulk density, a surfaces tab and, when evacuation is enabled, an
 * evac tab. The dialog calls add and getExtraTabs to lay out the controls, load to fill them from
 * the selected obstructions, and save to write them back. The surfaces panel keeps the surfaces
 * and face names read by load, so load has to run before save or resetSurfs. When a face-based
 * geometry editor is given, this object observes its panel and resizes the surface table to the
 * editor's face count. Saving surfaces also resizes each obstruction's surface array and per-face
 * geometry elements to match its prim count.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertyUtil;

/** Editing a set of obstructions */
public class ObstructionEditor implements ModelObjectDialog.IEditor<IObstruction>, Observer {

    /** Properties toggled by simple checkboxes */
    private final OptionProp[] d_optionProps;
    /** The texture mapping panel */
    private final TexMapperPnl d_texOriginPanel;
    /** Has a "single" density been set? */
    private final guiMultiStateCheckBox d_densityCB;
    /** The value of the "single" density */
    private final ValueField<UnitDouble> d_densityFld;
    /**
     * Surfaces tab; syncFaceCount reads its table model directly and reloads it when the geometry
     * editor reports a different face count.
     */
    private final SurfPnl d_surfPnl;
    /** Editor for face-based geometry, may be null */
    private final IGeomEditor d_geomEditor;
    /** The evacuation settings for the obstructions */
    private final EvacPanel d_evacPanel;

    /**
     * The observer is registered only when a geometry editor is given, which is why update can
     * assert a non-null editor. The evac panel is built only when the model has evacuation
     * enabled, and every later use checks it for null.
     */
    public ObstructionEditor(PyroMod mod, IGeomEditor geomEditor) {
        d_geomEditor = geomEditor;
        if (d_geomEditor != null)
            d_geomEditor.getPanel().addObserver(this);
        
        // Each entry pairs a label with an obstruction option flag. The array order is also the
        // order of the checkboxes in the grid that add lays out, three to a row.
        d_optionProps = new OptionProp[] {
            new OptionProp(Intl.intl("Thicken"), 1),
            new OptionProp(Intl.intl("Record BNDF"), 16),
            new OptionProp(Intl.intl("Permit Holes"), 4),
            new OptionProp(Intl.intl("Allow Vents"), 8),
            new OptionProp(Intl.intl("Removable"), 64),
            new OptionProp(Intl.intl("Display as Outline"), 32)};

        // A multi-state box, so that a selection whose obstructions disagree on density can be
        // shown in a third state instead of ticked or unticked.
        d_densityCB = new guiMultiStateCheckBox(Intl.intl("Bulk Density") + ":");
        d_densityFld = ValueFields.udFld(DoubleVR.above(0, false),
                SIUS.unit(4), UnitSystem.getSource(4));
        d_densityCB.setToolTipText(Intl
                .intl("Override density properties from surface."));
        // The field is tied to the checkbox through LinkStatus, the same pairing the surfaces
        // panel uses between each radio button and the control it governs.
        LinkStatus.link(d_densityCB, new Component[] { d_densityFld });

        d_texOriginPanel = new TexMapperPnl();
        
        d_surfPnl = new SurfPnl(mod);
        d_evacPanel = mod.getFdsEvacEnabled() ? new EvacPanel() : null;
    }

    /**
     * Lays out the main tab from top to bottom: the dialog's shared control and color rows, the
     * texture panel, a titled section of option checkboxes, then the bulk density row. It places
     * the components built by the constructor, so it must follow construction.
     */
    public void add(ModelObjectDialog dialog, GridBagHelper gbh) {
        
        dialog.addControlInput(gbh);
        dialog.addColor(gbh);
        
        gbh.addFilledRow(d_texOriginPanel);
        gbh.addFilledRow(new TitleSeparator(
                Intl.intl("Obstruction Properties")));

        // With the six options built in the constructor, three columns give two rows of three
        // checkboxes.
        int columns = 3;
        gbh.indent();
        for (int i = 0; i < d_optionProps.length; i++) {
            OptionProp o = d_optionProps[i];
            // Newrow at # columns
            if (i >= columns && i % columns == 0) {
                gbh.nextRow();
            }
            gbh.addCol(o.cb);
        }
        // Closes the last checkbox row before unindenting, so the density row starts at the normal
        // margin.
        gbh.nextRow();
        gbh.unindent();
        gbh.addRow(d_densityCB, d_densityFld, 0);
    }
    
    /**
     * The surfaces tab comes first; the evac tab is added only when evacuation was enabled at
     * construction.
     */
    public List<Pair<String, guiPanel>> getExtraTabs() {
        List<Pair<String, guiPanel>> panels = new ArrayList<Pair<String, guiPanel>>();
        panels.add(new Pair<String, guiPanel>(Intl.intl("Surfaces"), d_surfPnl));
        if (d_evacPanel != null)
            panels.add(new Pair<String, guiPanel>(Intl.intl("Evac"), d_evacPanel));
        return panels;
    }
    
    public String getDialogTitle() {
        return Intl.intl("Obstruction Properties");
    }

    public Class<IObstruction> getType() {
        return IObstruction.class;
    }

    /**
     * Called by the geometry editor's panel when it changes; the table is then resized to the
     * editor's current face count.
     */
    public void update(Observable o, Object arg) {
        assert d_geomEditor != null;
        syncFaceCount();
    }

    private void syncFaceCount() {
        // Returns if there is no editor; a face count of -1 restores the original surfaces.
        if (d_geomEditor == null) return;
        // The editor's face count decides the table size; -1 means the original surfaces should be
        // shown again.
        int getNumPrims = d_geomEditor.getNumFaces();
        if (getNumPrims == -1) {
            d_surfPnl.resetSurfs();
            return;
        }
        // The table's current surfaces are used, not the loaded ones, so edits made in the table
        // survive a count change. For example, 4 table surfaces and 6 faces keep those 4 and add 2
        // inert ones.
        Surface[] surfs = d_surfPnl.d_model.d_surfaces;
        // When the counts already match, nothing is reloaded, so the face names are not refreshed
        // on that path.
        if (getNumPrims != surfs.length) {
            surfs = matchPrimCount(EltaBex.getApp().getMediator(), 
                    surfs, getNumPrims);
            d_surfPnl.d_model.load(surfs, d_geomEditor.getFaceNames());
        }
    }

    /**
     * Match the number of obstruction surfaces to the given prim count.
     * Missing surfaces are filled with the inert surface.
     */
    private static Surface[] matchPrimCount(PyroMod mod, Surface[] existing, 
            int primCount) {
        
        // The input array itself is returned when no resizing is needed.
        if (primCount == existing.length) return existing;
            
        // rebuild the surfaces and prim faces
        Surface[] newSurfs = new Surface[primCount];
        
        // copy original surfaces
        int i;
        // Copies the shared prefix. When shrinking, for example 6 surfaces to 4, the last 2 are
        // dropped and the fill loop below does nothing.
        for (i = 0; i < Math.min(primCount, existing.length); i++) 
            newSurfs[i] = existing[i];
                
        // fill with inert 
        Surface inert = mod.getSurfaceMgr().get(PredefSurf.INERT);
        // When growing, for example 2 surfaces to 5, indices 2 to 4 get the inert surface from the
        // model's surface manager.
        for (; i < primCount; i++)
            newSurfs[i] = inert;
        
        return newSurfs;
    }
    
    /**
     * Rebuilds a geometry node tree so that each fixed element source and each UV map source has
     * as many entries as the node's prim count, recursing into the children. A node is replaced
     * only where something changed, and an unchanged subtree comes back as the same instance. Each
     * level compares its results by identity to decide whether it needs a new node, so untouched
     * geometry is not copied.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static IGeomNode matchElementPrimCount(final IGeomNode existing) {
        
        /*
         * structure of nested arrays:
         * 
         * element set
         *   element[]
         *   element[][] for each UV map...
         * child[]
         *   element set...
         */

        int num7Prims = existing.getLocalGeom().getNumPrims(7);
        // elemSet is only read. Changes go into a copy, elemSet2, which is made on the first
        // change, so nothing is copied when every source already fits.
        IPropertySet elemSet = existing.getLocalElements();
        
        IPropertySet elemSet2 = null;
        
        // match each element based on the default value for that 
        // type of element.  
        for (Elements.ElemProp elemProp : (List<Elements.ElemProp>) (List) Elements.FIXED) {
        
            // The property's default value both seeds the builder and fills any missing entries
            // for that element type.
            IElemSource elemSet1 = (IElemSource) 
                    elemSet.get(elemProp);
            
            IElemSource val2 = matchElementPrimCount(
                    (IElemSource) elemProp.defVal,
                    elemSet1, num7Prims, (IElemSource) elemProp.defVal);
            
            // replace the set and move on
            if (val2 != elemSet1) {
                // Only the first changed element type makes the copy; later changes write into the
                // same copy.
                if (elemSet2 == null)
                    elemSet2 = Elements.copyOf(elemSet);
                elemSet2.setIfNotDefault(elemProp, val2);
            }
        }
        
        // check each of the UV mappings
        Map uvMap2 = null; 
        // The UV entry maps names to texture-coordinate sources. Each source is padded with the
        // default texture mapper, while the builder starts from NO_UV.
        for (Map.Entry<String, IElemSource> e : 
            (Set<Map.Entry<String, IElemSource>>) ((Map) elemSet.get(Elements.UV)).entrySet()) {
            
            IElemSource val1 = e.getValue();
            IElemSource val2 = FDSUtil.getDefaultTexMapper();
            
            // replace the set and move on
            IElemSource val3 = matchElementPrimCount(
                    Elements.NO_UV, val1, num7Prims, val2);
            
            if (val3 != val1) {
                // The whole map is copied on the first replacement, so UV sets that need no change
                // stay in the new map.
                if (uvMap2 == null)
                    uvMap2 = new ListMap((Map) elemSet.get(Elements.UV));
                uvMap2.put(e.getKey(), val3);
            }
        }
        
        // The replaced UV map goes into the same copied element set as the fixed elements; the
        // copy is made here if only UV sources changed.
        if (uvMap2 != null) {
            if (elemSet2 == null)
                elemSet2 = Elements.copyOf(elemSet);
            elemSet2.setIfNotDefault(Elements.UV, uvMap2);
        }
        
        // do the same for each of the transformation nodes' children
        List<IGeomNode> children2 = null;
        // ix follows the position in the child collection, so a replacement lands at the same
        // index in the copied list.
        int ix = 0;
        Collection<IGeomNode> existKids = (Collection<IGeomNode>) existing.getChildren();
        // Depth-first recursion; an identity comparison of each child's result tells whether that
        // child was rebuilt.
        for (IGeomNode e : existKids) {
            IGeomNode e2 = matchElementPrimCount(e);
            
            // replace the node and move on
            if (e2 != e) {
                if (children2 == null)
                    // make sure it's mutable; 
                    children2 = new ArrayList<IGeomNode>(existKids);
                children2.set(ix, e2);
            }
            ix++;
        }
        
        // no replacements if no elements or children were replaced; bail out
        if (children2 == null && elemSet2 == null) return existing;
        
        // seal the elements
        if (elemSet2 != null)
            elemSet = Elements.finalizeElements(elemSet2);
        
        // choose children collection; children that were not overwritten 
        // did not need replacements either.
        Collection<IGeomNode> children = children2 != null ? children2 
                : existKids;

        // replacement node
        return GeomNodeUtil.newNode(existing.getLocalTransform(), 
                existing.getLocalGeom(), elemSet, children);
    }

    /** Match prim count */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> IElemSource<T> matchElementPrimCount(
            IElemSource<T> elemProp, final IElemSource<T> elemSet1, 
            int num7Prims, IElemSource<T> dflt)
    {
        // shortcut if the source is unbounded or already matches the prim count
        if (elemSet1.isUnbounded() || elemSet1.getNumPrims() == num7Prims) 
            return elemSet1;
        
        // fill up / cut the element source to match the primcount
        ElementBuilder elemBldr = new ElementBuilder(elemProp);
        
        // check the existing elements.  
        Iterator elemIter = elemSet1.getPrimIterator();
        // Copies existing prims one at a time, up to num7Prims. For example, with 6 prims a source
        // of 8 is cut to 6, while a source of 4 copies 4 and the loop below adds 2 default
        // entries.
        int i;
        for (i = 0; i < num7Prims && elemIter.hasNext(); i++) 
            elemBldr.add((IElemSource) elemIter.next(), 1);
        
        // the lengths already match; keep the existing source
        if (i >= num7Prims && !elemIter.hasNext()) 
            return elemSet1;
        
        // fill it up with the default
        for (; i < num7Prims; i++) 
            elemBldr.add(dflt, 1);
                    
        // A new source is returned here. Callers tell it apart from an unchanged source only
        // because it is a different instance from elemSet1.
        return elemBldr.finish();
    }    
    
	/**
	 * Accepts every input without checks.
	 */
	public boolean validateData(Component component, boolean keepValue, 
			boolean textChanged)
    {
        return true;
	}

	/**
	 * Reads one density for the whole selection. A mixed or unsupported value puts the checkbox in
	 * state 2, null unticks it, and any other value ticks it and shows that value in the field.
	 */
	private void loadBulkDensity(Collection<? extends IObstruction> active) {
        Object v = Composite.getProperty(IObstruction.bulkDensityProp,
                active);
        if (v == Composite.NON_UNIFORM || v == Composite.NOT_SUPPORTED) {
            d_densityCB.setState(2);
        } else if (v == null) {
            d_densityCB.setSelected(false);
        } else {
            d_densityCB.setSelected(true);
            d_densityFld.setValue((UnitDouble) v);
        }
    }

	private void saveBulkDensity(Collection<? extends IObstruction> active) {
        // state 2 is the non-uniform state; leave the values untouched
        if (d_densityCB.getState() != 2) {
            // An unticked box writes null for the density of every selected obstruction; a ticked
            // box writes the field's value.
            UnitDouble v = d_densityCB.isSelected() ? 
            		(UnitDouble) d_densityFld.getValue() : null;
            Composite.setProperty(IObstruction.bulkDensityProp,v,active);
        }
    }
    
    public boolean isControllable(IObstruction obst) {
        return obst.isControllable();
    }

	/**
	 * Fills every control from the selection, in the same order that save writes them back. The
	 * surfaces panel also gets the geometry editor, so its face names and face order follow the
	 * editor when there is one.
	 */
	public void load(PyroMod mod, Collection<? extends IObstruction> active) {
        for (OptionProp OptionProp : d_optionProps) {
            OptionProp.load(active);
        }
        loadObstTextureOrigin(active, d_texOriginPanel);
        loadBulkDensity(active);
        d_surfPnl.load(mod, active, d_geomEditor);
        if (d_evacPanel != null)
            d_evacPanel.load(mod, active);
    }

	/**
	 * The surfaces step comes last. It resizes surface arrays and geometry elements, and it may
	 * replace UV mappings on faces whose surface changed.
	 */
	public void save(PyroMod mod, Collection<? extends IObstruction> active) {

    	// options, texture origin, bulk density, surfaces
    	for (OptionProp OptionProp : d_optionProps) 
            OptionProp.save(mod,active);
        saveObstTexOrigin(mod, active, d_texOriginPanel);
        saveBulkDensity(active);
        d_surfPnl.save(mod, active, d_geomEditor);
        if (d_evacPanel != null)
            d_evacPanel.save(mod, active);
    }

    private static void loadObstTextureOrigin(
            Collection<? extends IObstruction> active, 
            TexMapperPnl pnl)
    {
        // Thin wrapper; the texture panel reads the selection itself.
        pnl.load(active);
    }
    
    private static void saveObstTexOrigin(
            PyroMod mod, Collection<? extends IObstruction> active, 
            TexMapperPnl pnl)
    {
        pnl.save(mod, active);
    }
    
    /**
     * Starts from the model's surfaces as sorted by Util.sort and removes the open, mirror, HVAC
     * and periodic predefined surfaces. What remains is the list offered for obstruction faces in
     * both the combo box and the table.
     */
    private static Collection<Surface> getAllowableSurfs(PyroMod mod) {
        Collection<Surface> allowableSurfs = Util.sort(mod.getSurfaceMgr());
        allowableSurfs.remove(mod.getSurfaceMgr().get(PredefSurf.OPEN));
        allowableSurfs.remove(mod.getSurfaceMgr().get(PredefSurf.MIRROR));
        allowableSurfs.remove(mod.getSurfaceMgr().get(PredefSurf.HVAC));
        allowableSurfs.remove(mod.getSurfaceMgr().get(PredefSurf.PERIODIC));
        return allowableSurfs;
    }

    /**
     * The combo box is built around the model's surface manager with the inert surface as its
     * default. Its filter tests membership in the allowed list computed when the combo is created.
     */
    private static SurfaceComboBox createSurfCombo(PyroMod mod) {
        final Collection<Surface> allowableSurfs = getAllowableSurfs(mod);
        SurfaceComboBox cb = new SurfaceComboBox(mod.getSurfaceMgr(), 
        		mod.getSurfaceMgr().get(PredefSurf.INERT));
        cb.setFilter(new Predicate<Surface>() {
        	public boolean test (Surface surf) {
        		return allowableSurfs.contains(surf);
        	}
        });
        return cb;
    }
    
    /**
     * Returns names in the collection's iteration order; the table uses them as the choices for
     * its surface column.
     */
    private static String[] getNames(Collection<Surface> surfs) {
        String[] s = new String[surfs.size()];
        int ix = 0;
        for (Surface surf : surfs) {
            s[ix++] = surf.getName();
        }
        return s;
    }

    /**
     * Panel for choosing the surfaces of the obstruction faces.
     */
    private static class SurfPnl extends guiPanel {
        /**
         * The surface applied to every face when the Single option is chosen.
         */
        private final SurfaceComboBox d_allFaces;
        private final guiRadioButton d_allSame;
        private final guiRadioButton d_eachFace;
        /**
         * Holds the face names and per-face surfaces that the table shows; the outer editor's
         * syncFaceCount reads and reloads it.
         */
        private final TableModel d_model;
        private final guiTable d_table;
        /** Orig surfaces */
        private Surface[] d_origSurfs = new Surface[0];
        /** Orig surf names */
        private String[] d_origNames = new String[0];
        /** Read-only face count of the geometry */
        private final PropertyUtil.IProp<IPyroGeomSrc, Integer> numFacesProp = 
                new PropertyUtil.AProp<IPyroGeomSrc, Integer>(IPyroGeomSrc.class) {
            public Object get(IPyroGeomSrc src) {
                // Counts prims the same way save does when it resizes surfaces, so the number of
                // table rows matches the count that save checks.
                return src.getGeom().getNumPrims(1);
            }

            // Writes are ignored; load only reads this property.
            public void set(IPyroGeomSrc src, Integer val) {}
        };

        public SurfPnl(PyroMod mod) {
            super(new GridBagLayout());
            
            d_allSame = new guiRadioButton(Intl.intl("Single"));
            d_eachFace = new guiRadioButton(Intl.intl("Multiple"));
            d_allFaces = createSurfCombo(mod);
            
            d_model = new TableModel();
            d_table = new guiTable(d_model, 0);
            // Preferred viewport of 150 by 100 pixels, which keeps the table small inside the tab.
            d_table.setPreferredScrollableViewportSize(new Dimension(150,100));
            JScrollPane d_scrPane = new JScrollPane(d_table);
            
            {
                // The surface column offers the same filtered list as the combo box, but by name;
                // setValueAt turns a chosen name back into a Surface.
                Collection<Surface> allowableSurfs = getAllowableSurfs(mod);
                d_table.setColumnOptions(1,getNames(allowableSurfs));
            }
            
            // button group combo box ... layout components as necessary
            new guiButtonGroup(new AbstractButton[] { d_allSame, d_eachFace });
            // Each radio button is linked to the control it governs: Single to the combo box,
            // Multiple to the table's scroll pane.
            LinkStatus.link(d_allSame,new Component[]{d_allFaces});
            LinkStatus.link(d_eachFace,new Component[]{d_scrPane});            
            
            // Single and its combo box take grid row 1, Multiple and the table take row 2. Only
            // the scroll pane has non-zero weights, so it takes any extra space.
            GridBagUtil.add(this, 
                    d_allSame, 
                    0, 1, 1, 1, 
                    0, 0, 0, 0, 0, 
                    0.0, 0.0, 
                    17);
            GridBagUtil.add(this, 
                    d_allFaces, 
                    1, 1, 1, 1,
                    0, 6, 0, 0, 0, 
                    0.0, 0.0, 
                    17);
            GridBagUtil.add(this, 
                    d_eachFace, 
                    0, 2, 1, 1,
                    6, 0, 0, 0, 0, 
                    0.0, 0.0, 
                    18);
            GridBagUtil.add(this, 
                    d_scrPane, 
                    1, 2, 1, 1,
                    6, 6, 0, 0, 1, 
                    1.0, 1.0, 
                    17);
            GridBagUtil.addGlue(this);
        }
        
        /**
         * Forwards each kind of change, radio buttons, combo box and table edits, to one listener.
         * Table changes call it with a null event, so the listener cannot rely on its argument.
         */
        protected void addListener(final ItemListener listener) {
            d_allSame.addItemListener(listener);
            d_eachFace.addItemListener(listener);
            d_allFaces.addItemListener(listener);
            
            d_model.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    listener.itemStateChanged(null);
                }
            });
        }
        
        /** Are any of the surfaces burn-away? */
        protected boolean isBurnAway() {
            // In Single mode only the combo box's selection counts; burn-away surfaces still in
            // the table are ignored.
            if (d_allSame.isSelected()) return isBurnAway(d_allFaces);
            
            Surface[] surfs = d_model.d_surfaces;
            for (Surface surf : surfs) {
                if (isBurnAway(surf))
                    return true;
            }
            return false;
        }
        
        private boolean isBurnAway(SurfaceComboBox cb) {
            return isBurnAway((Surface)cb.getSelectedItem());
        }
        
        /**
         * Only a layered surface description carries the burn-away flag; null and any other
         * description count as not burn-away.
         */
        private boolean isBurnAway(Surface s) {
            if (s != null && s.getSurfDesc() instanceof LayeredSurfDesc)
                return ((LayeredSurfDesc)s.getSurfDesc()).d_burnAway;
            return false;
        }

        /** Reset the surfaces. */
        public void resetSurfs() {
            d_model.load(d_origSurfs, d_origNames);
        }
        
        /**
         * Asks the editor, for each obstruction, for the mapping from table row to that
         * obstruction's own face index. Obstructions without a mapping are left out, and SurfProp
         * then uses the row index directly. Identity keys keep obstructions that compare equal
         * apart.
         */
        private static Map<IObstruction,int[]> getFaceOrders(
                Collection<? extends IObstruction> obsts, IGeomEditor edit)
        {
            if (edit == null) return Collections.emptyMap();
            Map<IObstruction,int[]> m = new IdentityHashMap<IObstruction, int[]>();
            for (IObstruction o : obsts) {
                int[] ord = edit.getFaceOrder(o.getGeom());
                if (ord != null) m.put(o, ord);
            }
            return m;
        }
        
        public void load(PyroMod mod, Collection<? extends IObstruction> active, IGeomEditor edit) {
            // Clears the table first, so an empty selection or a missing common face count leaves
            // no rows from an earlier selection.
            d_model.load(new Surface[0], new String[0]);
            if (active.isEmpty()) return;

            String[] faceNames;
            // Face names come from the editor when it reports faces; otherwise the selected
            // obstructions have to share one face count.
            if (edit != null && edit.getNumFaces() > 0) {
                faceNames = edit.getFaceNames();
            } else {
                Object primCount = PropertyUtil.getProperty(numFacesProp,active);
                // Any result that is not an Integer is treated as no common face count, so neither
                // mode is selected and the table stays empty.
                if (!(primCount instanceof Integer)) {
                    d_allSame.setSelected(false);
                    d_eachFace.setSelected(false);
                    // A grouped button ignores setSelected(false), so the group's selection is
                    // cleared too.
                    ((DefaultButtonModel) d_allSame.getModel()).getGroup().clearSelection();
                    return;
                }   
                // For example, a shared count of 6 gives rows named Face 1 to Face 6 through the
                // localized format.
                faceNames = new String[((Integer)primCount).intValue()];
                for (int i = 0; i < faceNames.length; i++)
                    faceNames[i] = String.format(Intl.intl("Face %d"), i + 1);
            }
            
            // get the surfaces
            Map<IObstruction,int[]> faceOrder = getFaceOrders(active, edit);
            // One SurfProp serves every row by moving ix. A value that is not a Surface, such as a
            // marker for surfaces that differ across the selection, becomes null, so that row
            // shows empty.
            SurfProp prop = new SurfProp(faceOrder);
            Surface[] surfs = new Surface[faceNames.length];
            for (int i = 0; i < surfs.length; i++) {
                prop.ix = i;
                Object v = PropertyUtil.getProperty(prop,active);
                if (!(v instanceof Surface)) v = null;
                surfs[i] = (Surface) v;
            }           
            
            // keep the loaded surfaces so they can be restored by resetSurfs
            d_origSurfs = surfs;
            d_origNames = faceNames;
            d_model.load(surfs, faceNames);
            // When every row holds the same non-null surface, Single is selected with that
            // surface. Mixed or empty rows select Multiple and clear the combo box.
            if (GeomUtil.isUniform(surfs) && surfs[0] != null) {
                d_allSame.setSelected(true);
                d_allFaces.setSelectedItem(surfs[0]);
            } else {
                d_eachFace.setSelected(true);
                d_allFaces.setSelectedItem(null);
            }
        }
        
        /**
         * First brings each obstruction's surfaces and face elements in line with its own prim
         * count, then writes either the single surface or the table's per-face choices.
         */
        public void save(PyroMod mod, Collection<? extends IObstruction> active, IGeomEditor edit) {
            // match the surface count to the geom
            for (IObstruction o : active) {
                
                // check the surface count against the prim count.  
                // 
                // It's easier to just quickly set the surfaces to the right count 
                // than it is to make sense of what's going on in the code below.
                int primCount = o.getGeom().getNumPrims(1);
                Surface[] surfs = o.getSurfaces();
                // A one-entry array covers every face and is left as it is. Otherwise a mismatch
                // is fixed; for example, 4 surfaces on a 6-prim geometry gain 2 inert ones.
                if (surfs.length != 1 && primCount != surfs.length) {
                    surfs = matchPrimCount(mod, surfs, primCount);
                    o.setSurfaces(surfs);
                }

                // now fix any other face-based elements...
                IGeomNode g = matchElementPrimCount(o.getGeom());
                o.setGeom(g);
            }
            
            if (d_allSame.isSelected()) {
                Surface selected = (Surface)d_allFaces.getSelectedItem();
                // With no surface chosen in Single mode, only the resizing above is written.
                if (selected == null) return;
                
                // match the texture mapping projection types of the new surface
                final Set<String> texCoords = selected.getAttributes().getUVSets();
                
                // a single surface used for all faces
                final Surface[] newSurfs = new Surface[] { selected };
                
                // for each obstruction, figure out which faces are to be 
                // changed 
                for (IObstruction o : active) {
                    // surfs is either one surface shared by all faces or one surface per face, as
                    // the loop below tells apart.
                    Surface[] surfs = o.getSurfaces();                    
                    
                    // Faces that already use the selected surface are left out, so their texture
                    // mapping is kept.
                    final Set<Integer> changedFaces = new HashSet<Integer>();

                    for (int face = 0, numFaces = o.getNumFaces(); 
                            face < numFaces; face++) 
                    {
                        // if there is one surface, then use it.  otherwise 
                        // there is a surface per face.   
                        Surface surf = surfs.length == 1 ? surfs[0] 
                                : surfs[face];
                            
                        // add it to the set of faces for the change
                        if (surf != selected) 
                            changedFaces.add(face);
                    }
                    
                    // An obstruction that already uses the selected surface on every face is not
                    // touched.
                    if (changedFaces.size() > 0) {                        
                        // change the surfaces for the changed faces to 
                        // a single one
                        o.setSurfaces(newSurfs);

                        IGeomNode geom = o.getGeom();
                        // For each UV set of the new surface, changed faces get the default
                        // texture mapper and other faces keep their current source s.
                        for (String texCoord : texCoords) {
                            // for each texture mapping type, apply a 
                            // default mapping to the faces that changed
                            geom = geom.applyUVElements(texCoord, 
                                    (primIx, s) -> changedFaces.contains(primIx) ?
                                            FDSUtil.getDefaultTexMapper() : s);
                        }
                        o.setGeom(geom);
                    }
                }
                
            } else if (d_eachFace.isSelected()) {
                // An empty table, which load leaves when there is no common face count, writes
                // nothing.
                if (d_model.d_surfaces.length == 0) return;
                
                // whatever surfaces were set need to be set as the 
                // surfaces value; others won't be touched.  find out 
                // which faces need to change, though (it's probably 
                // anywhere between "all" to "none")
                Map<IObstruction,int[]> faceOrder = getFaceOrders(active, edit);
                // A fresh SurfProp collects the changes for each obstruction; its set only records
                // rows whose surface differs from the current one.
                SurfProp prop = new SurfProp(faceOrder);

                // matches the new surfaces
                for (int i = 0; i < d_model.d_surfaces.length; i++) {
                    Surface s = d_model.d_surfaces[i];
                    // Null rows, from mixed values at load, are skipped, so those faces keep their
                    // own surfaces.
                    if (s != null) {
                        prop.ix = i;
                        PropertyUtil.setProperty(prop,
                                s, active);
                    }
                }
                
                // save the modified properties
                for (IObstruction obst : active) {
                    // apply patches surfaces if needed
                    prop.apply(obst);
                }
            }
        }
        
        /**
         * Use a table for surfaces.
         */
        private static class TableModel extends AbstractTableModel {

            /**
             * Face names and surfaces are parallel arrays. getRowCount uses the length of the
             * surface array, so the name array has to be at least as long.
             */
            private String[] d_faceNames = new String[0];
            private Surface[] d_surfaces = new Surface[0];
            
            /**
             * Keeps the given arrays as they are, so setValueAt writes into the array the caller
             * passed.
             */
            public void load(Surface[] surfs, String[] faceNames) {
                d_faceNames = faceNames;
                d_surfaces = surfs;
                fireTableDataChanged();
            }

            public int getColumnCount() {
                return 2;
            }

            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) return String.class;
                else return String.class;
            }

            public String getColumnName(int column) {
                if (column == 0) {
                    return Intl.intl("Face");
                } else {
                    return Intl.intl("Surface");
                }
            }

            public int getRowCount() {
                return d_surfaces.length;
            }

            /**
             * Only the surface column is editable; face names cannot be changed.
             */
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex == 1;
            }
            
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                case 0: return d_faceNames[rowIndex];
                // Shows a null surface as an empty cell, which is how rows with mixed surfaces
                // appear.
                case 1: return d_surfaces[rowIndex] == null ? null : d_surfaces[rowIndex].getName();
                default: return null;
                }
            }
            
            /**
             * Edits to any column other than 1 are ignored.
             */
            public void setValueAt(Object aValue, int row, int column) {
                switch (column) {
                case 1:
                    if (aValue == null) d_surfaces[row] = null;
                    else {
                        // The chosen name is turned back into a Surface through the application's
                        // surface manager.
                        Surface s = EltaBex.getApp().getMediator().getSurfaceMgr().get((String)aValue);
                        d_surfaces[row] = s;
                    }
                    // The update event reaches the listener given to addListener, through the
                    // table model listener added there.
                    fireTableCellUpdated(row, column);
                    break;
                }
            }
        }
        
        /**
         * Property adapter that reads and writes one table row, ix, across the selection,
         * translating the row through each obstruction's face order. set only collects changes;
         * apply has to be called for each obstruction afterwards to write them.
         */
        private static class SurfProp extends PropertyUtil.AProp<IObstruction,Surface> {
            
            /** Maps from the face of an obst to the order in the table */
            private final Map<IObstruction, int[]> d_faceOrder;
            /** modified objects */
            private final Set<IObstruction> d_modObjs = new IdentityHashSet<IObstruction>();
            
            /** Index of the face to get/set */
            private int ix;
            /** new surface for the given obstruction */
            private Map<IObstruction,Map<Integer,Surface>> d_newSurfaces = new LinkedIdentityHashMap<IObstruction, Map<Integer,Surface>>();            
            
            public SurfProp(Map<IObstruction,int[]> faceOrder) {
                super(IObstruction.class);
                d_faceOrder = faceOrder;
                ix = 0;
            }

            /**
             * A single shared surface answers for every row. Otherwise the row goes through the
             * face order; for example, order {2,0,1} with ix 0 reads surfs[2].
             */
            public Object get(IObstruction obj) {
                Surface[] surfs = obj.getSurfaces();
                if (surfs.length == 1) return surfs[0];
                
                int[] faceOrder = d_faceOrder.get(obj);
                assert faceOrder == null || faceOrder.length == surfs.length;
                int desired = faceOrder == null ? ix : faceOrder[ix];
                return surfs[desired];
            }
            
            /**
             * Records a value only when it differs from the current surface of that face, keyed by
             * the real face index. A single shared surface is compared directly.
             */
            public void set(IObstruction obj, Surface val) {
                Surface[] surfs = obj.getSurfaces();
                int[] faceOrder = d_faceOrder.get(obj);

                // see if it's changed...
                assert faceOrder == null || faceOrder.length == surfs.length;
                int realIndex = faceOrder == null ? ix : faceOrder[ix];
                assert surfs.length == 1 || (realIndex >= 0 && realIndex < surfs.length);
                if ((surfs.length == 1 ? surfs[0] : surfs[realIndex]) != val) {
                    d_newSurfaces.computeIfAbsent(obj, (k) -> {
                        return new LinkedIdentityHashMap<Integer, Surface>();
                    }).put(realIndex, val);
                }
            }
            
            /**
             * If Obj has been set, then modify the surfaces (resets elements)
             */
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public boolean apply(IObstruction obj) {
                // check if any surfaces were set
                Map<Integer,Surface> changes = d_newSurfaces.get(obj);
                // An obstruction with no recorded changes still has its surfaces passed through
                // GeomUtil.optimize.
                if (changes == null) {
                    obj.setSurfaces(GeomUtil.optimize(obj.getSurfaces()));
                    return false;
                }
                
                // make sure the existing surfaces match the prim count; 
                // thisSurfs has one surface per prim.
                Surface[] thisSurfs = GeomUtil.matchPrimCount(
                        obj.getGeom(), 1, obj.getSurfaces(), 
                        Surface.class, true);                    
         
                // apply the changes to the surfaces
                for (Map.Entry<Integer, Surface> e : changes.entrySet()) 
                    thisSurfs[e.getKey()] = e.getValue();
                
                // simplify the surfaces
                obj.setSurfaces(GeomUtil.optimize(thisSurfs));
                
                // now figure out what's changed.
                Map<String,Set<Integer>> changedTexMaps 
                    = new LinkedIdentityHashMap<String, Set<Integer>>();
                // x1 and x2 create map entries on demand: changedTexMaps collects, for each UV set
                // name, the faces whose new surface uses that set, and f2s looks up each surface's
                // UV sets only once.
                Function<String,Set<Integer>> x1 
                    = (k) -> { return new HashSet<Integer>(); };
                Map<Surface, Set<String>> f2s = 
                    new IdentityHashMap<Surface, Set<String>>();
                Function<Surface,Set<String>> x2 = 
                    (k) -> { return k.getAttributes().getUVSets(); };
                for (Map.Entry<Integer, Surface> e : changes.entrySet()) {

                    // texture mapping types for the surface
                    final Set<String> texMaps = f2s.computeIfAbsent(e.getValue(), x2);
                    
                    for (String texMap : texMaps) 
                        changedTexMaps.computeIfAbsent(texMap, x1).add(e.getKey());
                }
                
                // Changed faces get the default texture mapper for each affected UV set, and all
                // other faces keep theirs. For example, setting face 3 to a surface with one UV
                // set resets only that set's entry for prim 3.
                IGeomNode geom = obj.getGeom();
                final IElemSource defUV = FDSUtil.getDefaultTexMapper();
                for (final Map.Entry<String, Set<Integer>> e : changedTexMaps.entrySet()) {
                    final String texMap = e.getKey();
                    final Set<Integer> changedFaces = e.getValue();
                    geom = geom.applyUVElements(texMap, 
                            (primIx, s) -> changedFaces.contains(primIx) ? defUV : s );
                }
                
                obj.setGeom(geom);
                
                // true reports that surfaces were changed; save does not use the result.
                return true;
            }
        }
    }
    
    /** A checkbox bound to an obstruction option flag */
    private static class OptionProp {
        /**
         * Flag passed to IObstruction.OptionProp to select which obstruction option this checkbox
         * reads and writes.
         */
        public final int optFlag;
        public final guiMultiStateCheckBox cb;
        
        public OptionProp(String label, int flag) {
            cb = new guiMultiStateCheckBox(label);
            optFlag = flag;
        }
        
        public OptionProp(String cbOptionLabel, int flag, ItemListener stateListener) {
            this(cbOptionLabel, flag);
            cb.addItemListener(stateListener);
        }
        
        /**
         * Saving and loading both go through ModelDialogsUtil, with a new IObstruction.OptionProp
         * for this flag each time.
         */
        public void save(PyroMod mod, Collection<? extends IObstruction> active) {
            ModelDialogsUtil.saveBoolean(mod,active,cb, new IObstruction.OptionProp(optFlag));
        }

        public void load(Collection<? extends IObstruction> active) {
            ModelDialogsUtil.loadBoolean(active, cb, new IObstruction.OptionProp(optFlag));
        }
    }
}
