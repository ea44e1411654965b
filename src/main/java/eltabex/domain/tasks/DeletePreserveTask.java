package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;

/** Similar to {@link DeleteTask}, but will attempt to preserve the
 *  position of a member in the hierarchy when it is removed.
 *  Extending classes should override {@link #recordPositions()}
 *  for classes which override the default behavior for
 *  {@link IPyroObject#getMembers()}. */

public class DeletePreserveTask extends AUndoableTask{
	/** All records used to track the objects being deleted. */

	private final List<MoveRecord> d_src;
	
	/** Constructor that creates the task from a list of objects
	 *  to be deleted.
	 *  @param src All of the objects that will be removed. */
	
	public DeletePreserveTask(IPyroObject...src){
		this(Arrays.asList(src));
	}
	
	/** Constructor that creates the task from a list of objects
	 *  to be deleted.
	 *  @param src All of the objects that will be removed. */
	
	public DeletePreserveTask(Collection<? extends IPyroObject> src){
		d_src=new ArrayList<MoveRecord>(src.size());
		for(IPyroObject member:src)
			d_src.add(new MoveRecord(member));
	}

	/** Get all of the records held by this task.
	 *  @return All records. */
	
	protected List<MoveRecord> getRecords(){
		return d_src;
	}
	
	@Override public void undo(){
		//put objects back into their previous parents
		Map<IPyroObject,List<MoveRecord>> moveMap=
			new LinkedIdentityHashMap<IPyroObject,List<MoveRecord>>();

		// Records are grouped by old parent, read in reverse; the sort below sets the final order
		// in each group.
		for(int i=d_src.size()-1;i>=0;i--){
			MoveRecord rd=d_src.get(i);
			List<MoveRecord> parMoves=moveMap.get(rd.oldParent);
			if(parMoves==null){
				parMoves=new ArrayList<MoveRecord>();
				moveMap.put(rd.oldParent,parMoves);
			}
			
			parMoves.add(rd);
		}

		for(Map.Entry<IPyroObject,List<MoveRecord>> entry:moveMap.entrySet()){
			IPyroObject rdPar=entry.getKey();
			List<MoveRecord> parMoves=entry.getValue();
			
			// Records are sorted by original position, lowest first, so that each earlier gap
			// fills before later ones.
			Collections.sort(parMoves);

			//we know what order to preserve,
			//but undo the delete operation by adding and
			//reordering all of the parent's elements
			List<IPyroObject> ordered=
				new ArrayList<IPyroObject>(
						rdPar.getMembers().size()+parMoves.size());

			List<IPyroObject> toAdd=
				new ArrayList<IPyroObject>(parMoves.size());

			int j=0;
			Iterator<? extends IPyroObject> itor=rdPar.getMembers().iterator();

			for(MoveRecord pm:parMoves){
				// Copies the remaining members up to the old index; with moves at old positions 1
				// and 3 among A,B,C, the result is A,x,B,y,C.
				for(;j<pm.oldPos;j++)
					ordered.add(itor.next());

				ordered.add(pm.moveObj);
				toAdd.add(pm.moveObj);

				// The restored object takes up index j, so the counter skips past it.
				j++;
			}

			//put any remaining members back in order
			while(itor.hasNext())
				ordered.add(itor.next());
			
			//get the entry point
			TVEntryPoint ep=TVEntryPoints.ep(rdPar);

			//add and reorder
			ep.addAll(rdPar,toAdd);
			// Objects are added first, then the whole member list is reordered, because add alone
			// puts them in no set place.
			ep.reorder(rdPar,ordered);
		}
	}
	
	@Override public void run(){
		//record positions and parents
		recordPositions();
		
		for(MoveRecord rd:d_src)
			TVEntryPoints.ep(rd.oldParent).remove(rd.oldParent,rd.moveObj);
	}
	
	/** Record the old parents and positions of each object in {@link #d_src}. */
	
	protected void recordPositions(){
		// Does nothing for an empty task or when positions are already recorded, so a redo keeps
		// the positions from the first run.
		if(d_src.isEmpty()||d_src.get(0).oldParent!=null)
			return;

		//record immediate parents
		Map<IPyroObject,Integer> parents=
			new LinkedIdentityHashMap<IPyroObject,Integer>();

		//map each moved object to its record
		Map<IPyroObject,MoveRecord> objs=
			new IdentityHashMap<IPyroObject,MoveRecord>();

		for(int i=0;i<d_src.size();i++){
			MoveRecord rd=d_src.get(i);
			rd.oldParent=rd.moveObj.getParent();

			Integer prevCount=parents.get(rd.oldParent);
			Integer inc=(prevCount==null)?1:prevCount+1;
			parents.put(rd.oldParent,inc);
			objs.put(rd.moveObj,rd);
		}

		//for each parent with records, find the
		//position of each child at the time of the delete
		for(Map.Entry<IPyroObject,Integer> pc:parents.entrySet()){
			int foundCount=0,pos=0;

			//get all of the positions for the records about to be deleted
			Iterator<? extends IPyroObject> itor=
				pc.getKey().getMembers().iterator();

			// The scan stops once every record under this parent has its position.
			while(itor.hasNext() && foundCount<pc.getValue()){
				IPyroObject member=itor.next();
				MoveRecord rd=objs.get(member);

				if(rd!=null){
					rd.oldPos=pos;
					foundCount++;
				}

				pos++;
			}
		}
	}
	
	/** Record of a deleted object, including its original position. */
	
	protected static class MoveRecord implements Comparable<MoveRecord>{
		/** The object that will be moved. */
		
		public final IPyroObject moveObj;
		
		/** The original parent of {@link #moveObj}. */
		
		public IPyroObject oldParent;
		
		/** The original position of the object in the parent, within
		 *  the list returned by {@link IPyroObject#getMembers()}. */
		
		public int oldPos;
		
		/** Constructor that creates the default parameters from an object.
		 *  @param obj The object to be moved. */
		
		public MoveRecord(IPyroObject obj){
			moveObj=obj;
			oldParent=null;
			oldPos=-1;
		}
		
		@Override public int compareTo(MoveRecord rd){
			// Subtraction is safe here because positions are small non-negative indexes, or -1
			// when not found.
			return oldPos-rd.oldPos;
		}
	}
}
