package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * This handles creation and destruction of displays.
 */
public class DisplayManager implements IPyroDisplayMgr<Object>
{
    private final PyroMod d_domain;
    private final ModelView d_mv;

    private final ModelScene d_scene;
    private final ModelScene d_capsScene;
    private final ModelScene d_patchScene;
    private final ModelScene d_backgroundScene;
    private final ModelScene d_gridScene;

    public final GridDisplayManager d_gridDispMan;
    public final FloorDisplayManager d_floorDispMan;
    public final GeomDisplayMgr d_geomDispMan;
    public final LabelMgr d_labelMan;
    public final GeomDisplayMgr d_patchDispMan;
    public final GeomDisplayMgr d_clipDispMan;

    public final DisplayFilter d_dispFilter;

    /** list of all display managers */
    private IPyroDisplayMgr<?>[] d_allManagers;

    /**
     * DisplayManager constructor
     * @param domain model
     * @param model model scene
     * @param normalCaps model clip caps scene
     * @param patchScene patch scene
     * @param clipScene clip scene
     */
    public DisplayManager(PyroMod domain, ModelView mv,
            final ModelScene model,
            final ModelScene normalCaps,
            final ModelScene patchScene,
            final ModelScene backgroundScene,
            final ModelScene gridScene,
            final ModelScene clipScene)
    {
        d_domain = domain;
        d_mv = mv;
        d_scene = model;
        d_capsScene = normalCaps;
        d_patchScene = patchScene;
        d_backgroundScene = backgroundScene;
        d_gridScene = gridScene;

        d_dispFilter = new DisplayFilter();

        //
        // create all the disp man
        //
        d_gridDispMan = new GridDisplayManager(domain, model, mv, d_dispFilter);
        d_floorDispMan = new FloorDisplayManager(domain, patchScene, mv, d_dispFilter);
        // vents and flow measurers go in the patch scene
        Predicate<Object> patchSceneFilterPred = new TypeFilter(
                Vent.class, FlowMeasurer.class);
        // all other geometry, except section boxes and cameras, goes in the model scene
        Predicate<Object> modelSceneFilterPred = new TypeFilter(
                SectionBox.class, CameraState.class)
                .or(patchSceneFilterPred)
                .negate();

        // The caps scene is optional, so a null normalCaps yields an empty result instead of
        // failing; any other render target has no scene in this manager.
        APyroDisplayMgr.TargetSceneMap normalSceneMap = target -> {
            switch (target)
            {
                case NORMAL:
                    return Optional.of(model);
                case CLIP_CAPS:
                    return Optional.ofNullable(normalCaps);
                default:
                    return Optional.empty();
            }
        };

        d_geomDispMan = new GeomDisplayMgr(domain, mv, normalSceneMap,
                mv.getDrawProps(), d_dispFilter, modelSceneFilterPred);

        APyroDisplayMgr.TargetSceneMap patchSceneMap = GeomDisplayMgr.newSceneMap(patchScene);
        d_patchDispMan = new GeomDisplayMgr(domain, mv, patchSceneMap,
                mv.getDrawProps(), d_dispFilter, patchSceneFilterPred);

        APyroDisplayMgr.TargetSceneMap clipSceneMap = GeomDisplayMgr.newSceneMap(clipScene);
        d_clipDispMan = new GeomDisplayMgr(domain, mv, clipSceneMap,
                mv.getDrawProps(), d_dispFilter, new TypeFilter(
                        SectionBox.class, CameraState.class));

        // labels...
        final ObjFilter objFilter = new ObjFilter<>(IPyroGeomSrc.class,
                        new TypeFilter(IDevice.class, HvacNode.class, HvacDuct.class),
                        HvacDevice.class,
                        DryPipe.class);
        d_labelMan = new LabelMgr(domain, mv, model, d_dispFilter,
                objFilter,
                // the geometry display managers the labels depend on
                d_geomDispMan, d_patchDispMan);

        //
        // gather all the disp managers
        //
        ArrayList<IPyroDisplayMgr<?>> list = new ArrayList<>();
        // The order here fixes the order every forwarded call visits the managers; the label
        // manager comes last because it depends on the geometry managers, and removal walks the
        // array backwards so labels go before the geometry they hang on.
        list.addAll(Arrays.asList(
                d_gridDispMan,
                d_floorDispMan,
                d_geomDispMan,
                d_patchDispMan,
                d_clipDispMan,
                d_labelMan));
        d_allManagers = theUtil.toArray(list, IPyroDisplayMgr.class);
    }

    /** switches the floor and grid displays to the scenes of the given view mode */
    public void updateMode(ModelView.IViewMode mode)
    {
        // In 2D the floor image moves to the background scene and the grid to its own scene; any
        // other mode puts them back in the patch and model scenes.
        if((mode instanceof ModelView.ViewMode2D))
        {
            d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_backgroundScene));
            d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_gridScene));
        }
        else
        {
            d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_patchScene));
            d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_scene));
        }
    }

    /**
     * Accepts every object.
     */
    @Override
    public ObjFilter<Object> getObjFilter()
    {
        return new ObjFilter<>(Object.class, Filters.acceptAll());
    }

    @Override
    public void removeAll()
    {
        // remove native item render properties...
        d_mv.getNativeDrawProps().removeAllMats(d_domain);

        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.removeAll();
    }

    @Override
    public void addAll()
    {
        d_mv.getNativeDrawProps().addAllMats(d_domain);

        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.addAll();
    }

    /** forward events to all the display managers */
    @Override
    public void processEvents(Events events, EventResult result)
    {
        // updates item render and material properties
        d_mv.getNativeDrawProps().update(events);

        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.processEvents(events, result);
    }

    /** listen for clipping, forward it */
    @Override
    public void updateClipping(ClippingManager manager)
    {
        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.updateClipping(manager);
    }

    /**
     * @return an array of all the display managers.
     * Do not modify array's contents.
     */
    public IPyroDisplayMgr[] getDispManagers()
    {
        return d_allManagers;
    }

    /**
     * add displays for the given objects
     * @param objs
     */
    public void add(Object ... objs)
    {
        add(Arrays.asList(objs));
    }

    /** add displays for the given objects */
    public void add(Collection<?> objs)
    {
        // Each manager gets only the objects its own filter accepts, so one object can get
        // displays from several managers.
        for(IPyroDisplayMgr dispMan : d_allManagers)
            dispMan.addDisplays(theUtil.filter(objs,
                    dispMan.getObjFilter().toArbitraryPredicate()));
    }

    public void remove(Object ... objs)
    {
        remove(Arrays.asList(objs));
    }

    public void remove(Collection<?> objs)
    {
        // Walks in reverse of the add order, so dependent managers such as labels drop their
        // displays before the managers they depend on.
        for(int i = d_allManagers.length-1; i>=0; i--)
        {
            IPyroDisplayMgr dispMan = d_allManagers[i];

            dispMan.removeDisplays(theUtil.filter(objs,
                    dispMan.getObjFilter().toArbitraryPredicate()));
        }
    }

    /** remove item(s) from the scene */
    @Override
    public void removeFromScene(Collection<?> objs)
    {
        // Same reverse order as remove, so labels leave the scene before their underlying
        // geometry.
        for(int i = d_allManagers.length-1; i>=0; i--)
        {
            IPyroDisplayMgr dispMan = d_allManagers[i];

            dispMan.removeFromScene(theUtil.filter(objs,
                    dispMan.getObjFilter().toArbitraryPredicate()));
        }
    }

    /** add item(s) to the scene */
    @Override
    public void addToScene(Collection<?> objs)
    {
        for(IPyroDisplayMgr dispMan : d_allManagers)
            dispMan.addToScene(theUtil.filter(objs,
                    dispMan.getObjFilter().toArbitraryPredicate()));
    }

    /**
     * Get any display items for the given managed objects.
     * @param managedObjs
     * @return collection of display items
     */
    public Collection<IDisplayable> getDisplayObjs(Object ... managedObjs)
    {
        return getDisplayObjs(Arrays.asList(managedObjs));
    }

    /**
     * Get any display items for the given managed objects.
     * @param managedObjs
     * @return collection of display items
     */
    public Collection<IDisplayable> getDisplayObjs(Collection<?> managedObjs)
    {
        // Sized for one display item per object; objects that have several items grow the list.
        ArrayList<IDisplayable> result = new ArrayList<>(
                managedObjs.size());

        // Results are grouped by render target first, so all NORMAL items come before items for
        // other targets.
        for(RenderTarget target : RenderTarget.values())
            for(Object obj : managedObjs)
            {
                IPyroDisplay display = getDisplay(obj);

                if(display != null)
                    display.getDisplayObjs(target, result);
            }

        return result;
    }

    /**
     * Get the pyro display for the given managed object.
     * @param obj
     * @return null if no pyro display
     */
    @Override
    public IPyroDisplay getDisplay(Object obj)
    {
        // The first manager that has a display for the object wins, in manager order; null when
        // none has one.
        for(IPyroDisplayMgr dispMan : d_allManagers)
        {
            IPyroDisplay display = dispMan.getDisplay(obj);

            if(display != null)
                return display;
        }

        return null;
    }

    /**
     * update given items in scene
     * @param items
     */
    public void updateDisplays(Object ... items)
    {
        updateDisplays(Arrays.asList(items));
    }

    /**
     * update given items in scene
     * @param items
     */
    @Override
    public void updateDisplays(Collection<?> items)
    {
        for(IPyroDisplayMgr dispMan : d_allManagers)
            dispMan.updateDisplays(
                    theUtil.filter(items, dispMan.getObjFilter().toArbitraryPredicate()));
    }

    @Override
    public Function<RenderTarget, Optional<ModelScene>> getScenes()
    {
        // Only the model scene is reported, for the NORMAL target; the other scenes belong to the
        // individual managers.
        return t -> {
            switch (t)
            {
                case NORMAL:
                    return Optional.of(d_scene);
                default:
                    return Optional.empty();
            }
        };
    }

    /**
     * @param obj
     * @return first display manager whose filter accepts the object, null if none does
     */
    private IPyroDisplayMgr getFirstMgr(Object obj)
    {
        // Returns on the first match in manager order, so when filters overlap the earlier manager
        // wins and later ones never see the object.
        for(IPyroDisplayMgr dispMan : d_allManagers)
            if(dispMan.getObjFilter().toArbitraryPredicate().test(obj))
                return dispMan;

        return null;
    }

    @Override
    public void addDisplays(Collection<? extends Object> items)
    {
        // Unlike add(Collection), each object goes to one manager only, the first whose filter
        // accepts it; objects no manager accepts are skipped silently.
        for(Object obj : items)
        {
            IPyroDisplayMgr dispMan = getFirstMgr(obj);

            if(dispMan != null)
                dispMan.addDisplays(Arrays.asList(obj));
        }
    }

    @Override
    public void removeDisplays(Collection<? extends Object> items)
    {
        // Removal uses the same first-match lookup as addDisplays, so an object is removed from
        // the manager that received it.
        for(Object obj : items)
        {
            IPyroDisplayMgr dispMan = getFirstMgr(obj);

            if(dispMan != null)
                dispMan.removeDisplays(Arrays.asList(obj));
        }
    }

    @Override
    public void updateAll()
    {
        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.updateAll();
    }

    @Override
    public void setTransform(Matrix4d trans)
    {
        for(IPyroDisplayMgr<?> dispMan : getDispManagers())
            dispMan.setTransform(trans);
    }
}
