/*
 * Holds one MULT definition and turns a single geometry source into a list of shifted and resized
 * clones. The constructor folds the single per-axis scalars into min/max scale pairs and keeps
 * either the i, j, k grid ranges or the n range, never both. applyTo counts the copies, reads the
 * source bounding box once, converts offset and scales to the geometry length unit, then for each
 * index builds a transform with createXform and clones the source with append. Copies get an index
 * suffix on their name only when more than one is made.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class Multiplier {

    private final String d_id;

    private final UnitPoint3D d_offset;
    private final UnitDouble[] d_sx;//index 0 is min extent, index 1 is max extent
    private final UnitDouble[] d_sy;
    private final UnitDouble[] d_sz;
    private final int[] d_i;//index 0 is min, index 1 is max
    private final int[] d_j;
    private final int[] d_k;

    /**
     * Non-null only in sequential mode; d_i, d_j and d_k are null then, and the reverse holds in
     * grid mode, so isSequential decides which ranges may be read.
     */
    private final int[] d_n;




    public Multiplier(String id,
                      UnitPoint3D offset,
                      UnitDouble[] sx,
                      UnitDouble[] sy,
                      UnitDouble[] sz,
                      UnitDouble xb3,//just one scalar (no ranges)
                      UnitDouble xb4,
                      UnitDouble xb5,
                      int[] i,
                      int[] j,
                      int[] k,
                      int[] n) {

        d_id = id;
        d_offset = offset;

        //copy scaling factors
        d_sx = sx;
        d_sy = sy;
        d_sz = sz;

        applySingleScalar(xb3, d_sx);
        applySingleScalar(xb4, d_sy);
        applySingleScalar(xb5, d_sz);

        //0 for n lower and n upper means inactive
        if(n[0] == 0 && n[1] == 0) {
            d_i = i;
            d_j = j;
            d_k = k;
            d_n = null;
        } else {
            d_i = null;
            d_j = null;
            d_k = null;
            d_n = n;
        }
    }



    /**
     * A non-zero scalar overwrites both min and max. For example, DX of 2 gives d_sx of {2, 2}:
     * each copy moves by 2 per index and is not resized, since the difference between the two ends
     * is zero.
     */
    private static void applySingleScalar(UnitDouble scalar, UnitDouble[] sxsysz) {

        if(scalar.getValueNoUnit() != 0) {
            sxsysz[0] = scalar;
            sxsysz[1] = scalar;
        }
    }



    public String getID() {
        return d_id;
    }



    public boolean isSequential() {
        return d_n != null;
    }



    public int getNumCopies() {
        if(isSequential())
            return count(d_n);

        // Grid mode makes one copy per i, j, k combination; ranges {0,1}, {0,2} and {0,0} give 2 *
        // 3 * 1 = 6.
        return count(d_i) * count(d_j) * count(d_k);
    }



    private static int count(int[] ijkn) {
        // Inclusive range size: {0,3} gives 4. An upper bound below the lower gives 0 instead of a
        // negative count, so getNumCopies can return 0.
        return Math.max(0, ijkn[1] - ijkn[0] + 1);
    }



    private double[] getScale(UnitDouble[] sxsysz, Unit unit) {
        return new double[] {sxsysz[0].getValue(unit), sxsysz[1].getValue(unit)};
    }



    public <T extends IPyroGeomSrc> Pair<String, List<T>> applyTo(T source) {

        IGeomNode g = source.getGeom();

        //store the source name
        String sourceName = (source instanceof INamed) ? ((INamed)source).getName() : "";

        final int numCopies = getNumCopies();

        // With no copies, the source name is not reported; an empty name and an empty list are
        // returned.
        if(numCopies == 0)
            return new Pair<String, List<T>>("", Collections.EMPTY_LIST);


        Unit lu = Geometry.LU;

        // The bounding box of the original geometry is taken once; every copy is shifted and
        // resized relative to its min corner.
        AABox gbb = g.getBoundingBox(new AABox());

        Point3d offset = d_offset.getPoint3dValue(lu);
        double[] sx = getScale(d_sx, lu);
        double[] sy = getScale(d_sy, lu);
        double[] sz = getScale(d_sz, lu);

        ArrayList<T> copies = new ArrayList<T>(numCopies);

        if(isSequential()) {

            //sequential case. create i == j == k == n
            for(int n=d_n[0]; n<=d_n[1]; ++n) {

                // Sequential mode applies the same index n on all three axes.
                double mult = n;

                ITransform transform =
                    createXform(gbb,
                                offset, sx, sy, sz, mult, mult, mult);

                append(copies, numCopies, source, transform, String.format("[%d]", n));
            }
        } else {

            //i, j, k triple loop
            for(int k=d_k[0]; k<=d_k[1]; ++k) {
                for(int j=d_j[0]; j<=d_j[1]; ++j) {
                    for(int i=d_i[0]; i<=d_i[1]; ++i) {

                        ITransform transform =
                            createXform(gbb,
                                        offset, sx, sy, sz, i, j, k);

                        append(copies, numCopies, source, transform, String.format("[%d,%d,%d]", i, j, k));
                    }
                }
            }
        }

        return new Pair<String, List<T>>(sourceName, copies);
    }



    private static ITransform createXform(AABox gbb,
                                          Point3d offset,
                                          double[] sx,
                                          double[] sy,
                                          double[] sz,
                                          double x,
                                          double y,
                                          double z) {

        // The transform combines three steps: a shift by minus the box min, a scale, then a shift
        // to offset + min + s[0] * index. So the box min lands at offset + min + s[0] * index.
        Point3d gbbMin = gbb.getMin();

        //create a transform to translate to the bounding box min location, then translate
        ITransform transform =
            TransformUtil.translate(offset.x + gbbMin.x + sx[0] * x,
                                    offset.y + gbbMin.y + sy[0] * y,
                                    offset.z + gbbMin.z + sz[0] * z);


        //now create a scaling transformation to scale the bounding box dimensions
        double dx = gbb.getWidth(), dy = gbb.getDepth(), dz = gbb.getHeight();

        // A zero extent uses a scale of 1, which avoids dividing by zero. Otherwise the size grows
        // by index * (max - min). For example, width 2, sx {1, 1.5} and x 2 give 1 + 2 * 0.5 / 2 =
        // 1.5, so the width becomes 3.
        dx = dx == 0 ? 1 : 1 + x*(sx[1] - sx[0])/dx;
        dy = dy == 0 ? 1 : 1 + y*(sy[1] - sy[0])/dy;
        dz = dz == 0 ? 1 : 1 + z*(sz[1] - sz[0])/dz;

        transform = transform.concatenate(TransformUtil.scale(dx, dy, dz));

        //now translate back by the negative bounding box min
        return transform.concatenate(TransformUtil.translate(-gbbMin.x, -gbbMin.y, -gbbMin.z));
    }



    /**
     * Lombok's SneakyThrows lets a checked exception from clone propagate without this method
     * declaring it.
     */
    @SneakyThrows
    private static <T extends IPyroGeomSrc> void append(List<T> copies,
                                                        int numCopies,
                                                        T source,
                                                        ITransform transform,
                                                        String suffix) {

        TransformInfo xformInfo = transform.getInfo();

        @SuppressWarnings("unchecked")
        T copy = (T)source.clone();
        // The clone's geometry is replaced by a transformed version of itself, and that is the
        // only change made to the clone.
        copy.setGeom(copy.getGeom().transform(xformInfo));

        // The suffix is added only when more than one copy is made. For example, "Wall" becomes
        // "Wall[1,0,2]" in grid mode or "Wall[3]" in sequential mode, while a single copy keeps
        // the source name.
        if(numCopies > 1 && copy instanceof INamed) {

            //add a number suffix to the name if there is more than one copy
            INamed copyINamed = (INamed)copy;
            copyINamed.setName(copyINamed.getName() + suffix);
        }

        copies.add(copy);
    }

}
