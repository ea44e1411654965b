/* Stand-in for the thunderheadeng geometry kernel: where a background image lies in the model. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util;

/**
 * Places an image (pixel coordinates, x right, y up) in the model: image point anchorImage lies at
 * anchorModel, image points aImage and bImage lie distABModel apart, and the direction from a to b
 * makes angle abAngle (radians, from +x) in the model's xy plane.
 */
public class BGImageXform implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel,
		double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}

	/** The matrix taking image pixels into the model, or its inverse when imageToModel is false. */
	public Matrix4d toMatrix(boolean imageToModel)
	{
		double pix = aImage.distance(bImage);
		double s = pix == 0 ? 1 : distABModel / pix;
		double turn = abAngle - Math.atan2(bImage.y - aImage.y, bImage.x - aImage.x);
		Matrix4d m = Util.translateMat(anchorModel.x, anchorModel.y, anchorModel.z);
		m.mul(Util.rotMat(0, 0, 1, turn));
		m.mul(Util.scaleMat(s, s, s));
		m.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0));
		if (!imageToModel)
			m.invert();
		return m;
	}
}
