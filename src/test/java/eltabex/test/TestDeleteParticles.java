package eltabex.test;

import java.io.FileNotFoundException;

import junit.framework.TestCase;

import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfaceManager;

import thunderheadeng.gui.RobotExec;

/**
 * GUI-driven tests. Each one replays a recorded robot script against a visible EltaBex window,
 * then checks which particle SURF #1 injects.
 */
public class TestDeleteParticles extends TestCase
{
    private EltaBex d_eltabex;

    public TestDeleteParticles(String name)
    {
        super(name);
    }

    @Override
    protected void setUp()
    {
        d_eltabex = new EltaBex();
        // The window must be showing for RobotExec to drive it.
        d_eltabex.showApp();
    }

    @Override
    protected void tearDown()
    {
    }

    public void test_add() throws FileNotFoundException
    {
        // Assumes the RobotExec constructor runs the script to completion before returning, since
        // the surface manager is read right after.
        new RobotExec(getClass().getResource("testEditParticles_script.txt"), true);
        SurfaceManager smgr = d_eltabex.getMediator().getSurfaceMgr();
        System.out.println(smgr.toString()); // put in a breakpoint here and verify if you want
        assertEquals("PART #1", ((LayeredSurfDesc)smgr.get("SURF #1").getSurfDesc()).d_partInj.getParticle().getName());
    }

    public void test_deleteWithCancel() throws FileNotFoundException
    {
        new RobotExec(getClass().getResource("testDeleteParticles_script.txt"), true);
        SurfaceManager smgr = d_eltabex.getMediator().getSurfaceMgr();
        System.out.println(smgr.toString()); // put in a breakpoint here and verify if you want
        // After the delete is cancelled, the surface still injects PART #2.
        assertEquals("PART #2", ((LayeredSurfDesc)smgr.get("SURF #1").getSurfDesc()).d_partInj.getParticle().getName());
    }

    public void test_deleteWithOK() throws FileNotFoundException
    {
        new RobotExec(getClass().getResource("testDeleteParticles_script2.txt"), true);
        SurfaceManager smgr = d_eltabex.getMediator().getSurfaceMgr();
        System.out.println(smgr.toString()); // put in a breakpoint here and verify if you want
        // After the delete is confirmed, PART #2 is still expected as the injected particle.
        assertEquals("PART #2", ((LayeredSurfDesc)smgr.get("SURF #1").getSurfDesc()).d_partInj.getParticle().getName());
    }

}
