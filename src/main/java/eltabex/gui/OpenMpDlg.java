/*
 * A dialog for editing three OpenMP environment settings: thread count for single-process runs,
 * thread count for MPI runs, and thread stack size. Each setting is a check box paired through
 * LinkStatus with a text field. initFrom copies a SimParams.OpenMp into the widgets, and the task
 * from getSaveTask copies widget state back into one.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.domain.SimParams;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class OpenMpDlg extends guiDialog {
    private final guiCheckBox       d_ompThreadsCk;
    private final guiTextField      d_ompThreads;
    private final guiCheckBox       d_ompThreadsMPICk;
    private final guiTextField      d_ompThreadsMPI;
    private final guiCheckBox       d_ompStackCk;
    private final guiTextField      d_ompStack;

    public OpenMpDlg(Window win) {
	// 9: dialog button flags
	super(win, Intl.intl("OpenMP Environment"), 9);
	d_ompThreadsCk = new guiCheckBox(Intl.intl("OpenMP Threads:"));
	String tip = String.format(Intl.intl(
	    "OMP_NUM_THREADS - When running single-process (non-MPI) simulations."));
	d_ompThreadsCk.setToolTipText(tip);
	d_ompThreads = new guiTextField();
	d_ompThreads.setMinChars(1);
	d_ompThreads.setRangeCheck(true);
	// The check box state and the text are stored as separate values, so unchecking a row does not
	// clear its text.
	LinkStatus.link(d_ompThreadsCk, new Component[]{d_ompThreads});
	
	d_ompThreadsMPICk = new guiCheckBox(Intl.intl("OpenMP Threads MPI:"));
	d_ompThreadsMPICk.setToolTipText(Intl.intl(
	    "OMP_NUM_THREADS - When running multi-process (MPI) simulations."));
	d_ompThreadsMPI = new guiTextField();
	d_ompThreadsMPI.setMinChars(1);
	d_ompThreadsMPI.setRangeCheck(true);
	LinkStatus.link(d_ompThreadsMPICk, new Component[]{d_ompThreadsMPI});
	
	d_ompStackCk = new guiCheckBox(Intl.intl("OpenMP Stack:"));
	d_ompStackCk.setToolTipText(Intl.intl("OMP_STACKSIZE - Limit thread stack size."));
	d_ompStack = new guiTextField();
	d_ompStack.setMinChars(1);
	d_ompStack.setRangeCheck(true);
	LinkStatus.link(d_ompStackCk, new Component[]{d_ompStack});
	
	guiPanel gp = getDialogPane();
	gp.setLayout(new GridBagLayout());
	// The grid has three rows, one per setting, with the check box in column 0 and its field in
	// column 1, all anchored west.
	GridBagUtil.add(gp, d_ompThreadsCk, 
	    0, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.add(gp, d_ompThreads,
	    1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.add(gp, d_ompThreadsMPICk, 
	    0, 1, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST); 
	GridBagUtil.add(gp, d_ompThreadsMPI,
	    1, 1, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.add(gp, d_ompStackCk, 
	    0, 2, 1, 1, 0, 0, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.add(gp, d_ompStack,
	    1, 2, 1, 1, 0, 0, 12, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.addGlue(gp);
    }

    /**
     * The task reads the widgets only when run, not when created, so it saves whatever they hold
     * at that moment. Each flag and its value are both written even when the flag is false, so a
     * value typed for an unchecked row is still kept in omp.
     */
    public Task getSaveTask(final SimParams.OpenMp omp) {
	return new AOneTimeTask() {
	    @Override
	    public void run() {
		omp.setOmpNumThreadsFlag(d_ompThreadsCk.isSelected());
		omp.setOmpNumThreads(d_ompThreads.getValue());
		
		omp.setOmpNumThreadsMPIFlag(d_ompThreadsMPICk.isSelected());
		omp.setOmpNumThreadsMPI(d_ompThreadsMPI.getValue());
		
		omp.setOmpStacksizeFlag(d_ompStackCk.isSelected());
		omp.setOmpStacksize(d_ompStack.getValue());
	    }
	};
    }

    /**
     * Fills the same three flag and value pairs that the save task writes, so saving right after
     * this call writes back the values just loaded.
     */
    public void initFrom(SimParams.OpenMp omp) {
	d_ompThreadsCk.setSelected(omp.getOmpNumThreadsFlag());
	d_ompThreads.setValue(omp.getOmpNumThreads());
	
	d_ompThreadsMPICk.setSelected(omp.getOmpNumThreadsMPIFlag());
	d_ompThreadsMPI.setValue(omp.getOmpNumThreadsMPI());
	
	d_ompStackCk.setSelected(omp.getOmpStacksizeFlag());
	d_ompStack.setValue(omp.getOmpStacksize());
    }
}
