/*
 * Adapts a geometry node to IPyroGeom and gives it a numeric type code, limited to the types the
 * load options support. The constructor keeps exploding an unsupported node into parts until the
 * result has a supported type or cannot be split further. The getters then expose only the data
 * for the node's local geometry kind and return null for anything else. Children are wrapped
 * through the DataStore. The untransformed base of a transformed node is built lazily as another
 * GeomWrapper, so it goes through the same explode-and-classify step.
 */
package eltabex.io.extloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import pyroloader.IPyroGeom;
import pyroloader.PyroPoint3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/**
 * Geometry nodes are wrapped by simplifying the geometry graph.
 */
public class GeomWrapper implements IPyroGeom
  {
  /* ******************************************************** Class ****/

  private final DataStore d_store;
  private final IGeomNode d_geom;
  /**
   * Lazily created by getBaseGeom and reused afterwards.
   */
  private IPyroGeom d_baseGeom = null;

  /* ***************************************************** Lifecycle ****/

  public GeomWrapper(DataStore store, IGeomNode geom)
    {
    d_store = store;

    // explode the geometry until its type is one of the supported types
    int[] types = store.getLoadOptions().getSupportedGeomTypes();

    // Each pass replaces geom with its exploded parts: one part is used directly, and several are
    // grouped under a new node. The loop ends when the type becomes supported, when the node
    // cannot be split, or when explode produces nothing.
    while(getType(geom, types) == 0 && canExplode(geom))
      {
      List<IGeomNode> parts = new ArrayList<>();
      explode(geom, parts);

      if(parts.isEmpty())
        break;

      if(parts.size() == 1)
        geom = parts.iterator().next();
      else
        geom = GeomNodeUtil.newNode(parts);
      }

    // May still have type 0 if exploding stopped before reaching a supported type.
    d_geom = geom;
    }

  private static boolean canExplode(IGeomNode geom)
    {
    // A node can be split if its local geometry can explode or if it has child nodes.
    return geom.getLocalGeom().canExplode() || !geom.getChildren().isEmpty();
    }

  private static boolean isGroup(IGeomNode geom)
    {
    // A node counts as a group if its local geometry is a GeomGroup or it has children, even when
    // that local geometry is something else.
    return geom.getLocalGeom() instanceof GeomGroup || !geom.getChildren().isEmpty();
    }

  private static boolean isTransformed(IGeomNode geom)
    {
    return !geom.getLocalTransform().isIdentity();
    }

  private static void explode(IGeomNode geom, List<IGeomNode> parts)
    {
    if(geom.getLocalGeom().canExplode())
      {
      // The local elements are split into consecutive slices, one per exploded piece, sized by
      // that piece's primitive count. For example, pieces of 4 and 2 primitives take the elements
      // from index 0 (4 of them) and from index 4 (2 of them).
      int startIdx = 0;

      List<IGeom> localGeoms = new ArrayList<>();
      geom.getLocalGeom().explode(localGeoms);

      for(IGeom local : localGeoms)
        {
        int count = local.getNumPrims(7);

        IPropertySet props = Elements.subset(geom.getLocalElements(), startIdx, count);

        parts.add(GeomNodeUtil.newNode(geom.getLocalTransform(), local, props));

        startIdx += count;
        }
      }

    // Children receive the parent's local transform, so they keep their placement once the parent
    // node is replaced by its parts.
    TransformInfo ti = geom.getLocalTransform().getInfo();

    for(IGeomNode child : geom.getChildren())
      parts.add(child.transform(ti));
    }

  /* ********************************************************* Impl ****/

  @Override
  public int getType()
    {
    return getType(d_geom, d_store.getLoadOptions().getSupportedGeomTypes());
    }

  public static int getType(IGeomNode geom, int[] allow)
    {
    int type = 0;

    // Transform is tested before grouping, and grouping before the primitive kind, so a
    // transformed mesh reports 2 and a mesh with child nodes reports 1.
    if(isTransformed(geom))
      type = 2;
    else if(isGroup(geom))
      type = 1;
    else
      {
      IGeom local = geom.getLocalGeom();

      if(local instanceof Mesh)
        type = 3;
      else if(local instanceof AABoxGeom)
        type = 4;
      else if(local instanceof IPolygon)
        type = 5;
      else if(local instanceof PolyLine)
        type = 6;
      else if(local instanceof Point)
        type = 7;
      }

    // A code missing from allow becomes 0. The constructor treats 0 as a signal to explode
    // further.
    if(type != 0 && !contains(allow, type))
      type = 0;

    return type;
    }

  private static boolean contains(int[] ar, int v)
    {
    for(int a : ar)
      if(a == v)
        return true;

    return false;
    }

  @Override
  public PyroPoint3d[] getBoundingBox()
    {
    // Returns two points, min then max, of the node's bounds.
    AABox bounds = d_geom.getBoundingBox(new AABox());
    return d_store.getPoints(bounds.getMin(), bounds.getMax());
    }

  @Override
  public int getNumPrims()
    {
    return d_geom.getNumPrims(7);
    }

  @Override
  public Collection<? extends IPyroGeom> getChildren()
    {
    // Children are collected in a fixed order: GeomGroup members, or the single non-empty local
    // geometry, then the child nodes. Non-group nodes return null.
    if(isGroup(d_geom))
      {
      List<IPyroGeom> subs = new ArrayList<>();

      if(d_geom.getLocalGeom() instanceof GeomGroup)
        {
        for(IGeom item : ((GeomGroup)d_geom.getLocalGeom()).children)
          {
          IPyroGeom child = d_store.getGeom(item);
          subs.add(child);
          }
        }
      else if(d_geom.getLocalGeom() != EmptyGeom.INSTANCE)
        {
        IPyroGeom geom = d_store.getGeom(d_geom.getLocalGeom());
        subs.add(geom);
        }

      for(IGeomNode node : d_geom.getChildren())
        subs.add(d_store.getNodeAsGeom(node));

      return subs;
      }

    return null;
    }

  @Override
  public IPyroGeom getBaseGeom()
    {
    if(isTransformed(d_geom))
      {
      // Built on first call and cached, so repeated calls return the same wrapper. Non-transformed
      // nodes return null.
      if(d_baseGeom == null)
        d_baseGeom = new GeomWrapper(d_store, d_geom.applyLocalTransform(TransformUtil.IDENTITY));

      return d_baseGeom;
      }

    return null;
    }

  @Override
  public double[] getTransform()
    {
    if(isTransformed(d_geom))
      {
      // The 16 values are laid out row by row, m00 to m03 first and m30 to m33 last.
      Matrix4d xform = d_geom.getLocalTransform().toMatrix(false);

      return new double[] {
          xform.m00, xform.m01, xform.m02, xform.m03,
          xform.m10, xform.m11, xform.m12, xform.m13,
          xform.m20, xform.m21, xform.m22, xform.m23,
          xform.m30, xform.m31, xform.m32, xform.m33,
          };
      }

    return null;
    }

  @Override
  public int getSubType()
    {
    if(d_geom.getLocalGeom() instanceof Mesh)
      {
      // Mesh primtype 0 to 3 maps to sub-type 1 to 4, so primtype 2 gives 3. Any other primtype,
      // or a non-mesh, gives 0.
      switch(((Mesh)d_geom.getLocalGeom()).primtype)
        {
        case 0:
          return 1;

        case 1:
          return 2;

        case 2:
          return 3;

        case 3:
          return 4;
        }
      }

    return 0;
    }

  @Override
  public PyroPoint3d[] getVerts()
    {
    if(d_geom.getLocalGeom() instanceof Mesh)
      {
      Mesh mesh = (Mesh)d_geom.getLocalGeom();
      return d_store.getPoints(mesh.vertices);
      }

    return null;
    }

  @Override
  public int[] getIndices()
    {
    if(d_geom.getLocalGeom() instanceof Mesh)
      return ((Mesh)d_geom.getLocalGeom()).indices;

    return null;
    }

  @Override
  public PyroPoint3d[] getCorners()
    {
    if(d_geom.getLocalGeom() instanceof AABoxGeom)
      {
      AABoxGeom box = (AABoxGeom)d_geom.getLocalGeom();
      return d_store.getPoints(box.min, box.max);
      }

    return null;
    }

  @Override
  public short getFaceSwizzle()
    {
    // The swizzle is returned only for boxes; every other geometry gives 0.
    return d_geom.getLocalGeom() instanceof AABoxGeom
        ? ((AABoxGeom)d_geom.getLocalGeom()).swizzle
        : 0
            ;
    }

  @Override
  public PyroPoint3d[][] getLoops()
    {
    if(d_geom.getLocalGeom() instanceof IPolygon)
      {
      IPolygon poly = (IPolygon)d_geom.getLocalGeom();
      List<PyroPoint3d[]> loops = new ArrayList<>(poly.getNumLoops());

      for(int i = 0; i < poly.getNumLoops(); i++)
        {
        int count = poly.getNumPoints(i);
        // Loops with no points are skipped, so the result can have fewer entries than getNumLoops.
        if(count == 0)
          continue;

        PyroPoint3d[] loop = new PyroPoint3d[count];

        for(int j = 0; j < count; j++)
          loop[j] = d_store.getPoint(poly.getPoint(i, j));

        loops.add(loop);
        }

      return loops.toArray(new PyroPoint3d[loops.size()][]);
      }
    return null;
    }

  @Override
  public PyroPoint3d[] getPoints()
    {
    if(d_geom.getLocalGeom() instanceof PolyLine)
      {
      PolyLine poly = (PolyLine)d_geom.getLocalGeom();
      return d_store.getPoints(poly.verts);
      }

    return null;
    }

  @Override
  public PyroPoint3d getLocation()
    {
    if(d_geom.getLocalGeom() instanceof Point)
      return d_store.getPoint(((Point)d_geom.getLocalGeom()).loc);

    return null;
    }
  }
