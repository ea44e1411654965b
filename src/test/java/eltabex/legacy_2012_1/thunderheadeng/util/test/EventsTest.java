/*
 * Checks that objects recorded on an Events instance while it is paused are reported, on resume,
 * through per-class records that also take in subclasses. setUp gives each test a new Events. The
 * test registers an observer, adds eight objects between pause() and resume(), and the observer's
 * assertions run inside the notification that resume() sets off.
 */
package eltabex.legacy_2012_1.thunderheadeng.util.test;

import java.util.Set;

import junit.framework.TestCase;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Sets;

public class EventsTest extends TestCase
{
    /**
     * Two instances of each nested class; only those in the addObjs set are recorded, so ba1 and
     * ba2 serve as objects that must not show up.
     */
    private final A a1 = new A();
    private final A a2 = new A();
    private final AA aa1 = new AA();
    private final AA aa2 = new AA();
    private final AB ab1 = new AB();
    private final AB ab2 = new AB();
    private final B b1 = new B();
    private final B b2 = new B();
    private final BA ba1 = new BA();
    private final BA ba2 = new BA();
    private final BB bb1 = new BB();
    private final BB bb2 = new BB();

    private final Object EVT1 = new Object();
    private final Object EVT2 = new Object();
    private final Object EVT3 = new Object();
    
    private Events events;
    
    protected void setUp() throws Exception
    {
        // A new Events per test keeps one test's observers and recorded objects out of the next.
        events = new Events();
    }

    public void testCompositeRecords()
    {
        final Set addObjs = Sets.<Object>fromArrayIHS(new Object[] {a1,a2,aa1,ab1,ab2,b1,bb1,bb2});
        
        events.addObserver(new IEventObserver()
        {
            public void update(Events g)
            {
                // No BA instance is added, so its record must report no modification.
                assertFalse(g.getEvents(BA.class).isModified());
                
                assertTrue(g.getEvents(Object.class).isModified());
                assertEquals(8,g.getEvents(Object.class).getAddedObjs().size());
                assertTrue(g.getEvents(Object.class).getAddedObjs().contains(ab1));
                assertTrue(g.getEvents(Object.class).getAddedObjs().contains(a1));
                assertFalse(g.getEvents(Object.class).getAddedObjs().contains(ba1));
                                
                assertTrue(g.getEvents(A.class).isModified());
                // The A record must merge A's own objects with those of subclasses AA and AB: a1,
                // a2, aa1, ab1 and ab2 give 5.
                assertEquals(5,g.getEvents(A.class).getAddedObjs().size());
                assertTrue(g.getEvents(A.class).getAddedObjs().contains(a1));
                assertTrue(g.getEvents(A.class).getAddedObjs().contains(a2));
                assertTrue(g.getEvents(A.class).getAddedObjs().contains(aa1));
                assertTrue(g.getEvents(A.class).getAddedObjs().contains(ab1));
                assertTrue(g.getEvents(A.class).getAddedObjs().contains(ab2));
                assertFalse(g.getEvents(A.class).getAddedObjs().contains(b1));
                assertFalse(g.getEvents(A.class).getAddedObjs().contains(bb1));
                assertFalse(g.getEvents(A.class).getAddedObjs().contains(ba2));
                
                assertTrue(g.getEvents(B.class).isModified());
                
                assertTrue(g.getEvents(BB.class).isModified());
                assertEquals(2,g.getEvents(BB.class).getAddedObjs().size());
                assertTrue(g.getEvents(BB.class).getAddedObjs().contains(bb1));
                assertTrue(g.getEvents(BB.class).getAddedObjs().contains(bb2));
                
                // Copies the reported objects into an identity set so that the comparison with
                // addObjs checks the very instances that were added.
                Set actual = new IdentityHashSet();
                for (Object o : g.getEvents(Object.class).getAddedObjs())
                    actual.add(o);
                assertEquals(addObjs,actual);
            }
        });

        // Pausing holds back the eight adds; if the observer ran after each add, the size-8 check
        // above would fail.
        events.pause();
        for (Object o : addObjs)
            events.added(o);
       
        // Ends the pause, which is where the observer and its assertions run.
        events.resume();
    }

    private static class B {}
    private static class BA extends B {}
    private static class BB extends B {}
    private static class A {}
    private static class AA extends A {}
    private static class AB extends A {}
}
