/*
 * Checks that grids, isosurfaces, particles, reactions and planar slices survive being copied out
 * of one PyroMod and pasted into another. Each check method puts two objects in d_src, gets
 * pasteable copies from an ObjectCopyGenerator, and pastes them into d_sink twice, with a new
 * d_tempSrc for each round. The copies come either through the system clipboard, offering only the
 * PYRO or only the FDS data flavor, or through theUtil.serialCopy. Named kinds (grids, particles,
 * reactions) go through checkRenamePaste and must end with four objects in the sink. Isosurfaces
 * and slices go through checkOverwritePaste, where a PerObjResponseGenerator answers overwrite
 * prompts from a per-object map and counts them.
 */
package eltabex.test;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import junit.framework.Assert;
import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Tests for copy/paste.
 */
public class TestCopyPaste
extends TestCase
{
   /**
    * Holds the originals; the serialize generator copies from this model.
    */
   private PyroMod d_src;
   private PyroMod d_tempSrc;
   /**
    * Target of every paste; both rounds paste into this one instance, so the second round meets
    * the objects of the first.
    */
   private PyroMod d_sink;

   /**
    * JUnit 3 builds one instance per test method, so each test gets its own EltaBex.
    */
   public TestCopyPaste (String name)
   {
      super(name);
      // Builds the application instance. The clipboard generator reads EltaBex.getApp() as the
      // clipboard requestor.
      new EltaBex();
   }

   /**
    * Fresh models for each test, so the counts asserted below start from empty sinks.
    */
   @Override
   protected void setUp() throws Exception
   {
      super.setUp();
      d_sink = new PyroMod();
      d_src = new PyroMod();
      d_tempSrc = new PyroMod();
   }

   /**
    * Returns the given objects plus everything a DepSnapshot of each finds them depending on, so
    * the paste checks verify dependencies along with the copies themselves.
    */
   private static Set<IPyroObject> collectObjects(Collection<? extends IPyroObject> initialObjs)
   {
      DepSnapshot snapshot = new DepSnapshot();
      for (IPyroObject obj : initialObjs)
         snapshot.takeSnapshot(obj);
      Set<IPyroObject> objs = new IdentityHashSet<>(snapshot.getAllDependedOn());
      objs.addAll(initialObjs);
      return objs;
   }

   /**
    * @param sinkMod
    * @param tempSrcMod -- the mod on whose clipboard the given objects have been
    * placed...
    * @param copies
    * @param expectSuccess
    * @param promptResponses
    */
   private <T extends IPyroObject> void checkOverwritePaste(PyroMod sinkMod,
      PyroMod tempSrcMod, Collection<? extends IPyroObject> copies,
      boolean expectSuccess, Map<IPyroObject, Actions.PasteOverwrite> promptResponses)
   {
      // With null responses the responder's map is null, so any overwrite prompt fails the test at
      // its first assertNotNull.
      PerObjResponseGenerator promptResponder =
         new PerObjResponseGenerator(promptResponses);

      Set<IPyroObject> allObjs = collectObjects(copies);

      try
      {
         // A CancellationException from the paste is the failure path: it is checked against
         // expectSuccess and ends the check.
         Actions.pasteObjects(sinkMod, copies, "", promptResponder);
      }
      catch (CancellationException e)
      {
         assertFalse(expectSuccess);
         return;
      }

      assertTrue(expectSuccess);

      // assert all objects present in the conflict parent have replaced the
      // objects found in the source model we pasted from...
      for (IPyroObject copiedObj : allObjs)
      {
         // Replacing is the default: an object with no map entry, or any object when the map is
         // null, must be the sink's conflict entry itself. Only KEEP_EXISTING expects a different,
         // pre-existing object there. In round two of checkIsofRecord, the REPLACE_EXISTING copy
         // must pass assertSame and the KEEP_EXISTING copy assertNotSame.
         boolean shouldReplace = true;
         if (promptResponses != null)
         {
            Actions.PasteOverwrite response = promptResponses.get(copiedObj);
            if (response != null)
               shouldReplace = (response != Actions.PasteOverwrite.KEEP_EXISTING);
         }

         if (shouldReplace)
            assertSame(getConflict(sinkMod, copiedObj), copiedObj);
         else
            assertNotSame(getConflict(sinkMod, copiedObj), copiedObj);
      }

      // no bogus pasting, please:
      if (promptResponses != null)
         assertEquals(promptResponder.getNumOverwriteRequestResponses(), promptResponses.size());
   }

   /**
    * Asks the tree-view entry point for obj's kind for its category root in mod, then asks that
    * root's entry point for the object in mod that conflicts with obj. After a successful paste,
    * that object should be the pasted instance itself. The cast relies on the entry point
    * returning obj's type.
    */
   private static <T extends IPyroObject> T getConflict(PyroMod mod, T obj)
   {
      Object categRoot = TVEntryPoints.ep(obj).getCategoryRoot(mod, obj);
      assert (categRoot != null);
      return (T) TVEntryPoints.ep(categRoot).getConflict(mod, categRoot, obj);
   }

   /**
    * Assumes that the 2nd phase is a rename and not an overwrite.  Because of this,
    * there will not be any interaction with the responder.
    *
    * @param sinkMod
    * @param tempSrc -- the mod on whose clipboard the given objects have been
    * placed...
    * @param copies
    * @param expectSuccess
    */
   private <T extends IPyroObject> void checkRenamePaste(PyroMod sinkMod,
      PyroMod tempSrc, Collection<? extends IPyroObject> copies, boolean expectSuccess)
   {
      // An empty map rather than null: if an overwrite prompt happens anyway, the lookup returns
      // null and assertNotNull fails, which enforces the rename assumption.
      Set<IPyroObject> allObjs = collectObjects(copies);
      Map<IPyroObject, Actions.PasteOverwrite> responses = Collections.emptyMap();
      try
      {
         Actions.pasteObjects(sinkMod, copies, "", new PerObjResponseGenerator(responses));
      }
      catch (CancellationException e)
      {
         assertFalse(expectSuccess);
         return;
      }

      assertTrue(expectSuccess);

      // assert all objects present in the conflict parent have replaced the
      // objects found in the source model we pasted from...
      for (IPyroObject copiedObj : allObjs)
         assertSame(getConflict(sinkMod, copiedObj), copiedObj);
   }

   /**
    * Every kind runs three ways: clipboard with only the PYRO flavor, clipboard with only the FDS
    * flavor, and serial copy.
    */
   public void test_GridPyroFlavor()
   {
      checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, true, false));
   }

   public void test_GridFDSFlavor()
   {
      checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, false, true));
   }

   public void test_GridClone()
   {
      checkGrid(new CloneCopyGenerator<Grid>(d_src));
   }

   private void checkGrid(ObjectCopyGenerator<Grid> copyGenerator)
   {
      // initial state... no objects
      UnitSystem um = new SIUS();
      List<Grid> objs = Arrays.asList(
         new Grid("Grid #1",
            new UnitPoint3D(0,0,0,um.getLengthUnit()),
            new UnitPoint3D(1,1,1,um.getLengthUnit()),4,5,6),

         new Grid("Grid #2",
            new UnitPoint3D(1,1,1,um.getLengthUnit()),
            new UnitPoint3D(2,2,2,um.getLengthUnit()),7,8,9));

      // add to src mod
      d_src.getGridManager().addAll(objs);

      // copy & paste
      Collection<? extends IPyroObject> copies =
         copyGenerator.getObjectCopies(objs, d_tempSrc);
      // First round into an empty sink, so both names go in unchanged and are found by the lookups
      // below.
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      assertTrue(d_sink.getGridManager().get("Grid #1") != null);
      assertTrue(d_sink.getGridManager().get("Grid #2") != null);

      // Second round with a fresh temporary model; both names now clash in the sink, so two
      // renamed grids are added, 2 + 2 = 4 after flatten.
      d_tempSrc = new PyroMod();
      copies = copyGenerator.getObjectCopies(objs, d_tempSrc);
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      assertEquals(d_sink.getGridManager().flatten().size(), 4);
   }

   public void test_IsofRecordPyroFlavor()
   {
      checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, true, false));
   }

   public void test_IsofRecordFDSFlavor()
   {
      checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, false, true));
   }

   public void test_IsofRecordClone()
   {
      checkIsofRecord(new CloneCopyGenerator<Isosurface>(d_src));
   }

   private void checkIsofRecord(ObjectCopyGenerator<Isosurface> copyGenerator)
   {
      // initial state... no objects
      Map<IPyroObject, Actions.PasteOverwrite> promptResponses = new IdentityHashMap<>();
      UnitSystem um = new SIUS();
      UnitDouble[] vals = new UnitDouble[]
      {
         new UnitDouble(1, um.getTempUnit()),
         new UnitDouble(5, um.getTempUnit())
      };
      UnitDouble[] vals2 = new UnitDouble[]
      {
         new UnitDouble(2, um.getDensityUnit()),
         new UnitDouble(6, um.getDensityUnit())
      };
      List<Isosurface> objs = Arrays.asList(
         new Isosurface(Quantity.TEMPERATURE.create(), Arrays.asList(vals)),
         new Isosurface(Quantity.DENSITY.create(), Arrays.asList(vals2))
      );

      // add to src mod
      d_src.getIsofList().addAll(objs);

      // copy & paste
      Collection<? extends IPyroObject> copies =
         copyGenerator.getObjectCopies(objs, d_tempSrc);
      // The sink has no isosurfaces yet, so no prompt is expected; null responses make any prompt
      // fail.
      checkOverwritePaste(d_sink, d_tempSrc, copies, true, null);

      // now with responses...
      d_tempSrc = new PyroMod();
      copies = copyGenerator.getObjectCopies(objs, d_tempSrc);
      Set<IPyroObject> copiedObjs = collectObjects(copies);
      // Guards the two itr.next calls below: the snapshot must find no extra dependencies, so 2
      // copies give exactly 2 objects.
      assertEquals(copiedObjs.size(), objs.size());

      // Set iteration order decides which copy is replaced and which is kept; the check only needs
      // one of each. Both copies clash with the round-one objects, so exactly 2 prompts are
      // expected.
      Iterator<IPyroObject> itr = copiedObjs.iterator();
      promptResponses.put(itr.next(), Actions.PasteOverwrite.REPLACE_EXISTING);
      promptResponses.put(itr.next(), Actions.PasteOverwrite.KEEP_EXISTING);

      checkOverwritePaste(d_sink, d_tempSrc, copies, true, promptResponses);
   }

   public void test_PartRecordPyroFlavor()
   {
      checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, true, false));
   }

   public void test_PartRecordFDSFlavor()
   {
      checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, false, true));
   }

   public void test_PartRecordClone()
   {
      checkPartRecord(new CloneCopyGenerator<Particle>(d_src));
   }

   private void checkPartRecord(ObjectCopyGenerator<Particle> copyGenerator)
   {
      // initial state... no objects
      List<Particle> objs = Arrays.asList(
         new Particle("PartRecord #1", Particle.Type.LIQUID, new Output(10), null),
         new Particle("PartRecord #2", Particle.Type.TRACER, new Output(10), null));
      // The FDS flavour needs particles a PART record can hold: a liquid names its species; a solid
      // would name a surface, whose description getConflict cannot place, so #2 is a tracer.
      ExSpec spec = new ExSpec("sp1", 1);
      // Only #1, the liquid, names a species, and the species is added to d_src before the
      // particles.
      objs.get(0).setSpecies(spec);

      // add to src mod
      d_src.getExSpecList().add(spec);
      d_src.getPartList().addAll(objs);

      // copy & paste
      Collection<? extends IPyroObject> copies =
         copyGenerator.getObjectCopies(objs, d_tempSrc);
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      assertTrue(d_sink.getPartList().get("PartRecord #1") != null);
      assertTrue(d_sink.getPartList().get("PartRecord #2") != null);

      d_tempSrc = new PyroMod();
      copies = copyGenerator.getObjectCopies(objs, d_tempSrc);
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      // 2 originals from round one plus 2 renamed copies from round two.
      assertEquals(4, d_sink.getPartList().flatten().size());
   }

   public void test_ReactionPyroFlavor()
   {
      checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, true, false));
   }

   public void test_ReactionFDSFlavor()
   {
      checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, false, true));
   }

   public void test_ReactionClone()
   {
      checkReaction(new CloneCopyGenerator<Reaction>(d_src));
   }

   private void checkReaction(ObjectCopyGenerator<Reaction> copyGenerator)
   {
      // initial state... no objects
      Reaction[] reacs = new Reaction[]
      {
         new Reaction("Reaction #1", false),
         new Reaction("Reaction #2", false),
      };
      // The two reactions are given different non-default settings, so the copies carry distinct
      // data.
      reacs[0].setYields(0.1, 0.2);
      reacs[0].setSootHFraction(0.4);

      reacs[1].setSuppression(false);
      reacs[1].setFuelComp(1.0,2.0,3.0,4.0);

      List<Reaction> objs = Arrays.asList(reacs);

      // add to src mod
      d_src.getReactions().addAll(objs);

      // copy & paste
      Collection<? extends IPyroObject> copies =
         copyGenerator.getObjectCopies(objs, d_tempSrc);
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      assertTrue(d_sink.getReactions().get("Reaction #1") != null);
      assertTrue(d_sink.getReactions().get("Reaction #2") != null);

      d_tempSrc = new PyroMod();
      copies = copyGenerator.getObjectCopies(objs, d_tempSrc);
      checkRenamePaste(d_sink, d_tempSrc, copies, true);

      // 2 originals from round one plus 2 renamed copies from round two.
      assertEquals(4, d_sink.getReactions().flatten().size());
   }

   public void test_SlcfRecordPyroFlavor()
   {
      checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, true, false));
   }

   public void test_SlcfRecordFDSFlavor()
   {
      checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, false, true));
   }

   public void test_SlcfRecordClone()
   {
      checkSlcfRecord(new CloneCopyGenerator<Slice>(d_src));
   }

   private void checkSlcfRecord(ObjectCopyGenerator<Slice> copyGenerator)
   {
      // initial state... no objects
      Map<IPyroObject, Actions.PasteOverwrite> promptResponses = new IdentityHashMap<>();
      UnitSystem um = new SIUS();
      Slice[] slcs = new Slice[]
         {
            new PlanarSlice(0, new UnitDouble(3.4, um.getLengthUnit()), Quantity.ABSORPTION_COEFFICIENT.create(), true),
            new PlanarSlice(1, new UnitDouble(3.6, um.getLengthUnit()), Quantity.CONDUCTIVITY.create(), true),
         };

      List<Slice> objs = Arrays.asList(slcs);

      // add to src mod
      d_src.getSlcfList().addAll(objs);

      // copy & paste
      Collection<? extends IPyroObject> copies =
         copyGenerator.getObjectCopies(objs, d_tempSrc);
      // The sink has no slices yet, so no prompt is expected; null responses make any prompt fail.
      checkOverwritePaste(d_sink, d_tempSrc, copies, true, null);

      // now with responses...
      d_tempSrc = new PyroMod();
      copies = copyGenerator.getObjectCopies(objs, d_tempSrc);
      Set<IPyroObject> copiedObjs = collectObjects(copies);
      // Guards the two itr.next calls below: 2 copies must give exactly 2 objects, with no extra
      // dependencies.
      assertEquals(copiedObjs.size(), objs.size());

      Iterator<IPyroObject> itr = copiedObjs.iterator();
      promptResponses.put(itr.next(), Actions.PasteOverwrite.REPLACE_EXISTING);
      promptResponses.put(itr.next(), Actions.PasteOverwrite.KEEP_EXISTING);

      checkOverwritePaste(d_sink, d_tempSrc, copies, true, promptResponses);
   }

   private static interface ObjectCopyGenerator<T extends IPyroObject>
   {
      /**
       * Since each test will check paste to a number of different models in a
       * row, we have to provide some kind of intermediate model for places which
       * use the clipboard.  This must be an arbitrary new model which the test
       * does not need to assume as having anything on it.
       * @param tempSrc
       */
      Collection<? extends IPyroObject> getObjectCopies(
         Collection<T> objs, PyroMod tempSrc);
   }

   /**
    * copyObjects on d_src builds an ObjectSelection offering only the chosen flavors, which is set
    * as both the clipboard contents and its owner. getClipboardObjects then reads it back against
    * d_dest, the sink. Toolkit.getSystemClipboard throws HeadlessException in a headless JVM, so
    * this generator needs a display.
    */
   private static class SerializeCopyGenerator<T extends IPyroObject>
   implements ObjectCopyGenerator<T>
   {
      final PyroMod d_src, d_dest;
      final Set<DataFlavor> d_flavors;

      public SerializeCopyGenerator(PyroMod src, PyroMod sink,
         boolean pyroFlavor, boolean fdsFlavor)
      {
         d_src = src;
         d_dest = sink;
         d_flavors = new IdentityHashSet<>(2);
         if (pyroFlavor)
            d_flavors.add(Actions.PYRO_DATA_FLAVOR);
         if (fdsFlavor)
            d_flavors.add(Actions.FDS_DATA_FLAVOR);
      }

      /**
       * @see eltabex.test.TestCopyPaste.ObjectCopyGenerator#getObjectCopies(
       *    java.util.Collection, eltabex.PyroMod)
       */
      public Collection<? extends IPyroObject> getObjectCopies(
         Collection<T> objs, PyroMod tempSrc)
      {
         IdentityHashSet<T> tojs = new IdentityHashSet<>(objs);
         try
         {
            DataFlavor[] flavs = (DataFlavor[]) theUtil.toArray(d_flavors, DataFlavor.class);
            ObjectSelection data = Actions.copyObjects(d_src, tojs, false, flavs);

            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
         }
         catch (Throwable t)
         {
            // Any failure while copying fails the test here instead of propagating.
            Assert.assertTrue(false);
         }

         Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
         // The EltaBex built in the test constructor serves as the requestor.
         final Transferable transfer = cb.getContents(EltaBex.getApp());
         return Actions.getClipboardObjects(transfer, d_dest).getObjects();
      }
   }

   /**
    * Copies without the clipboard, through theUtil.serialCopy. An IOException yields an empty
    * list, so nothing is pasted and the later name lookups in the check methods fail.
    */
   private static class CloneCopyGenerator<T extends IPyroObject>
   implements ObjectCopyGenerator<T>
   {
      final PyroMod d_src;

      public CloneCopyGenerator(PyroMod src)
      {
         d_src = src;
      }

      /**
       * @see eltabex.test.TestCopyPaste.ObjectCopyGenerator#getObjectCopies(
       *    java.util.Collection, eltabex.PyroMod)
       */
      public Collection<? extends IPyroObject> getObjectCopies(
         Collection<T> objs, PyroMod tempSrc)
      {
         IdentityHashSet<T> tojs = new IdentityHashSet<>(objs);
         try
         {
            Collection<? extends IPyroObject> otherColl =
               (Collection<? extends IPyroObject>) theUtil.serialCopy(tojs);
            return otherColl;
         }
         catch (IOException e)
         {
            return Collections.emptyList();
         }
      }
   }

   /**
    * Answers each overwrite prompt from the per-object map, records the prompted object and counts
    * the calls. checkOverwritePaste compares that count with the map size.
    */
   private static class PerObjResponseGenerator extends Actions.APasteCallback
   {
      private final Map<IPyroObject, Actions.PasteOverwrite> d_responses;
      private final Set<IPyroObject> d_objsPromptedForOverwrite;
      private int d_numOverwriteResponseRequests;

      public PerObjResponseGenerator(Map<IPyroObject, Actions.PasteOverwrite> responses)
      {
         d_responses = responses;
         // The set exists only when the map does; getReplaceModelObject asserts the map first, so
         // it never adds to a null set.
         d_objsPromptedForOverwrite =
            (d_responses != null) ?
            new IdentityHashSet<IPyroObject>(d_responses.size()) :
            null;
         d_numOverwriteResponseRequests = 0;
      }

      /**
       * @see eltabex.gui.actions.Actions.APasteCallback#getReplaceModelObject(
       *    eltabex.domain.IPyroObject, eltabex.domain.IPyroObject)
       */
      @Override
      public Actions.PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject toOverwrite)
      throws CancellationException
      {
         Assert.assertNotNull(d_responses);

         Actions.PasteOverwrite result = d_responses.get(toOverwrite);
         Assert.assertNotNull(result);

         d_objsPromptedForOverwrite.add(toOverwrite);
         ++d_numOverwriteResponseRequests;
         return result;
      }

      /**
       * @return the objsPromptedForOverwrite
       */
      public Set<IPyroObject> getObjsPromptedForOverwrite()
      {
         return d_objsPromptedForOverwrite;
      }

      /**
       * @return the numOverwriteResponseRequests
       */
      public int getNumOverwriteRequestResponses()
      {
         return d_numOverwriteResponseRequests;
      }

      /**
       * Returns cvtSootHFirst unchanged, so the paste proceeds without any reaction choice.
       */
      @Override
      public Reaction getActiveReaction(Collection<Reaction> reactions,
         Map<Reaction, Actions.PasteCommand> rnCommands, Reaction cvtSootHFirst)
      throws CancellationException
      {
         return cvtSootHFirst;
      }

   }
}
