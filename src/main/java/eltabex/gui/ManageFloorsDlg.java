package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

public class ManageFloorsDlg extends guiDialog {
    private guiTable d_table;
    private PyroMod d_mediator;
    private UnitSystem d_unitSystem;
    private FloorBGImageEditor.EditBGImageAction d_editImageAction;
    private BGImageTableCell d_bgImageCell;

    /**
     * The enumerators in this class describe the columns in the ManageFloorsDlg's
     * table. An enumerator is used to index into the table model. For example,
     * <code>d_tableModel.getValueAt(row, Column.NAME.ordinal())</code> gets the name
     * of the floor at a row.
     */
    private enum Column {
        NAME(
                Intl.intl("Name"),
                String.class,
                false
        ),
        ELEVATION(
                Intl.intl("Elevation"),
                UnitDouble.class,
                false
        ),
        SLAB(
                Intl.intl("Slab Thickness"),
                UnitDouble.class,
                false
        ),
        WALL(
                Intl.intl("Wall Height"),
                UnitDouble.class,
                false
        ),
        CLIPCOLOR(
                Intl.intl("Clip Color"),
                Color.class,
                false
        ),
        BG(
                Intl.intl("Background Image"),
                ModelImage.class,
                true
        );

        /**
         * Header text for this column.
         */
        public final String desc;
        /**
         * Class of objects this column should contain.
         */
        public final Class type;
        /**
         * Whether this column may be null.
         */
        public final boolean nullAllowed;

        Column(String desc, Class type, boolean nullAllowed) {
            this.desc = desc;
            this.type = type;
            this.nullAllowed = nullAllowed;
        }
    }

    public ManageFloorsDlg(JFrame parent, PyroMod mediator, FloorBGImageEditor.EditBGImageAction editImageAction) {
        super(parent, Intl.intl("Manage Floors"), 9);

        // floors are read from the mediator and stored back in it when OK is clicked
        d_mediator = mediator;

        d_editImageAction = editImageAction;
        // Each acquire here must be paired with the release in dispose; this constructor takes
        // exactly one hold.
        d_editImageAction.acquire(); // released when this dialog is disposed

        // Action buttons along the top
        final JButton addButton = new JButton(new AddFloorAction());

        // Floor Table
        String[] headers = new String[Column.values().length];
        Class[] classes = new Class[Column.values().length];
        for (int i = 0; i < Column.values().length; ++i) {
            Column column = Column.values()[i];
            headers[i] = column.desc;
            classes[i] = column.type;
        }
        d_table = guiTableUtil.fixedColumnTable(
                headers,
                classes,
                0,
                Integer.MAX_VALUE,
                31
        );
        // The table is initially sorted on column 0, which is the NAME column.
        d_table.setSortOrder(0);

        // custom editors and renderers
        d_bgImageCell = new BGImageTableCell();
        d_table.setDefaultRenderer(ModelImage.class, d_bgImageCell);
        d_table.setDefaultEditor(ModelImage.class, d_bgImageCell);
        // Length cells are edited in the application's current length unit.
        d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getLengthUnit()));
        d_table.autoSizeColumns(200);

        guiTableEditor tableEditor = new guiTableEditor(d_table, 18);

        // layout GUI
        GridBagHelper gbc = new GridBagHelper(getDialogPane());
        gbc.addRow(new Object[]{addButton, 0});
        gbc.addRow(new Object[]{tableEditor, new double[]{1, 1}, new int[]{0, 0}});
        gbc.finalizeRows();

        // show the actual data
        loadValues();

        setDisposeAfterModal(false); // keep in memory after user closes it
        setResizable(true);
        setMinimumSizeEnabled(true);
    }

    /**
     * See super for documentation. Also checks the table rows: required cells must be filled,
     * names must be unique and slab thickness and wall height must not be negative.
     */
    @Override
    public boolean validateData(boolean displayErrors, boolean validateStyle) {
        if (!super.validateData(displayErrors, validateStyle)) {
            return false;
        }
        TableModel tableModel = d_table.getModel();

        // every column that doesn't allow null must have a value
        for (int row = 0; row < tableModel.getRowCount(); ++row) {
            for (Column column : Column.values()) {
                if (column.nullAllowed) {
                    continue;
                }
                if (tableModel.getValueAt(row, column.ordinal()) == null) {
                    if (displayErrors) {
                        // Model row indices can differ from view indices once the table is sorted,
                        // so the message uses the view position the user sees. For example, model
                        // row 0 shown in the third view row is reported as row 3.
                        int realRow = d_table.convertRowIndexToView(row) + 1; // 1-based numbering
                        JOptionPane.showMessageDialog(
                                this,
                                String.format(Intl.intl("Error on row %d: %s must not be empty."), realRow, column.desc),
                                Intl.intl("Error"),
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                    return false;
                }
            }
        }

        for (int row = 0; row < tableModel.getRowCount(); ++row) {
            // No null check is needed here because the first loop has already rejected any row
            // whose NAME is null.
            String name = (String) tableModel.getValueAt(row, Column.NAME.ordinal());
            for (int row2 = row + 1; row2 < tableModel.getRowCount(); ++row2) {
                // Compares each name only with later rows, so every pair is checked once; the
                // first duplicate pair found is reported and the check stops there.
                if (name.equals((String) tableModel.getValueAt(row2, Column.NAME.ordinal()))) {
                    if (displayErrors) {
                        int realRow1 = d_table.convertRowIndexToView(row) + 1; // 1-based numbering
                        int realRow2 = d_table.convertRowIndexToView(row2) + 1; // 1-based numbering
                        JOptionPane.showMessageDialog(
                                this,
                                String.format(Intl.intl("Error on rows %d and %d: each floor must have a unique name."), realRow1, realRow2),
                                Intl.intl("Error"),
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                    return false;
                }
            }
        }

        for (int row = 0; row < tableModel.getRowCount(); ++row) {
            UnitDouble slabThickness = (UnitDouble) tableModel.getValueAt(row, Column.SLAB.ordinal());
            UnitDouble wallHeight = (UnitDouble) tableModel.getValueAt(row, Column.WALL.ordinal());
            if (slabThickness.getValueNoUnit() < 0 || wallHeight.getValueNoUnit() < 0) {
                if (displayErrors) {
                    int realRow1 = d_table.convertRowIndexToView(row) + 1; // 1-based numbering
                    JOptionPane.showMessageDialog(
                            this,
                            String.format(Intl.intl("Error on row %d: Slab Thickness and Wall Height must be >= 0."), realRow1),
                            Intl.intl("Error"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Release hold on the EditBGImageAction, held due to the BGImageTableCell.
     */
    @Override
    public void dispose() {
        d_editImageAction.release();
        super.dispose();
    }


    /**
     * Runs this dialog in modal mode, and then disposes the dialog if the OK option wasn't clicked.
     *
     * @return OK or CANCEL.
     */
    @Override
    public int doModal() {
        int button = super.doModal();
        // Button value 1 is treated as OK; any other result disposes the dialog, which also
        // releases the image action. After OK the dialog stays alive so saveValues can read the
        // table.
        if (button != 1) {
            dispose();
        }
        return button;
    }

    //
    // Conversion code from PyroMod to ManageFloorsDlg or back
    //

    /**
     * Loads the mediator's floors into the table.
     */
    private void loadValues() {
        // Rows are filled in the order returned by flatten, starting at row 0.
        int row = 0;
        for (Floor floor : d_mediator.getFloorManager().flatten()) {
            load(floor, row);
            ++row;
        }
    }

    /**
     * Sets the values of a row to a Floor instance.
     *
     * @param floor to copy from.
     * @param row   to set.
     */
    private void load(Floor floor, int row) {
        guiDefaultTableModel tableModel = (guiDefaultTableModel) d_table.getModel();
        tableModel.setValueAt(floor.getName(), row, Column.NAME.ordinal());
        tableModel.setValueAt(floor.getElevation(), row, Column.ELEVATION.ordinal());
        tableModel.setValueAt(floor.getWallHeight(), row, Column.WALL.ordinal());
        tableModel.setValueAt(floor.getSlabThickness(), row, Column.SLAB.ordinal());
        tableModel.setValueAt(floor.getBgImage(), row, Column.BG.ordinal());
        tableModel.setValueAt(floor.getClipColor(), row, Column.CLIPCOLOR.ordinal());
    }

    /**
     * Gets the values from this object into PyroMod. Will only modify items that have actually changed.
     * The instance of PyroMod (d_mediator) is where the actual data is stored.
     */
    public void saveValues() {
        // Every path through this method reaches resumeUpdates; an exception thrown between here
        // and there would leave updates paused.
        d_mediator.pauseUpdates(); // pause updates while floors change

        // get new floors
        List<Floor> newFloors = saveFloors();

        // match each new floor by name against the current floors; unmatched new floors are added
        FloorManager floorManager = d_mediator.getFloorManager();
        List<Floor> toRemove = new ArrayList<>(), toAdd = new ArrayList<>();
        Map<String, Floor> matched = new HashMap<>();
        for (Floor newFloor : newFloors) {
            Floor oldFloor = floorManager.get(newFloor.getName());
            if (oldFloor != null) {
                // Floors are matched by name, so renaming a floor in the table makes the old floor
                // unmatched (removed) and the renamed one unmatched (added) rather than modified.
                if (!newFloor.equals(oldFloor)) { // modify in place
                    // Setting the name again is harmless since it equals the matched name; the
                    // other fields are copied onto the existing instance so references to it stay
                    // valid.
                    oldFloor.setName(newFloor.getName());
                    oldFloor.setBgImage(newFloor.getBgImage());
                    oldFloor.setElevation(newFloor.getElevation());
                    oldFloor.setSlabThickness(newFloor.getSlabThickness());
                    oldFloor.setWallHeight(newFloor.getWallHeight());
                    oldFloor.setClipColor(newFloor.getClipColor());
                }
                // Every matched old floor is recorded, changed or not, so that the removal pass
                // below keeps it.
                matched.put(newFloor.getName(), oldFloor);
            } else { // add new floor
                toAdd.add(newFloor);
            }
        }

        // current floors without a match in the table are removed
        for (Floor oldFloor : floorManager.flatten()) {
            // Relies on validateData having made table names unique; with duplicates, two table
            // rows would map onto the same existing floor.
            if (matched.get(oldFloor.getName()) == null) { // unmatched
                toRemove.add(oldFloor);
            }
        }

        // Additions are applied before removals, and both happen inside the pause so listeners see
        // one combined update.
        floorManager.addAll(toAdd);
        floorManager.removeAll(toRemove);

        d_mediator.resumeUpdates();
    }


    //
    // Data Conversion Methods
    //

    /**
     * Reads the new names, etc. in the dialog and creates a new list of floors.
     * Will not modify the current set of floors in PyroMod.
     */
    protected List<Floor> saveFloors() {
        List<Floor> newFloors = new ArrayList<>();

        guiDefaultTableModel tableModel = (guiDefaultTableModel) d_table.getModel();
        int numRows = tableModel.getRowCount();
        for (int row = 0; row < numRows; ++row) {
            String name = (String) tableModel.getValueAt(row, Column.NAME.ordinal());
            UnitDouble elevation = (UnitDouble) tableModel.getValueAt(row, Column.ELEVATION.ordinal());
            UnitDouble wallHeight = (UnitDouble) tableModel.getValueAt(row, Column.WALL.ordinal());
            UnitDouble slabThickness = (UnitDouble) tableModel.getValueAt(row, Column.SLAB.ordinal());
            ModelImage bgImage = (ModelImage) tableModel.getValueAt(row, Column.BG.ordinal());
            Color clipColor = (Color) tableModel.getValueAt(row, Column.CLIPCOLOR.ordinal());
            newFloors.add(new Floor(name, elevation, slabThickness, wallHeight, bgImage, clipColor));
        }
        return newFloors;
    }

    //
    // Custom Table Cell Editor
    //

    /**
     * Table cell editor and renderer for a floor's background image, with edit and delete buttons.
     * To edit the image, double click on this table cell (or click the edit button).
     * To delete, click the delete button.
     */
    private class BGImageTableCell extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
        private FloorBGImageEditor d_editor;
        private FloorBGImageEditor d_renderer;
        private DefaultTableCellRenderer d_defaultRend = new DefaultTableCellRenderer();
        private DefaultCellEditor d_defaultEditor = new DefaultCellEditor(new JTextField());

        public BGImageTableCell() {
            // Separate instances for editing and rendering, because the renderer instance is
            // reconfigured for every painted cell while an edit is in progress.
            d_editor = new FloorBGImageEditor(null /* get from table*/, d_editImageAction);
            d_renderer = new FloorBGImageEditor(null /* get from table */, d_editImageAction);

            // whenever floor is edited or deleted, fire editingStopped in TableCellEditor interface
            ActionListener stopListener = new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    stopCellEditing();
                }
            };
            d_editor.addFloorEditedListener(stopListener);
            d_editor.addFloorDeletedListener(stopListener);
            // The renderer also gets the stop listener because its buttons are hit-tested in
            // isCellEditable.
            d_renderer.addFloorEditedListener(stopListener);
            d_renderer.addFloorDeletedListener(stopListener);
        }

        /**
         * Overridden so a single click on one of the buttons starts editing; otherwise a double click is needed.
         *
         * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
         */
        public boolean isCellEditable(EventObject anEvent) {
            if (anEvent instanceof MouseEvent) {
                MouseEvent event = (MouseEvent) anEvent;
                guiTable table = (guiTable) event.getSource();
                // Translates the click into cell-local coordinates so it can be compared against
                // the button bounds, which are relative to the renderer component.
                final Rectangle cellRect = table.getCellRect(table.rowAtPoint(event.getPoint()), table.columnAtPoint(event.getPoint()), false);
                // mouseArea in coordinate space of cell
                final Point mouseArea = new Point((int) (event.getX() - cellRect.x), (int) (event.getY() - cellRect.y));

                // Uses the renderer's button bounds on the assumption that the renderer has been
                // laid out at the cell's size for this cell.
                Rectangle[] buttonRects = {d_renderer.getEditButton().getBounds(), d_renderer.getDeleteButton().getBounds()};
                for (Rectangle rect : buttonRects) {
                    if (rect.contains(mouseArea)) {
                        return true;
                    }
                }
                // Clicks outside the buttons need a double click, so a single click still just
                // selects the row.
                return event.getClickCount() >= 2;
            }
            // Non-mouse events such as key presses always start editing.
            return true;
        }

        /**
         * Invoked automatically by table when it wants to edit a cell.
         *
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            Component comp = d_defaultEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            return getComponent(d_editor, comp, table, value, row, column, true, true);
        }

        /**
         * Returns renderer component.
         *
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component comp = d_defaultRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return getComponent(d_renderer, comp, table, value, row, column, isSelected, hasFocus);
        }

        /**
         * Returns the BGImage for this table cell.
         *
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        public Object getCellEditorValue() {
            // The value comes from the floor the editor was last given in getComponent, so it is
            // only meaningful after an edit of this cell has started.
            return d_editor.getEditingFloor().getBgImage();
        }

        /**
         * Creates a component, either for an editor or a renderer.
         *
         * @param view       to use.
         * @param comp       to take background colors and border from
         * @param table      to get data from
         * @param value      value of cell
         * @param row        of cell; used to get row data as well
         * @param column     of cell
         * @param isSelected whether the cell is selected
         * @param hasFocus   whether the cell has focus
         * @return JComponent to render/edit.
         */
        private Component getComponent(FloorBGImageEditor view,
                                       Component comp,
                                       JTable table,
                                       Object value,
                                       int row,
                                       int column,
                                       boolean isSelected,
                                       boolean hasFocus) {
            // A row can have an empty name before validation, so null becomes an empty string to
            // keep Floor construction from receiving null.
            String floorName = (String) table.getValueAt(row, Column.NAME.ordinal());
            if (floorName == null) {
                floorName = "";
            }

            // this is only for display of the image, so we don't care what the rest is
            ModelImage img = (ModelImage) value;
            // Only the name and image matter for display; the other values are placeholders. The
            // wall height is the default slab plus the default wall height, so the placeholder
            // floor has positive height.
            Floor dummyFloor = new Floor(""), useFloor;
            useFloor = new Floor(
                    floorName,
                    new UnitDouble(0, SI.METER),
                    new UnitDouble(0, SI.METER),
                    dummyFloor.getSlabThickness().add(dummyFloor.getWallHeight()),
                    img,
                    Floor.DEFAULT_COLOR
            );
            view.setEditingFloor(useFloor);

            // set colors and so forth
            Color background = comp.getBackground();
            // Falls back to an empty border when the default component is not a JComponent, so the
            // view never keeps a border from an earlier cell.
            Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
            if (comp instanceof JComponent) {
                border = ((JComponent) comp).getBorder();
            }
            view.setBorder(border);
            view.setBackground(background);

            return view;
        }
    }


    //
    // Actions Related to Adding and Removing Floors
    //

    /**
     * Shows a dialog for the name, slab thickness, elevation and wall height of a new floor.
     * When the user hits OK, the new floor is added as a row of the table.
     */
    private class AddFloorAction extends guiAction {
        public AddFloorAction() {
            super(Intl.intl("Add Floor..."));
        }

        public void actionPerformed(ActionEvent evt) {
            // Adding is refused while the table is invalid, because saveFloors and the sort below
            // expect complete rows.
            if (!validateData(true, true)) {
                return;
            }

            List<Floor> floors = saveFloors();
            // NewFloorDlg treats the last list entry as the highest floor, so the list must be
            // sorted by level before it is passed in.
            Collections.sort(floors, new Floor.CompareLevel()); // ensure proper ordering for elevation suggestion
            NewFloorDlg dlg = new NewFloorDlg(getOwner(), floors);
            if (dlg.doModal() != 1) {
                return;
            }
            Floor addMe = dlg.save();
            // append the floor as a new row; conflicts are left for the user to fix
            int row = d_table.getModel().getRowCount();
            load(addMe, row);
        }
    }

    /**
     * Dialog used to create a new Floor given a list of existing Floors sorted by elevation.
     */
    private static class NewFloorDlg extends guiDialog {
        private final List<Floor> d_floors;
        private final guiTextField d_name;
        private final ValueField<UnitDouble> d_elevation;
        private final ValueField<UnitDouble> d_slab;
        private final ValueField<UnitDouble> d_wall;
        private final Color d_newColor;

        public NewFloorDlg(Window parent, List<Floor> floors) {
            super(parent, Intl.intl("New Floor"), 9);
            d_floors = floors;

            d_name = new guiTextField();
            IUnitSrc src = UnitSystem.getSource(0);
            d_elevation = ValueFields.udFld(src);
            d_slab = ValueFields.udFld(src, UnitDoubleVR.above(0, SI.METER, true));
            d_wall = ValueFields.udFld(src, UnitDoubleVR.above(0, SI.METER, true));

            // give intelligent suggestions for the name and elevation based on slab thickness and the prior
            // floor
            UnitDouble elevation, slabThick, wallThick;
            // With existing floors, the new floor copies the last (highest) floor's slab
            // thickness, wall height and clip color, and the elevation is placed one slab above
            // that floor's ceiling.
            if (!floors.isEmpty()) {
                Floor lastFloor = floors.get(floors.size() - 1);
                slabThick = lastFloor.getSlabThickness();
                wallThick = lastFloor.getWallHeight();
                elevation = suggestElevation(floors, slabThick);
                // copy the color
                d_newColor = floors.get(floors.size() - 1).getClipColor();
            } else {
                Floor dummy = new Floor("");
                elevation = dummy.getElevation();
                wallThick = dummy.getWallHeight();
                slabThick = dummy.getSlabThickness();
                // default color
                d_newColor = Floor.DEFAULT_COLOR;
            }
            d_elevation.setValue(elevation);
            d_slab.setValue(slabThick);
            d_wall.setValue(wallThick);
            d_name.setValue(suggestName(elevation));

            // update the suggested name when the elevation changes
            final PropertyChangeListener elevationListener = evt -> {
                // skip invalid elevations
                boolean valid = d_elevation.validateData(false, false);
                if (!valid) {
                    return;
                }
                // create descriptive name
                d_name.setValue(suggestName((UnitDouble) d_elevation.getValue()));
            };
            // when the slab thickness is committed, move the suggested elevation
            final PropertyChangeListener slabListener = evt -> {
                // slab changed -- relocate elevation
                UnitDouble newElevation = suggestElevation(floors, (UnitDouble) d_slab.getValue());
                d_elevation.setValue(newElevation);
            };
            d_slab.addValueCommitListener(slabListener);
            d_elevation.addValueChangeListener(elevationListener);
            // kill this association with slab when the user changes elevation.
            d_elevation.addValueCommitListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The first elevation commit from the user stops slab changes from moving the
                    // elevation; the listener then removes itself so it runs only once.
                    d_slab.removeValueCommitListener(slabListener);
                    d_elevation.removeValueCommitListener(this);
                }
            });
            // keep track of if user presses a key in name field; if they do, stop updating the name when they change
            // elevation
            d_name.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // Once the user types in the name field, elevation changes no longer overwrite
                    // the name.
                    d_elevation.removeValueChangeListener(elevationListener);
                    d_name.removeKeyListener(this);
                }
            });

            // key label
            guiLabel lab = new guiLabel(PyroGuiUtil.loadEltaBexIcon("floor_key.png"));
            lab.setBorder(BorderFactory.createLineBorder(Color.BLACK));

            // arrange items
            GridBagHelper gbc = new GridBagHelper(getDialogPane());
            gbc.d_colSpace = 24;
            gbc.addRow(new Object[]{Intl.intl("Name:"), d_name, 1, 1.0,
                    lab, new double[]{1, 1},
                    new int[]{0, 0}});
            gbc.addRow(new Object[]{Intl.intl("Slab Thickness (A):"), d_slab, 1, 1.0});
            gbc.addRow(new Object[]{Intl.intl("Elevation (B):"), d_elevation, 1, 1.0});
            gbc.addRow(new Object[]{Intl.intl("Wall Height (C):"), d_wall, 1, 1.0});

            gbc.finalizeRows();
        }

        /**
         * Suggest a default floor name given its elevation.
         *
         * @param elevation of floor
         * @return default name.
         */
        private String suggestName(UnitDouble elevation) {
            // The name shows the elevation in the user's length unit.
            UnitDouble eInUserUnits = elevation.convert(EltaBex.getApp().getUnitSystem().getLengthUnit());
            return String.format(Intl.intl("Floor %s"), Global.format(eInUserUnits));
        }

        /**
         * Suggest where the elevation of the new floor should be located.
         *
         * @return suggested elevation
         */
        private UnitDouble suggestElevation(List<Floor> floors, UnitDouble slabThickness) {
            // Only reached with an empty list by mistake; callers check for emptiness first.
            if (floors.isEmpty()) {
                assert false;
                return new Floor("").getElevation();
            } else {
                // For example, a last floor whose ceiling is at 3.0 m with a 0.2 m slab gives a
                // suggested elevation of 3.2 m.
                return floors.get(floors.size() - 1).getCeilingLoc().add(slabThickness);
            }
        }

        /**
         * Asks the user to confirm when the new floor overlaps an existing one.
         */
        @Override
        public boolean validateData(boolean displayErrors, boolean validateStyle) {
            if (!super.validateData(displayErrors, validateStyle)) {
                return false;
            }

            // only the first overlapping floor is reported
            if (displayErrors) {
                Floor saved = save();
                for (Floor other : d_floors) {
                    if (saved.intersects(other)) {
                        int opt = JOptionPane.showConfirmDialog(
                                this,
                                String.format(
                                        Intl.intl("Floor overlaps %s. Would you like to continue?"),
                                        other.getName()
                                ),
                                Intl.intl("Overlapping Floors"),
                                JOptionPane.YES_NO_OPTION
                        );

                        if (opt != JOptionPane.YES_OPTION) {
                            return false;
                        }
                        // After the user accepts one overlap, the remaining floors are not
                        // checked.
                        break;
                    }
                }
            }

            return true;
        }

        /**
         * Creates a new Floor object out of the numbers entered.
         *
         * @return floor described by data in this dialog
         */
        public Floor save() {
            // New floors never carry a background image; one can be set later in the table.
            return new Floor(
                    d_name.getText(),
                    (UnitDouble) d_elevation.getValue(),
                    (UnitDouble) d_slab.getValue(),
                    (UnitDouble) d_wall.getValue(),
                    null /* floor has no image */,
                    d_newColor
            );
        }
    }
}
