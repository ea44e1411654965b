/*
 * Base for surface descriptions that carry an optional particle injection and a geometry. The
 * three shorter constructors all delegate to the two-argument one, using null for a missing
 * injection and IGeometry.DEFAULT for a missing geometry.
 */
package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * Abstract superclass for any OutFlowSurfaceDescs
 */
public abstract class AOutFlowSurfDesc implements ISurfDesc {
   static final long serialVersionUID = 1L;

   public final ParticleInjection d_partInj;
   public final IGeometry d_geometry;

   public AOutFlowSurfDesc() {
      this(null, IGeometry.DEFAULT);
   }

   public AOutFlowSurfDesc(ParticleInjection partInj) {
      this(partInj, IGeometry.DEFAULT);
   }

   public AOutFlowSurfDesc(IGeometry geometry) {
      this(null, geometry);
   }

   public AOutFlowSurfDesc(ParticleInjection partInj, IGeometry geometry) {
      d_partInj = partInj;
      d_geometry = geometry;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+theUtil.hashCode(d_partInj);
      hash = hash*31+theUtil.hashCode(d_geometry);
      return hash;
   }

   /**
    * Subclasses call this after their own type check, so only the two shared fields are compared
    * here; both go through theUtil.equal, since the injection is null by default.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof AOutFlowSurfDesc)) return false;
      AOutFlowSurfDesc oth = (AOutFlowSurfDesc) obj;
      return theUtil.equal(d_partInj, oth.d_partInj)
          && theUtil.equal(d_geometry, oth.d_geometry);
   }
}
