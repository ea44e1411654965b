package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiPanel;

/**
 * Edits the geometry of the selected model objects: loads it from them, checks the entries and
 * writes them back. The faces it names let the object editors give each face its own surface.
 *
 * @param <T> the kind of geometry edited
 */
public interface IGeomEditor<T extends IGeom>
{
	/** @return the name of the kind of geometry, as a tab title */
	String getGeomName();

	guiPanel getPanel();

	/**
	 * Fills the entries from the selected objects.
	 */
	void load(Collection<? extends IPyroGeomSrc> data);

	/**
	 * Writes the entries into every object given.
	 */
	void save(Collection<? extends IPyroGeomSrc> data);

	boolean validateData(Collection<? extends IPyroGeomSrc> data, boolean showMsg, boolean focusOnError);

	/** @return the number of faces that may have surfaces of their own; 0 for none */
	default int getNumFaces()
	{
		return 0;
	}

	/** @return the names of the faces, or null when there are none */
	default String[] getFaceNames()
	{
		return null;
	}

	/** @return for each face named, the index of the geometry's face it stands for, or null */
	default int[] getFaceOrder(IGeomNode node)
	{
		// Null means the faces are taken in the geometry's own order.
		return null;
	}
}
