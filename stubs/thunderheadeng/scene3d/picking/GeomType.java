/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the kind of geometry picked. */
package thunderheadeng.scene3d.picking;

/** The kind of geometry picked. */
public enum GeomType
{
	;
}
