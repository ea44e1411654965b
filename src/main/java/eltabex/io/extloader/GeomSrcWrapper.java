/*
 * Adapts one domain object to the IPyroGeomSrc interface for the external loader. The constructor
 * settles the display geometry and the surface list once. Every getter then derives its data from
 * those two fields and hands nodes, props, surfaces and points to the shared DataStore for
 * wrapping. Composite objects expose their members as fresh child wrappers, filtered through
 * DataStore.include. Grids take their own path: a box over the grid bounds, keeping the grid's own
 * elements, with uniform face props built from the grid colour and the domain's default surface.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.theUtil;

/**
 * Wraps a EltaBex object as a geometry source.
 */
public class GeomSrcWrapper implements IPyroGeomSrc
  {
  /* ******************************************************** Class ****/

  private final DataStore d_store;

  /**
   * The wrapped domain object; each getter branches on which interfaces it implements.
   */
  private final IPyroObject d_geom;

  /**
   * Resolved once in the constructor; getColors, getPrimProps, getGeomRoot, getTexCoords and
   * getGeom all read this same node and props.
   */
  private final DisplayGeom d_dispGeom;

  private final Surface[] d_surfs;

  /* ***************************************************** Lifecycle ****/

  public GeomSrcWrapper(DataStore store, IPyroObject geom)
    {
    d_store = store;
    d_geom = geom;
    
    // A grid's geometry is rebuilt as a single AABoxGeom over its bounds, and the local elements
    // of its own display node are carried over onto the new node.
    if(d_geom instanceof Grid)
      {
      Grid grid = (Grid)d_geom;
      DisplayGeom disp = grid.getDisplayGeom(d_store.getDisplayProps());
      AABox bounds = grid.getBounds();

      Surface surf = null;
      // A grid with no domain keeps surf null, so the face props get a null surface and d_surfs
      // ends up empty rather than holding null.
      if(grid.getDomain() != null)
        surf = ((PyroMod)grid.getDomain()).getSimParams().getMisc().getSurfDefault();

      IPrimProps.Face props = FDSUtil.newObstFaceProps(grid.getColor(), surf, 0);

      d_dispGeom = new DisplayGeom(
          GeomNodeUtil.newNode(
              new AABoxGeom(bounds),
              disp.node.getLocalElements()
              ),
          new UniformProps(props)
          );

      // For a grid, d_surfs holds the domain default surface when there is one, and is empty
      // otherwise.
      d_surfs = surf != null ? new Surface[]{ surf } : new Surface[0];
      }
    else
      {
      // Objects without surfaces or display geometry fall back to an empty array and
      // DisplayGeom.EMPTY, so later getters never see null fields.
      if(d_geom instanceof ISurfObj)
        d_surfs = ((ISurfObj)d_geom).getSurfaces();
      else
        d_surfs = new Surface[0];

      if(d_geom instanceof eltabex.domain.IPyroGeomSrc)
        d_dispGeom = ((eltabex.domain.IPyroGeomSrc)d_geom).getDisplayGeom(d_store.getDisplayProps());
      else
        d_dispGeom = DisplayGeom.EMPTY;
      }
    }

  /* ************************************************* IPyroGeomSrc ****/

  @Override
  public int getType()
    {
    // The checks run in this order, so an object that implements more than one of these types gets
    // the code of the earliest match.
    if(d_geom instanceof Vent)
      return 2;

    if(d_geom instanceof IObstruction)
      return 3;

    if(d_geom instanceof IHole)
      return 4;

    if(d_geom instanceof Grid)
      return 5;

    if(d_geom instanceof ModelComposite)
      return 1;

    return 0;
    }

  @Override
  public String getName()
    {
    // Unnamed objects report an empty string, not null.
    return d_geom instanceof INamed
        ? ((INamed)d_geom).getName()
        : ""
            ;
    }

  @Override
  public Collection<IPyroGeomSrc> getChildren()
    {
    // A new list of new wrappers is built on every call, skipping members that the store rejects,
    // so it can be shorter than getMembers. Non-composites return null, not an empty collection.
    if(d_geom instanceof ModelComposite)
      {
      ModelComposite mc = (ModelComposite)d_geom;
      Collection<? extends IPyroObject> members = mc.getMembers();

      Collection<IPyroGeomSrc> geoms = new ArrayList<>(members.size());

      for(IPyroObject obj : members)
        {
        if(!d_store.include(obj))
          continue;

        geoms.add(new GeomSrcWrapper(d_store, obj));
        }

      return geoms;
      }

    return null;
    }

  @Override
  public Color[] getColors()
    {
    // If one props entry covers every primitive, the array collapses to a single colour. For
    // example, six faces sharing props yield one Color instead of six.
    int count = d_dispGeom.node.getNumPrims(7);

    if(d_dispGeom.props.getUniformCount(0, count) == count)
      count = 1;

    Color[] colors = new Color[count];

    for(int i = 0; i < count; i++)
      colors[i] = d_dispGeom.props.get(i).getColor();

    return colors;
    }

  @Override
  public IPyroSurface[] getSurfaces()
    {
    // The result is index-aligned with d_surfs, with each Surface converted through the store.
    IPyroSurface[] surfs = new IPyroSurface[d_surfs.length];

    for(int i = 0; i < d_surfs.length; i++)
      surfs[i] = d_store.getSurface(d_surfs[i]);

    return surfs;
    }

  @Override
  public IPyroPrimProps[] getPrimProps()
    {
    int count = d_dispGeom.node.getNumPrims(7);

    // Zero primitives returns an empty array before the uniformity test. Otherwise the same
    // one-entry collapse as getColors applies.
    if(count == 0)
      return new IPyroPrimProps[0];

    if(d_dispGeom.props.getUniformCount(0, count) == count)
      count = 1;

    IPyroPrimProps[] props = new IPyroPrimProps[count];

    for(int i = 0; i < count; i++)
      {
      IPrimProps prop = d_dispGeom.props.get(i);
      props[i] = d_store.getProps(prop);
      }

    return props;
    }

  @Override
  public IPyroGeomNode getGeomRoot()
    {
    return d_store.getNode(d_dispGeom.node);
    }

  @Override
  public TexCoords getTexCoords()
    {
    // Flattening first puts the UVs of all primitives in one local geometry, so the exploded
    // primitive list lines up with the props iterator.
    IGeomNode node = d_dispGeom.node.flatten();

    List prims = GeomUtil.explode(node.getLocalGeom(), IPrimitive.class);

    PyroPoint2d[][] texCoords = GeomNodeWrapper.getElements(
        d_store,
        node,
        prims,
        IPyroGeomNode.UV,
        d_dispGeom.props.iterator()
        );
        
    int[][] polyIndices = new int[texCoords.length][];
    // LinkedHashMap keeps insertion order, so the keySet order later turned into an array matches
    // the indices handed out below.
    Map<PyroPoint2d, Integer> texMap = new LinkedHashMap<>();
    
    for(int i = 0; i < texCoords.length; i++)
      {
      PyroPoint2d[] uvs = texCoords[i];
      
      // A primitive without UVs leaves its polyIndices entry null.
      if(uvs == null)
        continue;
      
      int[] indices = polyIndices[i] = new int[uvs.length];
      
      for(int j = 0; j < uvs.length; j++)
        {
        // Each new UV gets the map size before insertion as its index, so distinct UVs are
        // numbered 0, 1, 2 in order of first use. For example, [(0,0),(1,0)] then [(1,0),(1,1)]
        // gives the table [(0,0),(1,0),(1,1)] and the indices [0,1] and [1,2]. Merging follows
        // PyroPoint2d equality.
        indices[j] = texMap.computeIfAbsent(uvs[j], t -> texMap.size());
        }
      }
    
    return new TexCoords(
        theUtil.toArray(texMap.keySet(), PyroPoint2d.class),
        polyIndices
        );
    }

  @Override
  public IPyroGeom getGeom()
    {
    return d_store.getNodeAsGeom(d_dispGeom.node);
    }
  }
