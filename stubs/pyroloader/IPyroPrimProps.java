/* Stand-in for the outside geometry loaders' API (pyroloader): display properties of a primitive. */
package pyroloader;

import java.awt.Color;

/**
 * The display properties of one primitive (vertex, edge or face).
 */
public interface IPyroPrimProps
  {
  /** The kind of primitive the properties are for. */
  enum Type { VERTEX, EDGE, FACE, GENERIC }

  Type getType();

  Color getColor();

  double getPointSize();

  double getEdgeWidth();

  int getEdgeStipple();

  IPyroSurface getMaterial();
  }
