/* Stand-in for the thunderheadeng geometry kernel: 2D shape placed in 3D */
package thunderheadeng.geometry.objs;

/** 2D shape placed in 3D. */
public class ShapeGeom implements IGeom
{
}
