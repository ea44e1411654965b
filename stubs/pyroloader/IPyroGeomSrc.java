/* Stand-in for the outside geometry loaders' API (pyroloader): one model object with geometry. */
package pyroloader;

import java.awt.Color;
import java.util.Collection;

/**
 * A model object (obstruction, vent, hole, mesh, group) as a geometry loader sees it.
 */
public interface IPyroGeomSrc
  {
  /** Texture coordinates shared by index: one index array per polygon, null where it has none. */
  final class TexCoords
    {
    public final PyroPoint2d[] coords;
    public final int[][] polyIndices;

    public TexCoords(PyroPoint2d[] coords, int[][] polyIndices)
      {
      this.coords = coords;
      this.polyIndices = polyIndices;
      }
    }

  /** 0 other, 1 group, 2 vent, 3 obstruction, 4 hole, 5 mesh. */
  int getType();

  String getName();

  Collection<IPyroGeomSrc> getChildren();

  Color[] getColors();

  IPyroSurface[] getSurfaces();

  IPyroPrimProps[] getPrimProps();

  IPyroGeomNode getGeomRoot();

  TexCoords getTexCoords();

  IPyroGeom getGeom();
  }
