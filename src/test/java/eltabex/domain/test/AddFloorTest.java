/*
 * Exercises AddTask with one obstruction and one model composite, using the obstruction's parent
 * as the observable effect. The parent is null before the task runs, set after run, cleared by
 * undo and set again by a second run. setUp registers the composite in the PyroMod's obstruction
 * list before any task is built.
 */
package eltabex.domain.test;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Task;

public class AddFloorTest extends TestCase
{
    private final PyroMod MEDIATOR;
    private final ModelComposite OWNER;
    private final FDSObject FLOOR1;

    /**
     * JUnit 3 builds a separate instance for each test method, so every test gets fresh objects
     * from this constructor and the obstruction always starts without a parent.
     */
    public AddFloorTest()
    {
        MEDIATOR = new PyroMod();
        OWNER = new ModelComposite();
        // Unit box from the origin to (1,1,1); its surface array has a single null entry.
        FLOOR1 = new Obstruction("test", 
            GeomNodeUtil.newNode(new AABoxGeom(GeomConstants.PNT3D_ORIGIN,
            new Point3d(1, 1, 1), 0)), new Surface[]{null});
    }

    @Override
    protected void setUp() throws Exception
    {
        MEDIATOR.getObstructions().add(OWNER);
    }
    
    public void test_do()
    {
        Task op = new AddTask<>(OWNER, FLOOR1);

        assertNull(FLOOR1.getParent());

        op.run();

        assertNotNull(FLOOR1.getParent());
    }
    
    public void test_doUndo()
    {
        Task op = new AddTask<>(OWNER, FLOOR1);

        assertNull(FLOOR1.getParent());

        // Test Do
        op.run();

        assertNotNull(FLOOR1.getParent());

        // Test Undo
        op.undo();

        assertNull(FLOOR1.getParent());
    }
    
    public void test_doUndoRedo()
    {
        Task op = new AddTask<>(OWNER, FLOOR1);

        assertNull(FLOOR1.getParent());

        // Test Do
        op.run();

        assertNotNull(FLOOR1.getParent());

        // Test Undo
        op.undo();

        assertNull(FLOOR1.getParent());

        // Test Redo
        op.run();

        assertNotNull(FLOOR1.getParent());
    }
}
