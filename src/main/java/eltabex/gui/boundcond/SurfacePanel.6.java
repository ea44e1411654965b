package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.List;
import javax.swing.ButtonGroup;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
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
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.units.UnitDouble;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

  private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

  private final GeomPanelLayered d_GeomPanelLayered;

  private final LayersPanel d_layersPanel;

      private class ReactionPanel extends guiPanel {

        private guiRadioButton d_matRB;

        private guiRadioButton d_manualRB;

        private guiRadioButton d_burnImRB;

        private guiRadioButton d_igniteAtRB;

        private ValueField<UnitDouble> d_igniteAt;

        private ValueField<UnitDouble> d_hov;

        private guiCheckBox d_hovCB;

        private HRPanel d_hrReactionPanel;

        private guiCheckBox d_burnAwayCB;

        /**
           * Initialize.
           */
        public ReactionPanel() {
          setLayout(new GridBagLayout());

          this.d_matRB = new guiRadioButton(Intl.intl("Governed by Material"));
          this.d_manualRB = new guiRadioButton(Intl.intl("Governed Manually"));

          final TitleSeparator ignitionSep = new TitleSeparator(Intl.intl("Ignition"));

          this.d_burnImRB = new guiRadioButton(Intl.intl("Burn Immediately"));
          this.d_igniteAtRB = new guiRadioButton(Intl.intl("Ignite at") + ":");
          this.d_igniteAt = ValueFields.udFld(UnitSystem.getSource(1));
          this.d_hovCB = new guiCheckBox(Intl.intl("Heat of Vaporization") + ":");
          this.d_hov = ValueFields.udFld(UnitSystem.getSource(46));

          this.d_hrReactionPanel = new HRPanel(Intl.intl("Heat Release"));

          this.d_burnAwayCB = new guiCheckBox(Intl.intl("Allow obstruction to burn away"));

          final guiPanel ignitionPanel = new guiPanel();
          ignitionPanel.setLayout(new GridBagLayout());

          int row = 0;
          GridBagUtil.add(
              this,
              d_matRB,
              0,
              row++,
              1,
              1,
              12,
              12,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.add(
              this,
              d_manualRB,
              0,
              row++,
              1,
              1,
              0,
              12,
              0,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              this,
              d_hrReactionPanel,
              0,
              row++,
              0,
              1,
              0,
              30,
              0,
              12,
              GridBagConstraints.BOTH,
              1.0,
              0.0);

          int ign_row = 0;
          GridBagUtil.add(
              ignitionPanel,
              ignitionSep,
              0,
              ign_row++,
              0,
              1,
              6,
              12,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              1.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_burnImRB,
              0,
              ign_row++,
              1,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.add(
              ignitionPanel,
              d_igniteAtRB,
              0,
              ign_row,
              1,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_igniteAt,
              1,
              ign_row++,
              1,
              1,
              0,
              0,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_hovCB,
              0,
              ign_row,
              1,
              1,
              0,
              12,
              6,
              52,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.add(
              ignitionPanel,
              d_hov,
              1,
              ign_row++,
              1,
              1,
              0,
              0,
              6,
              12,
              GridBagConstraints.HORIZONTAL,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          GridBagUtil.addGlue(ignitionPanel);

          // The negative top inset pulls the ignition block up against the heat-release panel.
          GridBagUtil.add(
              this,
              ignitionPanel,
              0,
              row++,
              0,
              1,
              -6,
              30,
              6,
              12,
              GridBagConstraints.BOTH,
              1.0,
              0.0);

          GridBagUtil.add(
              this,
              d_burnAwayCB,
              0,
              row++,
              4,
              1,
              0,
              12,
              12,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0);
          GridBagUtil.addGlue(this);

          // Setup the Radio button groups
          final ButtonGroup bg = new ButtonGroup();

          bg.add(d_matRB);
          bg.add(d_manualRB);
          d_matRB.setSelected(true);
          final ButtonGroup bg2 = new ButtonGroup();
          bg2.add(d_burnImRB);
          bg2.add(d_igniteAtRB);
          d_burnImRB.setSelected(true);

          // The heat-release and ignition panels are enabled only while Manual is selected. The
          // ignition temperature and heat-of-vaporization fields follow their own controls.
          LinkStatus.link(d_manualRB, new Component[] {d_hrReactionPanel});
          LinkStatus.link(d_manualRB, new Component[] {ignitionPanel});
          LinkStatus.link(d_igniteAtRB, new Component[] {d_igniteAt});
          LinkStatus.link(d_hovCB, new Component[] {d_hov});
        }

        /**
         * Resets every control to the defaults of a new ManualReac first, so that values from a
         * previously loaded surface never leak into one that lacks them. A null reaction leaves
         * only those defaults and the burn-away state.
         */
        public void loadData(final Fuel.IReaction ir, final boolean allowBa) {

          d_hrReactionPanel.loadData(null);
          d_matRB.setSelected(true);
          d_burnImRB.setSelected(true);
          d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
          d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);

          // Burn-away is set before the null return, so it applies even when there is no reaction.
          d_burnAwayCB.setSelected(allowBa);

          if(ir == null) {
            return;
          }

          if(ir instanceof Fuel.MaterialReac) {
            d_matRB.setSelected(true);
            // A material-governed reaction still fills the heat-release panel with manual
            // defaults, so switching to manual starts from sensible values.
            d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease);
            d_burnImRB.setSelected(true);
          } else {
            // Any reaction that is not a MaterialReac is assumed to be a ManualReac; another
            // implementation would throw ClassCastException.
            final Fuel.ManualReac mr = (Fuel.ManualReac) ir;
            d_manualRB.setSelected(true);
            d_hrReactionPanel.loadData(mr.d_heatRelease);
            if(mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
              d_burnImRB.setSelected(true);
            } else {
              d_igniteAtRB.setSelected(true);
              final Fuel.ManualReac.TemperatureIgnite ti =
                  (Fuel.ManualReac.TemperatureIgnite) mr.d_ignition;
              d_igniteAt.setValue(ti.d_temperature);
            }
            // A null heat of vaporization means "not specified". The field then keeps its default
            // value but is disabled through the checkbox link.
            if(mr.d_heatOfVap != null) {
              d_hovCB.setSelected(true);
              d_hov.setValue(mr.d_heatOfVap);
            } else {
              d_hovCB.setSelected(false);
            }
          }
        }

        /**
         * With material selected, no manual field is read at all. The heat of vaporization is null
         * unless its checkbox is ticked.
         */
        public Fuel.IReaction saveData() {
          if(d_matRB.isSelected()) {
            return new Fuel.MaterialReac();
          }
          UnitDouble hovVal = null;
          if(d_hovCB.isSelected()) {
            hovVal = (UnitDouble) d_hov.getValue();
          }
          if(d_burnImRB.isSelected()) {
            return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hovVal, new Fuel.ManualReac.ImmediateIgnite());
          }
          return new Fuel.ManualReac(
              d_hrReactionPanel.saveData(),
              hovVal,
              new Fuel.ManualReac.TemperatureIgnite((UnitDouble) d_igniteAt.getValue()));
        }

        public boolean burnAway() {
          return this.d_burnAwayCB.isSelected();
        }

        /**
         * This only hides the checkbox. Its selected state is kept and is still returned by
         * burnAway.
         */
        public void allowBurnAway(final boolean allow) {
          this.d_burnAwayCB.setVisible(allow);
        }
      }

      private class GeomPanelLayered extends guiPanel {

        protected final guiComboBox d_geomCombo;

        protected final CardLayout d_cards;

        protected final guiPanel d_cardPanel;

        protected final guiPanel d_defaultCard;

        protected final guiPanel d_cartesianCard;

        protected final guiPanel d_sphereCard;

        protected final guiPanel d_cylinderCard;

        private String d_selected;

        protected guiLabel d_thickLbl;

        public GeomPanelLayered() {
          this.setLayout(new GridBagLayout());
          d_geomCombo =
              new guiComboBox(
                  new Object[] {
                    IGeometry.DEFAULT.getName(),
                    IGeometry.CARTESIAN.getName(),
                    IGeometry.SPHERICAL.getName(),
                    IGeometry.CYLINDRICAL.getName()
                  });

          //set up layout label 

          d_thickLbl = new guiLabel();
          d_thickLbl.setFont(this.getFont().deriveFont( Font.ITALIC));
          

          //define our card layout 
          d_defaultCard = new guiPanel();
          d_cartesianCard = new CartesianOptionPanel();
          d_sphereCard = new SphereOptionPanel();
          d_cylinderCard = new CylinderOptionPanel();

          d_cards = new CardLayout();
          d_cardPanel = new guiPanel(d_cards);

          d_geomCombo.addItemListener(
              new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                  d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
                  //Carry the shared dimensions over from the previously selected card.
                  updateCardData();
                  updateThicknessLbl();
                }
              });
          // Setting the item here may not fire the listener: d_cardPanel has no cards yet, and
          // DEFAULT is likely already the first combo item. d_selected is set first so that any
          // updateCardData call sees a valid previous name.
          d_selected = IGeometry.DEFAULT.getName();
          d_geomCombo.setSelectedItem(d_selected);
          d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
          d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
          d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
          d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());
          //Add to panel:

          GridBagHelper gbh = new GridBagHelper(this, true);
          gbh.addRow(new Object[] {new guiLabel(Intl.intl("Geometry:")), d_geomCombo});
          gbh.addFilledRow(new guiSeparator());

          GridBagUtil.add(
              this,
              d_cardPanel,
              0,
              1,
              2,
              3,
              12,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);
          

          GridBagUtil.add(
              this,
              d_thickLbl,
              0,
              4,
              2,
              1,
              0,
              30,
              6,
              12,
              GridBagConstraints.NONE,
              0.0,
              0.0,
              GridBagConstraints.WEST);

          GridBagUtil.addGlue(this);
        }

        /**
         * When we change geometric configuration, we update the
         * necessary dimensional parameters so that we can re-use
         * that data elsewhere.
         */
        public void updateCardData() {
          //We only need to worry about two values: "length" (for cartesian and cylinder) and inner radius (for spherical and cylinder)

          if(d_selected.equals(IGeometry.CARTESIAN.getName())) {
            IGeometry temp = ((CartesianOptionPanel) d_cartesianCard).getGeometry();
            UnitDouble length = ((IGeometry.Cartesian) temp).length;

            ((CylinderOptionPanel) d_cylinderCard).setLength(length);

          } else if(d_selected.equals(IGeometry.SPHERICAL.getName())) {
            IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry();
            UnitDouble inRad = ((IGeometry.Spherical) temp).innerRadius;

            ((CylinderOptionPanel) d_cylinderCard).setInnerRadius(inRad);

          } else if(d_selected.equals(IGeometry.CYLINDRICAL.getName())) {
            IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry();
            UnitDouble inRad = ((IGeometry.Cylindrical) temp).innerRadius;
            UnitDouble length = ((IGeometry.Cylindrical) temp).length;

            ((SphereOptionPanel) d_sphereCard).setInnerRadius(inRad);
            ((CartesianOptionPanel) d_cartesianCard).setLength(length);
          }

          // Must come last so the next change treats the current card as the previous one.
          d_selected = (String) d_geomCombo.getSelectedItem();
        }


        public void updateThicknessLbl() {
          UnitDouble total = new UnitDouble(0.0, d_currentUS.getLengthUnit());

          final DecimalFormat fmt = new DecimalFormat("#,###,###,##0.000");
          if(d_geomCombo.getSelectedItem().equals(IGeometry.DEFAULT.getName())) {
              d_thickLbl.setText("");
            } else if(d_layersPanel.validateData(false, false)) {
              
              // Sums every layer thickness, but only when the layers validate without a dialog.
              // Example: layers of 0.010 and 0.025 give 0.035, shown with three decimals as
              // "0.035".
              for(SurfComposition.SurfLayer sl : (List<SurfComposition.SurfLayer>) (List) d_layersPanel.saveData().v1) {
                total = total.add(sl.d_thickness);
              }
              
              // Cartesian reports a half-thickness: the layer sum alone, with no radius added.
              if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
                d_thickLbl.setText(String.format(Intl.intl("Total Half-Thickness: %s"), total.format(fmt)));
              }
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))  {
                
                // For spherical and cylindrical the radius is the layer sum plus the inner radius,
                // and the inner radius is added only when it is set. Example: layers totalling
                // 0.035 with an inner radius of 0.100 show 0.135.
                IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry();
                if(((IGeometry.Spherical) temp).innerRadius != null) {
                  total = total.add(((IGeometry.Spherical) temp).innerRadius);
                }
                
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), total.format(fmt)));
              }
              
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))  {
                
                IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry();
                if(((IGeometry.Cylindrical) temp).innerRadius != null) {
                  total = total.add(((IGeometry.Cylindrical) temp).innerRadius);
                }
                
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), total.format(fmt)));
              }
              
              
            } else {
              // When the layers do not validate, the total is still the zero it started at, so
              // this label always shows 0.000.
              if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
                d_thickLbl.setText(String.format(Intl.intl("Total Thickness: %s"), total.format(fmt)));
              }
              
              else if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))  {
                IGeometry temp = ((SphereOptionPanel) d_sphereCard).getGeometry(); 
                // When the layers do not validate, only the inner radius is shown. Unlike the
                // branch above, there is no null check here, so an empty inner radius field
                // reaches format directly.
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), ((IGeometry.Spherical) temp).innerRadius.format(fmt)));             
              }else if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))  {
                IGeometry temp = ((CylinderOptionPanel) d_cylinderCard).getGeometry(); 
                d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), ((IGeometry.Cylindrical) temp).innerRadius.format(fmt)));             
              }
              
              
            }
          

          repaint();
        }

        
        public void loadData(final IGeometry g) {
          // Resetting to DEFAULT first clears a prior selection. Only the card of g is loaded
          // afterwards; the other cards keep whatever values they held before.
          forceLoad(IGeometry.DEFAULT);
          //Without a geometry the default stays selected.
          if(g == null) {
            return;
          }
          forceLoad(g);
        }

        private void forceLoad(final IGeometry g) {
          if(g instanceof IGeometry.Cartesian) {
            // d_selected is assigned before setSelectedItem. The item listener's updateCardData
            // then treats the new card as the previous one and copies that card's current,
            // not-yet-loaded values to the other cards, before loadGeometry fills in g.
            d_selected = IGeometry.CARTESIAN.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) g);
          } else if(g instanceof IGeometry.Cylindrical) {
            d_selected = IGeometry.CYLINDRICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) g);
          } else if(g instanceof IGeometry.Spherical) {
            d_selected = IGeometry.SPHERICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) g);
          } else {
            d_selected = IGeometry.DEFAULT.getName();
            d_geomCombo.setSelectedItem(d_selected);
          }
        }

        public boolean validateData(
            final boolean showDialog, final boolean readyForScriptGeneration) {
          return super.validateData(showDialog, readyForScriptGeneration);
        }

        /**
         * Builds a fresh geometry from the visible card's fields. Any selection other than the
         * three shaped ones yields the shared DEFAULT instance.
         */
        public IGeometry saveData() {
          if(d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
            return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
          }
          if(d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
            return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
          }
          if(d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
            return ((SphereOptionPanel) d_sphereCard).getGeometry();
          }
          return IGeometry.DEFAULT;
        }

        /**
         * Panel for choosing a cartesian geometry 
         */
        private class CartesianOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_length;

          private ValueField<UnitDouble> d_width;

          public CartesianOptionPanel() {
            super(new GridBagLayout());

            d_length = ValueFields.udFld(UnitSystem.getSource(0));
            d_width = ValueFields.udFld(UnitSystem.getSource(0));

            GridBagHelper gbh = new GridBagHelper(this, false);

            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Length:")), d_length});
            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Width:")), d_width});
            
            gbh.finalizeRows();
          }

          public IGeometry getGeometry() {
            return new IGeometry.Cartesian((UnitDouble) d_length.getValue(), 
                                           (UnitDouble) d_width.getValue());
          }

          public void loadGeometry(final IGeometry.Cartesian geom) {
            d_length.setValue(geom.length);
            d_width.setValue(geom.width);
          }
          
          public void setLength(UnitDouble ud) {
            d_length.setValue(ud);
          }
        }

        /**
        * Panel for choosing a spherical geometry 
        */
        private class SphereOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_innerRadius;

          public SphereOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
            d_innerRadius.addFocusListener( new FocusListener() {

              @Override
              public void focusGained(FocusEvent e) {
                //nothing to do
              }

              @Override
              public void focusLost(FocusEvent e) {
                // Leaving the inner radius field refreshes the total radius label, since that
                // label includes this value.
                d_GeomPanelLayered.updateThicknessLbl();

              }
            
            });

           GridBagHelper gbh = new GridBagHelper(this, false);

           gbh.addRow(new Object[] {new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius});
      
           gbh.finalizeRows();
          }

        public IGeometry getGeometry() {
          // Only the inner radius is edited here; the second argument is always null.
          return new IGeometry.Spherical(
              (UnitDouble) d_innerRadius.getValue(), 
              null);
        }

        public void loadGeometry(final IGeometry.Spherical geom) {
          d_innerRadius.setValue(geom.innerRadius);
        }
        
        public void setInnerRadius(UnitDouble ud) {
          d_innerRadius.setValue(ud);
        }
      }

        /**
        * Panel for choosing a cylindrical geometry 
        */
        private class CylinderOptionPanel extends guiPanel {

          private ValueField<UnitDouble> d_innerRadius;

          private ValueField<UnitDouble> d_length;

          public CylinderOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
            d_innerRadius.addFocusListener( new FocusListener() {

              @Override
              public void focusGained(FocusEvent e) {
                //nothing to do
              }

              @Override
              public void focusLost(FocusEvent e) {
                d_GeomPanelLayered.updateThicknessLbl();

              }
            
            });
            d_length = ValueFields.udFld(UnitSystem.getSource(0));

            GridBagHelper gbh = new GridBagHelper(this, false);

            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius});
            gbh.addRow(new Object[] {new guiLabel(Intl.intl("Length:")), d_length});
            
            gbh.finalizeRows();
         }

        public IGeometry getGeometry() {
          // The second argument is always null; only the inner radius and length come from fields.
          return new IGeometry.Cylindrical(
              (UnitDouble) d_innerRadius.getValue(), 
              null, 
              (UnitDouble) d_length.getValue());
        }

        public void loadGeometry(final IGeometry.Cylindrical geom) {
          d_innerRadius.setValue(geom.innerRadius);
          d_length.setValue(geom.length);
        }
        
        public void setInnerRadius(UnitDouble ud) {
          d_innerRadius.setValue(ud);
        }
        
        public void setLength(UnitDouble ud) {
          d_length.setValue(ud);
        }
      }

      }

}
