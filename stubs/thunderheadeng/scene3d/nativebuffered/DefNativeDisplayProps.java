/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: default display properties. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.IdentityHashMap;
import java.util.Map;

import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Display options with a table of the materials registered with the renderer.
 */
public class DefNativeDisplayProps implements INativeDisplayProps
{
	private final Map<IMaterial, NativeMaterial> d_mats = new IdentityHashMap<>();

	public void registerMat(IMaterial mat)
	{
		d_mats.computeIfAbsent(mat, NativeMaterial::new);
	}

	public void removeMat(IMaterial mat)
	{
		d_mats.remove(mat);
	}

	public void updateMat(IMaterial mat)
	{
		NativeMaterial nm = d_mats.get(mat);
		if (nm != null)
			nm.update();
	}

	/** @return the material as registered, registering it when it is not yet */
	public NativeMaterial getNativeMat(IMaterial mat)
	{
		return mat == null ? null : d_mats.computeIfAbsent(mat, NativeMaterial::new);
	}

	public double getCurveError()
	{
		return 1.0e-2;
	}

	public double getFaceError()
	{
		return 1.0e-1;
	}
}
