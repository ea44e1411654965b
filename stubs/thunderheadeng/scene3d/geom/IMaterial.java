/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a material that primitives refer to. */
package thunderheadeng.scene3d.geom;

/**
 * A material that primitive properties refer to.
 */
public interface IMaterial
{
	IMatAttrs getAttributes();
}
