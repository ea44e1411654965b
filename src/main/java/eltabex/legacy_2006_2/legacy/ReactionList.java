package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;

/** The reaction list of files before version 12: reactions by ID. */
public class ReactionList extends Hashtable
{
	/**
	 * A fixed serial ID keeps stored lists readable.
	 */
	private static final long serialVersionUID = 1L;
}
