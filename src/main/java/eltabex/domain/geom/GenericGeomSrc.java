/*
 * Holds a geometry node, a display-properties source, a visibility flag and a description, and
 * fires change events when the setters alter them. readObject brings streams written before format
 * version 87 into the current shape. takeDepSnapshot records the materials that the geometry and
 * props refer to. taskReplaceDep builds an undoable task that swaps one of those materials for
 * another in the props and resets texture coordinates on the affected faces. The static colorProp
 * reads and writes per-face colors through the same props source.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A generic geometry source implementation.
 */
public class GenericGeomSrc extends NamedPyroObject implements IModelObj, IDirectDependent {
	static final long serialVersionUID = 1l;
	static {
		TVEntryPoint.registerReferencedUpdateTypes(Material.class);
	}
	
	/**
	 * Typed as Object because streams before version 87 may hold a plain IGeom here; readObject
	 * converts it to an IGeomNode, and getGeom's cast relies on that.
	 */
	private Object d_geom;
	@Deprecated
	private Object d_texMapper;
	
	/**
	 * The materials referenced through these props are reported by takeDepSnapshot itself.
	 */
	@SkipDep
	private IPropsSrc d_props;

	private boolean d_visible;
	private String d_description;
	
	/**
	 * New objects start visible with an empty description, so getDesc does not return null for
	 * them.
	 */
	public GenericGeomSrc(String name, IGeomNode geom, IPropsSrc props) {
		super(name);
		d_geom = geom;
		d_props = props;
		d_visible = true;
		d_description = "";
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		if (EltaBexObjectInputStream.getVersion(stream) < 87) {
			// Taken and cleared first, so the migrated object no longer holds the old mapper.
			IElemSource<Point2d> mapper = (IElemSource<Point2d>)d_texMapper;
			d_texMapper = null;
			if (d_geom instanceof IGeom) {
				// A bare IGeom is wrapped in a node with no elements so that the UV step below can
				// run on a node.
				d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
			}
			else assert d_geom instanceof IGeomNode;
			
			// Identity check: only a mapper other than the NO_UV constant is turned into UV
			// elements, under the set name "uvset".
			if (mapper != Elements.NO_UV) {
				d_geom = ((IGeomNode)d_geom).applyUVElements(
						"uvset", (p, e) -> mapper.getPrimSource(p));
			}
			d_geom = ((IGeomNode)d_geom).prune();
		}
		
		// Streams that lack the description field leave it null here, and it is normalised to
		// empty.
		if (d_description == null) {
			d_description = "";
		}
	}

	// IPyroGeomSrc interface
	public IGeomNode getGeom() {
		return (IGeomNode)d_geom;
	}
	
	public void setGeom(IGeomNode geom) {
		// Reference comparison, so an equal but distinct node still fires a change event.
		if (d_geom == geom) return;
		d_geom = geom;
		changedEvt();
	}

	// IModelObj interface - description
	public String getDesc() {
		return d_description;
	}
	
	/**
	 * Unlike setGeom and setVisible, this fires an event even when the value is unchanged.
	 */
	public void setDesc(String description) {
		d_description = description;
		changedEvt();
	}
	
	public IPropsSrc getDisplayProps() {
		return d_props;
	}
	
	public void setDisplayProps(IPropsSrc props) {
		d_props = props;
		changedEvt();
	}
	
	/**
	 * tfmd is not used; each call wraps the current geometry and props.
	 */
	public DisplayGeom getDisplayGeom(IDisplayProps tfmd) {
		return new DisplayGeom(getGeom(), d_props);
	}
	
	// surface object interface
	public boolean isVisible() {
		return d_visible;
	}
	
	public void setVisible(boolean vis) {
		if (d_visible == vis) return;
		d_visible = vis;
		// Visibility changes use their own event type rather than the plain changed event.
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	// Dependent interface
	public void takeDepSnapshot(DepList deps) {
		// An identity set counts each material once per reference and keeps the order in which
		// they were found.
		LinkedIdentityHashSet<IPyroObject> ref = new LinkedIdentityHashSet<>();
		PropsUtil.getReferencedMaterials(getGeom(), d_props, ref);
		
		// Only Material entries are kept, and they are recorded as weak links.
		deps.add(DLink.WEAK, theUtil.filter(ref, Material.class));
	}
	
	// Tolerate replacement of the materials.
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replac) {
		// Only material dependencies narrow the replacement set; any other dependency leaves it as
		// given.
		if (dep instanceof Material) {
			Util.keepIfNullOr(replac, Material.class);
		}
	}
	
	public Task taskReplaceDep(IPyroObject olddep, IPyroObject replacement) {
		if (olddep instanceof Material) {
			return new AUndoableTask() {
				// These fields shadow the outer ones; they hold the state captured by run so undo
				// can restore it, which is why run reads the outer props through getDisplayProps.
				private IPropsSrc d_props;
				private IGeomNode d_node;
				
				public void run() {
					IGeomNode geom = getGeom();
					d_props = getDisplayProps();
					d_node = geom;
					
					// Update the props to the new material.
					int numprim = geom.getNumPrims(7);
					BitSet updatedMatFaces = new BitSet(numprim);
					PropsBuilder pb = new PropsBuilder();
					// Walks the primitives in runs that share the same props: with 10 primitives
					// split as runs of 4 and 6, the loop runs twice, and if the first run uses
					// olddep, bits 0 to 3 are set and the builder gets the new props with a count
					// of 4.
					for (int p = 0; p < numprim;) {
						int cnt = d_props.getUniformCount(p, numprim - p);
						IPrimProps props = d_props.get(p);
						// Materials are compared by reference.
						if (props.getMaterial() == olddep) {
							props = props.setMaterial((Material)replacement);
							updatedMatFaces.set(p, p + cnt);
						}
						pb.add(props, cnt);
						p += cnt;
					}
					
					// Update the texcoords to reflect the new material: the updated faces
					// get the default generator in each of the material's UV sets.
					Material newMat = (Material)replacement;
					IPropsSrc newProps = pb.finalizeProps();
					IGeomNode newNode = d_node;
					// With a null replacement the props get a null material and the texture
					// coordinates stay as they were.
					if (newMat != null) {
						for (String uvSet : (Set<String>)(Set)newMat.getAttributes().getUVSets()) {
							// Faces marked above get the default generator in each UV set of the
							// new material; all other faces keep their current value.
							newNode = newNode.applyUVElements(uvSet, (i, uv) ->
									updatedMatFaces.get(i) ? TexCoordGenerator.DEFAULT_OBJ : uv);
						}
					}
					setData(newProps, newNode);
				}
				public void undo() {
					setData(d_props, d_node);
				}
				
				// Sets props before geometry, with updates paused around the two setters so their
				// change events are batched between pause and resume.
				private void setData(IPropsSrc props, IGeomNode geom) {
					pauseUpdates();
					setDisplayProps(props);
					setGeom(geom);
					resumeUpdates();
				}
			};
		}
		else return EmptyTask.INSTANCE;
	}

	/**
	 * Exposes one color per face; set accepts either a single color applied to every face or one
	 * color per face, and a null entry keeps that face's existing color.
	 */
	public static final Composite.IObjectProp colorProp =
		new Composite.AObjectProp<GenericGeomSrc,Color[]>(GenericGeomSrc.class) {
			public void set(GenericGeomSrc d, Color c[]) {
				PropsBuilder pb = new PropsBuilder();
				int numfaces = d.getGeom().getNumPrims(7);
				// Precondition checked only when assertions are on; a length other than one that
				// is shorter than the face count makes the indexed read below fail.
				assert c.length == 1 || c.length == numfaces;
				for (int p = 0; p < numfaces; p++) {
					IPrimProps props = d.getDisplayProps().get(p);
					Color col = c.length == 1 ? c[0] : c[p];
					if (col != null) props = props.setColor(col);
					pb.add(props);
				}
				d.setDisplayProps(pb.finalizeProps());
			}

			public Object get(GenericGeomSrc d) {
				int numfaces = d.getGeom().getNumPrims(7);
				Color[] colors = new Color[numfaces];
				for (int p = 0; p < numfaces; p++) {
					colors[p] = d.getDisplayProps().get(p).getColor();
				}
				return colors;
			}

			public boolean equal(Color c[], Color c2[]) {
				return Arrays.equals(c, c2);
			}
		};
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> evtdata) {
		// A change to a referenced material is handled as a change of this geometry.
		if (dep instanceof Material) return GeomUtil.taskChanged(this);
		else return EmptyTask.INSTANCE;
	}
}
