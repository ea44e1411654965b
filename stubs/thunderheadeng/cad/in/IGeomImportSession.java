/* Stand-in for the thunderheadeng CAD importer (cad.in), here reading Wavefront OBJ files through de.javagl.obj: an import of geometry. */
package thunderheadeng.cad.in;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IPropertySet;

/**
 * Reads the geometry of a CAD file into a tree of named nodes, each with a transform, display
 * geometry and children.
 */
public interface IGeomImportSession
{
	/** The length unit the imported geometry is given in. */
	IPropertySet.Prop<Unit<?>> DST_LENGTH_UNIT = new IPropertySet.Prop<>("cad.in.dstLengthUnit", SI.METER);

	/** A node of the imported tree. */
	class Node
	{
		public final String name;
		public final TransformInfo transform;
		public final DisplayGeom dg;
		public final List<Node> children = new ArrayList<>();

		public Node(String name, TransformInfo transform, DisplayGeom dg)
		{
			this.name = name;
			this.transform = transform;
			this.dg = dg;
		}

		/** A node with no transform. */
		public Node(String name, DisplayGeom dg)
		{
			this(name, TransformUtil.IDENTITY_INFO, dg);
		}
	}

	/** Reads the file as the import options in props say. */
	List<Node> read(File file, IPropertySet props) throws IOException;
}
