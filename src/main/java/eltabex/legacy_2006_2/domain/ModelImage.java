package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/** A background image of a 2006.2 model, drawn flat at a height. */
public abstract class ModelImage implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Null until setZLocationModel is called; FileModelImage sets it from its lower corner.
	 */
	private UnitDouble d_z;

	/** @return the height the image is drawn at */
	public UnitDouble getZLocationModel()
	{
		return d_z;
	}

	public void setZLocationModel(UnitDouble z)
	{
		d_z = z;
	}
}
