/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the kind of geometry picked. */
package thunderheadeng.scene3d.picking;

/**
 * The kind of geometry a pick hit: a vertex, an edge, a face, the edge or vertex of a face, or a
 * volume.
 */
public enum GeomType
{
	VERTEX, EDGE, FACE, FACE_EDGE, FACE_VERTEX, VOLUME
}
