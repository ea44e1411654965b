/*
 * Imports outside data into the open model, choosing a path by the extension of the file the user
 * picks: FDS input files, CAD formats reported by CadImporter, STL meshes and Smokeview INI files.
 * FDS files run at once as a task, after the user may save a modified model. Every other format
 * runs on a low-priority worker thread. That thread shows dialogs through PyroGuiUtil.ui and hands
 * its model changes to the Swing event thread as composite tasks run by the model's task manager.
 * CAD import drives a wizard whose settings, including material and surface caches, live in one
 * property set, and cleanupCad clears that set afterwards.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.geom.Geometry;
import eltabex.gui.CancelledException;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.io.ImportFDSFile;
import eltabex.io.STLReader;
import eltabex.io.fds.INIReader;
import eltabex.io.fds.SMVReader;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NewObjCache;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Swing action whose actionPerformed routes the chosen file to the FDS task or to one of the
 * private import helpers below.
 */
public class ImportAction extends guiAction {

	/**
	 * Holds the material cache for one CAD wizard session; getImportCard seeds it from the model's
	 * existing appearances and cleanupCad removes it.
	 */
	private static final IPropertySet.Prop<MaterialCache> PROP_MAT_CACHE = new IPropertySet.Prop<>("ImportAction.MAT_CACHE", null);
	/**
	 * Holds the surface cache for one CAD session, keyed by SurfKey, so surfaces are matched by
	 * name and appearance rather than by identity.
	 */
	private static final IPropertySet.Prop<NewObjCache<SurfKey, Surface>> PROP_SURF_CACHE = new IPropertySet.Prop<>("ImportAction.SURF_CACHE", null);

	public ImportAction() {
		super(Intl.intl("Import FDS/CAD File..."), PyroGuiUtil.loadTeciIcon("Import16.gif"));
		putValue(Action.SHORT_DESCRIPTION, getName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final EltaBex $app = EltaBex.getApp();
		JFrame parent = $app.getMainFrame();

		//build file type lists from supported format list
		final Set<String> supported_cad_exts = new HashSet<>();

		// The list alternates extension and description, e.g. "fds" then its label, which is the
		// layout getOpenFile receives; three FDS extensions come first.
		final List<String> types = new ArrayList<>(Arrays.asList("fds", Intl.intl("FDS 5/6 Input Files"), "data", Intl.intl("FDS 4 Input Files"), "txt", Intl.intl("FDS 4 Input Files")));

		String[] supported_file_formats = CadImporter.getSupportedFileFormats();
		// The CAD format list uses the same extension/description pairing, so even indices are
		// extensions and go into the lookup set in lower case; every entry is still appended so
		// the pairs stay aligned. For [a, A, b, B] the set becomes {a, b}.
		for (int idx = 0; idx < supported_file_formats.length; idx++) {
			if (idx % 2 == 0)
				supported_cad_exts.add(supported_file_formats[idx].toLowerCase());
			types.add(supported_file_formats[idx]);
		}

		types.addAll(Arrays.asList("stl", Intl.intl("STereoLithography"), "ini", Intl.intl("Smokeview INI Files")));

		// A null file means the dialog was cancelled, so nothing else happens.
		final File file = EltaBex.getFilenames().getOpenFile(parent, theUtil.toArray(types, String.class));
		if (file == null)
			return;

		$app.savePreferences();

		final String ext = FilenameManager.getExtension(file.getAbsolutePath());
		// FDS-family files are imported on the calling thread; if promptSaveIfModified returns
		// false, the import is abandoned before any task is created.
		if (ext.equalsIgnoreCase("fds") || ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("txt")) {
			if (!$app.promptSaveIfModified(true))
				return;

			PyroMod mod = $app.getMediator();
			ImportFDSFile tsk = new ImportFDSFile($app, mod, file.getAbsolutePath());
			mod.getTaskManager().exec(tsk, Intl.intl("Import FDS File"), 2);
			return;
		}
		else {
			// other file types
			Runnable r = new Runnable() {
				@Override
				public void run() {
					$app.beginWaitCursor();
					try {
						if (ext.equalsIgnoreCase("stl")) {
							importSTL($app, file);
							return;
						}
						if (ext.equalsIgnoreCase("ini")) {
							importINI($app, file);
							return;
						}
						// The CAD check lowercases the extension because the set was filled with
						// lowercase entries.
						if (supported_cad_exts.contains(ext.toLowerCase())) {
							//handle CAD import
							importCad($app, $app.getMediator(), file);
							return;
						}

						// An unknown extension is raised as an IOException so it reaches the same
						// "Could not import file" error dialog as read failures.
						String msg = String.format(Intl.intl("%s files are not supported."), ext);
						throw new IOException(msg);
					}
					catch (CancellationException | CancelledException ex) {}
					catch (ParseException ex) {
						// The parse offset is reported to the user as a line number.
						PyroGuiUtil.showError($app, Intl.intl("File Error"),
								String.format(Intl.intl("Error on line %d."), ex.getErrorOffset()), ex);
					}
					catch (IOException ex) {
						PyroGuiUtil.showError($app, Intl.intl("File Error"), Intl.intl("Could not import file."), ex);
					}
					catch (Throwable t) {
						// Any other failure is rethrown on the event thread, wrapped in a
						// RuntimeException, so it is not lost with this worker thread.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								throw new RuntimeException(t);
							}
						});
					}
					finally {
						// Runs on every path, including the early returns, so the wait cursor is
						// always ended.
						$app.endWaitCursor();
					}
				}
			};
			// The worker gets minimum priority so it competes less with the UI thread.
			Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Fills the wizard's property set with what CadImportUI reads: caches built from the model's
	 * current appearances and surfaces, the destination length unit, the source unit, a material
	 * factory, an optional default elevation and the file. It returns the first wizard card, and
	 * importCad later reads the same set back.
	 */
	private static AWizardCard<IPropertySet> getImportCard(PyroMod mod, File file, IPropertySet props) {
		MaterialCache mat_cache = new MaterialCache(mod.getAppearances().flatten());
		NewObjCache<SurfKey, Surface> surf_cache = new NewObjCache<>(mod.getSurfaceMgr().flatten(), surf -> new SurfKey(surf));

		props.setIfNotDefault(PROP_SURF_CACHE, surf_cache);
		props.setIfNotDefault(PROP_MAT_CACHE, mat_cache);

		props.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LU);
		props.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getSource(0));
		// For each imported material the factory trims the name, passes a new Material through the
		// material cache, wraps the cache's result in a Surface colored by its diffuse channel,
		// and returns what the surface cache's add yields for that surface.
		props.setIfNotDefault(CadImportUI.MAT_FACTORY, (String name, IMatAttrs ma) -> {
			name = name.trim();
			Material mat = mat_cache.add(new Material(name, ma));
			Surface surf = new Surface(name, mat.getAttributes().getColor(MatChannel.DIFFUSE), mat);
			return props.get(PROP_SURF_CACHE).add(surf);
		});

		// When the 3D view has a current floor, its elevation is offered as the default Z
		// location; otherwise that key is left unset.
		Floor floor = EltaBex.getApp().get3DView().getCurrentFloor();
		if (floor != null)
			props.set(CadImportUI.DEF_Z_LOC, floor.getElevation());

		props.set(CadImportUI.FILE, file);
		return CadImportUI.getFirstWizardCard(props);
	}

	/**
	 * Removes every key getImportCard set, then lets CadImportUI drop its own keys; importCad
	 * calls this in a finally block, so it also runs after a cancel or an exception.
	 */
	private static void cleanupCad(IPropertySet props) {
		props.remove(PROP_SURF_CACHE);
		props.remove(PROP_MAT_CACHE);
		props.remove(IGeomImportSession.DST_LENGTH_UNIT);
		props.remove(CadImportUI.FILE);
		props.remove(CadImportUI.LENGTH_UNIT_SRC);
		props.remove(CadImportUI.DEF_Z_LOC);
		props.remove(CadImportUI.MAT_FACTORY);
		CadImportUI.cleanup(props);
	}

	/**
	 * Runs on the worker thread. After the wizard finishes with result 1, it converts the imported
	 * nodes into one composite and keeps only surfaces and materials that the result uses and that
	 * this import created. It then adds them through one task on the event thread and blocks until
	 * that task has run.
	 */
	private void importCad(final EltaBex app, PyroMod mod, final File file) throws IOException, CancelledException {
		// The semaphore starts with no permits, so acquire blocks until the event-thread runnable
		// releases it; without that, cleanup and the end of the wait cursor could happen before
		// the model is changed.
		final Semaphore wait_sema = new Semaphore(0);
		IPropertySet props = new PropertySet();

		AWizardCard<IPropertySet> card = getImportCard(mod, file, props);
		try {
			WizardDlg<IPropertySet> wd = new WizardDlg<>(app.getActiveFrame(), Intl.intl("Import"), String.format(Intl.intl("Import %s"), file.getName()), card);
			wd.init(props);
			// Any result other than 1 counts as cancelled; the finally block still clears the
			// property set.
			if (wd.doModal() != 1)
				return;

			Collection<IGeomImportSession.Node> imported = CadImportUI.finalizeResult(props);
			final ModelComposite comp = convert(mod, file, props, imported);

			// Collects every surface referenced by any imported obstruction, at any depth of the
			// composite.
			Set<Surface> used_surfs = new LinkedIdentityHashSet<>();
			for (IObstruction obs : comp.flatten(IObstruction.class))
				used_surfs.addAll(Arrays.asList(obs.getSurfaces()));
			// Keeps only surfaces created during this import, so existing surfaces that the
			// obstructions reuse are not added to the model a second time.
			used_surfs.retainAll(props.get(PROP_SURF_CACHE).getAddedObjects());

			Set<Material> used_mats = new LinkedIdentityHashSet<>();
			// Surfaces with no appearance contribute no material.
			for (Surface surf : used_surfs) {
				Material mat = surf.getAppearance();
				if (mat != null)
					used_mats.add(mat);
			}

			//add materials from background, if any
			for (GenericGeomSrc gg_src : comp.flatten(GenericGeomSrc.class))
				PropsUtil.getReferencedMaterials(gg_src.getGeom(), gg_src.getDisplayProps(), used_mats);

			//make sure material originated in this import
			used_mats.retainAll(props.get(PROP_MAT_CACHE).getAddedMaterials());

			// Materials are added before surfaces and surfaces before the geometry, so each item
			// is added after the items it refers to.
			final CompositeTask<PyroMod> tsk = new CompositeTask<>(mod);
			tsk.addTask(new AddAutoRenameTask<>(mod.getAppearances(), used_mats));
			tsk.addTask(new AddAutoRenameTask<>(mod.getSurfaceMgr(), used_surfs));
			tsk.addTask(new AddTask<>(mod.getObstructions(), comp));

			// The model must be changed on the event thread, so the task is queued there and
			// signals the semaphore once exec returns.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mod.getTaskManager().exec(tsk, Intl.intl("Import CAD"), 2);
					wait_sema.release();
				}
			});

			//wait until the task has been run on the event thread
			try {
				wait_sema.acquire();
			}
			catch (InterruptedException ex) {}
		}
		finally {
			cleanupCad(props);
		}
	}

	/**
	 * An empty result throws an IOException, which the worker reports as a file error. Each root
	 * node is converted starting from the identity transform, and an optional background quad is
	 * put first. Everything is wrapped in a composite named after the file.
	 */
	private ModelComposite convert(PyroMod mod, File file, IPropertySet props, Collection<IGeomImportSession.Node> imported) throws IOException {
		if (imported.isEmpty())
			throw new IOException(Intl.intl("File contains no geometric data."));

		List<IPyroObject> convert = new ArrayList<>();
		for (IGeomImportSession.Node obj : imported)
			convert.add(convert(mod, TransformUtil.IDENTITY_INFO, obj));

		// The supplier returns the union of the bounds of every converted geometry source, so
		// CadImportUI can size the background quad to the imported model.
		DisplayGeom bkgnd = CadImportUI.createBackgroundQuad(props, () -> {
			AABox bounds = new AABox();
			for (IPyroGeomSrc obj : Hierarchy.flatten(convert, IPyroGeomSrc.class))
				bounds.add(obj.getBounds());
			return bounds;
		});
		if (bkgnd != null) {
			IPyroObject obj = new GenericGeomSrc(Intl.intl("background"), bkgnd.node, bkgnd.props);
			// Index 0 makes the background the composite's first child.
			convert.add(0, obj);
		}

		ModelComposite comp = new ModelComposite(file.getName());
		comp.addAll(convert);
		return comp;
	}

	/**
	 * Recursively turns a wizard node into model objects. The node's transform is concatenated
	 * onto its ancestors' transform, so the geometry is baked into model coordinates. A node with
	 * geometry becomes an Obstruction if it has faces and a GenericGeomSrc if not, and a leaf
	 * returns that object directly. Otherwise the object and the converted children go under a
	 * ModelComposite named after the node. A node without geometry always yields a composite, even
	 * with no children.
	 */
	private static IPyroObject convert(PyroMod mod, TransformInfo xform, IGeomImportSession.Node node) {
		List<IPyroObject> objs = new ArrayList<>();
		xform = xform.concatenate(node.transform);

		if (node.dg != DisplayGeom.EMPTY) {
			//apply the accumulated transform
			DisplayGeom flt = node.dg.transform(xform);

			int face_cnt = flt.node.getNumPrims(1);
			NamedPyroObject obj;
			if (face_cnt > 0) {
				// v1 holds the face colors and v2 the surfaces, each with either one entry for all
				// faces or one entry per face.
				Pair<Color[], Surface[]> ft_info = getFaceProps(flt.props, face_cnt, mod.getDefaultSurface());
				Obstruction obs = new Obstruction(node.name, flt.node, ft_info.v2);
				obs.setColors(ft_info.v1);
				obj = obs;
			}
			else {
				obj = new GenericGeomSrc(node.name, flt.node, flt.props);
			}
			objs.add(obj);

			if (node.children.isEmpty())
				return objs.get(0);
		}

		for (IGeomImportSession.Node child : node.children)
			objs.add(convert(mod, xform, child));

		ModelComposite comp = new ModelComposite(node.name);
		comp.addAll(objs);
		return comp;
	}

	/**
	 * For zero faces it returns empty arrays. When getUniformCount reports all fct faces alike, it
	 * returns one color and one surface taken from face 0. Otherwise it builds per-face arrays and
	 * collapses each to one entry if it is uniform. For three faces with one color and two
	 * surfaces, this gives colors of length 1 and surfaces of length 3.
	 */
	private static Pair<Color[], Surface[]> getFaceProps(IPropsSrc ps, int fct, Surface def_surf) {
		if (fct == 0)
			return new Pair<>(new Color[0], new Surface[0]);
		if (ps.getUniformCount(0, fct) == fct) {
			IPrimProps uni = ps.get(0);
			// A face's material is expected to be a Surface, as produced by the wizard's material
			// factory; a null material falls back to the model's default surface.
			Surface surf = (Surface) uni.getMaterial();
			if (surf == null)
				surf = def_surf;
			return new Pair<>(new Color[] {uni.getColor()}, new Surface[] {surf});
		}

		Color[] colors = new Color[fct];
		Surface[] surfs = new Surface[fct];
		for (int idx = 0; idx < fct; idx++) {
			IPrimProps pp = ps.get(idx);
			colors[idx] = pp.getColor();
			// Per face, a missing material takes the default surface, as in the uniform case
			// above.
			surfs[idx] = (pp.getMaterial() == null ? def_surf : (Surface) pp.getMaterial());
		}

		return new Pair<>(finalizeColors(colors), finalizeSurfs(surfs));
	}

	/**
	 * Returns a one-element array when GeomUtil.isUniform reports all colors alike, otherwise the
	 * input array itself; an empty array is returned unchanged.
	 */
	private static Color[] finalizeColors(Color[] colors) {
		if (colors.length <= 0)
			return colors;
		if (GeomUtil.isUniform(colors))
			return new Color[] {colors[0]};
		return colors;
	}

	/**
	 * Same collapse as finalizeColors, applied to surfaces.
	 */
	private static Surface[] finalizeSurfs(Surface[] surfs) {
		if (surfs.length <= 0)
			return surfs;
		if (GeomUtil.isUniform(surfs))
			return new Surface[] {surfs[0]};
		return surfs;
	}

	/**
	 * Carries a user-facing message explaining why a mesh could not be closed into a solid;
	 * importSTL collects these instead of stopping the import.
	 */
	private static class GeomNotSolidifiableException extends Exception {

		public GeomNotSolidifiableException(String msg) {
			super(msg);
		}

	}

	/**
	 * Immutable record of the STL dialog choices, read by constructObj and getReaderOptions.
	 */
	private static class STLOptions {

		public enum ObjType {

			OBSTRUCTION,
			HOLE
		}

		public final ObjType type;
		public final Surface surf;
		public final boolean solid;
		public final UnitDouble weldTol;
		public final Unit srcUnit, dstUnit;

		public STLOptions(Unit srcUnit, Unit dstUnit, UnitDouble weldTol, ObjType type, Surface surf, boolean solid) {
			this.srcUnit = srcUnit;
			this.dstUnit = dstUnit;
			this.weldTol = weldTol;
			this.type = type;
			this.surf = surf;
			this.solid = solid;
		}

		/**
		 * The factor converts one source unit into the destination unit; for inches to meters it
		 * is 0.0254, giving a uniform scale matrix. A factor of exactly 1 gives a null
		 * pre-transform. The weld tolerance is expressed in the destination unit.
		 */
		public STLReader.Options getReaderOptions() {
			double utl_scale = srcUnit.getConverterTo(dstUnit).convert(1);
			Matrix4d preXform = (utl_scale == 1 ? null : Util.scaleMat(utl_scale, utl_scale, utl_scale));
			double wd = weldTol.getValue(dstUnit);
			return new STLReader.Options(preXform, wd);
		}

	}

	/**
	 * Builds crease elements from the mesh facets, using white faces with the chosen surface, and
	 * wraps mesh and creases in one node. Obstructions are made solid only when requested, while
	 * holes are always made solid, so both can throw when the mesh is not closed. Any other type
	 * gives null.
	 */
	private static FDSObject constructObj(String name, IGeom tri_mesh, STLOptions opts) throws GeomNotSolidifiableException {
		IElemSource creases = Elements.generateCreasesFromFacets(tri_mesh, new UniformProps(new IPrimProps.Face(Color.WHITE, opts.surf, 0)), Elements.CCW);
		IGeomNode node = GeomNodeUtil.newNode(tri_mesh, Elements.newElements(Elements.CREASE, creases));
		if (opts.type == STLOptions.ObjType.OBSTRUCTION) {
			if (opts.solid) {
				IGeomNode flat_node = node.flatten();
				// Solidification works on the flattened node's local geometry, and the result
				// replaces that geometry in the node.
				IGeomNode solid_node = flat_node.applyLocalGeom(toSolid(flat_node.getLocalGeom()));
				return new Obstruction(name, solid_node, new Surface[] {opts.surf});
			}
			else
				return new Obstruction(name, node, new Surface[] {opts.surf});
		}
		if (opts.type == STLOptions.ObjType.HOLE) {
			IGeomNode flat_node = node.flatten();
			IGeomNode solid_node = flat_node.applyLocalGeom(toSolid(flat_node.getLocalGeom()));
			return new Hole(name, solid_node);
		}
		return null;
	}

	/**
	 * Anything that is not a Mesh fails at once. Otherwise testClosed decides, and every result
	 * except CLOSED becomes an exception with a message for that case. For EDGE_OPEN, the second
	 * pair value holds the two endpoints of the open edge.
	 */
	private static IGeom toSolid(IGeom g) throws GeomNotSolidifiableException {
		if (!(g instanceof Mesh))
			throw new GeomNotSolidifiableException(Intl.intl("Geometry is not a mesh."));
		Mesh m = (Mesh) g;
		Pair<Mesh.ClosedTest, Object[]> r = m.testClosed();
		if (r.v1 != Mesh.ClosedTest.CLOSED) {
			String e_msg;
			switch ((Mesh.ClosedTest) r.v1) {
				case ONE_FACE:
					e_msg = Intl.intl("Geometry contains only one face.");
					break;
				case WRONG_TYPE:
					e_msg = Intl.intl("Geometry is not composed of faces.");
					break;
				case EDGE_OPEN:
					Point3d[] v = (Point3d[]) r.v2;
					e_msg = String.format(Intl.intl("Geometry contains a hole next to edge %s -> %s.%nTry increasing the weld tolerance to properly close the solid."), format(v[0]), format(v[1]));
					break;
				// Unreachable after the CLOSED check above; it only gives the switch a default
				// message.
				case CLOSED:
				default:
					e_msg = "";
					break;
			}
			throw new GeomNotSolidifiableException(e_msg);
		}
		return m.toSolid();
	}

	/**
	 * Converts each coordinate from model length units to the application's current length unit,
	 * and appends that unit, for display in error messages.
	 */
	private static String format(Point3d pt) {
		Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		return String.format("(%s, %s, %s) %s", Global.format(UnitDouble.convert(pt.x, Geometry.LU, unit)), Global.format(UnitDouble.convert(pt.y, Geometry.LU, unit)), Global.format(UnitDouble.convert(
				pt.z, Geometry.LU, unit)), unit);
	}

	/**
	 * Builds and shows the modal STL options dialog, returning null unless it closes with result
	 * 1. File units default to inches and the weld tolerance to 1e-5 m.
	 */
	private static STLOptions getSTLOptions(EltaBex app) {
		//create a dialog to get import options from the user
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("STL Import Options"), 9);
		guiPanel dpane = dlg.getDialogPane();
		dpane.setLayout(new GridBagLayout());
		guiComboBox u = new guiComboBox(new Object[] {SI.MILLI(SI.METER), SI.CENTI(SI.METER), SI.METER, SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD});
		u.setSelectedItem(NonSI.INCH);

		ValueField weld_tol = ValueFields.udFld(1e-5, DoubleVR.above(0, true), SI.METER, UnitSystem.getSource(0));
		guiRadioButton obs_rb = new guiRadioButton(Intl.intl("Obstruction"));
		guiRadioButton hole_rb = new guiRadioButton(Intl.intl("Hole"));
		new guiButtonGroup(obs_rb, hole_rb);
		obs_rb.setSelected(true);

		TitleSeparator obs_sep = new TitleSeparator(Intl.intl("Obstruction Properties"));
		SurfaceComboBox surf = new SurfaceComboBox(app.getMediator().getSurfaceMgr(), app.getMediator().getDefaultSurface());
		guiLabel surf_lab = new guiLabel(Intl.intl("Surface:"));
		guiCheckBox solid = new guiCheckBox(Intl.intl("Convert to solid obstructions."), true);

		// Ties the obstruction-only controls to the obstruction radio button, since surface and
		// solid options do not apply to holes.
		LinkStatus.link(obs_rb, obs_sep, surf, surf_lab, solid);

		//layout dialog
		GridBagHelper gbh = new GridBagHelper(dpane);
		gbh.addRow(Intl.intl("File Units:"), u);
		gbh.addRow(Intl.intl("Vertex weld tolerance:"), weld_tol);
		gbh.addFilledRow(Intl.intl("What type of geometry should the STL data be imported as?"));
		gbh.addIdentRow(obs_rb, GridBagHelper.REMAINING);
		gbh.addIdentRow(hole_rb, GridBagHelper.REMAINING);
		gbh.addFilledRow(obs_sep);
		gbh.addIdentRow(surf_lab, surf);
		gbh.addIdentRow(solid, GridBagHelper.REMAINING);
		gbh.finalizeRows();

		//get user input
		if (dlg.doModal() != 1)
			return null;

		STLOptions.ObjType type = (obs_rb.isSelected() ? STLOptions.ObjType.OBSTRUCTION : STLOptions.ObjType.HOLE);
		// The destination unit is fixed to meters, so the reader scales from the chosen file unit
		// into meters.
		STLOptions options = new STLOptions((Unit) u.getSelectedItem(), SI.METER, (UnitDouble) weld_tol.getValue(), type, (Surface) surf.getSelectedItem(), solid.isSelected());
		return options;
	}

	/**
	 * Runs on the worker thread and returns quietly if the options dialog is cancelled. The object
	 * name comes from the STL data, or from the file name when that is empty. One mesh becomes a
	 * single object. Several become a composite of those that converted, or the single one left
	 * when the rest failed. Nothing is added when none succeed.
	 */
	private void importSTL(final EltaBex app, final File file) throws IOException {
		STLOptions opts = PyroGuiUtil.ui(() -> getSTLOptions(app));
		if (opts == null)
			return;

		//read the file
		STLReader s = new STLReader(file, opts.getReaderOptions());
		s.read();

		//get obstruction name
		String obj_name = s.getName();
		if (obj_name.isEmpty())
			obj_name = file.getName();

		final List<IGeom> objs = s.getGeometry();
		// An empty read only warns; the steps below then find no meshes, leave parent null and add
		// nothing.
		if (objs.isEmpty()) {
			String msg = Intl.intl("Warning: The STL file contained no valid triangles.  The weld tolerance may be set too high.");
			PyroGuiUtil.ui(() -> {
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
				return null;
			});
		}

		List<Pair<IGeom, GeomNotSolidifiableException>> fails = new ArrayList<>();
		final IPyroObject parent;
		// With a single mesh, a failure leaves parent null, so only the warning below is shown.
		if (objs.size() == 1) {
			IPyroObject child = null;
			try {
				child = constructObj(obj_name, objs.get(0), opts);
			}
			catch (GeomNotSolidifiableException ex) {
				fails.add(new Pair<>(objs.get(0), ex));
			}
			parent = child;
		}
		else {
			List<IPyroObject> children = new ArrayList<>(objs.size());
			for (IGeom obj : objs) {
				try {
					children.add(constructObj(obj_name, obj, opts));
				}
				catch (GeomNotSolidifiableException ex) {
					fails.add(new Pair<>(obj, ex));
				}
			}
			if (children.size() == 1)
				parent = children.get(0);
			else if (children.size() > 1) {
				ModelComposite comp = new ModelComposite(obj_name);
				comp.addAll(children);
				parent = comp;
			}
			else
				parent = null;
		}

		// Model changes and warnings are shown on the event thread, after all conversion work is
		// done here.
		EventQueue.invokeLater(() -> {
			if (parent != null) {
				// The select task acts as the composite, with the add task appended, so adding and
				// selecting run as one "Import STL File" task.
				CompositeTask<PyroMod> tsk = new SelectTask(app.getMediator(), parent);
				tsk.addTask(new AddTask(app.getMediator().getObstructions(), parent));
				app.getMediator().getTaskManager().exec(tsk, Intl.intl("Import STL File"), 2);
			}
			if (!fails.isEmpty()) {
				// Only the first failure's message is shown, however many meshes failed.
				GeomNotSolidifiableException ex = fails.get(0).v2;
				String msg = String.format(Intl.intl("Warning: Could not construct a solid out of the geometry:%n%s"), ex.getLocalizedMessage());
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/**
	 * Returns the union of the bounds of every mesh listed in the SMV file and logs them to
	 * standard output. Any failure, including a runtime error, becomes an IOException naming the
	 * file, so it reaches the file-error dialog.
	 */
	private AABox readSMVBounds(File smv_file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(smv_file))) {
			SMVReader.SMVInfo info = new SMVReader().read(in);
			AABox bounds = new AABox();
			for (SMVReader.MeshInfo m : info.meshes)
				bounds.add(m.bounds);

			System.out.printf("Read mesh bounds from SMV file, %s:%n%s%n", smv_file.getAbsolutePath(), bounds);
			return bounds;
		}
		catch (Throwable ex) {
			throw new IOException(String.format(Intl.intl("Could not read mesh bounds from \"%s\"."), smv_file.getAbsolutePath()), ex);
		}
	}

	/**
	 * Model bounds come from the .smv file beside the INI file, found by swapping the extension.
	 * If that file is missing, the user may pick another one, use the bounds of enabled grids, or
	 * cancel. Cancelling, or closing the dialog (which returns -1), ends the import.
	 */
	private void importINI(final EltaBex app, File ini_file) throws IOException, ParseException {
		PyroMod mod = app.getMediator();

		//try to load model bounds
		File smv_file = new File(FilenameManager.changeExtension(ini_file.getAbsolutePath(), "smv"));
		final AABox model_bounds;
		if (!smv_file.exists()) {
			final String choose_str = Intl.intl("Choose SMV File");
			final String use_bounds_str = Intl.intl("Use model bounds");

			Integer action = PyroGuiUtil.ui(() -> {
				return JOptionPane.showOptionDialog(app.getActiveFrame(),
						Intl.intl("An SMV file is needed to calculate the mesh bounds, but one cannot\nbe found. What would you like to do?"),
						Intl.intl("Missing SMV File"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new Object[] {choose_str, use_bounds_str, Intl.intl("Cancel")},
						choose_str);
			});

			if (action == 0) {
				File smv_file_ = PyroGuiUtil.ui(() -> {
					return EltaBex.getFilenames().getOpenFile(app.getActiveFrame(), smv_file, "smv", Intl.intl("Smokeview Files"));
				});
				// Cancelling the file chooser ends the import with no message.
				if (smv_file_ == null)
					return;
				model_bounds = readSMVBounds(smv_file_);
			}
			else if (action == 1) {
				model_bounds = new AABox();
				// Only enabled grids contribute to the fallback bounds.
				for (Grid m : mod.getGridManager().flatten(m -> m.isEnabled()))
					model_bounds.add(m.getBounds());
			}
			else
				return;
		}
		else
			model_bounds = readSMVBounds(smv_file);

		//determine view bounds
		BoundsCalculator bc = new BoundsCalculator();
		// View bounds are the union of the bounds of every clipping scene in the model view.
		Stream.of(app.getModelView().getClipManager().getClippingScenes()).forEach((scene) -> scene.getBounds(bc));

		AABox view_bounds = bc.getBounds();
		// When those bounds are invalid, for example with nothing in view, they are given a
		// minimum valid size before the reader uses them.
		if (!view_bounds.isValid())
			view_bounds = view_bounds.ensureValidSize(5, 5);

		//read objects
		INIReader reader = new INIReader(view_bounds, model_bounds);
		Collection<IPyroObject> imported;
		try (InputStream in = new BufferedInputStream(new FileInputStream(ini_file))) {
			imported = reader.read(in);
		}

		int num_imported = 0;
		CompositeTask<PyroMod> tsk = new CompositeTask<>(mod);
		// Only View objects from the reader are added, collected in a new group named after the
		// INI file and then selected; num_imported counts only those views.
		Collection<View> views = theUtil.filter(imported, View.class);
		if (!views.isEmpty()) {
			ViewList view_grp = mod.getViews().newGroup(ini_file.getName());
			view_grp.addAll(views);
			tsk.addTask(new AddTask(mod.getViews(), view_grp));
			tsk.addTask(new SelectTask(mod, view_grp));
			num_imported += views.size();
		}

		// A final copy, because the lambda below cannot capture the reassigned counter.
		final int num_imported_ = num_imported;

		// The task runs even when it holds no subtasks; reader warnings, if any, are then shown
		// before the summary, whose title changes when the count is zero.
		EventQueue.invokeLater(() -> {
			mod.getTaskManager().exec(tsk, Intl.intl("Import INI File"));
			if (!reader.getWarnings().isEmpty()) {
				WarningDlg warning_dlg = new WarningDlg(app.getActiveFrame(), Intl.intl("Import Warnings"), Intl.intl("There were some problems importing the INI file:"), reader.getWarnings());
				warning_dlg.doModal();
			}

			String msg = String.format(Intl.intl("Imported %d object(s)."), num_imported_);
			String title = (num_imported_ == 0 ? Intl.intl("No Objects Imported") : Intl.intl("Objects Imported"));
			JOptionPane.showMessageDialog(app.getActiveFrame(), msg, title, JOptionPane.INFORMATION_MESSAGE);
		});
	}

	/** Cache key that matches surfaces by name and appearance. */
	private static class SurfKey {

		public final Surface surface;
		/**
		 * Computed once at construction as the name's hash plus the appearance's pseudo-hash, or
		 * plus 0 when there is no appearance.
		 */
		public final int hash;

		public SurfKey(Surface surface) {
			this.surface = surface;
			this.hash = surface.getName().hashCode() + (surface.getAppearance() == null ? 0 : surface.getAppearance().pseudoHashCode());
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			// Keys are equal when names match and either both appearances are null or they are
			// pseudo-equal.
			return obj == this
					|| obj instanceof SurfKey
							&& surface.getName().equals(((SurfKey) obj).surface.getName())
							&& (surface.getAppearance() == null
									? ((SurfKey) obj).surface.getAppearance() == null
									: surface.getAppearance().pseudoEquals(((SurfKey) obj).surface.getAppearance()));
		}

	}
}
