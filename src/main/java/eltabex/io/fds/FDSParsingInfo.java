/*
 * Holds the state for one parse: the source file name, the container that receives new objects,
 * the containers searched for references, a debug level, a names database taken from the write
 * container, and the FDSParseResult that collects warnings and unparsed records. Lookups by class
 * and name go through each container in turn. They pick the first top-level Composite whose
 * element type accepts the class, then search it by name.
 */
package eltabex.io.fds;

import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;

/**
 * Contains state and helper methods for parsing an FDS file into a PyroMod
 * object.
 */
public class FDSParsingInfo
{
   /**
    * Debug levels; within this class the level is only stored and returned by getDebugLevel.
    */
   public static final int DBL_FAIL_ON_ERROR = 0;
   public static final int DBL_CONTINUE_ON_ERROR = 1;
   public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;

   private final NamesDB d_names;
   private final String d_parsingFile;
   private final PyroMod d_wContainer;
   private final Collection<PyroMod> d_rContainers;
   private int d_debugLevel;
   private final FDSParseResult d_parseResult = new FDSParseResult();

   public FDSParsingInfo(String f, PyroMod wContainer, PyroMod rContainer) {
      this(f, wContainer, rContainer, DEFAULT_DEBUG_LEVEL);
   }

   public FDSParsingInfo(String f, PyroMod wContainer, PyroMod rContainer, int dl) {
      // Names during parsing are drawn from clone(true) of the write container's names database
      // rather than from that database itself.
      d_names = wContainer.getNames().clone(true);

      d_parsingFile = f;
      d_debugLevel = dl;

      d_wContainer = wContainer;
      // Compared by identity; the same container is listed once, so it is not searched twice.
      if (rContainer == wContainer) {
         d_rContainers = Arrays.asList(wContainer);
      } else {
         // The write container comes first, so an object there wins over one of the same name in
         // the read container.
         d_rContainers = Arrays.asList(wContainer, rContainer);
      }
   }

   public NameGenerator getNames(Class<?> clazz) {
      return d_names.getNames(clazz);
   }

   public String getParsingFile() {
      return d_parsingFile;
   }

   public int getDebugLevel() {
      return d_debugLevel;
   }

   public PyroMod getContainer() {
      return d_wContainer;
   }

   public Collection<PyroMod> getSourceContainers() {
      return d_rContainers;
   }

   public FDSParseResult getParseResult() {
      return d_parseResult;
   }

   public static <T extends IPyroObject> T findObject(
      Class<T> clazz,
      String name,
      PyroMod ... containers
   ) {
      return findObject(clazz, name, Arrays.asList(containers));
   }

   public static <T extends IPyroObject> T findObject(
      Class<T> clazz,
      String name,
      Collection<PyroMod> containers
   ) {
      // First, find the root tree object that contains this type.
      Composite<? extends IPyroObject> root;
      // Containers are tried in collection order and the first match is returned; null means that
      // no container has the name.
      for (PyroMod pm : containers) {
         root = getCategoryRoot(pm, clazz);

         // The assert acts only when assertions are enabled; otherwise a container with no
         // matching category is skipped.
         assert root != null; // should never be null

         if (root == null) {
            continue;
         }

         IPyroObject obj = root.find(name, clazz, true);
         if (obj != null) {
            return (T) obj;
         }
      }

      return null;
   }

   private static Composite<? extends IPyroObject> getCategoryRoot(
      PyroMod pm,
      Class clazz
   ) {
      for (IPyroObject o : pm.getMembers()) {
         // Matches when the composite's element type is clazz or a supertype of it, so the first
         // such member in getMembers order receives the search.
         if (o instanceof Composite &&
            ((Composite<? extends IPyroObject>)o).getType().isAssignableFrom(clazz)
         ) {
            return (Composite<? extends IPyroObject>)o;
         }
      }

      return null;
   }

   public <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
      return findObject(clazz, name, d_rContainers);
   }

   /**
    * Searches only the write container.
    */
   public <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name) {
      return findObject(clazz, name, d_wContainer);
   }

   public void addWarning(FDSParseWarning w) {
      d_parseResult.warningReport.addWarning(w);
   }

   public void addWarning(FDSParseRecord rec, String warning, String detail) {
      d_parseResult.warningReport.addWarning(new FDSParseWarning(rec, warning, detail));
   }
}
