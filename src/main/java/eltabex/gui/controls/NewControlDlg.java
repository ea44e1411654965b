/*
 * Shows a naming dialog for a new ControlBridge that passes each SinkType's default description,
 * the same text ControlSelPnl gives its no-control entry, to addReservedName.
 */
package eltabex.gui.controls;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.NewDlg;
import eltabex.gui.controls.ControlDesc.SinkType;

public class NewControlDlg extends NewDlg<ControlBridge> {
  public NewControlDlg(ControlMgr mgr) {
    super(mgr, ControlBridge.class, Intl.intl("control"));

    SinkType[] types = SinkType.values();
    for (int i = 0; i < types.length; ++i) {
      addReservedName(types[i].strings.defaultDesc);
    }
  }
}
