/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a material channel. */
package thunderheadeng.scene3d.geom;

/**
 * A channel of a material, each with a colour, a texture and a fade between them.
 */
public enum MatChannel
{
	AMBIENT, DIFFUSE, SPECULAR, EMISSIVE, OPACITY, REFLECTION;

	final String d_key = name().toLowerCase();
}
