package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.io.fds.IFDSRecordRenderer;

/**
 * Renders the model objects of some types to FDS 6 records.
 */
public interface IFDS6Renderer
{
   /** Adds the object types this renderer takes. */
   void getPyroTypes(Set<Class<? extends IPyroObject>> types);

   /**
    * Whether an object that others depend on should be rendered too; onlyIncludeHigherLevels is
    * false when it was only reached as a dependency.
    */
   boolean markDependency(DepSnapshot snapshot, IPyroObject obj, boolean onlyIncludeHigherLevels);

   /** The objects in the order their records should be written. */
   Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs);

   /** Puts what the objects contribute into the records that occur once per file. */
   void fillSingletonRecords(SingletonRecords records, Collection<? extends IPyroObject> objs);

   /** Renders the objects; true if anything was written. */
   boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs);
}
