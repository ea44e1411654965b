/*
 * Loads a model from an EltaBex file or an FDS input file into one PyroMod, then exposes its
 * grids, obstructions, surfaces, geometry, points and textures to the pyroloader API through
 * wrapper objects. A caller first runs readEltaBex or readFDS, which store the load options and
 * start the application object; getGeomObjs, include and the display props all read those options
 * afterwards. The wrappers call back into this store for related wrappers, and identity-keyed
 * caches make repeated requests for the same native object return the same wrapper. Property
 * wrappers are also mapped in reverse, so props the consumer passes back can be turned into native
 * ones.
 */
package eltabex.io.extloader;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Implementation of {@link IPyroDataStore} that allows EltaBex to be used to load scenes.
 *
 * 
 */
public class DataStore implements IPyroDataStore {
	/**
	 * Row-major 4x4 identity matrix in the same 16-element layout that
	 * GeomNodeWrapper.getTransform produces, returned as-is when a node has no local transform.
	 */
	public static final double[] IDENTITY_XFORM = new double[] {
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1,
	};
	/**
	 * The single model that every read method fills and every accessor reads.
	 */
	private final PyroMod d_model = new PyroMod(true);
	
	// maps grids (eltabex), geom nodes (geom) into wrapped nodes
	private final Map<IGeomNode, IPyroGeom> d_nodeToGeomMap = new IdentityHashMap<IGeomNode, IPyroGeom>();
	/**
	 * Wraps bare geometries that have no node; each is given a fresh node before it is wrapped.
	 */
	private final Map<IGeom, IPyroGeom> d_geomMap = new IdentityHashMap<IGeom, IPyroGeom>();
	private final Map<IGeomNode, IPyroGeomNode> d_nodeMap = new IdentityHashMap<IGeomNode, IPyroGeomNode>();
	private final Map<Surface, IPyroSurface> d_surfMap = new IdentityHashMap<Surface, IPyroSurface>();
	/**
	 * Keyed by Point3d equality rather than identity, so two distinct Point3d objects at (1,2,3)
	 * share one PyroPoint3d.
	 */
	private final Map<Point3d, PyroPoint3d> d_pMap;
	private final Map<IPrimProps, IPyroPrimProps> d_propsMap = new IdentityHashMap<IPrimProps, IPyroPrimProps>();
	/**
	 * Reverse of d_propsMap, filled in the same step, so getNativeProps can map a wrapper back to
	 * the props it was made from.
	 */
	private final Map<IPyroPrimProps, IPrimProps> d_revPropsMap = new IdentityHashMap<IPyroPrimProps, IPrimProps>();
	private final Map<IImage, byte[]> d_imgDataMap = new IdentityHashMap<IImage, byte[]>();
	
	/**
	 * Null until a read method runs; include, getDisplayProps and initApp dereference it, so a
	 * read must come first.
	 */
	private PyroLoadOptions d_loadOptions;
	
	public DataStore() {
		this.d_pMap = new HashMap<Point3d, PyroPoint3d>();
	}
	
	@Override
	public String getEltaBexRevision() { 
		return "2017.1.0209";
	}
	/**
	 * Constructs the application object from the app name, install directory and active frame in
	 * the load options.
	 */
	private void initApp() {
		new EltaBex(d_loadOptions.getAppName(), d_loadOptions.getInstallDir(), d_loadOptions.getActiveFrame());
	}
	
	public void readEltaBex(String filename, PyroLoadOptions loadOptions) throws Exception {
		readEltaBex(null, filename, loadOptions);
	}
	
	private static void printWarnings(WarningReport<Warning> warnings) {
		if(!warnings.isEmpty()) {
			System.out.println("Import warnings:");
			System.out.println(warnings.prepareReport());
		}
	}
	
	/**
	 * Opens the file once to probe its header: a newer format throws, a current format is read
	 * directly and the method returns, and otherwise only the version number is kept before the
	 * stream closes.
	 */
	public void readEltaBex(Component component, String filename, PyroLoadOptions loadOptions) throws Exception {
		d_model.updateGeomSearchesEnabled(loadOptions.cutHoles());
		d_loadOptions = loadOptions;
		initApp();
		
		final int FUTURE_VERSION = Integer.MAX_VALUE;
		
		int version;
		try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
			if(in.isNewer()) {
				throw new IOException(String.format(Intl.intl("This file was created with %s, which is newer\nthan this importer supports."), "EltaBex " + in.getRevision()));
			} else if(in.canOpenVersion()) {
				// if eltabex file version is readable, normal open
				d_model.openModel(in, true);
				printWarnings(in.getWarnings());
				return;
			}
			// Read inside the try block so the stream is closed before the file is reopened below
			// with a legacy reader.
			version = in.getVersion();
		}
		
		String[] warningTemplates = { Intl.intl("Record"), Intl.intl("Action") };
		WarningReport<Warning> warnings = new WarningReport<>(
			Warning.class, Warning.getWarningInfoTypes(), warningTemplates, 0);
		// Versions 20 and above go through the 2012 legacy reader and lower versions through the
		// 2006 reader; either way the legacy model is converted into d_model and its warnings are
		// printed.
		if(version >= 20) {
			try (
				eltabex.legacy_2012_1.io.EltaBexObjectInputStream in2012 = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(new BufferedInputStream(new FileInputStream(filename)), Collections.emptySet())
			) {
				eltabex.legacy_2012_1.PyroMod model = new eltabex.legacy_2012_1.PyroMod();
				model.openModel(in2012, true);
				d_model.fromLegacy(null, model, warnings);
				printWarnings(warnings);
			}
		} else {
			try (
				eltabex.legacy_2006_2.EltaBexObjectInputStream in2006 = new eltabex.legacy_2006_2.EltaBexObjectInputStream(new BufferedInputStream(new FileInputStream(filename)))
			) {
				eltabex.legacy_2006_2.PyroMod model = new eltabex.legacy_2006_2.PyroMod();
				model.openModel(in2006, true);
				d_model.fromLegacy(null, model, warnings);
				printWarnings(warnings);
			}
		}
	}
	
	public void readFDS(String filename, PyroLoadOptions loadOptions) throws Exception {
		readFDS(null, filename, loadOptions);
	}
	public void readFDS(Component component, String filename, PyroLoadOptions loadOptions) throws Exception {
		d_model.updateGeomSearchesEnabled(loadOptions.cutHoles());
		d_loadOptions = loadOptions;
		initApp();
		
		// readFDSFile returning false is reported to the caller as a cancellation rather than as a
		// silent return.
		if(!ImportFDSFile.readFDSFile(component, null, filename, d_model, false)) {
			throw new CancellationException();
		}
	}
	
	public PyroMod getModel() {
		return d_model;
	}
	/**
	 * Each call returns a new view; getCutHoles reads d_loadOptions live, so it reflects the
	 * options of the latest read.
	 */
	public IPyroDisplayProps getDisplayProps() {
		return new IPyroDisplayProps() {
			@Override
			public boolean getCutHoles() {
				return d_loadOptions.cutHoles();
			}
			
			@Override
			public double getCurveError() {
				// Curve and face tolerances are fixed at 0.1 and do not depend on the load
				// options.
				return 0.1;
			}
			
			@Override
			public double getFaceError() {
				return 0.1;
			}

			@Override
			public FDSRasterization getRasterizer() { // never generate rasterization
				return null;
			}

			@Override
			public ClippingManager getClippingManager() { // never clip anything
				return null;
			}
		};
	}
	public Collection<IPyroSurface> getSurfaces() {
		List<IPyroSurface> result = new ArrayList<>();
		for(Surface surf : d_model.getSurfaceMgr().flatten()) {
			result.add(getSurface(surf));
		}
		return result;
	}
	/**
	 * Lazily creates one SurfWrapper per Surface instance and returns the cached one on later
	 * calls.
	 */
	public IPyroSurface getSurface(Surface surf) {
		IPyroSurface result = d_surfMap.get(surf);
		if(result == null) {
			result = new SurfWrapper(this, surf);
			d_surfMap.put(surf, result);
		}
		return result;
	}
	/**
	 * Caches by node identity, separately from getNode, so the same node can have both a geometry
	 * wrapper and a node wrapper.
	 */
	public IPyroGeom getNodeAsGeom(IGeomNode node) {
		IPyroGeom result = d_nodeToGeomMap.get(node);
		if(result == null) { // not cached, create wrapper
			result = new GeomWrapper(this, node);
			d_nodeToGeomMap.put(node, result);
		}
		return result;
	}
	public IPyroGeomNode getNode(IGeomNode node) {
		return d_nodeMap.computeIfAbsent(node, n -> new GeomNodeWrapper(this, n));
	}
	
	/**
	 * Registers the new wrapper in both directions at once so the two maps stay in step.
	 */
	public IPyroPrimProps getProps(IPrimProps props) {
		IPyroPrimProps pprops = d_propsMap.get(props);
		if(pprops == null) {
			pprops = new PrimPropWrapper(this, props);
			d_propsMap.put(props, pprops);
			d_revPropsMap.put(pprops, props);
		}
		return pprops;
	}
	
	/**
	 * Returns null for any wrapper that getProps did not create.
	 */
	public IPrimProps getNativeProps(IPyroPrimProps props) {
		return d_revPropsMap.get(props);
	}
	
	public IPyroGeom getGeom(IGeom geom) {
		// GeomWrapper takes a node, so a bare geometry is first wrapped in a new node; the cache
		// keeps one such wrapper per geometry instance.
		return d_geomMap.computeIfAbsent(geom, key -> new GeomWrapper(this, GeomNodeUtil.newNode(key)));
	}
	
	/**
	 * Maps each texture mode to the pyroloader mode of the same name; an unlisted value trips the
	 * assertion when assertions are on and otherwise falls back to MODULATE.
	 */
	private static PyroTexture.Mode convert(Texture.Mode mode) {
		switch(mode) {
			case MODULATE: return PyroTexture.Mode.MODULATE;
			case BLEND: return PyroTexture.Mode.BLEND;
			case DECAL: return PyroTexture.Mode.DECAL;
			case REPLACE: return PyroTexture.Mode.REPLACE;
		}
		assert false;
		return PyroTexture.Mode.MODULATE;
	}
	private static PyroTexture.Wrap convert(Texture.Wrap wrap) {
		switch(wrap) {
			case CLAMP: return PyroTexture.Wrap.CLAMP;
			case CLAMP_TO_EDGE: return PyroTexture.Wrap.CLAMP_TO_EDGE;
			case REPEAT: return PyroTexture.Wrap.REPEAT;
		}
		assert false;
		return PyroTexture.Wrap.REPEAT;
	}
	/**
	 * Image bytes are fetched through the per-image cache, so several textures that share one
	 * image load it only once.
	 */
	public PyroTexture getTexture(Texture texture) {
		byte[] data = getImageData(texture.image);
		return new PyroTexture(texture.image.getFilename(), texture.uvSet, convert(texture.mode), convert(texture.wrap), texture.borderColor, data);
	}
	
	/**
	 * Yields null when the image is not cached or loading fails; because computeIfAbsent stores no
	 * entry for a null result, such images are tried again on the next request.
	 */
	private byte[] getImageData(IImage image) {
		return d_imgDataMap.computeIfAbsent(image, img -> {
			byte[] data = null;
			if(img.isCached()) {
				IStreamSrc src = img.getSource();
				try {
					ByteBuffer buf = IOUtil.loadData(src, 1, false, ByteOrder.nativeOrder()).v1;
					// A heap buffer hands back its backing array directly; any other buffer is
					// copied into a new array sized to its capacity.
					if(buf.hasArray()) {
						data = buf.array();
					} else {
						data = new byte[buf.capacity()];
						buf.get(data);
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			
			return data;
		});
	}
	public PyroPoint3d getPoint(Point3d p) {
		PyroPoint3d pp = d_pMap.get(p);
		if(pp == null) {
			pp = new PyroPoint3d(p.x, p.y, p.z);
			d_pMap.put(p, pp);
		}
		return pp;
	}
	public PyroPoint3d[] getPoints(Point3d... ps) {
		PyroPoint3d[] result = new PyroPoint3d[ps.length];
		for(int i = 0; i < ps.length; i++) {
			result[i] = getPoint(ps[i]);
		}
		return result;
	}
	
	public PyroLoadOptions getLoadOptions() {
		return d_loadOptions;
	}
	
	private int count(Class<? extends IModelObj> cls) {
		return d_model.getObstructions().flatten(cls).size();
	}
	
	public void printSummary(PrintStream out) {
		out.println("Num Grids: " + d_model.getGridManager().flatten().size());
		out.println("Num Generic: " + count(GenericGeomSrc.class));
		out.println("Num Vents: " + count(Vent.class));
		out.println("Num Obstructions: " + count(IObstruction.class));
		out.println("Num Holes: " + count(IHole.class));
	}
	
	/**
	 * Enabled objects are always included, and disabled ones only when the load options ask for
	 * them.
	 */
	public boolean include(IPyroObject obj) {
		return obj.isEnabled() || d_loadOptions.includeDisabled();
	}
	
	@Override
	public Collection<IPyroGeomSrc> getGeomObjs() {
		// Sized up front for every grid plus every obstruction member; filtered objects simply
		// leave the list shorter.
		List<IPyroGeomSrc> objs = new ArrayList<>(d_model.getGridManager().flatten().size() + d_model.getObstructions().getMembers().size());
		
		for(Grid grid : d_model.getGridManager().flatten()) {
			if(!include(grid)) continue;
			objs.add(new GeomSrcWrapper(this, grid));
		}
		
		// Obstructions are taken from getMembers while grids are flattened, and grids are always
		// added before obstructions.
		for(IPyroObject obj : d_model.getObstructions().getMembers()) {
			if(!include(obj)) continue;
			objs.add(new GeomSrcWrapper(this, obj));
		}
		
		return objs;
	}
	
}
