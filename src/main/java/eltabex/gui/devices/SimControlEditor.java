/*
 * Edits simulation-control devices, whose only setting is which of two actions they perform: kill
 * the simulation or create a restart file. The chosen action is held in one combo box, which every
 * data panel this editor builds shares. create turns the selection into the matching device class,
 * and load maps a device's class back to a selection, so the class is the only stored state. save
 * writes nothing, so a device's action is fixed once the device exists.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

public class SimControlEditor extends ADevcEditor<ASimCtrlDevice> {

	/**
	 * Each constant carries its translated label, which the renderer shows in place of the enum
	 * constant's name.
	 */
	private enum Type {
		KILL(Intl.intl("Kill Simulation")),
		RESTART(Intl.intl("Create Restart File"));
		public final String name;
		Type( String n ) { name = n; }
	}

	private final guiComboBox<Type> d_typeCB = new guiComboBox<Type>(Type.values());
	private final Mode d_mode;

	public SimControlEditor( Mode mode ) {
		d_mode = mode;
		// Replaces the default text, which would be the enum name, with the Type's translated
		// label.
		d_typeCB.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
									boolean cellHasFocus ) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText( ((Type)value).name );
				return this;
			}
		});
	}

	@Override
	public Set<String> getFDSPreviewTypes() { return Sets.fromArrayHS("CTRL"); }

	@Override
	public String getDesc() {
		return Intl.intl("Simulation Control");
	}

    @Override
    public String getDefName() {
        return Intl.intl("SIMCTRL");
    }

    @Override
	public guiPanel getDataPanel() {
		guiPanel ret = new guiPanel();
		GridBagHelper h = new GridBagHelper(ret);
		h.addRow(Intl.intl("Action to perform:"), d_typeCB, 0);
		h.finalizeRows();
		return ret;
	}

	/**
	 * Returns no geometry editor for this kind of device.
	 */
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() { return null; }

	@Override
	public boolean validateData( Component comp, ASimCtrlDevice dev, boolean showMsg, boolean takeFocus ) {
		return true;
	}

	@Override public ASimCtrlDevice create() {
		// Any selection other than KILL, including no selection, yields a restart-file device;
		// either way the name starts empty.
		return d_typeCB.getSelectedItem() == Type.KILL ? new KillDevice("") : new RestartFileDevc("");
	}

	@Override public void load( ASimCtrlDevice dev ) {
		// Any device that is not a KillDevice is shown as RESTART.
		Type type = (dev instanceof KillDevice) ? Type.KILL : Type.RESTART;
		d_typeCB.setSelectedItem(type);
		// The action of an existing device cannot change; save writes nothing, so a changed type
		// would be silently ignored. A new device is made by create, from the chosen type.
		d_typeCB.setEnabled(d_mode == Mode.CREATE);
	}

	@Override public void save( ASimCtrlDevice dev ) {}


}
