/*
 * Edits one Reaction through four tabs below a description field: fuel, fire suppression,
 * byproducts and advanced custom entries. The host calls init to enable the panel and copy a
 * reaction into the widgets. It calls preview to validate and write the widgets into a reaction as
 * interim state, and commit to write them inside a one-time task run by the task manager. Saving
 * always copies the description and advanced entries, but copies each of the other three tab
 * panels only when that panel reports itself modified. The fuel tab swaps card panels and filters
 * the species list by fuel type, and the byproducts tab rejects CO plus soot yields above one.
 */
package eltabex.gui.reaction;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;

/**
 * Serves as its own editor panel for IEditor<Reaction>; the three tab panels are inner classes so
 * they can reach shared fields such as d_tabs.
 */
public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {

   private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
   private guiTextField d_fyiFld;
   private ReactionList d_reacList = EltaBex.getApp().getMediator().getReactions();
   /**
    * Holds the four tabs; ByproductsPanel selects its own tab here when validation fails with
    * focus requested.
    */
   private final JTabbedPane d_tabs;
   private final FuelPanel d_fuelPanel = new FuelPanel();
   private final FireSupPanel d_fireSupPanel = new FireSupPanel();
   private final ByproductsPanel d_byproductsPanel = new ByproductsPanel();
   private final CustomFDSPanel d_advancedPnl = new CustomFDSPanel(7);
   
   public ReactionConfigPanel() {
      
      // Set up tabs.
      d_tabs = new JTabbedPane();
      // The tab panels are created as field initializers, so they already exist when added here;
      // tab order is the order the user sees.
      d_tabs.addTab(Intl.intl("Fuel"), d_fuelPanel);
      d_tabs.addTab(Intl.intl("Fire Suppression"), d_fireSupPanel);
      d_tabs.addTab(Intl.intl("Byproducts"), d_byproductsPanel);
      d_tabs.addTab(Intl.intl("Advanced"), d_advancedPnl);
      
      // Set up main UI.
      getEditorPanel().setLayout(new GridBagLayout());
      d_fyiFld = new guiTextField();
      GridBagHelper helper = new GridBagHelper(getEditorPanel());
      Object[] row = {Intl.intl("Description:"), d_fyiFld, 1.};
      helper.addRow(row);
      row = new Object[] {d_tabs, new double[]{1.,1.}, GridBagHelper.REMAINING};
      helper.addRow(row);

      // The editor starts disabled and unmodified; init enables it only once it receives a
      // non-null reaction.
      setEnabled(false);
      setModified(false);
   }

   @Override
   public void setEnabled(boolean enabled){
      super.setEnabled(enabled);
      d_fyiFld.setEnabled(enabled);
      d_byproductsPanel.setEnabled(enabled);
      d_fireSupPanel.setEnabled(enabled);
      d_fuelPanel.setEnabled(enabled);
      d_advancedPnl.setEnabled(enabled);
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }

   @Override
   public void init(Reaction data) {
      setEnabled(data != null);
      if (data != null)
         loadReactions(data);
      setModified(false);
   }
   
   @Override
   public Reaction preview(final Reaction reaction){
      if (!validateData(false, false))
         return null;

      saveReaction(reaction, true);
      return reaction;
   }
   
   @Override
   public Reaction commit(final Reaction dataObj) {

      AOneTimeTask task = new AOneTimeTask() {
         @Override
         public void run() {
               saveReaction(dataObj, false);
         }
      };
      EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Reaction"));
      setModified(false);
      return dataObj;
   }
   
   /**
    * Copies the description and each tab's values from the reaction. The advanced panel is cleared
    * first so entries from a previously loaded reaction don't remain, then loaded with a
    * one-element set and a wrapper carrying the reaction's force-write flag.
    */
   public void loadReactions(Reaction reaction){

      d_fyiFld.setText(reaction.getFYI());
      d_fuelPanel.loadData(reaction);
      d_fireSupPanel.loadData(reaction);
      d_byproductsPanel.loadData(reaction);

      d_advancedPnl.clear();
      d_advancedPnl.load(Collections.singleton(reaction), 
         new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(reaction.isForceWrite()), 1));
   }
  
   /**
    * Always writes the description and the advanced entries. The fuel, fire suppression and
    * byproduct values are written only when their panel reports itself modified, so unchanged tabs
    * leave the reaction's existing values alone; only the fuel tab receives the preview flag.
    */
   public void saveReaction(final Reaction reaction, final boolean preview) {
      
      reaction.setFYI(d_fyiFld.getText());
      
      if (d_fuelPanel.isModified())
         d_fuelPanel.saveData(reaction, preview);
      if (d_fireSupPanel.isModified())
         d_fireSupPanel.saveData(reaction);
      if (d_byproductsPanel.isModified())
         d_byproductsPanel.saveData(reaction);

      d_advancedPnl.save(Collections.singleton(reaction));   
    }
   
   /////////////////////////////////////////////////////////////////////////
   // FIRE SUPPRESSION PANEL - CLASS
   /////////////////////////////////////////////////////////////////////////
   
   private class FireSupPanel extends guiPanel{
      /**
       * Its selection becomes the reaction's suppression flag, and the constructor links the two
       * temperature labels and fields to it.
       */
      private guiCheckBox d_fireSupCB;
      private ValueField<UnitDouble> d_critFlameTemp;
      private ValueField<UnitDouble> d_autoIgnitionTemp;

      public FireSupPanel(){
         setLayout(new GridBagLayout());

         d_fireSupCB = new guiCheckBox(Intl.intl("Enable Fire Suppression"));
         // Both temperature fields use the same unit source and accept an empty entry, whose
         // getValue result saveData hands straight to the reaction.
         d_critFlameTemp = ValueFields.udFld(UnitSystem.getSource(1));
         d_critFlameTemp.setNullAllowed(true);
         d_autoIgnitionTemp = ValueFields.udFld(UnitSystem.getSource(1));
         d_autoIgnitionTemp.setNullAllowed(true);

         // y advances only on the last cell of each row, so each label shares a row with its field
         // and the separator shares the first row with the checkbox.
         int y = 0;
         guiLabel temp_l = new guiLabel(Intl.intl("Critical Flame Temperature:"));
         GridBagUtil.add(this, d_fireSupCB, 0, y, 1, 1, 12, 12, 6, 6, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL), 1, y++, 3, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, temp_l, 0, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_critFlameTemp, 2, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         guiLabel autoTemp_l = new guiLabel(Intl.intl("Automatic Ignition Temperature:"));
         GridBagUtil.add(this, autoTemp_l, 0, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_autoIgnitionTemp, 2, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
         
         // Each of the two labels and two fields gets its own LinkStatus.link call against the
         // checkbox.
         LinkStatus.link(d_fireSupCB, new Component[]{temp_l});
         LinkStatus.link(d_fireSupCB, new Component[]{d_critFlameTemp});
         LinkStatus.link(d_fireSupCB, new Component[]{autoTemp_l});
         LinkStatus.link(d_fireSupCB, new Component[]{d_autoIgnitionTemp});
      }
    
      /**
       * The auto-ignition field is set only when the stored value is a CONSTANT variant; for any
       * other variant type the field is left as it was.
       */
      public void loadData(Reaction reaction){
         d_fireSupCB.setSelected(reaction.allowSuppression());
         d_critFlameTemp.setValue(reaction.getCritFlameTemp());
         if (reaction.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT)
            d_autoIgnitionTemp.setValue((UnitDouble)reaction.getAutoIgnitionTemp().val);
      }
      
      /**
       * Writes all three values regardless of the checkbox, so temperatures entered while
       * suppression is off are still stored.
       */
      public void saveData(Reaction reaction){
         reaction.setSuppression(d_fireSupCB.isSelected());
         reaction.setCritFlameTemp(d_critFlameTemp.getValue());
         reaction.setAutoIgnitionTemp(d_autoIgnitionTemp.getValue());
      }
   }
   
   /////////////////////////////////////////////////////////////////////////
   // FUEL PANEL - CLASS
   /////////////////////////////////////////////////////////////////////////
   
   private class FuelPanel extends guiPanel {
      
      private final CardLayout d_specCL;
      /**
       * Switches d_compCardPanel between the composition fields (SHOWCOMP) and an empty panel
       * (SHOWNULL).
       */
      private final CardLayout d_compCL;
      private final guiPanel d_specCardPanel; // Shows either the species selector or the default fuel note.
      private final guiPanel d_compCardPanel;
      
      /**
       * The three fuel-type labels are translated strings that serve as the combo items and as the
       * values the selection is compared against with equals, so the two stay consistent under any
       * locale. The card names below are fixed keys that are never shown.
       */
      private final String DEFAULT = Intl.intl("Simple Chemistry Model");
      private final String PREDEF = Intl.intl("Predefined");
      private final String USERDEF = Intl.intl("User Defined");
      private final String SHOWCOMP = "COMPOSITION";
      private final String SHOWSPEC = "SPECIES";
      private final String SHOWNULL = "BLANK";

      private final guiLabel d_specLab;

      private final guiLabel  d_carbonLab;
      private final guiLabel  d_hydrogenLab;
      private final guiLabel  d_oxygenLab;
      private final guiLabel  d_nitrogenLab;

      private final guiComboBox d_fuelTypeCombo;
      /**
       * Declared as guiComboBox but built as an ExSpecComboBox, and cast to PyroComboBox each time
       * a filter is set.
       */
      private guiComboBox d_specCombo;
      private final JButton   d_editSpecs;
 
      private final guiDoubleField d_carbon;
      private final guiDoubleField d_hydrogen;
      private final guiDoubleField d_oxygen;
      private final guiDoubleField d_nitrogen;
      
      public FuelPanel() {
         setLayout(new GridBagLayout());

         d_specCL = new CardLayout();
         d_compCL = new CardLayout();

         final guiPanel specPanel = new guiPanel(new GridBagLayout());
         final guiPanel compPanel = new guiPanel(new GridBagLayout());

         d_specCardPanel = new guiPanel(d_specCL);
         d_compCardPanel = new guiPanel(d_compCL);

         guiPanel nullSpecPanel = new guiPanel(new GridBagLayout());
         guiLabel defaultPnl_l = new guiLabel(Intl.intl("Fuel assumed to contain only C, O, H, and N."));
         defaultPnl_l.setFont(defaultPnl_l.getFont().deriveFont(Font.ITALIC));
         GridBagUtil.add(nullSpecPanel, defaultPnl_l, 0, 0, 1, 1, 6, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.addGlue(nullSpecPanel);

         // Both card panels register a SHOWNULL card, so the same key hides either the selector or
         // the composition fields.
         d_specCardPanel.add(specPanel, SHOWSPEC);
         d_compCardPanel.add(compPanel, SHOWCOMP);
         
         d_specCardPanel.add(nullSpecPanel, SHOWNULL);
         d_compCardPanel.add(new guiPanel(), SHOWNULL);
         
         guiLabel fuelType_l = new guiLabel(Intl.intl("Fuel Type:"));
         d_specLab = new guiLabel(Intl.intl("Fuel Species:"));

         // Item order here is the order shown in the fuel type combo.
         d_fuelTypeCombo = new guiComboBox(new Object[]{DEFAULT, PREDEF, USERDEF});
         
         PyroMod mediator = EltaBex.getApp().getMediator();
         d_specCombo = new ExSpecComboBox(mediator.getExSpecList());
         // Fixes the preferred width at 100 while keeping the combo's natural height.
         d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));

         d_editSpecs = new JButton(Intl.intl("Edit Species") + "...");
         // Opens the species editor on whatever species the combo currently shows; the source
         // check limits it to events from a button.
         ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               if (e.getSource() instanceof JButton)
                  Actions.editSpecies((ExSpec)d_specCombo.getSelectedItem());
            }
         };
         d_editSpecs.addActionListener(al);
         
         // Each atom count is bounded below by zero.
         d_carbon = new guiDoubleField(DoubleVR.above(0., true));
         d_hydrogen = new guiDoubleField(DoubleVR.above(0., true));
         d_oxygen = new guiDoubleField(DoubleVR.above(0., true));
         d_nitrogen = new guiDoubleField(DoubleVR.above(0., true));
         
         TitleSeparator comp_l = new TitleSeparator(Intl.intl("Composition"));
         d_carbonLab = new guiLabel(Intl.intl("Carbon atoms") + ":");
         d_hydrogenLab = new guiLabel(Intl.intl("Hydrogen atoms") + ":");
         d_oxygenLab = new guiLabel(Intl.intl("Oxygen atoms") + ":");
         d_nitrogenLab = new guiLabel(Intl.intl("Nitrogen atoms") + ":");
         
         // JComboBox fires a deselect and a select event for each change and none when the same
         // item is selected again. This handler ignores the event kind and reads the current
         // selection, so both events take the same branch. loadData calls the matching method
         // itself to cover an unchanged selection.
         d_fuelTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
               if (d_fuelTypeCombo.getSelectedItem().equals(DEFAULT))
                  defaultSelected();
               else if (d_fuelTypeCombo.getSelectedItem().equals(PREDEF))
                  predefSelected();
               else
                  userDefSelected();
            }});

         // ********** SPECIES PANEL **********
         int y = 0;
         GridBagUtil.add(specPanel, d_specLab, 0, y, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(specPanel, d_specCombo, 1, y, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(specPanel, d_editSpecs, 2, y, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.addGlue(specPanel);


         // ********** COMPOSITION PANEL **********
         y = 0;
         GridBagUtil.add(compPanel, comp_l, 0, y++, 5, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_carbonLab, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_carbon, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_hydrogenLab, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_hydrogen, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_oxygenLab, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_oxygen, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_nitrogenLab, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(compPanel, d_nitrogen, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.addVerticalGlue(compPanel);

         // ********** CARD LAYOUT **********
         y = 0;
         GridBagUtil.add(this, fuelType_l, 0, y, 1, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_fuelTypeCombo, 1, y++, 1, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_specCardPanel, 0, y++, 2, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 0., 0., GridBagConstraints.NORTHWEST);
         GridBagUtil.add(this, d_compCardPanel, 0, y, 5, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1., 0., GridBagConstraints.NORTHWEST);
         GridBagUtil.addVerticalGlue(this);
      }

      /**
       * Accepts every species and shows the composition fields, with the note in place of the
       * species selector. It selects the default fuel fetched with false, but saveData fetches the
       * default fuel again rather than reading the combo.
       */
      private void defaultSelected(){
         ((PyroComboBox)d_specCombo).setFilter(new Predicate<ExSpec>(){
            @Override
            public boolean test(ExSpec spec){
               return true;
            }
         });
         d_compCL.show(d_compCardPanel, SHOWCOMP);
         d_specCL.show(d_specCardPanel, SHOWNULL);
         d_specCombo.setSelectedItem(ExSpecList.getDefaultFuel(false));
      }
      
      /**
       * Limits the combo to species whose names are predefined and shows the selector alone;
       * saveData gives predefined fuels an all-zero composition.
       */
      private void predefSelected(){
         ((PyroComboBox)d_specCombo).setFilter(new Predicate<ExSpec>(){
            @Override
            public boolean test(ExSpec spec){
               return ExSpecList.isPredefinedSpecies(spec.getName());
            }
         });
         d_specCL.show(d_specCardPanel, SHOWSPEC);
         d_compCL.show(d_compCardPanel, SHOWNULL);
      }

      /**
       * Offers only species that are not predefined and whose type is not 4, the type loadData
       * treats as the default fuel. Both the selector and the composition fields are shown.
       */
      private void userDefSelected(){
         ((PyroComboBox)d_specCombo).setFilter(new Predicate<ExSpec>(){
            @Override
            public boolean test(ExSpec spec){
               return (!ExSpecList.isPredefinedSpecies(spec.getName()) && spec.getType() != 4);
            }
         });
         d_compCL.show(d_compCardPanel, SHOWCOMP);
         d_specCL.show(d_specCardPanel, SHOWSPEC);
      }

      
      @Override
      public boolean validateData(boolean argDoDisplayMsg, boolean argDoFocus) {
         boolean check = true;
         if (argDoDisplayMsg){
            check = Actions.isValidSpecies((ExSpec)d_specCombo.getSelectedItem());
            if (!check){
               guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
               return false;
            }
         }
         
         return check && super.validateData(argDoDisplayMsg, argDoFocus);
      }
      
      /**
       * Chooses the fuel type from the stored fuel: null or type 4 means Simple Chemistry Model, a
       * predefined name means Predefined, and anything else User Defined. The stored fuel is then
       * selected after that branch has set the combo's filter. All four atom counts are loaded
       * whatever the type, even when the composition card is hidden.
       */
      public void loadData(final Reaction reaction){
         if (reaction.getFuel() == null || reaction.getFuel().getType() == 4){
            d_fuelTypeCombo.setSelectedItem(DEFAULT);
            defaultSelected();
         }
         else if (ExSpecList.isPredefinedSpecies(reaction.getFuel().getName())) {
            d_fuelTypeCombo.setSelectedItem(PREDEF);
            predefSelected();
         }
         else {
            d_fuelTypeCombo.setSelectedItem(USERDEF);
            userDefSelected();
         }

         // Species
         d_specCombo.setSelectedItem(reaction.getFuel());
         
         // Composition
         d_carbon.setValue(reaction.getC());
         d_hydrogen.setValue(reaction.getH());
         d_oxygen.setValue(reaction.getO());
         d_nitrogen.setValue(reaction.getN());
      }
      
      /**
       * @param preview is true if the modifications saved by this method are
       * merely interim over the course of an editing session. This method is
       * called again at the end of the session, and then preview is false.
       */
      public void saveData(final Reaction reaction, final boolean preview){
         // For Simple Chemistry Model the fuel comes from getDefaultFuel with the inverse of
         // preview, so interim saves pass false and the final save passes true. The other types
         // take the combo's selected species.
         if (d_fuelTypeCombo.getSelectedItem().equals(DEFAULT))
            reaction.setFuel(ExSpecList.getDefaultFuel(!preview));
         else
            reaction.setFuel((ExSpec)d_specCombo.getSelectedItem());
         // Predefined fuels get an all-zero composition through setFuelComp, and the other two
         // types copy the four atom counts. With User Defined and C=3, H=8, O=0, N=0 those four
         // values are written; switching to Predefined stores 0, 0, 0, 0 instead.
         if (!d_fuelTypeCombo.getSelectedItem().equals(PREDEF)){
            reaction.setC(d_carbon.getValue());
            reaction.setH(d_hydrogen.getValue());
            reaction.setO(d_oxygen.getValue());
            reaction.setN(d_nitrogen.getValue());
         }
         else 
            reaction.setFuelComp(0.0, 0.0, 0.0, 0.0);
     }
   }

   /////////////////////////////////////////////////////////////////////////
   // BYPRODUCTS PANEL - CLASS
   /////////////////////////////////////////////////////////////////////////
   
   private class ByproductsPanel extends guiPanel {

      /**
       * The two radio buttons share a ButtonGroup, so at most one is selected, and loadData always
       * selects one of them.
       */
      private guiRadioButton d_epumRB;
      private guiRadioButton d_hocRB;
      private guiCheckBox d_ideal;
      private ValueField<UnitDouble> d_epum;
      private ValueField<UnitDouble> d_hoc;
      /**
       * When unchecked, saveData stores null as the reaction's radiative fraction.
       */
      private guiCheckBox d_radFracCB;
      /**
       * Its allowed range is taken from the radiation transport settings.
       */
      private ValueField<Double> d_radFraction;

      private guiDoubleField d_co;
      private guiDoubleField d_soot;
      private guiDoubleField d_hFraction;
      
      public ByproductsPanel(){
         
         super();
         setLayout(new GridBagLayout());
         
         guiLabel energyTitle_l = new guiLabel(Intl.intl("Energy Released") + ":"); 
         d_epumRB = new guiRadioButton(Intl.intl("Specify release per unit mass oxygen") + ":");
         d_hocRB = new guiRadioButton(Intl.intl("Specify heat of combustion") + ":");

         // Both energy fields use one unit source, so switching the radio button does not change
         // the unit shown.
         d_epum = ValueFields.udFld(UnitSystem.getSource(48));
         d_hoc = ValueFields.udFld(UnitSystem.getSource(48));
         
         d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
         d_radFraction = ValueFields.doubleFld(SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE);

         d_ideal = new guiCheckBox(Intl.intl("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
         // The CO, soot and hydrogen fraction fields each accept 0 to 1 inclusive; validateData
         // further limits CO plus soot to at most 1.
         d_co = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
                  
         d_soot = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
         
         d_hFraction = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
         
         guiLabel co_l = new guiLabel(Intl.intl("<html>CO Yield (Y<sub>co</sub>):</html>"));
         guiLabel soot_l = new guiLabel(Intl.intl("<html>Soot Yield (Y<sub>s</sub>):</html>"));
         guiLabel H_l = new guiLabel(Intl.intl("Hydrogen Fraction:"));
         
         int y = 0;
         GridBagUtil.add(this, energyTitle_l, 0, y++, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_epumRB, 0, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_epum, 2, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_hocRB, 0, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_hoc, 2, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_radFracCB, 0, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_radFraction, 2, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         
         GridBagUtil.add(this, d_ideal, 0, y++, 4, 1, 0, 30, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

         GridBagUtil.add(this, co_l, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_co, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, soot_l, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_soot, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, H_l, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_hFraction, 1, y++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
         
         GridBagUtil.addGlue(this);
         
         // Grouping makes the radio buttons mutually exclusive; each one, and the radiative
         // checkbox, is linked to its own value field.
         ButtonGroup energyReleaseBG = new ButtonGroup();
         energyReleaseBG.add(d_epumRB);
         energyReleaseBG.add(d_hocRB);
         
         LinkStatus.link(d_epumRB, new Component[]{d_epum});
         LinkStatus.link(d_hocRB, new Component[]{d_hoc});
         LinkStatus.link(d_radFracCB, new Component[]{d_radFraction});
      }
      
      /**
       * The oxygen-based energy value is always loaded, but heat of combustion only from a
       * CONSTANT variant. The radio choice follows the stored energy type, and any value other
       * than EPUMO2 selects heat of combustion.
       */
      private void loadData(Reaction reaction){
         d_epum.setValue(reaction.getEpumo2());
         if (reaction.getHeatOfCombustion().getType() == Variant.Type.CONSTANT)
            d_hoc.setValue((UnitDouble)reaction.getHeatOfCombustion().val);
         if (reaction.getEnergyType() == Reaction.EnergyRelease.EPUMO2)
            d_epumRB.setSelected(true);
         else
            d_hocRB.setSelected(true);
         
         d_ideal.setSelected(reaction.isIdeal());
         
         // A DEFAULT radiative fraction unchecks the box and shows 0.35 in the field. Any other
         // variant is cast to UnitDouble, and its raw value is shown with the box checked.
         Variant vrad = reaction.getRadiativeFraction();
         if (vrad.getType() == Variant.Type.DEFAULT) {
            d_radFracCB.setSelected(false);
            d_radFraction.setValue(0.35);
         } else {
            d_radFracCB.setSelected(true);
            d_radFraction.setValue(((UnitDouble)vrad.val).getRawValue());
         }

         d_co.setValue(reaction.getCOYield());
         d_soot.setValue(reaction.getSootYield());
         d_hFraction.setValue(reaction.getSootHFraction());
      }
      
      /**
       * Both energy values are written whatever the radio choice, and the energy type records
       * which one applies. The radiative-fraction branch runs for either radio choice: checked
       * stores the field value through SIUS.newud, unchecked stores null.
       */
      public void saveData(Reaction reaction) {
         reaction.setEpumo2(d_epum.getValue());
         reaction.setHeatOfCombustion(d_hoc.getValue());
         if (d_epumRB.isSelected())
            reaction.setEnergyType(Reaction.EnergyRelease.EPUMO2);
         else
            reaction.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
            
            if (d_radFracCB.isSelected())
               reaction.setRadiativeFraction(SIUS.newud(d_radFraction.getValue(),
                  28));
            else
               reaction.setRadiativeFraction(null);

         // Yields and the ideal flag are copied as entered; their 0 to 1 ranges and the combined
         // limit are enforced by the fields and validateData, not here.
         reaction.setCOYield(d_co.getValue());
         reaction.setSootYield(d_soot.getValue());
         reaction.setSootHFraction(d_hFraction.getValue());
         reaction.setIdeal(d_ideal.isSelected());
      }

      @Override
      public boolean validateData(boolean argDoDisplayMsg, boolean argDoFocus) {
         if (!super.validateData(argDoDisplayMsg, argDoFocus))
            return false;

         if (d_co.getValue() + d_soot.getValue() > 1.0){
            if (argDoDisplayMsg)
               guiDialog.showInvalidEntryMessage(this, Intl.intl("Yield values must add up to one or less."));
            if (argDoFocus)
               d_tabs.setSelectedComponent(d_byproductsPanel);
            return false;
         }
         return true;
      }
   }
}
