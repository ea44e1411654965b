/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: picks model objects under the mouse. */
package thunderheadeng.scene3d.picking;

/** Picks model objects under the mouse. */
public class GeomPicker
{
}
