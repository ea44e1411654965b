package eltabex.util;

import javax.vecmath.Point3d;

/** Orders the corners of a box so that min holds the smaller value on every axis. */
public class Rectifier
  {
  /**
   * After the call, min is at most max on every axis. For example, min (2,0,5) and max (1,3,4)
   * become (1,0,4) and (2,3,5). Both points are changed in place.
   */
  public static void rectify(Point3d min, Point3d max)
    {
    if (min.x > max.x)
      { double t = min.x; min.x = max.x; max.x = t; }
    if (min.y > max.y)
      { double t = min.y; min.y = max.y; max.y = t; }
    if (min.z > max.z)
      { double t = min.z; min.z = max.z; max.z = t; }
    }
  }
