package eltabex.legacy_2006_2.legacy;

import java.util.Vector;

/** The heat detector list of files before version 13. */
public class HeatDetectorList extends Vector<Object>
{
	/**
	 * A fixed serial ID keeps stored lists readable.
	 */
	private static final long serialVersionUID = 1L;
}
