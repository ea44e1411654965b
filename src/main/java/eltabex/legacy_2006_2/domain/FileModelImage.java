package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint3D;

/**
 * A background image of a 2006.2 model read from an image file, covering a rectangle of the
 * model.
 */
public class FileModelImage extends ModelImage
{
	static final long serialVersionUID = 1L;

	private final String d_file;
	private final UnitPoint3D d_min;
	private final UnitPoint3D d_max;

	public FileModelImage(String file, UnitPoint3D min, UnitPoint3D max)
	{
		d_file = file;
		d_min = min;
		d_max = max;
		// The image is drawn at the height of its lower corner, so min must not be null.
		setZLocationModel(min.zu());
	}

	/** @return the image of a file before version 17 */
	public static FileModelImage fromLegacy(eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage legacy)
	{
		// The height is taken again from the minimum corner, the same as for a new image.
		return new FileModelImage(legacy.getFile(), legacy.getMin(), legacy.getMax());
	}

	public String getFile()
	{
		return d_file;
	}

	public UnitPoint3D getMin()
	{
		return d_min;
	}

	public UnitPoint3D getMax()
	{
		return d_max;
	}
}
