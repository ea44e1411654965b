/*
 * Represents an OBST obstruction built only from faces: a geometry node, either one surface or one
 * surface per face, a texture origin and an optional bulk density. getDisplayGeom first asks
 * FDSUtil for a rasterized display. Otherwise it builds the base geometry and, when enabled, cuts
 * nearby IHole objects out of it. That cutting walks the node tree recursively, turns each
 * overlapping geometry into a boolean Model and subtracts every hole from it. DisplayBuilder and
 * ModifiedChild then stitch the changed pieces and their per-primitive props back into one node
 * with an identity transform. Surfaces and per-face props share one face index space, so the
 * replacement task changes surfaces and geometry together while updates are paused.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IGeomSource;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.BooleanOp;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.SolidGeom;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.ElementBuilders;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Obstruction extends AFDSObject implements IObstruction {
	static final long serialVersionUID = 1L;
	
	
	/**
	 * Passed through filterOptions, so only the masked bits are kept: 0x8000005C & 0x7D gives
	 * 0x5C, and the high bit never reaches setFlags.
	 */
	private static final int DEF_FLAGS = 0x8000005C;
	
	/**
	 * getGeom casts this field to IGeomNode, so every other method relies on it holding a node;
	 * readObject converts old streams that stored a bare IGeom.
	 */
	private Object d_geom; // IGeomNode || IGeom; if IGeom, recreate an identity IGeomNode wrapper with no element sets
	/**
	 * Holds either one surface shared by all faces or one surface per face (see the assert in
	 * setSurfaces).
	 */
	private Object d_surfaces; // Surface || Surface[]
	@Deprecated private Object d_texMapper; // IElemSource 
	@SkipDep private TexOrigin d_texOrigin;
	@SkipDep private UnitDouble d_bulkDensity;
	
	
	/**
	 * Transient, so it is null again after deserialization and is recomputed on the next
	 * getNumFaces call; setGeom resets it.
	 */
	private transient Integer d_cachedNumFaces = null;
	
	// Group ids marking creased and uncreased edges in the boolean models
	private static final int CREASEID = 2147483645;
	private static final int NOCREASEID = 2147483644;
	
	
	/**
	 * Stores the surfaces in an LWArray holder and sets a default world texture origin, so
	 * setTextureOrigin can call equals on a non-null value.
	 */
	public Obstruction(String name, IGeomNode geom, Surface[] surf) {
		super(name);
		
		d_geom = geom;
		d_surfaces = LWArray.newArray(surf);
		d_texOrigin = TexOrigin.defaultWorld();
		d_bulkDensity = null;
		
		setOptions(DEF_FLAGS, true);
	}
	
	
	/**
	 * For streams whose format number is below 87, the deprecated d_texMapper is moved into the
	 * geometry and then cleared. A bare IGeom is first wrapped in a node with no elements. Unless
	 * the mapper was NO_UV, it becomes a UV element set named "uvset", taking one primitive source
	 * per index. Finally the node is pruned.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		boolean fix = EltaBexObjectInputStream.getVersion(in) < 87;
		if(fix) {
			@SuppressWarnings("deprecation")
			IElemSource<Point2d> texMapper = (IElemSource<Point2d>) d_texMapper;
			d_texMapper = null;
			
			if(d_geom instanceof IGeom)
				d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
			else assert(d_geom instanceof IGeomNode);
			
			if(texMapper != Elements.NO_UV) {
				d_geom = ((IGeomNode) d_geom).applyUVElements("uvset", (ix, uvSrc) -> {
					return texMapper.getPrimSource(ix);
				});
			}
			
			d_geom = ((IGeomNode) d_geom).prune();
		}
	}
	
	@Override
	public Object clone() {
		// super.clone copies the d_surfaces reference, so the clone gets a holder of its own
		// rebuilt from getSurfaces.
		Obstruction ret = (Obstruction) super.clone();
		ret.d_surfaces = LWArray.newArray(getSurfaces());
		return ret;
	}
	
	
	@Override
	public void getCustomFDSTypes(Collection<String> out) {
		out.add("OBST");
	}

	@Override
	public boolean isControllable() { return true; }
	
	@Override
	public UnitDouble getBulkDensity() {
		return d_bulkDensity;
	}
	
	@Override
	public void setBulkDensity(UnitDouble den) {
		// An equal value returns early, so no change event fires.
		if(theUtil.equal(den, d_bulkDensity)) return;
		
		d_bulkDensity = den;
		changedEvt();
	}
	
	/**
	 * Drops every bit outside 0x7D, so setOptions, getOptions and getSetOptions only ever see
	 * those bits; for example, setOptions(0x02, true) sets nothing.
	 */
	private static int filterOptions(int flags) {
		return flags & 0x7d;
	}
	
	@Override
	public void setOptions(int flags, boolean set) {
		flags = filterOptions(flags);
		setFlags(flags, set);
	}
	
	@Override
	public boolean getOptions(int flags) {
		flags = filterOptions(flags);
		return testFlags(flags);
	}
	
	@Override
	public int getSetOptions() {
		// Reports only the masked bits even if the base class holds other flags.
		int ret = filterOptions(super.getSetFlags());
		return ret;
	}
	
	
	@Override
	public TexOrigin getTextureOrigin() {
		return d_texOrigin;
	}
	
	@Override
	public void setTextureOrigin(TexOrigin texOrigin) {
		// No event fires when the origin is equal to the current one.
		if(d_texOrigin.equals(texOrigin)) return;
		
		d_texOrigin = texOrigin;
		changedEvt();
	}
	
	
	@Override
	public int getNumFaces() {
		// Caches the getNumPrims(1) count of the geometry on first use.
		if(d_cachedNumFaces == null) {
			d_cachedNumFaces = getGeom().getNumPrims(1);
		}
		
		return d_cachedNumFaces;
	}
	
	
	@Override
	public IFDSObjProps getFragGenerator() {
		return new FragGen();
	}
	
	/**
	 * Supplies rasterization with a per-obstruction fragment generator and per-face surface and
	 * color, and ties thickening to option bit 1.
	 */
	private class FragGen implements IFDSObjProps {
		@Override
		public IFragGenerator getFragGenerator(RasterizationOptions opt) {
			return new ObstFragGenerator(Obstruction.this, opt);
		}
		
		@Override
		public FaceProps getFace(int ix) {
			Surface[] surfs = getSurfaces();
			// A single surface or color is shared by every face index; otherwise ix selects the
			// face's own entry.
			Surface surf = surfs.length > 1 ? surfs[ix] : surfs[0];
			
			Color[] colors = getColors();
			Color color = colors.length == 1 ? colors[0] : colors[ix];
			
			return new FaceProps(surf, color);
		}
		
		@Override
		public boolean thickenEnabled() {
			return getOptions(1);
		}
	}
	
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps opt) {
		IPyroDisplayProps popt = opt instanceof IPyroDisplayProps ?
				(IPyroDisplayProps) opt : null;
		
		// A rasterized display from FDSUtil takes priority; the base geometry is built only when
		// that returns null.
		DisplayGeom ret = FDSUtil.getRastDisplay(popt, this, getTextureOrigin());
		if(ret == null) ret = constructBaseGeom(popt);
		
		// The inner props come from the chosen geometry's props, so they follow whichever path
		// built it.
		IPrimProps smProps = getInnerProps((PyroMod) getDomain(), ret.props);
		
		int flags = 0;
		// Option bit 32 maps to flag bit 1 of the PyroDisplayGeom.
		if(getOptions(32)) flags |= 1;
		
		ret = new PyroDisplayGeom(ret, smProps, flags);
		
		return ret;
	}
	
	/**
	 * Uniform props give their single entry. Mixed props fall back to the domain's INERT surface
	 * and its color, or to black with no surface when there is no domain.
	 */
	protected IPrimProps getInnerProps(PyroMod domain, IPropsSrc props) {
		if(props instanceof UniformProps) return props.get(0);
		
		if(domain != null) {
			Surface surf = domain.getSurfaceMgr().get(PredefSurf.INERT);
			return new IPrimProps.Face(surf.getColor(), surf, 0);
		} else {
			return new IPrimProps.Face(Color.BLACK, null, 0);
		}
	}
	
	
	private DisplayGeom constructBaseGeom(IPyroDisplayProps popt) {
		IPropsSrc surfProps = getDisplayProps();
		
		IGeomNode ret = getGeom();
		// UV elements are finalized against the texture origin before hole cutting, so the
		// unmodified fallback also carries them.
		ret = FDSUtil.finalizeUVElements(ret, d_texOrigin);
		
		PyroMod domain = (PyroMod) getDomain();
		
		// Holes are cut only with a domain and option bit 4 set, and only when the display options
		// either are absent or ask for holes.
		if(domain != null && getOptions(4) && (popt == null || popt.getCutHoles())) {
			try {
				Collection<? extends IGeomSource> nearby =
						domain.getGeomProx().getNearObjs(this);
				if(!nearby.isEmpty()) {
					IPrimProps smProps = getInnerProps(domain, surfProps);
					
					// Each IHole contributes its flattened (transform, geometry) pairs; other
					// nearby objects are ignored.
					List<Pair<TransformInfo, IGeom>> holes = new ArrayList<>(nearby.size());
					for(IGeomSource src : nearby) {
						if(src instanceof IHole) {
							holes.addAll(GeomUtil.flatten(((IHole) src).getGeom()));
						}
					}
					
					// Texture coordinates come from the unfinalized geometry and the origin. They
					// are assigned to every UV set of any surface that is rebuilt.
					IElemSource<Point2d> base = (IElemSource<Point2d>) TexCoordGenerator.newGenerator(
							getGeom(), d_texOrigin);
					DisplayGeom disp = subtractHoles(
							base, ret, surfProps, 0, holes, smProps);
					// A null result means no hole touched any geometry, so the plain display below
					// is used.
					if(disp != null) return disp;
				}
			} catch(Throwable thrown) {
				System.err.printf("Error subtracting holes: obst=%s%n",
						getName());
				thrown.printStackTrace();
			}
		}
		
		return new DisplayGeom(ret, surfProps);
	}
	
	
	/**
	 * Builds a boolean Model from one geometry placed by xform. Each face gets a single group id
	 * that indexes smMap. Each vertex or edge is tagged CREASEID or NOCREASEID from the crease
	 * elements, starting at elemIx. Props are read from props starting at propIx.
	 */
	private static Model toModel(TransformInfo xform, IGeom geom,
				Map<IPrimProps, Integer> smMap,
				IPropsSrc props, int propIx,
				IPropertySet elems, int elemIx) {
		Model ret = new Model();
		// Explodes the transformed geometry into individual faces; len is the face count used for
		// every subset below.
		List<IGeom> xformed = GeomUtil.explode(geom.transform(xform, 0), IFace.class);
		
		int len = xformed.size();
		IPropertySet subset = Elements.newElements();
		subset.setIfNotDefault(Elements.CREASE,
				((IElemSource<Boolean>) elems.get(Elements.CREASE)).subset(elemIx, len));
		subset.setIfNotDefault(Elements.ORIENT,
				((IElemSource<Elements.Orient>) elems.get(Elements.ORIENT)).subset(elemIx, len));
		
		// Transforms the crease and orientation elements with the geometry so they match the
		// transformed faces.
		Elements.transformEq(subset, xform);
		IElemSource<Boolean> crease = (IElemSource<Boolean>) subset.get(Elements.CREASE);
		IElemSource<Elements.Orient> orient = (IElemSource<Elements.Orient>) subset.get(Elements.ORIENT);
		
		IPropsSrc propSrc = props.subset(propIx, len);
		Iterator<IPrimProps> it = propSrc.iterator();
		
		// Shared one-element group arrays; each vertex's group list points at one of them.
		final int[] CREASE = new int[] {CREASEID},
				NOCREASE = new int[] {NOCREASEID};
		ArrayList<int[]> groups = new ArrayList<>();
		
		// A single three-point contour, refilled for each triangle of a non-planar face.
		final Point3d[][] verts = new Point3d[1][3];
		
		// Assigns new props the next index: the first distinct props get 0, the second 1, and
		// repeats reuse their index through computeIfAbsent.
		Function<IPrimProps, Integer> newSMIx = (s) -> smMap.size();
		
		Elements.processPolys(xformed, (faces, offset, planar) -> {
			int primCount = faces.size();
			
			// Planar faces keep their loops and get one crease value per vertex. Non-planar faces
			// are triangulated, and each triangle becomes its own face with its own plane.
			if(planar) {
				Iterator<Boolean> creaseit = crease.subset(offset, primCount)
						.generate(Boolean.class, faces,
								orient.subset(offset, primCount),
								propSrc.subset(offset, primCount)).iterator();
				
				for(IFace f : faces) {
					// it advances once per face in both branches, so faces get props in the order
					// processPolys visits them.
					IPrimProps smProps = it.next();
					int smIx = smMap.computeIfAbsent(smProps, newSMIx);
					
					IPolygon poly = (IPolygon) f;
					Point3d[][] contours = PolyUtil.getLoops(poly, false);
					int nverts = PolyUtil.getNumVerts(poly);
					
					groups.clear();
					for(int i = 0; i < nverts; i++) {
						boolean c = creaseit.next();
						groups.add(c ? CREASE : NOCREASE);
					}
					
					ret.addPolygonFace(poly.getPlane(true), contours,
							new int[] {smIx}, groups);
				}
			} else {
				int fix = offset;
				for(IFace face : faces) {
					IPrimProps smProps = it.next();
					int smIx = smMap.computeIfAbsent(smProps, newSMIx);
					
					// Triangulation tolerance 0.1; crease values are generated per face from that
					// face's own crease, orientation and mesh.
					Mesh m = face.triangulate(.1);
					Iterator<Boolean> creaseit = crease.getPrimSource(fix)
							.generate(Boolean.class, face, orient.getPrimElement(fix),
									m, smProps).iterator();
					for(int i = 0; i < m.indices.length; i += 3) {
						groups.clear();
						for(int j = 0; j < 3; j++) {
							verts[0][j] = m.vertices[m.indices[i+j]];
							
							boolean c = creaseit.next();
							groups.add(c ? CREASE : NOCREASE);
						}
						
						ret.addPolygonFace(new Plane3d(true, verts[0]), verts,
								new int[] {smIx}, groups);
					}
					
					// fix tracks the face's absolute element index, which selects its crease and
					// orientation sources.
					++fix;
				}
			}
		});
		
		return ret;
	}
	
	
	/**
	 * Collects the replacement geometries for one node's own geometries. Calls to add or skip must
	 * come once per entry of oldGeoms, in order, because geomIx only moves forward. The lists stay
	 * null until the first add, which lets isModified tell whether anything changed.
	 */
	private static class DisplayBuilder {
		public final ITransform oldXform;
		public final List<IGeom> oldGeoms;
		public final IPropertySet oldElems;
		public final IPropsSrc oldProps;
		
		private int geomIx = 0;
		public List<IGeom> geoms = null;
		public List<Map<Elements.ElemProp<?>, IElemSource<?>>> elems = null;
		public List<Map<String, IElemSource<Point2d>>> uvElems = null;
		public List<IPropsSrc> props = null;
		
		public DisplayBuilder(IGeomNode node, IPropsSrc props, int offset) {
			oldXform = node.getLocalTransform();
			oldGeoms = thunderheadeng.geometry.objs.GeomUtil.flatten(node.getLocalGeom());
			oldElems = node.getLocalElements();
			
			// The props window starts at this node's offset and covers getNumPrims(7) of its local
			// geometry.
			oldProps = props.subset(offset, node.getLocalGeom().getNumPrims(7));
		}
		
		public void add(IGeom geom, IPropertySet elems, IPropsSrc props) {
			if(this.geoms == null) {
				this.geoms = new ArrayList<>(oldGeoms.size());
				assert(this.elems == null && this.props == null && this.uvElems == null);
				this.elems = new ArrayList<>(oldGeoms.size());
				this.uvElems = new ArrayList<>(oldGeoms.size());
				this.props = new ArrayList<>(oldGeoms.size());
				
				// On the first add, every old geometry is copied in transformed form with its
				// props, fixed elements and UV sets. Untouched slots are then already correct, and
				// add only overwrites its own slot.
				int i = 0;
				
				TransformInfo xform = oldXform.getInfo();
				IPropertySet xformedElems = Elements.transform(oldElems, xform);
				
				for(int gi = 0; gi < oldGeoms.size(); gi++) {
					IGeom g = oldGeoms.get(gi).transform(xform, 0);
					
					this.geoms.add(g);
					
					int nprims = g.getNumPrims(7);
					this.props.add(oldProps.subset(i, nprims));
					this.elems.add(toMap(xformedElems, i, nprims));
					this.uvElems.add(toUVMap(xformedElems, i, nprims));
					
					i += nprims;
				}
			}
			
			// Replacements already carry transformed geometry and their own elements, so their
			// maps start at offset 0.
			this.geoms.set(geomIx, geom);
			this.props.set(geomIx, props);
			int nprims = geom.getNumPrims(7);
			this.elems.set(geomIx, toMap(elems, 0, nprims));
			this.uvElems.set(geomIx, toUVMap(elems, 0, nprims));
			
			++geomIx;
		}
		
		
		private static Map<Elements.ElemProp<?>, IElemSource<?>> toMap(
				IPropertySet elems, int offset, int count) {
			Map<Elements.ElemProp<?>, IElemSource<?>> ret = new HashMap<>();
			
			for(Elements.ElemProp<?> prop : Elements.FIXED) {
				ret.put(prop, ((IElemSource<?>) elems.get(prop)).subset(offset, count));
			}
			
			return ret;
		}
		
		private static Map<String, IElemSource<Point2d>> toUVMap(
				IPropertySet set, int offset, int count) {
			Map<String, IElemSource<Point2d>> ret = new HashMap<>();
			
			for(Map.Entry<String, IElemSource<Point2d>> e :
					((Map<String, IElemSource<Point2d>>) set.get(Elements.UV)).entrySet()) {
				ret.put(e.getKey(), e.getValue().subset(offset, count));
			}
			
			return ret;
		}
		
		public void skip() {
			++geomIx;
		}
		
		public boolean isModified() {
			return geoms != null;
		}
	}
	
	/**
	 * Records a child rebuilt by hole subtraction: its position among the children, the prop
	 * offset where its original props began, and how many original props it replaces.
	 */
	private static class ModifiedChild {
		public final IGeomNode node;
		public final IPropsSrc props;
		public final int childIx, propBegin, nSkippedProps;
		
		public ModifiedChild(IGeomNode node, IPropsSrc props, int childIx, int propBegin, int nSkippedProps) {
			this.node = node;
			this.props = props;
			
			this.childIx = childIx;
			this.propBegin = propBegin;
			this.nSkippedProps = nSkippedProps;
		}
	}
	
	
	/**
	 * Subtracts holes from a node and, recursively, from its children, with offset as the node's
	 * first index in props. Returns null when nothing changed anywhere below. Otherwise it returns
	 * a new node with the local transform baked in, and props rebuilt in the same order: own
	 * geometry first, then the children.
	 */
	private static DisplayGeom subtractHoles(IElemSource<Point2d> texCoords,
			IGeomNode node, IPropsSrc props, int offset, List<Pair<TransformInfo, IGeom>> holes,
			IPrimProps defProps) {
		final int startOffset = offset;
		
		// Subtract holes
		DisplayBuilder disp = new DisplayBuilder(node, props, offset);
		
		TransformInfo localXform = node.getLocalTransform().getInfo();
		
		int elemOff = 0;
		for(IGeom geom : disp.oldGeoms) {
			// Each own geometry is tried separately; the call feeds disp through add or skip,
			// keeping the one-call-per-geometry order.
			subtractHoles(localXform, geom, props, offset, disp.oldElems, elemOff, holes, defProps, texCoords, disp);
			int nprims = geom.getNumPrims(1);
			offset += nprims;
			elemOff += nprims;
		}
		// Number of props belonging to the node's own geometry; children's props follow from
		// startOffset + nSelfPrims.
		int nSelfPrims = offset - startOffset;
		
		// Subtract holes from children
		List<IGeomNode> xformedChildren = new ArrayList<>(node.getChildren().size());
		for(IGeomNode child : node.getChildren()) {
			xformedChildren.add(child.quickTransform(localXform));
		}
		
		List<ModifiedChild> modChildren = null;
		for(int ci = 0; ci < xformedChildren.size(); ci++) {
			IGeomNode child = xformedChildren.get(ci);
			DisplayGeom childGeom = subtractHoles(
					texCoords, child, props, offset, holes, defProps);
			
			// offset advances past every child's props whether or not the child changed, so later
			// children read from the right place.
			int nChildPrims = child.getNumPrims(7);
			if(childGeom != null) {
				if(modChildren == null) modChildren = new ArrayList<>();
				
				modChildren.add(new ModifiedChild(childGeom.node, childGeom.props, ci, offset, nChildPrims));
			}
			
			offset += nChildPrims;
		}
		
		
		if(!disp.isModified() && modChildren == null) return null;
		
		
		IGeom modSelfGeom;
		IPropertySet modSelfElems;
		PropsBuilder modProps = new PropsBuilder();
		
		// Own geometry uses either the rebuilt pieces or the original geometry and elements,
		// transformed by the local transform.
		if(disp.isModified()) {
			ElementsBuilder elems = new ElementsBuilder();
			
			for(int i = 0; i < disp.geoms.size(); i++) {
				int nprims = disp.geoms.get(i).getNumPrims(7);
				
				modProps.add(disp.props.get(i), nprims);
				
				for(Map.Entry<Elements.ElemProp<?>, IElemSource<?>> e : disp.elems.get(i).entrySet()) {
					elems.add(e.getKey(), e.getValue(), nprims);
				}
				for(Map.Entry<String, IElemSource<Point2d>> e : disp.uvElems.get(i).entrySet()) {
					elems.addUV(e.getKey(), e.getValue(), nprims);
				}
				
				elems.next(nprims);
			}
			
			modSelfElems = elems.finish();
			modSelfGeom = thunderheadeng.geometry.objs.GeomUtil.group(disp.geoms);
		} else {
			modSelfGeom = node.getLocalGeom().transform(localXform, 0);
			modSelfElems = Elements.transform(node.getLocalElements(), localXform);
			modProps.add(props.subset(startOffset, nSelfPrims), nSelfPrims);
		}
		
		
		List<IGeomNode> newChildren;
		
		if(modChildren != null) {
			newChildren = new ArrayList<>(xformedChildren.size());
			
			int ci = 0;
			// Stitches props for the children. For example, with 2 own props at 0 and children
			// with 3, 4 and 1 props where only the second changed, pi starts at 2. The first
			// child's 3 props are copied and pi becomes 5. Then the new props are added and pi
			// becomes 9. The last 1 prop is copied at the end.
			int pi = startOffset + nSelfPrims;
			
			for(ModifiedChild mc : modChildren) {
				newChildren.addAll(xformedChildren.subList(ci, mc.childIx));
				
				int nprops = mc.propBegin - pi;
				modProps.add(props.subset(pi, nprops), nprops);
				pi += nprops;
				
				newChildren.add(mc.node);
				
				modProps.add(mc.props, mc.node.getNumPrims(7));
				
				ci = mc.childIx + 1;
				// Skips the modified child's original props, since its new props were added above.
				pi += mc.nSkippedProps;
			}
			
			newChildren.addAll(xformedChildren.subList(ci, xformedChildren.size()));
			
			int nprops = offset - pi;
			modProps.add(props.subset(pi, nprops), nprops);
		} else {
			newChildren = xformedChildren;
			// With no modified children, every child prop after the node's own props is copied as
			// one run.
			int nprops = offset - nSelfPrims - startOffset;
			modProps.add(props.subset(startOffset + nSelfPrims, nprops), nprops);
		}
		
		IGeomNode finalNode = GeomNodeUtil.newNode(TransformUtil.IDENTITY, modSelfGeom, modSelfElems, newChildren);
		return new DisplayGeom(finalNode, modProps.finalizeProps());
	}
	
	
	/**
	 * Subtracts every overlapping hole from one geometry. Then it either adds the result to disp
	 * with fresh props, crease and UV elements, or calls skip when no subtraction changed
	 * anything.
	 */
	private static void subtractHoles(TransformInfo xform, IGeom geom,
			IPropsSrc props, int offset, IPropertySet elems, int elemIx,
			List<Pair<TransformInfo, IGeom>> holes, IPrimProps defProps,
			IElemSource<Point2d> defTexCoords, DisplayBuilder disp) {
		Map<IPrimProps, Integer> smProps = new LinkedHashMap<>();
		
		Model model = null;
		// Bounds are in world placement and are refreshed after each successful subtraction, so
		// later holes are tested against the cut shape.
		AABox bounds = xform.getBounds(geom, new AABox());
		boolean solid = !geom.isShell();
		
		boolean modified = false;
		for(Pair<TransformInfo, IGeom> hole : holes) {
			// Holes whose boxes do not touch are skipped without building a Model.
			if(bounds.test(hole.v1.getBounds(hole.v2, new AABox())) == Containment.OUTSIDE)
				continue; // Off to the side
			
			// The Model is built only once, when the first overlapping hole is found.
			if(model == null) {
				model = toModel(xform, geom, smProps, props, offset, elems, elemIx);
			}
			
			// Treated as solid only if the geometry is not a shell and the Model has at least four
			// faces; the same test is applied to the hole.
			solid = solid && model.getFaces().size() >= 4;
			
			// Hole faces take the default props and no element data; they share smProps, so cut
			// surfaces get their own index.
			Model holeModel = toModel(hole.v1, hole.v2, smProps,
					new UniformProps(defProps), 0, Elements.NONE, 0);
			
			Model newModel = BooleanOp.subtract(
					model, solid, holeModel, !hole.v2.isShell() && holeModel.getFaces().size() >= 4);
			
			// A null result or the same Model means no change; only a new Model counts as a
			// modification.
			if(newModel != model && newModel != null) {
				model = newModel;
				bounds = model.getBoundingBox();
				modified = true;
			}
		}
		
		
		if(modified) {
			assert(model != null);
			
			// Rebuilds an index-to-props table from smProps, clearing option bit 2 on each props
			// value.
			IPrimProps[] propsMap = new IPrimProps[smProps.size()];
			for(Map.Entry<IPrimProps, Integer> e : smProps.entrySet()) {
				IPrimProps prop = e.getKey();
				if(prop.testOptions(2))
					prop = prop.setOptions(prop.getOptions() & ~2);
				propsMap[e.getValue()] = prop;
			}
			
			IPrimProps[] faceProps = new IPrimProps[model.getFaces().size()];
			List<IPolygon> polys = new ArrayList<>(faceProps.length);
			int i = 0;
			
			ElementBuilder<Boolean> crease = ElementBuilders.crease();
			List<Boolean> creaseElem = new ArrayList<>();
			for(Face f : model.getFaces()) {
				creaseElem.clear();
				IPolygon p = GeomUtil.toPoly(f, (g) -> {
					// An edge counts as creased if it carries CREASEID or lacks NOCREASEID.
					// Untagged edges produced by the subtraction therefore become creased, and
					// only edges tagged NOCREASEID alone stay smooth.
					creaseElem.add(NmtUtil.findGroup(g, CREASEID) || !NmtUtil.findGroup(g, NOCREASEID));
				});
				
				// The first face group is the smIx written by toModel, so it selects the face's
				// props.
				final IPrimProps prop = propsMap[f.groups[0]];
				faceProps[i++] = prop;
				
				polys.add(p);
				crease.add(new ElementPoly<>(theUtil.toArray(creaseElem, Boolean.class)), 1);
			}
			
			IGeom groupGeom = thunderheadeng.geometry.objs.GeomUtil.group(polys);
			// Keeps the solid wrapper only when both the input and every subtracted hole were
			// treated as solid.
			if(solid) groupGeom = new SolidGeom(groupGeom);
			
			Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
			// Every UV set name of the original elements is kept, but all of them use the shared
			// generated coordinates.
			for(String key : ((Map<String, IElemSource<Point2d>>)
										elems.get(Elements.UV)).keySet()) {
				uvs.put(key, defTexCoords);
			}
			
			IPropertySet resultElems = Elements.newElements();
			resultElems.setIfNotDefault(Elements.UV, uvs);
			resultElems.setIfNotDefault(Elements.CREASE, crease.finish());
			
			resultElems = Elements.finalizeElements(resultElems);
			
			IPropsSrc resultProps = new FlattenedProps(faceProps);
			
			disp.add(groupGeom, resultElems, resultProps);
		} else {
			disp.skip();
		}
	}
	
	
	@Override
	public IGeomNode getGeom() {
		return (IGeomNode) d_geom;
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// The same node returns early; a new node clears the face-count cache, because surfaces
		// and props are indexed by face.
		if(d_geom == geom) return;
		
		assert(geom.getNumPrims(6) == 0) : "Geometry assigned to an obstruction should contain only faces.";
		
		d_geom = geom;
		d_cachedNumFaces = null;
		changedEvt();
	}
	
	
	@Override
	public void setSurfaces(Surface[] surf) {
		// Surfaces must be a single shared entry or exactly one per getNumPrims(1) primitive.
		assert(surf.length == 1 || surf.length == getGeom().getNumPrims(1));
		d_surfaces = LWArray.newArray(surf);
		changedEvt();
	}
	
	@Override
	public Surface[] getSurfaces() {
		return LWArray.toArray(d_surfaces, Surface.class);
	}
	
	
	/**
	 * @return An IPropsSrc that provides IPrimProps.Face properties.
	 */
	public IPropsSrc getDisplayProps() {
		Surface[] surfSrc = getSurfaces();
		Color[] colorSrc = getColors();
		
		// Culling option 2 is applied to every face when GeomUtil reports cull geometry.
		int cull = GeomUtil.isCullGeom(getGeom()) ? 2 : 0;
		
		// One surface and one color give uniform props.
		if(surfSrc.length == 1 && colorSrc.length == 1) {
			IPrimProps.Face p = FDSUtil.newObstFaceProps(colorSrc[0], surfSrc[0], cull);
			return new UniformProps(p);
		} else {
			// Otherwise an array of length 1 is broadcast across the other's length; for example,
			// 1 surface and 5 colors give 5 props that share the surface.
			int len = Math.max(surfSrc.length, colorSrc.length);
			IPrimProps[] props = new IPrimProps[len];
			for(int i = 0; i < len; i++) {
				Surface surf = surfSrc.length == 1 ? surfSrc[0] : surfSrc[i];
				Color color = colorSrc.length == 1 ? colorSrc[0] : colorSrc[i];
				
				props[i] = FDSUtil.newObstFaceProps(color, surf, cull);
			}
			
			return new FlattenedProps(props);
		}
	}
	
	
	@Override
	public Predicate<Surface> getSurfFilter() {
		return s_surfFilter;
	}
	
	public static Predicate<Surface> getSurfaceFilter() {
		return s_surfFilter;
	}
	
	/**
	 * Rejects the predefined OPEN, MIRROR, HVAC and PERIODIC surfaces; it is used both by callers
	 * and when filtering replacement candidates.
	 */
	private static final Predicate<Surface> s_surfFilter = new Predicate<Surface>() {
		@Override
		public boolean test(Surface s) {
			return !s.isPredefined(PredefSurf.OPEN) &&
				!s.isPredefined(PredefSurf.MIRROR) &&
				!s.isPredefined(PredefSurf.HVAC) &&
				!s.isPredefined(PredefSurf.PERIODIC);
		}
	};
	
	
	@Override
	public void takeDepSnapshot(DepList snapshot) {
		super.takeDepSnapshot(snapshot);
		
		Surface[] surfs = getSurfaces();
		// Each assigned surface is recorded as a required dependency.
		snapshot.add(DLink.REQUIRED, (Object[]) surfs);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> outs) {
		if(dep instanceof Surface) {
			// When a surface is replaced, candidates are filtered with the same surface predicate;
			// other dependency kinds go to the base class.
			Util.keepIfNullOr(outs, s -> s instanceof Surface && s_surfFilter.test((Surface) s));
		} else {
			super.removeInvalidReplacements(dep, outs);
		}
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject obj, Collection<Object> evts) {
		// Appearance, color or general events from non-surface objects use the base handling. Any
		// surface event, and any other event, rebuilds via GeomUtil.taskChanged.
		if((!(obj instanceof Surface)) &&
				Util.containsAny(evts, Surface.EVT_APPEARANCE, Surface.EVT_COLOR, EventChannel.EVT_GENERAL)) {
			return super.taskUpdateDep(obj, evts);
		} else {
			return GeomUtil.taskChanged(this);
		}
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject _old, IPyroObject _new) {
		// Replacing a surface also resets texture coordinates for the affected faces. Undo
		// restores the old surface at the same indices and the old geometry node.
		if(!(_old instanceof Surface)) return super.taskReplaceDep(_old, _new);
		
		return new AUndoableTask() {
			private IGeomNode d_oldNode = null;
			private int[] d_ixes = null;
			
			@Override
			public void undo() {
				// setData still needs d_ixes here, so the fields are cleared only afterwards.
				setData((Surface) _old, d_oldNode);
				d_oldNode = null;
				d_ixes = null;
			}
			
			@Override
			public void run() {
				// Matches by reference; every face using the old surface is recorded for run and
				// undo.
				List<Integer> ixes = new ArrayList<>();
				BitSet mask = new BitSet();
				Surface[] surfs = getSurfaces();
				for(int i = 0; i < surfs.length; i++) {
					if(surfs[i] == _old) {
						ixes.add(i);
						mask.set(i);
					}
				}
				
				d_ixes = theUtil.toIntArray(ixes);
				
				d_oldNode = Obstruction.this.getGeom();
				
				IGeomNode geom;
				// With per-face surfaces, only the masked faces get the default mapper in every UV
				// set. With one shared surface, the whole geometry's UV sets are replaced.
				if(surfs.length > 1) {
					final BitSet fmask = mask;
					geom = d_oldNode.applyUVElements((name, ix, src) ->
							fmask.get(ix) ? FDSUtil.getDefaultTexMapper() : src);
				} else {
					geom = d_oldNode.applyUniformProp(Elements.UV, FDSUtil.getDefaultTexMapperSets());
				}
				
				setData((Surface) _new, geom);
			}
			
			private void setData(Surface surface, IGeomNode geom) {
				// Works on a copy of the array, with d_ixes set by run, so undo must follow run.
				Surface[] surfs = Obstruction.this.getSurfaces().clone();
				for(int i = 0; i < d_ixes.length; i++) {
					surfs[d_ixes[i]] = surface;
				}
				
				// Updates are paused so surfaces and geometry, which share the face index space,
				// change together.
				Obstruction.this.pauseUpdates();
				Obstruction.this.setSurfaces(surfs);
				Obstruction.this.setGeom(geom);
				Obstruction.this.resumeUpdates();
			}
		};
	}
	
	
	static {
		// Registers Surface as a referenced update type with the tree view entry point when this
		// class is loaded.
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}
}
