/*
 * Writes a particle cloud as an INIT record naming its particle, droplet count and insertion mass,
 * plus either an XB box or an XYZ point. Clouds inserted once are sent straight to the record
 * renderer. Periodically inserted clouds are handed to the PinConnectionRenderer together with
 * their input pin.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitPoint3D;

public class PartCloudRenderer extends AFDS6UniqueRenderer {
    private final PinConnectionRenderer d_pinConns;

    public PartCloudRenderer(FDSNameMap nameMap,
            PinConnectionRenderer pinConns) {
        super(nameMap);
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(PartCloud.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
        PartCloud pc = (PartCloud)obj;
        
        // Without a particle there is no PART_ID to write, so no record is built and false tells
        // the caller nothing was rendered.
        if (pc.getParticle() == null) {
            // if no particle has been assigned, then we can't do anything
            return false;
        }
        
        FDSRenderRecord rr = FDS6Const.newRenderRecord("INIT");
        
        rr.setValue("ID", pc.getName());
        rr.setComment(pc.getDesc());        
        rr.setValue("PART_ID", pc.getParticle().getName());
        
        IGeom geom = pc.getPartCloudGeom();
        
        // Per-cell counts write the per-cell number and the centering flag; any other count type
        // writes a total computed by getNumDrops for this cloud.
        renderCount(rr, pc, pc.getInitDrops());
        
        renderInsertion(rr, pc.getParticle(), pc.getInsertion(), geom);
        
        renderGeom(rr, pc, geom);
        
        renderCustomFDSProps(rr, pc);
        
        // A periodic cloud's record goes only through the pin-connection renderer; every other
        // insertion type is rendered immediately.
        if (pc.getInsertion() instanceof PartCloud.InsertPeriodically) {
            // render as connection
            d_pinConns.markForInputRetrieval(pc.getInputPin(), rr, "CTRL_ID", "DEVC_ID"); 
            d_pinConns.renderConnections(renderer, pc);
        } else {
            renderer.render(rr, pc);
        }
        
        return true;
    }

    private static void renderGeom(FDSRenderRecord rr, PartCloud pc,
            IGeom geom) {
        // Only boxes and points produce a location; any other geometry yields a record with
        // neither XB nor XYZ.
        if (geom instanceof AABoxGeom) {
           AABoxGeom box = (AABoxGeom)geom;
           renderXB(rr, "XB", box.min, box.max);
        } else if (geom instanceof Point) {
            Point pnt = (Point)geom;
            // The point's coordinates are tagged with Geometry.LU as their unit before being
            // written.
            renderLoc(rr, "XYZ", new UnitPoint3D(pnt.loc, Geometry.LU));            
        }
        // otherwise we have no basis for defining a geometry for a part cloud
    }

    private static void renderCount(FDSRenderRecord rr, PartCloud pc,
            PartCloud.IDropletCount dc) {
        if (dc instanceof PartCloud.PerCellCount) {
            PartCloud.PerCellCount pcc = (PartCloud.PerCellCount)dc;
            rr.setValue("N_PARTICLES_PER_CELL", pcc.partPerCell, false);
            rr.setValue("CELL_CENTERED", pcc.cellCentered, false);
        } else {
            rr.setValue("N_PARTICLES", dc.getNumDrops(pc), false);
        }
            
    }

    private static void renderInsertion(FDSRenderRecord rr, Particle par,
            PartCloud.IInsertion ins, IGeom geom) {
        // Tracers never get a mass value, and an insertion type other than the two handled below
        // adds nothing to the record.
        boolean isTracer = par.isType(Particle.Type.TRACER);
        
        if (ins instanceof PartCloud.InsertOnce) {
            PartCloud.InsertOnce io = (PartCloud.InsertOnce)ins;
            /*
             * MASS_PER_VOLUME is given for all particle types except tracers, and only
             * when the cloud is not a single point.
             */
            if (!isTracer && !(geom instanceof Point)) {
                rr.setValue("MASS_PER_VOLUME", io.massPerVolume, false);
            }            
        } else if (ins instanceof PartCloud.InsertPeriodically) {
            PartCloud.InsertPeriodically ip = (PartCloud.InsertPeriodically)ins;
            /*
             * MASS_PER_TIME is given for all particle types except tracers.
             */
            rr.setValue("DT_INSERT", ip.dt, true);
            if (!isTracer) {
                rr.setValue("MASS_PER_TIME",  ip.massPerTime, true);
            }
        }
    }
}
