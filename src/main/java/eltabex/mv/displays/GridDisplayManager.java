/*
 * Keeps one GridDisplay per grid in sync with model events and registers each display with one
 * shared GridRenderer in the scene. Grids are merged with each other and with vents into per-grid
 * boundary faces and edges. These are cached in d_gridFaces and rebuilt lazily by updateBoundaries
 * after the cache is cleared. processEvents sorts changes into added, removed, fully changed and
 * state-only grids. Topology or color changes rebuild every grid through updateDisplay, while
 * selection and visibility changes use the direct setSelected and setVisible calls. Visibility
 * depends on camera type, snapper mode and the display filter.
 */
package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;

public class GridDisplayManager extends APyroDisplayMgr<Grid,GridDisplay> implements ColorChangedListener
{
    /** map of merged grid faces and partition info */
    private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;
    /**
     * One renderer that receives every display passed to addDisplays; it is added to the scene
     * once, at construction.
     */
    private final GridRenderer d_renderer;
    
    public GridDisplayManager(PyroMod mediator, ModelScene scene, ModelView view, DisplayFilter filter) {
        super(mediator, view, newSceneMap(scene), Grid.class, filter);
        view.getColors().addColorChangedListener(this);
        d_gridFaces = null;
        
        d_renderer = new GridRenderer();
        scene.addRenderableObjects(Arrays.asList(d_renderer));
    }
    
    /**
     * Each display marks itself dirty only if its floor actually changed; the repaint follows
     * regardless.
     */
    public void setActiveFloor(Floor floor) {
        for (GridDisplay disp : getDisplayMap().values()) {
            disp.setActiveFloor(floor);
        }
        repaint();
    }
    
    /**
     * Read from the model view on each call, so updateDisplay always applies the view's current
     * floor.
     */
    public Floor getActiveFloor() {
        return getMV().getCurrentFloor();
    }
    
    @Override
    protected Collection<? extends Class<?>> getFilterTypes() {
        return Arrays.asList(GridVis.Boundary.class, GridVis.Outline.class, GridVis.Divisions.class);
    }
    
    @Override
    protected void filterChanged(DisplayFilter filter, Class filterType) {
        updateAll();
    }
    
    @Override
    public void colorChanged(ColorChangedEvent event) {
        updateDisplays(getMediator().getGridManager().flatten());
    }
    
    private Surface getSurface() {
        Surface boundarySurf = getMediator().getSimParams().getMisc().getSurfDefault();
        return boundarySurf;
    }
    
    private NativeMaterial getBoundarySurf() {
        Surface boundarySurf = getSurface();
        NativeMaterial res = getMV().getDrawProps().getNativeMat(boundarySurf);
        return res;
    }
    
    @Override
    protected boolean isVisible(Grid grid) {
        return grid.isVisible();
    }
    
    @Override
    protected GridDisplay createDisplay(Grid grid, boolean newObj, boolean addedEdit) {
        GridDisplay disp = new GridDisplay(grid, getBoundarySurf(), getSurface());
        updateDisplay(grid, disp);
        return disp;
    }
    
    @Override
    protected void addDisplays(Function<RenderTarget, Optional<ModelScene>> scenes, Collection<? extends Grid> objs, Collection<GridDisplay> dispList) {
        // Registers each new display with the shared renderer rather than with a scene directly.
        for (IDisplayable disp: dispList) {
            d_renderer.addDisplay((GridDisplay)disp);
        }
    }
    
    @Override
    protected void removeDisplays(Function<RenderTarget, Optional<ModelScene>> scenes, Collection<GridDisplay> dispList) {
        for (IDisplayable disp: dispList) {
            d_renderer.removeDisplay((GridDisplay)disp);
        }
    }
    
    @Override
    public void addAll() {
        // Clearing the cache makes the next updateDisplay rebuild merged faces for all enabled
        // grids.
        d_gridFaces = null; // force reconstruct
        addDisplays(getMediator().getGridManager().flatten());
    }
    
    @Override
    public void processEvents(Events events, EventResult evtRes) {
        // Identity sets, so grids are compared by reference rather than by equals.
        Set<Grid> added = new IdentityHashSet();
        Set<Grid> removed = new IdentityHashSet();
        Set<Grid> changed = new IdentityHashSet();
        Set<Grid> state = new IdentityHashSet();
        boolean topologyUpdated = false;
        boolean recolorDisps = false;
        // Each affected channel triggers a repaint and pools its added, removed, general-change
        // and state-change grids into the four sets.
        for (EventChannel channel: events.getAffectedChannels(Grid.class)) {
            // repaint when tagged objects change
            repaint();
            
            Set<Grid> addedObjs = (Set)channel.getAddedObjs();
            Set<Grid> removedObjs = (Set)channel.getRemovedObjs();
            Set<Grid> changedObjs = (Set)channel.getChangedObjs(EventChannel.EVT_GENERAL);
            Set<Grid> selObjs = (Set)channel.getChangedObjs(PyroMod.EVT_SEL);
            Set<Grid> visObjs = (Set)channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
            Set<Grid> isEnabledObjs = (Set)channel.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);
            
            added.addAll(addedObjs);
            removed.addAll(removedObjs);
            changed.addAll(changedObjs);
            state.addAll(selObjs);
            state.addAll(visObjs);
            state.addAll(isEnabledObjs);
            
            // grids are merged with hole-punch between each other and around vents
            topologyUpdated |= !changedObjs.isEmpty() || !addedObjs.isEmpty() || !removedObjs.isEmpty() || !isEnabledObjs.isEmpty();
        }
        
        // A change to SimParams.Misc, which supplies the default surface, or to that surface's
        // appearance forces every display to be rebuilt with fresh colors.
        recolorDisps |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();
        for (EventChannel channel: events.getAffectedChannels(Surface.class)) {
            Surface surfDefault = getMediator().getSimParams().getMisc().getSurfDefault();
            for (Surface surf: (Set<Surface>)channel.getChangedObjs(Surface.EVT_APPEARANCE)) {
                if (surf == surfDefault) {
                    recolorDisps = true;
                    break;
                }
            }
        }
        
        for (EventChannel channel: events.getAffectedChannels(Vent.class)) {
            // requires complete block refresh esp. if add/remove
            if (channel.hasAddedObjs() || channel.hasRemovedObjs() ||
                   (channel.hasChangedObjs() && !channel.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED))) {
                // Only vent changes limited to selection or visibility skip the rebuild.
                topologyUpdated = true;
                break;
            }
        }
        
        if (topologyUpdated) {
            d_gridFaces = null;
        }
        
        // Example: a vent is edited while grid A is added. Every grid lands in changed, then A is
        // taken out again and left to addDisplays.
        if (topologyUpdated || recolorDisps) {
            changed.addAll(getMediator().getGridManager().flatten());
            changed.removeAll(added);
        }
        
        // changes in selection, visibility exclude full-topology change
        state.removeAll(changed);
        
        boolean anyChanges = false;
        // Add, remove and full updates always count as changes, while state-only grids count only
        // when they have a display.
        anyChanges |= !(added.isEmpty() && removed.isEmpty() && changed.isEmpty());
        
        addDisplays(added);
        removeDisplays(removed);
        // Grids with no display are skipped.
        for (Grid grid: changed) {
            GridDisplay disp = getDisplay(grid);
            if (disp != null) {
                updateDisplay(grid, disp);
            }
        }
        
        for (Grid grid: state) {
            GridDisplay disp = getDisplay(grid);
            if (disp != null) {
                anyChanges = true;
                GridDisplay gdisp = (GridDisplay)disp;
                gdisp.setSelected(isSelected(grid));
                // Uses the non-forced visibility, sent immediately without rebuilding the display
                // data.
                boolean[] vis = getVisibility(grid);
                gdisp.setVisible(vis[0], vis[1], vis[2]);
            }
        }
        
        if (anyChanges) {
            getMV().getRenderComp().repaint();
        }
    }
    
    @Override
    public void updateDisplay(Grid grid, GridDisplay disp) {
        // Refreshes the merged cache if stale, then applies every setting between pauseUpdates and
        // resumeUpdates, so the dirty marks below fall inside one pause.
        updateBoundaries();
        disp.pauseUpdates();
        disp.setActiveFloor(getActiveFloor());
        
        boolean forceVisible = false;
        GridMergeUtil.BoundaryInfo bi = d_gridFaces.get(grid);
        // A grid missing from the cache, such as a disabled grid excluded by the enabled filter,
        // is merged alone without vents and is forced visible in orthographic views.
        if (bi == null) {
            // grid not in the merged set; merge it on its own
            bi = GridMergeUtil.mergeGrids(Arrays.asList(grid), Collections.EMPTY_LIST).faces.get(grid);
            forceVisible = true;
            assert bi != null;
        }
        // The surface is set before setData because setData builds texture coordinates from the
        // stored surface.
        disp.updateBoundarySurface(getBoundarySurf(), getSurface());
        disp.setData(bi.faces, bi.boundaryEdges);
        
        // Requires the NORMAL scene to be present, because Optional.get throws otherwise.
        disp.updateActiveCamera(getScenes().apply(RenderTarget.NORMAL).get().getCamera());
        
        disp.updateColors();
        
        disp.updateSelected(isSelected(grid));
        boolean[] vis = getVisibility(grid, forceVisible);
        disp.updateOutlineVisible(vis[0]);
        disp.updateBoundaryVisible(vis[1]);
        disp.updateMeshVisible(vis[2]);
        
        disp.resumeUpdates();
    }
    
    private boolean[] getVisibility(Grid grid) {
        return getVisibility(grid, false);
    }
    
    /**
     * Returns outline, boundary-face and division flags in the order setVisible takes. Example: a
     * perspective camera with the grid visible and enabled and no filters gives all true. An
     * orthographic camera with snapper mode other than 2 and no forcing gives all false. With
     * snapper 2 or forcing, outline follows the filter, divisions are true and faces stay false.
     */
    private boolean[] getVisibility(Grid grid, boolean forceVisible) {
        boolean isOrtho = getScenes().apply(RenderTarget.NORMAL).get().getCamera() instanceof OrthoCamera;
        boolean tagVis = grid.isVisible() && grid.isEnabled();
        boolean divVis;
        if (isOrtho) {
            tagVis &= forceVisible || getMV().getCurrentSnapper() == 2;
            divVis = true;
        } else {
            divVis = !getFilter().isFilteringAllOf(GridVis.Divisions.class);
        }
        
        boolean outlineVis = tagVis && !getFilter().isFilteringAllOf(GridVis.Outline.class);
        boolean faceVis = tagVis && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class);
        boolean divisionVis = tagVis && divVis;
        boolean[] vis = new boolean[]{outlineVis, faceVis, divisionVis};
        return vis;
    }
    
    /**
     * Merges all enabled grids with every vent in one pass and keeps each grid's faces and edges
     * until a topology change clears the cache.
     */
    private void updateBoundaries() {
        if (d_gridFaces == null) {
            GridList gl = getMediator().getGridManager();
            Collection<Vent> vents = getMediator().getObstructions().flatten(Vent.class);
            Collection<Grid> svs = gl.flatten(new EnabledFilter());
            d_gridFaces = GridMergeUtil.mergeGrids(svs, vents).faces;
            assert svs.size() == d_gridFaces.size();
        }
    }
}
