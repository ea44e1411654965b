/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages events of any kind.  You may use the pause() and resume()
 * methods to postpone notification of events.  See Resume javadoc.
 */
public class Events
{

    /**
     * Shared general-purpose channel key.
     */
    public final static Object EVT_GENERAL = "Events.EVT_GENERAL";

    private final Set<IEventObserver> d_observers;
    private final Map<Class, EventChannel> d_typeChannelMap;
    private final Map<Class, Set<EventChannel>> d_superclassChannelMap;
    private int d_pauseCounter=0;
    private boolean d_listening=true;
    private int d_lastListeningPos=0;
    private boolean d_changed = false;
    private boolean d_identityObjHashes;
    
    /**
     * Returned when no channel matches, so callers always get a record to query and never null.
     */
    private final static IEventRecord EMPTY_EVENT_REC = new AEventRec()
    {
        public boolean isModified() {return false;}
        public Set getAddedObjs() {return Collections.emptySet();}
        public Set getRemovedObjs() {return Collections.emptySet();}
        public Set getChanges() {return Collections.emptySet();}
        public Set getChangedObjs(Object... channels) {return Collections.emptySet();}

        @Override
        public boolean isChanged(Object channel)
        {
            return false;
        }
        
        @Override
        public boolean containsChange(Object obj)
        {
            return false;
        }
    };
    
    public Events() { this(true); }
    
    public Events(boolean identityObjHashes)
    {
        // Observers are weakly held; an observer with no other reference can vanish without
        // removeObserver.
        d_observers = new WeakHashSet<IEventObserver>();
        d_typeChannelMap = new HashMap<Class, EventChannel>();
        d_superclassChannelMap = new HashMap<Class, Set<EventChannel>>();    
        d_identityObjHashes = identityObjHashes;
    }

    public boolean isListening() { return d_listening; }

    public void addObserver( IEventObserver l ) { d_observers.add(l); }

    public void removeObserver( IEventObserver l ) { d_observers.remove( l ); }

    public void clearObservers() { d_observers.clear(); }

    /**
     * Drops every channel and superclass mapping; changes recorded so far are lost, but the pause
     * state and the pending-change flag stay.
     */
    public void resetEvents()
    {
        d_typeChannelMap.clear();
        d_superclassChannelMap.clear();
    }
    
    /** Returns true if the class is not affected.  Remember, all superclasses are affected as well. */
    public boolean isChannelAffected(Class cls) { return !isAffected(cls); }

    /** Returns true if the class is affected.  Remember, all superclasses are affected as well. */
    public boolean isAffected(Class cls) { return !getAffectedChannels(cls).isEmpty(); }

    /**
     * Returns channels for the given classes/superclasses.
     * @param inclClasses Class or classes to include 
     *   (including subclasses)
     * @param exclClasses Classes to exclude (including subclasses).
     */
    public Set<EventChannel> getAffectedChannels(Class<?> inclClass, Class... exclClasses)
    {
        Set<EventChannel> result = new IdentityHashSet<EventChannel>();
        
        // Channels are indexed under every superclass and interface of the object's class, so
        // looking up inclClass finds the channels of all its subclasses.
        Set<EventChannel> channels = d_superclassChannelMap.get(inclClass);
        if (channels != null)
        {
            for (EventChannel chan : channels)
            {
                if (chan.isModified())
                    result.add(chan);
            }
        }  
        
        // Exclusion happens after inclusion, so excluding a class also drops its subclasses'
        // channels even when inclClass is one of them.
        for (Class exclClass : exclClasses)
        {
            channels = d_superclassChannelMap.get(exclClass);
            if (channels != null)
                result.removeAll(channels);
        }
        
        return (Set) result; 
    }
    
    /**
     * Get the events for the inclClass.
     * <p/>The returned IEventRecord will reflect events from all {@link EventChannel}s corresponding to
     * the set of classes C such that for every Class c in C:
     * <br/> -- c is the inclClass itself or a subclass of the inclClass
     * <br/> -- c is not one of the exclClasses, or a subclass of one of the exclClasses.
     */
    public <T> IEventRecord<T> getEvents(Class<T> inclClass, Class... exclClasses)
    {
        Set<EventChannel> channels = getAffectedChannels(inclClass,exclClasses);
        if (channels.isEmpty())
            return EMPTY_EVENT_REC;
        
        // A single channel is returned directly as the record; only several channels need a
        // composite.
        if (channels.size() == 1)
        {
            EventChannel chan = channels.iterator().next();
            return (IEventRecord) chan;
        }
        else
            return new CompositeEvtRec<T>(channels);
    }
    
    /**
     * Equivalent to pause(true)
     */
    public void pause(){pause(true);}

    /**
     * Pause notifications.  When paused, the Events object will
     * hold any events.  No notifications will be sent.  Use
     * the resume method to send notifications and clear the currently
     * held events.
     *
     * @param listen whether events are still recorded while paused
     */
    public void pause( boolean listen )
    {
        // Pauses nest: each pause must be matched by one resume before a notification fires.
        ++d_pauseCounter; 
        // Once a non-listening pause is active, inner pauses cannot turn listening back on; they
        // only deepen the counter.
        if (!d_listening)
            return;
        
        d_listening=listen;

        // Records the depth of the innermost listening pause; resumes above that depth only unwind
        // non-listening levels.
        if (d_listening)
            d_lastListeningPos=d_pauseCounter;
    }
      
    /**
     * Resumes auto-sending of events.  If the events were
     * paused before, this call will cause a list of events to be
     * sent out to all observers.  The collected events since
     * the last pause will then be cleared.
     * @return true if a notification was just fired.
     */
    public boolean resume()
    {
        assert(d_pauseCounter>0);
        // Above the last listening depth we are unwinding non-listening pauses: nothing fires, and
        // listening resumes once we get back down to that depth.
        if (d_pauseCounter>d_lastListeningPos)
        {
            //no notification because we are currently
            //non-listening, but merely decrement our depth counter
            --d_pauseCounter;
            if (d_pauseCounter == d_lastListeningPos)
                d_listening=true; 
            return false;
        }
        else
        {
            --d_pauseCounter;
            // Keeps the listening mark in step with the counter, so at depth 0 it is 0 too.
            --d_lastListeningPos;
            
            return tryFireNotification();
        }
    }

    /**
     * @return true if calling 'resume' would fire a notification.
     */
    public boolean willFireOnResume()
    {
        // Only the outermost resume, from depth 1 to 0, can fire.
        return (d_pauseCounter == 1 && d_changed);
    }
    
    private boolean d_tryFireLock = false;
    private boolean tryFireNotification()
    {
        // Fires only when fully resumed and something actually changed; unchanged records send
        // nothing.
        if (d_pauseCounter == 0 && d_changed)
        {
            if (d_tryFireLock)
            {
                // Guards against re-entrant notification when an observer
                // records new events while being notified.
                return false;
            }
            
            d_tryFireLock = true;
            fireNotification();
            
            // Channels are told after observers run, so observers still see the recorded changes
            // in update().
            for (EventChannel channel : d_typeChannelMap.values())
                channel.eventDispatched();
            
            d_changed = false;
            
            d_tryFireLock = false;
            return true;
        }
        else
            return false;
    }

    protected void fireNotification()
    {
        for (IEventObserver l : d_observers)
            l.update( this );
    }

    /**
     * @return the channels created so far
     */
    public Collection<EventChannel> getChannels() { return d_typeChannelMap.values(); }
    
    /**
     * Record one added object
     * @return true if a notification was just fired.
     */
    public boolean added( Object added )
    {
        if (!d_listening) return false;
        
        return tryChange(getSpecificChannel(added).added(added));
    }

    /**
     * Record one or more added objects
     * @return true if a notification was just fired.
     */
    public boolean added( Object... added )
    {
        if (!d_listening) return false;
        
        boolean result = false;
        for (Object obj : added)
            result |= getSpecificChannel(obj).added(obj);

        return tryChange(result);
    }

    /**
     * Record one or more added objects
     * @return true if a notification was just fired.
     */
    public boolean added( Collection<?> addedData )
    {
        if (!d_listening) return false;
        
        boolean result = false;
        for (Object obj : addedData)
            result |= getSpecificChannel(obj).added(obj);

        return tryChange(result);
    }

    public boolean removed(Object removed)
    {
        if (!d_listening) return false;
        
        return tryChange(getSpecificChannel(removed).removed(removed));
    }

    public boolean removed(Object... removed)
    {
        if (!d_listening) return false;
        
        boolean result = false;
        for (Object obj : removed)
            result |= getSpecificChannel(obj).removed(obj);
        
        return tryChange(result);
    }
      
    public boolean removed( Collection<?> removed )
    {
        if (!d_listening) return false;
        
        boolean result = false;
        
        for (Object o : removed)
            result |= getSpecificChannel(o).removed(o);
        
        return tryChange(result);
    }
      
    /**
     * Record that a piece of data changed on the given channels.
     */
    public boolean changed(Object obj, Object... channels)
    {
        if (!d_listening) return false;
        
        return tryChange(getSpecificChannel(obj).changed(obj, channels));
    }
    
    public boolean changed(Collection<?> objs, Object... channels)
    {
        if (!d_listening) return false;
        
        boolean result = false;
        
        for (Object obj : objs)
            result |= getSpecificChannel(obj).changed(obj, channels);
        
        return tryChange(result);
    }
    
    /**
     * Channels are keyed by the exact runtime class; the first object of a new class creates its
     * channel and registers it under all its ancestors. A null object fails here on getClass().
     */
    private EventChannel getSpecificChannel(Object o)
    {
        Class cls = o.getClass();
        EventChannel chan = d_typeChannelMap.get(cls);
        
        if (chan == null)
        {
            chan = new EventChannel(cls,d_identityObjHashes);
            d_typeChannelMap.put(cls, chan);
            associateSuperclassesWithChannel(cls, chan);            
        }
        
        return chan;
    }
    
    private void associateSuperclassesWithChannel(Class cls, EventChannel chan)
    {
        if (cls == null)
            return;
        
        Set<EventChannel> channels = d_superclassChannelMap.get(cls);
        if (channels == null)
        {
            channels = new IdentityHashSet<EventChannel>();
            d_superclassChannelMap.put(cls,channels);
        }
        
        channels.add(chan);

        // Walks superclasses and interfaces up to Object, so a channel is reachable from any type
        // the object can be viewed as.
        associateSuperclassesWithChannel(cls.getSuperclass(),chan);
        
        for (Class interface_ : cls.getInterfaces())
            associateSuperclassesWithChannel(interface_, chan);
    }
    
    /**
     * Marks the pending change even while paused; tryFireNotification fires only when no pause is
     * open.
     */
    private boolean tryChange(boolean result)
    {
        if (result)
        {
            d_changed = true;
            return tryFireNotification();
        }
        else
            return false;
    }
}
