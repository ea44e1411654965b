/*
 * Dialog that edits up to four clip planes of a View, one row per slot. load hands each ClipPlane
 * of the view to a ClipPlaneEditor in set iteration order and clears the remaining rows. taskSave
 * wraps save in a one-time task, so changes reach the view only when that task runs. Each
 * ClipPlaneEditor remembers the ClipPlane it was loaded with and, on save, updates, removes or
 * adds a plane on the view by comparing that plane with its checkbox and PlaneEditor state.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.View;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class ViewClipDlg extends guiDialog {

    private final List<ClipPlaneEditor> d_editors = new ArrayList<ClipPlaneEditor>(4);

    public ViewClipDlg(Window owner) {
        super(owner, Intl.intl("Edit Clipping Planes"), 9);

        // Four fixed slots, which is why load requires at most four planes.
        for (int i=0; i< 4; i++) {
            d_editors.add(new ClipPlaneEditor(i));
        }

        guiLabel text = new guiLabel("<html><b>"+Intl.intl("NOTE: Geometry on the positive side of the planes is clipped from view."));
        GridBagHelper gb = new GridBagHelper(getDialogPane());

        for (ClipPlaneEditor cpe : d_editors) {
            cpe.add(gb);
        }
        gb.addFilledRow(text);

        gb.finalizeRows();
    }

    public void load(final View view) {
        Set<ClipPlane> clip=view.getClipPlanes();
        // Precondition: at most four planes, because each one takes one of the four editors.
        assert clip.size()<=4;

        int ix=0;
        for (ClipPlane plane : clip)
            d_editors.get(ix++).load(view,plane);
        // Rows with no plane are loaded with null so that planes from an earlier load are cleared.
        for (int i=ix; i<4; i++)
            d_editors.get(i).load(view,null);
    }

    /**
     * save runs only when the returned task is run, not when it is created.
     */
    public Task taskSave(final View view) {
        return new AOneTimeTask() {
            public void run() {
                save(view);
            }
        };
    }

    private void save(final View view) {
        for (ClipPlaneEditor cpe : d_editors)
            cpe.save(view);
    }

    /**
     * Shows the current plane as a clickable label; clicking opens a PlaneDialog, and the plane is
     * replaced only when doModal() returns 1.
     */
    private static class PlaneEditor extends guiPanel {

        private final HTMLBtn d_label = new HTMLBtn("");
        private IPlane d_plane;

        public PlaneEditor() {
            d_label.addActionListener(ev -> {
                final PlaneDialog dlg = new PlaneDialog(SwingUtilities.getWindowAncestor(this));
                // With no plane yet, the dialog starts from an X-axis plane at 0.
                dlg.load(d_plane!=null ? d_plane : new AAPlane(AAPlane.Axis.X, 0.0, true));
                if (dlg.doModal()!=1)
                    return;
                setPlane(dlg.save());
                // setPlane clears the modified flag, so the flag is set afterwards to record the
                // user's edit.
                setModified(true);
            });

            updateLbl();

            GridBagHelper gb = new GridBagHelper(this);
            gb.addFilledRow(d_label);
            gb.finalizeRows();
        }

        public IPlane getPlane() {
            return d_plane;
        }

        /**
         * Loading a plane counts as unmodified; only the click handler marks a change.
         */
        public void setPlane(IPlane plane) {
            d_plane=plane;

            setModified(false);

            updateLbl();
        }

        private void updateLbl() {
            String txt;
            if (d_plane==null)
                txt = String.format("&lt;%s&gt;",Intl.intl("edit"));
            else
                txt = d_plane.toString(EltaBex.getApp().getUnitSystem().getLengthUnit());
            d_label.setText(txt);
        }
    }

    /**
     * One row made of a checkbox that enables the plane and a PlaneEditor; d_plane is the view's
     * ClipPlane this row was loaded from, or null.
     */
    private static class ClipPlaneEditor {
        private final PlaneEditor d_editor;
        private final guiCheckBox d_enabledCB;
        private ClipPlane d_plane;

        public ClipPlaneEditor(int planeIx) {
            d_editor = new PlaneEditor();
            d_enabledCB = new guiCheckBox(String.format(Intl.intl("Plane %d:"),planeIx+1));
            LinkStatus.link(d_enabledCB,new Component[] {d_editor});
        }

        public void add(GridBagHelper gb) {
            gb.addRow(new Object[] {d_enabledCB,d_editor,1.0,0});
        }

        public void load(final View view, final ClipPlane plane) {
            d_plane=plane;

            d_enabledCB.setSelected(plane!=null);
            if (plane!=null)
                d_editor.setPlane(plane.getPlane());
            else
                d_editor.setPlane(null);
        }

        /**
         * A loaded plane that is still enabled has its IPlane replaced in place; a loaded plane
         * that is now disabled or has no plane chosen is removed from the view; with no loaded
         * plane, a chosen plane is added as a new ClipPlane.
         */
        public void save(final View view) {
            final IPlane nplane = d_enabledCB.isSelected() ? d_editor.getPlane() : null;
            if (d_plane!=null)
                if (nplane!=null)
                    d_plane.setPlane(nplane);
                else
                    view.removeClipPlane(d_plane);
            else {
                if (nplane!=null)
                    view.addClipPlane(new ClipPlane(nplane));
            }
        }
    }
}
