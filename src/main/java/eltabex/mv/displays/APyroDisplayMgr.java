/*
 * Keeps one display per modeling object in an identity map, builds displays through the subclass
 * hooks, and places each display's displayable pieces into the scene that the scene map gives for
 * each render target. Model events enter through processEvents: accepted added objects get new
 * displays in the scenes, removed ones leave the scenes and are disposed, and changed ones get
 * visibility, selection or full updates, followed by a repaint. A per-class count of held objects
 * records which types are present, so a notification from the display filter only triggers a
 * visibility pass when it concerns one of them. Swapping the scene map moves every display from
 * the old scenes to the new ones.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;

/**
 * Abstract base for display managers.
 *
 * @param <T>
 *            type of modeling obj
 * @param <D>
 *            type of display
 */
public abstract class APyroDisplayMgr<T,D extends IPyroDisplay> implements IPyroDisplayMgr<T>, Observer {

    /**
     * Source of the selection model read by isSelected.
     */
    private final PyroMod d_mediator;
    private final ModelView d_mv;
    /**
     * Not final because setScene replaces it; a target that maps to an empty Optional receives no
     * objects.
     */
    private TargetSceneMap d_scenes;
    /**
     * Identity map, so two equal but distinct objects each get their own display.
     */
    private final Map<T,D> d_displayMap;
    /**
     * Number of held objects per exact runtime class; a key exists only while its count is
     * positive, and the keys feed getFilterTypes.
     */
    private final Map<Class<?>,Count> d_typeCounts;
    /**
     * May be null, in which case isFiltered is always false and update ignores notifications.
     */
    private final DisplayFilter d_displayFilter;
    private final IPyroDisplayMgr.ObjFilter<T> d_filter;

    /** Create display; may return null */
    protected abstract D createDisplay(T obj, boolean vis, boolean sel);
    /**
     * Used both when a display is created and on every later visibility refresh.
     */
    protected abstract boolean isVisible(T obj);

    public static TargetSceneMap newSceneMap(final ModelScene scene) {
        // Only NORMAL maps to the given scene; every other target yields empty, so pieces for
        // those targets are never added anywhere.
        return (target) -> {
            switch (target) {
            case NORMAL:
                return Optional.of(scene);

            default:
                return Optional.empty();
            }
        };
    }

    /**
     * Constructor.
     *
     * @param scenes
     *            scenes to hold displays
     * @param m
     *            model mediator for semantic nav
     * @param filterCls
     *            type of object managed by display manager
     * @param displayFilter
     *            filter for display; may be null
     */
    public APyroDisplayMgr(PyroMod m, ModelView mv, TargetSceneMap scenes, Class<T> filterCls, DisplayFilter displayFilter) {
        this(m, mv, scenes, displayFilter, new ObjFilter<>(filterCls));
    }

    /**
     * Constructor.
     *
     * @param d_scenes
     *            scenes to hold displays
     * @param mediator
     *            model mediator for semantic nav
     * @param displayFilter
     *            filter for display; may be null
     * @param filter
     *            the obj filter
     */
    public APyroDisplayMgr(final PyroMod mediator, final ModelView mv, final TargetSceneMap d_scenes, final DisplayFilter displayFilter, final ObjFilter<T> filter) {
        super();

        this.d_mediator = mediator;
        this.d_mv = mv;
        this.d_scenes = d_scenes;
        this.d_displayMap = new IdentityHashMap<>();
        this.d_typeCounts = new HashMap<>();
        d_displayFilter = displayFilter;
        // Registers this manager so that filter changes arrive in update.
        if (d_displayFilter != null)
            d_displayFilter.addWeakObserver(this);
        d_filter = filter;
    }

    @Override
    public ObjFilter<T> getObjFilter() { return d_filter; }

    @Override
    public void updateClipping(final ClippingManager mgr) { }

    protected Collection<? extends Class<?>> getFilterTypes() { return d_typeCounts.keySet(); }

    public ModelView getMV() { return d_mv; }

    protected void repaint() {
        d_mv.getRenderComp().repaint();
    }

    /**
     * Objects without a display are skipped, so the result keeps input order but may be shorter
     * than the input.
     */
    protected List<D> getDisplays(final Collection<? extends T> objs) {
        final List<D> displays = new ArrayList<>(objs.size());
        for (final T obj: objs) {
            final D display = d_displayMap.get(obj);
            if (display != null)
                displays.add(display);
        }
        return displays;
    }

    /**
     * Each display appends its pieces for the target to one shared list, so the scene gets a
     * single batched call.
     */
    protected List<IDisplayable> getDisplays(final RenderTarget target, final Collection<D> displays) {
        final ArrayList<IDisplayable> dobjs = new ArrayList<>(displays.size());
        for (final D display: displays)
            display.getDisplayObjs(target, dobjs);
        return dobjs;
    }

    /**
     * Only objects that already have displays are affected; nothing is created here.
     */
    @Override public void addToScene(final Collection<? extends T> objs) {
        addDisplays(d_scenes, objs, getDisplays(objs));
    }

    @Override public void removeFromScene(final Collection<? extends T> objs) {
        removeDisplays(d_scenes, getDisplays(objs));
    }

    protected void addDisplays(final Function<RenderTarget,Optional<ModelScene>> scenes, final Collection<? extends T> objs, final Collection<D> displays) {
        // Targets whose scene is absent are skipped without asking the displays for pieces.
        for (final RenderTarget target: RenderTarget.values())
            scenes.apply(target).ifPresent((scene) -> scene.addObjects(getDisplays(target, displays)));
    }

    protected void removeDisplays(final Function<RenderTarget, Optional<ModelScene>> scenes, final Collection<D> displays) {
        for (final RenderTarget target: RenderTarget.values())
            scenes.apply(target).ifPresent((scene) -> scene.removeObjects(getDisplays(target, displays)));
    }

    /**
     * Acts only on a non-null class argument from its own filter. A match in either direction
     * counts: a notification for a supertype or a subtype of any held class qualifies. The return
     * keeps filterChanged to one pass even when several held classes match.
     */
    @Override public void update(final Observable obs, final Object arg) {
        if ((d_displayFilter != null) && (obs == d_displayFilter) && (arg != null)) {
            final Class<?> cls = (Class<?>) arg;
            for (final Class<?> filterCls: getFilterTypes()) {
                if (cls.isAssignableFrom(filterCls) || filterCls.isAssignableFrom(cls)) {
                    filterChanged(d_displayFilter, cls);
                    return;
                }
            }
        }
    }

    protected void filterChanged(final DisplayFilter displayFilter, final Class<?> cls) {
        // Only entries whose runtime class is the notified class or a subclass of it get their
        // visibility refreshed.
        for (final Map.Entry<T, D> entry: d_displayMap.entrySet()) {
            if (cls.isAssignableFrom(entry.getKey().getClass()))
                updateVisibility(entry.getKey(), entry.getValue());
        }
    }

    protected DisplayFilter getFilter() {
        return d_displayFilter;
    }

    protected boolean isFiltered(final Object obj) {
        return (d_displayFilter != null) && d_displayFilter.filter(obj);
    }

    @Override
    public D getDisplay(final T obj) {
        return d_displayMap.get(obj);
    }

    public PyroMod getMediator() {
        return d_mediator;
    }

    @Override
    public Function<RenderTarget,Optional<ModelScene>> getScenes() {
        return d_scenes;
    }

    // Look Up

    protected Map<T, D> getDisplayMap() { return d_displayMap; }

    // Mutators

    public void setScene(final TargetSceneMap newScenes) {
        // The same reference means nothing to move, so the remove and re-add are skipped.
        if (newScenes == d_scenes)
            return;
        // Removal must use the old map before it is replaced, or the displays would stay in the
        // old scenes.
        removeDisplays(d_scenes, d_displayMap.values());
        d_scenes = newScenes;
        addDisplays(d_scenes, d_displayMap.keySet(), d_displayMap.values());
    }

    @Override
    public void removeAll() {
        removeDisplays(d_scenes, d_displayMap.values());
        // Runs after removal from the scenes and before the clear, because it iterates the map's
        // values.
        disposeDisplays(d_displayMap.values());
        d_displayMap.clear();
        d_typeCounts.clear();
    }

    private void disposeDisplays(final Collection<D> displays) {
        final ArrayList<IDisplayable> dobjs = new ArrayList<>(1);
        // Disposes pieces only for targets that currently have a scene; the one reused list is
        // cleared after each display so pieces are not disposed twice.
        for (final RenderTarget target: RenderTarget.values()) {
            d_scenes.apply(target).ifPresent((scene) -> {
                for (final IPyroDisplay display: displays) {
                    display.getDisplayObjs(target, dobjs);
                    for (final IDisplayable dobj: dobjs)
                        dobj.dispose();
                    dobjs.clear();
                }
            });
        }
    }

    @Override
    public void updateAll() {
        updateDisplays(getObjs());
    }

    public Collection<T> getObjs() { return d_displayMap.keySet(); }

    @Override
    public void processEvents(final Events events, final EventResult result) {
        // Events are narrowed by the filter's accepted type, its rejected types and its predicate
        // before any display work.
        final IEventRecord<T> evts = events.getEvents(d_filter.acceptType, d_filter.rejectTypes).filter(d_filter.filter);
        final Set<T> added = evts.getAddedObjs();
        final Set<T> deleted = evts.getRemovedObjs();
        // Additions run before removals, then changes are applied to the surviving displays.
        addDisplays(added);
        removeDisplays(deleted);
        updateDisplays(events, evts);
    }

    public void addDisplays(final @SuppressWarnings("unchecked")T... objs) {
        addDisplays(Arrays.asList(objs));
    }

    @Override
    public void addDisplays(final Collection<? extends T> objs) {
        // Returns early on empty input, skipping the scene calls.
        if (objs.isEmpty())
            return;

        final ArrayList<D> displays = new ArrayList<>(objs.size());

        for ( final T obj: objs ) {
            // A null from createDisplay leaves the object without a map entry or count, and out of
            // the scene batch.
            final D display = createDisplay(obj, isVisible(obj), isSelected(obj));
            if (display != null) {
                addDisplay(obj, display);
                displays.add(display);
            }
        }

        addDisplays(d_scenes, objs, displays);
    }

    public void removeDisplays(final @SuppressWarnings("unchecked") T... objs) {
        removeDisplays(Arrays.asList(objs));
    }

    @Override
    public void removeDisplays(final Collection<? extends T> objs) {
        if (objs.isEmpty())
            return;
        final ArrayList<D> displays = new ArrayList<>(objs.size());
        for (final T obj: objs) {
            // removeDisplay also lowers the class count; objects with no display are ignored.
            final D display = removeDisplay(obj);
            if (display != null)
                displays.add(display);
        }
        removeDisplays(d_scenes, displays);
        // Pieces are disposed only after they have left the scenes.
        disposeDisplays(displays);
    }

    protected void addDisplay(final T obj, final D display) {
        final D prev = d_displayMap.put(obj, display);
        // Replacing an existing display for the same object does not raise the count, so counts
        // track distinct objects.
        if (prev == null)
            incrementCount(obj.getClass());
    }

    protected D removeDisplay(final T obj) {
        final D display = d_displayMap.remove(obj);
        if (display != null)
            decrementCount(obj.getClass());
        return display;
    }

    /**
     * Example: adding two objects of one class gives a count of 2; removing one leaves 1, and
     * removing the second drops the key.
     */
    private void incrementCount(final Class<?> cls) {
        Count count = d_typeCounts.get(cls);
        if (count == null) {
            count = new Count();
            d_typeCounts.put(cls, count);
        }
        count.val++;
    }

    private void decrementCount(final Class<?> cls) {
        final Count count = d_typeCounts.get(cls);
        if (count != null) {
            count.val--;
            // Removing the key at zero keeps getFilterTypes limited to classes still present.
            if (count.val <= 0)
                d_typeCounts.remove(cls);
        }
    }

    protected void updateDisplays(final Events events, final IEventRecord<T> evts) {
        Set<? extends T> visOrEnableObjs = evts.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_ENABLED_CHANGED);
        Set<? extends T> selObjs = evts.getChangedObjs(PyroMod.EVT_SEL);

        final Set<? extends T> updateObjs = getUpdateObjs(events, evts);
        if (!updateObjs.isEmpty()) {
            // Objects that get a full update are dropped from the visibility and selection sets,
            // because updateDisplay refreshes both. An object with both a selection change and
            // another change goes only through updateDisplay.
            final IdentityHashSet<T> visNonUpdateObj = new IdentityHashSet<>(visOrEnableObjs);
            visNonUpdateObj.removeAll(updateObjs);
            visOrEnableObjs = visNonUpdateObj;
            final IdentityHashSet<T> selNonUpdateObj = new IdentityHashSet<>(selObjs);
            selNonUpdateObj.removeAll(updateObjs);
            selObjs = selNonUpdateObj;
        }

        updateVisibility(visOrEnableObjs);
        updateSelection(selObjs);
        updateDisplays(updateObjs);

        // Repaints when the record reports a modification or any full update ran.
        if (evts.isModified() || !updateObjs.isEmpty())
            repaint();
    }

    protected Set<? extends T> getUpdateObjs(final Events events, final IEventRecord<T> evts) {
        // Subclasses can override this to choose which changed objects get a full updateDisplay
        // instead of only the lighter refreshes.
        return evts.getChangedNotOfType(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_SEL);
    }

    @Override
    public void updateDisplays(final Collection<? extends T> objs) {
        for (final T obj: objs) {
            final D display = getDisplay(obj);
            if (display != null )
                updateDisplay(obj, display);
        }
    }

    protected void updateDisplay(final T obj, final D display) {
        // Selection and visibility are reapplied after the display's own update, so that update
        // cannot leave them stale.
        display.update();
        updateSelection(obj, display);
        updateVisibility(obj, display);
    }

    protected void updateVisibility(final Collection<? extends T> objs) {
        for (final T obj: objs) {
            final D display = getDisplay(obj);
            if (display != null )
                updateVisibility(obj, display);
        }
    }

    protected void updateVisibility(final T obj, final D display) {
        // Visibility comes from the subclass hook, which may consult isFiltered.
        display.setVisible(isVisible(obj));
    }

    protected void updateSelection(final Collection<? extends T> objs) {
        for (final T obj: objs) {
            final D display = getDisplay(obj);
            if (display != null )
                updateSelection(obj, display);
        }
    }

    protected void updateSelection(final T obj, final D display) {
        display.setSelected(isSelected(obj));
    }

    protected boolean isSelected(final T obj) {
        // Selection state always comes from the mediator's selection model.
        return d_mediator.getSelectionModel().isSelected(obj);
    }

    @Override
    public void setTransform(final Matrix4d tlm) {
        // The same matrix is applied to every scene that is present.
        for (final RenderTarget target: RenderTarget.values())
            d_scenes.apply(target).ifPresent((scene) -> scene.setTransform(tlm));
    }

    /**
     * Mutable holder, so a count changes in place without putting the map entry again.
     */
    private static class Count {
        public int val = 0;

        @Override
        public String toString() {
            return Integer.toString(val);
        }
    }

    /**
     * Named function type, so scene maps can be written as lambdas, as newSceneMap does.
     */
    public interface TargetSceneMap extends Function<RenderTarget,Optional<ModelScene>> {
    }
}
