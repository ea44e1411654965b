/*
 * Combines the geometry of a collection of geometry sources into a single IDOF value, an
 * axis-aligned bounding box (plain, or tagged with Geometry.LU), and the box's center point. The
 * box-based methods all build on getBounds, and isAligned searches an IDOF value, including
 * composite ones, for IDOF.ALIGNED.
 */
package eltabex.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitPoint3D;

public class GeomUtil
  {
  public static IDOF getDOF(Collection<? extends IPyroGeomSrc> geomSources)
    {
    // An insertion-ordered set drops repeated IDOF values but keeps the sources' order before they
    // are grouped.
    Set<IDOF> dofs = new LinkedHashSet<>();
    for (IPyroGeomSrc geomSource : geomSources)
      dofs.add(geomSource.getGeom().getDOF());
    return IDOF.group(dofs);
    }

  public static AABox getBounds(Collection<? extends IPyroGeomSrc> geomSources)
    {
    AABox result = new AABox();
    for (IPyroGeomSrc geomSource : geomSources)
      geomSource.getGeom().getBoundingBox(result);
    return result;
    }

  public static UnitAABox getUnitBounds(Collection<? extends IPyroGeomSrc> geomSources)
    {
    AABox result = getBounds(geomSources);
    return new UnitAABox(result, Geometry.LU);
    }

  public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> geomSources)
    {
    Unit unit = Geometry.LU;
    AABox box = getBounds(geomSources);
    // The center is the midpoint of min and max: for example, min (0,0,0) and max (4,2,6) give
    // (2,1,3).
    Point3d d = box.getMin();
    d.add(box.getMax());
    d.scale(0.5);
    return new UnitPoint3D(d, unit);
    }

  public static boolean isAligned(IDOF dof)
    {
    if (dof == IDOF.ALIGNED)
      return true;

    // Composite members are searched recursively, so one aligned member anywhere in the nesting
    // makes the whole value aligned.
    if (dof instanceof IDOF.CompositeDOF)
      for (IDOF dof2 : ((IDOF.CompositeDOF) dof).dofs)
        if (isAligned(dof2))
          return true;

    return false;
    }
  }
