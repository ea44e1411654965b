package eltabex.domain;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxf;
import thunderheadeng.geometry.RTreef;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

/**
 * an R-Tree key'd by the bounding box of some geometry. Geometry with infinite
 * bounds is kept in a separate set and reported as intersecting every search.
 */
public class GeomLocator  {

	private static Set<IDisplayableGeomSrc> newDirtySet() {
		return new LinkedIdentityHashSet<>();
	}
	
	private Set<IDisplayableGeomSrc> d_dirtyGeom = newDirtySet();
	/**
	 * Holds only boxes that fit in float; boxes that overflow float are logged and left out of
	 * every search.
	 */
	private final RTreef<IDisplayableGeomSrc> d_finite = new RTreef<>(2, 16);
	/**
	 * Geometry with infinite bounds is reported as INTERSECTS for every test, without its box
	 * being checked.
	 */
	private final Set<IDisplayableGeomSrc> d_infinite = new LinkedIdentityHashSet<>();
	
	
	public GeomLocator() {
	}
	
	/** notify this geomlocator that geom has been added to the spatial data set, if it      
	 * has not already been. 
	 * @param newGeom supplies the geometry who's bounding box is used 
	 */
	public void add(IDisplayableGeomSrc newGeom){
		// Indexing is deferred; nothing is searchable until updateDirty runs.
		d_dirtyGeom.add(newGeom);
	}

	/** notify this geomlocator that geom has been removed from the spatial data set, if it       
	 * is currently in the dataset
	 * @param finalGeom supplies the geometry who's bounding box is used 
	 */
	public void remove(IDisplayableGeomSrc finalGeom){
		// Removes at once from every set, so a removed geometry can never be re-indexed by a
		// pending update.
		d_finite.remove(finalGeom);
		d_infinite.remove(finalGeom);
		d_dirtyGeom.remove(finalGeom);
	}
	
	/** notify this geomlocator that its corresponding geom has changed its bounding box      
	 * {@link AABox}; the geometry is re-indexed before the next search.
	 * @param changedGeom supplies the geometry who's bounding box is used 
	 */
	public void update(IDisplayableGeomSrc changedGeom) {
		d_dirtyGeom.add(changedGeom);
	}

	/** needs to be invoked prior to a search to apply any updates to the data struct
	 *  accepting any updates made to the geometry, such as bounding box changes      
	 */ 
	public void updateDirty() {
		if (d_dirtyGeom.isEmpty()) return;
		
		theTimer t = new theTimer();
		for(IDisplayableGeomSrc geom : d_dirtyGeom){
			// Removing first keeps a geometry from being indexed twice, under its old box and its
			// new one.
			removeGeometry(geom);
			addGeometry(geom);
		}
		// A new set is made instead of clearing the one being iterated, so the loop finishes
		// before the dirty set is replaced.
		d_dirtyGeom = newDirtySet();	
		if (System.getProperty("dev") != null)
			System.out.println("updated geom search " + t.curr());		
	}
	
	private void addGeometry(IDisplayableGeomSrc geom){
		AABox b = geom.getBounds();
		if(b.isInfinite()){
			d_infinite.add(geom);
		}else{
			AABoxf bf = b.toAABoxf();
			if(bf.isInfinite()){
				System.err.printf("GeomLocator.addGeometry(geom=%s) - Error: double-precision bounding box can't fit into float.%n", 
						geom.toString());
			}else{
				d_finite.insert(bf, geom);
			}
		}
	}

	private void addGeometry(Collection<? extends IDisplayableGeomSrc> allGeom){
		for( IDisplayableGeomSrc geom : allGeom )
			addGeometry(geom);
	}
	private boolean removeGeometry(IDisplayableGeomSrc geom){
		d_finite.remove(geom);
		d_infinite.remove(geom);
		return true;
	}
	private boolean removeGeometry(Collection<? extends IDisplayableGeomSrc> allGeom){
		boolean b = true;
		for( IDisplayableGeomSrc geom : allGeom )
			b &= removeGeometry(geom);
		return b;
	}


	public void find(final ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, boolean includeHidden) {
		findf(new ITest<AABoxf>() {
			@Override public Containment test(AABoxf b) {
				// Float bounds are widened back to double so callers can use AABox tests.
				return test.test(new AABox(
					b.getMinX() , b.getMinY(), b.getMinZ(),
					b.getMaxX(), b.getMaxY(), b.getMaxZ()
				));
			}
		}, result, includeHidden);
	}
	public void findf(ITest<AABoxf> test, IResult<? super IDisplayableGeomSrc> result, boolean includeHidden) {
		// Every search flushes pending changes first, so results reflect the current bounds.
		updateDirty(); 
		find(test, result, d_finite, includeHidden);
		
		find(result, d_infinite, includeHidden);

	}
	private void find(ITest<AABoxf> test, IResult<? super IDisplayableGeomSrc> result, RTreef<IDisplayableGeomSrc> t, boolean includeHidden) {
		IResult<? super IDisplayableGeomSrc> resultx = result;
		 
		if (!includeHidden) {
			// The visibility filter is applied when the tree reports a match, so hidden geometry
			// is skipped.
			resultx = new IResult<IDisplayableGeomSrc>() {

				@Override public void mark(IDisplayableGeomSrc what, Containment contains) {
					// check visibility
					if (!what.isVisible())
						return;
					result.mark(what, contains);
				}};
		}

		t.find(test, resultx);
	}
	
	
	private void find(IResult<? super IDisplayableGeomSrc> result, Set<IDisplayableGeomSrc> geoms,  boolean includeHidden){
		// No test is applied here; infinite geometry is reported for every search.
		for( IDisplayableGeomSrc o : geoms ) {

			// check visibility
			if (!includeHidden) {
				if (!o.isVisible()) continue;
			}
			
			result.mark( o , Containment.INTERSECTS );
		}
	}
	
	public static class Collector<T extends IDisplayableGeomSrc> extends CollResult<IDisplayableGeomSrc, T> {
		public Collector(Class<T> cls) {
			this(cls, Filters.acceptAll(cls));
		}
		
		public Collector(Class<T> cls, Predicate<T> filter) {
			super(cls, filter);
		}
	}
}
