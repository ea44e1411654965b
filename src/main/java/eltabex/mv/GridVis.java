package eltabex.mv;

/**
 * Keys for the display filters of the mesh parts that the view shows or hides on their own.
 */
public interface GridVis {
    /** the outline of each mesh */
    interface Outline extends GridVis {
    }

    /** the faces of each mesh's bounding box */
    interface Boundary extends GridVis {
    }

    /** the cell division lines of each mesh */
    interface Divisions extends GridVis {
    }
}
