/*
 * Builds one undoable task that replaces a selection of model objects with a single merged object.
 * The constructor merges the matching inputs into a new object and finds the common parent
 * composite plus the lowest member index that any input sits under. It then queues a delete of the
 * originals and an insert of the merged object at that index, both inside a select task for the
 * new object. Merging joins geometry through NodesBuilder and builds per-polygon colour and
 * surface arrays in the same order as the geometry, so entry i of each array belongs to polygon i.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Converts a set of model objects into a single object.  There are three types of conversion:
 * {@link ConvertType#HOLE}, {@link ConvertType#OBSTRUCTION}, and {@link ConvertType#GENERIC}.
 *
 */
public class GroupGeomTask extends CompositeTask<PyroMod> {

	/** Conversion target. */
	public enum ConvertType {
		HOLE, OBSTRUCTION, GENERIC
	}

	/** Converts {@code objs} to the given type. */
	public GroupGeomTask(final PyroMod domain, final Collection<? extends IModelObj> objs, final ConvertType target) {
		super(domain);

		final IPyroObject newobj;
		// GENERIC merges only the GenericGeomSrc inputs, and the other targets merge only
		// FDSObject inputs; inputs of neither kind are not merged but are still deleted below,
		// because the delete uses the unfiltered collection.
		if (target == ConvertType.GENERIC) {
			newobj =
			    merge(theUtil.filter(objs, GenericGeomSrc.class));
		}
		else {
			newobj =
			    merge(theUtil.filter(objs, FDSObject.class), target);
		}

		// Computed from the original objects while they are still in place, before any queued task
		// runs.
		final Pair<ModelComposite, Integer> mcinfo = getInsertInfo(objs);

		final SelectTask select = new SelectTask(domain, newobj);

		// Delete is queued before insert, and the index stays valid because only members at or
		// after it are removed: members [A,B,C,D] with B and D selected give index 1, deletion
		// leaves [A,C], and the new object lands at [A,new,C].
		select.addTask(Tasks.delete(objs));
		select.addTask(new InsertTask<IPyroObject>(mcinfo.v1, mcinfo.v2, newobj));

		addTask(select);
	}

	/**
	 * Returns a pair of source ModelComposite and insertion point for the given set
	 * of model objects.
	 */
	private static Pair<ModelComposite, Integer> getInsertInfo(final Collection<? extends IModelObj> nodes) {
		// Precondition: the inputs share a ModelComposite parent; otherwise the assert fails, or
		// the cast throws when asserts are off.
		final IPyroObject src = Hierarchy.getCommonParent(nodes);
		assert (src instanceof ModelComposite);
		final ModelComposite mc = (ModelComposite)src;

		final Map<IPyroObject, Integer> index = new IdentityHashMap<IPyroObject, Integer>();
		int c = 0;
		for (final IPyroObject x : mc.getMembers()) {
			index.put(x, c++);
		}

		// Starts at the member count, so an empty input yields an append position.
		int ix = mc.getMembers().size();

		for (IPyroObject it : nodes) {
			// Climbs from each input to its ancestor that is a direct member of mc, so nested
			// inputs count at their top-level position.
			while (true) {
				final IPyroObject p = it.getParent();
				if (p == null || p == mc) break;
				it = p;
			}
			assert (it.getParent() == mc);
			assert (index.containsKey(it));
			final int cix = index.get(it);
			// Keeps the smallest index, which is where the first affected member stood.
			if (cix < ix) ix = cix;
		}

		return new Pair<ModelComposite, Integer>(mc, ix);
	}

	/** Gets the pyromod. */
	private PyroMod getDomain() {
		// Returns the PyroMod passed to the constructor, the first domain registered with the
		// composite task.
		return getDomains().iterator().next();
	}

	/** Merges generic geometry sources. */
	private GenericGeomSrc merge(final Collection<? extends GenericGeomSrc> objs) {
		assert (!(objs.isEmpty()));

		// A single source is returned as the same instance, with no copy or regrouping.
		if (objs.size() == 1) return objs.iterator().next();

		final NodesBuilder nb = new NodesBuilder();
		final PropsBuilder propb = new PropsBuilder();
		for (final GenericGeomSrc o : objs) {
			final IGeomNode node = o.getGeom();
			// The same count goes to both the property builder and the node builder, which keeps
			// display properties aligned with polygons.
			final int npolys = node.getNumPrims(7);
			propb.add(o.getDisplayProps(), npolys);
			nb.add(node, npolys);
		}

		final IGeomNode m = nb.finish();

		// The merged object takes the name of the first source in iteration order.
		final String name = objs.iterator().next().getName();

		return new GenericGeomSrc(name, m, propb.finalizeProps());
	}

	/** Merge FDS objects. */
	private FDSObject merge(final Collection<? extends FDSObject> objs, final ConvertType ctype) {

		// Non-obstruction inputs get this surface on every polygon, because they carry no surfaces
		// of their own.
		final Surface inert = (Surface)getDomain().getSurfaceMgr().get(PredefSurf.INERT);

		//Merge geometry and properties in same order.
		final List<Surface> a2 = new ArrayList<Surface>(objs.size());
		final List<Color> a3 = new ArrayList<Color>(objs.size());

		final NodesBuilder nodeb = new NodesBuilder();
		for (final FDSObject i : objs) {
			final IGeomNode ix = i.getGeom();
			final int npolys = ix.getNumPrims(1);

			//TODO: Should FDS hole get display, or no display (unknown)?
			final Color[] cx = flatten(Color.class, i.getColors(), i.getGeom().getNumPrims(7));

			final Surface[] scx;
			if (i instanceof IObstruction) {
				final IObstruction inst = (IObstruction)i;
				scx = flatten(Surface.class, inst.getSurfaces(), npolys);
			}
			else {
				// Hole and other non-obstruction inputs fill every polygon with the inert surface
				// so the surface array stays as long as the geometry.
				scx = new Surface[npolys];
				for (int ixx = 0; ixx < scx.length; ++ixx)
					scx[ixx] = inert;
			}

			a2.addAll(Arrays.asList(scx));
			a3.addAll(Arrays.asList(cx));

			nodeb.add(ix, npolys);
		}

		final Color[] cxa =
		    GeomUtil.optimize(a3.toArray(new Color[a3.size()]));
		final Surface[] scxa =
		    GeomUtil.optimize(a2.toArray(new Surface[a2.size()]));

		final IGeomNode merged = nodeb.finish().bakeIfRecommended();

		// HOLE and any target other than OBSTRUCTION take the hole branch, which drops the surface
		// array.
		if (ctype == ConvertType.OBSTRUCTION)
			return convertToObst(objs, merged, cxa, scxa);
		else
			return convertToHole(objs, merged, cxa);
	}

	/** Joins FDS objects, converting to obstruction. */
	@SneakyThrows
	private static IObstruction convertToObst(
		final Collection<? extends FDSObject> objs,
		final IGeomNode geom,
		final Color[] cols,
		final Surface[] surfs)
	{
		// If any input is an obstruction, the first one is cloned so its other settings carry
		// over, and only geometry and surfaces are replaced; @SneakyThrows lets a checked
		// exception from clone escape without a throws clause.
		final IObstruction retval;

		final Collection<IObstruction> oretype =
		    theUtil.filter(objs, IObstruction.class);
		if (!oretype.isEmpty()) {
			retval = (IObstruction)oretype.iterator().next().clone();
			retval.setGeom(geom);
			retval.setSurfaces(surfs);
		}
		else {
			retval = new Obstruction(Intl.intl("Obstruction"), geom, surfs);
		}

		// Colours are applied in both branches, because the Obstruction constructor takes none.
		retval.setColors(cols);

		return retval;
	}

	/** Joins FDS objects, converting to a hole. */
	@SneakyThrows
	private static IHole convertToHole(
		final Collection<? extends FDSObject> objs, final IGeomNode geom, final Color[] cols)
	{
		final IHole retval;

		final Collection<IHole> retype =
		    theUtil.filter(objs, IHole.class);
		// Same pattern as convertToObst: clone the first hole found and replace its geometry, or
		// else create a new Hole.
		if (!retype.isEmpty()) {
			retval = (IHole)retype.iterator().next().clone();
			retval.setGeom(geom);
		}
		else {
			retval = new Hole(Intl.intl("Hole"), geom);
		}

		retval.setColors(cols);
		return retval;
	}

	/** If needed, replicates i so that there are len copies. */
	@SuppressWarnings("unchecked")
	private static <T> T[] flatten(final Class<T> type, final T[] i, final int len) {
		// Returns the input untouched unless it holds exactly one element and more than one is
		// wanted; for example, one colour with len 4 becomes four references to that colour.
		if (i.length != 1 || len == 1) {
			assert (i.length == len);
			return i;
		}

		final T[] newItem = (T[])Array.newInstance(type, len);
		for (int ix = 0; ix < newItem.length; ++ix) {
			newItem[ix] = i[0];
		}

		return newItem;
	}

	/** Joins nodes together if they have the same transform, otherwise do not join. */
	private static class NodesBuilder {
		/**
		 * nodes holds finished output nodes in input order, and builder holds the run of leaf
		 * nodes currently being joined.
		 */
		private ArrayList<IGeomNode> nodes = new ArrayList<IGeomNode>();
		private NodeBuilder builder = null;

		/** Adds a node representing {@code npolys} polygons. */
		public void add(final IGeomNode node, final int npolys) {
			// Nodes with children are never joined; the open run is flushed first so output order
			// matches input order.
			if (!(node.getChildren().isEmpty())) {
				if (builder != null) nodes.add(builder.finish());
				builder = null;
				nodes.add(node);
				return;
			}

			// A change of local transform ends the run: leaves with transforms T, T, U produce one
			// node grouping the first two under T and a separate node under U.
			if (builder != null && !(builder.xform.equals(node.getLocalTransform()))) {
				nodes.add(builder.finish());
				builder = null;
			}

			if (builder == null) builder = new NodeBuilder(node.getLocalTransform());

			builder.add(node.getLocalGeom(), npolys, node.getLocalElements());
		}

		/** Gets the resultant node. */
		public IGeomNode finish() {
			if (builder != null) nodes.add(builder.finish());

			// A lone node is returned directly instead of being wrapped in a parent.
			if (nodes.size() == 1) return nodes.get(0);

			nodes.trimToSize();
			return GeomNodeUtil.newNode(nodes);
		}
	}

	/** Merges the polygon layers together. */
	private static class NodeBuilder {
		ITransform xform = null;
		ElementsBuilder elems = null;
		List<IGeom> geoms = null;

		public NodeBuilder(final ITransform xform) {
			this.xform = xform;
			elems = new ElementsBuilder();
			geoms = new ArrayList<IGeom>();
		}

		/** Adds a node representing {@code npolys} polygons. */
		public void add(final IGeom node, final int npolys, final IPropertySet elist) {
			geoms.add(node);
			// Geometry and element properties are appended in the same order, and npolys tells the
			// elements builder how many polygons this entry covers.
			elems.add(elist, npolys);
		}

		/** Gets the resultant node. */
		public IGeomNode finish() {
			// All collected geometry is grouped into one geometry under the shared transform.
			final IGeom geom = GeomUtil.group(geoms);
			final IPropertySet elems = this.elems.finish();
			return GeomNodeUtil.newNode(xform, geom, elems);
		}
	}
}
