package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes pressure zones as ZONE records. FDS numbers the zones in file order from 1, the outer
 * zone being 0; each leak is written as LEAK_AREA(other zone) on the later of its two zones.
 */
public class ZoneRenderer extends AFDS6Renderer
{
   /**
    * Zones in the order written; a zone's FDS number is its position plus one. The list is
    * refilled by every render call, so indexOf reflects the last call.
    */
   private final List<Zone> d_zones = new ArrayList<>();

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Zone.class);
      types.add(Leak.class);
   }

   /** The FDS index of a zone: 0 for the outer zone, -1 for one that wasn't rendered. */
   public int indexOf(Zone zone) {
      return zone.isOuter() ? 0 : (d_zones.contains(zone) ? d_zones.indexOf(zone) + 1 : -1);
   }

   @Override
   public boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs) {
      d_zones.clear();
      List<Leak> leaks = new ArrayList<>();
      for (IPyroObject o : objs) {
         // The outer zone is never written as a ZONE record; it is always zone 0.
         if (o instanceof Zone && !((Zone) o).isOuter()) {
            d_zones.add((Zone) o);
         } else if (o instanceof Leak) {
            leaks.add((Leak) o);
         }
      }

      for (Zone zone : d_zones) {
         int ix = indexOf(zone);
         FDSRenderRecord rec = FDS6Const.newRenderRecord("ZONE");
         rec.setValue("ID", zone.getName());
         renderAABox(rec, "XB", zone.getBox());
         List<UnitDouble> areas = new ArrayList<>();
         for (Leak leak : leaks) {
            if (!leak.involves(zone)) {
               continue;
            }
            int other = indexOf(leak.otherZone(zone));
            // Only leaks to a zone with a lower number are written, so each leak appears once, on
            // the later zone. Unwritten zones (-1) and the zone itself are skipped.
            if (other < 0 || other >= ix) {
               continue;
            }
            // LEAK_AREA is indexed by the other zone's number, with gaps left null; zone 3 leaking
            // only to zone 1 gives [null, area].
            while (areas.size() <= other) {
               areas.add(null);
            }
            areas.set(other, leak.area);
         }
         if (!areas.isEmpty()) {
            rec.setValue("LEAK_AREA", areas);
         }
         renderer.render(rec, zone);
      }
      // True only when a ZONE record was written; leaks alone write nothing.
      return !d_zones.isEmpty();
   }
}
