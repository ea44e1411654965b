/*
 * Wraps a child geometry in a 4x4 matrix so that bounds, picking, searching, exploding and
 * manipulation all work on the untransformed child in its local space. Inputs arriving in this
 * object's space, such as rays, query hulls and handle points, are moved into local space through
 * the inverse matrix. Outputs from the child, such as hit points, primitives, boxes and
 * constraints, are moved back through the forward matrix. collapse flattens directly nested
 * wrappers into one combined matrix around one non-wrapper child, and several queries run on that
 * flattened form.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.ISearchVol;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.TaskProgress;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;

public class TransformedGeom
    implements IProxyGeom, IManipulatable
{
    private static final long serialVersionUID = 1L;
    /**
     * Maps the child's local coordinates into this object's space; the reference is final but the
     * matrix is mutable, and collapse copies it before multiplying so it is left unchanged.
     */
    public final Matrix4d xform;
    public final IGeom geom;

    public TransformedGeom(Matrix4d xform, IGeom geom) {
        this.xform = xform;
        this.geom = geom;
    }

    /**
     * Looks up the converted child in the dictionary. A new-style geometry becomes a fresh node
     * under the matrix transform, and an existing node is transformed by that transform's info.
     * Any other value, including a missing entry, yields null.
     */
    public Object fromLegacy(LegacyDictionary_2012_1 dictionary)
    {
        Object g = dictionary.get(this.geom);
        ITransform xf = new MatrixXform(this.xform);

        if (g instanceof thunderheadeng.geometry.objs.IGeom)
            return GeomNodeUtil.newNode(xf, (thunderheadeng.geometry.objs.IGeom) g);

        if (g instanceof IGeomNode)
            return ((IGeomNode) g).transform(xf.getInfo());

        return null;
    }

    public IGeom getBase() {
        return geom;
    }

    /**
     * Post-multiplies each nested matrix, so A wrapping B wrapping G yields A*B around G, and a
     * local point p maps to A(B p). The reference check against this.xform makes the copy happen
     * once, on the first multiplication. With no nesting, this itself is returned.
     */
    public TransformedGeom collapse() {
        IGeom g = this.geom;
        Matrix4d xf = this.xform;
        for (;;) {
            if (g instanceof TransformedGeom) {
                TransformedGeom x = (TransformedGeom) g;
                g = x.geom;
                if (xf == this.xform)
                    xf = new Matrix4d(this.xform);
                xf.mul(x.xform);
            } else {
                break;
            }
        }
        if (g != this.geom)
            return new TransformedGeom(xf, g);
        else
            return this;
    }

    public IGeom optimize(IPointOptimizer optimizer) {
        // Try to optimize the underlying geom.
        IGeom g = this.geom.optimize(optimizer);

        // An identity matrix makes the wrapper a no-op, so the possibly optimized child is
        // returned without wrapping.
        if (GeomConstants.IDENTITY4d.equals(this.xform)) {
            // Eliminate no-op geom.
            return g;

        } else if (g != this.geom) {
            // If geom was optimized, then add our xform.
            return new TransformedGeom(this.xform, g);

        } else {
            return this;
        }
    }

    /**
     * Uses a throwaway AABox subclass as a sink: every box or point the collapsed child reports in
     * local space is transformed by the combined matrix and merged into the caller's aabb, which
     * is then returned.
     */
    public AABox getBoundingBox(final AABox aabb) {
        final TransformedGeom t = this.collapse();

        // Compute local box, using collector that transforms our box coords
        // to global coords.
        AABox collector = new AABox()
        {
            public void add(AABox box) {
                aabb.add(box.transform(t.xform));
            }

            // The child is not expected to report a search volume here; with assertions disabled,
            // the volume is merged without being transformed.
            public void add(ISearchVol vol) {
                assert false;
                aabb.add(vol);
            }

            public void addPoint(double x, double y, double z) {
                Point3d p = new Point3d(x, y, z);
                t.xform.transform(p);
                aabb.addPoint(p.x, p.y, p.z);
            }
        };
        t.geom.getBoundingBox(collector);

        return aabb;
    }
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    /**
     * The caller's matrix is applied after ours (xf * xform) and handed straight to the child, so
     * this wrapper drops out of the returned geometry. xf is copied, not modified.
     */
    public IGeom transform(Matrix4d xf, IGeom.XformOp op) {
        // Add our xform to the new xform.
        Matrix4d x = new Matrix4d(xf);
        x.mul(this.xform);
        return this.geom.transform(x, op);
    }

    /**
     * Through the static helper, a null g counts as identity and yields our own matrix object
     * unchanged.
     */
    public boolean isAxisAlignedBlock(Matrix4d g) {
        // Add our xform to the new xform, then relay request to our geom.
        Matrix4d x = transform(g, this.xform);
        return this.geom.isAxisAlignedBlock(x);
    }

    public boolean isShell() {
        return geom.isShell();
    }

    public boolean canExplode() {
        return true;
    }

    public int getNumPrims(int recursionsLeft) {
        return this.geom.getNumPrims(recursionsLeft);
    }

    /**
     * Applies the combined matrix to the collapsed child with the EXPLODED operation and adds that
     * single result to the given set, which is also returned.
     */
    public Collection<IGeom> explode(Collection<IGeom> set) {
        // Explode transformed geom, then push our xform down to the
        // children.
        TransformedGeom t = this.collapse();
        IGeom expl = t.geom.transform(t.xform, IGeom.XformOp.EXPLODED);
        set.add(expl);
        return set;
    }

    /**
     * Returns f*g in a new matrix. A null f returns g itself without copying it.
     */
    private static Matrix4d transform(Matrix4d f, Matrix4d g) {
        if (f == null) {
            return g;
        } else {
            Matrix4d fg = new Matrix4d(f);
            fg.mul(g);
            return fg;
        }
    }

    public static TransformedGeom collapse(TransformedGeom t) {
        return t.collapse();
    }

    public boolean intersectsBox(
        Object appearBehind, IIsectFilter filter, ConvexHull box)
    {
        // The query hull is moved into local space with the inverse matrix, so the child never has
        // to be transformed.
        ConvexHull xformedBox = box.transform(this.getInverseXform());
        return this.geom.intersectsBox(appearBehind, filter, xformedBox);
    }

    public void pickPoints(
        final IIsectCollector isects, IIsectFilter filter,
        Object appearBehind, Point3d p1, Point3d p2, Vector3d dir,
        final ITest<AABox> test)
    {
        // Ray endpoints and direction move into local space. The direction is renormalized because
        // a scaling matrix changes its length.
        Matrix4d inv = this.getInverseXform();

        p1 = Util3D.xform(inv, p1);
        p2 = Util3D.xform(inv, p2);
        dir = Util3D.xform(inv, dir);
        dir.normalize();

        IIsectCollector collector = new IIsectCollector() {
            public void add(
                Object appearBehind, Point3d hitPt, GeomType hitType, IPrimitive hitPrim)
            {
                // Hits reported in local space are mapped back with the forward matrix before they
                // reach the caller's collector.
                hitPt = Util3D.xform(xform, hitPt);
                hitPrim = hitPrim.transform(xform);
                isects.add(appearBehind, hitPt, hitType, hitPrim);
            }

            public void addInfinite(
                Object appearBehind, Point3d hitPt, GeomType hitType, IPrimitive hitPrim)
            {
                hitPt = Util3D.xform(xform, hitPt);
                hitPrim = hitPrim.transform(xform);
                isects.addInfinite(appearBehind, hitPt, hitType, hitPrim);
            }

            public TaskProgress getProgress() {
                return isects.getProgress();
            }
        };

        // The child hands local-space boxes to the test, and XformTester carries each one into
        // this object's space before the caller's test sees it.
        ITest<AABox> xformedTest = new XformTester(test, this.xform);

        this.geom.pickPoints(collector, filter, appearBehind, p1, p2, dir, xformedTest);
    }

    /**
     * Returns a new inverted copy on every call. vecmath's invert throws SingularMatrixException
     * when the matrix is singular, for example a zero scale.
     */
    public Matrix4d getInverseXform() {
        Matrix4d inv = new Matrix4d(this.xform);
        inv.invert();
        return inv;
    }

    private static class XformTester
        implements ITest<AABox>
    {
        private final ITest<AABox> base;
        private final Matrix4d xform;

        public XformTester(ITest<AABox> base, Matrix4d xform) {
            this.base = base;
            this.xform = xform;
        }

        public Containment test(AABox aabb) {
            // The box is copied first so that transformEq does not alter the child's own box.
            aabb = new AABox(aabb);
            aabb.transformEq(this.xform);
            return this.base.test(aabb);
        }
    }

    private static class XformResult
        implements IResult<IPrimitive>
    {
        private final Matrix4d d_xform;
        private final IResult<? super IPrimitive> d_base;

        public XformResult(IResult<? super IPrimitive> base, Matrix4d xform) {
            this.d_xform = xform;
            this.d_base = base;
        }

        public void mark(IPrimitive prim, Containment containment) {
            // Each primitive the child finds is moved into this object's space before it is marked
            // in the wrapped result.
            prim = prim.transform(this.d_xform);
            d_base.mark(prim, containment);
        }
    }

    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        // Collapsing first means one tester and one result wrapper, both using the combined
        // matrix, cover a whole nested chain.
        TransformedGeom t = this.collapse();

        test = new XformTester(test, t.xform);
        result = new XformResult(result, t.xform);

        t.geom.find(test, result);
    }

    public void getAll(IResult<? super IPrimitive> result) {
        // Explodes first, so primitives come from geometry that already carries the matrix and
        // need no further transforming.
        ArrayList<IGeom> gs = new ArrayList<IGeom>();
        for (IGeom g : explode(gs))
            g.getAll(result);
    }

    /**
     * Each child handle is wrapped so it only ever sees local-space input. A child that is not
     * manipulatable gives an empty list.
     */
    public Collection<? extends IHandle> generateManipHandles() {
        if (geom instanceof IManipulatable) {
            Collection<? extends IHandle> handles =
                ((IManipulatable) geom).generateManipHandles();
            Collection<IHandle> xhandles =
                new ArrayList<IHandle>(handles.size());

            for (IHandle h : handles)
                xhandles.add(new Handle(this, h));

            return xhandles;
        }

        return Collections.emptyList();
    }

    /**
     * Wraps a child handle for one drag sequence. getConstraint must run before begin and modify
     * because it caches the matrices they use, and end clears them. d_geom is replaced after each
     * modify and end with a new wrapper around the edited child, under the same matrix.
     */
    private static class Handle
        implements IHandle
    {
        private       TransformedGeom d_geom;
        private final IHandle         d_handle;

        private Matrix4d t_xform;
        private Matrix4d t_invXform;

        public Handle(TransformedGeom geom, IHandle handle) {
            d_geom   = geom;
            d_handle = handle;
        }

        /**
         * Equality depends only on the wrapped handle, so wrappers around equal child handles are
         * equal even when they belong to different geometry.
         */
        public boolean equals(Object other) {
            return (
                (other == this) ||
                ((other instanceof Handle) &&
                 (((Handle) other).d_handle.equals(d_handle))));
        }

        public IGeom getGeom() {
            return new TransformedGeom(d_geom.xform, d_handle.getGeom());
        }

        public IIsectFilter getPickFilter() {
            return d_handle.getPickFilter();
        }

        public ISnapConstraint getConstraint(Point3d pt) {
            // Get handle's constraint.
            t_invXform = d_geom.getInverseXform();
            t_xform    = d_geom.xform;
            pt = Util3D.xform(t_invXform, pt);

            ISnapConstraint constraint = d_handle.getConstraint(pt);

            if (constraint != null)
                constraint = constraint.transform(t_xform);

            return constraint;
        }

        public void begin(Point3d translation, ISnapConstraint constraint) {
            assert (t_invXform != null) &&
                   (t_xform    != null);

            // The translation and constraint arrive in this object's space and are carried into
            // local space with the inverse cached by getConstraint.
            translation = Util3D.xform(t_invXform, translation);

            if (constraint != null)
                constraint = constraint.transform(t_invXform);

            d_handle.begin(translation, constraint);
        }

        public Object modify(Point3d pt)
            throws Exception
        {
            pt = Util3D.xform(t_invXform, pt);
            // The child's result is rewrapped under the same matrix, and that new wrapper becomes
            // the handle's current geometry.
            d_geom = this.modify(d_handle.modify(pt));
            return d_geom;
        }

        public Object end() {
            d_geom = this.modify(d_handle.end());
            t_invXform = null;
            t_xform    = null;
            return d_geom;
        }

        /**
         * A result that is not a geometry, including null, leaves the current wrapper in place.
         */
        private TransformedGeom modify(Object g) {
            if (g instanceof IGeom) {
                return new TransformedGeom(d_geom.xform, (IGeom) g);
            } else {
                return d_geom;
            }
        }
    }
}
