package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * defines a group of components for an option field that can be set to
 * "Default", based on an indirect set of values, or to specified direct values.
 * This can be used to fit multiple such fields on one compact panel.
 */

public class RampOptEditor {
   /**
    * Combo index of the "Default" entry, or -1 when the constructor's bitmask leaves that option
    * out.
    */
   public final int IX_DEFAULT;
   public final int IX_FROM_TABLE;

   /**
    * list item for the default value.
    */
   public static final int DEFAULT = 1;

   /**
    * list item for values based on functional representation.
    */
   public static final int CUSTOM = 2;
   
   /**
    * Both labels are used as combo items and compared by reference in getRamp, so the items must
    * be these exact String instances.
    */
   public static final String STR_DEFAULT = Intl.intl("Default");
   public static final String STR_CUSTOM = Intl.intl("Custom");

   private guiComboBox<String> d_combo;
   private guiLabel d_rampLab;
   private ValueField<UnitDouble> d_defaultFld, d_autoFld;
   private JButton d_button;
   private guiPanel d_panel;
   private Hashtable d_tipTable = null;
   private RampAction d_rampAction;



   /**
    * creates a new RampOptEditor with the given text label.
    * @param label
    * @param which a bitmask indicating which options should be added to the
    * combo box.
    */
   public RampOptEditor( String label, int which) {

      //defining ComboBox with ability - when value in it is changed to generate
      //fireActionEvent() method BEFORE calling setValue() method
      d_combo = new PreFireComboBox();
      // Running count of combo items added so far; each enabled option takes the next index, so
      // with both bits set Default is 0 and Custom is 1.
      int sel = -1;

      GridBagLayout mgr = new GridBagLayout();
      GridBagConstraints core = new GridBagConstraints();
      core.fill= GridBagConstraints.HORIZONTAL;
      core.weightx = 1.0;

      // ramp label
      d_rampLab = new guiLabel( label + ":");

      // init editor components
      d_defaultFld = ValueFields.udFld( UnitSystem.getSource( 2));
      // The auto field is sized and kept read-only here but is never added to the panel; clients
      // reach it only through getAutoField.
      d_autoFld = ValueFields.udFld( UnitSystem.getSource( 2));
      d_defaultFld.setEditable( false);
      d_autoFld.setEditable( false);

      d_button = new JButton( Intl.intl("Edit Values") + "...");

      // init editor fields
      TimeFunction auto = TimeFunction.newDefault();
      d_defaultFld.setValue( (UnitDouble) auto.val);
      // The field, the auto field and the button share one size, the field's height with the
      // button's width, so switching options keeps the layout steady.
      Dimension dim = d_defaultFld.getPreferredSize();
      dim.width = d_button.getPreferredSize().width;
      d_defaultFld.setPreferredSize( dim);
      d_autoFld.setPreferredSize( dim);
      d_button.setPreferredSize( dim);

      // editor panel
      d_panel = new guiPanel( mgr);
      // The panel is the Modifiable owner, so an edited ramp marks that panel modified.
      d_rampAction = new RampAction( d_panel);
      d_button.addActionListener( d_rampAction);


      if( (which & DEFAULT) != 0) {
         // Only the first option added starts visible; the init call at the end of the constructor
         // then fixes visibility to match the selection.
         d_defaultFld.setVisible(sel == -1);
         d_combo.addItem( STR_DEFAULT);
         IX_DEFAULT = ++sel;
         d_panel.add( d_defaultFld, core);
      }
      else
         IX_DEFAULT = -1;
      if( (which & CUSTOM) != 0) {
         // Visible only when Default was left out, making Custom the first item.
         d_button.setVisible(sel == -1);
         d_combo.addItem( STR_CUSTOM);
         IX_FROM_TABLE = ++sel;
         d_panel.add( d_button, core);
      }
      else
         IX_FROM_TABLE = -1;

      // Keeps the combo from shrinking below the width of its longest label in the grid bag.
      d_combo.setMinimumSize( d_combo.getPreferredSize());
      init( null);

   }

   /**
    * adds the components of this RampOptEditor to the given guiPanel
    */
   public void addToPanel( guiPanel p, int gridx, int gridy,
     int ilft, int irgh, int itop, int ibtm) {
      // Bottom inset 6 for label and combo; only the editor cell gets the caller's bottom inset.
      GridBagUtil.add( p, getLabel(), gridx+0, gridy, 1, 1, ilft, irgh, itop, 6,
        GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add( p, getCombo(), gridx+1, gridy, 1, 1, ilft, 0, itop, 6,
        GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add( p, getEditor(), gridx+2, gridy, 1, 1, ilft, 0, itop, ibtm,
        GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
   }

   /**
    * updates the visibility of the sub components according to the current
    * combo setting. the parent component probably needs to be revalidated.
    */
   public void updateComponents() {
      // With an option left out its index is -1, which a selection never matches, so its component
      // stays hidden.
      boolean dflt = d_combo.getSelectedIndex() == IX_DEFAULT;
      boolean custom = d_combo.getSelectedIndex() == IX_FROM_TABLE;
      d_defaultFld.setVisible(dflt);
      d_button.setVisible(custom);
      // Keys are boxed combo indices; when a table is set but has no entry for the index, the
      // tooltip is cleared rather than left stale.
      if(d_tipTable != null && d_tipTable.containsKey(new Integer(d_combo.getSelectedIndex())))
    	  d_rampLab.setToolTipText((String)d_tipTable.get(new Integer(d_combo.getSelectedIndex()))); 
      else
    	  d_rampLab.setToolTipText(null); 
      d_panel.revalidate();
   }

   /**
    * return the ramp associated with this editor.
    * if no functional curve could be constructed, returns null to
    * indicate default values.
    */
   public Ramp getRamp() {
      Ramp ramp = null;
      String opt = (String) d_combo.getSelectedItem();
      // Reference comparison: the selection can only be one of the two interned constants added in
      // the constructor.
      if( opt == STR_CUSTOM)
         ramp = d_rampAction.getRamp();
      else if( opt == STR_DEFAULT)
         ramp = null;
      return ramp;
   }

   /**
    * sets this ramp option editor to match the given ramp object.
    * sets to default state if ramp is null.
    */
   public void init( Ramp ramp) {
      // A null ramp means the default option; if Default was left out of the combo this selection
      // does not match any item.
      if( ramp == null) {
         d_combo.setSelectedItem( STR_DEFAULT);
      }
      else if( ramp != null) {
         // The ramp is stored before the selection changes, because the combo fires its event on
         // selection and listeners may read getRamp.
         d_rampAction.setRamp( ramp);
         d_combo.setSelectedItem( STR_CUSTOM);
      }
   }

   /**
    * returns an array of the components owned by this editor.  the labels are
    * intended for the left side, the combo boxes for the middle.  the third
    * element may be used any way the client wishes, including as a row
    * separator.
    */
   public Component[] getComponents() {
      return new Component[] {
        d_rampLab,
        d_combo,
        d_panel
      };
   }

   /**
    * returns the left hand component for this group
    */
   public guiLabel getLabel() { return d_rampLab; }

   /**
    * returns the combo box component for this group.
    */
   public guiComboBox getCombo() { return d_combo; }

   /**
    * returns the optional ramp editor component.
    */
   public guiPanel getEditor() { return d_panel; }

   public JButton getButton() { return d_button; }

   /**
    * returns the optional value field for an auto or default option.
    */
   public ValueField getAutoField() { return d_autoFld; }
   /**
    * Set the data used for tool tips, the values will be used to set the tool tips of the
    * ramp label and the integer values are used as keys to determine when to set/unset
    * 
    * @param tipTable Hashtable with integers as key, and matching string values will be used for the
    * 		  tool tips on the data array
    */
   public void setToolTipLookUp(Hashtable tipTable){
	   d_tipTable = tipTable;
   }
   /** ramp listener helper class */
   public static class RampAction implements ActionListener {

      private Modifiable d_owner;
      private Ramp d_ramp;


      /**
       * Starts with an empty time ramp so the dialog always has a ramp to edit.
       */
      public RampAction( Modifiable owner) {
         d_owner = owner;
         d_ramp = new Ramp( Collections.EMPTY_LIST,
           RampInputs.TIME, 28);
      }

      public Ramp getRamp() { return d_ramp; }
      public void setRamp( Ramp ramp) { d_ramp = ramp; }

      @Override
      public void actionPerformed( ActionEvent e) {
         RampFuncDlg d = RampFuncDlg.newTimeFracDlg( d_ramp);
         if( d.doModal() == 1) {
            Ramp ramp = d.getRamp();
            // Only a changed ramp marks the owner modified; cancelling or confirming an unchanged
            // ramp leaves it untouched.
            if( !theUtil.equal( d_ramp, ramp)) {
               d_ramp = ramp;
               d_owner.setModified( true);
            }
         }
      }
   }

   /**
    * our special guiComboBox which fires updates prior to data changes.
    */
   private class PreFireComboBox extends guiComboBox {
      /**
       * Visibility is updated before listeners run, so listeners see the sub components that match
       * the new selection.
       */
      protected void fireActionEvent() {
         // always do updates prior to firing the event.
         updateComponents();
         super.fireActionEvent();
      }
   }

}
