/*
 * Exports the visible model geometry to a GE1 text file. writeFile first has getPolys collect each
 * drawable face as a polygon paired with an index into a list of distinct appearances. It then
 * writes an [APPEARANCE] section with one record per appearance and a [FACES] section with one
 * four-vertex line per polygon. Appearances are deduplicated through a LinkedHashMap whose
 * insertion order gives both the index stored in each PolyInfo and the order of the written
 * records, so face lines refer to appearances by position.
 */
package eltabex.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.FDSVersion;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.Version;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.displays.GridDisplay;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class GE1File
{




    /**
     * Uses Version.FDS_DESIGN as the target version, which decides the colour format of the
     * appearance records.
     */
    public static boolean writeFile(String outputFile, PyroMod mod, Map<IImage,String> texNamesOverride) throws IOException
    {
        return writeFile(outputFile, mod, Version.FDS_DESIGN, texNamesOverride);
    }

    /**
     * The counts written after each header come from the collected lists. texNamesOverride maps
     * texture images to names written in place of their file names.
     */
    public static boolean writeFile(String outputFile, PyroMod mod, FDSVersion fdsVersion, Map<IImage,String> texNamesOverride) throws IOException
    {
        System.out.println("Writing GE1 File...");
        theTimer clock = new theTimer();

        List<PolyInfo> polys = new ArrayList();
        List<Appearance> appearances = new ArrayList();
        getPolys(mod, appearances, polys);

        System.out.println(String.format("   %d polys", polys.size()));
        System.out.println(String.format("   %d appearances", appearances.size()));

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
        {
            out.println("[APPEARANCE]");
            out.println(appearances.size());
            writeAppearances(out, appearances, fdsVersion, texNamesOverride);

            out.println("[FACES]");
            out.println(polys.size());
            writePrims(out, polys);
        }
        out.close();

        System.out.println("GE1 Written in " + formatDbl(clock.curr() * 1000) + " ms");
        return true;
    }







    private static void getPolys
        (
        PyroMod mod,
        final List<Appearance> appearances,
        final List<PolyInfo> polys
        )
    {
        // Maps each distinct appearance to its index. Because insertion order is kept, the key
        // order matches the indexes and becomes the written appearance list.
        final Map<Appearance,Integer> appInds = new LinkedHashMap();

        // Faces whose surface is the mirror, open or periodic predefined surface are left out of
        // the export.
        final Predicate<Surface> m_good_surf = Filters.reject(
            mod.getSurfaceMgr().get(PredefSurf.MIRROR),
            mod.getSurfaceMgr().get(PredefSurf.OPEN),
            mod.getSurfaceMgr().get(PredefSurf.PERIODIC)
            );
        // Only objects with per-face surfaces or generic geometry sources are exported.
        final Predicate<IModelObj> m_filter = obj -> obj instanceof ISurfObj || obj instanceof GenericGeomSrc;


        // Turns one display geometry into PolyInfo entries. The predicate gets a counter fi that
        // counts only IFace primitives, while props are looked up by primitive index i. For
        // primitives [non-face, face, face], the faces have i 1 and 2 but fi 0 and 1, so
        // hidden-face bits must be numbered by face.
        final BiConsumer<DisplayGeom,IntPredicate> m_dgeomConsumer =
            (dg, okay) ->
            {
                IPropsSrc props = (IPropsSrc) dg.props;

                List<IPrimitive> prims = GeomUtil.<IPrimitive>explode(dg.node.flatten().getLocalGeom(), IPrimitive.class);

                for (int i = 0, fi = 0; i < prims.size(); i++)
                {
                    IPrimitive prim = prims.get(i);

                    if (!(prim instanceof IFace))
                        continue;
                    if (!okay.test(fi++))
                        continue;

                    IFace face = (IFace) prim;
                    int appInd = getAppearance(props.get(i), appInds);
                    // A face can split into several polygons. Those with one loop and at most four
                    // points are kept as they are; the rest are triangulated because a face line
                    // holds only four vertices.
                    List<IPolygon> faceParts = eltabex.domain.GeomUtil.toPolys(face, 0.1, false);
                    for (IPolygon facePart : faceParts )
                    {
                        int N = facePart.getNumLoops();
                        if (N <= 1 && facePart.getNumPoints(0) <= 4)
                            polys.add(new PolyInfo(facePart, appInd));
                        else
                        {
                            Mesh m = facePart.triangulate(0.1);
                            // indices holds three vertex indexes per triangle, so j advances by
                            // three per pass.
                            for (int j = 0; j < m.indices.length; )
                            {
                                Point3d v0 = m.vertices[m.indices[j++]];
                                Point3d v1 = m.vertices[m.indices[j++]];
                                Point3d v2 = m.vertices[m.indices[j++]];
                                polys.add(new PolyInfo(new Triangle(v0, v1, v2), appInd));
                            }
                        }
                    }
                }
            };


        /*
        Special case for the (non-display) mesh bounds geoms
        */
        if (PyroPrefs.getBoolean(PyroPrefs.SMVPREF_MESHBOUNDS))
        {
            // Mesh boundary faces are exported only when the preference is set and the default
            // boundary surface passes the same surface filter.
            Surface surf_boundary = mod.getSimParams().getMisc().getSurfDefault();
            if (m_good_surf.test(surf_boundary))
            {
                GridList gl = mod.getGridManager();
                Collection holes = mod.getObstructions().flatten(Vent.class);
                // Merges the enabled grids, with vents passed as holes, into boundary faces for
                // each grid.
                Map<Grid,GridMergeUtil.BoundaryInfo> boundary = GridMergeUtil.mergeGrids(gl.flatten(new EnabledFilter()), holes).faces;

                for (Map.Entry<Grid,GridMergeUtil.BoundaryInfo> entry : boundary.entrySet())
                {
                    Grid g = entry.getKey();
                    if (!g.isVisible())
                        continue;

                    Point3d gridCenter = g.getBounds().getCenter();

                    List<Face> faces = entry.getValue().faces;
                    // Flips faces so that each face plane evaluates non-negative at the grid
                    // centre, which gives every face of a grid the same orientation relative to
                    // it.
                    for (Face f : faces )
                        if (f.plane.dot(gridCenter) < 0)
                            f.flipOrient();

                    // generate geometry
                    IGeomNode nodeData = GridDisplay.generateDisplayData(faces, Collections.EMPTY_LIST, surf_boundary).getGeom();

                    // The surface is passed as the material only when it has an appearance.
                    // Otherwise getAppearance finds no material and uses the surface colour from
                    // the props.
                    DisplayGeom dgeom = new DisplayGeom(nodeData, new IPrimProps.Face(surf_boundary.getColor(), surf_boundary.getAppearance() == null? null : surf_boundary, 2));
                    m_dgeomConsumer.accept(dgeom, i -> true);
                }
            }
        }



        // Reused for each object. It is cleared at the top of each pass and read by the predicate
        // lambda during accept, which finishes before the next clear.
        BitSet hidden = new BitSet();

        for (IModelObj o : mod.getObstructions().flatten(m_filter))
        {
            hidden.clear();

            if (!o.isEnabled() || !o.isVisible())
                continue;

            if (o instanceof ISurfObj)
            {
                ISurfObj oo = (ISurfObj) o;
                int numFaces = oo.getNumFaces();
                Surface[] surfs = oo.getSurfaces();
                // A single surface applies to every face; otherwise surfs holds one surface per
                // face index.
                for (int i = 0; i < numFaces; i++)
                    if (!m_good_surf.test(surfs.length == 1? surfs[0] : surfs[i]))
                        hidden.set(i);
                // An object whose faces are all hidden is skipped without building its display
                // geometry.
                if (hidden.cardinality() == numFaces)
                    continue;
            }

            DisplayGeom dgeom = o.getDisplayGeom(null);
            m_dgeomConsumer.accept(dgeom, i -> !hidden.get(i));
        }



        // Done last so the list holds the appearances from both passes, in index order.
        appearances.addAll(appInds.keySet());
    }








    /**
     * Each record is the appearance's toString line, then a data line, then the texture name line.
     * The data line holds the index, colour, texture width and height, alpha, a zero float, three
     * zero integers and the one-sided flag. Before FDS 6 the colour is three floats from 0 to 1;
     * from 6 on it is three integers from 0 to 255. An opaque red at index 0 with no texture, in
     * FDS 6, gives 0 255 0 0 0.000000, 0.000000 1.000000 0.000000 0 0 0 0 and then an empty name
     * line.
     */
    private static void writeAppearances
        (
        PrintWriter out,
        Collection<Appearance> appList,
        FDSVersion fdsVersion,
        Map<IImage,String> texNamesOverride
        )
    {
        float[] col3 = new float[3];
        int i = 0;
        for (Iterator<Appearance> itor = appList.iterator(); itor.hasNext(); ++i)
        {
            Appearance appear = itor.next();
            Color col = appear.d_color;
            IImage tex = appear.d_surf;

            out.println(appear.toString());

            String texname = "";
            if (tex != null)
            {
                // The override name is used first; otherwise only the texture's base file name is
                // written, without its directory.
                texname = texNamesOverride.get(tex);
                if (texname == null)
                    texname = new File(tex.getFilename()).getName();
            }

            out.print(i);
            out.print(' ');
            if (fdsVersion.major < 6)
            {
                col.getColorComponents(col3);
                out.printf(format(col3[0]) + " " + format(col3[1]) + " " + format(col3[2]));
            }
            else
                out.printf("%d %d %d", col.getRed(), col.getGreen(), col.getBlue());
            out.printf(" " + formatDbl(appear.d_width) + ", " + formatDbl(appear.d_height));
            out.print(" "); out.print(format(col.getAlpha() / 255f));
            out.print(" "); out.print(format(0f));
            out.print(" "); out.print(0);
            out.print(" "); out.print(0);
            out.print(" "); out.print(0);
            out.print(" "); out.print(appear.d_oneSided? 1 : 0);
            out.println();
            out.println(texname);
        }
    }



    /**
     * A triangle is written as a quad whose last vertex repeats the third. Polygons with any other
     * point count produce no line.
     */
    private static void writePrims(PrintWriter out, List<PolyInfo> polys)
    {
        for (int i = 0; i < polys.size(); i++)
        {
            PolyInfo p = polys.get(i);

            int nv = p.poly.getNumPoints(0);
            if (nv == 3)
                writeQuad(out, p.appearanceIx,
                    p.poly.getPoint(0,0),
                    p.poly.getPoint(0,1),
                    p.poly.getPoint(0,2),
                    p.poly.getPoint(0,2)
                    );
            else if (nv == 4)
                writeQuad(out, p.appearanceIx,
                    p.poly.getPoint(0,0),
                    p.poly.getPoint(0,1),
                    p.poly.getPoint(0,2),
                    p.poly.getPoint(0,3)
                    );
        }
    }



    /**
     * Writes one line: the x y z of the four vertices, each followed by a space, then the
     * appearance index.
     */
    private static void writeQuad(PrintWriter out, int appearanceIx, Point3d v0, Point3d v1, Point3d v2, Point3d v3)
    {
        writePoint(out, v0);
        writePoint(out, v1);
        writePoint(out, v2);
        writePoint(out, v3);
        out.println(appearanceIx);
    }

    private static void writePoint(PrintWriter out, Point3d p)
    {
        out.print(format((float) p.x));
        out.print(" ");
        out.print(format((float) p.y));
        out.print(" ");
        out.print(format((float) p.z));
        out.print(" ");
    }



    /**
     * Builds the appearance key for one face and returns its index; a key with no equal entry is
     * added with the next index, so the third distinct appearance gets 2. Texture size is read
     * only when the surface's appearance has a diffuse texture, and it is converted to the SIUS
     * length unit. Without a texture, width and height stay 0.
     */
    private static int getAppearance(IPrimProps props, Map<Appearance,Integer> appearanceInds)
    {
        Material surfMaterial;
        Surface surf = (Surface) props.getMaterial();
        IImage tex = null;
        double tex_width = 0, tex_height = 0;
        if (surf != null && surf.getAppearance() != null)
        {
            surfMaterial = surf.getAppearance();
            Texture t = surfMaterial.getAttributes().getTexture(MatChannel.DIFFUSE);
            if (t != null)
            {
                Unit width_unit = SIUS.getInstance().getLengthUnit();
                tex = t.image;
                tex_width = surfMaterial.getWidth().getValue(width_unit);
                tex_height = surfMaterial.getHeight().getValue(width_unit);
            }
        }

        Appearance app = new Appearance(getColor(props), tex, tex_width, tex_height, props.testOptions(2));
        Integer ind = appearanceInds.get(app);
        if (ind == null)
        {
            ind = appearanceInds.size();
            appearanceInds.put(app, ind);
        }
        return ind;
    }

    /**
     * A material without a diffuse texture supplies its diffuse colour. With a texture, or with no
     * material, the props colour is used. The asserts run only when assertions are enabled.
     */
    private static Color getColor(IPrimProps props)
    {
        if (props.getMaterial() != null && null == props.getMaterial().getAttributes().getTexture(MatChannel.DIFFUSE))
        {
            Color col = props.getMaterial().getAttributes().getColor(MatChannel.DIFFUSE);
            assert col != null;
            return col;
        }
        else
        {
            assert props.getColor() != null;
            return props.getColor();
        }
    }

    /**
     * Locale.US keeps a period as the decimal separator whatever the default locale is. %f prints
     * six decimals, so 0.5 becomes 0.500000.
     */
    private static String format(float f)
    {
        return String.format(Locale.US, "%f", f);
    }

    private static String formatDbl(double f)
    {
        return String.format(Locale.US, "%f", f);
    }

    /**
     * Key for deduplicating appearances, made of colour, texture image, texture width and height,
     * and the one-sided flag. Both hashCode and equals use makeHashable for the texture, so that
     * equal keys hash alike, which the LinkedHashMap in getPolys depends on.
     */
    private static class Appearance
    {
        public Appearance(Color color, IImage surf, double twidth, double theight, boolean oneSided)
        {
            d_surf = surf;
            d_width = twidth;
            d_height = theight;
            d_color = color;
            d_oneSided = oneSided;
        }
        public final Color d_color;
        public final IImage d_surf;
        public final double d_width, d_height;
        public final boolean d_oneSided;

        @Override
        public int hashCode()
        {
            return 0x223fa3b ^ 
                (d_surf == null? 0 : d_surf.makeHashable().hashCode()) +
                theUtil.hashCode(d_width) +
                theUtil.hashCode(d_height) +
                theUtil.hashCode(d_color) +
                theUtil.hashCode(d_oneSided);
        }
        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof Appearance))
                return false;
            Appearance that = (Appearance) o;
            return this.d_width == that.d_width &&
                this.d_height == that.d_height &&
                theUtil.equal(that.d_color, this.d_color) &&
                pseudoEquals(that.d_surf, this.d_surf) &&
                this.d_oneSided == that.d_oneSided
                ;
        }
        /**
         * Two nulls count as equal and one null as different; otherwise the hashable form of a is
         * compared with b.
         */
        private static boolean pseudoEquals(IImage a, IImage b)
        {
            return a == null? b == null : b == null? false : a.makeHashable().equals(b);
        }

        /**
         * Written as the first line of each appearance record in writeAppearances.
         */
        @Override
        public String toString()
        {
            String path = d_surf == null? "" : d_surf.getFilename();
            String colStr = d_color == null? "" :
                String.format("r=%d,g=%d,b=%d,a=%d", d_color.getRed(), d_color.getGreen(), d_color.getBlue(), d_color.getAlpha());
            return String.format("Appearance[%s,%s,%b]", path, colStr, d_oneSided);
        }
    }


    /**
     * Pairs a polygon of at most four points with its position in the appearance list.
     */
    private static class PolyInfo
    {
        public PolyInfo(IPolygon poly, int appearanceIx) { this.poly = poly; this.appearanceIx = appearanceIx; }
        public final IPolygon poly;
        public final int appearanceIx;
    }



}
