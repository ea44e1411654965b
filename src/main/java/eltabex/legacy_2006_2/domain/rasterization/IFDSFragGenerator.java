package eltabex.legacy_2006_2.domain.rasterization;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.IFDSRenderable;

/** Turns an object of a 2006.2 model that is not a box into FDS blocks. */
public interface IFDSFragGenerator
{
	/** Adds the blocks of the object. */
	void generateFrags(Collection<IFDSRenderable> frags);
}
