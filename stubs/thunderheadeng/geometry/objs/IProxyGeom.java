/* Stand-in for the thunderheadeng geometry kernel: geometry that wraps another. */
package thunderheadeng.geometry.objs;

/** Geometry that wraps another and adds a property to it. */
public interface IProxyGeom extends IGeom
{
	IGeom getBase();
}
