package eltabex.geom.rasterization;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import thunderheadeng.util.Pair;

/**
 * A grid of cells (given by its division lines along x, y and z) onto which solids and shells are
 * rasterized; each touched cell or cell face records the codes of the objects that reach it.
 */
public interface IRaster3D {
    /**
     * Sets the division lines of the grid; values are ascending, in LU.
     */
    void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv);

    /**
     * The x division lines as last set, ascending, in LU.
     */
    double[] getXDiv();

    double[] getYDiv();

    double[] getZDiv();

    /** Removes all rasterized data, keeping the divisions. */
    void clear();

    /**
     * Adds the data of another raster with the same divisions.
     *
     * @return false if the other raster cannot be merged into this one
     */
    boolean merge(IRaster3D other);

    /** Called once all objects are rasterized, before the listings are read. */
    void finalizeData();

    /**
     * Rasterizes the faces of an open or closed shell.
     *
     * @param thicken whether the faces are thickened into the cells they cross
     * @param thickenId the code recorded for thickened cells
     * @param ids the code of each face
     * @param faces the points of each face
     */
    void rasterizeShell(boolean thicken, int thickenId, int[] ids, Point3d[][] faces);

    /**
     * Rasterizes a closed solid bounded by the given faces.
     */
    void rasterizeSolid(boolean thicken, int thickenId, int[] ids, Point3d[][] faces);

    /**
     * Returns the rasterized cells and cell faces, as one listing or, when asked, one listing per
     * connected group of cells.
     */
    CellListing[] getListings(boolean separateConnected);

    /**
     * The codes recorded per cell (cell) and per cell face normal to z (xy), y (xz) and x (yz).
     */
    class CellListing {
        /**
         * Each pair holds a cell index and the codes recorded in that cell.
         */
        public Pair<Point3i, int[]>[] cell;
        /**
         * Cell faces normal to z, keyed by cell index, with their codes.
         */
        public Pair<Point3i, int[]>[] xy;
        public Pair<Point3i, int[]>[] xz;
        public Pair<Point3i, int[]>[] yz;
    }
}
