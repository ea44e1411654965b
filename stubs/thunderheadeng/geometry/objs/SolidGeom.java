/* Stand-in for the thunderheadeng geometry kernel: solid wrapper */
package thunderheadeng.geometry.objs;

/** Solid wrapper. */
public class SolidGeom implements IProxyGeom
{
}
