package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;

/** A geometric record of a 2012.1 model whose faces have surfaces. */
public interface ISurfObj
{
	int getNumFaces();

	Surface[] getSurfaces();

	/**
	 * Callers pass one surface for all faces, one per face, or none.
	 */
	void setSurfaces(Surface[] surfs);
}
