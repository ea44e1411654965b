/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a scene of displays. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A scene: the displays and renderables put into it, the camera that looks at it, the regions
 * that cull it, its render options and a transform applied to all of it. It keeps what it is given
 * and gives it back; nothing is drawn.
 */
public class ModelScene implements IRenderable
{
	private final Collection<IDisplayable> d_objects = new LinkedIdentityHashSet<>();
	private final Collection<IRenderable> d_renderables = new LinkedIdentityHashSet<>();
	private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
	private Camera d_camera = new PerspectiveCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 0.1, 10000, 45);
	private ISceneRenderOptions d_options = new SceneRenderOptions();
	private Matrix4d d_transform;
	private boolean d_immediate;

	public Camera getCamera()
	{
		return d_camera;
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
	}

	public void addObjects(IDisplayable[] objs)
	{
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs)
	{
		d_objects.addAll(objs);
	}

	public void removeObjects(IDisplayable[] objs)
	{
		removeObjects(Arrays.asList(objs));
	}

	public void removeObjects(Collection<? extends IDisplayable> objs)
	{
		d_objects.removeAll(objs);
	}

	public Collection<IDisplayable> getObjects()
	{
		return d_objects;
	}

	public void addRenderableObjects(IRenderable... objs)
	{
		addRenderableObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(Collection<? extends IRenderable> objs)
	{
		d_renderables.addAll(objs);
	}

	public void addCullBox(ConvexHull hull)
	{
		d_cullBoxes.add(hull);
	}

	public void removeAllCullBoxes()
	{
		d_cullBoxes.clear();
	}

	/** @param immediate whether to draw without vertex buffers */
	public void forceImmediate(boolean immediate)
	{
		d_immediate = immediate;
	}

	public void setDrawProps(ISceneRenderOptions options)
	{
		d_options = options;
	}

	public ISceneRenderOptions getDrawProps()
	{
		return d_options;
	}

	/** @param transform a transform applied to the whole scene, or null for none */
	public void setTransform(Matrix4d transform)
	{
		d_transform = transform;
	}

	/** Adds the bounds of the scene's visible objects. */
	public void getBounds(BoundsCalculator bc)
	{
		for (IDisplayable obj : d_objects)
			if (obj instanceof Object3D && ((Object3D)obj).isVisible())
				bc.add((Object3D)obj);
	}
}
