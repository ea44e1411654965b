package eltabex.domain.devices;

import java.util.Collection;

import javax.swing.Icon;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A device is reported to the FDS custom-property machinery under the DEVC record type.
 */
public interface IDevice extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer
{
  static final long serialVersionUID = 7440296582001614898L;
  
  Icon[] getIcons();

  /** The icon shown for the device: the first of its icons. */
  default Icon getIcon() { return getIcons()[0]; }
  
  @Override
  default void getCustomFDSTypes(Collection<String> out){ out.add("DEVC"); }

}
