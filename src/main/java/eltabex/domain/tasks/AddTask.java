package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/** Task class that adds a list or a single {@link IPyroObject} to a
 *  {@link IPyroObject} parent.  The tasks are performed in the order
 *  they appear in {@link #getObjects()}. */ 

public class AddTask<V extends IPyroObject> extends AUndoableTask{
	/** The parent of the objects to be added. */
	
	private final IPyroObject d_parent;
	
	/** The object or objects to be added to {@link #d_parent}.  If only
	 *  a single object is being added, this is an instance of {@link IPyroObject},
	 *  otherwise, an instance of {@link ArrayList}. */
	
	private final Object d_objs;
	
	/** The previously active view.  When undoing &mdash; if this is not-null
	 *  &mdash; this will be the active view when the task finished.  It is
	 *  only used if one or more {@link View} objects are added. */
	
	private View d_prevActiveView;
	
	/** Constructor that sets the parent and the objects to be added.  The
	 *  objects can be passed to the constructor as a list.
	 *  @param parent The parent of the objects to be added.
	 *  @param objects  All of the objects to be added to the parent. */

	public AddTask(IPyroObject parent,V...objects){
		this(parent,Arrays.asList(objects));
	}
	
	/** Constructor that sets the parent and one object, of any kind, to be added.
	 *  @param parent The parent of the object to be added.
	 *  @param child  The object to be added to the parent. */

	@SuppressWarnings("unchecked")
	public AddTask(IPyroObject parent,IPyroObject child){
		this(parent,Collections.singletonList((V)child));
	}
	
	/** Constructor that sets the parent and the objects to be added.
	 *  @param parent The parent of the objects to be added.
	 *  @param coll  All of the objects to be added to the parent. */

	public AddTask(IPyroObject parent,Collection<? extends V> coll){
		d_parent=parent;
		// One object is stored bare rather than in a list; getObjects reads this form back by its
		// type.
		d_objs=(coll.size()==1)?coll.iterator().next():new ArrayList<V>(coll);
	}
	
	/** Gets all of the objects this task will add when run.
	 *  @return The objects. */
	
	public List<? extends V> getObjects(){
		return d_objs instanceof ArrayList?
				(ArrayList<V>)d_objs:Arrays.asList((V)d_objs);
	}
	
	/** Gets the domain of the parent.
	 *  @return The domain. */
	
	protected PyroMod getDomain(){
		return (PyroMod)d_parent.getDomain();
	}
	
	/** Get the parent the objects are added to.
	 *  @return The parent. */
	
	protected IPyroObject getParent(){
		return d_parent;
	}
	
	/** Indicates that object updates are not needed for the duration
	 *  of the operation. */
	
	protected void pauseUpdates(){
		PyroMod domain=getDomain();
		if(domain!=null)
			domain.pauseUpdates();
	}
	
	/** Reverts the {@link #pauseUpdates()} operation. */
	
	protected void resumeUpdates(){
		PyroMod domain=getDomain();
		if(domain!=null)
			domain.resumeUpdates();
	}

	@Override public void undo(){
		pauseUpdates();
		
		List<? extends V> objs=getObjects();
		// Removal runs in reverse of the add order, so objects added later come out first.
		for(int i=objs.size()-1;i>=0;i--)
			remove(d_parent,objs.get(i));
		
		// Restores the view that was active before any View objects were added; it stays null when
		// none were.
		if(d_prevActiveView!=null)
			getDomain().getViews().setActiveView(d_prevActiveView);

		resumeUpdates();
	}
	
	@Override public void run(){
		pauseUpdates();
		
		//see if we have any views
		if(d_prevActiveView==null && getDomain()!=null){
			Collection<View> views=Hierarchy.flatten(getObjects(),View.class);
			if(!views.isEmpty())
				d_prevActiveView=getDomain().getViews().getActiveView();
		}
		
		for(IPyroObject obj:getObjects())
			add(d_parent,(V)obj);
		
		resumeUpdates();
	}

	/** Remove the object from the specified parent.
	 *  @param parent The parent to remove from.
	 *  @param member The member to remove. */
	
	protected void remove(IPyroObject parent,V member){
		// The entry point and target come from d_parent, not from the parent argument.
		TVEntryPoints.ep(d_parent).remove(d_parent,member);
	}
	
	/** Add the specified member to the specified parent.  Unlike
	 *  {@link #remove(IPyroObject, IPyroObject)}, the default add will
	 *  assert that the add did not produce an error.
	 *  @param parent The parent to add to.
	 *  @param member The member to add. */
	
	protected void add(IPyroObject parent,V member){
		boolean succ=TVEntryPoints.ep(d_parent).add(d_parent,member);
		assert succ;
	}
}
