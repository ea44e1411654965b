package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.output.Slice;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

/**
 * This class provides a bridge between draw tool (subclasses of
 * {@link ADrawTool}) objects and the model view. This is because those
 * objects do not inherently know or bother with how the model view plays
 * into the editing process. However, the model view must deal with validation,
 * committing of the draw tool data once a tool is complete, etc. This class
 * will also listen for tool changes such that, when a new tool is selected,
 * it will listen on the new tool instance to update the geometry displays.
 * When a draw tool is no longer selected and another tool is, it will remove
 * itself as a listener from any previous draw tool instance. 
 */
public class DrawToolBridge implements ADrawTool.Listener, ToolManager.ToolChangeListener
{
    private final PyroMod d_domain;
    private final ModelView d_mv;
    private final DisplayManager d_dispMgr;
    private final ToolManager d_toolMgr;
    private final Map<Integer, IPyroGeomSrc> d_geomMap;

    /**
     * Constructs an instance.
     * 
     * @param domain model domain
     * @param mv model view
     * @param dispMgr display manager (for adding, updating, and removing
     * arbitrary displays)
     * @param toolMgr tool manager
     */
    public DrawToolBridge(
            PyroMod domain,
            ModelView mv,
            DisplayManager dispMgr,
            ToolManager toolMgr)
    {
        d_domain   = domain;
        d_mv       = mv;
        d_dispMgr  = dispMgr;
        d_toolMgr  = toolMgr;
        d_geomMap = new HashMap<Integer, IPyroGeomSrc>();
        
        // The tool may already be active when the bridge is built; it has no change event, so it
        // is hooked up here.
        Tool tool = toolMgr.getCurrentTool();
        if(tool instanceof ADrawTool) ((ADrawTool) tool).addListener(this);
        toolMgr.addToolChangeListener(this);
    }
    
    public void toolWillChanged(Tool currTool, Tool nextTool)
    {
        if(currTool instanceof ADrawTool)
        {
            // Previews belong to the outgoing tool, so they are dropped from the display and the
            // map before the listener is detached.
            d_dispMgr.remove(d_geomMap.values());
            d_geomMap.clear();
            ((ADrawTool) currTool).removeListener(this);
        }
        if(nextTool instanceof ADrawTool)
        {
            ((ADrawTool) nextTool).addListener(this);
        }
    }

    /* --------------------------------------------------------------------- *
     * ADrawTool.Listener Implementation
     * --------------------------------------------------------------------- */

    public void updateProps()
    {
        if(! (d_toolMgr.getCurrentTool() instanceof ADrawTool)) return;
        
        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
        ToolMeta meta = getMeta();
        
        // sanity
        if(meta == null || meta.objCreateType == null)
        {
            return;
        }
        
        // generic objects don't use the create type props
        for(Map.Entry<Integer, IPyroGeomSrc> entry : d_geomMap.entrySet())
        {
            IPyroGeomSrc genObj = entry.getValue();
            // Generic sources carry their own display props, so the create-type props must not
            // replace them.
            if(genObj instanceof GenericGeomSrc) continue;
            
            IPyroGeomSrc obj2 = props.updateObject(genObj, meta.objCreateType);
            // updateObject may return a new instance; the map entry and the display are swapped so
            // the old object stops being drawn.
            if(obj2 != genObj)
            {
                entry.setValue(obj2);
                d_dispMgr.remove(genObj);
                d_dispMgr.add(obj2);
            }
        }
    }

    public void updateGeom(
            int id,
            IGeomNode geomNode,
            IPropsSrc displayProps)
    {
        // if the geom source is a generic object but we have display props, or
        // vice versa then we need to construct a new geometry source
        IPyroGeomSrc src = d_geomMap.get(id);
        if(src != null)
        {
            // A generic source is tied to having display props and a typed source to having none.
            // When that pairing flips, the old source is thrown away and rebuilt.
            if((!(src instanceof GenericGeomSrc) && displayProps != null) ||
               (src instanceof GenericGeomSrc && displayProps == null))
            {
                remove(id);
                src = null;
            }
        }
        
        // if there is no geometry disp for this id, then construct a new
        // one if possible and add it; otherwise just update 
        if(src == null)
        {
            src = newGeomSrc(geomNode, displayProps);
            // No source can be built without display props or a create type, so the update is
            // dropped and nothing is stored for this id.
            if(src == null) return;
            
            d_geomMap.put(id, src);
            d_dispMgr.add(src);
        }
        else
        {
            updateGeomSrc(src, geomNode, displayProps);
            d_dispMgr.updateDisplays(src);
        }
    }
    
    private IPyroGeomSrc newGeomSrc(IGeomNode geomNode, IPropsSrc displayProps)
    {
        // if a display prop is provided, then use that object 
        if(displayProps != null)
        {
            // The empty name marks a preview-only object that is never committed by name.
            return new GenericGeomSrc("", geomNode, displayProps);
        }
        
        // if there is no geometry disp for this id, then construct a new
        // one if possible
        ToolMeta meta = getMeta();
        if(meta != null && meta.objCreateType != null)
        {
            IPyroGeomSrc src = ((ADrawTool) d_toolMgr.getCurrentTool())
                    .getProps().newObject(meta.objCreateType, geomNode);
            return src;
        }
        else
        {
            return null;
        }
    }
    
    private void updateGeomSrc(
            IPyroGeomSrc src,
            IGeomNode geomNode,
            IPropsSrc displayProps)
    {
        // if the geom source is a generic object and there is a display
        // property provided, then simply update the geom and props
        if((src instanceof GenericGeomSrc) && displayProps != null)
        {
            src.setGeom(geomNode.bakeIfRecommended());
            GenericGeomSrc gsrc = (GenericGeomSrc) src;
            gsrc.setDisplayProps(displayProps);
        }
        // otherwise this is a regular object
        else
        {
            ToolMeta meta = getMeta();
            if(meta == null || meta.objCreateType == null) return;
            
            DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
            // finalizeGeom may return null; the existing geometry is then left as it is.
            geomNode = props.finalizeGeom(src, meta.objCreateType, geomNode);
            
            if(geomNode != null)
                src.setGeom(geomNode.bakeIfRecommended());
        }
    }

    public void remove(int id)
    {
        IPyroGeomSrc obj = d_geomMap.remove(id);
        if(obj != null) d_dispMgr.remove(obj);
    }

    @SuppressWarnings("boxing")
    public void finish(boolean valid)
    {
        try
        {
            // An invalid or empty drawing adds nothing, but the finally-less try still routes any
            // failure through rethrow.
            if(d_geomMap.isEmpty() || !valid) return;

            ToolMeta meta = getMeta();
            
            // Mesh splitting does not add the drawn objects; it splits the selected grids using
            // the planes from the tool.
            if(meta != null && meta.objCreateType == DrawProps.ObjType.MESH_SPLIT)
            {
                finishMeshSplit();
            }
            else
            {
                // build set of objects to add, and figure out their proper group
                List<IPyroGeomSrc> objs = new ArrayList<IPyroGeomSrc>(d_geomMap.size());
                // An identity map keyed in insertion order keeps the order of the tasks the same
                // as the order of the drawn objects.
                Map<Composite, List<IPyroGeomSrc>> groups =
                    new LinkedIdentityHashMap();
                
                for(IPyroGeomSrc obj1 : d_geomMap.values())
                {
                    // Clones are committed so the preview objects in the map stay owned by the
                    // bridge and the display.
                    IPyroGeomSrc obj2 = (IPyroGeomSrc) obj1.clone();
                    
                    if(obj2 instanceof Slice)
                    {
                        Slice slice = (Slice) obj2;
                        
                        // A single duplicate slice cancels the whole finish, so nothing from this
                        // drawing is added.
                        if(! d_domain.getSlcfList().isUnique(slice))
                            return;
                    }
                    
                    objs.add(obj2);
     
                    // get group
                    TVEntryPoint<IPyroGeomSrc> ep = TVEntryPoints.ep(obj2);
                    Object group = ep.getCategoryRoot(d_domain, obj2);
                    
                    // obstruction objects are added to the model view's new
                    // obstruction group instead of the model composite
                    if(group instanceof ModelComposite) group = d_mv.getNewObstructionGroup();
                    
                    // Objects without a Composite category are still selected later, but no add
                    // task is built for them.
                    if(group instanceof Composite)
                    {
                        Composite gr = (Composite) group;
                        List<IPyroGeomSrc> list = groups.get(gr);
                        if(list == null)
                        {
                            list = new ArrayList<IPyroGeomSrc>();
                            groups.put(gr, list);
                        }
                        list.add(obj2);
                    }
                }
                
                List<Task> tasks = new ArrayList<Task>();
                
                // for each group, add a new composite if necessary; otherwise just
                // add the item, then add all that to the group as a single task for
                // that group 
                for(Map.Entry<Composite, List<IPyroGeomSrc>> entry : groups.entrySet())
                {
                    List<IPyroGeomSrc> list = entry.getValue();
                    IPyroObject addObj = null;
                    
                    // A group with one object adds it directly. With several objects, they are
                    // wrapped in a new sub-group named after the first, so one undo step adds them
                    // together.
                    if(list.size() == 1) addObj = list.get(0);
                    else if(list.size() > 1)
                    {
                        Composite newGroup = entry.getKey().newGroup(
                                                Util.getName(list.get(0))
                                             );
                        newGroup.addAll(list);
                        addObj = newGroup;
                    }
                    
                    assert addObj != null;
                    
                    Composite parentGroup = entry.getKey();
                    
                    // Objects keyed by name are auto-renamed on add to avoid name clashes; others
                    // are added as they are.
                    if(Util.isKeyedByName(d_domain, addObj))
                    {
                        tasks.add(new AddAutoRenameTask(parentGroup, addObj));
                    }
                    else
                    {
                        tasks.add(new AddTask(entry.getKey(), addObj));
                    }
                }
                
                // compile all task sets into a single task 
                Task task = null; 
                // A single task is used directly; several tasks are merged into one composite so
                // they undo as a unit.
                if(tasks.size() == 1)
                {
                    task = tasks.get(0);
                }
                else
                {
                    CompositeTask compTask = new CompositeTask(d_domain);
                    for(Task t : tasks)
                    {
                        compTask.addTask(t);
                    }
                    task = compTask;
                }
                
                // always wrap in a select task for the added objects
                SelectTask selectTask = new SelectTask(d_domain, objs);
                selectTask.addTask(task);
                d_domain.getTaskManager().exec(selectTask,
                        Intl.intl("Add Object"),
                        1);
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }
    
    private ToolMeta getMeta()
    {
        Tool tool = d_toolMgr.getCurrentTool();
        Object meta = d_toolMgr.getProps(tool).meta;
        // Tools registered without a ToolMeta give null here; every caller checks for that.
        if(! (meta instanceof ToolMeta))
            meta = null;
        return (ToolMeta) meta;
    }
    
    private void finishMeshSplit()
    {
        // This cast assumes the mesh-split create type is used only with a DrawPlaneGeomTool.
        DrawPlaneGeomTool tool = (DrawPlaneGeomTool) d_toolMgr.getCurrentTool();
        List planes = tool.getPlanes();
        
        Task task = ActionsMesh.SplitMeshAction.taskSplit(new ArrayList<Grid>(
                EltaBex.getApp().getMediator().getSelectionModel().flatten(Grid.class)), planes);
        
        if(task != null)
            EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Split Meshes"),
                    1);
    }

    // lets checked exceptions pass through without being declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Generic erasure makes the cast unchecked, so checked exceptions leave finish without
        // being wrapped; the return type only lets callers write "throw".
        throw (T) thrown;
    }

}
