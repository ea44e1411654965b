package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import eltabex.Intl;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.BitOptions;

/**
 * Editor of table-based custom FDS properties.
 */
public class CustomFDSPanel extends guiPanel implements Modifiable {
    /** Force write panel to be visible */
    public static final int FORCE_WRITE = 0x1;
    /** Display a title */
    public static final int DISPLAY_TITLE = 0x2;
    /** Make an insetted border around the panel */
    public static final int INSET_BORDER = 0x4;

    /** Constant representing multiple values selected */
    private final String MULTIPLE = Intl.intl("<multiple>");
    /** Configuration options */
    private final BitOptions d_options;

    /**
     * Table of FDS custom properties. If 3 columns, first column contains the record type after
     * initialization.
     */
    private guiTable d_table;
    private guiCheckBox d_forceWrite;
    /** Record type used when the table has no record column, or null if none */
    private String d_implicitRecordType;
    private Map<Integer, AAdvancedObjPanel> d_advancedProps;
    /** Record types that are currently loaded */
    private Set<String> d_loadedTypes = Collections.emptySet();

    /**
     * Creates new CustomFDSPanel
     * @param opts Configuration options
     */
    public CustomFDSPanel(int opts) {
        d_advancedProps = new LinkedHashMap<>();
        d_options = new BitOptions(opts);
        initGui(Collections.EMPTY_SET, d_options);
    }

    /**
     * Completely clears panel
     */
    public void clear() {
        if (d_table != null) ((guiDefaultTableModel)d_table.getModel()).setRowCount(0);
        setModified(false);
    }

    /**
     * Populates GUI components for given record types
     * @param types Record types
     * @param opts Configuration options
     */
    protected void initGui(Set<String> types, BitOptions opts) {
        removeAll();

        // With more than one type, a Record column is added and limited to those types. Otherwise
        // the single type, or null if there is none, is kept implicitly.
        if (types.size() > 1) {
            d_table = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Record"), Intl.intl("Name"), Intl.intl("Value")},
                                                    new Class[]{String.class, String.class, String.class});
            d_table.setColumnOptions(0, types);
            d_implicitRecordType = null;
        } else {
            d_implicitRecordType = !types.isEmpty() ? types.iterator().next() : null;
            d_table = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Name"), Intl.intl("Value")},
                                                    new Class[]{String.class, String.class});
        }
        
        guiTableEditor te = new guiTableEditor(d_table, 22);

        d_table.getParent().setPreferredSize(new Dimension(150, 1));
        d_table.setPreferredScrollableViewportSize(new Dimension(150, te.getPreferredSize().height));

        GridBagHelper rg = new GridBagHelper(this, opts.get(INSET_BORDER));
        if (opts.get(DISPLAY_TITLE)) {
            StringBuilder s = new StringBuilder();
            // Types are joined with commas in set iteration order, for example "PART,SPEC".
            for (String type : types) {
                if (!s.toString().isEmpty()) s.append(",");
                s.append(type);
            }
            String title = String.format(Intl.intl("Additional Fields (%s)"), s.toString());
            rg.addFilledRow(new TitleSeparator(title));
            rg.indent();
        }

        // The advanced panels are recreated on every rebuild, so values loaded earlier are lost
        // until loadAdvancedObjPanels runs again.
        d_advancedProps.clear();
        populateAdvancedObjPanels(opts);

        if (opts.get(FORCE_WRITE)) {
            // The force-write panel is keyed by the FORCE_WRITE bit itself, so option bits double
            // as the map keys.
            rg.addRow(d_advancedProps.get(FORCE_WRITE));
        }

        rg.addRow(new Object[]{te, new double[]{1,1}, new int[]{0,0}});
        rg.finalizeRows();
    }

    /**
     * Returns the record types that are currently loaded.
     *
     * @return Record types
     */
    public Set<String> getLoadedTypes() {
        return d_loadedTypes;
    }

    /**
     * Loads properties from containers
     * @param props Containers to load properties from
     */
    public void load(ICustomFDSPropsContainer... props) {
        load(Arrays.asList(props));
    }

    /**
     * Loads properties from containers
     * @param props Containers to load properties from
     */
    public void load(Collection<? extends ICustomFDSPropsContainer> props) {
        load(props, new AdvPropWrapper[0]);
    }

    /**
     * Loads properties from containers
     * @param iprops Containers to load properties from, may be empty
     * @param wrappers Advanced property objects to load
     */
    public void load(Collection<? extends ICustomFDSPropsContainer> iprops,
                     AdvPropWrapper... wrappers) {
        Map<String,Map<String,String>> props = mergeProps(iprops);
        d_loadedTypes = new HashSet<>(props.keySet());

        // Setup GUI for new properties
        BitOptions opts = new BitOptions(d_options.getRaw() | getAdvOptions(wrappers));
        // The GUI is rebuilt before rows are loaded because the column count, two or three,
        // depends on how many types are loaded.
        initGui(d_loadedTypes, opts);

        props.entrySet().stream().forEachOrdered(entry -> load(entry.getKey(), entry.getValue()));
        loadAdvancedObjPanels(wrappers);
    }

    /**
     * Changes displayed types - will preserve existing fields of the types that remain.
     *
     * @param itypes New types to display
     * @return true if any properties were present before the change
     */
    public boolean setTypes(Collection<String> itypes) {
        Set<String> types = new HashSet<>(itypes);
        // Returns early when the type set is unchanged, which keeps the table and its modified
        // state as they are.
        if (types.equals(d_loadedTypes)) return false;
        Map<String,Map<String,String>> props = save();
        boolean hasProps = props.values().stream().anyMatch(p -> !p.isEmpty());
        // Fields of types being removed are discarded here; hasProps was computed before this, so
        // it still counts them.
        props.keySet().retainAll(types);

        // initGui and load both reset the modified flag, so an earlier edit state is captured
        // first and restored afterwards.
        boolean hasChanged = isModified();
        Map<Integer, Object> advValues = new LinkedHashMap<>();
        int advOpts = 0;
        for (Entry<Integer, AAdvancedObjPanel> adv : d_advancedProps.entrySet()) {
            advValues.put(adv.getKey(), adv.getValue().getValue());
            advOpts |= adv.getKey();
        }
        initGui(types, new BitOptions(d_options.getRaw() | advOpts));
        for (Entry<Integer, Object> adv : advValues.entrySet()) {
            AAdvancedObjPanel panel = d_advancedProps.get(adv.getKey());
            if (panel != null) panel.load(adv.getValue());
        }
        for (Entry<String,Map<String, String>> entry : props.entrySet()) {
            load(entry.getKey(), entry.getValue());
        }

        d_loadedTypes = types;
        if (hasChanged) setModified(true);
        return hasProps;
    }

    /**
     * Merges custom FDS properties into shared values
     * @param props Properties to merge
     * @return Common properties
     */
    private Map<String, Map<String, String>> mergeProps(Collection<? extends ICustomFDSPropsContainer> props) {
        // First pass collects the union of field names per type, each seeded with "". Second pass
        // resolves each to a shared value or MULTIPLE. For example, containers with T=180 and
        // T=180 give "180", while T=180 and T=20, or T=180 and no T, give MULTIPLE.
        Map<String, Map<String, String>> common = new LinkedHashMap<>();
        Function<String, Map<String,String>> map = v -> new LinkedHashMap<>(1);
        for (ICustomFDSPropsContainer obj : props) {
            for (String type : obj.getCustomFDSTypes()) {
                Map<String,String> map2 = common.computeIfAbsent(type, map);
                for (Entry<String, String> prop : obj.getCustomFDSProps(type).getProps().entrySet()) {
                    map2.put(prop.getKey(), "");
                }
            }
        }
        Set<String> filteredTypes = new HashSet<>(common.keySet());

        for (ICustomFDSPropsContainer obj : props) {
            Collection<String> objTypes = obj.getCustomFDSTypes();
            for (Iterator<String> it = filteredTypes.iterator(); it.hasNext();) {
                String type = it.next();
                if (!objTypes.contains(type)) continue;

                int numMultiple = 0;
                Map<String,String> common2 = common.get(type);
                Map<String,String> props2 = obj.getCustomFDSProps(type).getProps();

                for(Entry<String, String> common2Entry : common2.entrySet()) {
                    String common2Value = common2Entry.getValue();
                    // MULTIPLE is compared by identity, so only the marker instance itself counts;
                    // a user-typed "<multiple>" string is treated as a real value.
                    if (common2Value == MULTIPLE) {
                        numMultiple++;
                        continue;
                    }
                    String props2Value = props2.get(common2Entry.getKey());
                    if (props2Value == null) {
                    } else if (common2Value == "") {
                        common2Entry.setValue(props2Value);
                        continue;
                    } else if (props2Value.equals(common2Value)) continue;

                    common2Entry.setValue(MULTIPLE);
                    numMultiple++;
                }

                // Once every field of a type is MULTIPLE, no later container can change it, so the
                // type is dropped from further checks.
                if (numMultiple == common2.size()) it.remove();
            }

            // Ends the scan early when every type has been fully resolved to MULTIPLE.
            if (filteredTypes.isEmpty()) break;
        }

        return common;
    }

    /**
     * Load the provided props into the table
     * @param type Implicit record type, or null if not applicable
     * @param props Props to load
     */
    protected void load(String type, Map<String,String> props) {
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        
        // Appends after existing rows, so several types can be loaded one after another into the
        // same table.
        int row = model.getRowCount();
        for (Entry<String, String> entry : props.entrySet()) {
            int col = 0;
            // In three-column mode the record type is written first. Otherwise the first column is
            // the name.
            if (d_table.getColumnCount() == 3) {
                model.setValueAt(type, row, col++);
            }
            
            model.setValueAt(entry.getKey(), row, col++);
            model.setValueAt(entry.getValue(), row, col++);
            row++;
        }

        setModified(false);
    }

    /**
     * Retrieves custom FDS properties and sets multi-record values in each object - will overwrite
     * existing values in the provided;
     *
     * For example, if properties contains &T to 180 for PART and SPEC but SPEC also contains an
     * old value for CONSUMING T to 20 for CONSUMING that isn't displayed because only PART
     * had it added, then after saving the PART property will still be edited to 180 while the
     * SPEC object will be unchanged.
     *
     * Conversely, if the props contains one SPEC with &T set to 180 and another with &T with no
     * value, the setting will be set as "<multiple>" in the editor but when saved, the "<multiple>"
     * property will be ignored so that the existing property values will be kept, despite the
     * conflict.
     *
     * @param props Properties to save
     */
    public void save(ICustomFDSPropsContainer... props) {
        save(Arrays.asList(props));
    }

    /**
     * Retrieves custom FDS properties and sets multi-record values in each object - will overwrite
     * existing values in the provided;
     *
     * For example, if properties contains &T to 180 for PART and SPEC but SPEC also contains an
     * old value for CONSUMING T to 20 for CONSUMING that isn't displayed because only PART
     * had it added, then after saving the PART property will still be edited to 180 while the
     * SPEC object will be unchanged.
     *
     * Conversely, if the props contains one SPEC with &T set to 180 and another with &T with no
     * value, the setting will be set as "<multiple>" in the editor but when saved, the "<multiple>"
     * property will be ignored so that the existing property values will be kept, despite the
     * conflict.
     *
     * @param props Properties to save
     */
    public void save(Collection<? extends ICustomFDSPropsContainer> props) {
        // Nothing is written unless the panel was edited, so loading and saving without changes
        // leaves the containers as they were.
        if (!isModified()) return;

        Map<String,Map<String,String>> modifiedProps = save();
        Set<String> multipleTypes = new HashSet<>();
        modifiedProps.forEach((type,vals) -> {
            // A type is added only when none of its values is MULTIPLE, so the table can replace
            // that type's fields outright.
            if (!vals.values().stream().allMatch(v -> v != MULTIPLE)) return;
            multipleTypes.add(type);
        });

        for (ICustomFDSPropsContainer sobj : props) {
            for (String type : sobj.getCustomFDSTypes()) {
                Map<String, String> params = modifiedProps.get(type);
                Map<String, String> finalParams = null;
                if (multipleTypes.contains(type)) {
                    finalParams = params; // Just use new values because no "<multiple>"s
                } else if (params == null) {
                    // A type the container has but the table no longer shows is saved as an empty
                    // map, which clears that type's fields.
                    finalParams = Collections.EMPTY_MAP;
                } else {
                    // Starts from the container's existing fields so MULTIPLE entries keep each
                    // container's own value. The retainAll then drops fields removed from the
                    // table.
                    finalParams = new LinkedHashMap<>(sobj.getCustomFDSProps(type).getProps());
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (entry.getValue() == MULTIPLE) continue;
                        finalParams.put(entry.getKey(), entry.getValue());
                    }
                    finalParams.keySet().retainAll(params.keySet());
                }

                sobj.setCustomFDSProps(type, CustomFDSProps.get(finalParams));
            }
        }

        saveAdvanced(props);
    }

    protected void saveAdvanced(Collection<? extends ICustomFDSPropsContainer> props) {
        // Written only when the force-write panel exists; objects that are not
        // AWriteablePyroObject are skipped.
        if (d_advancedProps.containsKey(FORCE_WRITE)) {
            for (ICustomFDSPropsContainer sobj : props) {
                if (!(sobj instanceof AWriteablePyroObject)) continue;
                ((AWriteablePyroObject)sobj).setForceWrite((Boolean)getAdvancedObjValue(FORCE_WRITE));
            }
        }
    }

    /**
     * Retrieves type & custom FDS properties from the table
     * @return Properties by type, first key is the record type and second is custom field
     */
    protected Map<String, Map<String, String>> save() {
        Map<String, Map<String, String>> ret = new LinkedHashMap<>();
        Function<String, Map<String,String>> map = type -> new LinkedHashMap<>();

        int rows = d_table.getRowCount();
        for (int row = 0; row < rows; row++) {
            int col = 0;
            String type = d_implicitRecordType;
            if (d_table.getColumnCount() == 3) {
                type = (String)d_table.getValueAt(row, col++);
            }
            // With no record column and no implicit type, rows cannot be attributed and are
            // ignored.
            if (type != null) {
                Map<String,String> map2 = ret.computeIfAbsent(type, map);
                String key = (String)d_table.getValueAt(row, col++);
                // Rows with a blank name are skipped, but the type has already been registered, so
                // a type with only blank rows still saves as an empty map.
                if (key == null || key.trim().isEmpty()) continue;
                String value = (String)d_table.getValueAt(row, col++);
                // A blank value is read back as MULTIPLE, so saving keeps each container's
                // existing value rather than writing an empty one.
                if (value == null || value.trim().isEmpty()) value = MULTIPLE;
                map2.put(key, value);
            }
        }

        return ret;
    }
    
    /**
     * Returns current value for the given advanced object
     * @param type Advanced object type
     * @return Value; if inapplicable/not set, returns null
     */
    public Object getAdvancedObjValue(int type) {
        if (d_advancedProps.get(type) != null) {
            return d_advancedProps.get(type).getValue();
        } else {
            return null;
        }
    }

    /**
     * Populates advanced obj panels that are active based on the given props
     * @param opts Configuration options
     */
    private void populateAdvancedObjPanels(BitOptions opts) {
        if (opts.get(FORCE_WRITE)) {
            AdvancedCheckBoxPanel advCB = new AdvancedCheckBoxPanel(Intl.intl("Always Write FDS Record"));
            d_advancedProps.put(FORCE_WRITE, advCB);
        }
    }

    /**
     * Loads values into advanced objects
     * @param wrappers List of objects to load, should only contain one instance per type
     */
    @SuppressWarnings("unchecked")
    private void loadAdvancedObjPanels(AdvPropWrapper... wrappers) {
        for (AdvPropWrapper wrapper : wrappers) {
            // The panel exists only if its option bit was set when the GUI was built; load(...)
            // ensures this by merging getAdvOptions.
            AAdvancedObjPanel panel = d_advancedProps.get(wrapper.getOption());
            panel.load(wrapper.getObj());
        }
    }

    /**
     * Returns bitset composed of given advanced option types
     * @param wrappers List of objects to load, should only contain one instance per type
     * @return Bitset
     */
    private int getAdvOptions(AdvPropWrapper... wrappers) {
        int ret = 0;
        for (AdvPropWrapper wrapper : wrappers) {
            ret |= wrapper.getOption();
        }
        return ret;
    }

    /**
     * Wrapper pairing an advanced object with its option type
     * 
     * @param <T> Advanced object type
     */
    public static class AdvPropWrapper<T> {
        private int option;
        private T obj;

        /**
         * Creates a new advanced prop wrapper
         * @param obj Advanced object, type should correspond to option type
         * @param opt Advanced option type
         */
        public AdvPropWrapper(T obj, int opt) {
            this.obj = obj;
            option = opt;
        }

        /**
         * Returns the advanced option type
         * @return Advanced option type
         */
        public int getOption() {
            return option;
        }

        /**
         * Returns the wrapped advanced object
         * @return Advanced object
         */
        public T getObj() {
            return obj;
        }
    }
    
    
    /**
     * Abstract class for an advanced options panel
     * 
     * @param <T> Type of value associated with this panel
     */
    private abstract class AAdvancedObjPanel<T> extends guiPanel {
        /**
         * Loads this panel with the given value
         * @param val Value
         */
        public abstract void load(T val);
        /**
         * Gets this panels current value
         * @return The value
         */
        public abstract T getValue();
    }
    
    /**
     * Single checkbox panel that extends the abstract advanced object panel;
     * this particular panel displays a checkbox of a custom label and always
     * expects to load/retrieve a Boolean value
     */
    private class AdvancedCheckBoxPanel extends AAdvancedObjPanel<Boolean> {
        private guiCheckBox d_optCB;
        
        /**
         * Creates a new advanced checkbox panel
         * @param label Label for the checkbox
         */
        public AdvancedCheckBoxPanel(String label) {
            setLayout(new GridBagLayout());
            
            GridBagHelper rg = new GridBagHelper(this);
            
            d_optCB = new guiCheckBox(label);
            rg.addRow(d_optCB);
            rg.finalizeRows();
        }
        
        @Override
        public void load(Boolean val) {
            d_optCB.setSelected(val);
            // Loading a value counts as a baseline, not an edit.
            setModified(false);
        }

        @Override
        public Boolean getValue() {
            return d_optCB.isSelected();
        }
    }
}
