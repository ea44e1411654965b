package eltabex.mv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.ViewMode;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;

/**
 * The application with its window, for tests that drive the 3D view: the view looks down on the
 * box (0,0,0)-(10,10,3) in 2D mode; mouse events are sent at the screen points of world points.
 */
public class ViewFixture {
	/** A test step that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	public final EltaBex app;
	public final PyroMod mod;
	public final ModelView mv;
	public final Component comp;

	/**
	 * One application per fixture; the tests share it, so each test resets the model and view
	 * before it runs.
	 */
	public ViewFixture() throws Exception {
		app = new EltaBex(true);
		mod = app.getMediator();
		mv = app.getModelView();
		comp = mv.getRenderComponent();
		edt(() -> view(ViewMode.MV_2D, new AABox(0, 0, 0, 10, 10, 3)));
	}

	/** Runs step on the event thread, after the events queued so far, and waits for what it queues. */
	public static void edt(Step step) throws Exception {
		// An array, so the lambda can hand an exception back to the calling thread.
		Exception[] thrown = { null };
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					step.run();
				} catch (Exception e) {
					thrown[0] = e;
				}
			});
			// An empty runnable waits out what step queued, since it is queued behind those
			// events.
			EventQueue.invokeAndWait(() -> { });
		} catch (InvocationTargetException e) {
			// Every Exception is caught inside the runnable, so the cause here can only be an
			// Error.
			throw (Error) e.getCause();
		}
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** What a test does in a dialog before pressing its button. */
	public interface Edit {
		void edit(Dialog dlg) throws Exception;
	}

	/** As {@link #answer(String, Edit, Step)}, leaving the dialog as it is shown. */
	public static String answer(String button, Step step) throws Exception {
		return answer(button, null, step);
	}

	/**
	 * Runs step on the event thread and answers the first modal dialog it shows: edit (if any) is
	 * run on the dialog, then the button of the given text is pressed (the dialog is closed if it
	 * has none).
	 *
	 * @return the texts of the dialog's option pane messages and labels
	 */
	public static String answer(String button, Edit edit, Step step) throws Exception {
		StringBuilder text = new StringBuilder();
		Exception[] thrown = { null };
		// A modal dialog blocks step on the event thread, so a second thread watches for it. It
		// polls 400 times at 50 ms, about 20 s, and then gives up, and nothing is pressed.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
						EventQueue.invokeLater(() -> {
							try {
								if (edit != null)
									edit.edit((Dialog) w);
								press(w, button, text);
							} catch (Exception e) {
								thrown[0] = e;
							}
							// Closes the dialog if the button didn't, or if no button had that
							// text.
							if (w.isShowing())
								w.dispose();
						});
						// Only the first showing modal dialog is answered.
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		edt(step);
		// If step shows no dialog, this waits for the full 20 s of polling.
		t.join();
		if (thrown[0] != null)
			throw thrown[0];
		return text.toString();
	}

	/**
	 * Depth first. Text is collected only up to the first button with the matching text, and the
	 * search stops once that button is clicked.
	 */
	private static boolean press(Container c, String button, StringBuilder text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				text.append(((JOptionPane) child).getMessage()).append('\n');
			else if (child instanceof JLabel)
				text.append(((JLabel) child).getText()).append('\n');
			if (child instanceof AbstractButton && button.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && press((Container) child, button, text))
				return true;
		}
		return false;
	}

	/** Adds a box obstruction (min and max corners) to the model, as a task. */
	public static Obstruction addBox(PyroMod mod, String name, double... minMax) throws Exception {
		// minMax is the x, y, z minimum and then the x, y, z maximum, so six values are needed.
		Obstruction o = new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new AABox(minMax[0], minMax[1], minMax[2], minMax[3],
				minMax[4], minMax[5]))), new Surface[] { mod.getDefaultSurface() });
		// Runs as a task so the addition can be undone.
		edt(() -> mod.getTaskManager().exec(new AddTask(mod.getObstructions(), o), "add"));
		return o;
	}

	/** @return the value of the named field of obj, declared in its class or a superclass */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object obj, String name) throws Exception {
		// Starts from the most derived class, so a field there hides one of the same name in a
		// superclass.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Field fld : c.getDeclaredFields())
				if (fld.getName().equals(name)) {
					fld.setAccessible(true);
					return (T) fld.get(obj);
				}
		throw new NoSuchFieldException(name);
	}

	/** Sets the view mode and fits its cameras to the box. */
	public void view(ViewMode mode, AABox box) {
		mv.setMode(mode);
		mv.getCurrentViewMode().resetAllCameras(mv, box, true);
	}

	/** Makes the tool of the given name current; the mouse then enters the view at its middle. */
	public Tool tool(String name) {
		ToolManager tm = mv.getToolManager();
		for (Tool t : tm.getTools())
			if (name.equals(tm.getProps(t).name) && tm.getToolAction(t).isEnabled()) {
				tm.setCurrentTool(t);
				comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, comp.getWidth() / 2, comp.getHeight() / 2, 0, false));
				return t;
			}
		throw new IllegalArgumentException(name);
	}

	/** Sends a mouse event at the screen point of world; button is the one pressed, released or held in a drag. */
	public void mouse(int id, int button, Point3d world) {
		mouseAt(id, button, mv.getMainView().worldToScreen(world));
	}

	private void mouseAt(int id, int button, Point3d s) {
		// Only press and drag events carry the button mask. A drag reports NOBUTTON as its button,
		// and a move has a click count of 0.
		boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
		comp.dispatchEvent(new MouseEvent(comp, id, System.currentTimeMillis(), down ? MouseEvent.getMaskForButton(button) : 0, (int) Math.round(s.x),
				(int) Math.round(s.y), id == MouseEvent.MOUSE_MOVED ? 0 : 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
	}

	/** Moves to, presses and releases the left button at the screen point of each world point (x, y, z). */
	public void click(double... xyz) {
		// Each three values are one point: (1,1,0, 4,3,0) makes two clicks.
		for (int i = 0; i < xyz.length; i += 3) {
			Point3d p = new Point3d(xyz[i], xyz[i + 1], xyz[i + 2]);
			mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, p);
			mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, p);
			mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, p);
		}
	}

	/** Presses the left button at from, drags to in four steps and releases at to (screen points taken before). */
	public void drag(Point3d from, Point3d to) {
		// Both screen points are taken before pressing, because a drag can move the camera.
		Point3d a = mv.getMainView().worldToScreen(from), b = mv.getMainView().worldToScreen(to);
		mouseAt(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, a);
		mouseAt(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, a);
		for (int i = 1; i <= 4; i++) {
			Point3d p = new Point3d();
			// Steps at 0.25, 0.5, 0.75 and 1, so the last drag event lands on b.
			p.interpolate(a, b, i / 4.0);
			mouseAt(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, p);
		}
		mouseAt(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, b);
	}

	public void dispose() throws Exception {
		edt(() -> app.getMainFrame().dispose());
	}
}
