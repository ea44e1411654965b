/*
 * Collects the objects of a model that go into an FDS input file and drives their output through
 * subclasses that write a specific format version. renderFile and renderObjects gather the objects
 * when none are given, take a DepSnapshot of them, and pass both to the abstract methods. Static
 * helpers serve those subclasses: writing the GE1 and INI side files, copying surface textures
 * next to the output with clash-free names, and deriving CHID and title strings. The order in
 * which objects are collected is the order handed on to rendering.
 */
package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.reaction.Reaction;
import eltabex.io.GE1File;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public abstract class FDSRenderer {
   private final PyroMod d_model;

   /**
    * Simulation parameters come first, then geometry, grids, bridges, zones, initial fractions,
    * the reaction, devices and the outputs. Evacuation lists are added only when evacuation is
    * enabled, and force-written library objects come last. Objects rejected by FDSEnabledFilter
    * are dropped at the end.
    */
   public Collection<IPyroObject> collectPyroObjects() {
      Collection<IPyroObject> objects = new ArrayList<>();

      objects.add(d_model.getSimParams());
      objects.addAll(d_model.getObstructions().flatten());
      objects.addAll(d_model.getGridManager().flatten());
      objects.addAll(d_model.getBridges().flatten());
      objects.addAll(Util.sort(d_model.getZoneMgr()));
      objects.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));

      Reaction reaction = d_model.getReactions().getActiveReaction();
      // A force-written active reaction is skipped here because collectForceToWriteObjs already
      // adds it, which keeps it from appearing twice.
      if (reaction != null && !reaction.isForceWrite()) {
         objects.add(reaction);
      }

      objects.addAll(d_model.getDevices().flatten()); // devices
      objects.add(d_model.getBoundaryOutput());       // bound
      objects.add(d_model.getPlot3d());               // plot3d
      objects.addAll(d_model.getIsofList().flatten());     // iso
      objects.addAll(d_model.getProfList().flatten());     // prof
      objects.addAll(d_model.getSlcfList().flatten());     // slcf
      objects.addAll(d_model.getMsrStatMgr().flatten());   // statistics
      objects.addAll(d_model.getViews().flatten());       // views

      // evac
      if (d_model.getFdsEvacEnabled()) {
         objects.addAll(d_model.getPersList().flatten());
         objects.addAll(d_model.getExitList().flatten());
         objects.addAll(d_model.getEvacList().flatten());
         objects.addAll(d_model.getEntrList().flatten());
         objects.addAll(d_model.getEvhoList().flatten());
         objects.addAll(d_model.getDoorList().flatten());
         objects.addAll(d_model.getCorrList().flatten());
         objects.addAll(d_model.getEvssList().flatten());
      }

      objects.addAll(collectForceToWriteObjs());

      return theUtil.filter(objects, new FDSEnabledFilter());
   }

   /**
    * Each library manager contributes only the objects flagged isForceWrite.
    */
   private Collection<IPyroObject> collectForceToWriteObjs() {
      Collection<IPyroObject> objects = new ArrayList<>();

      Predicate<AWriteablePyroObject> filter = (pObj -> pObj.isForceWrite());
      objects.addAll(d_model.getExSpecList()          .flatten(filter));
      objects.addAll(d_model.getReactions()           .flatten(filter));
      objects.addAll(d_model.getSurfaceMgr()          .flatten(filter));  // surface
      objects.addAll(d_model.getMaterialMgr()         .flatten(filter));
      objects.addAll(d_model.getPartList()            .flatten(filter));
      objects.addAll(d_model.getHeatLinkModels()      .flatten(filter));
      objects.addAll(d_model.getSmokeLinkModels()     .flatten(filter));
      objects.addAll(d_model.getSprinklerLinkModels() .flatten(filter));
      objects.addAll(d_model.getSprayModels()         .flatten(filter));

      return objects;
   }

   public abstract void renderObjects(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objects, DepSnapshot deps, Map<IImage,String> imageMap);

   protected abstract void renderFileForVersion(File outputFile, FDSRenderProps props, Collection<? extends IPyroObject> objects, DepSnapshot deps) throws IOException;

   protected FDSRenderer(PyroMod model) {
      d_model = model;
   }

   protected PyroMod getModel() {
      return d_model;
   }

   public void renderFile(File outputFile, FDSRenderProps props) throws IOException {
      // Uses the default collection of the model's objects.
      renderFile(outputFile, props, collectPyroObjects());
   }

   public void renderFile(File outputFile, FDSRenderProps props, Collection<? extends IPyroObject> objects) throws IOException {
      renderFileForVersion(outputFile, props, objects, collectDependedOns(objects));
   }

   public void renderAllObjects(IFDSRecordRenderer renderer, Map<IImage,String> imageMap) {
      renderObjects(renderer, collectPyroObjects(), imageMap);
   }

   public void renderObjects(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objects, Map<IImage,String> imageMap) {
      renderObjects(renderer, objects, collectDependedOns(objects), imageMap);
   }

   /**
    * Builds one snapshot over every passed object before any rendering, so all renderers see the
    * same captured state.
    */
   public static DepSnapshot collectDependedOns(Collection<? extends IPyroObject> objects) {
      DepSnapshot snapshot = new DepSnapshot();

      // trigger a snapshot of the state of every object
      for (IPyroObject obj : objects)  snapshot.takeSnapshot(obj);

      return snapshot;
   }

   protected static boolean writeGE1(File dir, String filename, PyroMod model, Map<IImage,String> imageMap) throws IOException {
      return GE1File.writeFile(new File(dir, filename).getAbsolutePath(), model, imageMap);
   }

   protected static void write(File dir, String filename, boolean minimal, Collection<? extends IPyroObject> objects) throws IOException {
      // try-with-resources closes the stream even if writing fails.
      try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(new File(dir, filename)))) {
         // Bounds grow to the union of every grid found anywhere in the objects' hierarchy, and
         // the INI writer uses them.
         AABox bounds = new AABox();
         for (Grid grid : Hierarchy.flatten(objects, Grid.class)) {
            bounds.add(grid.getBounds());
         }

         INIWriter writer = new INIWriter(bounds);
         writer.write(stream, minimal, PyroPrefs.getBoolean(PyroPrefs.SMVPREF_USEGE1), objects);
      }
   }

   protected static Map<IImage,String> copyImages(MaterialDB db, File dir, Collection<? extends IPyroObject> objects) {
      // Identity keys with insertion order mean an image shared by several surfaces is written
      // once, while distinct image objects are written separately. Values start as null and are
      // then replaced by the written file name.
      Map<IImage,String> writtenImages = new LinkedIdentityHashMap<>();
      for (Surface surf : theUtil.filter(objects, Surface.class)) {
         Material appearance = surf.getAppearance();
         if (appearance != null) {
            Texture texture = appearance.getAttributes().getTexture(MatChannel.DIFFUSE);
            // a texture whose image file could not be loaded has no image to copy
            if (texture != null && texture.image != null) {
               IImage image = texture.image;
               writtenImages.put(image, null);
            }
         }
      }
      for (Map.Entry<IImage,String> entry : writtenImages.entrySet()) {
         IImage image = entry.getKey();
         entry.setValue(writeImage(dir, image.getFilename(), image));
      }
      return writtenImages;
   }

   protected static String writeImage(File dir, String imgName, IImage image) {
      final int DEFAULT_TEX_FORMAT = 1;
      final String DEFAULT_TEX_EXTENSION = ".png";
      // The target name is only the last path component of the image's own file name.
      String finalFilename = new File(image.getFilename()).getName();
      File targetFile = new File(dir, finalFilename);
      // A new name is written directly. An existing file that differs or cannot be read triggers
      // an alternate name. An identical existing file is reused without writing.
      if (!targetFile.exists()) {
         System.out.printf("Saving image %s...", finalFilename);
         image.save(targetFile.getAbsolutePath(), DEFAULT_TEX_FORMAT);
         System.out.println("Done");
      }
      else if (getWriteAlternateImage(image, targetFile)) {
         // The alternate name is the imgName hash, the width and height, and ".png". A hash of
         // 12345 and a 256x128 image give "12345-256x128.png".
         String alternate = String.format(
               "%d-%dx%d%s",
               imgName.hashCode(),
               image.getWidth(),
               image.getHeight(),
               DEFAULT_TEX_EXTENSION);
         File altFile = new File(dir, alternate);
         System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n",
                           finalFilename,
                           alternate);
         image.save(altFile.getPath(), DEFAULT_TEX_FORMAT);
         finalFilename = alternate;
      }
      return finalFilename;
   }

   // returns true if the image can't be loaded from the file, or if it doesn't
   // match the referenced image's bits.
   private static boolean getWriteAlternateImage(IImage ref, File newFile) {
      String newFilePath = newFile.getPath();
      IStreamSrc streamSrc = FileSystem.INSTANCE.getStreamSrc(newFilePath, 3);
      try {
         Image newImage = Image.load(newFilePath, streamSrc);
         // The reference image's hashable form is compared with the image loaded from the existing
         // file.
         if (!ref.makeHashable().equals(newImage)) {
            return true;
         }
         else {
            System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n",
                  newFile.getName());
            return false;
         }
      }
      catch (IOException e) {
         // A file that cannot be loaded counts as different, so the image is written under the
         // alternate name.
         e.printStackTrace();
         return true;
      }
   }

   /**
    * Trims, keeps the last path component, drops the final extension, replaces the remaining dots
    * and spaces with underscores, then truncates. " dir/my room.v2.fds " becomes "my_room_v2". A
    * null title gives null.
    */
   public static String getProperCHID(String title, int maxLength) {
      if (title == null)  return null;
      title = title.trim();
      File f = new File(title);
      String strippedTitle = f.getName();
      int dotIndex = strippedTitle.lastIndexOf('.');
      if (dotIndex >= 0)  strippedTitle = strippedTitle.substring(0, dotIndex);
      strippedTitle = strippedTitle.replace('.', '_').replace(' ', '_');
      if (strippedTitle.length() > maxLength)  strippedTitle = strippedTitle.substring(0, maxLength);
      return strippedTitle;
   }

   /**
    * Trims, then cuts to maxLength characters. A null title gives null.
    */
   public static String getProperTitle(String title, int maxLength) {
      if (title == null)  return null;
      title = title.trim();
      if (title.length() > maxLength) {
         title = title.substring(0, maxLength);
      }
      return title;
   }

   public static class Filenames {
      public final File dir;
      public final String chid;
      public final String fds;
      public final String ge1;
      public final String ini;

      /**
       * All derived names share the CHID base, capped at 30 characters. "case 1.fds" gives CHID
       * "case_1", "case_1.ge1" and "case_1.ini". dir is null when the file has no parent path.
       */
      public Filenames(File fdsFile) {
         String fdsName = fdsFile.getName();
         this.fds = fdsName;
         this.dir = fdsFile.getParentFile();
         this.chid = getProperCHID(fdsName, 30);
         this.ge1 = this.chid + ".ge1";
         this.ini = this.chid + ".ini";
      }
   }
}
