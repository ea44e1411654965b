/*
 * Keeps a two-way record of which holes lie near which obstructions, updated lazily in batches.
 * add, update and remove only queue objects in a dirty set or drop their existing links. The
 * no-argument update() then searches the domain's geometry locator around each queued object's
 * bounds and stores each link on both sides. Each affected obstruction gets an appearance change
 * event, and these events are sent between the domain's pauseUpdates and resumeUpdates calls.
 * Disabling clears all state, and while disabled every mutator returns without doing anything.
 */
package eltabex.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.geom.IGeomSource;
import eltabex.util.LWIdentityHashSet;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

public class GeomProximity
{
  /**
   * When false, the map and dirty set stay empty. Re-enabling does not rebuild them, so objects
   * added while disabled get no links until they are added or updated again.
   */
  private boolean d_enabled = true;
  private final PyroMod d_domain;
  /**
   * Symmetric: if B is in A's set then A is in B's set, which disconnect relies on. An object with
   * no neighbours has no entry at all, so a missing key and an empty result mean the same thing.
   */
  private final Map<IGeomSource,LWIdentityHashSet<IGeomSource>> d_proximityMap;

  /** objs 'added' to domain but not yet in prox map */
  private Set<IGeomSource> d_dirty;


  /**
   * Used when the queued object is a hole, so its candidates are obstructions.
   */
  private static final Predicate<FDSObject> s_holeTargetFilter = new Predicate<FDSObject>() {
    public boolean test(FDSObject t){
      return (t instanceof IObstruction);
    }
  };

  /**
   * Used when the queued object is an obstruction, so its candidates are holes.
   */
  private static final Predicate<FDSObject> s_holeFilter = new Predicate<FDSObject>() {
    public boolean test(FDSObject t){
      return (t instanceof IHole);
    }
  };

  private static Set<IGeomSource> newDirtySet()
  { return new LinkedIdentityHashSet<>(); }
  
  //------------------------------------------------------------------
  
  public GeomProximity(PyroMod domain)
  {
    d_domain = domain;

    d_proximityMap = new IdentityHashMap<>();
    d_dirty = newDirtySet();
  }

  public void setEnabled(boolean flag){
    if(flag == d_enabled) return;
    
    d_enabled = flag;
    if(!d_enabled){
      d_proximityMap.clear();
      d_dirty = newDirtySet();
    }
  }

  //------------------------------------------------------------------

  /** add new geometry */
  public void add(IGeomSource obj) {
    if (!d_enabled) return;
    // Links are not computed here; they appear only after the next update().
    d_dirty.add(obj);
  }

  /** remove geometry */
  public void remove(IGeomSource obj){
    if(!d_enabled) return;
    // Links are dropped first so that former neighbours get their appearance events before the
    // object leaves the dirty set.
    disconnect(obj);
    d_dirty.remove(obj);
  }

  /** update geometry */
  public void update(IGeomSource obj) {
    if (!d_enabled) return;
    // Old links are dropped and the object is queued again, so its links are rebuilt from its
    // current bounds on the next update().
    disconnect(obj);
    d_dirty.add(obj);
  }

  //------------------------------------------------------------------
  
  private void disconnect(IGeomSource obj){
    // Removes obj from each neighbour's set, drops a neighbour's entry once its set is empty, and
    // notifies that neighbour. Then obj's own entry is removed.
    LWIdentityHashSet<IGeomSource> prox = d_proximityMap.get(obj);
    if (prox == null) return; 
    
    for (IGeomSource other : prox) {
      LWIdentityHashSet<IGeomSource> otherProx = d_proximityMap.get(other);
      assert(otherProx != null);
      otherProx.remove(obj);
      if (otherProx.isEmpty()) d_proximityMap.remove(other);
      fireUpdate(other);
    }
    d_proximityMap.remove(obj);
    fireUpdate(obj);
  }

  private void fireUpdate(IGeomSource obj){
    // Only obstructions are notified; holes and other sources are ignored.
    if (obj instanceof IObstruction) {
      ((IObstruction)obj).changedEvt(PyroMod.EVT_APPEARANCE);
    }
  }

  //------------------------------------------------------------------
  
  /** 
   * Process new changes. Must be called regularly for changes to propagate.
   */
  public void update()
  { 
    // Returning early also skips the locator refresh and the pause/resume of domain updates.
    if (d_dirty.isEmpty()) return;

    
    // Runs before any findf query below, so the searches use the locator's refreshed state.
    d_domain.getGeomLocator().updateDirty();
    
    theTimer timer = new theTimer();
    
    // All changedEvt calls in the loop fall between this pause and the resume at the end.
    d_domain.pauseUpdates();

    for (Object obj0 : d_dirty) {
      // Dirty entries that are not FDSObjects are dropped without links when the set is replaced
      // below.
      if (obj0 instanceof FDSObject == false) continue;

      FDSObject obj = (FDSObject)obj0;
      Collection<? extends IGeomSource> nearObjs = null;
      // An object that is both a hole and an obstruction takes the hole branch. An object that is
      // neither gets null and is skipped.
      if (obj instanceof IHole) {
        nearObjs = findHoleTargets(obj);       
      } else if (obj instanceof IObstruction) {
        nearObjs = findNearHoles(obj);       
      }

      if (nearObjs == null || nearObjs.isEmpty()) continue;
      
      // Links are recorded both ways. Example: hole H finds obstructions O1 and O2, giving
      // H:{O1,O2}, O1:{H} and O2:{H}. If O1 is also queued, its own pass adds H again, and the
      // sets absorb the duplicate.
      getNearObjsForAdd(obj).addAll(nearObjs);
      
      for (IGeomSource other : nearObjs) {
        getNearObjsForAdd(other).add(obj);
        fireUpdate(other);
      }
      fireUpdate(obj);

    }
    // A fresh set replaces the old one instead of clearing it.
    d_dirty = newDirtySet();

    // The timing line is printed only when the "dev" system property is set.
    if(System.getProperty("dev") != null)
      System.out.println("updated geom prox " + timer.curr());

    d_domain.resumeUpdates();
  }

  private Collection<? extends IGeomSource> findHoleTargets(IGeomSource obj){
    return findNearObjs(obj, s_holeTargetFilter);
  }

  /** Find nearby holes */
  private Collection<? extends IGeomSource> findNearHoles(IGeomSource obj){
    return findNearObjs(obj, s_holeFilter);
  }

  private Collection<FDSObject> findNearObjs(IGeomSource obj, Predicate<FDSObject> lookFor){
    // The query box is the object's axis-aligned bounds in float form. The collector keeps hits
    // that are FDSObjects accepted by lookFor.
    AABox bounds = GeomUtil.getBounds(obj); 
    GeomLocator.Collector<FDSObject> col = 
        new GeomLocator.Collector<>(FDSObject.class,lookFor);
    
    d_domain.getGeomLocator().findf((ITest) bounds.toAABoxf(), col, true);

    return col.coll;
  }

  /** get near Objs set for add operations; create if necessary */
  private LWIdentityHashSet getNearObjsForAdd(IGeomSource obj){
    // Creates and stores an empty set on first use, so callers can add to the result directly.
    LWIdentityHashSet prox = d_proximityMap.get(obj);
    if(prox == null){
      prox = new LWIdentityHashSet();
      d_proximityMap.put(obj,prox);
    }
    return prox;
  }
  
  //------------------------------------------------------------------

  public Collection<? extends IGeomSource> getNearObjs(IGeomSource obj){
    LWIdentityHashSet prox = d_proximityMap.get(obj);
    // Returns the stored set itself rather than a copy, so it reflects later changes. Unknown
    // objects get the shared empty list.
    return prox != null ? prox : Collections.EMPTY_LIST;
  }

}
