package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/** {@link AUndoableTask} implementation used for putting the children
 *  of an object into a specified order using a {@link Collection}
 *  specified by a {@link UnaryOperator}. */

public class ChangeOrderTask extends AUndoableTask{
	/** The parent that will be ordered. */
	
	private final IPyroObject d_target;
	
	/** The operator used to re-order the parent's children. */
	
	private final UnaryOperator<Collection<? extends IPyroObject>> d_reorder;
	
	/** The original order at the time this task is run.  Used for the "undo"
	 *  operation. */
	
	private List<IPyroObject> d_originalOrder;
	
	/** Constructor that creates a new implementation based on an arbitrary
	 *  {@link UnaryOperator} passed to it.
	 *  @param target The parent whose children will be reordered.
	 *  @param reorder The re-ordering to perform.  This is called when the
	 *    {@link #run()} method is invoked. */
	
	public ChangeOrderTask(IPyroObject target,
			UnaryOperator<Collection<? extends IPyroObject>> reorder){
		d_target=target;
		d_originalOrder=null;
		d_reorder=reorder;
	}
	
	/** Indicates that object updates should be paused or resumed
	 *  over the course of an action.  Only the domain containing the
	 *  object to be reordered is affected.
	 *  @param pause {@code true} if object updates should be paused, or
	 *    {@code false} if they should be resumed. */
	
	private void changeUpdates(boolean pause){
		PyroMod domain=(PyroMod)d_target.getDomain();
		if(domain!=null)
			if(pause)domain.pauseUpdates();
			else domain.resumeUpdates();
	}
	
	@Override public void undo(){
		changeUpdates(true);
		TVEntryPoints.ep(d_target).reorder(d_target,d_originalOrder);
		// Cleared after undo, so a new run records the order as it is then.
		d_originalOrder=null;
		changeUpdates(false);
	}
	
	@Override public void run(){
		changeUpdates(true);
		
		//save the original order so we can undo
		d_originalOrder=new ArrayList<>(d_target.getMembers());
		
		Collection<? extends IPyroObject> newOrder=
				d_reorder.apply(d_target.getMembers());
		TVEntryPoints.ep(d_target).reorder(d_target,newOrder);

		changeUpdates(false);
	}
}
