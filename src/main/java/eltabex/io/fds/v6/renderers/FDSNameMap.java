/*
 * Assigns each model object a name unique within its FDS record type and remembers it by object
 * identity, so later lookups return the same ID. DEVC and CTRL draw from one shared set of used
 * names.
 */
package eltabex.io.fds.v6.renderers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

public class FDSNameMap
{
  /**
   * Keyed by identity, so distinct objects that compare equal still get separate names.
   */
  private final Map<IPyroObject,String>
    d_objNameMap = new IdentityHashMap<IPyroObject,String>();
  private final Map<String,Set<String>> d_fdsTypeUsedNameMap =
      new HashMap<String,Set<String>>();

  public FDSNameMap()
  {
    // DEVC and CTRL share the same namespace
    final Set<String> devcSet = new HashSet<String>();
    d_fdsTypeUsedNameMap.put("DEVC", devcSet);
    d_fdsTypeUsedNameMap.put("CTRL", devcSet);
  }

  public String mapToName(final String fdsType, final INamed named)
  {
    return mapToName(fdsType, named, named.getName());
  }

  public String mapToName(final String fdsType, final IPyroObject obj,
      final String name)
  {
    // The first call for an object fixes its name; later calls return that name whatever fdsType
    // or name is passed.
    return d_objNameMap.computeIfAbsent(obj, (f) -> generateName(fdsType, name));
  }

  public String generateName(final String fdsType,
      final String name)
  {
    String safeName = name;
    Set<String> namesUsed = d_fdsTypeUsedNameMap.get(fdsType);
    if( namesUsed == null ) {
      namesUsed = new HashSet<String>();
      d_fdsTypeUsedNameMap.put(fdsType, namesUsed);
    }
    // Clashes get a numeric suffix starting at 2: if Fan and Fan2 are taken, the result is Fan3.
    // The chosen name is then reserved.
    int suffix = 2;
    while( namesUsed.contains(safeName) )
      safeName = name + suffix++;
    namesUsed.add(safeName);
    return safeName;
  }

  public String getName(final IPyroObject obj)
  {
    // Only valid for objects that already received a name through mapToName.
    final String name = d_objNameMap.get(obj);
    assert name != null;
    return name;
  }
}
