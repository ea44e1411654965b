package eltabex.io.fds.v6.common;

import javax.vecmath.Vector3d;

/**
 * Converts between direction vectors and FDS orientation indices (IOR: ±1 = x, ±2 = y, ±3 = z).
 */
public class GeomUtil
{
   /** The unit vector of an IOR value; zero for an invalid index. */
   public static Vector3d toWorldVec(int ior) {
      Vector3d v = new Vector3d();
      // A zero IOR has signum 0 and falls to the default case, so the vector stays zero. Example:
      // -2 gives (0, -1, 0).
      double sign = Math.signum(ior);
      switch (Math.abs(ior)) {
         case 1: v.x = sign; break;
         case 2: v.y = sign; break;
         case 3: v.z = sign; break;
         default: break;
      }
      return v;
   }

   /** The IOR of an axis-aligned vector, or 0 when the vector is null, zero or not along an axis. */
   public static int toFDSVec(Vector3d v) {
      if (v == null) {
         return 0;
      }
      double[] c = { v.x, v.y, v.z };
      int axis = -1;
      for (int k = 0; k < 3; k++) {
         if (c[k] != 0) {
            // A second non-zero component means the vector is not along one axis.
            if (axis >= 0) {
               return 0;
            }
            axis = k;
         }
      }
      // The axis index k becomes IOR k + 1, signed like the component. The length is ignored, so
      // (0, 0, -5) gives -3.
      return (axis < 0) ? 0 : (int) Math.signum(c[axis]) * (axis + 1);
   }
}
