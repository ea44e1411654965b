/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a manager of displays. */
package thunderheadeng.scene3d;

/** A manager of displays. */
public interface IDisplayMgr<T>
{
}
