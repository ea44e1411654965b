/*
 * Edits the color and geometry of the section boxes found in a collection of geometry sources. The
 * constructor, load and taskSave each narrow the collection to SectionBox instances with
 * Hierarchy.flatten. The geometry editor from GeomGuiUtil may be null, and then only the color row
 * is shown and saved. taskSave returns a task that applies the edits when run; it writes nothing
 * itself.
 */
package eltabex.gui.view;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.view.SectionBox;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class SectionBoxDlg extends guiDialog {

    private final ColorButton d_colorEditor;
    private final IGeomEditor<IGeom> d_geomEditor;

    public SectionBoxDlg(Window mainframe, Collection<? extends IPyroGeomSrc> boxes) {
	super(mainframe, Intl.intl("Section Box Properties"), 9);
	
	// newEditor can return null, and every later use of d_geomEditor checks for that.
	this.d_geomEditor = GeomGuiUtil.newEditor(Hierarchy.flatten(boxes, SectionBox.class));
	d_colorEditor = new ColorButton();
	
	// Add all of the editors to the dialog.
	GridBagHelper helper = new GridBagHelper(getDialogPane());
	
	// row 0
	helper.addRow(new Object[]{Intl.intl("Color:"), d_colorEditor});
	
	// geom editor
	if (d_geomEditor != null) {
	    helper.addFilledRow(new TitleSeparator(Intl.intl("Geometry")));
	    helper.indent();
	    helper.addFilledRow(d_geomEditor);
	}
	
	helper.finalizeRows();
	// Values are loaded only after every row, including the geometry editor, has been added.
	load(boxes);
    }

    private void load(Collection<? extends IPyroGeomSrc> boxes)
    {
	Collection<SectionBox> sboxes = Hierarchy.flatten(boxes, SectionBox.class);
	
	if (d_geomEditor != null) {
	    d_geomEditor.load(sboxes);
	}

	loadColor(d_colorEditor, sboxes);
    }
    
    public Task taskSave(Collection<? extends IPyroGeomSrc> col)
    {
	// The boxes are gathered into a list when taskSave is called, not when the task runs.
	final ArrayList<SectionBox> sboxes = new ArrayList<>(Hierarchy.flatten(col, SectionBox.class));

	return new AOneTimeTask() {
	    @Override
	    public void run() {
		if (d_geomEditor != null) {
		    d_geomEditor.save(sboxes);
		}
		saveColor(d_colorEditor, sboxes);
	    }
	};
    }

    private  void loadColor(ColorButton colorEditor, Collection<? extends SectionBox> boxes)
    {
	// A single Color for all boxes is shown on the button; any other result leaves the button with
	// no color.
	Object proper = Composite.getProperty(colorProp, boxes);
	if (proper instanceof Color) {
	    colorEditor.setColor((Color) proper);
	}
	else {
	    colorEditor.setColor(null);
	}
    }
    
    private  void saveColor(ColorButton colorEditor, Collection<? extends SectionBox> boxes)
    {
	Color c = colorEditor.getColor();
	// A button with no color is not written, so the boxes keep the colors they already have.
	if (c != null) {
	    Composite.setProperty(colorProp, c, boxes);
	}
    }

    /**
     * Gives Composite get and set access to a SectionBox's color, so loadColor and saveColor can
     * work on many boxes at once.
     */
    public static final Composite.IObjectProp<SectionBox, Color> colorProp = new Composite.AObjectProp<SectionBox, Color>(SectionBox.class)
    {
	@Override
	public void set(SectionBox pnt, Color value) { pnt.setColor(value); }
	@Override
	public Object get(SectionBox pnt) { return pnt.getColor(); }
    };

}
