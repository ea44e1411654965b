package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * Pairing of an IGeom with an IPropsSrc describing its appearance.
 */
public class DisplayGeom {

	/**
	 * Shared stateless generator; readResolve below maps any deserialized copy back to this
	 * instance.
	 */
	public static final ITexCoordGenerator DEF_TEXCOORDGEN = new DefTexCoordGen();
	
	/**
	 * The display EMPTY geometry.  The properties record is empty as well
	 * (it contains no displayable elements).
	 */
	public static final DisplayGeom EMPTY = new DisplayGeom( EmptyGeom.INSTANCE, new FlattenedProps() );
	
	/**
	 * 3D geometry object to be displayed
	 */
	public final IGeom geom;
	
	/**
	 * Display properties describing how the object should be drawn.
	 */
	public final IPropsSrc props;

	/**
	 * How texture coordinates are generated (other than loading from legacy file)
	 */
	public final ITexCoordGenerator texuv;

	public DisplayGeom( IGeom g, ITexCoordGenerator texuv, IPropsSrc props ) {
		this.geom = g;
		this.props = props;
		this.texuv = texuv;
	}
	
	public DisplayGeom( IGeom g, IPropsSrc props ) {
		this( g, DEF_TEXCOORDGEN, props );
	}
	
	/**
	 * A single IPrimProps binds here rather than to the varargs form, so it is wrapped in
	 * UniformProps, not FlattenedProps.
	 */
	public DisplayGeom( IGeom g, IPrimProps props ) {
		this( g, new UniformProps(props) );
	}

	public DisplayGeom( IGeom g, ITexCoordGenerator texuv, IPrimProps props ) {
		this( g, texuv, new UniformProps(props) );
	}
	
	public DisplayGeom( IGeom g, IPrimProps... prims ) {
		this( g, new FlattenedProps(prims) );
	}

	public DisplayGeom( IGeom g, ITexCoordGenerator texuv, IPrimProps... prims ) {
		this( g, texuv, new FlattenedProps(prims) );
	}
	
	
	
	
	
	private static class DefTexCoordGen implements ITexCoordGenerator, Serializable {
		static final long serialVersionUID = 1;
		
		public IElemSource<Point2d> fromLegacy( LegacyDictionary_2012_1 legacy ) {
			return Elements.NO_UV;		// use defaults for this type
		}
		
		/**
		 * Appends one (0,0) per point of every loop in loop order, so uvs grows by the polygon's
		 * total point count. The same Point2d is added each time, so changing one entry changes
		 * them all.
		 */
		public void generate(int typecode, IPolygon poly, IPrimProps props, List<Point2d> uvs) {
			Point2d zeroPt = new Point2d( 0, 0 );
			
			int nLoops = poly.getNumLoops();
			for (int iLoop = 0; iLoop < nLoops; ++iLoop) {
				int nPts = poly.getNumPoints(iLoop);
				for (int iPt = 0; iPt < nPts; ++iPt) {
					uvs.add(zeroPt);
				}
			}
		}
		
		/**
		 * Appends one (0,0) per mesh vertex; the face f is not consulted.
		 */
		public void generate(int typecode, IFace f, IPrimProps props, Mesh m, List<Point2d> uvs) {
			Point2d zeroPt = new Point2d( 0, 0 );			
			for (int iPt = 0; iPt < m.vertices.length; ++iPt) {
				uvs.add(zeroPt);
			}
			
		}
		
		private Object readResolve()
			throws ObjectStreamException
		{
			// deserialization always yields the shared instance
			return DEF_TEXCOORDGEN;
		}
	}
}
