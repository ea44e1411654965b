/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: options passed when display geometry is built. */
package thunderheadeng.scene3d.geom;

/**
 * Options for building display geometry: the tessellation tolerances.
 */
public interface IDisplayProps
{
	double getCurveError();

	double getFaceError();
}
