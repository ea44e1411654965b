/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: display properties of one primitive. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * Display properties of one primitive: colour, material, point size, edge width and stipple, and
 * option bits (2: draw one side only). Immutable: the set methods return a changed copy.
 */
public interface IPrimProps extends Serializable
{
	/** Solid line stipple. */
	int DEF_STIPPLE = 0xFFFF;

	/** Default properties: white, no material. */
	IPrimProps DEF = new GenericProps(Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0);

	Color getColor();

	IMaterial getMaterial();

	double getPointSize();

	double getEdgeWidth();

	int getEdgeStipple();

	int getOptions();

	boolean testOptions(int mask);

	IPrimProps setColor(Color color);

	IPrimProps setMaterial(IMaterial material);

	IPrimProps setOptions(int options);

	/** Properties for any kind of primitive. */
	class GenericProps implements IPrimProps, Cloneable
	{
		private static final long serialVersionUID = 1L;

		private Color d_color;
		private IMaterial d_material;
		private final double d_edgeWidth;
		private final int d_stipple;
		private final double d_pointSize;
		private int d_options;

		public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize, int options)
		{
			d_color = color;
			d_material = material;
			d_edgeWidth = edgeWidth;
			d_stipple = stipple;
			d_pointSize = pointSize;
			d_options = options;
		}

		public Color getColor()
		{
			return d_color;
		}

		public IMaterial getMaterial()
		{
			return d_material;
		}

		public double getPointSize()
		{
			return d_pointSize;
		}

		public double getEdgeWidth()
		{
			return d_edgeWidth;
		}

		public int getEdgeStipple()
		{
			return d_stipple;
		}

		public int getOptions()
		{
			return d_options;
		}

		public boolean testOptions(int mask)
		{
			return (d_options & mask) == mask;
		}

		public IPrimProps setColor(Color color)
		{
			GenericProps p = copy();
			p.d_color = color;
			return p;
		}

		public IPrimProps setMaterial(IMaterial material)
		{
			GenericProps p = copy();
			p.d_material = material;
			return p;
		}

		public IPrimProps setOptions(int options)
		{
			GenericProps p = copy();
			p.d_options = options;
			return p;
		}

		private GenericProps copy()
		{
			try
			{
				return (GenericProps)clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (o == null || o.getClass() != getClass())
				return false;
			GenericProps p = (GenericProps)o;
			return Objects.equals(d_color, p.d_color) && d_material == p.d_material && d_edgeWidth == p.d_edgeWidth
				&& d_stipple == p.d_stipple && d_pointSize == p.d_pointSize && d_options == p.d_options;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass(), d_color, System.identityHashCode(d_material), d_edgeWidth, d_stipple, d_pointSize, d_options);
		}
	}

	/** Properties of a vertex. */
	class Vertex extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Vertex(Color color, double pointSize)
		{
			super(color, null, 1.0, DEF_STIPPLE, pointSize, 0);
		}
	}

	/** Properties of an edge. */
	class Edge extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Edge(Color color, double width, int stipple, int options)
		{
			super(color, null, width, stipple, 1.0, options);
		}

		/** A solid edge. */
		public Edge(Color color, double width)
		{
			this(color, width, DEF_STIPPLE, 0);
		}
	}

	/** Properties of a face. */
	class Face extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Face(Color color, IMaterial material, int options)
		{
			super(color, material, 1.0, DEF_STIPPLE, 1.0, options);
		}

		/** A face drawn on both sides, or on its front side only (option 2). */
		public Face(Color color, IMaterial material, boolean oneSided)
		{
			this(color, material, oneSided ? 2 : 0);
		}
	}
}
