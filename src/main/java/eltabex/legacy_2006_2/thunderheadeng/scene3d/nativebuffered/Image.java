package eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/**
 * A texture image as the 2006.2 renderer held it; a texture database of a file before version 17
 * keeps its map of them empty (its images are read back from the texture files).
 */
public class Image implements Serializable
{
	/**
	 * A fixed serial ID keeps stored maps readable, though the class has no fields.
	 */
	private static final long serialVersionUID = 1L;
}
