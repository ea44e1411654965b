/*
 * Adapts one geometry node to the pyroloader node interface: it reports the node's local transform
 * as 16 row-major doubles, its geometry through the shared DataStore, its children, and
 * per-primitive element data such as UVs, normals, creases and winding. Element requests explode
 * the node's geometry into primitives, transform them once and cache the result, then walk the
 * primitives in lockstep with a property iterator and the node's orientation sources. Each result
 * row holds one value per polygon vertex, or is null for primitives that carry no data.
 */
package eltabex.io.extloader;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroPrimProps;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class GeomNodeWrapper implements IPyroGeomNode {
	private final DataStore d_store;
	
	// TODO: is there a "full" (xformed) version of this geom?
	private final IGeomNode d_node;
	
	/**
	 * Filled by the first getCachedPrims call with the primitives of the local geometry under that
	 * call's transform; later calls return this list without transforming again.
	 */
	private List<IPrimitive> d_cachedPrims;
	
	public GeomNodeWrapper(DataStore store, IGeomNode node) {
		this.d_store = store;
		this.d_node = node;
	}
	@Override
	public double[] getTransform() {
		// Identity transforms share the static array instead of allocating a new one.
		if(d_node.getLocalTransform().isIdentity())
			return DataStore.IDENTITY_XFORM;
		
		double[] xform = new double[16];
		Matrix4d m = d_node.getLocalTransform().toMatrix(false);
		// Row i, column j goes to index i*4+j, so the array is row-major, as in
		// DataStore.IDENTITY_XFORM.
		for(int i = 0; i < 4; i++) {
			for(int j = 0; j < 4; j++) {
				xform[i*4+j] = m.getElement(i, j);
			}
		}
		
		return xform;
	}
	@Override
	public IPyroGeom getGeom() {
		return d_store.getGeom(d_node.getLocalGeom());
	}
	@Override
	public <T> T[][]getElements(double[] xform, Elem<T> desc, List<IPyroPrimProps> props) {
		// The caller's 16 doubles become the parent transform applied to the primitives, and the
		// props list is turned back into native props one primitive at a time.
		return getElements(d_store, d_node, getCachedPrims(new MatrixXform(new Matrix4d(xform))), desc, getPropIterator(props));
	}
	private Iterator<IPrimProps> getPropIterator(List<IPyroPrimProps> props) {
		// Maps lazily, so each wrapper is looked up in the store only when the element walk asks
		// for the next primitive.
		return new MappedIterator<>(props.iterator(), prop -> d_store.getNativeProps(prop));
	}
	protected List<IPrimitive> getCachedPrims(ITransform xform) {
		if(d_cachedPrims == null) {
			// The caller's transform is concatenated with the node's local transform, and each
			// primitive is transformed by the combined info.
			TransformInfo tInfo = xform.concatenate(d_node.getLocalTransform()).getInfo();
			d_cachedPrims = GeomUtil.explode(d_node.getLocalGeom(), IPrimitive.class);
			d_cachedPrims = new ArrayList<IPrimitive>(theUtil.map(d_cachedPrims, prim -> prim.transform(tInfo, 0)));
		}
		return d_cachedPrims;
	}
	@Override
	public Map<String, PyroPoint2d[][]> getUVElements(double[] xform, List<IPyroPrimProps> props) {
		Map<String, IElemSource<Point2d>> uvElements = d_node.getLocalElements().get(Elements.UV);
		// Without any UV sets an empty map is returned and no primitives are built.
		if(uvElements.isEmpty()) return Collections.emptyMap();
		Map<String, PyroPoint2d[][]> result = new HashMap<>();
		List<IPrimitive> prims = getCachedPrims(new MatrixXform(new Matrix4d(xform)));
		for(Map.Entry<String, IElemSource<Point2d>> entry : uvElements.entrySet()) {
			IElemSource<Point2d> source = entry.getValue();
			Map<Point2d, PyroPoint2d> cache = new HashMap<>();
			class FindUV implements Function<Point2d, PyroPoint2d> {

				@Override
				public PyroPoint2d apply(Point2d p) {
					return new PyroPoint2d(p.x, p.y);
				}
				
			}
			// Unlike the UV branch of getElements, every primitive here reads the set named by the
			// map key, whatever texture its material has; only primitives whose material has an
			// appearance get a row.
			PyroPoint2d uvs[][] = getElements(d_store, d_node, prims, PyroPoint2d.class, getPropIterator(props), Point2d.class, (i, primProps) -> source.getPrimSource(i), p -> cache.computeIfAbsent(p, new FindUV()), Mapping.FACE_VERT, primProps -> {
				Surface material = (Surface) primProps.getMaterial();
				return material != null && material.getAppearance() != null;
			});
			result.put(entry.getKey(), uvs);
		}
		return result;
	}
	
	public enum Mapping {
		FACE_VERT,
		PRIM,
	}
	
	/**
	 * Chooses the element property, value conversion, mapping and filter for the requested
	 * descriptor; a descriptor it does not handle gets an empty 0x0 array.
	 */
	public static <T,NT> T[][] getElements(DataStore store, IGeomNode node, List<IPrimitive> prims, Elem<T> desc, Iterator<IPrimProps> propItr) {
		// find the element mesh that provides this type of data
		if(desc.equals(UV)) { // is UV, which is contained on Surface, not Appearance
			Map<Point2d, PyroPoint2d> cache = new HashMap<>();
			class FindUV implements Function<Point2d, PyroPoint2d> {

				@Override
				public PyroPoint2d apply(Point2d p) {
					return new PyroPoint2d(p.x, p.y);
				}
				
			}
			// The UV source is chosen per primitive from the uvSet of its material's diffuse
			// texture, so primitives in one node may read different UV sets.
			Map<String, IElemSource<Point2d>> uvElements = node.getLocalElements().get(Elements.UV);
			return (T[][])getElements(store, node, prims, PyroPoint2d.class, propItr, Point2d.class, (i, primProps) -> {
				
				// Primitives with no material or no diffuse texture get no UVs, and the walk gives
				// them null rows.
				Texture tex = primProps.getMaterial() != null ? primProps.getMaterial().getAttributes().getTexture(MatChannel.DIFFUSE) : null;
				if(tex != null) {
					IElemSource<Point2d> source = uvElements.get(tex.uvSet);
					if(source == null) { // missing uvset??? resort to "default"..
						source = uvElements.get("teciuv0x193fa");
						// if still not found, return "no UVs"
						if(source == null) {
							return Elements.NO_UV;
						}
					}
					return source.getPrimSource(i);
				} else {
					return Elements.NO_UV;
				}
			}, p -> cache.computeIfAbsent(p, new FindUV()), Mapping.FACE_VERT, primProps -> {
				Surface material = (Surface) primProps.getMaterial();
				return material != null && material.getAppearance() != null;
			});
		}
		if(desc.equals(CCW)) {
			// Winding is stored once per primitive and copied to every vertex, so a
			// counter-clockwise triangle yields {TRUE, TRUE, TRUE}.
			return getElements(store, node, prims, desc, propItr, Elements.ORIENT, orient -> (T)(orient == Elements.Orient.CCW ? Boolean.TRUE : Boolean.FALSE), Mapping.PRIM, Predicates.alwaysTrue());
		}
		if(desc.equals(NORMAL)) {
			// Equal normals are turned into one shared PyroPoint3d, so vertices with the same
			// normal reference the same object in the result.
			Map<Vector3d, PyroPoint3d> cache = new HashMap<>();
			class FindNormal implements Function<Vector3d, PyroPoint3d> {

				@Override
				public PyroPoint3d apply(Vector3d t) {
					return new PyroPoint3d(t.x, t.y, t.z);
				}
				
			}
			
			return getElements(store, node, prims, desc, propItr, Elements.NORMAL, n -> (T)cache.computeIfAbsent(n, new FindNormal()), Mapping.FACE_VERT, Predicates.alwaysTrue());
		}
		if(desc.equals(CREASE)) {
			// Crease values pass through unchanged, cast to the requested type.
			return getElements(store, node, prims, desc, propItr, Elements.CREASE, b -> (T)b, Mapping.FACE_VERT, Predicates.alwaysTrue());
		}
		
		return (T[][])Array.newInstance(desc.type, 0, 0);
	}
	public static <T,NT> T[][] getElements(DataStore store, IGeomNode node, List<IPrimitive> prims, Elem<T> desc, Iterator<IPrimProps> propItr, Elements.ElemProp<NT> type, Function<NT,T> cvt, Mapping mapping, Predicate<IPrimProps> filter) {
		// Uses the node's full element source for this property; the resolver ignores the
		// primitive's props and only forwards the primitive index.
		IElemSource<NT> elements = node.getElements(type);
		return getElements(store, node, prims, desc.type, propItr, type.type, (primIndex, primProps) -> elements.getPrimSource(primIndex), cvt, mapping, filter);
	}
	
	/**
	 * Produces one row per primitive. A row is null for a non-polygon, for props the filter
	 * rejects, or for a NO_UV source; otherwise it holds one converted value per polygon vertex.
	 * propItr must yield at least one entry per primitive, or next() throws.
	 */
	private static <T,NT> T[][] getElements(DataStore store, IGeomNode node, List<IPrimitive> prims, Class<T> cls, Iterator<IPrimProps> propItr, Class<NT> type, BiFunction<Integer, IPrimProps, IElemSource<NT>> elementSourceResolver, Function<NT,T> cvt, Mapping mapping, Predicate<IPrimProps> filter) {
		// Orientation sources are read in primitive order and advanced on every iteration, so they
		// stay aligned with prims even when a row is skipped.
		Iterator<IElemSource<Elements.Orient>> orientItr = node.getLocalElements().get(Elements.ORIENT).getPrimIterator();

		@SuppressWarnings("unchecked")
		T[][] ccw = (T[][])Array.newInstance(cls, prims.size(), 0);
		int primIndex = 0;
		for(IPrimitive prim : prims) {
			IPrimProps props = propItr.next();
			IElemSource<NT> source = elementSourceResolver.apply(primIndex, props);
			IElemSource<Elements.Orient> primOrients = orientItr.next();
			
			if(!(prim instanceof IPolygon) || !filter.test(props)) {
				ccw[primIndex] = null;
			} else {
				IPolygon poly = (IPolygon)prim;
				int polyCount = PolyUtil.getNumVerts(poly);
				
				// The index must be advanced before continue, because the shared increment at the
				// end of the loop is skipped here.
				if(source == Elements.NO_UV) { // special-case "no UVs mean blank array"
					ccw[primIndex] = null;
					primIndex++;
					continue;
				}
				
				// generate a mesh for it
				ElementMesh<NT> mesh = source.generate(type, Collections.<IPolygon>singletonList(poly), primOrients, new UniformProps(props), polyCount, false);
				// The mesh is built from this one polygon, so its data always sits at primitive 0
				// of the mesh.
				switch(mapping) {
					case PRIM:
						T[] row1 = (T[])Array.newInstance(cls, polyCount);
						// PRIM mapping converts the single per-primitive value once and repeats it
						// for each vertex.
						Arrays.fill(row1, cvt.apply(mesh.getPrimElement(0)));
						ccw[primIndex] = row1;
						break;
					// FACE_VERT mapping converts each vertex's own value in polygon vertex order.
					case FACE_VERT:
						T[] row2 = (T[])Array.newInstance(cls, polyCount);
						for(int vertIndex = 0; vertIndex < polyCount; vertIndex++) {
							row2[vertIndex] = cvt.apply(mesh.getPrimVertElement(0, vertIndex));
						}
						ccw[primIndex] = row2;
						break;
				}
			}
			primIndex++;
		}
		
		return ccw;
	}
	
	@Override
	public IPyroGeomNode[] getChildren() {
		// Each call builds new child wrappers outside the store's node cache, so every child
		// starts with an empty primitive cache.
		Collection<? extends IGeomNode> defaultChildren = d_node.getChildren();
		IPyroGeomNode[] result = new IPyroGeomNode[defaultChildren.size()];
		int index = 0;
		for(IGeomNode child : defaultChildren) {
			result[index++] = new GeomNodeWrapper(d_store, child);
		}
		return result;
	}
	
}
