/*
 * writePOVRayFile derives the scene path from the image path, then has writeScene write the scene
 * and render run the external program on it, removing the scene afterwards unless asked to keep
 * it. writeScene takes the visible obstructions that an FDSEnabledFilter accepts, together with
 * the mesh bounds, to fix a centre and a size that place the camera and both lights. render turns
 * a non-zero exit code or an interrupt into an IOException, which writePOVRayFile rethrows
 * unchecked.
 */
package eltabex.io;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.io.fds.FDSEnabledFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.FilenameManager;

/**
 * Renders the model's obstructions with MegaPOV: writes a POV-Ray scene (each obstruction as a box
 * in its colour, seen from above a corner of the model) and runs the MegaPOV program set in the
 * preferences on it.
 */
public class POVRayWriter
{
   /**
    * Only static methods, so no instances are made.
    */
   private POVRayWriter() {
   }

   /**
    * Renders the model to imageFile (PNG, TGA or PPM). The scene is written next to it with the
    * extension .pov and removed afterwards unless keepPOVFile is set.
    */
   public static void writePOVRayFile(PyroMod mod, String imageFile, int width, int height, boolean antiAlias,
      boolean shadows, boolean keepPOVFile)
   {
      File image = new File(imageFile);
      String base = imageFile.substring(0, imageFile.length() - FilenameManager.getExtension(image.getName()).length());
      File pov = new File((base.endsWith(".") ? base : base + ".") + "pov");
      try {
         writeScene(mod, pov, width, height, shadows);
         render(pov, image, width, height, antiAlias);
      } catch (IOException e) {
         // Rethrown unchecked, so callers need not declare IOException.
         throw new UncheckedIOException(e);
      } finally {
         // In finally, so the scene is removed even when writing or rendering fails; the result of
         // delete is not checked.
         if (!keepPOVFile) {
            pov.delete();
         }
      }
   }

   /** POV-Ray's y axis points up, so model (x, y, z) is written as <x, z, y>. */
   private static String vec(double x, double y, double z) {
      // Locale.US keeps the decimal point a period whatever the default locale; %g gives six
      // significant digits, so 2.5 is written as 2.50000.
      return String.format(Locale.US, "<%g, %g, %g>", x, z, y);
   }

   private static void writeScene(PyroMod mod, File pov, int width, int height, boolean shadows) throws IOException {
      List<IObstruction> obsts = new ArrayList<>();
      AABox bounds = new AABox();
      FDSEnabledFilter enabled = new FDSEnabledFilter();
      for (IModelObj o : mod.getObstructions().flatten()) {
         if (o instanceof IObstruction && o.isVisible() && enabled.test(o)) {
            IObstruction ob = (IObstruction) o;
            obsts.add(ob);
            bounds.add(box(ob));
         }
      }
      for (Grid g : mod.getGridManager().flatten()) {
         bounds.add(g.getBounds());
      }
      // With nothing to bound, a unit cube stands in so the camera has a centre and a non-zero
      // size to work from.
      if (obsts.isEmpty() && mod.getGridManager().flatten().isEmpty()) {
         bounds.add(new Point3d(0, 0, 0));
         bounds.add(new Point3d(1, 1, 1));
      }

      Point3d min = bounds.getMin(), max = bounds.getMax();
      Point3d c = new Point3d((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
      // The diagonal length scales every camera and light offset; for the unit cube the centre is
      // (0.5, 0.5, 0.5), the size about 1.732, and the camera sits near (-1.23, -2.10, 2.23) in
      // model coordinates.
      double size = min.distance(max);
      try (PrintWriter w = new PrintWriter(pov, "UTF-8")) {
         w.println("// " + mod.getSimParams().getJobTitle());
         w.println("background { color rgb <1, 1, 1> }");
         // Setting right to x*width/height matches the view's aspect ratio to the image, so 640 by
         // 480 writes x*640/480.
         w.printf("camera { location %s look_at %s right x*%d/%d }%n",
            vec(c.x - size, c.y - 1.5 * size, c.z + size), vec(c.x, c.y, c.z), width, height);
         w.printf("light_source { %s color rgb <1, 1, 1>%s }%n",
            vec(c.x - size, c.y - 2 * size, c.z + 3 * size), shadows ? "" : " shadowless");
         // A dim fill light from the opposite side, always shadowless, so faces turned away from
         // the main light are not left black.
         w.printf("light_source { %s color rgb <0.4, 0.4, 0.4> shadowless }%n",
            vec(c.x + 2 * size, c.y + size, c.z + size));
         for (IObstruction ob : obsts) {
            AABox b = box(ob);
            Color col = color(ob);
            // Transmit is 1 minus the alpha fraction: an alpha of 255 gives 0.000 (opaque), and an
            // alpha of 128 gives about 0.498.
            w.printf(Locale.US, "box { %s, %s pigment { color rgbt <%.3f, %.3f, %.3f, %.3f> } }%n",
               vec(b.getMin().x, b.getMin().y, b.getMin().z), vec(b.getMax().x, b.getMax().y, b.getMax().z),
               col.getRed() / 255.0, col.getGreen() / 255.0, col.getBlue() / 255.0, 1 - col.getAlpha() / 255.0);
         }
      }
   }

   private static AABox box(IObstruction ob) {
      // Each obstruction is drawn as its axis-aligned bounding box, whatever its actual shape.
      return ob.getGeom().flatten().getLocalGeom().getBoundingBox(new AABox());
   }

   /** The obstruction's own colour, else that of its first surface, else grey. */
   private static Color color(IObstruction ob) {
      Color[] colors = ob.getColors();
      if (colors != null && colors.length > 0 && colors[0] != null) {
         return colors[0];
      }
      Surface[] surfs = ob.getSurfaces();
      if (surfs != null && surfs.length > 0 && surfs[0] != null && surfs[0].getColor() != null) {
         return surfs[0].getColor();
      }
      return Color.GRAY;
   }

   private static void render(File pov, File image, int width, int height, boolean antiAlias) throws IOException {
      String exe = PyroPrefs.getString(PyroPrefs.PREF_MPOVLOCATION);
      String ext = FilenameManager.getExtension(image.getName()).toLowerCase(Locale.ROOT);
      // png selects +FN and ppm selects +FP; any other extension, tga included, falls back to
      // Targa (+FT).
      String format = ext.equals("png") ? "+FN" : ext.equals("ppm") ? "+FP" : "+FT";
      List<String> cmd = new ArrayList<>();
      cmd.add(exe);
      cmd.add("+I" + pov.getAbsolutePath());
      cmd.add("+O" + image.getAbsolutePath());
      cmd.add("+W" + width);
      cmd.add("+H" + height);
      cmd.add(format);
      cmd.add(antiAlias ? "+A" : "-A");
      cmd.add("-D");
      // stderr is merged into stdout and both are discarded, so the process cannot stall on a full
      // pipe; only the exit code is checked.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      try {
         int rc = p.waitFor();
         if (rc != 0) {
            throw new IOException(String.format(Intl.intl("MegaPOV failed (exit code %d)."), rc));
         }
      } catch (InterruptedException e) {
         // The process is killed and the thread's interrupt flag set again before the error is
         // reported.
         p.destroy();
         Thread.currentThread().interrupt();
         throw new IOException(Intl.intl("MegaPOV was interrupted."), e);
      }
   }
}
