package eltabex.domain.rasterization;

/**
 * What the rasterizer needs of an FDS object: its fragment generator and its face properties.
 */
public interface IFDSObjProps {

	/**
	 * The fragment generator to use under the given rasterization options.
	 */
	IFragGenerator getFragGenerator(RasterizationOptions options);

	/** The properties of face ix of the object's geometry. */
	FaceProps getFace(int ix);

	/** True if thin (zero-thickness) faces are thickened to one cell. */
	boolean thickenEnabled();
}
