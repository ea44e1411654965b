/*
 * Dialog where the user chooses to refine or coarsen the selected meshes by a whole factor from 1
 * to 4 and previews the resulting cell counts. The dialog listens to both radio buttons and both
 * factor fields, and each change queues a recount on the event thread. The recount turns the
 * active field into a scale and writes the count for the selected meshes and the overall total
 * into two read-only fields. Callers read the chosen scale through getValue.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.domain.Grid;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;

/**
 * Allows to resize a selected set of grids
 */
public class RefineMeshDlg 
   extends guiDialog 
   implements ItemListener, PropertyChangeListener
{
   private guiRadioButton d_rbFine = new guiRadioButton(Intl.intl("Refine Factor:"));
   private guiRadioButton d_rbCoarse;
   /**
    * Both factor fields accept only integers between 1 and 4, bounds included, and start at 1.
    */
   private ValueField<Integer> d_fldFine = ValueFields.intFld(Integer.valueOf(1), IntVR.between(1,4, true, true));
   private ValueField<Integer> d_fldCoarse;
   private Runnable d_updateCellCount;
   public RefineMeshDlg(Window owner, final Collection<Grid> targetGrids, final Collection<Grid> allOtherGrids) {
      super(owner, Intl.intl("Refine Mesh"), 9);
      d_fldFine.setCommitOnValidEdit(true);
      d_rbCoarse = new guiRadioButton(Intl.intl("Coarsen Factor:"));
      d_fldCoarse = ValueFields.intFld(Integer.valueOf(1), IntVR.between(1,4, true, true));
      d_fldCoarse.setCommitOnValidEdit(true);
      // Grouping makes the two radio buttons exclusive, and refine starts selected.
      new guiButtonGroup(new AbstractButton[] {d_rbFine, d_rbCoarse});
      d_rbFine.setSelected(true);
      d_rbCoarse.addItemListener(this);
      d_fldCoarse.addValueChangeListener(this);
      d_rbFine.addItemListener(this);
      d_fldFine.addValueChangeListener(this);
      
      final guiTextField numCells = new guiTextField();
      numCells.setHorizontalAlignment(SwingConstants.RIGHT);
      numCells.setEditable(false);
      final guiTextField totalCells = new guiTextField();
      totalCells.setHorizontalAlignment(SwingConstants.RIGHT);
      totalCells.setEditable(false);
      LinkStatus.link(d_rbFine, new Component[] {d_fldFine});
      LinkStatus.link(d_rbCoarse, new Component[] {d_fldCoarse});
      
      GridBagHelper gbc = new GridBagHelper(getDialogPane());
      gbc.addFilledRow(new guiLabel(Intl.intl("Please enter a value from 1 to 4:")));
      gbc.addIdentRow(new Object[] {d_rbFine, d_fldFine});
      gbc.addIdentRow(new Object[] {d_rbCoarse, d_fldCoarse});
      gbc.addFilledRow(new TitleSeparator(Intl.intl("Resulting Cells")));
      gbc.addIdentRow(new Object[] {new guiLabel(Intl.intl("Selected Meshes:")), numCells});
      gbc.addIdentRow(new Object[] {new guiLabel(Intl.intl("All Meshes:")), totalCells});
      // Built after the layout so it can use the two count fields and the grid collections passed
      // to the constructor.
      d_updateCellCount = new Runnable() {
         public void run() {
            double scale = 1;
            if(isRefine()) {
               // An invalid entry stops the recount, so the fields keep their last counts.
               if(!d_fldFine.validateData(false, false)) return;
               scale = d_fldFine.getValue().intValue();
            } else if(isCoarsen()) {
               if(!d_fldCoarse.validateData(false, false)) return;
               // Coarsening becomes a fractional scale; a factor of 2 gives 0.5.
               scale = 1.0/(d_fldCoarse.getValue().intValue());
            }
            long newCount = countCells(targetGrids, scale);
            // Meshes outside the selection keep scale 1, so their current counts are added to give
            // the total.
            long remainderCount = countCells(allOtherGrids, 1);
            numCells.setValue(Long.toString(newCount));
            totalCells.setValue(Long.toString(newCount + remainderCount));            
         }
      };
      // Fills the count fields once when the dialog is built, before the user changes anything.
      updateCellCount();
   }
   
   public static long countCells(Collection<Grid> grids, double factor) {
      long ret = 0;
      for(Grid g : grids) {
         // Each axis count is the number of division entries times the factor, never below 1. For
         // 10 divisions per axis and a factor of 1/3, this gives about 3.33 per axis and about
         // 37.04 in all, and the compound assignment truncates the running total to a long.
         ret += Math.max(1,g.getXDivisions().length*factor) * Math.max(1,g.getYDivisions().length*factor) * Math.max(1,g.getZDivisions().length*factor);
      }
      return ret;
   }
   
   public boolean isCoarsen() { return d_rbCoarse.isSelected(); }
   public boolean isRefine() { return d_rbFine.isSelected(); }
   /**
    * Returns the refine factor, or the reciprocal of the coarsen factor, so 3 gives about 0.333.
    */
   public double getValue() { 
      if(isRefine()) return d_fldFine.getValue().intValue();
      return 1.0/(d_fldCoarse.getValue().intValue());
   }

   private void updateCellCount() {
      // The recount runs later on the event queue, after the current event has finished.
      EventQueue.invokeLater(d_updateCellCount);
   }

   public void itemStateChanged(ItemEvent e) {
      updateCellCount();
   }

   public void propertyChange(PropertyChangeEvent evt) {
      updateCellCount();
   }

}
