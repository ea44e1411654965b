/*
 * Builds a fixed PyroMod fixture for tests and supplies a JUnit base class that checks the fixture
 * is still intact. The constructor fills the inherited lists in order: one species, four
 * particles, three reactions, five named surfaces, then four obstruction members (a wall, a box, a
 * vent and a hole). Surfaces MAT1 to MAT4 each carry a layered descriptor whose particle injection
 * points at the particle with the same number. The obstructions reference those surfaces by
 * position. ATest creates a new fixture before every test, and assertIsInOriginalState compares
 * counts, names and links against what the constructor set up.
 */
package eltabex.domain.test;

import java.awt.Color;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

public class CompTestMod extends PyroMod
{
    static final long serialVersionUID = 1L;

    public static final String HEAT0 = "HEAT #0";
    public static final String HEAT1 = "HEAT #1";
    public static final String HEAT2 = "HEAT #2";

    /**
     * Shared names used both to create members and to look them up again by name in the model's
     * lists and in tests.
     */
    public static final String PART1 = "PART #1";
    public static final String PART2 = "PART #2";
    public static final String PART3 = "PART #3";
    public static final String PART4 = "PART #4";

    public static final String REAC1 = "REAC #1";
    public static final String REAC2 = "REAC #2";
    public static final String REAC3 = "REAC #3";

    public static final String MAT1 = "MAT #1";
    public static final String MAT2 = "MAT #2";
    public static final String MAT3 = "MAT #3";
    public static final String MAT4 = "MAT #4";
    public static final String MAT5 = "MAT #5";

    public static final String SPEC1 = "SPEC #1";
    public static final String SPRK1 = "SPRK #1";
    public static final String SPRK2 = "SPRK #2";

    public static final String WALL1 = "WALL #1";
    public static final String AB1 = "OBST #1";
    public static final String VENT1 = "VENT #1";
    public static final String HOLE1 = "HOLE #1";

    /**
     * Direct references to the four obstruction members, kept so tests can check membership and
     * surfaces without a name lookup.
     */
    public Vent d_vent1;
    public Obstruction d_wall1;
    public Obstruction d_ab1;
    public Hole d_hole1;

    /**
     * Base for tests that change the fixture and then verify it; each test gets its own
     * CompTestMod from setUp, so changes never carry over between test methods.
     */
    public abstract static class ATest extends TestCase
    {
        private CompTestMod d_mod;

        /**
         * Creates a EltaBex instance once, when the test class is loaded, before any test builds a
         * model.
         */
        static
        {
            new EltaBex();
        }

        @Override
        protected void setUp() throws Exception
        {
            super.setUp();

            d_mod = new CompTestMod();
        }

        public CompTestMod getMod()
        {
            return d_mod;
        }

        /**
         * Fails the test unless the model holds exactly the members built by the constructor, with
         * surfaces linked to the right particles and obstructions to the right surfaces.
         */
        public void assertIsInOriginalState()
        {
            //
            // Particles
            //

            ParticleList partsList = d_mod.getPartList();

            // assertSame compares boxed Integers by identity; it passes for small counts such as 4
            // because Java caches Integer values from -128 to 127.
            assertSame(4, partsList.getMembers().size());
            assertTrue(partsList.get(PART1) != null);
            assertTrue(partsList.get(PART2) != null);
            assertTrue(partsList.get(PART3) != null);
            assertTrue(partsList.get(PART4) != null);

            //
            // Reactions
            //

            ReactionList reactions = d_mod.getReactions();

            assertSame(3, reactions.getMembers().size());
            assertTrue(reactions.get(REAC1) != null);
            assertTrue(reactions.get(REAC2) != null);
            assertTrue(reactions.get(REAC3) != null);

            //
            // Surfaces
            //

            SurfaceManager surfCat = new SurfaceManager();
            // A fresh manager holding only the predefined surfaces gives the baseline count, so
            // the model must hold exactly five more: MAT1 to MAT5.
            surfCat.addPredefined();
            SurfaceManager surfMgr = d_mod.getSurfaceMgr();

            assertSame(surfCat.getMembers().size() + 5, surfMgr.getMembers().size());
            assertTrue(surfMgr.get(MAT1) != null);
            assertTrue(surfMgr.get(MAT2) != null);
            assertTrue(surfMgr.get(MAT3) != null);
            assertTrue(surfMgr.get(MAT4) != null);
            assertTrue(surfMgr.get(MAT5) != null);
            // MAT5 is left out because the constructor gives it no descriptor, while getPartID
            // needs a LayeredSurfDesc with an injection.
            assertTrue(getPartID(surfMgr, MAT1).equals(PART1));
            assertTrue(getPartID(surfMgr, MAT2).equals(PART2));
            assertTrue(getPartID(surfMgr, MAT3).equals(PART3));
            assertTrue(getPartID(surfMgr, MAT4).equals(PART4));

            //
            // Obstructions
            //

            ModelComposite obstL = d_mod.getObstructions();

            assertSame(4, obstL.getMembers().size());
            // Java assert statements, evaluated only when the JVM runs with assertions enabled.
            assert obstL.contains(d_mod.d_wall1);
            assert obstL.contains(d_mod.d_ab1);
            assert obstL.contains(d_mod.d_vent1);
            assert obstL.contains(d_mod.d_hole1);

            // Index order matches the arrays passed to the Obstruction constructors: the wall's
            // first surface is MAT1, and the box's first three are MAT2, MAT1 and MAT3.
            assertTrue(d_mod.d_wall1.getSurfaces()[0].equals(surfMgr.get(MAT1)));
            assertTrue(d_mod.d_ab1.getSurfaces()[0].equals(surfMgr.get(MAT2)));
            assertTrue(d_mod.d_ab1.getSurfaces()[1].equals(surfMgr.get(MAT1)));
            assertTrue(d_mod.d_ab1.getSurfaces()[2].equals(surfMgr.get(MAT3)));
            assertTrue(d_mod.d_vent1.getSurface().equals(surfMgr.get(MAT3)));
        }
    }
    
    public CompTestMod()
    {
        setDebugPrintingEnabled(false);

        ExSpecList exSpecLst = getExSpecList();
        ExSpec newexSpec0 = new ExSpec(SPEC1, 1);
        exSpecLst.add(newexSpec0);

        //
        // Add Particles
        //

        ParticleList parts = getPartList();

        Particle newPart;

        newPart = new Particle(PART1, Particle.Type.LIQUID, new Output(10), null);
        Particle p1 = newPart;
        newPart = new Particle(PART2,  Particle.Type.LIQUID, new Output(10), null);
        Particle p2 = newPart;
        newPart = new Particle(PART3,  Particle.Type.LIQUID, new Output(10), null);
        Particle p3 = newPart;
        newPart = new Particle(PART4,  Particle.Type.LIQUID, new Output(10), null);
        Particle p4 = newPart;

        p1.setSpecies(newexSpec0);
        p2.setSpecies(newexSpec0);
        p3.setSpecies(newexSpec0);
        p4.setSpecies(newexSpec0);

        // These are the instances stored in the list; the later parts.get calls return them, so
        // the surface injections refer to these objects.
        parts.add(new Particle(PART1, Particle.Type.LIQUID, new Output(10), null));
        parts.add(new Particle(PART2, Particle.Type.LIQUID, new Output(10), null));
        parts.add(new Particle(PART3, Particle.Type.LIQUID, new Output(10), null));
        parts.add(new Particle(PART4, Particle.Type.LIQUID, new Output(10), null));

        //
        // Add Reactions
        //

        ReactionList reacList = getReactions();
        reacList.add(new Reaction(REAC1, false));
        reacList.add(new Reaction(REAC2, false));
        reacList.add(new Reaction(REAC3, false));

        //
        // Add Surfaces
        //

        // Add manual surfaces
        SurfaceManager surfMgr = getSurfaceMgr();
        Surface newSurf;


        newSurf = new Surface(MAT1, new Color(50, 50, 50), null);
        // Each injection takes its particle from the list by name, which is the link getPartID
        // later follows back to PART1 to PART4.
        newSurf.setSurfDesc(newPartInfSurf(new ParticleInjection(parts.get(PART1), 1, null, null)));
        Surface s1 = newSurf;
        newSurf = new Surface(MAT2, new Color(50, 50, 50), null);
        newSurf.setSurfDesc(newPartInfSurf(new ParticleInjection(parts.get(PART2), 1, null, null)));
        Surface s2 = newSurf;
        newSurf = new Surface(MAT3, new Color(50, 50, 50), null);
        newSurf.setSurfDesc(newPartInfSurf(new ParticleInjection(parts.get(PART3), 1, null, null)));
        Surface s3 = newSurf;
        newSurf = new Surface(MAT4, new Color(50, 50, 50), null);
        newSurf.setSurfDesc(newPartInfSurf(new ParticleInjection(parts.get(PART4), 1, null, null)));
        Surface s4 = newSurf;
        // No particle assigned to surface
        newSurf = new Surface(MAT5, new Color(50, 50, 50), null);
        Surface s5 = newSurf;
        // INERT is read from the inherited manager before the new surfaces are added, so the
        // manager must already hold the predefined surfaces at this point.
        Surface inertSurf = surfMgr.get(PredefSurf.INERT);

        // Add new Surfaces
        surfMgr.add(s1);
        surfMgr.add(s2);
        surfMgr.add(s3);
        surfMgr.add(s4);
        surfMgr.add(s5);

        //
        // Add Obstruction
        //

        ModelComposite obstructions = getObstructions();

        // new WallGeom
        LineSeg ls = new LineSeg(new Point3d(0,0,0), new Point3d(1,0,0));
        WallGeom shape = new WallGeom(ls, WallGeom.Alignment.LEFT, 0.0, 0.0);
        // Six surfaces per obstruction; only the first slot uses a test surface here, and the rest
        // are the shared inert surface.
        Obstruction obs = new Obstruction(WALL1,  GeomNodeUtil.newNode(shape), new Surface[]{
            surfMgr.get(MAT1), inertSurf, inertSurf, inertSurf,
            inertSurf, inertSurf});
        d_wall1 = obs;

        // new AABoxGeom
        AABoxGeom aaBG = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
        // The box gets MAT2, MAT1 and MAT3 in its first three slots, which assertIsInOriginalState
        // checks by index.
        obs = new Obstruction(AB1,  GeomNodeUtil.newNode(aaBG), new Surface[]{
            surfMgr.get(MAT2), surfMgr.get(MAT1), surfMgr.get(MAT3), inertSurf,
            inertSurf, inertSurf});
        d_ab1 = obs;

        // new Vent
        AARectangle aar = new AARectangle((byte) 1, 0, 0, 0, 1, 1, false);
        // The vent holds one surface, MAT3, read back through getSurface in the state check.
        d_vent1 = new Vent(VENT1,  surfMgr.get(MAT3), aar);

        // new Hole
        d_hole1 = new Hole(HOLE1,  GeomNodeUtil.newNode(aaBG));

        // Add all of the above to the model
        obstructions.add(d_wall1);
        // Together with the wall, these make the four members that assertIsInOriginalState
        // expects; the hole is built from the same AABoxGeom instance as d_ab1, each through its
        // own newNode call.
        obstructions.add(d_ab1);
        obstructions.add(d_vent1);
        obstructions.add(d_hole1);
    }

    /**
     * Every layered descriptor built here uses the same defaults; only the particle injection
     * differs between surfaces.
     */
    private static LayeredSurfDesc newPartInfSurf(ParticleInjection particle)
    {
        return new LayeredSurfDesc(IGeometry.DEFAULT, ISlip.NO_SLIP,
            new Fuel.MaterialReac(), new SurfComposition(), null, particle,
            false, null, TempRegulation.newDefault());
    }

    /**
     * Follows the surface to its descriptor, then to the injection's particle and its name; the
     * cast needs a LayeredSurfDesc, so any other descriptor type throws ClassCastException.
     */
    private static String getPartID(SurfaceManager surfms, String surfID)
    {
        return ((LayeredSurfDesc) surfms.get(surfID).getSurfDesc()).d_partInj.getParticle().getName();
    }
}
