/*
 * Declares what a device editor supplies for device type T: naming, creation, load and save, its
 * data, alarm, trip, control-input and geometry panels, and validation. The defaults enable
 * preview and custom sections and preview the "DEVC" type.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

public interface IDevcEditor<T extends IDevice> {

	public static enum Mode {
		CREATE, EDIT
	}

	String getDesc();
	String getDefName();
	T create();
	void save(T device);
	void load(T device);

	default Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS(new String[] { "DEVC" });
	}
	
	default boolean getPreviewEnabled() {
		return true;
	}
	
	default boolean getCustomEnabled() {
		return true;
	}
	
	/**
	 * Calls create() on each call, so a new device is built just to read its custom types.
	 */
	default Collection<String> getCustomTypes() {
		return create().getCustomFDSTypes();
	}

	guiPanel getDataPanel();
	AlarmInfoPanel createAlarmPanel();
	TripFlagsPanel createTripPanel();
	ControlSelPnl createCtrlInputPanel(PyroMod domain, NamePnl namePnl);
	IGeomEditor<? extends IGeom> createGeomEditor();
	boolean validateData(Component parent, T device, boolean showMessage,
			boolean takeFocus);

}
