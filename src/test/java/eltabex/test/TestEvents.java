/*
 * JUnit 3 tests of how the mediator merges add, remove and change notifications made between
 * pauseUpdates and resumeUpdates into one Events delivery. Each test builds a composite and
 * several obstructions that share one box leaf and the default surface. It registers an anonymous
 * TestListener whose update checks the affected channels, makes its changes, and then calls
 * ensureEvent. Some tests register the listener only after a first paused batch, so the setup
 * changes in that batch are never checked. Each test expects any object added and then removed in
 * the same batch to disappear from the report, and a removed-then-re-added object to count as
 * changed.
 */
package eltabex.test;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;

import javax.vecmath.Point3d;

import junit.framework.Assert;
import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.test.TestListener;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeLeaf;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class TestEvents extends TestCase {

    /**
     * Replaced in setUp before each test, so no model state or observers from one test are used by
     * the next.
     */
    private EltaBex d_eltabex;
    /**
     * Mediator of the current application; every test changes the model and pauses or resumes
     * updates through it.
     */
    private PyroMod d_pyMod;

    public TestEvents(String name) {
        super(name);
    }

    @Override
    protected void setUp() {
        d_eltabex = new EltaBex();
        d_pyMod = d_eltabex.getMediator();
    }

    /**
     * Several objects are added to the obstruction channel, two belonging to a composite that is
     * also added. Tests that the mediator finds the added objects in the right channels.
     */
    public void test_AddEventsMerged() {
        // Final so the anonymous listener can check membership against this exact instance.
        final ModelComposite comp1 = new ModelComposite();

        // One leaf is shared by all obstructions; the assertions compare object identity only, not
        // geometry.
        GeomNodeLeaf leaf = GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.0d, 0.0d, 0.0d), new Point3d(1.0d, 1.0d, 1.0d), 0));

        Surface surf = d_pyMod.getDefaultSurface();
        Obstruction ab1 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab2 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab3 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab4 = new Obstruction("test", leaf, new Surface[]{surf});

        // These two go straight into the obstruction list, not into the composite.
        final Obstruction[] obstructions = new Obstruction[]{ab3, ab4};

        TestListener l = new TestListener() {
            @Override
            public void update(Events events) {
                super.update(events);

                // The composite alone is expected to be reported in exactly one channel, as the
                // single added object.
                Set iset = events.getAffectedChannels(ModelComposite.class);
                Assert.assertEquals(1, iset.size()); // must be only the obstruction channel

                EventChannel i = (EventChannel) iset.iterator().next();
                Assert.assertEquals(1, i.getAddedObjs().size()); // 1 obstruction was added
                Assert.assertTrue(i.getAddedObjs().contains(comp1));

                // Both the composite's children (ab1, ab2) and the direct additions (ab3, ab4) are
                // expected together in one channel, giving the count of 4 below.
                iset = events.getAffectedChannels(FDSObject.class, ModelComposite.class);
                Assert.assertEquals(1, iset.size());

                i = (EventChannel) iset.iterator().next();
                Assert.assertEquals(4, i.getAddedObjs().size()); // 4 objects
                Assert.assertTrue(i.getAddedObjs().contains(ab1));
                Assert.assertTrue(i.getAddedObjs().contains(ab2));
                Assert.assertTrue(i.getAddedObjs().contains(ab3));
                Assert.assertTrue(i.getAddedObjs().contains(ab4));

                Assert.assertEquals(1, events.getAffectedChannels(FDSObject.class).size());
                Assert.assertFalse(i.hasRemovedObjs());
                Assert.assertFalse(i.hasChangedObjs());
            }
        };

        // Registered before the pause so that this whole batch is the delivery being checked.
        d_pyMod.getEvents().addObserver(l); // add listener

        // comp1 is added to the model before its children, so ab1 and ab2 are added to a composite
        // that already belongs to the model.
        d_pyMod.pauseUpdates();
        d_pyMod.getObstructions().add(comp1);
        comp1.add(ab1);
        comp1.add(ab2);
        d_pyMod.getObstructions().addAll(Arrays.asList(obstructions));
        d_pyMod.resumeUpdates();

        l.ensureEvent(); // this methods throws an assertion error if an event was not sent
    }

    /**
     * Within one batch, comp1 and ab1 to ab5 are added, then ab5 and ab1 leave the composite and
     * ab4 leaves the list. The expected net result is that only ab2 and ab3 are added. No removals
     * are expected, because the removed objects were never reported as added.
     */
    public void test_AddEventsCancelledByRemove() {
        final ModelComposite comp1 = new ModelComposite();

        GeomNodeLeaf leaf = GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.0d, 0.0d, 0.0d), new Point3d(1.0d, 1.0d, 1.0d), 0));

        Surface surf = d_pyMod.getDefaultSurface();
        Obstruction ab1 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab2 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab3 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab4 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab5 = new Obstruction("test", leaf, new Surface[]{surf});

        // add many objects and remove several in a paused update; ensure that only objects added and not removed below remain
        TestListener l = new TestListener() {
            @Override
            public void update(Events events) {
                super.update(events);

                EventChannel i = (EventChannel) events.getAffectedChannels(ModelComposite.class).iterator().next();

                Assert.assertTrue(i.getAddedObjs().contains(comp1));

                i = (EventChannel) events.getAffectedChannels(FDSObject.class, ModelComposite.class).iterator().next();
                Assert.assertFalse(i.getAddedObjs().contains(ab1));
                Assert.assertTrue(i.getAddedObjs().contains(ab2));
                Assert.assertTrue(i.getAddedObjs().contains(ab3));
                Assert.assertFalse(i.getAddedObjs().contains(ab4));
                Assert.assertFalse(i.getAddedObjs().contains(ab5));

                Assert.assertFalse(i.hasRemovedObjs());
                Assert.assertFalse(i.hasChangedObjs());
            }
        };

        d_pyMod.getEvents().addObserver(l); // add listener

        d_pyMod.pauseUpdates();
        d_pyMod.getObstructions().add(comp1);

        comp1.add(ab1);
        comp1.add(ab2);

        d_pyMod.getObstructions().addAll(Arrays.asList(new Obstruction[]{ab3, ab4}));

        // add several objects, remove some
        comp1.add(ab5);
        // ab5 lives for less than the batch, so it is expected to appear neither as added nor as
        // removed.
        comp1.removeAll(Arrays.asList(new Obstruction[]{ab5, ab1}));
        // ab4 was added directly to the list, so it is removed from the list rather than from
        // comp1.
        d_pyMod.getObstructions().remove(ab4);
        d_pyMod.resumeUpdates();

        l.ensureEvent(); // this methods throws an assertion error if an event was not sent
    }

    /**
     * The first batch sets up comp1 with ab1 and ab5 plus ab3 and ab4 before any listener exists.
     * The second batch removes ab5 and ab1, then adds ab2 and ab1. Expected net result: ab5
     * removed, ab2 added, and ab1 reported as changed rather than as both removed and added,
     * giving one entry in each set.
     */
    public void test_RemoveEventsCancelledByAdd() {
        final ModelComposite comp1 = new ModelComposite();

        GeomNodeLeaf leaf = GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.0d, 0.0d, 0.0d), new Point3d(1.0d, 1.0d, 1.0d), 0));

        Surface surf = d_pyMod.getDefaultSurface();
        Obstruction ab1 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab2 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab3 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab4 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab5 = new Obstruction("test", leaf, new Surface[]{surf});

        TestListener l = new TestListener() {
            @Override
            public void update(Events events) {
                super.update(events);

                EventChannel i = (EventChannel) events.getAffectedChannels(FDSObject.class, ModelComposite.class).iterator().next();

                Assert.assertEquals(1, i.getAddedObjs().size());
                Assert.assertEquals(1, i.getRemovedObjs().size());
                Assert.assertEquals(1, i.getChangedObjs().size());

                Assert.assertTrue(i.getAddedObjs().contains(ab2));
                Assert.assertTrue(i.getRemovedObjs().contains(ab5));
                Assert.assertTrue(i.getChangedObjs().contains(ab1));
            }
        };

        // Setup batch; nothing observes it because the listener is registered afterwards.
        d_pyMod.pauseUpdates();
        d_pyMod.getObstructions().add(comp1);

        comp1.add(ab1);
        d_pyMod.getObstructions().addAll(Arrays.asList(new Obstruction[]{ab3, ab4}));
        comp1.add(ab5);
        d_pyMod.resumeUpdates();

        // Registering here limits the checked delivery to the second batch only.
        d_pyMod.getEvents().addObserver(l);

        d_pyMod.pauseUpdates();
        comp1.removeAll(Arrays.asList(new Obstruction[]{ab5, ab1})); // ab5 is removed, ab1 is changed
        // ab1 comes back in the same batch it left, which is what turns its removal into a change.
        comp1.addAll(Arrays.asList(new Obstruction[]{ab2, ab1})); // ab2 is added, ab1 is added back
        d_pyMod.resumeUpdates();

        l.ensureEvent(); // this methods throws an assertion error if an event was not sent
    }

    /**
     * ab1 is changed after being added in the same batch, and the test expects only the addition
     * to be reported, with no change entry.
     */
    public void test_ChangeEventsEatenByPreviousAdd() {
        final ModelComposite comp1 = new ModelComposite();

        GeomNodeLeaf leaf = GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.0d, 0.0d, 0.0d), new Point3d(1.0d, 1.0d, 1.0d), 0));

        Surface surf = d_pyMod.getDefaultSurface();
        Obstruction ab1 = new Obstruction("test", leaf, new Surface[]{surf});
        Obstruction ab2 = new Obstruction("test", leaf, new Surface[]{surf});

        // test that adding an object eats a change event on that object
        TestListener l = new TestListener() {
            @Override
            public void update(Events events) {
                super.update(events);

                EventChannel i = (EventChannel) events.getAffectedChannels(FDSObject.class, ModelComposite.class).iterator().next();

                Assert.assertEquals(2, i.getAddedObjs().size());
                Assert.assertFalse(i.hasChangedObjs());
                Assert.assertFalse(i.hasRemovedObjs());

                Assert.assertTrue(i.getAddedObjs().contains(ab1));
                Assert.assertTrue(i.getAddedObjs().contains(ab2));
            }
        };

        // Registered before the batch so the additions themselves are checked.
        d_pyMod.getEvents().addObserver(l); // add listener

        d_pyMod.pauseUpdates();
        d_pyMod.getObstructions().add(comp1);
        comp1.add(ab1);
        comp1.add(ab2);
        // This change comes after ab1's addition in the same batch and should not appear in the
        // changed set.
        ab1.setColors(Color.RED);
        d_pyMod.resumeUpdates();

        l.ensureEvent(); // this methods throws an assertion error if an event was not sent
    }

    /**
     * After a setup batch, ab1 is changed and then removed, while ab2 is only changed. The test
     * expects ab1 to be reported only as removed, ab2 only as changed, and nothing as added.
     */
    public void test_ChangeEventsEatenByNextDelete() {
        final ModelComposite comp1 = new ModelComposite();

        GeomNodeLeaf leaf = GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.0d, 0.0d, 0.0d), new Point3d(1.0d, 1.0d, 1.0d), 0));

        Surface surf = d_pyMod.getDefaultSurface();
        Obstruction ab1 = new Obstruction("test", leaf, new Surface[]{surf}), ab2 = new Obstruction("test", leaf, new Surface[]{surf});
        TestListener l = new TestListener() {
            @Override
            public void update(Events events) {
                super.update(events);

                EventChannel i = (EventChannel) events.getAffectedChannels(FDSObject.class, ModelComposite.class).iterator().next();

                Assert.assertEquals(1, i.getChangedObjs().size());
                Assert.assertEquals(1, i.getRemovedObjs().size());
                Assert.assertFalse(i.hasAddedObjs());

                Assert.assertTrue(i.getChangedObjs().contains(ab2));
                Assert.assertTrue(i.getRemovedObjs().contains(ab1));
            }
        };

        d_pyMod.pauseUpdates();
        d_pyMod.getObstructions().add(comp1);
        comp1.add(ab2);
        comp1.add(ab1);
        d_pyMod.resumeUpdates();

        // Registered after the setup batch so the additions of comp1, ab1 and ab2 are not part of
        // the checked delivery.
        d_pyMod.getEvents().addObserver(l); // add listener
        d_pyMod.pauseUpdates();
        // This change precedes ab1's removal in the same batch, so it is expected to be dropped.
        ab1.setColors(Color.RED);
        comp1.remove(ab1);
        // ab2 stays in the model, so this option change is expected to be the single changed
        // entry.
        ab2.setOptions(1, true);
        d_pyMod.resumeUpdates();

        l.ensureEvent(); // this methods throws an assertion error if an event was not sent
    }
}
