/*
 * Swing editor for one Material: the outer panel picks Solid or Liquid and swaps in the matching
 * tab set, and load and save pass through inner panels for thermal properties, liquid pyrolysis
 * and solid pyrolysis, plus a shared advanced panel. init loads a material, or disables the editor
 * on null. preview validates and then writes the form into the given material. commit writes it
 * inside a task run by the mediator's task manager. loadSurface sets d_currentMaterial before the
 * inner panels load, and the byproduct tables read it so that a material is never offered as its
 * own residue. Values entered as ramp tables live in RampAction objects between dialog edits and
 * are read back on save.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.RampFuncDlg;
import eltabex.unitsystem.PyroUnitSrc;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.theUtil;

/**
 * Editor panel for a Material; as an IEditor it is driven by init, preview and commit, and
 * getEditorPanel hands back the panel itself.
 */
public class MaterialPanel extends guiPanel implements IEditor<Material>
{
   private final guiTextField      d_matID;
   private final guiTextField      d_fyi;
   private final guiComboBox<String> d_profileListBox;
   private final JTabbedPane       d_tabs;
   private final guiDialog         d_parent;
   /**
    * Alias of this panel, used by the anonymous listeners of the inner panels to mark the whole
    * editor modified and to parent confirm dialogs.
    */
   private final MaterialPanel     d_matPanel;
   private final ThermPropsPanel   d_thermPropsPanel;
   private final LiquidPyrolysisPanel
                                   d_liquidPyrolysisPanel;
   private final SolidPyrolysisPanel
                                   d_solidPyrolysisPanel;
   private final CustomFDSPanel    d_advancedPnl;
   /**
    * Captured once in the constructor and read by updateReacDisplay to pick the units in which the
    * selected reaction's values are shown.
    */
   private UnitSystem              d_currentUS;        // keep track of the current unit system
   private final MaterialManager   d_matMgr;
   private ExSpecList              d_exSpecList;
   /**
    * Set by loadSurface before any inner panel loads; the byproduct tables and the reaction
    * dialogs use it to leave this material out of the residue choices.
    */
   private Material                d_currentMaterial;

   /**
    * The combo box holds these same String instances, so saveMaterial can compare the selected
    * item by reference with == and get a match.
    */
   public static final String LIQUID = Intl.intl( "Liquid Fuel" );
   public static final String SOLID = Intl.intl( "Solid" );
   public static final String THERMAL_PROPERTIES = Intl.intl( "Thermal Properties" );
   public static final String PYROLYSIS = Intl.intl( "Pyrolysis" );

   /**
    * Builds every inner panel up front and reuses them, swapping only which ones sit in the tab
    * pane; the editor starts disabled and unmodified until init supplies a material.
    */
   public MaterialPanel( guiDialog parent )
   {
      d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
      PyroMod mod = EltaBex.getApp().getMediator();
      d_matMgr = mod.getMaterialMgr();
      d_exSpecList = mod.getExSpecList();
      d_matPanel = this;
      setLayout( new GridBagLayout() );
      d_parent = parent;

      guiLabel matLabel = new guiLabel( Intl.intl( "Material ID:" ) );
      d_matID = new guiTextField();
      d_matID.setEditable( false );

      guiLabel fyiLabel = new guiLabel( Intl.intl( "Description:" ) );
      d_fyi = new guiTextField();
      d_fyi.setToolTipText( "FYI" );

      d_thermPropsPanel = new ThermPropsPanel(  );
      d_liquidPyrolysisPanel = new LiquidPyrolysisPanel(  );
      d_solidPyrolysisPanel = new SolidPyrolysisPanel(  );
      d_advancedPnl = new CustomFDSPanel( 7 );


      //====================================paint GUI==============================

      int row = 0;
      GridBagUtil.add( this, matLabel,
                       0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
      GridBagUtil.add( this, d_matID,
                       1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST );
      GridBagUtil.add( this, fyiLabel,
                       0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
      GridBagUtil.add( this, d_fyi,
                       1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST );

      // Solid is listed first, so it is the default selection; until a material is loaded the tab
      // pane shows only an empty Properties tab.
      d_profileListBox = new guiComboBox( new Object[]{ SOLID, LIQUID } );

      // Rebuilds the tab set whenever the material type changes. A combo switch fires one event
      // for the deselected item and one for the selected item, so the tabs are rebuilt twice and
      // the second rebuild, for the new item, is the one that stays.
      d_profileListBox.addItemListener( new ItemListener()
      {
         public void itemStateChanged( ItemEvent e )
         {
            String matType = e.getItem().toString();

            // The tab index is remembered so the user stays on the same tab (for example
            // Pyrolysis) after the set is rebuilt.
            int selectedIndex = d_tabs.getSelectedIndex();
            d_tabs.removeAll();
            // Also fires when loadSurface selects the type in code, which is why init clears the
            // modified flag again after loading.
            setModified( true );

            if ( matType.equals( LIQUID ) )
            {
               d_tabs.addTab( THERMAL_PROPERTIES, d_thermPropsPanel );
               d_tabs.addTab( PYROLYSIS, d_liquidPyrolysisPanel );
            }

            else if ( matType.equals( SOLID ) )
            {
               d_tabs.addTab( THERMAL_PROPERTIES, d_thermPropsPanel );
               d_tabs.addTab( PYROLYSIS, d_solidPyrolysisPanel );
            }
            else
            {
               // Fallback for any item other than the two type constants: an empty Properties tab
               // followed by Advanced.
               d_tabs.addTab( Intl.intl( "Properties" ),
                              getEmptyPanel() );
            }

            d_tabs.addTab( Intl.intl( "Advanced" ),
                           d_advancedPnl );
            // The old index is restored only when there is more than the Advanced tab; both type
            // layouts have three tabs, so an index taken from one fits the other.
            if ( d_tabs.getTabCount() > 1 )
            {
               d_tabs.setSelectedIndex( selectedIndex );
            }

         }
      } );

      guiLabel comboLabel = new guiLabel( Intl.intl( "Material Type" ) + ":" );
      GridBagUtil.add( this, comboLabel,  0, row,   1, 1, 0,0,6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
      GridBagUtil.add( this, d_profileListBox,  1, row++,   3, 1, 0,0,6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );

      // The item listener above reads d_tabs only when an event fires, so the field can be
      // assigned here, after the listener is registered.
      d_tabs = new JTabbedPane();
      d_tabs.addTab( Intl.intl( "Properties" ), getEmptyPanel() );

      // Preferred size is measured over all four content panels, so the dialog keeps one size
      // whichever tab set is showing.
      d_tabs.setPreferredSize( PyroGuiUtil.determineMinimumTabbedPaneSize( d_thermPropsPanel, d_liquidPyrolysisPanel, d_solidPyrolysisPanel, d_advancedPnl ) );

      GridBagUtil.add( this, d_tabs, 0, row++, 100, 1,
                       0, 0, 0, 0, 1, 1.0, 1.0 );

      setEnabled( false );
      setModified( false );
   }

   /**
    * A null material disables the editor and leaves the fields as they were; otherwise the tabs
    * and the ID and description fields are filled from it.
    */
   public void init( Material surf )
   {
      setEnabled( surf != null );

      if( surf != null )
      {
         loadSurface( surf );
         d_matID.setText( surf.getName() );
         d_fyi.setText( surf.getFYI() );
      }

      // Loading selects combo items and list rows whose listeners call setModified(true), so the
      // flag is cleared last to leave a freshly loaded material unmodified.
      setModified( false );
   }


   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );
   }

   /**
    * Validates without showing messages or moving focus; on failure it returns null and leaves mat
    * untouched. Unlike commit, it does not copy the description text.
    */
   public Material preview( Material mat )
   {
      if( !validateData( false, false ) )
      {
         return null;
      }

      saveMaterial(mat);

      return mat;
   }

   /**
    * Runs the write inside an AOneTimeTask passed to the mediator's task manager under the "Edit
    * Material" label, then clears the modified flag and returns the same material object.
    */
   public Material commit( final Material mat )
   {
      AOneTimeTask task = new AOneTimeTask()
      {
         public void run()
         {
            saveMaterial(mat );
            mat.setFYI(d_fyi.getText());
         }
      };

      PyroMod mod = EltaBex.getApp().getMediator();
      mod.getTaskManager().exec( task, Intl.intl( "Edit Material" ) );
      setModified( false );

      return mat;
   }

   /**
    * Writes the form into mat. Thermal properties and pyrolysis are taken only for Solid or
    * Liquid; the advanced settings are saved in every case.
    */
   private void saveMaterial( Material mat )
   {
      String matType = (String) d_profileListBox.getSelectedItem();

      // Reference comparison works because the combo box items are the SOLID and LIQUID constants
      // themselves.
      if( matType == SOLID )
      {
         mat.setThermalProps(d_thermPropsPanel.saveData());
         mat.setPyrolysis(d_solidPyrolysisPanel.saveData());
      }
      else if( matType == LIQUID )
      {
         mat.setThermalProps(d_thermPropsPanel.saveData());
         mat.setPyrolysis( d_liquidPyrolysisPanel.saveData());
      }

      d_advancedPnl.save( Collections.singleton( mat ) );
   }

   /**
    * Fills the tabs from mat. Anything that is not solid is treated as liquid, so
    * mat.getPyrolysis() must then be a LiquidPyrolysis or the cast fails.
    */
   private void loadSurface( Material mat )
   {
      int selectedIndex = d_tabs.getSelectedIndex();
      d_tabs.removeAll();


      // Must come before clearPanels and the loadData calls, because the byproduct panels build
      // their residue options from d_currentMaterial.
      d_currentMaterial = mat;
      clearPanels();

      if ( mat.isSolid() )
      {
         d_tabs.add( THERMAL_PROPERTIES, d_thermPropsPanel );
         d_thermPropsPanel.loadData( mat.getThermalProps() );
         d_tabs.add( PYROLYSIS, d_solidPyrolysisPanel );
         d_solidPyrolysisPanel.loadData( (SolidPyrolysis) mat.getPyrolysis() );
         // If the type differs from the current selection, this fires the combo listener, which
         // rebuilds the same tabs again; if it is already selected, no event fires.
         d_profileListBox.setSelectedItem( SOLID );
      }
      else
      {
         d_tabs.add( THERMAL_PROPERTIES, d_thermPropsPanel );
         d_thermPropsPanel.loadData( mat.getThermalProps() );
         d_tabs.addTab( PYROLYSIS, d_liquidPyrolysisPanel );
         d_liquidPyrolysisPanel.loadData( (LiquidPyrolysis) mat.getPyrolysis() );
         d_profileListBox.setSelectedItem( LIQUID );
      }

      d_tabs.add( Intl.intl( "Advanced" ), d_advancedPnl );
      d_advancedPnl.clear();
      // The advanced panel is cleared and then reloaded with this one material and a wrapper
      // carrying its force-write flag.
      d_advancedPnl.load( Collections.singleton( mat ),
                          ( new CustomFDSPanel.AdvPropWrapper( mat.isForceWrite(), 1 )) );
      if ( d_tabs.getTabCount() > 1 )
      {
         d_tabs.setSelectedIndex( selectedIndex );
      }
   }

   /**
    * Passing null to each loadData resets that panel to the defaults of a freshly constructed
    * domain object, so no values from the previous material remain.
    */
   private void clearPanels()
   {
      d_thermPropsPanel.loadData( (ThermalProps) null );
      d_liquidPyrolysisPanel.loadData( (LiquidPyrolysis) null );
      d_solidPyrolysisPanel.loadData( (SolidPyrolysis) null );
      d_advancedPnl.clear();
   }

   public guiPanel getEditorPanel()
   {
      return this;
   }


   /**
    * Returns a new blank panel on every call, so each rebuild gets its own placeholder component.
    */
   private guiPanel getEmptyPanel()
   {
      return new guiPanel();
   }

   /**
    * Thermal-property tab. Specific heat and conductivity can each be either a constant field or a
    * ramp table; the combo index (0 constant, 1 custom) decides which component is shown and which
    * kind of value saveData builds.
    */
   private class ThermPropsPanel extends guiPanel
   {
      private final ValueField<UnitDouble> d_density;
      private final ValueField<UnitDouble> d_specHeat;
      private final ValueField<UnitDouble> d_conductivity;
      private final ValueField<UnitDouble> d_absCoef;
      private final guiDoubleField     d_emissivity;
      private final JButton d_specHeatButton;
      private final JButton d_conductivityButton;
      private final RampAction         d_specHeatAction;
      private final RampAction         d_condAction;
      /**
       * These two labels are the combo items; loadData, saveData and validateData rely on their
       * positions, 0 and 1, not on their text.
       */
      private final String             d_constantID = Intl.intl( "Constant" );
      private final String             d_fromTableID = Intl.intl( "Custom" );
      private final guiComboBox   d_specHeatComboBox;
      private final guiComboBox   d_condComboBox;
      private final guiPanel      d_specHeatPanel;
      private final guiPanel      d_condPanel;

      public ThermPropsPanel()
      {
         setLayout( new GridBagLayout() );

         int row = 0;
         guiLabel densityLabel = new guiLabel( Intl.intl( "Density" ) + ":" );
         // Each value field gets its unit source from the numeric code passed to
         // UnitSystem.getSource, used here exactly as given.
         d_density = ValueFields.udFld( UnitSystem.getSource( 4 ) );

         GridBagUtil.add( this, densityLabel,     0, row,   2, 1, 12, 12,6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_density,        2, row++, 1, 1,  12,  0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );

         d_specHeat = ValueFields.udFld( UnitSystem.getSource( 11 ) );
         d_specHeatButton = new JButton( Intl.intl( "Edit table" ) + "..." );
         // The ramp action uses the same unit code as the constant field, so a table and a
         // constant for specific heat are entered in the same units.
         d_specHeatAction = new RampAction( RampInputs.HEAT, 11, Intl.intl( "Specific heat" ) );
         d_specHeatButton.addActionListener( d_specHeatAction );
         d_specHeatPanel = new guiPanel();
         guiLabel specHeatLabel = new guiLabel( Intl.intl( "Specific Heat" ) );
         d_specHeatPanel.setLayout( new GridBagLayout() );
         d_specHeatPanel.add( d_specHeat );

         d_specHeatComboBox = new guiComboBox(new Object[] { d_constantID, d_fromTableID } );
         // Swaps the holder panel's single child between the constant field and the Edit table
         // button; validate() re-lays out the panel so the swap shows at once.
         d_specHeatComboBox.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged( java.awt.event.ItemEvent e ) {
               String source = e.getItem().toString();
               d_specHeatPanel.removeAll();
               if ( source.equals(d_constantID) )
                  d_specHeatPanel.add( d_specHeat );
               else
                  d_specHeatPanel.add( d_specHeatButton );
               validate();
            }
         });
         GridBagUtil.add( this,  specHeatLabel,    0, row,   1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this,  d_specHeatComboBox, 1, row,   1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this,  d_specHeatPanel,  2, row++, 1, 1,  0,  0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );

         d_conductivity = ValueFields.udFld( UnitSystem.getSource( 19 ) );
         d_conductivityButton = new JButton( Intl.intl( "Edit table" ) + "..." );
         d_condAction = new RampAction( RampInputs.HEAT, 19, Intl.intl( "Conductivity" ) );
         d_conductivityButton.addActionListener( d_condAction );
         d_condPanel = new guiPanel();
         d_condPanel.setLayout( new GridBagLayout() );
         d_condPanel.add( d_conductivity );
         guiLabel condLabel = new guiLabel( Intl.intl( "Conductivity" ) );
         d_condComboBox = new guiComboBox( new Object[] { d_constantID, d_fromTableID } );
         d_condComboBox.addItemListener( new java.awt.event.ItemListener() {
            public void itemStateChanged( java.awt.event.ItemEvent e ) {
               String source = e.getItem().toString();
               d_condPanel.removeAll();
               if ( source.equals(d_constantID) )
                  d_condPanel.add( d_conductivity );
               else
                  d_condPanel.add( d_conductivityButton );
               validate();
            }
         });
         GridBagUtil.add( this,  condLabel,     0, row,   1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this,  d_condComboBox,    1, row,   1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this,  d_condPanel,     2, row++, 1, 1,  0,  0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );

         d_emissivity = new guiDoubleField();
         GridBagUtil.add( this, new guiLabel( Intl.intl( "Emissivity" ) + ":" ),
                       0, row,   2, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_emissivity,
                       2, row++, 1, 1, 0,     0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );
         d_absCoef = ValueFields.udFld(UnitSystem.getSource( 13 ) );
         GridBagUtil.add( this, new guiLabel( Intl.intl( "Absorption Coefficient" ) + ":" ),
                       0, row,   2, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_absCoef,
                       2, row++, 1, 1, 0,     0, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );

         GridBagUtil.addGlue(this);
      }

      /**
       * Resets every field to the values of a new ThermalProps, then overlays props when it is not
       * null. The default specific heat and conductivity are cast to IHeatBasedValue.Constant, so
       * those defaults must be constants.
       */
      public void loadData( ThermalProps props )
      {
         ThermalProps defProps = new ThermalProps(); // default values

         d_density.setValue( defProps.d_density );
         d_specHeatAction.d_holdRamp = null;
         // Selecting index 0 fires the swap listener only when the index actually changes, so the
         // holder is rebuilt explicitly below to cover the case where 0 was already selected.
         d_specHeatComboBox.setSelectedIndex( 0 );
         d_specHeatPanel.removeAll();
         d_specHeatPanel.add( d_specHeat );
         d_specHeat.setValue( ((IHeatBasedValue.Constant) defProps.d_specificHeat).value );

         d_condAction.d_holdRamp = null;
         d_condComboBox.setSelectedIndex( 0 );
         d_condPanel.removeAll();
         d_condPanel.add( d_conductivity );
         d_conductivity.setValue( ((IHeatBasedValue.Constant) defProps.d_conductivity).value );

         d_emissivity.setValue( defProps.d_emissivity );
         d_absCoef.setValue( defProps.d_absorptionCoeff );

         // User-entered data
         if( props == null )
         {
            // With null input the panel is left showing the defaults set above.
            return;
         }

         d_density.setValue( props.d_density );

         // Any value that is not a Constant is cast to Custom: its ramp goes into the action, the
         // combo switches to Custom and the button replaces the field.
         if( props.d_specificHeat instanceof IHeatBasedValue.Constant )
         {
            d_specHeat.setValue( ((IHeatBasedValue.Constant) props.d_specificHeat).value );
         } else
         {
            d_specHeatAction.d_holdRamp = ((IHeatBasedValue.Custom) props.d_specificHeat).value;
            d_specHeatComboBox.setSelectedIndex( 1 );
            d_specHeatPanel.removeAll();
            d_specHeatPanel.add( d_specHeatButton );
         }

         if( props.d_conductivity instanceof IHeatBasedValue.Constant )
         {
            d_conductivity.setValue( ((IHeatBasedValue.Constant) props.d_conductivity).value );
         } else
         {
            d_condAction.d_holdRamp = ((IHeatBasedValue.Custom) props.d_conductivity).value;
            d_condComboBox.setSelectedIndex( 1 );
            d_condPanel.removeAll();
            d_condPanel.add( d_conductivityButton );
         }

         d_emissivity.setValue( props.d_emissivity );
         d_absCoef.setValue( props.d_absorptionCoeff );
      }

      /**
       * Builds a new ThermalProps from the form. A Custom value carries whatever ramp the action
       * holds, which is null if no table was ever accepted; validateData reports that case.
       */
      public ThermalProps saveData()
      {
         IHeatBasedValue specHeat = null;
         IHeatBasedValue cond = null;

         if( d_specHeatComboBox.getSelectedIndex() == 0 )
         {
            specHeat = new IHeatBasedValue.Constant( (UnitDouble) d_specHeat.getValue() );
         } else
         {
            specHeat = new IHeatBasedValue.Custom( d_specHeatAction.d_holdRamp );
         }

         if( d_condComboBox.getSelectedIndex() == 0 )
         {
            cond = new IHeatBasedValue.Constant( (UnitDouble) d_conductivity.getValue() );
         } else
         {
            cond = new IHeatBasedValue.Custom( d_condAction.d_holdRamp );
         }

         // Arguments follow the constructor's order: conductivity, density, specific heat,
         // emissivity, absorption coefficient.
         return new ThermalProps(
                 cond,
                 (UnitDouble) d_density.getValue(),
                 specHeat,
                 ((Double) (d_emissivity.getValue())).doubleValue(),
                 (UnitDouble) d_absCoef.getValue() );
      }

      /**
       * Runs the base validation first, then checks that each ramp-backed value that is set to
       * Custom actually has a table.
       */
      public boolean validateData( boolean show, boolean focus )
      {
         if( !super.validateData( show, focus ) ) return false;

         if( !validateRampData( Intl.intl( "Specific Heat" ), d_specHeatComboBox, d_specHeatButton, d_specHeatAction, show, focus ) ) return false;

         if( !validateRampData( Intl.intl( "Conductivity" ), d_condComboBox, d_conductivityButton, d_condAction, show, focus ) ) return false;

         return true;
      }

      /**
       * Fails only when Custom is selected, no ramp is held and the button is both enabled and
       * visible, so a hidden or disabled panel never blocks a save. show controls the message and
       * focus moves to the button.
       */
      private boolean validateRampData( String name, guiComboBox cb, JButton button, RampAction ra, boolean show, boolean focus )
      {
         if( cb.getSelectedIndex() == 1 && ra.d_holdRamp == null && button.isEnabled() && button.isVisible() )
         {
            if( show ) guiDialog.showInvalidEntryMessage( this, String.format( Intl.intl( "Custom %s table must not be empty." ), name ) );
            if( focus ) button.requestFocus();
            return false;
         }
         return true;
      }
   }

   /**
    * Liquid-fuel pyrolysis tab: an optional heat of combustion behind a checkbox, a boiling
    * temperature, and a byproducts panel in liquid mode.
    */
   private class LiquidPyrolysisPanel extends guiPanel
   {

      private final ValueField<UnitDouble> d_boilTemp;
      private final guiCheckBox    d_heatOfCombustCB;
      private final ValueField<UnitDouble> d_heatOfCombust;
      private final ByproductsPanel    d_byproductsPanel;

      public LiquidPyrolysisPanel()
      {
         setLayout( new GridBagLayout() );

         int row = 0;
         d_boilTemp = ValueFields.udFld( UnitSystem.getSource( 1 ) );
         guiLabel boilTempLabel = new guiLabel( Intl.intl( "Boiling Temperature" ) + ":" );
         d_heatOfCombustCB = new guiCheckBox( Intl.intl( "Heat of Combustion:" ) );
         d_heatOfCombust = ValueFields.udFld( UnitSystem.getSource( 48 ) );
         d_heatOfCombust.setNullAllowed( false );
         // Clicking the checkbox, in either direction, puts a zero into an empty field so that a
         // field which forbids null always holds a value, and then moves focus to it.
         d_heatOfCombustCB.addActionListener( e -> { if( d_heatOfCombust.isEmpty() ) d_heatOfCombust.setValue( SIUS.newud(0, 48) ); d_heatOfCombust.requestFocusInWindow(); } );
         LinkStatus.link( d_heatOfCombustCB, new Component[] {d_heatOfCombust} );

         GridBagUtil.add( this, d_heatOfCombustCB, 0, row, 2, 1, 12, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_heatOfCombust,    2, row++, 1, 1, 12, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, boilTempLabel, 0, row, 2, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_boilTemp, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );

         GridBagUtil.add( this, new TitleSeparator( Intl.intl( "Byproducts" ) ), 0, row++, 4, 1, 0, 12, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );
         d_byproductsPanel = new ByproductsPanel( false );
         GridBagUtil.add( this, d_byproductsPanel, 0, row++, 4, 1, -12, 18, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );

         GridBagUtil.addGlue( this );
      }

      /**
       * Loads the defaults of a new LiquidPyrolysis first and then overlays pyr when it is not
       * null; the checkbox is on exactly when a heat of combustion is present.
       */
      public void loadData( LiquidPyrolysis pyr )
      {
         LiquidPyrolysis defaultPyr = new LiquidPyrolysis();

         d_heatOfCombustCB.setSelected( defaultPyr.d_heatOfCombust != null );
         d_heatOfCombust.setValue( defaultPyr.d_heatOfCombust );
         d_boilTemp.setValue( defaultPyr.d_reaction.d_rate.d_boilingTemp );
         d_byproductsPanel.loadData( defaultPyr.d_reaction.d_byproducts, d_currentMaterial );

         if( pyr == null ) return;

         d_heatOfCombustCB.setSelected( pyr.d_heatOfCombust != null );
         d_heatOfCombust.setValue( pyr.d_heatOfCombust );
         d_boilTemp.setValue( pyr.d_reaction.d_rate.d_boilingTemp );
         d_byproductsPanel.loadData( pyr.d_reaction.d_byproducts, d_currentMaterial );
      }

      /**
       * An unchecked box saves a null heat of combustion; the boiling temperature and the
       * byproducts are wrapped into a LiquidReaction.
       */
      public LiquidPyrolysis saveData()
      {
         UnitDouble heat = null;
         if( d_heatOfCombustCB.isSelected() ) heat = (UnitDouble) d_heatOfCombust.getValue();

         return new LiquidPyrolysis( heat, new LiquidReaction( new LiquidReaction.Rate( (UnitDouble) d_boilTemp.getValue() ), d_byproductsPanel.saveData() ) );
      }
   }

   /**
    * Solid pyrolysis tab: an optional heat of combustion and a list of reactions. The reactions
    * are added, edited and deleted through SolidPyrolysisReacDlg, and the selected one is shown as
    * a rate formula rendered from MathML.
    */
   private class SolidPyrolysisPanel extends guiPanel implements ListSelectionListener
   {
      private final ValueField<UnitDouble> d_heatOfComb;
      private final guiCheckBox    d_heatOfCombCB;
      private final JList     d_list;
      private final JScrollPane d_jsp;
      private guiLabel         d_reacLab;
      private guiLabel         d_dispByprodLab;
      private guiLabel[]     d_dispByprodLabList;
      private ByproductsPanel   d_byproductsPanel;
      private guiPanel         d_reacDispl;
      private final JButton       d_addButton;
      private final JButton       d_deleteButton;
      private final JButton       d_editButton;
      /**
       * Renders the rate formula of the selected reaction; updateReacDisplay rebuilds its content
       * on each selection.
       */
      private final JMathComponent     d_equation;

      public SolidPyrolysisPanel()
      {
         setLayout( new GridBagLayout() );
         int row = 0;

         d_heatOfCombCB = new guiCheckBox( Intl.intl( "Heat of Combustion" ) + ":" );
         d_heatOfComb = ValueFields.udFld( UnitSystem.getSource( 48 ) );
         d_heatOfComb.setNullAllowed( false );
         GridBagUtil.add( this, d_heatOfCombCB,  0, row,    2, 1, 12, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_heatOfComb,    2, row++, 1, 1, 12,  0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );

         d_heatOfCombCB.addActionListener( e -> { if( d_heatOfComb.isEmpty() ) d_heatOfComb.setValue( SIUS.newud(0, 48) ); d_heatOfComb.requestFocusInWindow(); } );

         GridBagUtil.add( this, new TitleSeparator( Intl.intl( "Reactions" ) ), 0, row++, 4, 1, 0, 12, 6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST );

         d_list = new JList();
         d_list.addListSelectionListener( this );
         d_list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
         // The model is always a DefaultListModel; the list handlers below cast to it to add,
         // remove and replace reactions.
         d_list.setModel( new DefaultListModel() );
         d_list.setCellRenderer( new ListRenderer() );

         d_jsp = new JScrollPane( d_list );
         d_jsp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
         d_jsp.setPreferredSize( new Dimension( 80, 120 ) );

         guiPanel listPanel = new guiPanel( new GridBagLayout() );
         d_reacDispl = new guiPanel();
         GridBagUtil.add( this, listPanel,
                       0, row,  1, 1, 0,  12, 6,  0, 3, 0.0, 1.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_reacDispl,
                       1, row,  3, 1, 0, 0,  6,  12, 0, 0.0, 0.0, GridBagConstraints.NORTHWEST );

         guiPanel buttonPanel = new guiPanel( new GridBagLayout() );
         GridBagUtil.add( listPanel,  d_jsp,         0, 0,  1, 1, 0,  0, 12, 12, 1, 1.0, 1.0 );
         GridBagUtil.add( listPanel, buttonPanel,   0, 1,  1, 1, 0,  0,  0, 12, 1, 1.0, 0.0 );

         d_addButton = new JButton( Intl.intl( "Add" ) + "..." );
         d_deleteButton = new JButton( Intl.intl( "Delete" ) + "..." );
         d_editButton = new JButton( Intl.intl( "Edit" ) + "..." );

         GridBagUtil.add( buttonPanel, Box.createGlue(), 0, 100, 1, 1, 0,  0,  0,  0, 0, 1.0, 1.0 );
         GridBagUtil.add( buttonPanel, d_addButton,      0, 0,  1, 1, 0,  0,  6,  0, 2, 1.0, 0.0 );
         GridBagUtil.add( buttonPanel, d_deleteButton,   0, 1,  1, 1, 0,  0,  6,  0, 2, 1.0, 0.0 );
         GridBagUtil.add( buttonPanel, d_editButton,     0, 2,  1, 1, 0,  0,  6,  0, 2, 1.0, 0.0 );

         d_reacDispl.setLayout( new GridBagLayout() );

         int reacDisplRow = 0;

         d_reacLab = new guiLabel( "Reac Name" );

         guiLabel rateLabel = new guiLabel( Intl.intl( "Rate" ) + ":" );
         // Reports 10 pixels more height than JEuclid measures, giving the formula some room below
         // its baseline.
         d_equation = new JMathComponent()
         {
            public java.awt.Dimension getPreferredSize()
            {
               Dimension size = super.getPreferredSize();
               return new java.awt.Dimension( size.width, size.height + 10 );
            }
         };
         // An empty formula as a DOM: JEuclid's own placeholder is not one its stylesheet can read.
         d_equation.setContent( "<mrow/>" );

         d_dispByprodLab = new guiLabel( Intl.intl( "Byproducts" ) + ":" );
         // Four fixed lines for byproducts: an optional heat line followed by residues.
         // updateReacDisplay stops once all four are used.
         d_dispByprodLabList = new guiLabel[4];
         d_dispByprodLabList[0] = new guiLabel( "" );
         d_dispByprodLabList[1] = new guiLabel( "" );
         d_dispByprodLabList[2] = new guiLabel( "" );
         d_dispByprodLabList[3] = new guiLabel( "" );

         GridBagUtil.add( d_reacDispl, d_reacLab,
                       0, reacDisplRow++, 1, 1, 12, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, rateLabel,
                       0, reacDisplRow++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_equation,
                       0, reacDisplRow++, 2, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_dispByprodLab, 0, reacDisplRow, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_dispByprodLabList[0],
                       1, reacDisplRow++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_dispByprodLabList[1],
                       1, reacDisplRow++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_dispByprodLabList[2],
                       1, reacDisplRow++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( d_reacDispl, d_dispByprodLabList[3],
                       1, reacDisplRow++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST );

         GridBagUtil.addGlue( d_reacDispl );
         GridBagUtil.addGlue( this );

         LinkStatus.link( d_heatOfCombCB, new Component[] {d_heatOfComb} );

         // One byproducts editor in solid mode, never placed in this panel's layout; each reaction
         // dialog receives it and loads it for the reaction being edited.
         d_byproductsPanel = new ByproductsPanel( true );

         // Adds a reaction. The title gets a number, the new reaction's position (size + 1), only
         // when a reaction is already selected. A dialog result of 1 means the user accepted.
         d_addButton.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               String title = Intl.intl( "Edit Pyrolysis Reaction " );
               if( !d_list.isSelectionEmpty() )
               {
                  int num = d_list.getModel().getSize() + 1;
                  title += Intl.intl( "- Reaction " ) + num;
               }
               SolidPyrolysisReacDlg reacDlg = new SolidPyrolysisReacDlg( title, d_byproductsPanel );
               reacDlg.loadByproducts( null, d_currentMaterial );
               if( reacDlg.doModal() == 1 )
               {
                  SolidReaction reac = new SolidReaction( reacDlg.saveRate(), reacDlg.saveByproducts() );
                  ((DefaultListModel) d_list.getModel()).addElement( reac );
                  // Selecting the new reaction fires valueChanged, which redraws the formula
                  // display for it.
                  d_list.setSelectedValue( reac, false );
                  d_matPanel.setModified( true );
                  updateAction();
               }
            }
         } );

         // Edits the selected reaction. The button is enabled only while a row is selected, so
         // index and holdReac refer to a real entry; the title is numbered only when more than one
         // reaction exists.
         d_editButton.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               int index = d_list.getSelectedIndex();
               String title = Intl.intl( "Edit Pyrolysis Reaction " );
               if( d_list.getModel().getSize() > 1 )
               {
                  title += Intl.intl( "- Reaction " ) + (index + 1);
               }
               SolidReaction holdReac = (SolidReaction) d_list.getSelectedValue();
               SolidPyrolysisReacDlg reacDlg = new SolidPyrolysisReacDlg( title, d_byproductsPanel );
               reacDlg.loadByproducts( holdReac.d_byproducts, d_currentMaterial );
               reacDlg.loadRate( holdReac.d_rate );
               if( reacDlg.doModal() == 1 )
               {
                  SolidReaction reac = new SolidReaction( reacDlg.saveRate(), reacDlg.saveByproducts() );
                  // replace the reaction at the selected position
                  ((DefaultListModel) d_list.getModel()).removeElementAt( index );
                  ((DefaultListModel) d_list.getModel()).add( index, reac );
                  // The replacement is a new object at the same index, so it is selected again to
                  // refresh the display.
                  d_list.setSelectedValue( reac, false );
                  d_matPanel.setModified( true );
                  updateAction();
               }
            }
         } );

         // Asks for confirmation and then removes the selected reaction. When more than one
         // existed, the entry before it is selected: deleting index 2 of three selects index 1.
         d_deleteButton.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               int index = d_list.getSelectedIndex();
               int modelSize = d_list.getModel().getSize();
               String name = Intl.intl( "Reaction " );
               if( modelSize > 1 )
               {
                  name = Intl.intl( "Reaction " ) + ( index + 1 );
               }
               String delStr = Intl.intl( "Delete reaction" ) + ": " + name;
               int response = JOptionPane.showConfirmDialog( d_matPanel, delStr,
                     Intl.intl( "Confirm Delete" ), JOptionPane.OK_CANCEL_OPTION );
               if( response != JOptionPane.OK_OPTION )
               {
                  return;
               }

               ((DefaultListModel) d_list.getModel()).removeElementAt( index );

               if( modelSize > 1 )
               {
                  d_list.setSelectedIndex( index - 1 );
               }
               d_matPanel.setModified( true );
               updateAction();
            }
         } );

         updateAction();
      }

      /**
       * Resets to the defaults of a new SolidPyrolysis, empties the list and hides the display,
       * then overlays pyro when it is not null. The heat unit is read through the field's format,
       * which must be a UnitDoubleFormat whose unit type is a PyroUnitSrc.
       */
      public void loadData( SolidPyrolysis pyro )
      {
         SolidPyrolysis defaultPyr = new SolidPyrolysis();

         d_heatOfCombCB.setSelected( false );
         d_heatOfComb.setValue( defaultPyr.d_heatOfCombustion );

         UnitDouble combHeat = defaultPyr.d_heatOfCombustion;
         Unit heatOfVapUnits = ((PyroUnitSrc) ((UnitDoubleFormat) d_heatOfComb.getFormat()).getUnitType()).getUnit();
         // The checkbox is turned on only for a positive heat in the field's units. Here it is
         // only ever switched on, so a pyro with a null or zero heat keeps the state the defaults
         // left.
         if( combHeat != null && combHeat.getValue( heatOfVapUnits ) > 0 )
         {
            d_heatOfCombCB.setSelected( true );
         }

         ((DefaultListModel) d_list.getModel()).removeAllElements();
         d_reacDispl.setVisible( false );

         // User-entered data
         if( pyro == null )
         {
            return;
         }

         combHeat = pyro.d_heatOfCombustion;
         heatOfVapUnits = ((PyroUnitSrc) ((UnitDoubleFormat) d_heatOfComb.getFormat()).getUnitType()).getUnit();
         if( combHeat != null && combHeat.getValue( heatOfVapUnits ) > 0 )
         {
            d_heatOfCombCB.setSelected( true );
         }
         d_heatOfComb.setValue( pyro.d_heatOfCombustion );

         for( SolidReaction reaction : pyro.getReactions() )
         {
            ((DefaultListModel) d_list.getModel()).addElement( reaction );
         }

         if( d_list.getModel().getSize() > 0 )
         {
            // Selecting the first reaction fires valueChanged, so its formula is drawn without a
            // separate call.
            d_list.setSelectedIndex( 0 );
         }
         updateAction();
      }

      /**
       * Copies the reactions in list order into a new list; an unchecked box saves a null heat of
       * combustion.
       */
      public SolidPyrolysis saveData()
      {
         UnitDouble combHeat = null;
         if( d_heatOfCombCB.isSelected() )
         {
            combHeat = (UnitDouble) d_heatOfComb.getValue();
         }

         Enumeration reactions = ((DefaultListModel) d_list.getModel()).elements();
         List<SolidReaction> reacs = new ArrayList<SolidReaction>( d_list.getModel().getSize() );
         while( reactions.hasMoreElements() )
         {
            SolidReaction reac = (SolidReaction) reactions.nextElement();
            reacs.add( reac );
         }

         return new SolidPyrolysis( combHeat, reacs );
      }

      /**
       * At most 10 reactions can be added; Edit and Delete need a selected row.
       */
      public void updateAction()
      {
         d_addButton.setEnabled( d_list.getModel().getSize() < 10 );
         d_deleteButton.setEnabled( d_list.getSelectedIndex() > -1 );
         d_editButton.setEnabled( d_list.getSelectedIndex() > -1 );
      }

      /**
       * Redraws the detail area for the selected reaction, or leaves it hidden when nothing is
       * selected. The reaction is named "Reaction n" only when there is more than one.
       */
      public void updateReacDisplay()
      {
         int index = d_list.getSelectedIndex();
         d_reacDispl.setVisible( false );

         if( index > -1 )
         {
            d_reacDispl.setVisible( true );

            int modelSize = d_list.getModel().getSize();
            String name = Intl.intl( "Reaction " );
            if( modelSize > 1 )
            {
               name = Intl.intl( "Reaction " ) + ( index + 1 );
            }
            d_reacLab.setText( name );

            SolidReaction selectedReac = (SolidReaction) ((DefaultListModel) d_list.getModel()).getElementAt( index );

            //Update byproducts display
            d_dispByprodLab.setVisible( false );
            int labInd = 0;
            d_dispByprodLabList[0].setVisible( false );
            d_dispByprodLabList[1].setVisible( false );
            d_dispByprodLabList[2].setVisible( false );
            d_dispByprodLabList[3].setVisible( false );

            int maxRes = d_dispByprodLabList.length;

            String dispReacByp;

            UnitDouble uD = selectedReac.d_byproducts.d_heat;
            // The heat is converted into the current unit system's heat-of-combustion unit and
            // shown as the number followed by the unit text.
            Unit heatOfCombUnits = d_currentUS.getHeatOfCombustion();
            if( uD != null )
            {
               double heatOfComb = uD.getValue( heatOfCombUnits );
               dispReacByp = "" + heatOfComb + " " + heatOfCombUnits.toString();
               d_dispByprodLabList[labInd].setVisible( true );
               d_dispByprodLabList[labInd++].setText( dispReacByp );
               d_dispByprodLab.setVisible( true );
            }

            for( ReacByproducts.Residue res : selectedReac.d_byproducts.getResidues() )
            {
               if( labInd >= maxRes )
               {
                  break;
               }
               dispReacByp = "" + res.d_fraction + " " + res.d_type.getName();
               d_dispByprodLabList[labInd].setVisible( true );
               d_dispByprodLabList[labInd++].setText( dispReacByp );
               d_dispByprodLab.setVisible( true );
            }

            // A and E stay as symbols unless the rate is an AESpec; then they are replaced by its
            // pre-exponential factor and activation energy, converted into the current unit
            // system's units.
            String preexp = "A";
            String activeEnergy = "E";

            String preexpBefore = "<mstyle mathcolor=\"blue\"><mo>";
            String preexpAfter = "</mo></mstyle>";

            String activeEnergyBefore = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>";
            String activeEnergyAfter = "</mo></mstyle><mo> </mo></mrow>";

            if( selectedReac.d_rate.d_spec instanceof SolidReaction.Rate.AESpec )
            {
               preexp = "" + ( (SolidReaction.Rate.AESpec) selectedReac.d_rate.d_spec ).d_a.getValue( d_currentUS.getUnit( 50 ) );
               activeEnergy = "" + ( (SolidReaction.Rate.AESpec) selectedReac.d_rate.d_spec ).d_e.getValue( d_currentUS.getActivationEnergy() );
            }

            preexp = preexpBefore + preexp + preexpAfter;
            activeEnergy = activeEnergyBefore + activeEnergy + activeEnergyAfter;

            preexpBefore = "<mstyle mathcolor=\"blue\"><mo>";
            preexpAfter = "</mo></mstyle>";
            // The mass-fraction exponent is drawn in blue like the other user-entered values, as
            // the power on the ratio of current to initial solid density.
            String eta    = preexpBefore +     selectedReac.d_rate.d_massFracExponent                                                                                                                            + preexpAfter;
            String massFrac = "<msup>" +       "<mfenced><mfrac><msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>&#961;</mi><mrow><mo>s</mo><mi>0</mi></mrow></msub></mfrac></mfenced>" + eta + "</msup>";
            // Wraps the negative activation energy over R times T_s inside exp(...).
            activeEnergy  = "<mrow><mo>exp</mo>" + "<mfenced><mrow><mfrac>" + activeEnergy + "<msub><mo>RT</mo><mo>s</mo></msub>" + "</mfrac></mrow></mfenced>"+ "</mrow>";
            String therm = "";
            // The temperature factor max[0, T_s minus threshold] raised to the temperature
            // exponent appears only when that exponent is non-zero.
            if ( selectedReac.d_rate.d_tempExponent != 0.0 )
            {
               String tempThresh = "<mstyle mathcolor=\"blue\"><mo>" + ( selectedReac.d_rate.d_thresholdTemp.getValue (d_currentUS.getTempUnit()) )  + "</mo></mstyle>";
               String beta       = "<mstyle mathcolor=\"blue\"><mo>" + ( selectedReac.d_rate.d_tempExponent                              )  + "</mo></mstyle>";
               therm             = "<mrow><mo>max</mo>" + "<msup>" + "<mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>" + tempThresh + "</mrow>" + "</mfenced>" + beta + "</msup></mrow>";
            }

            // Actually display MATHML
            String tempsub = "<mstyle mathsize=\"4mm\"><mrow>" + massFrac + preexp + activeEnergy + therm + "</mrow></mstyle>";
            // JEuclid 3.1.0 keeps the size it first measured until it paints, and a pane measured
            // empty (0 wide) never paints: a new UI measures the new formula.
            d_equation.updateUI();
            // Formula order: density ratio to the power eta, times A, times the exponential term,
            // times the optional temperature factor, all inside one mstyle that sets the font
            // size.
            d_equation.setContent( tempsub );
         }
      }

      /**
       * Skips intermediate events while a selection is still changing, so the display is rebuilt
       * once per settled selection.
       */
      public void valueChanged( ListSelectionEvent e )
      {
         if( e.getValueIsAdjusting() )
         {
            return;
         }
         updateReacDisplay();
         updateAction();
      }

      /**
       * Labels each row "Reaction n" from its position rather than from the reaction's own text,
       * and leaves out the number when the list has a single entry.
       */
      public class ListRenderer extends DefaultListCellRenderer
      {
         public Component getListCellRendererComponent(
               JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
         {

            Component comp = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

            String modelSizeString = "";
            if( d_list.getModel().getSize() > 1 )
            {
               modelSizeString = "" + ( index + 1 );
            }

            ((JLabel) comp).setText( Intl.intl( "Reaction " ) + modelSizeString );

            return comp;
         }
      }
   }

   /**
    * Byproduct editor: a heat value whose sign comes from the Endothermic and Exothermic buttons,
    * plus a table of yield fractions and residue choices. In solid mode the heat is a heat of
    * reaction behind a checkbox; in liquid mode it is a heat of vaporization and is always saved.
    */
   public class ByproductsPanel extends guiPanel
   {
      private final guiCheckBox  d_heatCB;
      private final guiRadioButton d_endo;
      private final guiRadioButton d_exo;
      private final ValueField<UnitDouble> d_heat;
      private boolean                    d_isSolid;
      private final guiTable       d_table;

      public ByproductsPanel( boolean isSolid )
      {
         setLayout( new GridBagLayout() );

         int row = 0;
         d_isSolid = isSolid;
         guiLabel heatOfVapLab = null;

         if( d_isSolid )
         {
            d_heatCB = new guiCheckBox( Intl.intl( "Heat of Reaction" ) + ":" );
            // The field accepts only values within DoubleVR.above(0, true); the sign is carried by
            // the radio buttons and never by the number.
            d_heat = ValueFields.udFld( DoubleVR.above( 0, true ), SIUS.unit( 47 ), UnitSystem.getSource( 47 ) );
            d_heat.setNullAllowed( false );

            d_heatCB.addActionListener( e -> { if( d_heat.isEmpty() ) d_heat.setValue( SIUS.newud(0, 48) ); d_heat.requestFocusInWindow(); } );
         }
         else
         {
            d_heatCB = null;
            heatOfVapLab = new guiLabel( Intl.intl( "Heat of Vaporization" ) + ":" );
            d_heat = ValueFields.udFld( DoubleVR.above( 0, true ), SIUS.unit( 46 ), UnitSystem.getSource( 46 ) );
         }
         d_endo = new guiRadioButton( Intl.intl( "Endothermic" ) );
         d_exo = new guiRadioButton( Intl.intl( "Exothermic" ) );
         ButtonGroup radioGroup = new ButtonGroup();
         radioGroup.add( d_endo );
         radioGroup.add( d_exo );
         // The first cell holds the checkbox in solid mode and the plain label in liquid mode.
         GridBagUtil.add( this, d_heatCB != null ? d_heatCB : heatOfVapLab, 0, row,   2, 1, 12, 12, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_heat,   2, row,   1, 1, 12, 0, 6, 6, 2, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_endo,   4, row,   1, 1, 12, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_exo,    5, row++, 1, 1, 12, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );

         String[] headers = new String[]{ Intl.intl( "Composition" ), Intl.intl( "Residue" ) };
         // Column 0 holds a Double fraction and column 1 an AliasedVal picked from the options
         // that setTableOpts sets.
         Class[] types = new Class[]{ Double.class, AliasedVal.class };
         d_table = guiTableUtil.fixedColumnTable( headers, types );
         setTableOpts();

         d_table.getColumnModel().getColumn( 0 ).setPreferredWidth( 50 );
         d_table.getColumnModel().getColumn( 1 ).setPreferredWidth( 120 );
         // Column widths are auto-sized and the returned total width sets the viewport, with a
         // fixed 100 pixel height.
         int width = d_table.autoSizeColumns( 10 );
         d_table.setPreferredScrollableViewportSize( new Dimension( width, 100 ) );
         GridBagUtil.add( this, new guiTableEditor( d_table, 30 ), 0, row++, 6, 1, 0, 12, 6, 12, 1, 1.0, 1.0, GridBagConstraints.WEST );

         GridBagUtil.addGlue( this );

         // Only the solid-mode checkbox is linked to the heat field and the two sign buttons.
         if( d_heatCB != null )
         {
            LinkStatus.link( d_heatCB, new Component[] { d_heat, d_endo, d_exo } );
         }
      }

      /**
       * Rebuilds the residue choices from the mediator's current lists: every material except
       * d_currentMaterial, sorted, followed by every species, sorted. When it is called from the
       * constructor, d_currentMaterial may still be null.
       */
      private void setTableOpts()
      {
         PyroMod mod = EltaBex.getApp().getMediator();
         List<Material> surfList = Util.sort( mod.getMaterialMgr() );
         List<ExSpec> specList = Util.sort( mod.getExSpecList() );
         List<AliasedVal> opts = new ArrayList<AliasedVal>();

         for( Material s : surfList )
         {
            if( s.equals( d_currentMaterial ) ) continue;
            opts.add( new AliasedVal( s ) );
         }

         for( ExSpec e : specList )
         {
            opts.add( new AliasedVal( e ) );
         }

         d_table.setColumnOptions( 1, opts );
      }

      /**
       * Row rules: a fully blank row is skipped; a missing or negative fraction or a missing
       * residue fails; a repeated residue is reported but skipped; the counted fractions must sum
       * to 1.0 or less. Example: 0.6 A, 0.3 B, 0.5 A gives a total of 0.9 and a duplicate message,
       * and the result is true.
       */
      public boolean validateData( boolean show, boolean focus )
      {
         if( !super.validateData( show, focus ) ) return false;

         Double total = 0.0;
         List<NamedPyroObject> seen = new ArrayList<NamedPyroObject>();
         for( int row = 0; row < d_table.getRowCount(); row++ )
         {
            Double y = (Double) d_table.getValueAt( row, 0 );
            AliasedVal p = (AliasedVal) d_table.getValueAt( row, 1 );
            if( y == null && p == null ) continue;
            else if( y == null || y < 0 )
            {
               // In liquid mode with focus requested, the liquid pyrolysis tab is brought forward
               // so the user can see the failing table.
               if( !d_isSolid && focus ) d_tabs.setSelectedComponent( d_liquidPyrolysisPanel );
               if( show ) guiDialog.showInvalidEntryMessage( this, Intl.intl( "All yield fractions must be greater than zero." ) );
               return false;
            }
            NamedPyroObject resid = p == null ? null : (NamedPyroObject) p.value;
            if( resid == null )
            {
               if( !d_isSolid && focus ) d_tabs.setSelectedComponent( d_liquidPyrolysisPanel );
               if( show ) guiDialog.showInvalidEntryMessage( this, Intl.intl( "All yield values must correspond to a valid residue." ) );
               return false;
            }
            else if( seen.contains( resid ) )
            {
               if( !d_isSolid && focus ) d_tabs.setSelectedComponent( d_liquidPyrolysisPanel );
               if( show ) guiDialog.showInvalidEntryMessage( this, String.format( Intl.intl( "All residues must be unique. The duplicate residue %s at row %d has been ignored for redundancy." ), resid.getName(), row + 1 ) );
               // duplicates are reported but left out of the total
               continue;
            }
            total += y;
            seen.add( resid );
         }
         if( total > 1.0 )
         {
            if( !d_isSolid && focus ) d_tabs.setSelectedComponent( d_liquidPyrolysisPanel );
            if( show ) guiDialog.showInvalidEntryMessage( this, Intl.intl( "All yields values must sum to one or less." ) );
            return false;
         }
         return true;
      }

      /**
       * Resets the checkbox, selects Endothermic, deletes every row (select all, then remove) and
       * rebuilds the residue choices against currMatl's holder field before filling from reac. A
       * null reac leaves the table empty.
       */
      public void loadData( ReacByproducts reac, Material currMatl )
      {

         if( d_heatCB != null )
         {
            d_heatCB.setSelected( false );
         }

         if( d_heatCB != null )
         {
            d_heatCB.setSelected( false );
         }
         d_endo.setSelected( true );
         d_table.selectAll();
         d_table.removeSelectedRows();
         d_table.clearSelection();

         setTableOpts();
         if( reac == null ) return;

         ResizableTableModel model = (ResizableTableModel) d_table.getModel();

         int row = 0;
         for( ReacByproducts.Residue res : reac.getResidues() )
         {
            Object[] rowData = new Object[]{ res.d_fraction, new AliasedVal( res.d_type ) };
            // Rows are added in the order of reac's residues, each wrapped in an AliasedVal so
            // that it matches the option list by value.
            model.insertRow( row++, rowData );
         }

         Unit heatOfVapUnits = ((UnitDoubleFormat) d_heat.getFormat()).getUnitType().getUnit();
         if( reac.d_heat != null )
         {
            if( d_heatCB != null )
            {
               d_heatCB.setSelected( true );
            }
            UnitDouble tempHeat;
            // A negative heat is shown as its magnitude with Exothermic selected; for example -500
            // in the field's unit shows 500 with Exothermic. Zero or more shows as is with
            // Endothermic.
            if( reac.d_heat.getValue( heatOfVapUnits ) < 0 )
            {
               tempHeat = reac.d_heat.negate();
               d_exo.setSelected( true );
            }
            else
            {
               tempHeat = reac.d_heat;
               d_endo.setSelected( true );
            }
            d_heat.setValue( tempHeat );
         }
         else
         {
            // With no heat, the field shows zero in its own unit so that it is never empty; in
            // solid mode the checkbox stays off.
            d_heat.setValue( new UnitDouble( 0, heatOfVapUnits ) );
         }
      }

      /**
       * Builds ReacByproducts from the form. The heat is taken in liquid mode or when the checkbox
       * is on, and Exothermic negates it, so 500 with Exothermic saves as -500.
       */
      public ReacByproducts saveData()
      {
         UnitDouble heatOfVap = null;
         if( d_heatCB == null || d_heatCB.isSelected() )
         {
            heatOfVap = (UnitDouble) d_heat.getValue();
            if( d_exo.isSelected() )
            {
               heatOfVap = heatOfVap.negate();
            }
         }

         List<Material> matl = new ArrayList<Material>();
         List<ExSpec> exSpec = new ArrayList<ExSpec>();
         List<Double> matFracs = new ArrayList<Double>();
         List<Double> exSpecFracts = new ArrayList<Double>();
         List<NamedPyroObject> seen = new ArrayList<NamedPyroObject>();

         for( int row = 0; row < d_table.getRowCount(); row++ )
         {
            if( d_table.getValueAt( row, 0 ) == null || d_table.getValueAt( row, 1 ) == null ) continue;

            Double y = (Double) d_table.getValueAt( row, 0 );
            NamedPyroObject r = (NamedPyroObject) ((AliasedVal) d_table.getValueAt( row, 1 )).value;
            // Rows with a fraction of zero or less, no residue, or a residue already seen are
            // dropped; the first occurrence of a residue wins.
            if( y <= 0 || r == null || seen.contains( r ) )
            {
               continue;
            }

            // Species and materials go into separate lists, each with a parallel list of
            // fractions, both in table order.
            if( r instanceof ExSpec )
            {
               exSpec.add( (ExSpec) r );
               exSpecFracts.add( y );
            }
            if( r instanceof Material )
            {
               matl.add( (Material) r );
               matFracs.add( y );
            }

            seen.add( r );
         }

         return new ReacByproducts( matFracs, matl, exSpecFracts, exSpec, heatOfVap );
      }

      /**
       * Table cell value that pairs a species or material with its display text, a type tag
       * followed by its name. The wrapped value must be a NamedPyroObject, or the cast in the
       * constructor fails.
       */
      private class AliasedVal<ValType> implements Serializable
      {
         public final ValType value;
         public final String alias;

         public AliasedVal( ValType v  )
         {
            value = v;
            String mat = "";
            
            if( value instanceof ExSpec )
            {
               mat = "[" + Intl.intl( "Species:" ) + " SPEC] ";               
            }
            else if( value instanceof Material )
            {
               mat = "[" + Intl.intl( "Material:" ) + " MAT] ";               
            }
            
            alias = mat + ((NamedPyroObject) value).getName();
            
         }

         public String toString()
         {
            return alias;
         }

         public boolean equals( Object other )
         {
            // Equal when the wrapped values are equal by theUtil.equal, so a loaded row and a
            // freshly built option for the same object compare equal.
            return other == this || ( other instanceof AliasedVal && theUtil.equal( ((AliasedVal) other).value, value ) );
         }
      }
   }

   /**
    * Handles an Edit table button. It opens RampFuncDlg on the held ramp, or on a new empty ramp
    * built from the default input and the unit code, and keeps the result. ThermPropsPanel reads
    * and resets d_holdRamp directly.
    */
   private class RampAction implements ActionListener
   {
      private IRampInput                                d_defInput;
      private int                                       d_valUnit;
      private String                                    d_valDesc;

      public Ramp                               d_holdRamp;

      public RampAction( IRampInput defInput, int valUnit, String valDesc )
      {
         d_defInput = defInput;
         d_valUnit = valUnit;
         d_holdRamp = null;
         d_valDesc = valDesc;
      }

      public void actionPerformed( ActionEvent evt )
      {

         Ramp holdRamp = null;
         if( d_holdRamp != null )
         {
            holdRamp = d_holdRamp;
         }
         else
         {
            // The empty ramp exists only to seed the dialog; it is kept only if the dialog returns
            // a ramp that differs from it.
            holdRamp = new Ramp( Collections.EMPTY_LIST, d_defInput, d_valUnit );
         }

         assert holdRamp != null;

         RampFuncDlg dlg = new RampFuncDlg( holdRamp.getDefaultInput(), d_valUnit, d_valDesc, null );
         dlg.loadData( holdRamp );

         // A dialog result of 1 means accepted; any other result leaves d_holdRamp unchanged.
         if( dlg.doModal() == 1 )
         {
            Ramp ramp = dlg.getRamp();
            // The ramp is stored and the outer editor marked modified only when the returned ramp
            // differs from the one the dialog started with.
            if( ( ( holdRamp == null ) && ( ramp != null ) ) || ( ( holdRamp != null ) && ( ramp == null ) )
                  || ( ( holdRamp != null ) && ( ramp != null ) && ( !holdRamp.equals( ramp ) ) ) )
            {
               d_holdRamp = ramp;
               setModified( true );
            }
         }
      }
   }
}
