/*
 * Builds a RecordView over a fresh model and checks three things: that its processed pane shows
 * each record, that selection passes between the model and the text in both directions, and that
 * additional records typed into the unprocessed pane reach the model through applyChanges. The
 * private panes and record displays are reached by field name. After each change the view is
 * painted into an off-screen image before its text is read. The highlighting preference is
 * switched off for one part of the first test and switched back on in a finally block.
 */
package eltabex.recordview;

import static eltabex.mv.ViewFixture.edt;
import static eltabex.mv.ViewFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * The record view: the model's FDS records, the selection kept in step both ways, and
 * the editable additional records.
 */
public class RecordViewJobsTest {
	@Test
	public void recordsSelectionAndAdditionalRecords() throws Exception {
		// Each test builds its own model and view, so the two tests share no state.
		PyroMod mod = new EltaBex().getMediator();
		Obstruction wall = new Obstruction("WALL", GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 2, 3))),
				new Surface[] { mod.getDefaultSurface() });
		RecordView[] rv = { null };
		BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		edt(() -> {
			rv[0] = new RecordView(mod);
			rv[0].setSize(600, 400);
			mod.getTaskManager().exec(new AddTask(mod.getObstructions(), wall), "add");
			rv[0].paint(img.getGraphics());
		});
		JTextPane proc = field(rv[0], "d_proc"), unproc = field(rv[0], "d_unproc");
		String text = proc.getText();
		int at = text.indexOf("&OBST ID='WALL'");
		assertTrue(text, at >= 0);

		edt(() -> {
			mod.getSelectionModel().setSelection(Arrays.asList(wall));
			rv[0].paint(img.getGraphics());
		});
		// The record runs from "&OBST ID='WALL'" to the next slash, inclusive; selecting the wall
		// in the model must select exactly that span, apart from whitespace at its ends.
		assertEquals(text.substring(at, text.indexOf("/", at) + 1), proc.getSelectedText().trim());

		edt(() -> {
			mod.getSelectionModel().clearSelection();
			rv[0].paint(img.getGraphics());
			// Characters at+2..at+5 lie inside the wall's record, so selecting them, with the
			// model selection cleared first, must select the wall.
			proc.select(at + 2, at + 5);
		});
		assertEquals(Arrays.asList(wall), new ArrayList<>(mod.getSelectionModel().getSelection()));

		edt(() -> {
			unproc.setText("&HEAD CHID='extra' /");
			// applyChanges copies the unprocessed pane into the model's unprocessed records, which
			// show up in the processed text after the next paint.
			rv[0].applyChanges();
		});
		assertEquals("&HEAD CHID='extra' /", mod.getUnprocessedRecords());
		edt(() -> rv[0].paint(img.getGraphics()));
		assertTrue(proc.getText().contains("CHID='extra'"));

		// without syntax highlighting, a record no longer selected loses the selection colours
		PyroPrefs.set(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, false, false);
		try {
			edt(() -> {
				for (String name : new String[] { "A", "B" })
					mod.getTaskManager().exec(new AddTask(mod.getObstructions(), new Obstruction(name,
						GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { mod.getDefaultSurface() })), "add");
				// A new view is built while highlighting is off; the wall is then selected and
				// cleared again, with a paint after each step.
				rv[0] = new RecordView(mod);
				rv[0].setSize(600, 400);
				rv[0].paint(img.getGraphics());
				mod.getSelectionModel().setSelection(Arrays.asList(wall));
				rv[0].paint(img.getGraphics());
				mod.getSelectionModel().clearSelection();
				rv[0].paint(img.getGraphics());
			});
		} finally {
			PyroPrefs.set(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, true, false);
		}
		JTextPane plain = field(rv[0], "d_proc");
		// The attributes are read at the first character of the wall's record.
		AttributeSet a = plain.getStyledDocument().getCharacterElement(plain.getText().indexOf("&OBST ID='WALL'")).getAttributes();
		assertNull(a.getAttribute(StyleConstants.Background));
	}

	@Test
	public void caretAtTheStartOfALaterRecordSelectsIt() throws Exception {
		PyroMod mod = new EltaBex().getMediator();
		Obstruction[] obst = new Obstruction[2];
		RecordView[] rv = { null };
		edt(() -> {
			for (int i = 0; i < 2; i++)
				mod.getTaskManager().exec(new AddTask(mod.getObstructions(), obst[i] = new Obstruction("O" + i,
					GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { mod.getDefaultSurface() })), "add");
			rv[0] = new RecordView(mod);
			rv[0].setSize(600, 400);
			rv[0].paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
		});
		JTextPane proc = field(rv[0], "d_proc");
		Map<?, ?> displays = field(rv[0], "d_displays");
		// The start offsets of the two records' displays within the processed pane.
		int start0 = field(displays.get(obst[0]), "start"), start1 = field(displays.get(obst[1]), "start");
		// A caret placed exactly at start1 belongs to the second record, not to the end of the
		// first.
		edt(() -> proc.setCaretPosition(start1));
		assertEquals(Arrays.asList(obst[1]), new ArrayList<>(mod.getSelectionModel().getSelection()));
		// a range that ends where the next record starts takes in only the first
		edt(() -> proc.select(start0, start1));
		assertEquals(Arrays.asList(obst[0]), new ArrayList<>(mod.getSelectionModel().getSelection()));
	}
}
