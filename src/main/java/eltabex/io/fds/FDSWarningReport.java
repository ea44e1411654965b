/*
 * Collects the FDSParseWarning entries of one FDS read and shows them, either printed to standard
 * output or in a modal table dialog.
 */
package eltabex.io.fds;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.WarningReport;

/**
 * The warnings of one FDS read, listed by line.
 */
public class FDSWarningReport extends WarningReport<FDSParseWarning>
{
   static final long serialVersionUID = 1L;

   /**
    * The table's columns are info 2, 0 and 1 of each FDSParseWarning, so the header strings must
    * stay in that same order: line, warning, action.
    */
   public FDSWarningReport() {
      super(FDSParseWarning.class, new int[] { 2, 0, 1 },
         new String[] { Intl.intl("Line"), Intl.intl("Warning"), Intl.intl("Action") }, 2);
   }

   /** Shows the warnings over the application's main frame, or prints them when running headless. */
   public void showWarnings(boolean runningSnw) {
      // With no running application the parent is null and the dialog gets no owner.
      showWarnings(Application.getApp() != null ? Application.getApp().getMainFrame() : null, runningSnw);
   }

   public void showWarnings(Component parent, boolean runningSnw) {
      // An empty report shows nothing in either mode.
      if (isEmpty()) {
         return;
      }
      if (runningSnw) {
         System.out.println("Warnings:\n" + prepareReport());
      } else {
         // A null parent or one that is already a Window is the owner as it is; any other
         // component is walked up to its window.
         Window owner = (parent == null || parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
         new WarningDlg(owner, Intl.intl("FDS Warnings"),
            Intl.intl("There were some problems reading the FDS file.  The following table lists the problems and how they were resolved."),
            this).doModal();
      }
   }
}
