package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.Vent;
import eltabex.domain.ramp.Ramp;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

/**
 * Renders vents. Names for vents are generated while marking dependencies, and each vent
 * is snapped onto the plane of the grid it overlaps most before its XB is written.
 */
public class VentRenderer extends AFDS6Renderer
{
    private final ExSpecRenderer d_specRend;
    private final FDSNameMap d_nameMap;
    private final PinConnectionRenderer d_pinConns;
    private final Map<Vent,String> d_ventNames;
    private final NameGenerator d_nameGen;
    private RTree<Grid> d_grids;

    /**
     * Creates this vent renderer.
     *
     */
    public VentRenderer(PinConnectionRenderer conns, FDSNameMap nameMap, ExSpecRenderer specRend,
                        Map<Vent,String> ventNames)
    {
        d_pinConns = conns;
        d_nameMap = nameMap;
        d_specRend = specRend;
        d_ventNames = ventNames;
        d_nameGen = new NameGenerator(Intl.intl("Vent"),2,false);
        d_grids = new RTree<>();
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        // See raster grids
        types.add(Grid.class);
        types.add(Vent.class);
    }

    @Override
    public boolean render(IFDSRecordRenderer r, Collection<? extends IPyroObject> fdsProxies)
    {
        // The grid index is rebuilt on each render so that snapping uses only the grids in this
        // proxy set.
        d_grids.clear();
        for(Grid grid : r.props().getRasterGridSupplier().apply(fdsProxies))
            d_grids.insert(grid.getBounds(),grid);
        // Grids are put in the index only for snapping; only vents are rendered as records.
        return super.render(r, theUtil.filter(fdsProxies, Vent.class));
    }

    @Override
    public boolean markDependency(DepSnapshot dep, IPyroObject pyro, boolean areParents)
    {
        if(!(pyro instanceof Vent)) return false;
        Vent vent = (Vent) pyro;
        // The generator returns a name not yet registered; registering it makes later vents with
        // the same name get distinct names.
        String name = d_nameGen.generateValidName(vent.getName());
        d_nameGen.registerName(name);
        d_ventNames.put(vent, name);
        return true;
    }

    /**
     * Composes the vent geometry with any nearby grid. The grid must exist at the plane. We
     * use the grid with the largest overlapping area.
     *
     */
    private Vent.VentGeom snapGeom(Vent.VentGeom v)
    {
        // Single-element arrays let the search lambda below update the best match, since captured
        // locals must be effectively final. The starting area of 0 means a grid only wins with a
        // positive overlap.
        Grid[] bestGrid = {null};
        IsectArea[] bestArea = {new IsectArea(0,0)};

        // Grids are found by bounding box with a 1e-6 tolerance, so a grid whose face only touches
        // the vent plane is still a candidate. Each candidate is then checked against the exact
        // plane and its 2D overlap.
        d_grids.find(new AABoxTest(v.getBoundingBox(new AABox()), 1e-6),
                (g, c) -> {
                    IsectArea area = getIsectArea(g, v);
                    if(area == null) return;
                    // Only a strictly larger area replaces the current best, so on a tie the first
                    // grid visited wins.
                    if(area.area <= bestArea[0].area) return;
                    bestArea[0] = area;
                    bestGrid[0] = g;
                });

        // Replace with an updated geom
        if(bestGrid[0] == null) return v;
        // Only the plane position is replaced with the grid face value; the in-plane extent, the
        // flip, the normal, the center point, the louver and the radius are carried over.
        return new Vent.VentGeom(
                new AARectangle(
                        v.d_plane,
                        bestArea[0].snapLoc,
                        v.d_minx, v.d_miny, v.d_maxx, v.d_maxy,
                        v.flipped),
                v.normal, v.centerPoint, v.louver, v.radius);
    }

    /**
     * Returns the intersection 2D area between the grid and the vent.
     *
     */
    private static IsectArea getIsectArea(Grid g, Vent.VentGeom v)
    {
        AABox bounds = g.getBounds();

        // Find the plane being worked on, its vals, and the geom
        double gridDep; // The depth of the grid
        double gridDepMax; // Max depth
        double [] gridGeom; // Planar matching dimensions
        // Any plane value other than 0 or 1 is treated as 2, the Z plane. For each plane, the grid
        // depth runs along that axis and the remaining two axes form the 2D rectangle.
        switch(v.d_plane)
        {
            default:
            case 2:
                gridDep = bounds.getMinZ();
                gridDepMax = bounds.getMaxZ();
                gridGeom = new double[] {bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY()};
                break;
            case 1:
                gridDep = bounds.getMinY();
                gridDepMax = bounds.getMaxY();
                gridGeom = new double[] {bounds.getMinX(), bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxZ()};
                break;
            case 0:
                gridDep = bounds.getMinX();
                gridDepMax = bounds.getMaxX();
                gridGeom = new double[] {bounds.getMinY(), bounds.getMinZ(), bounds.getMaxY(), bounds.getMaxZ()};
                break;
        }

        // Find depth intersect
        boolean hasFlat = theUtil.eq(v.d_planeVal, gridDep, 1e-6),
                hasFlatMax = theUtil.eq(v.d_planeVal, gridDepMax, 1e-6);
        // The vent must lie on the grid's min or max face within 1e-6. A vent cutting through the
        // inside of the grid is not snapped to it.
        if(!hasFlat && !hasFlatMax) return null;

        // Find intersect 2D area
        double maxX = Double.min(v.d_maxx, gridGeom[2]);
        double minX = Double.max(v.d_minx, gridGeom[0]);
        double maxY = Double.min(v.d_maxy, gridGeom[3]);
        double minY = Double.max(v.d_miny, gridGeom[1]);
        // Grids that only share an edge or a corner with the vent, or are disjoint from it, give
        // no intersection.
        if(minX >= maxX || minY >= maxY) return null;
        double area = (maxX-minX)*(maxY-minY);
        // Overlaps of 1e-6 or less are discarded. For example, a 0.001 by 0.001 overlap has area
        // 1e-6 and is rejected.
        if(area<=1e-6) return null;

        // When the vent matches both faces within tolerance, the min face is used.
        return new IsectArea(area, hasFlat ? gridDep : gridDepMax);
    }

    private static class IsectArea
    {
        public final double area;
        public final double snapLoc;

        public IsectArea(double area, double snapLoc)
        {
            this.area = area;
            this.snapLoc = snapLoc;
        }
    }

    @Override
    public boolean render(IFDSRecordRenderer r, IPyroObject obj)
    {
        Vent vent = (Vent) obj;
        FDSRenderRecord record = FDS6Const.newRenderRecord("VENT");
        // Vents that went through dependency marking use their generated unique name. Otherwise
        // the raw vent name is written.
        if(d_ventNames.containsKey(vent)) record.setValue("ID", d_ventNames.get(vent));
        else record.setValue("ID",vent.getName());
        record.setComment(vent.getDesc());

        Surface surface = vent.getSurface();
        record.setValue("SURF_ID", vent.getSurface().getName());

        // Get AABOX equivalent of the vent geometry. Snap geom to any grid first to
        // keep the vent aligned with a grid plane.
        Vent.VentGeom vg = vent.getVentGeom();
        vg = snapGeom(vg);
        AABox geom = vg.getBoundingBox(new AABox());
        // XB comes from the snapped geometry, and the default fire center below is taken from this
        // same snapped box.
        renderAABox(record, "XB", geom);

        // The vent normal is written as IOR when it maps to an FDS axis direction.
        int normal = GeomUtil.toFDSVec(vent.getNormal());
        // A value of 0 means the normal matches no FDS axis direction, so IOR is left out.
        if(normal != 0) record.setValue("IOR", normal, true);

        // Color attaches only to the first layer
        Color c = resolveSurfaceColor(vent.getColors()[0], surface);
        renderColor(record, vent.isVisible(), c, "RGB", "COLOR", "TRANSPARENCY");

        // Texture origin
        renderTextureOrigin(record, "TEXTURE_ORIGIN", vent, vent.getTextureOrigin());

        // Outline
        record.setValue("OUTLINE", vent.getOptions(1), false);

        // Evac properties
        renderEvac(record, "EVACUATION", "MESH_ID", vent.getEvac());

        // Linear fires
        boolean hasFire = false;
        if(vent.getFireSpreadRate() != null)
        {
            record.setValue("SPREAD_RATE", vent.getFireSpreadRate());
            hasFire = true;
        }

        // Cylindrical fires
        if(vent.getRadius() != null)
        {
            record.setValue("RADIUS", vent.getRadius(), false);
            hasFire = true;
        }

        // Linear or cylindrical fires require a specific center point
        boolean validFireSpread = vent.getFireSpreadRate() != null && vent.getFireSpreadRate().getValueNoUnit() > 0;
        boolean validFireRadius = vent.getRadius() != null && vent.getRadius().getValueNoUnit() > 0;
        if(vent.getCenterPoint() != null && (validFireSpread || validFireRadius))
        {
            renderLoc(record, "XYZ", vent.getCenterPoint(), true);
        }

        // If we have a fire but no specific center point, place the fire center
        // in the center of the vent.
        else if(hasFire)
        {
            renderLoc(record, "XYZ",
                new UnitPoint3D(
                    (geom.getMaxX() + geom.getMinX())/2
                    ,(geom.getMaxY() + geom.getMinY())/2
                    ,(geom.getMaxZ() + geom.getMinZ())/2,
                    Geometry.LU), true);
        }

        // Open props
        Map<String,Ramp> usedRamps = new HashMap<>();
        renderOpenProps(record, vent, usedRamps);

        // Louver
        renderLouver(record, vent.getLouver());

        // Custom FDS props
        renderCustomFDSProps(record,vent);

        // OPEN and MIRROR vents are written directly; other vents go through the
        // pin connections, which supply CTRL_ID or DEVC_ID
        if(!surface.getName().equals("OPEN") && !surface.getName().equals("MIRROR"))
        {
            d_pinConns.markForInputRetrieval(vent.getInputPin(), record, "CTRL_ID", "DEVC_ID");
            d_pinConns.renderConnections(r, vent);
        }
        else
        {
            // OPEN and MIRROR vents are written straight to the output without pin connections.
            r.render(record, obj);
        }

        // We also have to render connections for any ramps attached
        RampRenderer.render(r, usedRamps, d_pinConns);
        return true;
    }

    /**
     * Renders a louver.
     *
     */
    private void renderLouver(FDSRenderRecord record, Vector3d louver)
    {
        if(louver==null) return;
        record.setValue("UVW", new FDSArray(new Double[] {louver.x,louver.y,louver.z}));
    }

    /**
     * Handles open property rendering.
     *
     */
    private void renderOpenProps(FDSRenderRecord record, Vent vent, Map<String,Ramp> visitedRamps)
    {
        if(vent.getOpenProps() == null) return;
        Vent.OpenProps op = vent.getOpenProps();
        record.setValue("TMP_EXTERIOR", op.temp, false);
        record.setValue("DYNAMIC_PRESSURE", op.pressure.val, false);
        // The pressure ramp is written only for a positive dynamic pressure, but DYNAMIC_PRESSURE
        // itself is always written when open props exist.
        if(op.pressure.val.getValueNoUnit() > 0)
            renderTimeFunc(record,d_nameMap,visitedRamps,vent.getName(),op.pressure.func,"PRESSURE_RAMP",null);
    }
}
