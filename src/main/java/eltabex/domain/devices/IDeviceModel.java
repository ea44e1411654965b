/*
 * Defines a named device model whose custom properties are reported under the "PROP" type tag.
 */
package eltabex.domain.devices;

import java.util.Collection;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;

public interface IDeviceModel extends INamed, ICustomFDSPropsContainer
{
  @Override
  public default void getCustomFDSTypes(Collection<String> out){ out.add("PROP"); }
}
