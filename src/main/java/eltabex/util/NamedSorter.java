package eltabex.util;

import eltabex.domain.INamed;

/** Orders named objects ({@link INamed}) by their names. */
public class NamedSorter extends ANameSorter<Object>
  {
  @Override
  protected String getName(Object obj)
    {
    // Throws ClassCastException for an object that is not INamed. A null object has a null name
    // and sorts last.
    return obj == null ? null : ((INamed) obj).getName();
    }
  }
