package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;

/** The material list of files before version 12: materials by name. */
public class MaterialList extends Hashtable
{
	/**
	 * A fixed serial ID keeps stored lists readable.
	 */
	private static final long serialVersionUID = 1L;
}
