package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A 2D curve piece parametrised by t in [0, 1] (the 2012 geometry API).
 */
public interface IParametric2D
{
	double length();

	/** @return false when the piece is shorter than epsilon */
	boolean isValid(double epsilon);

	void setBegin(Point2d p);

	void setEnd(Point2d p);

	boolean epsilonEquals(IParametric2D other, double epsilon);

	Point2d get(double t);

	Vector2d getTangent(double t);

	double getClosestT(Point2d p);

	/** @return {t on this piece, t on the line orig + t d} of each crossing */
	List<double[]> getLineIsects(Point2d orig, Vector2d d, double distTol);

	/** @return {t on this piece, t on the segment p1-p2} of each crossing */
	List<double[]> getLinesegIsects(Point2d p1, Point2d p2, double distTol);

	/** @return {t on this piece, t on other} of each crossing */
	List<double[]> getIsects(IParametric2D other, double distTol);

	/** @return the {t1, t2} ranges on this piece and on other where the two coincide */
	List<double[][]> getAlignedSegs(IParametric2D other, double distTol);

	IParametric2D subsegment(double t1, double t2);

	/** Adds the piece to the path, which stands at its start. */
	void append(Path2D.Double path);

	IParametric2D reverse();
}
