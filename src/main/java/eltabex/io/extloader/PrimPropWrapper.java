/*
 * Exposes a scene primitive-props object through IPyroPrimProps. Colour, point size, edge width
 * and stipple pass straight through. The type comes from the first matching props subinterface,
 * and a material is returned only when it is a Surface, converted through the shared DataStore.
 */
package eltabex.io.extloader;

import java.awt.Color;

import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

public class PrimPropWrapper implements IPyroPrimProps
  {
  /* ******************************************************** Class ****/

  public final DataStore store;

  public final IPrimProps props;

  /* ***************************************************** Lifecycle ****/

  public PrimPropWrapper(DataStore store, IPrimProps props)
    {
    this.store = store;
    this.props = props;
    }

  /* ********************************************* IPyroPrimProps ****/

  @Override
  public Type getType()
    {
    // Checked in the order vertex, edge, face. Props matching none of these report GENERIC.
    if(props instanceof IPrimProps.Vertex)
      return Type.VERTEX;

    if(props instanceof IPrimProps.Edge)
      return Type.EDGE;

    if(props instanceof IPrimProps.Face)
      return Type.FACE;

    return Type.GENERIC;
    }

  @Override
  public Color getColor()
    {
    return props.getColor();
    }

  @Override
  public double getPointSize()
    {
    return props.getPointSize();
    }

  @Override
  public double getEdgeWidth()
    {
    return props.getEdgeWidth();
    }

  @Override
  public int getEdgeStipple()
    {
    return props.getEdgeStipple();
    }

  @Override
  public IPyroSurface getMaterial()
    {
    IMaterial mat = props.getMaterial();
    // Materials that are not Surface instances yield null instead of being wrapped.
    return mat instanceof Surface ? store.getSurface((Surface)mat) : null;
    }
  }
