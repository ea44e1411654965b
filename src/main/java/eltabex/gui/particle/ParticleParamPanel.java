/*
 * Builds the editor for one particle definition: a description field, a control selector, a
 * particle-type combo and a tabbed area whose tabs depend on the chosen type. init clears every
 * sub-panel and, for a non-null particle, fills each one from it. preview validates silently and
 * writes the fields into the given particle; commit writes them inside a task handed to the
 * mediator's task manager. Each private inner panel owns one group of fields and offers a
 * load/save pair that the outer class calls in turn. The sub-panels are built once and reused:
 * updateTabs only detaches and reattaches them, so hidden tabs keep their field values.
 */
package eltabex.gui.particle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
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
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;

/**
 * Host dialogs use this panel through IEditor: getEditorPanel returns the panel itself, and init,
 * preview and commit are the calls that move data between a Particle and the fields.
 */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle>{

   private final guiTextField d_fyi;
   private final ControlSelPnl d_ctrl;
   private final JTabbedPane d_tabs;
   private final guiDialog d_parent;
   private final ParticleList d_partList;
   /**
    * The selected type string decides which tabs updateTabs shows and which branch saveParticle
    * takes.
    */
   private final PartDescCombo d_particleCombo;
   /**
    * These sub-panels are created once in the constructor and reused for every particle;
    * updateTabs only adds or removes them as tabs.
    */
   private DropletsPanel d_dropletsPanel;
   private InjectionPanel d_injectionPanel;
   private SizeDistributionPanel d_sizeDistPanel;
   private LiquidPropsPanel d_liquidPropsPanel;
   private SolidPropsPanel d_solidPropsPanel;
   private DragPropsPanel d_dragPropsPanel;
   private TracerPropsPanel d_tracerPropsPanel;
   private CustomFDSPanel d_advancedPnl;
   /**
    * Read once at construction. DragPropsPanel and SizeDistributionPanel take their display units
    * from this field rather than asking the application again.
    */
   private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
   /**
    * Localized tab titles, reused whenever updateTabs rebuilds the tab set.
    */
   private final String LIQUID = Intl.intl("Liquid");
   private final String SOLID = Intl.intl("Solid");
   private final String DRAG = Intl.intl("Drag");
   private final String COLORING = Intl.intl("Coloring");
   private final String SIZE_DISTRIBUTION = Intl.intl("Size Distribution");
   private final String PROPERTIES = Intl.intl("Tracer");
   private final String INJECTION = Intl.intl("Injection");
   private final String ADVANCED = Intl.intl("Advanced");
	
   public ParticleParamPanel(guiDialog parent){
      PyroMod med = EltaBex.getApp().getMediator();
      d_partList = med.getPartList();
      setLayout(new GridBagLayout());
      d_parent = parent;
      d_fyi = new guiTextField();
      d_ctrl = new ControlSelPnl(med.getControls());
      d_dropletsPanel = new DropletsPanel();
      d_injectionPanel = new InjectionPanel();
      d_sizeDistPanel = new SizeDistributionPanel();
      d_liquidPropsPanel = new LiquidPropsPanel();
      d_solidPropsPanel = new SolidPropsPanel();
      d_dragPropsPanel = new DragPropsPanel();
      d_tracerPropsPanel = new TracerPropsPanel();
      d_advancedPnl = new CustomFDSPanel(7);
      // Starting tab set, shown until the type combo reports its first item change and updateTabs
      // replaces it.
      d_tabs = new JTabbedPane();
      d_tabs.addTab(COLORING, d_dropletsPanel);
      d_tabs.addTab(LIQUID, d_liquidPropsPanel);
      d_tabs.addTab(SOLID, d_solidPropsPanel);
      d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
      d_tabs.addTab(INJECTION, d_injectionPanel);
      d_tabs.addTab(ADVANCED, d_advancedPnl);
      // The pane's preferred size is set once from these six panels; updateTabs later changes the
      // tabs but never this size.
      d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
        d_dropletsPanel, d_injectionPanel, d_liquidPropsPanel, d_solidPropsPanel, d_tracerPropsPanel, d_advancedPnl
      ));
      d_particleCombo = new PartDescCombo();
      // Each item-state change rebuilds the tab set from scratch, so the visible tabs always
      // follow the current type.
      d_particleCombo.addItemListener(new ItemListener(){
         public void itemStateChanged(ItemEvent le){
            updateTabs();
         }
      });

      // Rows are added top to bottom; the control selector inserts its own rows between the
      // description and the type combo.
      GridBagHelper h = new GridBagHelper(this);
      h.addRow(new Object[]{Intl.intl("Description:"), d_fyi, 1.0, GridBagConstraints.NONE});
      d_ctrl.add(h);          
      h.addRow(new Object[]{Intl.intl("Particle Type:"), d_particleCombo, GridBagConstraints.NONE});     
      h.addRow(new Object[]{d_tabs, new double[]{1.0, 1.0}, new int []{GridBagConstraints.NONE, GridBagConstraints.NONE}});
      h.finalizeRows();
      // The panel stays disabled and unmodified until init supplies a particle.
      setEnabled(false);
      setModified(false);
   }

   public guiPanel getEditorPanel(){
      return this;
   }
	
	/**
	 * A null particle leaves the editor disabled with cleared fields; a non-null one enables it
	 * and loads every sub-panel.
	 */
	public void init(final Particle dataObj){
      setEnabled(dataObj != null);
      // Clearing first means that with a null particle each cleared sub-panel shows blank or
      // default values rather than those of the previous particle.
      clearPanels();
      if(dataObj != null)
         loadParticle(dataObj);
      // Reset after loading, so the loads done by code leave the editor unmodified.
      setModified(false);
   }
	
	/**
	 * Returns null when validation fails. Validation runs with no message and no focus change, and
	 * saveParticle gets isPreview true.
	 */
	public Particle preview(Particle dataObj){
      if(!validateData(/*show message*/false, /*grab focus*/false))
         return null;
      // Fields are written straight into the passed object, which is then returned.
      saveParticle(dataObj, true);
      return dataObj;
   }
   
   /**
    * No validation happens here. The writes run inside a one-time task, and the particle is
    * returned right after exec; whether its fields are set by then depends on how the task manager
    * runs the task.
    */
   public Particle commit(final Particle dataObj){
      AOneTimeTask task = new AOneTimeTask(){
         public void run(){
            saveParticle(dataObj, false);
         }
      };
      // The task goes to the task manager with the label "Edit Particle".
      EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit Particle"));
      setModified(false);
      return dataObj;
   }
   
   /**
    * Tabs are removed and re-added in a fixed order for each type, with Advanced always last. For
    * example, LIQUID gives Liquid, Size Distribution, Coloring, Injection, Advanced. The
    * comparisons use ==, so a branch matches only when the combo returns the same String instance
    * as the PartDescCombo constant.
    */
   private void updateTabs(){
      String name = (String)d_particleCombo.getSelectedItem();
      d_tabs.removeAll();
      if(name == PartDescCombo.LIQUID){
         d_tabs.addTab(LIQUID, d_liquidPropsPanel);
         d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
         d_tabs.addTab(COLORING, d_dropletsPanel);
         d_tabs.addTab(INJECTION, d_injectionPanel);
      }
      else if(name == PartDescCombo.MASSLESS_TRACER){
         d_tabs.addTab(PROPERTIES, d_tracerPropsPanel);
      }
      else if(name == PartDescCombo.SOLID){      
         d_tabs.addTab(SOLID, d_solidPropsPanel);
         d_tabs.addTab(DRAG, d_dragPropsPanel);
         d_tabs.addTab(COLORING, d_dropletsPanel);
         d_tabs.addTab(INJECTION, d_injectionPanel);
      }
      else{
         // Any other selection, including null, gets a fresh empty panel under the PROPERTIES
         // title, which is the localized "Tracer" string.
         d_tabs.addTab(PROPERTIES, new guiPanel());
      }
      d_tabs.addTab(ADVANCED, d_advancedPnl);
   }
	
	/**
	 * Every sub-panel is loaded whatever the particle's type. A tab hidden for the current type
	 * therefore still holds this particle's values and shows them if the user switches type.
	 */
	private void loadParticle(Particle part){
		d_fyi.setText(part.getFYI());
		// The selector receives the particle as its source before load reads the input pin.
		// getInputPin must return a OneLogicInPin, or the cast throws ClassCastException.
		d_ctrl.setSourceObjs(Arrays.asList(part));
      d_ctrl.load(Arrays.asList((OneLogicInPin)part.getInputPin()));
      d_sizeDistPanel.loadData(part);
      d_dragPropsPanel.loadData(part);
      d_dropletsPanel.loadColorPanel(part.getColoring());
      d_injectionPanel.loadOutput(part.getOutput());
      d_liquidPropsPanel.loadData(part.getSpecies(), part.isStatic());
      d_solidPropsPanel.loadData(part.getSurface(), part.isStatic());
      // The tracer panel and the injection panel both load from the same getOutput value but keep
      // separate fields.
      d_tracerPropsPanel.loadData(part.getOutput(), part.getColoring());
      // The type combo is set after all panels are filled.
      d_particleCombo.initDesc(part.getType());
      d_advancedPnl.clear();
      // The advanced panel is cleared before loading, so entries from the previous particle do not
      // carry over; the wrapper carries the particle's force-write flag.
      d_advancedPnl.load(Collections.singleton(part), new CustomFDSPanel.AdvPropWrapper(part.isForceWrite(), 1));
	}
	
	/**
	 * Each panel is reset by loading null into it, which it treats as "show defaults or nothing".
	 */
	private void clearPanels(){
      d_fyi.setText("");
      d_sizeDistPanel.loadData(null);
      d_dropletsPanel.loadColorPanel(null);
      d_injectionPanel.loadOutput(null);
      d_liquidPropsPanel.loadData(null, null);
      d_solidPropsPanel.loadData(null, null);
      d_tracerPropsPanel.loadData(null, null);
      d_advancedPnl.clear();
	}
	
	/**
	 * The description, the control pin and the advanced entries are saved for every type. In
	 * between, only the panels that belong to the selected type are read. For example, SOLID
	 * writes drag, surface, static, coloring and output, but leaves species and size distribution
	 * as they were. An unmatched type writes only the common parts.
	 */
	private void saveParticle(Particle part, boolean isPreview){
		part.setFYI(d_fyi.getText());
      // Uses the same OneLogicInPin cast as loadParticle, with the same ClassCastException if the
      // pin is another type.
      d_ctrl.save(Arrays.asList((OneLogicInPin)part.getInputPin()));
      String name = (String)d_particleCombo.getSelectedItem();
      
      if(name == PartDescCombo.MASSLESS_TRACER){
         part.setType(Particle.Type.TRACER);
         part.setColoring(d_tracerPropsPanel.getColoring());
         part.setOutput(d_tracerPropsPanel.getOutput());
      }
      else if(name == PartDescCombo.LIQUID){
         part.setType(Particle.Type.LIQUID);
         d_sizeDistPanel.saveData(part);
         d_liquidPropsPanel.saveData(part, isPreview);
         part.setColoring(d_dropletsPanel.saveIColoring());
         part.setOutput(d_injectionPanel.saveOutput());
      }
      else if(name == PartDescCombo.SOLID){
         part.setType(Particle.Type.SOLID);
         d_dragPropsPanel.saveData(part);
         part.setSurface(d_solidPropsPanel.getSurf());
         part.setStatic(d_solidPropsPanel.getStatic());
         part.setColoring(d_dropletsPanel.saveIColoring());
         part.setOutput(d_injectionPanel.saveOutput());
      }

      d_advancedPnl.save(Collections.singleton(part));
	}	
   
   /**
    * Solid-particle tab: a surface chooser with an editor button, plus the shared movement choice.
    * Validation requires a surface.
    */
   private class SolidPropsPanel extends guiPanel{
      private final guiComboBox d_surfCombo;
      private final MovementPanel d_movementPnl;
   
      public SolidPropsPanel(){
         setLayout(new GridBagLayout());
         PyroMod m = EltaBex.getApp().getMediator();
         d_surfCombo = new SurfaceComboBox(m.getSurfaceMgr(), null);
         JButton btnEdit = new JButton(Intl.intl("Edit Surfaces")+"...");
         btnEdit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
               // Only clicks that come from a JButton open the surface editor, starting at the
               // currently selected surface.
               if(e.getSource() instanceof JButton)
                  Actions.editSurfaces((Surface)d_surfCombo.getSelectedItem());            
            }
         });
         d_movementPnl = new MovementPanel();
         GridBagHelper h = new GridBagHelper(this, true);
         h.addRow(new Object[]{Intl.intl("Surface:"), d_surfCombo, btnEdit});
         h.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
         h.indent();
         h.addFilledRow(d_movementPnl);
         h.finalizeRows();
      }
      
      /**
       * With null arguments, as from clearPanels, the surface selection is set to null and both
       * movement radios are deselected.
       */
      public void loadData(Surface surf, Boolean isStatic){
         d_surfCombo.setSelectedItem(surf);
         d_movementPnl.setStatic(isStatic);
      }
      
      public Surface getSurf(){
         return (Surface)d_surfCombo.getSelectedItem();
      }
      
      /**
       * Returns false when neither movement radio is selected, the same result as "Particles Can
       * Move".
       */
      public Boolean getStatic(){
         return d_movementPnl.isStatic();
      }
      
      @Override
      public boolean validateData(boolean showMsg, boolean grabFocus){
         // A missing surface fails before the base validation runs. The message appears only when
         // showMsg is set, but false is returned either way.
         if(getSurf() == null){
            if(showMsg)
               guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Surface."));
            return false;
         }
         return super.validateData(showMsg, grabFocus);
      }
   }
   
   /**
    * Liquid-particle tab: a species chooser with an editor button, plus the shared movement
    * choice.
    */
   private class LiquidPropsPanel extends guiPanel{
      private final guiComboBox d_specCombo;
      private final MovementPanel d_movementPnl;
   
      public LiquidPropsPanel(){
         setLayout(new GridBagLayout());
         PyroMod m = EltaBex.getApp().getMediator();
         d_specCombo = new ExSpecComboBox(m.getExSpecList());
         // Width is fixed at 100 pixels while the combo keeps its own preferred height.
         d_specCombo.setPreferredSize(new Dimension(100, d_specCombo.getPreferredSize().height));
         JButton btnEdit = new JButton(Intl.intl("Edit Species")+"...");
         btnEdit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
               if(e.getSource() instanceof JButton)
                  Actions.editSpecies((ExSpec)d_specCombo.getSelectedItem());            
            }
         });
         d_movementPnl = new MovementPanel();
         GridBagHelper h = new GridBagHelper(this, true);
         h.addRow(new Object[]{Intl.intl("Species:"), d_specCombo, btnEdit});
         h.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
         h.indent();
         h.addFilledRow(d_movementPnl);
         h.finalizeRows();
      }
      
      public void loadData(ExSpec exs, Boolean isStatic){
         d_specCombo.setSelectedItem(exs);
         d_movementPnl.setStatic(isStatic);
      }
      
      public void saveData(Particle part, boolean isPreview){
         part.setSpecies((ExSpec)d_specCombo.getSelectedItem());
         part.setStatic(d_movementPnl.isStatic());
      }
      
      @Override
      public boolean validateData(boolean showMsg, boolean grabFocus){
         boolean isValid = true;
         // The species check runs only when messages are requested. A silent call, such as the one
         // from preview, goes straight to the base validation. A non-null species is further
         // checked by Actions.isValidSpecies.
         if(showMsg){
            if(d_specCombo.getSelectedItem() != null)
               isValid = Actions.isValidSpecies((ExSpec)d_specCombo.getSelectedItem());
            else{
               guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
               isValid = false;
            }
         }
         return isValid && super.validateData(showMsg, grabFocus);
      }
   }
   
   /**
    * Static nested class holding two radios in one group: "can move" is selected by default and
    * maps to false, "stationary" maps to true.
    */
   private static class MovementPanel extends guiPanel{
      private final guiRadioButton d_cantMoveRB;
      private final guiRadioButton d_canMoveRB = new guiRadioButton(Intl.intl("Particles Can Move"));
      private ButtonGroup d_groupMovement;
   
      public MovementPanel(){
         d_cantMoveRB = new guiRadioButton(Intl.intl("Particles Are Stationary"));
         d_canMoveRB.setSelected(true);
         d_groupMovement = new ButtonGroup();
         d_groupMovement.add(d_canMoveRB);
         d_groupMovement.add(d_cantMoveRB);
         
         setLayout(new GridBagLayout());
         int y = 0;
         GridBagUtil.add(this, d_canMoveRB, 0, y++, 2, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_cantMoveRB, 0, y++, 2, 1,
            0, 0, 0, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
      }
      
      /**
       * Null deselects both radios. Otherwise exactly one radio is set from the flag.
       */
      public void setStatic(Boolean isStatic){
         if(isStatic == null)
            unselect();
         else{
            d_canMoveRB.setSelected(!isStatic.booleanValue());
            d_cantMoveRB.setSelected(isStatic.booleanValue());
         }
      }
      
      /**
       * True only when the stationary radio is selected; after unselect() this returns false.
       */
      public Boolean isStatic(){
         if(d_cantMoveRB.isSelected())
            return true;
         else
            return false;
      }
      
      public void unselect(){
         // buttons are taken out of the group so both can be deselected
         d_groupMovement.remove(d_canMoveRB);
         d_groupMovement.remove(d_cantMoveRB);
         d_canMoveRB.setSelected(false);
         d_cantMoveRB.setSelected(false);
         d_groupMovement.add(d_canMoveRB);
         d_groupMovement.add(d_cantMoveRB);      
      }
   }
   
   /**
    * Drag tab for solid particles: one of four drag models, a coefficient used only by the
    * "specify" model, and a dense volume fraction.
    */
   private class DragPropsPanel extends guiPanel{
      private guiRadioButton d_cylinderDragRB;
      private guiRadioButton d_screenDragRB;
      private guiRadioButton d_sphereDragRB;
      private guiRadioButton d_coefDragRB;
      private guiDoubleField d_dragCoef;
      private ValueField<UnitDouble> d_denseVolFrac;
   
      public DragPropsPanel(){
         setLayout(new GridBagLayout());        
         d_cylinderDragRB = new guiRadioButton(Intl.intl("Cylinder"));
         d_screenDragRB = new guiRadioButton(Intl.intl("Screen"));
         d_sphereDragRB = new guiRadioButton(Intl.intl("Sphere"));
         d_coefDragRB = new guiRadioButton(Intl.intl("Specify Drag Coefficient"));
         // The coefficient field accepts only values above 0.
         d_dragCoef = new guiDoubleField(DoubleVR.above(0.0, true));
         // The dense volume fraction is limited to the range 0 to 1.
         d_denseVolFrac = ValueFields.udFld(DoubleVR.between(0.0, 1.0, true, true), SIUS.unit(87), UnitSystem.getSource(87));
         // The group keeps the four drag radios mutually exclusive.
         new guiButtonGroup(new AbstractButton[]{d_cylinderDragRB, d_screenDragRB, d_sphereDragRB, d_coefDragRB});
         // The coefficient field is linked to its radio, so it is only enabled while "Specify Drag
         // Coefficient" is chosen.
         LinkStatus.link(d_coefDragRB, new Component[]{d_dragCoef});
         GridBagHelper h = new GridBagHelper(this, true);
         h.addFilledRow(new TitleSeparator(Intl.intl("Drag Options")));
         h.indent();
         h.addRow(new Object[]{d_sphereDragRB});
         h.addRow(new Object[]{d_cylinderDragRB});
         h.addRow(new Object[]{d_screenDragRB});
         h.addRow(new Object[]{d_coefDragRB, d_dragCoef});
         h.addRow(new Object[]{new guiLabel(Intl.intl("Dense Volume Fraction")), d_denseVolFrac});
         h.finalizeRows();
      }
      
      /**
       * The coefficient is reset to 0 first, so every model except COEF shows 0. A drag type that
       * matches none of the four branches leaves the radios as they were.
       */
      public void loadData(Particle part){
         d_dragCoef.setValue(0.);
         if(part.getDragType() == Particle.Drag.CYLINDER)
            d_cylinderDragRB.setSelected(true);
         else if(part.getDragType() == Particle.Drag.SPHERE)
            d_sphereDragRB.setSelected(true);
         else if(part.getDragType() == Particle.Drag.SCREEN)
            d_screenDragRB.setSelected(true);
         else if(part.getDragType() == Particle.Drag.COEF){
            d_coefDragRB.setSelected(true);
            d_dragCoef.setValue(part.getDragCoef());
         }
         // The stored number is wrapped with the current unit system's unit before display.
         d_denseVolFrac.setValue(new UnitDouble(part.getDenseVolumeFraction(), d_currentUS.getUnit(87)));
      }
      
      public void saveData(Particle part){
         // Saved as a bare number with the unit dropped, matching how loadData wraps it.
         part.setDenseVolumeFraction(d_denseVolFrac.getValue().getValueNoUnit());
         // When no radio is selected, the last branch only asserts; with assertions disabled, the
         // particle's drag model stays unchanged.
         if(d_cylinderDragRB.isSelected())
            part.setDrag(Particle.Drag.CYLINDER);
         else if(d_sphereDragRB.isSelected())
            part.setDrag(Particle.Drag.SPHERE);
         else if(d_screenDragRB.isSelected())
            part.setDrag(Particle.Drag.SCREEN);
         else if(d_coefDragRB.isSelected()){
            part.setDrag(Particle.Drag.COEF);
            part.setDragCoef((Double)d_dragCoef.getValue());
         }
         else
            assert(false);
      }
      
      @Override
      public boolean validateData(boolean showMsg, boolean grabFocus){
         // Adds no checks beyond the base validation.
         boolean isValid = super.validateData(showMsg, grabFocus);
         
         return isValid;
      }
   }
   
   /**
    * Size-distribution tab: median, minimum and maximum diameter, the sigma and gamma parameters,
    * and a distribution chooser that enables only the fields its model uses.
    */
   private class SizeDistributionPanel extends guiPanel{
      private ValueField<UnitDouble> d_medDiameter;
      private ValueField<UnitDouble> d_minDiameter;
      private ValueField<UnitDouble> d_maxDiameter;
      private guiDoubleField d_sigma;
      private guiDoubleField d_gamma;
      private final guiLabel d_medDiameterLbl;
      private guiComboBox d_distributionCB;
      private final String CONST = Intl.intl("Constant");
      private final String ROSIN = Intl.intl("Rosin-Rammler ");
      private final String LOGNORMAL = Intl.intl("Lognormal");
      private final String ROSINLOGNORMAL = Intl.intl("Rosin-Rammler-Lognormal");   
      
      public SizeDistributionPanel(){
         setLayout(new GridBagLayout());
         int y = 0;
         d_medDiameterLbl = new guiLabel(Intl.intl("Median Diameter:"));
         final guiLabel minLbl = new guiLabel(Intl.intl("Minimum Diameter:"));
         final guiLabel maxLbl = new guiLabel(Intl.intl("Maximum Diameter:"));
         final guiLabel sigmaLbl = new guiLabel(Intl.intl("Sigma D:"));
         final guiLabel gammaLbl = new guiLabel(Intl.intl("Gamma D:"));
         Unit u = d_currentUS.getUnit(61);
         // One range check is shared by all three diameter fields; only the median field is
         // allowed to be empty.
         UnitDoubleVR vr = UnitDoubleVR.above(new UnitDouble(0.0, u), /*isMin*/false);
         d_medDiameter = ValueFields.udFld(UnitSystem.getSource(90), vr);
         d_medDiameter.setNullAllowed(true);
         d_minDiameter = ValueFields.udFld(UnitSystem.getSource(90), vr);
         d_maxDiameter = ValueFields.udFld(UnitSystem.getSource(90), vr);
         // An infinite maximum diameter is shown and typed as "Infinity".
         ValueFields.getFormat(d_maxDiameter).alias(new UnitDouble(Double.POSITIVE_INFINITY, u), new String[]{"Infinity"});
         d_sigma = new guiDoubleField();
         d_gamma = new guiDoubleField();
         guiLabel dLbl = new guiLabel(Intl.intl("Distribution:"));
         String[] items = new String[]{CONST, ROSIN, LOGNORMAL, ROSINLOGNORMAL};
         d_distributionCB = new guiComboBox(items);
         // DESELECTED events are ignored, so each change is handled once, on SELECTED. CONST
         // disables minimum, maximum, sigma and gamma. ROSIN enables the range and gamma.
         // LOGNORMAL enables the range and sigma. Any other item, meaning ROSINLOGNORMAL, is
         // treated like ROSIN. The median field is never toggled here.
         d_distributionCB.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
               if(e.getStateChange() == ItemEvent.DESELECTED)
                  return;
               if(d_distributionCB.getSelectedItem().equals(CONST)){
                  d_sigma.setEnabled(false);
                  sigmaLbl.setEnabled(false);
                  d_gamma.setEnabled(false);
                  gammaLbl.setEnabled(false);
                  d_minDiameter.setEnabled(false);
                  minLbl.setEnabled(false);
                  d_maxDiameter.setEnabled(false);
                  maxLbl.setEnabled(false);
               }
               else if(d_distributionCB.getSelectedItem().equals(ROSIN)){
                  d_sigma.setEnabled(false);
                  sigmaLbl.setEnabled(false);
                  d_gamma.setEnabled(true);
                  gammaLbl.setEnabled(true);
                  d_minDiameter.setEnabled(true);
                  minLbl.setEnabled(true);
                  d_maxDiameter.setEnabled(true);
                  maxLbl.setEnabled(true);
               }
               else if(d_distributionCB.getSelectedItem().equals(LOGNORMAL)){
                  d_sigma.setEnabled(true);
                  sigmaLbl.setEnabled(true);
                  d_gamma.setEnabled(false);
                  gammaLbl.setEnabled(false);
                  d_minDiameter.setEnabled(true);
                  minLbl.setEnabled(true);
                  d_maxDiameter.setEnabled(true);
                  maxLbl.setEnabled(true);
               }               
               else{
                  d_sigma.setEnabled(false);
                  sigmaLbl.setEnabled(false);
                  d_gamma.setEnabled(true);
                  gammaLbl.setEnabled(true);
                  d_minDiameter.setEnabled(true);
                  minLbl.setEnabled(true);
                  d_maxDiameter.setEnabled(true);
                  maxLbl.setEnabled(true);
               }
            }
         });
         // Two columns, one row per field. Labels for the range and shape parameters get a
         // 30-pixel left inset so they sit under the distribution row.
         GridBagUtil.add(this, d_medDiameterLbl, 0, y, 1, 1,
            12, 12, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_medDiameter, 1, y++, 1, 1,
            12, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, dLbl, 0, y, 1, 1,
            0, 12, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_distributionCB, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, minLbl, 0, y, 1, 1,
            0, 30, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_minDiameter, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, maxLbl, 0, y, 1, 1,
            0, 30, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_maxDiameter, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, sigmaLbl, 0, y, 1, 1,
            0, 30, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_sigma, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, gammaLbl, 0, y, 1, 1,
            0, 30, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_gamma, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
      }
      
      @Override
      public boolean validateData(boolean showMsg, boolean grabFocus){
         if(!super.validateData(showMsg, grabFocus))
            return false;
         // Runs only after the base validation passes. Equal values are allowed; for example,
         // minimum 2 and maximum 1 fails, shows the range error if requested and moves focus to
         // the minimum field.
         if(d_maxDiameter.getValue().compareTo(d_minDiameter.getValue()) < 0){
            if(showMsg)
               JOptionPane.showMessageDialog(ParticleParamPanel.this, 
                  Intl.intl("The minimum diameter must be less than or equal to the maximum diameter."),
                  Intl.intl("Diameter Range Error"), JOptionPane.ERROR_MESSAGE);
            if(grabFocus)
               d_minDiameter.grabFocus();
            return false;
         }
         return true;
      }  
	
   	public void loadData(Particle part){
         // A null particle only clears the distribution selection; the diameter and parameter
         // fields keep their values.
         if(part == null){
            d_distributionCB.setSelectedItem(null);
            return;
         }
         // For solid particles the median is blanked and disabled. Otherwise it is enabled and
         // filled only when the diameter variant is CONSTANT, so any other variant leaves the
         // previous text in place.
         if(part.getType() != Particle.Type.SOLID){
            d_medDiameter.setEnabled(true);
            d_medDiameterLbl.setEnabled(true);
            if(part.getDiameter().getType() == Variant.Type.CONSTANT)
               d_medDiameter.setValue((UnitDouble)part.getDiameter().val);
         }
         else{
            d_medDiameter.setValue(null);
            d_medDiameter.setEnabled(false);
            d_medDiameterLbl.setEnabled(false);
         }
         d_minDiameter.setValue(part.getMinDiameter());
         d_maxDiameter.setValue(part.getMaxDiameter());
         // Sigma shows 0 when the particle has no value.
         d_sigma.setValue(0.0);
         if(part.getSigmaD() != null){
            d_sigma.setValue(part.getSigmaD());
         }
         d_gamma.setValue(part.getGammaD());
         // Anything other than CONST, ROSIN or LOGNORMAL, including null, selects ROSINLOGNORMAL.
         if(part.getDistribution() == Particle.Distribution.CONST)
            d_distributionCB.setSelectedItem(CONST);
         else if(part.getDistribution() == Particle.Distribution.ROSIN)
            d_distributionCB.setSelectedItem(ROSIN);
         else if(part.getDistribution() == Particle.Distribution.LOGNORMAL)
            d_distributionCB.setSelectedItem(LOGNORMAL);
         else
            d_distributionCB.setSelectedItem(ROSINLOGNORMAL);
      }
      
      /**
       * The combo's selection picks the setter. Each branch reads the fields it needs even if they
       * are disabled. ROSINLOGNORMAL passes gamma, not sigma, just as ROSIN does.
       */
      public void saveData(Particle part){
         if(d_distributionCB.getSelectedItem().equals(CONST)){
            part.setConstDistribution((UnitDouble)d_medDiameter.getValue());
         }
         else if(d_distributionCB.getSelectedItem().equals(ROSIN)){
            part.setRosinRammler((UnitDouble)d_medDiameter.getValue(), 
                                 (UnitDouble)d_minDiameter.getValue(),
                                 (UnitDouble)d_maxDiameter.getValue(), 
                                 (Double)d_gamma.getValue());
         }
         else if(d_distributionCB.getSelectedItem().equals(LOGNORMAL)){
            part.setLognormal((UnitDouble)d_medDiameter.getValue(), 
                                 (UnitDouble)d_minDiameter.getValue(),
                                 (UnitDouble)d_maxDiameter.getValue(), 
                                 (Double)d_sigma.getValue());
         }
         else if(d_distributionCB.getSelectedItem().equals(ROSINLOGNORMAL)){
            part.setRosinRammlerLognormal((UnitDouble)d_medDiameter.getValue(), 
                                 (UnitDouble)d_minDiameter.getValue(),
                                 (UnitDouble)d_maxDiameter.getValue(), 
                                 (Double)d_gamma.getValue());
         }
      }
   }
   
   /**
    * Injection timing fields: a duration with units and an integer sampling factor. Both
    * TracerPropsPanel and InjectionPanel build their own instance.
    */
   private class OutputPanel extends guiPanel{
      private ValueField<UnitDouble> d_duration;
      private guiIntField d_samplingFactor;
   
      public OutputPanel(){
         setLayout(new GridBagLayout());
         int y = 1;
         d_duration = ValueFields.udFld(UnitSystem.getSource(2));
         d_samplingFactor = new guiIntField();
         final guiLabel durationLbl = new guiLabel(Intl.intl("Duration")+":");
         final guiLabel samplingLbl = new guiLabel(Intl.intl("Sampling Factor")+":");
         GridBagUtil.add(this, durationLbl, 0, y, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_duration, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, samplingLbl, 0, y, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_samplingFactor, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
      }
      
      public void loadData(Output output){
         // The fields first take the values of a fresh Output(10), so a null output leaves those
         // defaults showing.
         Output o = new Output(10);
         d_duration.setValue(o.d_age);
         d_samplingFactor.setValue(o.d_samplingFactor);
         if(output == null)
            return;
         d_duration.setValue(output.d_age);
         d_samplingFactor.setValue(output.d_samplingFactor);
      }
      
      public Output saveData(){
         // Builds a new Output from the fields; the sampling factor is unboxed, so an empty field
         // throws NullPointerException.
         return new Output((UnitDouble)d_duration.getValue(), ((Integer)d_samplingFactor.getValue()).intValue());
      }
   }
   
   /**
    * Coloring choice: default, one fixed color, or coloring by a set of droplet properties chosen
    * with check boxes.
    */
   private class ColorPanel extends guiPanel{
      private ColorButton d_colorButton;
      private guiRadioButton d_defaultRB;
      private guiRadioButton d_specifyRB;
      private guiRadioButton d_byDropletRB;
      private guiCheckBox d_ageCB;
      private guiCheckBox d_tempCB;
      private guiCheckBox d_diamCB;
      private guiCheckBox d_velCB;
      private guiCheckBox d_massCB;
   
      public ColorPanel(){
         setLayout(new GridBagLayout());
         int y = 0;
         d_colorButton = new ColorButton();
         d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());
         d_defaultRB = new guiRadioButton(Intl.intl("Default"));
         d_defaultRB.setSelected(true);
         d_specifyRB = new guiRadioButton(Intl.intl("Specify") + ":");
         d_byDropletRB = new guiRadioButton(Intl.intl("By Droplet Property") + ":");
         ButtonGroup bg = new ButtonGroup();
         bg.add(d_defaultRB);
         bg.add(d_specifyRB);
         bg.add(d_byDropletRB);
         d_ageCB = new guiCheckBox(Intl.intl("Age"));
         d_tempCB = new guiCheckBox(Intl.intl("Temperature"));
         d_diamCB = new guiCheckBox(Intl.intl("Diameter"));
         d_velCB = new guiCheckBox(Intl.intl("Velocity"));
         d_massCB = new guiCheckBox(Intl.intl("Mass"));
         guiPanel catPnl = new guiPanel();
         // Five check boxes fill a 2-by-3 grid, so one cell stays empty.
         catPnl.setLayout(new GridLayout(2, 3));
         catPnl.add(d_ageCB);
         catPnl.add(d_velCB);
         catPnl.add(d_tempCB);  
         catPnl.add(d_massCB);
         catPnl.add(d_diamCB); 
         GridBagUtil.add(this, d_defaultRB, 0, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_specifyRB, 0, y, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_colorButton, 1, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_byDropletRB, 0, y++, 1, 1,
            0, 0, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, catPnl, 0, y++, 2, 1,
            0, 12, 6, 0, 0, 1., 0., GridBagConstraints.WEST);           
         GridBagUtil.addGlue(this);
         // enable/disable controls
         LinkStatus.link(d_byDropletRB, new Component[]{catPnl});
			LinkStatus.link(d_specifyRB, new Component[]{d_colorButton});
      }
      
      /**
       * Check boxes are cleared and the color button is set to the panel background before the
       * coloring is read. A ConstColoring selects "Specify"; a DropletColoring checks one box per
       * stored code (0 temperature, 1 diameter, 2 velocity, 3 mass, 4 age); anything else,
       * including null, selects Default.
       */
      public void loadData(IColoring coloring){
         d_ageCB.setSelected(false);
         d_tempCB.setSelected(false);
         d_diamCB.setSelected(false);
         d_velCB.setSelected(false);
         d_massCB.setSelected(false);
         d_colorButton.setColor(getBackground());
         if(coloring instanceof ConstColoring){
            d_colorButton.setColor(((ConstColoring)coloring).color);
            d_specifyRB.setSelected(true);
         }
         else if(coloring instanceof DropletColoring){
            DropletColoring dc = (DropletColoring)coloring;
            d_byDropletRB.setSelected(true);
            d_ageCB.setSelected(dc.d_properties.contains(4));
            d_tempCB.setSelected(dc.d_properties.contains(0));
            d_diamCB.setSelected(dc.d_properties.contains(1));
            d_velCB.setSelected(dc.d_properties.contains(2));
            d_massCB.setSelected(dc.d_properties.contains(3));
         }
         else
            d_defaultRB.setSelected(true);
      }
      
      /**
       * Default returns null. The droplet set is filled in ascending code order whatever order the
       * boxes were clicked, so temperature plus age gives {0, 4}. Selecting "By Droplet Property"
       * with no boxes checked yields an empty set.
       */
      public IColoring saveData(){
         if(d_specifyRB.isSelected())
            return new ConstColoring(d_colorButton.getColor());
         else if(d_byDropletRB.isSelected()){
            Set<Integer> set = new LinkedHashSet<Integer>(5);
            if(d_tempCB.isSelected())
               set.add(0);
            if(d_diamCB.isSelected())
               set.add(1);
            if(d_velCB.isSelected())
               set.add(2);
            if(d_massCB.isSelected())
               set.add(3);
            if(d_ageCB.isSelected())
               set.add(4);
            return new DropletColoring(set);
         }
         else
            return null;
      }
   } 
   
   /**
    * Coloring tab: the ColorPanel under a "Color" title; its load and save calls pass straight
    * through to it.
    */
   private class DropletsPanel extends guiPanel{
      private ColorPanel d_colorPanel;
   
      public DropletsPanel(){
         setLayout(new GridBagLayout());
         int y = 0;
         d_colorPanel = new ColorPanel();
         GridBagUtil.add(this, new TitleSeparator(Intl.intl("Color")), 0, y++, 1, 1,
                 12, 12, 6, 12, 2, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.add(this, d_colorPanel, 0, y++, 1, 1,
                 0, 30, 6, 12, 0, 0., 0., GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
      }
      
      public void loadColorPanel(IColoring coloring){
         d_colorPanel.loadData(coloring);
      }
      
      public IColoring saveIColoring(){
         return d_colorPanel.saveData();
      }
   }
   
   /**
    * Tracer tab: an optional fixed color plus its own injection timing fields.
    */
   private class TracerPropsPanel extends guiPanel{
      private OutputPanel d_outputPanel;
      private ColorButton d_colorButton;
      private guiCheckBox d_colorCB;
   
      public TracerPropsPanel(){
         setLayout(new GridBagLayout());        
         d_outputPanel = new OutputPanel();
         d_colorButton = new ColorButton();
         d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());
         d_colorCB = new guiCheckBox(Intl.intl("Color")+":");
         GridBagHelper h = new GridBagHelper(this, true);
         h.addRow(new Object[]{d_colorCB, d_colorButton, GridBagConstraints.NONE});
         h.addFilledRow(new TitleSeparator(Intl.intl("Injection")));
         h.indent();
         h.addFilledRow(d_outputPanel);
         h.finalizeRows();
         LinkStatus.link(d_colorCB, new Component[]{d_colorButton});
      }
      
      public void loadData(Output output, IColoring coloring){
         // Only a ConstColoring turns the color option on. Any other coloring, a DropletColoring
         // included, shows the option off with the background color.
         if(coloring != null && coloring instanceof ConstColoring){
            d_colorButton.setColor(((ConstColoring)coloring).color);
				d_colorCB.setSelected(true);
         }
			else{
            d_colorButton.setColor(getBackground());
            d_colorCB.setSelected(false);
         }
         d_outputPanel.loadData(output);
      }
      
      /**
       * Returns null when the color option is unchecked, which saveParticle stores as the tracer's
       * coloring.
       */
      public IColoring getColoring(){
         if(d_colorCB.isSelected())
            return new ConstColoring(d_colorButton.getColor());
         else
            return null;
      }
      
      public Output getOutput(){
         return d_outputPanel.saveData();
      }
   }
   
   /**
    * Injection tab for liquid and solid particles: an OutputPanel separate from the tracer's, so
    * the two tabs can hold different values even though both are loaded from the same Output.
    */
   private class InjectionPanel extends guiPanel{
      private final OutputPanel d_outputPanel;
   
      public InjectionPanel(){
         setLayout(new GridBagLayout());
         d_outputPanel = new OutputPanel();
         GridBagHelper h = new GridBagHelper(this, true);
         h.addFilledRow(d_outputPanel);
         h.finalizeRows();
      }
      
      public void loadOutput(Output output){
         d_outputPanel.loadData(output);
      }
      
      public Output saveOutput(){
         return d_outputPanel.saveData();
      }
   }
}
