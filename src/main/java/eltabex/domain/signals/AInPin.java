package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.ICloneRequired;
import thunderheadeng.util.JavaHasher;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Task;

/** Adapter class for {@link IInPin} implementations.  Classes extending
 *  this class should make sure they implement the {@code DNode} interface
 *  correctly. */

public abstract class AInPin implements IInPin, ICloneRequired, Serializable{
	static final long serialVersionUID=1L;
	
	/** The sink which owns this pin. */

	@SkipDep private ISignalSink d_attachedSink;
	
	/** Constructor for the adapter.
	 *  @param sink See {@link #getAttachedSink()}. */

	public AInPin(ISignalSink sink){
		d_attachedSink=sink;
	}
	
	/** Clone implementation which should be called by all implementing
	 *  classes.  The clone is detached. */

	public Object clone(){
		try{
			// The super.clone copy is shallow, so the clone shares any referenced state; the sink
			// is cleared so the clone starts detached.
			AInPin pin=(AInPin)super.clone();
			pin.d_attachedSink=null;
			
			return pin;
		}catch(CloneNotSupportedException e){
			assert false;
			
			return null;
		}
	}
	
	/** {@inheritDoc}  Implementation simply calls {@link #clone()} and
	 *  assigns {@code sink} as the attached sink of the resulting clone. */
	
	@Override public Object clone(ISignalSink sink){
		AInPin pin=(AInPin)clone();
		pin.d_attachedSink=sink;
		
		return pin;
	}
	
	/** {@inheritDoc}  Implementations simply sets {@code d_attachedSink} to
	 *  {@code sink}.  Override this method if the sink object needs
	 *  to modify the pin when assigned to a new sink. */

	@Override public void setSink(ISignalSink sink){
		d_attachedSink=sink;
	}
	
	@Override public boolean equals(Object obj){
		if(!(obj instanceof AInPin))
			return false;
		
		AInPin pin=(AInPin)obj;
		// Equality depends only on connected out pins, never on the attached sink, so two pins on
		// different sinks can be equal.
		Set<IOutPin> conns1=getConnections();
		Set<IOutPin> conns2=pin.getConnections();
		
		// Sets with more than one connection are copied into a ListSet using JavaHasher, so both
		// sides compare by one set rule no matter which Set type each pin returns.
		if(conns1.size()>1)
			conns1=new ListSet<IOutPin>(JavaHasher.INSTANCE,conns1);
		
		if(conns2.size()>1)
			conns2=new ListSet<IOutPin>(JavaHasher.INSTANCE,conns2);
		
		return conns1.equals(conns2);
	}
	
	@Override public int hashCode(){
		// The hash is a sum over connections, so it ignores iteration order and stays consistent
		// with equals, which compares connections as sets.
		int sum=215294;
		
		for(IOutPin conn:getConnections())
			sum+=conn.hashCode();
		
		return sum;
	}

	/** {@inheritDoc}  Implementations iterate over {@link #getConnections()}
	 *  adding each pin's attached {@link ISignalSource} to the returned set. */

	public Set<ISignalSource> getConnectedSources(){
		Set<ISignalSource> sources=new LinkedHashSet<ISignalSource>();
		
		for(IOutPin pin:getConnections())
			sources.add(pin.getAttachedSource());
		
		return sources;
	}

	/** {@inheritDoc}  Implementation simply returns the value of
	 *  {@code d_attachedSink}. */

	@Override public ISignalSink getAttachedSink(){
		return d_attachedSink;
	}
	
	/** {@inheritDoc}  Implementation requires {@code out} not to come
	 *  from the same source as this pin, and requires the pin to be
	 *  compatible with this pin. */

	@Override public boolean canConnect(IOutPin out){
		// Connecting a pin to an out pin of its own sink is refused, along with any pin that fails
		// isCompatible.
		return
				out.getAttachedSource()!=getAttachedSink() && isCompatible(out);
	}
	
	/** No additional steps needed by basic implementation. */

	public void connect(IOutPin out){}
	
	/** No additional steps needed by the basic implementation. */

	@Override public boolean disconnect(IOutPin out){
		return true;
	}
	
	@Override public void takeDepSnapshot(DepList depList){
		for(IOutPin pin:getConnections())
			depList.add(DLink.WEAK,pin.getAttachedSource());
	}
	
	/** Implementation of this method guarantees that only replacements
	 *  which offer all names associated with this pin's connections
	 *  whose connections are compatible with the connections to this
	 *  pin will be allowed as replacements. */

	@Override public <T extends IPyroObject> void removeInvalidReplacements(
			T target,Set<T> replacements){
		// Non-null replacements that are not an ISignalSource are dropped first, so the casts
		// below hold.
		eltabex.util.Util.keepIfNullOr(replacements,ISignalSource.class);
		List<IOutPin> pins=getConnectedPins((ISignalSource)target);
		
		Iterator<T> itor=replacements.iterator();
		// A replacement survives only if, for every pin now linked to target, it has a pin of the
		// same name that this pin accepts; one failure removes it.
		ids:while(itor.hasNext()){
			ISignalSource repSrc=(ISignalSource)itor.next();
			// A null replacement is always kept, because it means removing the dependency.
			if(repSrc==null)continue;
			
			for(IOutPin pin:pins){
				IOutPin newPin=Util.getPin(repSrc,pin.getName());
				if(newPin==null || !isCompatible(newPin)){
					itor.remove();
					continue ids;
				}
			}
		}
	}
	
	/** Get a list of all pins which correspond to connections to the
	 *  specified {@code src}.
	 *  @param src The source to get pins for. */
	
	private List<IOutPin> getConnectedPins(ISignalSource src){
		Set<IOutPin> conns=getConnections();
		List<IOutPin> pins=new ArrayList<IOutPin>(conns.size());
		
		for(IOutPin pin:conns)
			if(pin.getAttachedSource()==src)
				pins.add(pin);
		
		return pins;
	}

	@Override public Task taskReplaceDep(
			final IPyroObject old,final IPyroObject replacement){
		return new AUndoableTask(){
			private List<IOutPin> d_disconnectedPins,d_connectedPins;
			
			public void undo(){
				// Pins added by run are disconnected before the old pins are reconnected,
				// reversing the order run used.
				if(d_connectedPins!=null)
					for(IOutPin pin:d_connectedPins)
						disconnect(pin);

				for(IOutPin pin:d_disconnectedPins)
					connect(pin);
			}
			
			public void run(){
				// Pins are collected before any disconnect so the list is not read while
				// connections change.
				d_disconnectedPins=getConnectedPins((ISignalSource)old);
				for(IOutPin pin:d_disconnectedPins)
					disconnect(pin);
				
				if(replacement!=null){
					d_connectedPins=
							new ArrayList<IOutPin>(d_disconnectedPins.size());
					
					for(IOutPin pin:d_disconnectedPins){
						IOutPin newPin=Util.getPin(
								(ISignalSource)replacement,pin.getName());
						assert newPin!=null;
						
						//we get here if there was already an equivalent pin
						if(getConnections().contains(newPin))
							continue;
						
						connect(newPin);
						d_connectedPins.add(newPin);
					}
				}else
					d_connectedPins=null;
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject source, Collection<Object> params){
		return EmptyTask.INSTANCE;
	}
}
