package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;

/** Simple {@link AUndoableTask} implementation that deletes a {@link Collection}
 *  of {@link IPyroObject} instances from their respective parents. */

public class DeleteTask extends AUndoableTask{
	/** All of the objects that will be removed.  These are stored as
	 *  {@code parent, obj} tuples. */

	private IPyroObject[] d_deletions;
	
	/** Constructor that creates the task from a list of objects
	 *  to be deleted.
	 *  @param deletions All of the objects that will be removed. */
	
	public DeleteTask(IPyroObject...deletions){
		this(Arrays.asList(deletions));
	}
	
	/** Constructor that creates the task from a list of objects
	 *  to be deleted.
	 *  @param deletions All of the objects that will be removed. */
	
	public DeleteTask(Collection<? extends IPyroObject> deletions){
		// The array holds two entries per object, a parent followed by the object, captured when
		// the task is built.
		d_deletions=new IPyroObject[deletions.size()*2];		
		int index=0;
		
		for(IPyroObject obj:deletions){
			d_deletions[index++]=obj.getParent();
			d_deletions[index++]=obj;
		}
	}
	
	/** Get the domain of this task, or {@code null} if it can
	 *  not be determined. */

	private PyroMod getDomain(){
		// The domain is taken from the first stored parent; with no deletions it is null and
		// updates are left alone.
		return d_deletions.length==0 ? null : (PyroMod)d_deletions[0].getDomain();
	}
	
	/** Pause object updates during the operation. */

	private void pauseUpdates(){
		PyroMod domain=getDomain();
		if(domain!=null)
			domain.pauseUpdates();
	}
	
	/** Resume object updates for the domain. */

	private void resumeUpdates(){
		PyroMod domain=getDomain();
		if(domain!=null)
			domain.resumeUpdates();
	}
	
	@Override public void undo(){
		pauseUpdates();
		
		int index=d_deletions.length-1;
		// Reads pairs backwards, object then parent, so objects come back in reverse order of
		// removal.
		while(index>=0){
			IPyroObject obj=d_deletions[index--];
			IPyroObject parent=d_deletions[index--];
			
			boolean succ=TVEntryPoints.ep(parent).add(parent,obj);
			assert succ;
		}
		
		resumeUpdates();
	}
	
	@Override public void run(){
		pauseUpdates();
		
		int index=0;
		while(index<d_deletions.length){
			// Reads each pair forward as parent then object, matching the constructor layout.
			IPyroObject parent=d_deletions[index++];
			IPyroObject obj=d_deletions[index++];
			
			boolean succ=TVEntryPoints.ep(parent).remove(parent,obj);
			assert succ;
		}
		
		resumeUpdates();
	}	
}
