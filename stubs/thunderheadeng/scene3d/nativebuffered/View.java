/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a view: a camera looking at a scene on a surface. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;

/**
 * A scene seen through its camera on a surface. It maps screen points (pixels, y down, with a
 * depth from 0 at the near plane to 1 at the far plane, linear in distance) to world points and
 * back, as the camera projects them.
 */
public class View
{
	private final Component d_surface;
	private final ModelScene d_scene;

	public View(Component surface, ModelScene scene)
	{
		d_surface = surface;
		d_scene = scene;
	}

	public Component getSurface()
	{
		return d_surface;
	}

	public Camera getCamera()
	{
		return d_scene.getCamera();
	}

	/** The camera's frame: right, true up and forward, unit vectors. */
	private Vector3d[] frame()
	{
		Camera cam = getCamera();
		Vector3d f = cam.getViewVector();
		f.normalize();
		Vector3d r = new Vector3d();
		r.cross(f, cam.getUpVector());
		r.normalize();
		Vector3d u = new Vector3d();
		u.cross(r, f);
		return new Vector3d[] {r, u, f};
	}

	/** Half the height of the view at unit distance (perspective) or in world units (parallel). */
	private double halfHeight()
	{
		Camera cam = getCamera();
		return cam.isOrthographic() ? cam.getOrthoScale() : Math.tan(Math.toRadians(cam.getFieldOfView()) / 2);
	}

	private double aspect()
	{
		return d_surface.getHeight() > 0 ? (double)d_surface.getWidth() / d_surface.getHeight() : 1.0;
	}

	public Point3d screenToWorld(Point3d screen)
	{
		Camera cam = getCamera();
		Vector3d[] ruf = frame();
		double w = Math.max(1, d_surface.getWidth()), h = Math.max(1, d_surface.getHeight());
		double nx = 2 * screen.x / w - 1, ny = 1 - 2 * screen.y / h;
		double hh = halfHeight();
		double dist = cam.getNearClip() + screen.z * (cam.getFarClip() - cam.getNearClip());
		double scale = cam.isOrthographic() ? 1 : dist;
		Point3d p = cam.getPosition();
		p.scaleAdd(nx * hh * aspect() * scale, ruf[0], p);
		p.scaleAdd(ny * hh * scale, ruf[1], p);
		p.scaleAdd(dist, ruf[2], p);
		return p;
	}

	/** @return the world length of a number of pixels at the depth of a world point */
	public double screenToWorld(double pixels, Point3d at)
	{
		Camera cam = getCamera();
		Vector3d v = new Vector3d(at);
		v.sub(cam.getPosition());
		double dist = cam.isOrthographic() ? 1 : v.dot(frame()[2]);
		return pixels * 2 * halfHeight() * dist / Math.max(1, d_surface.getHeight());
	}

	public Point3d worldToScreen(Point3d world)
	{
		Camera cam = getCamera();
		Vector3d[] ruf = frame();
		Vector3d v = new Vector3d(world);
		v.sub(cam.getPosition());
		double dist = v.dot(ruf[2]);
		double scale = cam.isOrthographic() ? 1 : (dist != 0 ? dist : 1e-12);
		double hh = halfHeight();
		double nx = v.dot(ruf[0]) / (scale * hh * aspect()), ny = v.dot(ruf[1]) / (scale * hh);
		double w = Math.max(1, d_surface.getWidth()), h = Math.max(1, d_surface.getHeight());
		return new Point3d((nx + 1) * w / 2, (1 - ny) * h / 2, (dist - cam.getNearClip()) / (cam.getFarClip() - cam.getNearClip()));
	}

	/** The region the screen rectangle sees, corners in AABox order (x, then y, then depth). */
	public Box3d getFrustum(double x0, double y0, double x1, double y1)
	{
		Point3d[] corners = new Point3d[8];
		for (int i = 0; i < 8; i++)
			corners[i] = screenToWorld(new Point3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? 0 : 1));
		return new Box3d(corners);
	}

	/** Brings the camera's screen mapping up to date with the size of the surface. */
	public void updateLayout()
	{
		getCamera().setViewport(d_surface.getWidth(), d_surface.getHeight());
	}

	/** The region seen within tol pixels of a screen point. */
	public Box3d toFrustum(Point2d p, double tol)
	{
		return getFrustum(p.x - tol, p.y - tol, p.x + tol, p.y + tol);
	}

	/** The region the screen rectangle between two corners sees. */
	public Box3d toFrustum(Point2d a, Point2d b)
	{
		return getFrustum(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
	}

	/** The region seen within tol pixels of a screen point, not limited by the near and far planes. */
	public ConvexHull toInfiniteFrustum(Point2d p, double tol)
	{
		return new ConvexHull(Arrays.copyOf(toFrustum(p, tol).getPlanes(), 4));
	}

	/** The region the whole view sees. */
	public Box3d getFrustum()
	{
		return getFrustum(0, 0, d_surface.getWidth(), d_surface.getHeight());
	}
}
