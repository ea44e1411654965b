/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a manager of displays. */
package thunderheadeng.scene3d;

import java.util.Collection;

import javax.vecmath.Matrix4d;

/**
 * Keeps the displays of objects of type T and puts them in its scenes.
 */
public interface IDisplayMgr<T>
{
	/** Puts the displays of the objects into the scenes. */
	void addToScene(Collection<? extends T> objs);

	void removeFromScene(Collection<? extends T> objs);

	/** @return the display of obj, or null */
	Object getDisplay(T obj);

	void removeAll();

	/** Makes displays for the objects. */
	void addDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	/** Remakes the displays of the objects after they changed. */
	void updateDisplays(Collection<? extends T> objs);

	/** @param m a transform applied to all the displays, or null for none */
	void setTransform(Matrix4d m);
}
