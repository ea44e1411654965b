/*
 * read clears the meshes and name of any earlier read, works out the format from the file length
 * and its first bytes, and sends every triangle to a MeshBuilder. The builder applies the optional
 * transform, welds each vertex through a spatial hash and drops triangles that welding collapses;
 * its finish adds one Mesh to the shared list. A binary file yields at most one mesh, while an
 * ASCII file yields one per solid. The getters only reflect a file after read has run.
 */
package eltabex.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;

/**
 * Reads STL files, ASCII or binary, into triangle meshes: one mesh per solid, with vertices closer
 * than the weld tolerance merged and the triangles that this collapses dropped.
 */
public class STLReader
{
   /** How the read coordinates are changed: a transform (or null) and the weld tolerance. */
   public static class Options
   {
      /**
       * Applied in place to every vertex before welding, so the weld tolerance is measured in
       * transformed coordinates.
       */
      public final Matrix4d preXform;
      /**
       * Zero or less turns welding off: every vertex is kept as a new one.
       */
      public final double weldTol;

      public Options(Matrix4d preXform, double weldTol) {
         this.preXform = preXform;
         this.weldTol = weldTol;
      }
   }

   private static final byte TRIANGLES = 2;

   private final File d_file;
   private final Options d_opts;
   private final List<IGeom> d_geoms = new ArrayList<>();
   /**
    * Only the first named solid sets it; binary headers never do.
    */
   private String d_name = "";

   public STLReader(File file, Options opts) {
      d_file = file;
      d_opts = opts;
   }

   /** The name of the first solid, or "" when the file gives none. */
   public String getName() {
      return d_name;
   }

   /** The meshes read, one per solid that kept any triangle. */
   public List<IGeom> getGeometry() {
      return d_geoms;
   }

   public void read() throws IOException {
      d_geoms.clear();
      d_name = "";
      if (isBinary()) {
         readBinary();
      } else {
         readASCII();
      }
   }

   /**
    * A binary file has an 80-byte header, a triangle count and 50 bytes per triangle; an ASCII
    * file whose length happens to fit is still told apart by starting with "solid" and holding
    * "facet".
    */
   private boolean isBinary() throws IOException {
      long len = d_file.length();
      // At most 512 bytes are read, so the text tests see only the start of the file.
      byte[] head = new byte[(int) Math.min(len, 512)];
      try (InputStream in = new FileInputStream(d_file)) {
         int n = 0;
         while (n < head.length) {
            int r = in.read(head, n, head.length - n);
            if (r < 0) {
               break;
            }
            n += r;
         }
      }
      if (len >= 84) {
         // The count is an unsigned little-endian int at byte 80; masking keeps counts above 2^31
         // positive. A two-triangle file is 84 + 2 * 50 = 184 bytes.
         long count = ByteBuffer.wrap(head, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
         if (84 + 50 * count == len) {
            String text = new String(head, StandardCharsets.US_ASCII).trim().toLowerCase();
            // A binary header may itself start with "solid", so a matching length wins unless
            // "facet" also appears within the bytes read.
            return !(text.startsWith("solid") && text.contains("facet"));
         }
      }
      // When the length does not fit the binary layout, only the "solid" start decides.
      return !new String(head, StandardCharsets.US_ASCII).trim().toLowerCase().startsWith("solid");
   }

   private void readBinary() throws IOException {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(d_file)))) {
         // The header is skipped, so binary files never give a name.
         in.readFully(new byte[80]);
         byte[] buf = new byte[50];
         in.readFully(buf, 0, 4);
         long count = ByteBuffer.wrap(buf, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
         MeshBuilder mesh = new MeshBuilder();
         for (long t = 0; t < count; t++) {
            try {
               in.readFully(buf);
            } catch (EOFException e) {
               // A short file is reported with this message rather than a bare end-of-file error.
               throw new IOException(Intl.intl("The STL file ends before its last triangle."), e);
            }
            ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            Point3d[] tri = new Point3d[3];
            for (int v = 0; v < 3; v++) {
               // A 50-byte record is a 12-byte normal (ignored), three 12-byte vertices at offsets
               // 12, 24 and 36, and a 2-byte attribute (ignored).
               int off = 12 + 12 * v;
               tri[v] = new Point3d(bb.getFloat(off), bb.getFloat(off + 4), bb.getFloat(off + 8));
            }
            mesh.add(tri);
         }
         mesh.finish();
      }
   }

   private void readASCII() throws IOException {
      try (Scanner in = new Scanner(new BufferedInputStream(new FileInputStream(d_file)), "US-ASCII")) {
         MeshBuilder mesh = null;
         List<Point3d> tri = new ArrayList<>(3);
         while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            // Keywords are matched on the lowercased first token, so "VERTEX" and "vertex" both
            // count; facet and loop lines carry nothing that is kept.
            String[] tok = line.split("\\s+");
            String key = tok[0].toLowerCase();
            if (key.equals("solid")) {
               if (mesh != null) {
                  // A "solid" with no "endsolid" before it still closes the previous mesh.
                  mesh.finish();
               }
               mesh = new MeshBuilder();
               // "solid part A" gives "part A"; a bare "solid" leaves the name empty.
               if (d_name.isEmpty() && line.length() > 5) {
                  d_name = line.substring(5).trim();
               }
            } else if (key.equals("endsolid")) {
               if (mesh != null) {
                  mesh.finish();
               }
               mesh = null;
            } else if (key.equals("vertex")) {
               if (tok.length < 4) {
                  throw new IOException(String.format(Intl.intl("Invalid vertex in STL file: %s"), line));
               }
               try {
                  tri.add(new Point3d(Double.parseDouble(tok[1]), Double.parseDouble(tok[2]), Double.parseDouble(tok[3])));
               } catch (NumberFormatException e) {
                  throw new IOException(String.format(Intl.intl("Invalid vertex in STL file: %s"), line), e);
               }
            } else if (key.equals("endloop")) {
               // A triangle is emitted only at endloop, and only if the loop held exactly three
               // vertices; other loops are dropped without error.
               if (tri.size() == 3) {
                  if (mesh == null) {
                     // Vertices outside any solid still go into a mesh created on demand.
                     mesh = new MeshBuilder();
                  }
                  mesh.add(tri.toArray(new Point3d[3]));
               }
               tri.clear();
            }
         }
         // A file that ends without "endsolid" keeps its last solid.
         if (mesh != null) {
            mesh.finish();
         }
      }
   }

   /** Gathers the triangles of one solid, welding their vertices. */
   private class MeshBuilder
   {
      private final List<Point3d> d_verts = new ArrayList<>();
      private final List<Integer> d_indices = new ArrayList<>();
      /**
       * Keys are cell coordinates, floor(coordinate / tolerance). With cells one tolerance wide,
       * any vertex within the tolerance lies in the same cell or one of its 26 neighbours.
       */
      private final Map<List<Long>, List<Integer>> d_cells = new HashMap<>();

      void add(Point3d[] tri) {
         int[] ix = new int[3];
         for (int v = 0; v < 3; v++) {
            if (d_opts.preXform != null) {
               // Changes the caller's point in place; both readers pass freshly made points for
               // each triangle.
               d_opts.preXform.transform(tri[v]);
            }
            ix[v] = weld(tri[v]);
         }
         // A triangle whose corners weld together is dropped, but its vertices stay in d_verts.
         if (ix[0] != ix[1] && ix[1] != ix[2] && ix[0] != ix[2]) {
            for (int i : ix) {
               d_indices.add(i);
            }
         }
      }

      /** The index of a vertex within the weld tolerance of p, adding p if there is none. */
      private int weld(Point3d p) {
         double tol = d_opts.weldTol;
         if (tol <= 0) {
            d_verts.add(p);
            return d_verts.size() - 1;
         }
         // floor rather than a cast keeps negative values in the right cell: with a tolerance of
         // 0.01, x = 0.123 falls in cell 12, and x = -0.001 falls in cell -1, not 0.
         long cx = (long) Math.floor(p.x / tol), cy = (long) Math.floor(p.y / tol), cz = (long) Math.floor(p.z / tol);
         for (long dx = -1; dx <= 1; dx++) {
            for (long dy = -1; dy <= 1; dy++) {
               for (long dz = -1; dz <= 1; dz++) {
                  List<Integer> cell = d_cells.get(List.of(cx + dx, cy + dy, cz + dz));
                  if (cell != null) {
                     for (int i : cell) {
                        // The first vertex found within the tolerance wins, not the nearest one,
                        // so the result depends on insertion and scan order.
                        if (d_verts.get(i).distance(p) <= tol) {
                           return i;
                        }
                     }
                  }
               }
            }
         }
         d_verts.add(p);
         // A new vertex is registered only in its own cell; neighbours are found by the 27-cell
         // scan.
         d_cells.computeIfAbsent(List.of(cx, cy, cz), k -> new ArrayList<>()).add(d_verts.size() - 1);
         return d_verts.size() - 1;
      }

      void finish() {
         if (!d_indices.isEmpty()) {
            // A solid with no triangles left adds no mesh; d_indices is handed to Mesh as the list
            // itself.
            d_geoms.add(new Mesh(d_verts.toArray(new Point3d[d_verts.size()]), d_indices, TRIANGLES));
         }
      }
   }
}
