/*
 * Classifies how pairs of rectangular grids sit relative to each other and checks that their cell
 * lines match where they meet. getOverlap turns two min/max corner boxes into one of the OVERLAP
 * codes. getAlignment then sends intersections to a line check on all three faces and face touches
 * to a check on the one shared face, filing the other grid into the caller's Alignment lists. The
 * face checks convert line positions to Geometry.LU doubles and require, from both sides, that
 * each face cell is covered exactly by whole cells of the other grid, with a 1e-6 absolute
 * tolerance. Disabled grids are skipped and end with empty results.
 */
package eltabex.gui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderProps;

import thunderheadeng.units.UnitDouble;

/**
 * Responsible for checking that specific adjacency schemes exist between collections of {@code Grid}s.
 * Both overlap and touching are allowed, but touch faces must fully overlap, and overlaps must be between touching cells only.
 */
public  class  Validator {

/** Grids don't overlap in any dimension */
    public static final int  OVERLAP_NONE     = 0;

/** Grids intersect in 3 dimensions */
    public static final int  OVERLAP_INTERSECT  = 7;

/** Grids only overlap in the yz dimension */
    public static final int  OVERLAP_TOUCH_X_FACE  = 1;

/** Grids only overlap in the xz dimension */
    public static final int  OVERLAP_TOUCH_Y_FACE  = 2;

/** Grids only overlap in the xy dimension */
    public static final int  OVERLAP_TOUCH_Z_FACE  = 3;

/**
 * Get the validity of a number of grids. 
 * @param grids to compare 
 * @return List of grid alignments, in the parameter's order and of the same length (possibly empty)
 */
    public  static List<Alignment> getValidity(List<? extends Grid> grids) {
        // All corners are read in one length unit so the absolute 1e-6 tolerance is applied on a
        // single scale.
        Unit unit = Geometry.LU;
        // One Alignment is created for every input position up front, so a disabled grid still
        // gets an empty, valid result at its index.
        Alignment[]  alignments = new   Alignment[grids.size()];
        for (int i = 0; i < grids.size(); i++)
            alignments[i] = new Alignment();    

        Grid[] gridsarr = grids.toArray(new  Grid[grids.size()]);
        for (int i = 0; i < gridsarr.length; i++) {
            Grid g = gridsarr[i];
            if (!g.isEnabled())
                continue;       

            Point3d d1Min = g.getMinPoint().getPoint3dValue(unit);
            Point3d d1Max = g.getMaxPoint().getPoint3dValue(unit);

            Alignment align1 = alignments[i];
            // Each unordered pair is visited once, starting at i+1; getAlignment records the
            // outcome on both sides, so grid j learns about grid i without a second pass.
            for (int j = i+1; j < gridsarr.length; j++) {
                Grid  g2 = gridsarr[j];
                if (!g2.isEnabled())
                    continue;       

                Point3d d2Min = g2.getMinPoint().getPoint3dValue(unit);
                Point3d d2Max = g2.getMaxPoint().getPoint3dValue(unit);

                Alignment align2 = alignments[j];
                // In this overload corners are compared unrounded and no evacuation-kind filter is
                // applied.
                int overlap = getOverlap(d1Min, d1Max, d2Min, d2Max, 1.0e-6);

                getAlignment(g, g2, align1, align2, overlap);
            }
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers can replace
        // entries but not add or remove them.
        return  Arrays.asList( alignments );
    }

    /**
     * Get the validity of one grid compared against a collection of grids.
     * @param grids to validate against
     * @param g Grid to validate
     * @return Alignment information
     */
        public  static Alignment  getValidity(List<? extends Grid>  grids, Grid  g) {
        Unit unit = Geometry.LU;
        Alignment  align = new Alignment();    
        if (!g.isEnabled())
            return  align;       

        Grid[] gridsarr = grids.toArray(new  Grid[grids.size()]);
        Grid   g1  = g;
        Point3d d1Min = g1.getMinPoint().getPoint3dValue(unit);
        Point3d d1Max = g1.getMaxPoint().getPoint3dValue(unit);
        for (int j = 0; j < gridsarr.length; j++) {
            Grid  g2 = gridsarr[j];
            // Identity, not equals, excludes the grid itself, so a distinct but equal copy in the
            // list is still compared.
            if (g2 == g1)
                continue;
            // Only compare grids of the same evacuation kind
            if (g1.getEvacuation() != g2.getEvacuation())
                continue;

            if (!g2.isEnabled())
                continue;       

            Point3d  pMin = g2.getMinPoint().getPoint3dValue(unit);
            Point3d  pMax = g2.getMaxPoint().getPoint3dValue(unit);

            // The formatter comes from the running application's FDS render properties and is
            // fetched again on each iteration.
            FDSRenderProps.IDecimalFormatter df = EltaBex.getApp().getFDSRenderProps().getDecimalFormatter();
            // Both boxes are rounded to the formatter's printed precision first, so corners that
            // print the same count as touching; the line checks in getAlignment still use the
            // grids' unrounded line positions.
            int  overlap = getOverlap(getRoundedP3d(d1Min, df), getRoundedP3d(d1Max, df), getRoundedP3d(pMin, df), getRoundedP3d(pMax, df), 1.0e-6);
            // Passing null as the second Alignment records results only for g; the other grids get
            // no entries.
            getAlignment(g1, g2, align, null, overlap);
        }

        return  align;
    }

    /**
     * Round-trips each coordinate through the formatter's text; if formatting or parsing throws
     * anything, the original point object is returned unrounded.
     */
    private  static Point3d  getRoundedP3d(Point3d d, FDSRenderProps.IDecimalFormatter df) {
        try {
            return  new  Point3d(Double.parseDouble(df.format(d.x)), Double.parseDouble(df.format(d.y)), Double.parseDouble(df.format(d.z)));
        } catch(Exception exc) {
            return  d;
        }
    }

    /**
     * Files g2 into align1, and g1 into align2 when it is given, by overlap code; a touch that
     * passes its line check records nothing, and neither does OVERLAP_NONE.
     */
    private  static void  getAlignment(Grid g1, Grid g2, Alignment align1, Alignment align2, int overlap) {
        switch(overlap) {
        case  OVERLAP_INTERSECT:
            // Check same cell overlap
            boolean  aligned = true;
            // The touch codes 1 to 3 double as face selectors, so an intersection counts as
            // aligned only if the lines match on the yz, xz and xy faces; the loop stops at the
            // first mismatch.
            for (int i = OVERLAP_TOUCH_X_FACE; i <= OVERLAP_TOUCH_Z_FACE; i++) {
                aligned &= isTouchValid(g1, g2, i, 1e-6);
                if (!aligned)
                   break;       
            }

            if (aligned) {
                align1.alignedOverlap.add(g2);
                if (align2 != null)
                    align2.alignedOverlap.add(g1);
            } else {
                align1.unalignedOverlap.add(g2);
                if (align2 != null)
                    align2.unalignedOverlap.add(g1);
            }

            break;
        case  OVERLAP_NONE:
            break;
        // Reached for the three touch codes, where overlap itself names the face whose lines are
        // checked.
        default:
            // Check cell touches
            if (!isTouchValid(g1, g2, overlap, 1e-6)) {
                align1.unalignedTouch.add(g2);
                if (align2 != null)
                    align2.unalignedTouch.add(g1);
            }

            break;
        }
    }

    /**
     * Exact equality is tested first so equal infinities, whose difference is NaN, still give 0;
     * e.g. compare(1.0, 1.0000005, 1e-6) is 0 but compare(1.0, 1.00001, 1e-6) is -1.
     */
    private  static int  compare(double v1, double v2, double tol) {
        if ( (v1 == v2) || ( Math.abs( v1 - v2 ) < tol ) )
            return  0;
        else
            return  Double.compare(v1, v2);
    }

    /**
     * Per axis, a true intersection needs d1Min below d2Max and d1Max above d2Min by more than the
     * tolerance, while a tie on either pair marks a shared plane. A touch needs true overlap on
     * the other two axes: [0,1]^3 against [1,2]x[0,1]x[0,1] gives OVERLAP_TOUCH_X_FACE, but
     * against [1,2]x[1,2]x[0,1] only an edge is shared and the result is OVERLAP_NONE. Axes are
     * tried x, y, then z, and the first tied axis decides.
     */
    protected  static int getOverlap(Point3d d1Min, Point3d d1Max, Point3d d2Min, Point3d d2Max, double tolerance) {
        int iMaxGrid1Min = compare(d1Max.x, d2Min.x, tolerance);
        int iMinGrid1Max = compare(d1Min.x, d2Max.x, tolerance);
        int iMaxGrid2Min = compare(d1Max.y, d2Min.y, tolerance);
        int iMinGrid2Max = compare(d1Min.y, d2Max.y, tolerance);
        int iMaxGrid3Min = compare(d1Max.z, d2Min.z, tolerance);
        int iMinGrid3Max = compare(d1Min.z, d2Max.z, tolerance);

        boolean  bIntersect1 = iMinGrid1Max < 0 && iMaxGrid1Min > 0;
        boolean  bIntersect2 = iMinGrid2Max < 0 && iMaxGrid2Min > 0;
        boolean  bIntersect3 = iMinGrid3Max < 0 && iMaxGrid3Min > 0;

        int   ret;
        if (bIntersect1 && bIntersect2 && bIntersect3) {
            ret = OVERLAP_INTERSECT;
        } else if (iMinGrid1Max == 0 || iMaxGrid1Min == 0) {
            ret = OVERLAP_TOUCH_X_FACE;
            // A tie on x without true overlap on both y and z is only an edge, a corner or a gap,
            // not a face.
            if (bIntersect2 == false || bIntersect3 == false) {
                ret = OVERLAP_NONE;
            }

        } else if (iMinGrid2Max == 0 || iMaxGrid2Min == 0) {
            ret = OVERLAP_TOUCH_Y_FACE;
            if (bIntersect1 == false || bIntersect3 == false) {
                ret = OVERLAP_NONE;
            }

        } else if (iMinGrid3Max == 0 || iMaxGrid3Min == 0) {
            ret = OVERLAP_TOUCH_Z_FACE;
            if (bIntersect1 == false || bIntersect2 == false) {
                ret = OVERLAP_NONE;
            }

        } else {
            ret = OVERLAP_NONE;
        }
    
        return   ret;
    }


    /**
     * Keeps the input order; the binary searches below assume these arrays are ascending.
     */
    private  static Double[]   toDoubles(UnitDouble[] uds, Unit unit) {
        Double[]   ret = new Double[uds.length];
        for (int i = 0; i < uds.length; i++)
            ret[i] = uds[i].getValue(unit);
        return  ret;
    }

    /**
     * Picks the two line arrays that lie in the shared face plane: yz lines for an x face, xz for
     * y and xy for z. axis must be one of the three touch codes.
     */
    protected  static boolean isTouchValid(Grid  grid1, Grid  grid2, int  axis, double tolerance) {
        UnitDouble[]  firstAxisValues1 = null;
        UnitDouble[]  firstAxisValues2 = null;
        UnitDouble[]  secondAxisValues1 = null;
        UnitDouble[]  secondAxisValues2 = null;
        switch (axis) {
            case OVERLAP_TOUCH_X_FACE:
                firstAxisValues1 = grid1.getYLinePositions();
                secondAxisValues1 = grid1.getZLinePositions();
                firstAxisValues2 = grid2.getYLinePositions();
                secondAxisValues2 = grid2.getZLinePositions();
                break;
            case OVERLAP_TOUCH_Y_FACE:
                firstAxisValues1 = grid1.getXLinePositions();
                secondAxisValues1 = grid1.getZLinePositions();
                firstAxisValues2 = grid2.getXLinePositions();
                secondAxisValues2 = grid2.getZLinePositions();
                break;
            case OVERLAP_TOUCH_Z_FACE:
                firstAxisValues1 = grid1.getXLinePositions();
                secondAxisValues1 = grid1.getYLinePositions();
                firstAxisValues2 = grid2.getXLinePositions();
                secondAxisValues2 = grid2.getYLinePositions();
                break;
            default:
                assert false;
                break;
        }

        Unit unit = Geometry.LU;
        return   isTouchValid(toDoubles(firstAxisValues1, unit), toDoubles(secondAxisValues1, unit), toDoubles(firstAxisValues2, unit), toDoubles(secondAxisValues2, unit), tolerance);
    }

    protected  static boolean isTouchValid(Double[]  firstAxisValues1, Double[]  secondAxisValues1, Double[]  firstAxisValues2, Double[]  secondAxisValues2, double tolerance) {
        Comparator<Double>  comparer = new TolComparator(tolerance);
        // Coverage is tested from both sides and both must pass; the second call swaps which
        // grid's cells are being covered.
        return   areCellsFilled(firstAxisValues1, secondAxisValues1, firstAxisValues2, secondAxisValues2, comparer) && areCellsFilled(firstAxisValues2, secondAxisValues2, firstAxisValues1, secondAxisValues1, comparer);
    }

    protected  static boolean areCellsFilled(Double[]  gridFirstAxis, Double[]  gridSecondAxis, Double[]  otherFirstAxis, Double[]  otherSecondAxis, Comparator<Double>  comparer) {
        // Visits every face cell between consecutive lines and stops at the first uncovered one;
        // an axis with fewer than two lines has no cells, so the grid passes trivially.
        for (int i = 0; i < gridFirstAxis.length - 1; i++) {
            for (int j = 0; j < gridSecondAxis.length - 1; j++) {
                double xPos1 = gridFirstAxis[i];
                double xPos2 = gridFirstAxis[i + 1];
                double yPos1 = gridSecondAxis[j];
                double yPos2 = gridSecondAxis[j + 1];
                if (!isCellFilled(xPos1, yPos1, xPos2, yPos2, otherFirstAxis, otherSecondAxis, comparer)) {
                    return false;
                }

            }

        }

        return true;
    }

    /**
     * Brackets the cell with the other grid's lines, start at or below the low edge and end at or
     * above the high edge, then decides in order: the cell lies inside one other cell, it lies
     * wholly outside the other grid (nothing to cover), it crosses the other grid's outer line
     * (fails), or else the bracketed cells must tile it exactly.
     */
    protected  static boolean isCellFilled(double xPos1, double yPos1, double xPos2, double yPos2, Double[]  otherFirstAxis, Double[]  otherSecondAxis, Comparator<Double>  comparer) {
        double   last1 = otherFirstAxis.length - 1;
        double   last2 = otherSecondAxis.length - 1;
        int   start1;
        int   end1;
        int   start2;
        int   end2;
        start1 = findCellBoundary(xPos1, otherFirstAxis, -1, comparer);
        end1 = findCellBoundary(xPos2, otherFirstAxis, 1, comparer);
        start2 = findCellBoundary(yPos1, otherSecondAxis, -1, comparer);
        end2 = findCellBoundary(yPos2, otherSecondAxis, 1, comparer);
        // One bracketed cell per axis contains this cell; e.g. cell [0.5,1.5] against lines {0,2}
        // gives start 0 and end 1.
        if (end1 - start1 == 1 && end2 - start2 == 1) {
            return true;
        }

        // start below 0 with end at 0 means the cell lies at or below the first line; start at or
        // past the last index with end beyond it means it lies at or above the last line.
        if ((start1 < 0 && end1 <= 0) || (start1 >= last1 && end1 > last1) || (start2 < 0 && end2 <= 0) || (start2 >= last2 && end2 > last2)) {
            return true;
        }

        // The cell straddles the other grid's first or last line, so part of it would be left
        // uncovered.
        if ((start1 < 0 && end1 > 0) || (start1 < last1 && end1 > last1) || (start2 < 0 && end2 > 0) || (start2 < last2 && end2 > last2)) {
            return false;
        }

        // Both the summed area of the bracketed cells and their overlap with the cell must match
        // its area: cell [0,2]x[0,2] against x lines {0,1,2} and y lines {0,2} gives 4, 4 and 4
        // and passes, while x lines {0,1,3} give a covered area of 6 and fail because the second
        // cell runs past x=2.
        double   area = (xPos2 - xPos1) * (yPos2 - yPos1);
        double   areaCovered = 0.0;
        double   totalOverlap = 0.0;
        for (int i = start1; i < end1; i++) {
            double   iPos1 = otherFirstAxis[i];
            double   iPos2 = otherFirstAxis[i + 1];
            for (int j = start2; j < end2; j++) {
                double   jPos1 = otherSecondAxis[j];
                double   jPos2 = otherSecondAxis[j + 1];
                areaCovered += (iPos2 - iPos1) * (jPos2 - jPos1);
                totalOverlap += getOverlapArea(xPos1, yPos1, xPos2, yPos2, iPos1, jPos1, iPos2, jPos2);
            }

        }

        return (comparer.compare(area, areaCovered) == 0) && (comparer.compare(area, totalOverlap) == 0);
    }

    /**
     * Intersection area of the two rectangles, taken from their clamped edges.
     */
    private  static double   getOverlapArea(double xPos1, double yPos1, double xPos2, double yPos2, double iPos1, double jPos1, double iPos2, double jPos2) {
        double   xMin = Math.max(xPos1, iPos1);
        double   xMax = Math.min(xPos2, iPos2);
        double   yMin = Math.max(yPos1, jPos1);
        double   yMax = Math.min(yPos2, jPos2);
        return (xMax - xMin) * (yMax - yMin);
    }

    /**
     * Arrays.binarySearch returns -(insertion point)-1 for a miss; a rule below 0 maps that to the
     * line just below the value, otherwise to the line just above. E.g. 1.5 in {0,1,2} returns -3,
     * giving 1 or 2. A match within tolerance returns its own index.
     */
    private  static int  findCellBoundary(double value, Double[]  axisValues, int  rule, Comparator<Double>  comparer) {
        int   index = Arrays.binarySearch(axisValues, Double.valueOf(value), comparer);
        return  (index >= 0) ? index : rule < 0 ? -index - 2 : -index - 1;
    }

    private static boolean isIntegral(double d) {
        return (d - Math.floor(d)) == 0;
    }

    /**
     * Lets binarySearch treat values within tol as equal, so a line that is off by less than the
     * tolerance is still found.
     */
    private  static class  TolComparator implements  Comparator<Double> {
    
        private final  double   tol;
    
        public  TolComparator(double  tol) {
            this.tol = tol;
        }

        @Override
        public  int compare(Double o1, Double o2) {
            return   Validator.compare(o1.doubleValue(), o2.doubleValue(), tol);
        }
    
    }


/**
 * Holds the results of the {@code getValidity} methods.
 */
public  static class  Alignment {

/** Grids 1 and 2 are intersected and cell perfectly aligned */
    public final  List<Grid>   alignedOverlap = new ArrayList<Grid>();

/** Grids 1 and 2 are intersected but cells are not aligned */
    public final  List<Grid>   unalignedOverlap = new ArrayList<Grid>();

/** The 2 grids touch faces but faces aren't aligned */
    public final  List<Grid>   unalignedTouch = new ArrayList<Grid>();

/**
 * @return true if there are no overlaps and no unaligned touches
 */
    public boolean  isValid() {
        // Any recorded neighbour, even an aligned overlap, makes the grid invalid; touches that
        // pass their check are never recorded and so keep it valid.
        return  alignedOverlap.isEmpty() && unalignedOverlap.isEmpty() && unalignedTouch.isEmpty();
    } 

/**
 * @return true if there are no definite issues, but only aligned overlaps
 */
    public boolean  isQuestionable() {
        // True only when every recorded entry is an aligned overlap, so a result is never both
        // valid and questionable.
        return  unalignedTouch.isEmpty() && !alignedOverlap.isEmpty() && unalignedOverlap.isEmpty();
    }

}

}
