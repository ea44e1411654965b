/*
 * Edits one zone: a display-only name, a color, a bounding box, and a table of leakage areas to
 * every other zone. init fills the widgets and the table from a zone. save writes the color and
 * box into a zone. commit runs save and the leak write-back as one task on the application
 * mediator's task manager. preview applies the fields only when validation passes. Outer zones
 * leave the panel disabled and are never written by save or commit. The leak table keeps a map
 * from each other zone to its area; on save it replaces the zone's existing leaks in a bridge list
 * with one Leak for each entry in the map.
 */
package eltabex.gui.zones;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SortCache;

public class ZonePnl extends guiPanel implements IEditor<Zone> {

    private final guiTextField d_nameFld;
    private final ColorButton d_colorBtn;
    private final AABoxGeomEditor d_boxPnl;
    private final LeakTblMdl d_leakTblMdl;
    private final guiTable d_leakTable;
    private final PyroMod d_mediator;

    public ZonePnl(PyroMod d)
    {
	super(new GridBagLayout());
	
	this.d_mediator = d;
	
	// Name field
	guiLabel nameLabel = new guiLabel(Intl.intl("Name:"));
	d_nameFld = new guiTextField();
	// The name is only displayed; save never writes it.
	d_nameFld.setEditable(false);
	
	// Color button
	guiLabel colorLabel = new guiLabel(Intl.intl("Color:"));
	d_colorBtn = new ColorButton();
	// Fixing the minimum at the preferred size keeps the grid layout from shrinking the color
	// button.
	d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
	
	// Bounding box editor
	d_boxPnl = new AABoxGeomEditor(false, true);
	TitleSeparator bboxTitle = new TitleSeparator(Intl.intl("Bounding Box"));
	TitleSeparator leakTitle = new TitleSeparator(Intl.intl("Leakage Areas"));
	
	// Leak area table
	d_leakTblMdl = new LeakTblMdl();
	d_leakTable = new guiTable(d_leakTblMdl, ListSelectionModel.SINGLE_SELECTION);
	guiTableEditor tblEdit = new guiTableEditor(d_leakTable, ListSelectionModel.SINGLE_SELECTION);
	d_leakTable.setPreferredScrollableViewportSize(new Dimension(300, 100));

	// Layout
	int row = 0;
	// Layout starts at row 1, leaving row 0 empty.
	row++;
	
	// name, color
	GridBagUtil.add(this, nameLabel, 0, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
	GridBagUtil.add(this, d_nameFld, 1, row, 1, 1, 0, 6, 6, 0, 2, 1, 0, GridBagConstraints.WEST);
	row++;
	GridBagUtil.add(this, colorLabel, 0, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
	// Post-increment places the button on the current row and then advances, so the leak title
	// goes on the next row.
	GridBagUtil.add(this, d_colorBtn, 1, row++, 1, 1, 0, 6, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
	
	// leakage areas
	GridBagUtil.add(this, leakTitle, 0, row, 2, 1, 0, 0, 6, 0, 2, 1, 0, GridBagConstraints.WEST);
	row++;
	GridBagUtil.add(this, tblEdit, 0, row, 2, 1, 0, 12, 6, 0, 1, 1, 1, GridBagConstraints.WEST);
	row++;
	
	GridBagUtil.add(this, bboxTitle, 0, row, 2, 1, 0, 0, 6, 0, 2, 1, 0, GridBagConstraints.WEST);
	// Pre-increment puts the box editor on the row after its title.
	GridBagUtil.add(this, d_boxPnl,  0, ++row, 2, 1, 0, 12, 0, 0, 2, 1, 0, GridBagConstraints.WEST);
    }
    
    @Override
    public guiPanel getEditorPanel()
    {
	return this;
    }

    @Override
    public Zone preview(Zone dataObj)
    {
	// On failed validation the zone is left untouched and null is returned.
	if (!validateData(false, false)) return null;
	save(dataObj);
	return dataObj;
    }
    
    @Override
    public void init(Zone dataObj)
    {
	// A null or outer zone disables the panel; for null the fields keep whatever they showed
	// before.
	setEnabled(dataObj != null && !dataObj.isOuter());
	if (dataObj != null) {
	    d_nameFld.setText(dataObj.getName());
	    d_colorBtn.setColor(dataObj.getColor());
	    d_boxPnl.load(new AABoxGeom(GeomUtil.getBounds(dataObj)));
	    d_leakTblMdl.load(dataObj, d_mediator);
	}
	setModified(false);
    }

    @Override
    public Zone commit(final Zone dataObj)
    {
	// Outer zones are returned unchanged and no task is run.
	if (dataObj.isOuter()) return dataObj;
	AOneTimeTask task = new AOneTimeTask() {

	    @Override
	    public void run()
	    {
		save(dataObj);
		// Leaks go to the mediator's real bridge list here, whereas previewLeakTblMdl writes them
		// to a caller-supplied list.
		d_leakTblMdl.save(dataObj, EltaBex.getApp().getMediator().getBridges());
	    }
	};
	EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Zone"));
	setModified(false);
	return dataObj;
    }

    protected void save(Zone dataObj)
    {
	if (dataObj.isOuter()) return;
	dataObj.setColor(d_colorBtn.getColor());
	AABoxGeom box = d_boxPnl.save();
	// The editor's box is converted to a UnitAABox in Geometry.LU before being stored on the zone.
	dataObj.setBox(new UnitAABox(box.getBoundingBox(new AABox()), Geometry.LU));
    }
    
    public void previewLeakTblMdl(Zone obj, BridgeList tmplList)
    {
	d_leakTblMdl.save(obj, tmplList);
    }

    private static class LeakTblMdl extends AbstractTableModel {
	
	private static final int COL_ZONE = 0;
	private static final int COL_LEAK_AREA = 1;
	
	private final Unit d_areaUnit = EltaBex.getApp().getUnitSystem().getUnit(68);
	/**
	 * Table rows are the other zones in sorted order, and d_leaks holds an area only for zones
	 * with a nonzero leak.
	 */
	private SortCache<Zone> d_sortedZones;
	private Map<Zone, UnitDouble> d_leaks = new LinkedIdentityHashMap<>();
	
	public LeakTblMdl()
	{
	    this.d_sortedZones = new SortCache<>(Collections.emptyList());
	}
	
	public void load(final Zone z, PyroMod d)
	{
	    // Every zone except z itself becomes a row.
	    Collection<Zone> zones = d.getZoneMgr().flatten(new Predicate<Zone>() {
		@Override
		public boolean test(Zone obj) {
		    return obj != z;
		}
	    });
	    this.d_sortedZones = new SortCache<>(Util.sort(zones));
	    d_leaks.clear();
	    // Each leak touching z is keyed by the zone at its other end; if two leaks join z to the
	    // same zone, the later one overwrites the earlier.
	    for (Leak l : LeakUtil.getLeaks(d, z)) {
		Zone otherZone = l.otherZone(z);
		d_leaks.put(otherZone, l.area);
	    }
	    fireTableDataChanged();
	}
	
	public void save(Zone z, BridgeList bridges)
	{
	    // All leaks of z are removed first and then one new Leak is added per map entry. Example:
	    // a map of {B: 2} leaves exactly one leak from z to B in the list.
	    ArrayList<Leak> extraBridges = new ArrayList<>(LeakUtil.getLeaks(bridges, z));
	    bridges.removeAll(extraBridges);
	    
	    ArrayList<Leak> newLeaks = new ArrayList<>(d_leaks.size());
	    for (Map.Entry<Zone, UnitDouble> e : d_leaks.entrySet()) {
		newLeaks.add(new Leak(z, e.getKey(), e.getValue()));
	    }
	    bridges.addAll(newLeaks);
	}
	
	@Override
	public int getRowCount() {
	    return d_sortedZones.size();
	}

	@Override
	public int getColumnCount() {
	    return 2;
	}

	@Override
	public Class<?> getColumnClass(int columnIx) {
	    switch (columnIx) {
	    case COL_ZONE:      return String.class;
	    case COL_LEAK_AREA: return Double.class;
	    default:            return null;
	    }
	}

	@Override
	public String getColumnName(int columnIx) {
	    switch (columnIx) {
	    case COL_ZONE:      return Intl.intl("Zone");
	    case COL_LEAK_AREA: return Intl.intl("Leak Area") + " (" + d_areaUnit + ")";
	    default:            return null;
	    }
	}

	@Override
	public boolean isCellEditable(int rowIx, int columnIx) {
	    return columnIx == COL_LEAK_AREA;
	}

	@Override
	public Object getValueAt(int rowIx, int columnIx) {
	    Zone otherZone = d_sortedZones.get(rowIx);
	    switch (columnIx) {
	    case COL_ZONE:      return otherZone.getName();
	    // A zone with no entry in the map shows 0.0.
	    case COL_LEAK_AREA: final UnitDouble leak = d_leaks.get(otherZone); return leak != null ? leak.getValue(d_areaUnit) : 0.0;
	    default:            return null;
	    }
	}

	@Override
	public void setValueAt(Object obj, int rowIx, int columnIx) {
	    
	    if (columnIx != COL_LEAK_AREA) return;
	    
	    Double newValue = (Double) obj;
	    // Negative input is ignored. A null or zero value removes the entry, so no zero-area leak
	    // is ever saved. Example: entering 0 for zone B deletes B's leak.
	    if (newValue != null && newValue < 0) return;
	    
	    Zone otherWind = d_sortedZones.get(rowIx);
	    if (newValue == null || newValue == 0) {
		d_leaks.remove(otherWind);
	    } else {
		d_leaks.put(otherWind, new UnitDouble(newValue, d_areaUnit));
	    }
	    
	    fireTableCellUpdated(rowIx, columnIx);
	}

    }

}
