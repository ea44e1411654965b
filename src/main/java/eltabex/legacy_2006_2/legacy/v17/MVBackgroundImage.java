/*
 * Holds the background image of files before version 17: its file and its min and max corners. It
 * has getters only, and nothing here assigns the fields, so they hold what deserialization reads.
 */
package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import eltabex.legacy_2006_2.UnitPoint3D;

/** The background image of files before version 17 ({@code eltabex.mv.MVBackgroundImage}). */
public class MVBackgroundImage implements Serializable
{
	static final long serialVersionUID = 1L;

	private String d_file;
	private UnitPoint3D d_min;
	private UnitPoint3D d_max;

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
