package eltabex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;

/**
 * 
 * TaskManager for EltaBex. Manages undo tasks for EltaBex objects. Executes
 * tasks while any appropriate GUI updates are paused.
 * 
 */
public class PyroTaskManager extends TaskManager {
    private final PyroMod d_pyMod;

    /**
     * While this flag is given, I will not clear the current tool.
     */
    public static final int OPT_RETAIN_CURR_TOOL             = 1;
    
    /**
     * Have the current Cam reset when you do the operation.
     */
    public static final int OPT_RESET_CAMERA                 = 2;

    /**
     * Allow tasks to run in spite of write-protected state.
     */
    public static final int OPT_IGNORE_WRITE_PROTECT         = 4;
    
    /**
     * If the current view has a cam, do not reset the cam.
     */
    public static final int OPT_RETAIN_VIEW_CAMERA           = 8;
    
    /**
     * Run the task without recording it for undo.
     */
    public static final int OPT_BYPASS_UNDO                  = 16;
    
    /**
     * Switch to the selection tool after the operation has run.
     */
    public static final int OPT_SELECT_SELECTION_TOOL        = 32;
    
    public PyroTaskManager(PyroMod pyMod)
    {
        d_pyMod = pyMod;
    }
    
    /**
     * Run code immediately while GUI updates are paused. Does nothing but show
     * an error if the model is write-protected and the options do not allow it.
     * 
     * @param opts
     *            a bit field with initalization options in it, OPT_* flags
     * @param run
     *            code to run rather than a task to run
     */
    public void run(int opts, Runnable run)
    {
        synchronized (d_pyMod.getLockObj()) {
            // Nothing runs and no update pause starts on a write-protected model unless the caller
            // passes OPT_IGNORE_WRITE_PROTECT. The error dialog is the only outcome.
            if (d_pyMod.isWriteProtected() && !test(opts, OPT_IGNORE_WRITE_PROTECT))
                showPreventModsError();
            else {
                if (!test(opts, OPT_RETAIN_CURR_TOOL))
                    cancelModelessOps();  
                // Updates stay paused for the whole run. If run.run() throws, resumeUpdates is
                // skipped and updates stay paused, since there is no finally block.
                d_pyMod.pauseUpdates();
                
                run.run();
                
                // Camera reset and tool switch come after resuming, so they act on the updated
                // model rather than a paused one.
                d_pyMod.resumeUpdates();
                if (test(opts, OPT_RESET_CAMERA))
                    resetCurrentCamera(test(opts,OPT_RETAIN_VIEW_CAMERA));
                
                if (test(opts, OPT_SELECT_SELECTION_TOOL))
                    selectTool(View.NavTool.SELECT);
                
            }
        }
    }
    
    private static boolean test(int opts, int opt)
    {
        // Every bit of opt must be set. For example, opts 5 tests true for 4 and for 1 but false
        // for 6.
        return (opts & opt) == opt;
    }

    public void exec(Task task, String msg)
    {
        exec(task, msg, getCallSourceName(0));
    }
    
    /**NOTE: This version, additionally takes a 'source' of the action, ie. the method
     * that was used to get to this point. */
    public void exec(Task task, String description, String source)
    {
        exec(task, description, source, 0);
    }
    
    /**NOTE: This version additionally takes OPT_* flags for running the task. */
    public void exec(Task task, String description, int opts)
    {
        exec(task,description,getCallSourceName(0), opts);
    }
    
    
    private static String getCallSourceName(int level)
    {
        // The level is bumped by one so this method's own frame is skipped. The result holds up to
        // 3 frames joined by newlines.
        List<StackTraceElement> callSources = getCallSources(level + 1, 3);
        if (callSources.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement s : callSources)
        {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(s.toString());
        }
        return sb.toString();
    }
    
    private static List<StackTraceElement> getCallSources(int level, int callCount)
    {
        // Take level and one more to get out of this method.
        level += 2;
        try
        {

            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            
            // The frame is found by name rather than by fixed index, because the JVM may include
            // or omit its own frames at the top of the trace.
            for (int i = 0; i < stes.length; i++)
            {
                StackTraceElement ste = stes[i];
                if (ste.getClassName().equals(PyroTaskManager.class.getName()) &&
                    ste.getMethodName().equals("getCallSources"))
                {
                    // Found it, and now pick out the index of who called us.
                    List<StackTraceElement> sources = new ArrayList<StackTraceElement>();
                    // The range is clamped at stes.length, so a shallow stack yields fewer frames
                    // or an empty list.
                    for (int j = i + level; j < i + level + callCount && j < stes.length; j++)
                        sources.add(stes[j]);
                    return sources;
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        // An empty list here makes getCallSourceName return "".
        return Collections.emptyList();
    }
    
    /**NOTE: This version, additionally takes a 'source' of the action, ie. the method
     * that was used to get to this point. */
    public void exec(final Task task, final String description, String source, final int opts)
    {
        CrashCatcher.logAction(source);
        run(task instanceof BypassWriteProtection ? opts | OPT_IGNORE_WRITE_PROTECT : opts, new Runnable() {
            public void run() {
                // The task is wrapped so that dependent updates run, and are undone, together with
                // it as one undo step.
                Task t = new RunWithDependenciesTask(d_pyMod, task);
                if (test(opts, OPT_BYPASS_UNDO))
                    PyroTaskManager.super.run(t);
                else
                    PyroTaskManager.super.exec(t, description);
            }
        });
    }
    
    public void redo()
    {
        CrashCatcher.logAction("Redo");
        // Redo and undo pass no options, so they are refused on a write-protected model and always
        // cancel the current tool.
        run(0, new Runnable() {
            public void run() {
                PyroTaskManager.super.redo();
            }
        });
    }

    public void undo()
    {
        CrashCatcher.logAction("Undo");
        run(0, new Runnable() {
            public void run() {
                PyroTaskManager.super.undo();
            }
        });
    }
    
    private void cancelModelessOps()
    {
        if (EltaBex.getApp().get3DView() != null)
            EltaBex.getApp().get3DView().cancelCurrentTool();
    }
    
    /**
     * Reset the camera of the 3D view, unless asked to keep the camera of the
     * active view and that view has one.
     */
    private void resetCurrentCamera(boolean retainViewCam)
    {
        if (EltaBex.getApp().get3DView() != null && 
                (!retainViewCam ||
                 d_pyMod.getViews().getActiveView().get(View.PROP_CAMERA) == null))
        {
            EltaBex.getApp().get3DView().resetCurrentCamera();
        }
    }
    
    private void selectTool(View.NavTool tool)
    {
        if (EltaBex.getApp().get3DView() != null)
        	EltaBex.getApp().get3DView().setNavTool(tool);
    }

    private void showPreventModsError()
    {
        JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                "This model is write-protected. Operation aborted.");
    }
    
    /**
     * A task which runs its base task and then keeps running the update tasks
     * of the dependents of changed objects until no more updates are needed,
     * for at most 10 iterations.
     */
    private static class RunWithDependenciesTask implements Task
    {
        private final PyroMod d_domain;
        private final Task d_baseTask;
        private List<Task> d_updateTasks;
        public RunWithDependenciesTask(PyroMod domain, Task baseTask)
        {
            d_domain = domain;
            d_baseTask = baseTask;
            d_updateTasks = new ArrayList<Task>();
        }
        public boolean canUndo()
        {
            return d_baseTask.canUndo();
        }
        public int getEst()
        {
            return d_baseTask.getEst();
        }
        public void run()
        {
            d_updateTasks.clear();
            // NOTE: SEL events are ignored when looking for changed objects.
            Events events = d_domain.getEvents();
            // Objects already handled in earlier iterations are skipped. This stops two objects
            // that depend on each other from updating each other forever.
            Set<IPyroObject> lastBatch = Collections.emptySet();
            Task task = d_baseTask;
            
            int iteration = 0;
            // The loop is capped at 10 iterations. If it reaches 10, the log below is printed and
            // the remaining dependent updates are not run.
            for (iteration = 0; iteration < 10; iteration++)
            {
                // On iteration 0 this is the base task. After that it is the composite of updates
                // gathered in the previous iteration.
                task.run();
                
                // Update the domain geometry.
                d_domain.updateGeom();

                // If the model itself was changed, then I do not auto-update.
                if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED))
                    break;

                List<IPyroObject> changeObjects = new ArrayList<IPyroObject>();
                IEventRecord changedAll = events.getEvents(IPyroObject.class);
                // Raw cast: the record holds IPyroObject keys under the IPyroObject event class.
                for (IPyroObject po : (Set<IPyroObject>) (Set) changedAll.getChangedNotOfType(PyroMod.EVT_SEL))
                {
                    if (!lastBatch.contains(po))
                    {
                        TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(po);
                        if (ep.getDependentsMayNeedUpdate(d_domain, po))
                        {
                            changeObjects.add(po);
                        }
                    }
                }
                if (changeObjects.isEmpty())
                    break;

                // Now gather the update tasks of all dependents of each changed object.
                List<Task> updates = new ArrayList<Task>();
                DepSnapshot snapshot = d_domain.getDependencies(changeObjects);  
                for (IPyroObject po : changeObjects) 
                {
                    Set<IDirectDependent> dependents = snapshot.findAllDependents(IDirectDependent.class, po);
                    if (dependents.isEmpty())
                        continue;
                    ArrayList<Object> changes = new ArrayList<Object>();
                    changedAll.getChanges(po, changes);
                    for (IDirectDependent dependent : dependents)
                    {
                        Task t = dependent.taskUpdateDep(po, changes);
                        // The check is against the shared EmptyTask instance by reference, so an
                        // equivalent empty task created elsewhere would still be added.
                        if (t != EmptyTask.INSTANCE)
                            updates.add(t);
                    }
                } 
                if (updates.isEmpty())
                    break;
                CompositeTask composite = new CompositeTask(d_domain);
                for (Task t : updates)
                    composite.addTask(t);
                
                // Now for the next iteration.
                task = composite;
                if (iteration == 0)
                    lastBatch = new IdentityHashSet<IPyroObject>();
                lastBatch.addAll(changeObjects);
                
                // Only if tasks were found must I append the task to the list.
                d_updateTasks.add(task);
            }
            if (System.getProperty("dev") != null)
                System.out.println("num update iterations = " + iteration);
            if (iteration == 10)
            {
                // Now log an error that I stopped.
                assert false;

                System.err.println("Dependency update halted early - took too many iterations.");
            }
        }
        public void undo()
        {
            // Undo the update tasks in reverse order, then the base task.
            for (int j = d_updateTasks.size() - 1; j >= 0; j--)
                d_updateTasks.get(j).undo();
            d_baseTask.undo();
        }
    }
    
    /**
     * Any task which can be run against a write-protected model may implement this
     * interface.
     */
    public static interface BypassWriteProtection
    {
        
    }
}
