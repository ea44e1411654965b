/*
 * Collects ZONE records into zones and the leak areas between them, and leaves every change to the
 * model until done(). Index 0 of the zone list is the model's outer zone, so the n-th ZONE record
 * gets index n. Entry i of a record's LEAK_AREA is a leak between that record's zone and zone i.
 * done() checks every leak index, names and adds the zones, then adds one Leak per unordered index
 * pair.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.OuterZone;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class ZoneParser extends AFDS6Parser
{
  /**
   * Keyed by unordered zone-index pair; the value keeps the record that first defined the leak,
   * for error reporting, together with its area.
   */
  private final Map<LeakKey, Pair<FDSParseRecord, UnitDouble>>
                                                 d_leaks = new HashMap<LeakKey, Pair<FDSParseRecord, UnitDouble>>();
  /**
   * A zone's position in this list is its zone index; the outer zone occupies position 0.
   */
  private final List<Zone>                       d_zoneList = new ArrayList<Zone>();
  
  private static final String                    BASE_NAME = Intl.intl("ZONE");
  
  
  
  public Zone get(int ix)
  {
    // Out-of-range indexes give null instead of throwing.
    return ((ix < 0) || (ix >= d_zoneList.size())) ? null : d_zoneList.get(ix);
  }
  
  
  
  
  
  public ZoneParser(FDS6ParsingInfo info)
  {
    super(info);
    
    OuterZone outer = getContainer().getZoneMgr().getOuter(); 
    d_zoneList.add(outer);
  }
  
  
  @Override
  public void getRecordTypes(Set<String> outTypes)
  {
    outTypes.add("ZONE");
  }

  
  @Override
  public void getUnsupportedFields(String type, Map<String, String> outUnsup)
  {
    outUnsup.put("PERIODIC", "UNSUPPORTED");
  }
  
  
  @Override
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
  {
    String id = rec.getString("ID");
    
    UnitAABox bounds;
    
    if (rec.contains("XB"))
    {
      UnitPoint3D[] bndPts = parseXB(rec, "ZONE", "XB", true);
      bounds = new UnitAABox(bndPts[0], bndPts[1]);
    }
    else
    {
      // Without XB, getBoundingBox is called on every grid of every source container with one
      // shared AABox, which is then converted in the geometry length unit.
      AABox achieved = new AABox();
      
      for (PyroMod mod : getParsingInfo().getSourceContainers())
      {
        for (Grid grd : mod.getGridManager().flatten())
        {
          grd.getGeom().getBoundingBox(achieved);
        }
      }
      
      bounds = new UnitAABox(achieved, Geometry.GEOM_LENGTH_UNIT);
    }
    
    Zone zone = new Zone(id, bounds);
    
    // we don't know yet if a ZONE with each leak's index will follow, so the
    // leaks are collected here and applied in done()
    List<UnitDouble> leaks = rec.getList("LEAK_AREA", false);
    if (leaks != null)
    {
      for (int ii = 0; ii < leaks.size(); ++ii)
      {
        UnitDouble area = leaks.get(ii);
        
        // Null or zero entries mean there is no leak to that zone.
        if ((area == null) || (area.getValueNoUnit() == 0))
        {
          continue;
        }
        
        // d_zoneList.size() is the index this zone is about to receive, so a match means a leak to
        // itself; for example, for the second ZONE record the size is 2, and LEAK_AREA entry 2 is
        // skipped.
        if (ii == d_zoneList.size())
        {
          addWarning(rec, Intl.intl("Leak area specified with own ZONE."),
            Intl.intl("Ignoring leak area."));
          continue;
        }

        if (area.getValueNoUnit() < 0)
        {
          addWarning(rec, Intl.intl("Negative leak area specified for ZONE record."),
            Intl.intl("Made leak area positive."));
          area = area.abs();
        }
        
        // ii may point to a zone that has not been parsed yet; done() checks it later.
        LeakKey key = new LeakKey(d_zoneList.size(), ii);
        
        Pair<FDSParseRecord, UnitDouble> prev = d_leaks.get(key);
        if (prev != null)
        {
          // The same pair may be given from either side; for example, zone 1 listing zone 2 and
          // zone 2 listing zone 1 collide, the first definition is kept, and a warning is raised
          // only when the areas differ.
          if (!prev.v2.equals(area))
          {
            addWarning(rec,
              String.format(Intl.intl("Leak area between ZONES %d and %d already specified with a different area."),
              ii, d_zoneList.size()),
              Intl.intl("Ignoring second leak area definition."));
          }
          continue;
        }
        
        d_leaks.put(key, new Pair<FDSParseRecord, UnitDouble>(rec, area));
      }
    }
    
    d_zoneList.add(zone);
    return true;
  }
  
  
  private void checkZoneIx(FDSParseRecord rec, int ix) throws FDSRecordFormatException
  {
    // For example, with the outer zone and three ZONE records the size is 4, so index 4 throws.
    if ((ix < 0) || (ix >= d_zoneList.size()))
    {
      throw new FDSRecordFormatException(rec, String.format(Intl.intl
        ("Leak area specified for an invalid ZONE index: %d."), ix));
    }
  }
  
  
  @Override
  protected void done() throws FDSRecordFormatException
  {
    // parsing's all finished, we can apply the leaks if they're valid
    for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet())
    {
      LeakKey key = entry.getKey();
      Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
      
      // Every leak is validated before any zone is added, so a bad index aborts before the model
      // changes.
      checkZoneIx(pair.v1, key.ix1);
      checkZoneIx(pair.v1, key.ix2);
    }
    
    ZoneMgr zoneMgr = getContainer().getZoneMgr();
    
    // Starting at 1 skips the outer zone, which the zone manager already supplied.
    for (int ii = 1; ii < d_zoneList.size(); ++ii)
    {
      Zone zone = d_zoneList.get(ii);
      
      if (zone.getName() == null)
      {
        // A ZONE without an ID gets a generated name; a named one goes through autoRename.
        zone.setName(getNames(Zone.class).generateName());
      }
      else
      {
        autoRename(zone);
      }
      
      zoneMgr.add(zone);
      flagObjectAdded(zone);
    }
    
    for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet())
    {
      LeakKey key = entry.getKey();
      Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
      
      Zone zone1 = d_zoneList.get(key.ix1);
      Zone zone2 = d_zoneList.get(key.ix2);
      // Leaks are created only after every zone exists, so both ends resolve by index.
      Leak leak = new Leak(zone1, zone2, pair.v2);
      
      getContainer().getBridges().add(leak);
      flagObjectAdded(leak);
    }
  }
  
  
  
  
  
  /**
   * Unordered pair of integers.
   */
  private static class LeakKey
  {
    private final int ix1;
    private final int ix2;
    
    public LeakKey(int ix1, int ix2)
    {
      this.ix1 = ix1;
      this.ix2 = ix2;
    }
    
    public int hashCode()
    {
      // The sum is symmetric, so (1,2) and (2,1) hash alike, which matches the order-insensitive
      // equals.
      return ix1 + ix2;
    }
    
    public boolean equals(Object o)
    {
      if (!(o instanceof LeakKey))
      {
        return false;
      }
      
      LeakKey other = (LeakKey)o;
      
      return
        ((ix1 == other.ix1) && (ix2 == other.ix2)) ||
        ((ix1 == other.ix2) && (ix2 == other.ix1));
    }
  }
}
