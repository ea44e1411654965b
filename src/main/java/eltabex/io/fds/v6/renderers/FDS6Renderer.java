/*
 * Writes a complete FDS 6 input file from the model. The File entry point copies images and writes
 * side files, then opens a UTF-8 writer and calls the public renderFileForVersion, which prints
 * the header and any user records before renderObjects. renderObjects builds a fresh list of
 * record renderers that share one name map, one quantity map and one pin-connection renderer. It
 * then pulls in depended-on objects that a renderer asks for and lets every renderer fill the
 * singleton records. Those are written first, then every renderer's own records in list order, and
 * a TAIL record closes the file.
 */
package eltabex.io.fds.v6.renderers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class FDS6Renderer extends FDSRenderer
{
  public FDS6Renderer(final PyroMod mod)
  {
    super(mod);
  }

  /**
   * List order is output order, because renderObjects walks this list in sequence both when
   * filling singletons and when writing records. A single FDSNameMap is shared, so names are
   * deduplicated across every renderer that uses it; ctrlRenderer is also passed into
   * DeviceRenderer.
   */
  public static List<? extends IFDS6Renderer> createRenderers(final PyroMod mod,
      final IFDSRecordRenderer w,
      final Collection<? extends IPyroObject> objects,
      final Map<IImage, String> texIDs)
  {
    final QuantityMap qm = new QuantityMap();
    final FDSNameMap nm = new FDSNameMap();
    final PinConnectionRenderer pinConnections = new PinConnectionRenderer(nm);
    final ExSpecRenderer exSpecRenderer = new ExSpecRenderer(nm, pinConnections);
    final MaterialRenderer matRenderer =
        new MaterialRenderer(nm, pinConnections);
    final ControlRenderer ctrlRenderer =
        new ControlRenderer(nm, pinConnections);
    final ZoneRenderer zoneRenderer = new ZoneRenderer();
    final List<IFDS6Renderer> renderers =
        new ArrayList<IFDS6Renderer>();
    renderers.add(new SimParamsRenderer(qm, nm));
    renderers.add(new Plot3dRenderer(qm));
    renderers.add(new GridRenderer());
    renderers.add(zoneRenderer);
    renderers.add(exSpecRenderer);
    renderers.add(new ParticleRenderer(nm, pinConnections));
    renderers.add(new ReactionRenderer());
    renderers.add(ctrlRenderer);
    renderers.add(new DeviceRenderer(nm, pinConnections, qm, ctrlRenderer)); // devcs
    renderers.add(pinConnections);
    renderers.add(matRenderer); // add MATS
    renderers.add(new SurfaceRenderer(nm, exSpecRenderer, zoneRenderer, pinConnections, texIDs)); // SURFs
    renderers.add(new PartCloudRenderer(nm, pinConnections));

    renderers.add(new InitRenderer(exSpecRenderer, pinConnections)); // INITs
    // Without immersed boundaries, geometry is rasterized into obstructions over all objects. With
    // them, GeomRenderer2 is used instead, and a rasterization built only from Grid and IHole
    // objects serves the holes.
    if( !mod.getRastOptions().immersedBoundary ) {
      final FDSRasterization rast = createRasterization(mod, w, objects);
      renderers.add(new ObstructionRenderer(rast, pinConnections));
      renderers.add(new HoleRenderer(rast, pinConnections));
    }
    else {
      renderers.add(new GeomRenderer2(pinConnections));
      final FDSRasterization rast = createRasterization(mod, w,
        theUtil.filter(objects, new TypeFilter(Grid.class, IHole.class)));
      renderers.add(new HoleRenderer(rast, pinConnections));
    }
    // shared between the vent and HVAC renderers
    final IdentityHashMap sameLocVentMap = new IdentityHashMap<>();
    renderers.add(new VentRenderer(
      pinConnections, nm, exSpecRenderer, sameLocVentMap));
    renderers.add(new HvacRenderer(nm, pinConnections, sameLocVentMap));
    renderers.add(new BoundariesRenderer(qm, nm));
    renderers.add(new IsofRenderer(qm)); // ISOFS
    renderers.add(new ProfRenderer(qm, matRenderer));
    renderers.add(new SliceRenderer(qm)); // SLICFs
    renderers.add(new StatisticsRenderer(qm, nm));
    // evacuation records: collectPyroObjects passes them only while FDS+Evac is enabled
    renderers.add(new PersRenderer(mod.getPersList()));
    renderers.add(new ExitRenderer());
    renderers.add(new EvacRenderer());
    renderers.add(new EntrRenderer());
    renderers.add(new EvhoRenderer());
    renderers.add(new CorrRenderer());
    renderers.add(new EvssRenderer());
    renderers.add(new DoorRenderer());
    return renderers;
  }

  public void renderFileForVersion(final FDSRenderer.Filenames fns,
      final FDSRenderProps props,
      final Collection<? extends IPyroObject> objs,
      final DepSnapshot deps, final FDSPrintRenderer ppw,
      final Map<IImage,String> texIDs) throws IOException
  {
    final PyroMod mod = getModel();
    final SingletonRecords singles = new SingletonRecords();
    singles.headRec.setValue("CHID", fns.chid);
    singles.dumpRec.setValue("RENDER_FILE", fns.ge1);

    // print the header
    final PrintWriter w = ppw.getWriter();
    // The first line is fns.fds; the generator line and timestamp are left out whenever the system
    // property minfds is set.
    w.println(fns.fds);
    if( System.getProperty("minfds") == null ) {
      w.println("Generated by EltaBex - Version 2017.1.0209");
      w.println(DateFormat.getDateTimeInstance().format(new Date()));
    }
    w.println();
    // print out user written FDS records
    final String userRecs = mod.getUnprocessedRecords();
    // User records are copied verbatim ahead of the generated ones, framed by separator lines only
    // when there are any.
    if( userRecs != null && userRecs.length() > 0 ) {
      w.println("-------------User Section (not generated by EltaBex)-------------");
      w.println();
      w.print(userRecs);
      w.println();
      w.println();

      w.println("--------------------EltaBex-generated Section--------------------");
      w.println();
    }
    renderObjects(ppw, objs, deps, singles, texIDs);
    w.println();
    printFileTail(ppw);
    // Closing the PrintWriter also closes the file stream opened by the File overload.
    w.close();
  }

  private static void printFileTail(final IFDSRecordRenderer w)
  {
    w.render(FDS6Const.newRenderRecord("TAIL"), null);
  }

  @Override
  protected void renderFileForVersion(final File f,
      final FDSRenderProps props, final Collection<? extends IPyroObject> objs,
      final DepSnapshot deps) throws IOException
  {
    final FDSRenderer.Filenames filenames = new FDSRenderer.Filenames(f);
    final PyroMod mod = getModel();
    // Images are collected from the objects and everything they depend on, so textures used only
    // by dependencies are copied too; the resulting image-to-ID map feeds the GE1 file and the
    // SURF records.
    final Set<IPyroObject> allObjs = new LinkedHashSet<IPyroObject>(objs);
    allObjs.addAll(deps.getAllDependedOn());
    final Map<IImage,String> texIDs =
      copyImages(mod.getAppearances(),
          filenames.dir,
          allObjs
      );
    // The GE1 result is passed on to write, which produces the ini file.
    final boolean requiresGE1 =
      writeGE1(filenames.dir, filenames.ge1, mod, texIDs);
    write(filenames.dir, filenames.ini, requiresGE1, objs);
    final PrintWriter w =
        new PrintWriter(new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(f),
              "UTF-8")));
    renderFileForVersion(filenames, props, objs, deps,
        new FDSPrintRenderer(w, props), texIDs);
  }

  @Override
  public void renderObjects(final IFDSRecordRenderer w,
      final Collection<? extends IPyroObject> objs, final DepSnapshot deps,
      final Map<IImage,String> texIDs)
  {
    renderObjects(w, objs, deps, new SingletonRecords(), texIDs);
  }

  protected void renderObjects(final IFDSRecordRenderer w,
      final Collection<? extends IPyroObject> objs, final DepSnapshot deps,
      final SingletonRecords singles, final Map<IImage,String> texIDs)
  {
    // check for any dependencies that could render anything
    // that should be rendered directly
    // note: this code is a little convoluted and uses identity
    // objects, but is an important part of the rendering architecture
    final List<? extends IFDS6Renderer> renderers =
        createRenderers(getModel(), w, objs, texIDs);
    // keep any object that aren't already in the collection
    final Set<IPyroObject> dependencies =
        new LinkedIdentityHashSet<IPyroObject>();
    // classify as dependency or object
    final Set<IPyroObject> onlyDependencies = new IdentityHashSet<IPyroObject>();
    // Objects that are depended on but were not requested, compared by identity.
    onlyDependencies.addAll(deps.getAllDependedOn());
    onlyDependencies.removeAll(objs);
    for( final IFDS6Renderer renderer : renderers ) {
      final Collection<IPyroObject> nDeps =
          filterColl(deps.getAllDependedOn(), renderer, false);
      for( final IPyroObject dep : nDeps ) {
        // Each renderer sees the dependencies of the types it handles, and markDependency is told
        // whether the object was requested anyway. Only a true result for an unrequested object
        // adds it to the output.
        final boolean isObject = !onlyDependencies.contains(dep);
        if( renderer.markDependency(deps, dep, isObject) && !isObject )
          dependencies.add(dep);
      }
    }
    // Requested objects come first, followed by pulled-in dependencies in the order they were
    // first added.
    final Collection<IPyroObject> allObjs =
        new ArrayList<IPyroObject>(objs);
    allObjs.addAll(dependencies);
    w.props().pushProps();
    // Every renderer fills the shared singleton records before any is written, since several
    // renderers may write into the same record; records left empty are skipped.
    for( final IFDS6Renderer renderer : renderers )
      fillSingletons(singles, renderer, allObjs);
    for( final FDSRenderRecord rec : singles.allRecs ) {
      if( !rec.empty() )
        w.render(rec, null);
    }
    w.renderEmptyLine();
    // Per-object records follow the singletons, one renderer at a time in list order.
    for( final IFDS6Renderer renderer : renderers )
      renderRecords(w, renderer, allObjs);
    w.props().popProps();
  }

  private static void fillSingletons(final SingletonRecords singles,
      final IFDS6Renderer renderer,
      final Collection<? extends IPyroObject> objs)
  {
    // Unsorted here because only membership matters; renderers with no matching objects are never
    // asked.
    final Collection<IPyroObject> myObjs = filterColl(objs, renderer, false);
    if( !myObjs.isEmpty() )
      renderer.fillSingletonRecords(singles, myObjs);
  }

  public static void renderRecords(final IFDSRecordRenderer w,
      final IFDS6Renderer renderer, final Collection<? extends IPyroObject> objs)
  {
    // Sorted by the renderer's own order before writing; a true result from render adds a blank
    // line after that renderer's block.
    final Collection<IPyroObject> myObjs = filterColl(objs, renderer, true);
    if( !myObjs.isEmpty() ) {
      final boolean cr = renderer.render(w, myObjs);
      if( cr )
        w.renderEmptyLine();
    }
  }

  private static FDSRasterization createRasterization(
      final PyroMod mod,
      final IFDSRecordRenderer w,
      final Collection<? extends IPyroObject> objects)
  {
    // The raster grid comes from the render props' supplier, applied to the given objects.
    return new FDSRasterization(mod,
        w.props().getRasterGridSupplier().apply(objects));
  }

  /**
   * Keeps objects whose type the renderer lists in getPyroTypes; pySort applies the renderer's own
   * sort, which only record writing requests.
   */
  private static Collection<IPyroObject> filterColl(
      final Collection<? extends IPyroObject> objs,
      final IFDS6Renderer renderer, final boolean pySort)
  {
    final HashSet<Class<? extends IPyroObject>> cls =
      new HashSet<Class<? extends IPyroObject>>();
    renderer.getPyroTypes(cls);
    final IFilteredCollection<IPyroObject> coll =
        theUtil.filter(objs, new TypeFilter(cls));

    if( pySort )
      return renderer.sortPyroObjects(coll);
    else
      return coll; // no filtering necessary because TypeFilter does that
  }

  public static String getProperCHID(final String chid)
  {
    return FDSRenderer.getProperCHID(chid, 30); // CHID can only be 30 characters in fds6
  }
}
