package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.ModelComposite;
import eltabex.io.fds.FDSParseRecord;

/**
 * Base for the parsers of geometric records (OBST, HOLE, VENT, INIT): names, surfaces, evacuation
 * settings, and adding the objects to the model's geometry.
 */
public abstract class AFDSObjParser extends AFDS6Parser
{
   public AFDSObjParser(FDS6ParsingInfo info) {
      super(info);
   }

   /** The record's ID, or the given name when it has none. */
   protected String generateName(FDSParseRecord rec, String idField, String defaultName) {
      String name = rec.getString(idField);
      // A blank or whitespace-only ID falls back to the default name. A non-blank ID is kept
      // untrimmed.
      return (name == null || name.trim().isEmpty()) ? defaultName : name;
   }

   /** The evacuation flag (0 not given, 1 false, 2 true) and mesh of a record. */
   protected EvacProps parseEvac(FDSParseRecord rec, String evacField, String meshField) {
      Boolean evac = rec.getBoolean(evacField);
      String meshId = rec.getString(meshField);
      Grid mesh = null;
      if (meshId != null) {
         mesh = findObject(Grid.class, meshId);
         // An unknown mesh only drops the mesh. The EVACUATION flag is still kept.
         if (mesh == null) {
            addWarning(rec, String.format(Intl.intl("Could not find MESH %s."), meshId),
               String.format(Intl.intl("Ignoring %s."), meshField));
         }
      }
      // null maps to 0, false to 1 and true to 2.
      return EvacProps.get(evac == null ? 0 : (evac ? 2 : 1), mesh);
   }

   /** The surface FDS applies where a record names none. */
   protected Surface getDefaultMat() {
      // A SURF_DEFAULT from MISC comes before the container's own default surface.
      Surface surf = getContainer().getSimParams().getMisc().getSurfDefault();
      return (surf != null) ? surf : getContainer().getDefaultSurface();
   }

   /**
    * The named surface; the default surface when the name is null, unknown or not allowed by the
    * filter (with a warning for the last two).
    */
   protected Surface getSurfaceSafe(FDSParseRecord rec, String surfID, Predicate<? super Surface> filter) {
      // A record that names no surface gets the default without a warning.
      if (surfID == null) {
         return getDefaultMat();
      }
      Surface surf = findObject(Surface.class, surfID);
      if (surf == null) {
         addWarning(rec, String.format(Intl.intl("Could not find SURF %s."), surfID), Intl.intl("Using the default surface."));
         return getDefaultMat();
      }
      // A null filter accepts any surface.
      if (filter != null && !filter.test(surf)) {
         addWarning(rec, String.format(Intl.intl("SURF %1$s cannot be used on %2$s records."), surfID, rec.getType()),
            Intl.intl("Using the default surface."));
         return getDefaultMat();
      }
      return surf;
   }

   /** Adds an object to the model's geometry. */
   protected void addObject(IPyroObject obj) {
      getContainer().getObstructions().add(obj);
      flagObjectAdded(obj);
   }

   /** Adds one object as it is, or several as a group with the given name. */
   protected void addObjects(String name, List<? extends IPyroObject> objs) {
      // A single object is added as it is, without a group and without the name.
      if (objs.size() == 1) {
         addObject(objs.get(0));
         return;
      }
      ModelComposite group = new ModelComposite(name);
      group.addAll(objs);
      getContainer().getObstructions().add(group);
      // Only the group goes into the geometry, but each member is flagged as added.
      flagObjectsAdded(objs);
   }
}
