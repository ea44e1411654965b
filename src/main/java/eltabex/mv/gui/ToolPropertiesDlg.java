/*
 * Builds a properties dialog for a drawing tool that shows a row only for each property in the
 * given set. It loads each row's value from a shared DrawProps object and writes edits back to
 * that same object. The constructor checks each property with propsAffected, creates and seeds the
 * matching widgets, and adds them through a GridBagHelper. Listeners keep dependent widgets in
 * step: the color button, the burn-away warning, the particle cloud panels and the device cards.
 * validateData rejects an empty name or a missing particle. saveProps reads only the widgets that
 * the same property checks caused the constructor to create.
 */
package eltabex.mv.gui;

import static java.util.Arrays.asList;
import static eltabex.mv.tools.DrawProps.*;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSeparator;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DevicePnl;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.InitEditor;
import eltabex.gui.geom.PartCloudEditor;
import eltabex.mv.tools.DrawProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.theUtil;

public class ToolPropertiesDlg extends guiDialog
{
   /**
    * Items of the color combo box. saveProps compares the selected item to COLOR_FROM_SURF by
    * reference, which matches because the combo holds these same instances.
    */
   private static final String COLOR_FROM_SURF = Intl.intl("From Surface");
   private static final String COLOR_SPECIFY = Intl.intl("Specify");

   private guiTextField d_nameFld;
   private ValueField<UnitDouble> d_location;
   private ValueField<UnitDouble> d_thick;
   private ValueField<UnitDouble> d_height;
   private guiCheckBox d_cbSpecifySurf;
   private SurfaceComboBox d_surfCombo;
   private ParticleComboBox d_partCombo;
   private JButton d_editPartButton;
   private guiCheckBox d_cbSpecifyColor;
   private guiComboBox<String> d_cbColorSpec;
   private ColorButton d_cbColor;
   /**
    * Both check boxes are created eagerly with defaults, but they are seeded from props and shown
    * only when THICKEN or PERMIT_HOLES is in the property set.
    */
   private guiCheckBox d_cbThicken = new guiCheckBox(Intl.intl("Thicken"), false);
   private guiCheckBox d_cbPermitHoles = new guiCheckBox(Intl.intl("Permit Holes"), true);
   private MultiLineLabel d_smoothBurnAwayWarning;

   private guiComboBox<DevicePnl<? extends IDevice>> d_devcTypeCB;
   private guiComboBox<Geometry.Axis> d_axisCB;
   private QuantityComboBox d_sliceQuantityCB;
   private guiCheckBox d_sliceVectorCB;

   private guiRadioButton d_fixedCellSizeRB;
   private guiRadioButton d_fixedCellCountRB;
   private ValueField<UnitDouble> d_cellSizeX;
   private ValueField<UnitDouble> d_cellSizeY;
   private ValueField<UnitDouble> d_cellSizeZ;
   private guiIntField d_cellCountX;
   private guiIntField d_cellCountY;
   private guiIntField d_cellCountZ;

   private PartCloudEditor.InsertionPanel d_massDensPanel;
   private TitleSeparator d_movementTitle;
   private PartCloudEditor.DropletCountPanel d_dropCountPanel;

   private InitEditor d_initEditor;

   /**
    * Shared with the caller. It is read in the constructor and in updatePartCloudFields (for
    * GEOM_SPACE), and written in saveProps.
    */
   private final DrawProps d_props;
   /**
    * The tool's name is stored under a Prop built from this key, not under the NAME constant, even
    * though NAME decides whether the row exists.
    */
   private final String d_nameKey;
   /**
    * Axis index 0, 1 or 2 for X, Y or Z; it only picks the label of the location row.
    */
   private final int d_axis;
   /**
    * Decides which rows are built and which values are validated and saved.
    */
   private final Set<Prop<?>> d_propTypes;

   public ToolPropertiesDlg(JFrame parent, PyroMod mod, Camera viewCam, String nameKey, String volThickLabel,
   Predicate<Surface> surfFilter, DrawProps props, Collection<Prop<?>> propTypes)
   {
      super(parent, Intl.intl("Tool Properties"), 9);

      d_props = props;
      d_nameKey = nameKey;
      // A Set argument is reused as is; any other collection is copied into a HashSet, so
      // duplicates collapse and the containsAll in propsAffected checks each element by set
      // membership.
      d_propTypes = (propTypes instanceof Set) ? (Set<Prop<?>>)propTypes : new HashSet<Prop<?>>(propTypes);

      // Orthographic views take the axis from Util.getClosestAxis on the view vector. Any other
      // camera falls back to 2, giving "Z Location:".
      d_axis = (viewCam instanceof OrthoCamera) ? Util.getClosestAxis(viewCam.getViewVector()) : 2;
      String locLabelStr;
      switch (d_axis)
      {
        case 0: locLabelStr = Intl.intl("X Location:"); break;
        case 1: locLabelStr = Intl.intl("Y Location:"); break;
        case 2: locLabelStr = Intl.intl("Z Location:"); break;
        // Unreachable while d_axis is 0 to 2. With assertions off, the label would be null.
        default: assert(false); locLabelStr=null;
      }

      guiPanel pnl = getDialogPane();
      pnl.setLayout(new GridBagLayout());
      GridBagHelper gbh = new GridBagHelper(pnl);

      // Like every later block, this row exists only when its property is in d_propTypes; the
      // other widget fields stay null.
      if (propsAffected(DrawProps.NAME))
      {
         d_nameFld = new guiTextField(props.get(new Prop<>(d_nameKey)));
         gbh.addRow(Intl.intl("Name:"), d_nameFld, 1.0, 0);
      }
      if (propsAffected(DrawProps.LOCATION))
      {
         d_location = ValueFields.udFld(props.get(LOCATION), UnitSystem.getSource(0));
         gbh.addRow(locLabelStr, d_location, 0);
      }

      if (propsAffected(DrawProps.HEIGHT))
      {
         // Built from the raw number and unit of the current height, so the field keeps that unit,
         // and its range is limited by DoubleVR.above(0.0, true).
         UnitDouble h = props.get(DrawProps.HEIGHT);
         d_height= ValueFields.udFld(h.getValueNoUnit(),
            DoubleVR.above(0.0, true), h.getUnit(), UnitSystem.getSource(0));
         gbh.addRow(Intl.intl("Height:"), d_height, 0);
      }
      if (propsAffected(THICKNESS))
      {
         d_thick = ValueFields.udFld(props.get(THICKNESS), UnitSystem.getSource(0));
         gbh.addRow(volThickLabel+":", d_thick, 0);
      }
      if (propsAffected(SURFACE))
      {
         d_surfCombo = new SurfaceComboBox(mod.getSurfaceMgr(), props.get(SURFACE));
         d_surfCombo.setFilter(surfFilter);
         // With SPECIFY_SURFACE as well, the check box is linked to the combo through LinkStatus
         // and replaces the plain "Surface:" label in the row.
         if (propsAffected(SPECIFY_SURFACE))
         {
            d_cbSpecifySurf = new guiCheckBox(Intl.intl("Apply Surface"), props.get(SPECIFY_SURFACE));
            LinkStatus.link(d_cbSpecifySurf, d_surfCombo);
         }
         JComponent label = (d_cbSpecifySurf != null ? d_cbSpecifySurf : new guiLabel(Intl.intl("Surface:")));
         gbh.addRow(label, d_surfCombo, 0);
      }
      else if (propsAffected(SPECIFY_SURFACE))
      {
         // SPECIFY_SURFACE without SURFACE gives a lone check box with no combo; saveProps then
         // writes only the flag.
         d_cbSpecifySurf = new guiCheckBox(Intl.intl("Pick Surface"), props.get(SPECIFY_SURFACE));
         gbh.addRow(d_cbSpecifySurf, 0);
      }

      if (propsAffected(COLOR))
      {
         // A null COLOR means the color comes from the surface, so it selects "From Surface" and
         // hides the button. Any non-null color selects "Specify" and loads that color into the
         // button.
         d_cbColorSpec = new guiComboBox(new Object[]{COLOR_FROM_SURF, COLOR_SPECIFY});
         d_cbColorSpec.setSelectedItem((props.get(COLOR) == null) ? COLOR_FROM_SURF : COLOR_SPECIFY);

         d_cbColor = new ColorButton();
         d_cbColor.setVisible(props.get(COLOR) != null);
         if (props.get(COLOR) != null)
            d_cbColor.setColor(props.get(COLOR));

         d_cbColorSpec.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent ev)
            {
               // Acts only on SELECTED events, so the deselect event of the old item does nothing.
               // Picking "Specify" shows the button, opens its color editor at once and repacks
               // because the row grew.
               if (ev.getStateChange() == ItemEvent.SELECTED)
               {
                  d_cbColor.setVisible(d_cbColorSpec.getSelectedItem().equals(COLOR_SPECIFY));
                  if (d_cbColor.isVisible())
                  {
                     d_cbColor.editColor();
                     pack();
                  }
               }
            }
         });
         if (propsAffected(SPECIFY_COLOR))
         {
            d_cbSpecifyColor = new guiCheckBox(Intl.intl("Apply Color"), props.get(SPECIFY_COLOR));
            // The apply box is linked to both the combo and the button, and it becomes the row
            // label in place of "Color:".
            LinkStatus.link(d_cbSpecifyColor, d_cbColorSpec, d_cbColor);
         }
         JComponent label = (d_cbSpecifyColor != null ? d_cbSpecifyColor : new guiLabel(Intl.intl("Color:")));
         gbh.addRow(label, d_cbColorSpec, d_cbColor);
      }
      else if (propsAffected(SPECIFY_COLOR))
      {
         // SPECIFY_COLOR without COLOR gives a box and button with no combo. The button is not
         // seeded from props, so it starts with ColorButton's own color until the user picks one.
         d_cbSpecifyColor = new guiCheckBox(Intl.intl("Pick Color"), props.get(SPECIFY_COLOR));
         d_cbColor = new ColorButton();
         LinkStatus.link(d_cbSpecifyColor, d_cbColor);
         gbh.addRow(d_cbSpecifyColor, d_cbColor, 0);
      }

      if (propsAffected(THICKEN))
      {
         d_cbThicken.setSelected(props.get(THICKEN));
         gbh.addRow(d_cbThicken);
      }

      if (propsAffected(PERMIT_HOLES))
      {
         d_cbPermitHoles.setSelected(props.get(PERMIT_HOLES));
         gbh.addRow(d_cbPermitHoles);
      }

      if (propsAffected(PARTICLES))
      {
         // After particles are edited, the combo falls back to its first item when it has items
         // but no selection, and then the cloud panels are refreshed.
         d_editPartButton = new JButton(Intl.intl("Edit Particles")+"...");
         d_editPartButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               Actions.editParticles((Particle)d_partCombo.getSelectedItem());
               if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
                  d_partCombo.setSelectedIndex(0);
               updatePartCloudFields();
            }
         });
         // Every change of particle re-runs updatePartCloudFields, so the insertion and droplet
         // panels track the tracer check.
         d_partCombo = new ParticleComboBox(mod.getPartList(), props.get(PARTICLES), null);
         d_partCombo.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent ev)
            {
               updatePartCloudFields();
            }
         });
         // Preselects the first particle when props held none, so a particle is chosen whenever
         // the list has any. This fires the listener before the cloud panels exist, which is why
         // the constructor refreshes them again at its end.
         if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
            d_partCombo.setSelectedIndex(0);
         gbh.addRow(
            //: Reference to the particle combo box.
            Intl.intl("Particle:"), d_partCombo, 1.0, d_editPartButton, 0);
      }

      if (propsAffected(DROP_COUNT))
      {
         d_dropCountPanel = new PartCloudEditor.DropletCountPanel(false);
         // The stored droplet count is wrapped in a Property because the panel loads and saves
         // Property values; saveProps unwraps it with get().
         d_dropCountPanel.loadData(Property.of(props.get(DROP_COUNT)));
         gbh.addFilledRow(new TitleSeparator(Intl.intl("Droplet Count")));
         gbh.addIdentRow(d_dropCountPanel, 0, 1.0);
      }

      if (propsAffected(INSERTION))
      {
         // The panel gets a function that ignores its argument and yields a one-element stream
         // holding the name field's current text.
         d_massDensPanel = new PartCloudEditor.InsertionPanel(mod, ($) ->
         {
            return Stream.of(d_nameFld.getText());
         }, false);
         // INSERTION holds a pair: v1 is the insertion description and v2 the control bridge, cast
         // to the types the panel expects.
         d_massDensPanel.loadData((PartCloud.IInsertion)props.get(INSERTION).v1,
            (ControlBridge)props.get(INSERTION).v2);
         gbh.addFilledRow(new TitleSeparator(Intl.intl("Insertion")));
         gbh.addIdentRow(d_massDensPanel, 0, 1.0);
      }

      if (propsAffected(INIT))
      {
         d_initEditor= new InitEditor(mod);
         // The init editor works on a list, so the single INIT value is wrapped in a one-element
         // list; saveProps writes back into that same object the same way.
         d_initEditor.load(EltaBex.getApp().getMediator(), asList(props.get(INIT)));
         d_initEditor.add(gbh);
      }

      if (propsAffected(SURFACE))
      {
         // Added after the surface row so it appears below the other rows. The listener re-checks
         // burn-away on every surface change, on both select and deselect events.
         d_smoothBurnAwayWarning = new MultiLineLabel(Intl.intl("FDS does not allow smoothed obstructions to burn away.  Change the surface to fix."));
         d_smoothBurnAwayWarning.setForeground(Color.RED);
         d_surfCombo.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent ev)
            {
               updateWarningVis();
            }
         });
         gbh.addRow(d_smoothBurnAwayWarning, 1.0, 0);
         // lay out first, then pin the warning to its wrapped size
         pack(); pack();
         d_smoothBurnAwayWarning.setPreferredSize(d_smoothBurnAwayWarning.getPreferredSize());
         // Visibility is set only after the size has been measured and fixed, so the pinned size
         // reflects the full text even when the warning starts hidden.
         updateWarningVis();
      }
      if (propsAffected(DEVC))
      {
         // One card per point device type, keyed by the type's class name. Every panel starts
         // disabled so that only the shown one is active.
         List<DevicePnl<? extends IDevice>> pnls = getDevicePanels(mod, props);
         CardLayout cards = new CardLayout();
         final guiPanel pnlPnl = new guiPanel(cards);
         for (DevicePnl<? extends IDevice> pnl2 : pnls)
         {
            pnlPnl.add(pnl2, pnl2.getDevcType().getName());
            pnl2.setEnabled(false);
         }

         // The combo holds the panels themselves; the renderer below shows each editor's
         // description instead of the panel's toString.
         d_devcTypeCB = new guiComboBox<>(pnls);
         d_devcTypeCB.setRenderer(new DefaultListCellRenderer()
         {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
               super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               setText(((DevicePnl<?>)value).getDevcEditor().getDesc());
               return this;
            }
         });

         d_devcTypeCB.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent ev)
            {
               // On a DESELECTED event the old panel is disabled; on SELECTED the new panel is
               // enabled and its card, found by the same class-name key, is shown.
               boolean enabled = (ev.getStateChange() == ItemEvent.SELECTED);
               if (ev.getItem() != null)
                  ((DevicePnl<?>)ev.getItem()).setEnabled(enabled);
               if (ev.getStateChange() == ItemEvent.SELECTED)
               {
                  DevicePnl<?> cur = (DevicePnl<?>)d_devcTypeCB.getSelectedItem();
                  cards.show(pnlPnl, cur.getDevcType().getName());
               }
            }
         });
         // An existing device is loaded into the first panel whose type it is an instance of. The
         // raw cast is needed because the panel's type parameter is a wildcard.
         IDevice dev = props.get(DEVC);
         if (dev != null)
         {
            for (DevicePnl<?> cur : pnls)
            {
               if (cur.getDevcType().isInstance(dev))
               {
                  ((DevicePnl) cur).load(dev);
                  d_devcTypeCB.setSelectedItem(cur);
                  break;
               }
            }
         }

         // The combo selects its first panel before the listener is added, and setSelectedItem on
         // an already selected item fires no event. This explicit enable therefore covers the
         // first panel, whose card CardLayout shows by default.
         DevicePnl<?> selPnl = (DevicePnl<?>)d_devcTypeCB.getSelectedItem();
         if (selPnl != null)
            selPnl.setEnabled(true);
         gbh.addRow(Intl.intl("Device Type:"), d_devcTypeCB, 0);
         gbh.addFilledRow(new JSeparator());
         gbh.addFilledRow(pnlPnl);
      }

      // The cells section needs all three cell properties; if any is missing, no cell row is built
      // and none is saved.
      if (propsAffected(CELL_TYPE, CELL_SIZE, CELL_COUNT))
      {
         d_fixedCellCountRB = new guiRadioButton(Intl.intl("Fixed Count:"));
         d_fixedCellSizeRB = new guiRadioButton(Intl.intl("Fixed Size:"));

         // CELL_COUNT and CELL_SIZE are three-element arrays indexed X, Y, Z. Counts are bounded
         // by IntVR.above(0, false) and sizes by UnitDoubleVR.above(0.0, SI.METER, false).
         d_cellCountX = new guiIntField(props.get(CELL_COUNT)[0], IntVR.above(0, false));
         d_cellCountY = new guiIntField(props.get(CELL_COUNT)[1], IntVR.above(0, false));
         d_cellCountZ = new guiIntField(props.get(CELL_COUNT)[2], IntVR.above(0, false));

         d_cellSizeX = ValueFields.udFld(props.get(CELL_SIZE)[0],
            UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(0));
         d_cellSizeY = ValueFields.udFld(props.get(CELL_SIZE)[1],
            UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(0));
         d_cellSizeZ = ValueFields.udFld(props.get(CELL_SIZE)[2],
            UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(0));

         guiLabel countXLabel = new guiLabel(Intl.intl("X:"));
         guiLabel countYLabel = new guiLabel(Intl.intl("Y:"));
         guiLabel countZLabel = new guiLabel(Intl.intl("Z:"));
         guiLabel sizeXLabel = new guiLabel(Intl.intl("X:"));
         guiLabel sizeYLabel = new guiLabel(Intl.intl("Y:"));
         guiLabel sizeZLabel = new guiLabel(Intl.intl("Z:"));
         // The group makes the two radios exclusive, and each radio is linked to its own three
         // labels and fields.
         new guiButtonGroup(d_fixedCellCountRB, d_fixedCellSizeRB);
         LinkStatus.link(d_fixedCellCountRB, countXLabel, d_cellCountX,
            countYLabel, d_cellCountY, countZLabel, d_cellCountZ);
         LinkStatus.link(d_fixedCellSizeRB, sizeXLabel, d_cellSizeX,
            sizeYLabel, d_cellSizeY, sizeZLabel, d_cellSizeZ);

         guiPanel pnl2 = new guiPanel();
         GridBagHelper gbh2 = new GridBagHelper(pnl2);
         gbh2.addFilledRow(new TitleSeparator(Intl.intl("Cells")));
         gbh2.addIdentRow(d_fixedCellSizeRB, sizeXLabel, d_cellSizeX,
            sizeYLabel, d_cellSizeY, sizeZLabel, d_cellSizeZ, 0);
         gbh2.addIdentRow(d_fixedCellCountRB, countXLabel, d_cellCountX,
            countYLabel, d_cellCountY, countZLabel, d_cellCountZ, 0);
         gbh2.finalizeRows();
         gbh.addFilledRow(pnl2);

         // Any cell type other than FIXED_COUNT, including null, selects fixed size.
         if (props.get(CELL_TYPE) == MeshCellType.FIXED_COUNT)
            d_fixedCellCountRB.setSelected(true);
         else
            d_fixedCellSizeRB.setSelected(true);
      }

      if (propsAffected(AXIS))
      {
         // A leading null entry stands for automatic axis choice. The renderer labels it
         // "Automatic" and leaves the real axes with their default text.
         List<Geometry.Axis> axisList = new ArrayList<>();
         axisList.add(null);
         axisList.addAll(Arrays.asList(Geometry.Axis.values()));
         d_axisCB = new guiComboBox<>(axisList);
         d_axisCB.setRenderer(new DefaultListCellRenderer()
         {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
               super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               if (value == null)
                  setText(Intl.intl("Automatic"));
               return this;
            }
         });
         gbh.addRow(
            //: Axis as in X, Y, or Z
            Intl.intl("Axis:"), d_axisCB, 0);
         // Selected after the row is added; a null AXIS selects the "Automatic" entry.
         d_axisCB.setSelectedItem(props.get(AXIS));
      }

      if (propsAffected(SLICE_QUANTITY))
      {
         d_sliceQuantityCB = new QuantityComboBox(128);
         d_sliceQuantityCB.setSelectedItem(props.get(SLICE_QUANTITY));
         gbh.addRow(
            //: Quantity as in "Temperature" or "Visibility"
            Intl.intl("Quantity:"), d_sliceQuantityCB, 0);
      }

      if (propsAffected(SLICE_VECTOR))
      {
         d_sliceVectorCB = new guiCheckBox(Intl.intl("Include Vectors"), props.get(SLICE_VECTOR));
         gbh.addRow(d_sliceVectorCB, 0);
      }

      gbh.finalizeRows();

      // Runs once every panel exists, so the insertion and droplet panels get their first enabled
      // state from the preselected particle.
      if (d_partCombo != null)
         updatePartCloudFields();
   }

   private void updateWarningVis()
   {
      // Guarded because the warning exists only when SURFACE is in the set.
      if (d_smoothBurnAwayWarning != null)
         d_smoothBurnAwayWarning.setVisible(isBurnAway(d_surfCombo));
   }

   private boolean isBurnAway(SurfaceComboBox surfCombo)
   {
      // True only for a selected surface whose description is a LayeredSurfDesc with d_burnAway
      // set. A null selection or any other description type gives false.
      Surface surf = (Surface)surfCombo.getSelectedItem();
      return (surf != null && (surf.getSurfDesc() instanceof LayeredSurfDesc) &&
            ((LayeredSurfDesc)surf.getSurfDesc()).d_burnAway);
   }

   /**
    * Types for which DevcEditorFactory returns no editor get no panel. The rest are sorted
    * case-insensitively by editor description, which sets both the combo order and the first,
    * default panel.
    */
   private static List<DevicePnl<? extends IDevice>> getDevicePanels(PyroMod mod, DrawProps props)
   {
      List<DevicePnl<? extends IDevice>> pnls = new ArrayList<>();
      Collection<Class<? extends IDevice>> types = getPointDevcTypes(mod);
      for (Class<? extends IDevice> cur : types)
      {
         IDevcEditor edtr = DevcEditorFactory.create(mod, cur, IDevcEditor.Mode.CREATE, 0);
         if (edtr != null)
            pnls.add(new DevicePnl<>(mod, cur, edtr, 0));
      }
      Collections.sort(pnls, new Comparator<DevicePnl<? extends IDevice>>()
      {
         @Override
         public int compare(DevicePnl<? extends IDevice> o1, DevicePnl<? extends IDevice> o2)
         {
            return o1.getDevcEditor().getDesc().compareToIgnoreCase(o2.getDevcEditor().getDesc());
         }
      });
      return pnls;
   }

   protected static Collection<Class<? extends IDevice>> getPointDevcTypes(PyroMod mod)
   {
      // Keeps only the device classes assignable to IFreePointDevice or IAttachedPointDevice; the
      // mod argument is not used in the filter.
      return theUtil.filter(DevcEditorFactory.getAllDevcTypes(), Class.class, new Predicate<Class>()
      {
         public boolean test(Class cur)
         {
            return (IFreePointDevice.class.isAssignableFrom(cur) || IAttachedPointDevice.class.isAssignableFrom(cur));
         }
      });
   }

   private boolean propsAffected(Prop<?> ... ps)
   {
      // True only when every given property is in the set, so a group of three needs all three;
      // called with no arguments it returns true.
      return d_propTypes.containsAll(asList(ps));
   }

   protected void updatePartCloudFields()
   {
      // The cloud fields depend on two flags: whether the chosen particle is a tracer, and whether
      // the props' geometry space is S3D. The movement title, when present, is disabled for
      // tracers.
      boolean enab = ((d_partCombo.getSelectedItem() != null) && ((Particle)d_partCombo.getSelectedItem()).isType(Particle.Type.TRACER));
      boolean s3d = (d_props.get(GEOM_SPACE) == GeomSpace.S3D);
      if (d_massDensPanel != null)
         d_massDensPanel.updateEnabled(Property.of(enab), Property.of(s3d));
      if (d_dropCountPanel != null)
         d_dropCountPanel.updateEnabled(Property.of(enab), Property.of(s3d));
      if (d_movementTitle != null)
         d_movementTitle.setEnabled(!enab);
   }

   @Override
   public boolean validateData(boolean showErrorDialogs, boolean alwaysCheckAll)
   {
      // Base checks run first; any failure there stops before the checks in this class.
      if (!super.validateData(showErrorDialogs, alwaysCheckAll))
         return false;

      // A name made only of whitespace counts as empty. The field is selected and focused only
      // when alwaysCheckAll is set.
      if (propsAffected(NAME) && d_nameFld.getText().trim().isEmpty())
      {
         if (showErrorDialogs)
            showMessageBox(Intl.intl("The name must not be empty."));
         if (alwaysCheckAll)
         {
            d_nameFld.selectAll();
            d_nameFld.requestFocus();
         }
         return false;
      }

      // This check shows its message without looking at showErrorDialogs.
      if (propsAffected(PARTICLES) && d_partCombo.getSelectedItem() == null)
      {
         showMessageBox(Intl.intl("A particle must be chosen."));
         return false;
      }

      return true;
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   public void saveProps()
   {
      // Steps follow the constructor's property checks, so each widget read here was created for
      // the same set.
      if (propsAffected(NAME))
         d_props.set(new Prop(d_nameKey), d_nameFld.getText());

      if (propsAffected(LOCATION))
         d_props.set(LOCATION, d_location.getValue());

      if (propsAffected(DrawProps.HEIGHT))
         d_props.set(DrawProps.HEIGHT, d_height.getValue());

      if (propsAffected(THICKNESS))
         d_props.set(THICKNESS, d_thick.getValue());

      if (propsAffected(SPECIFY_SURFACE))
         d_props.set(SPECIFY_SURFACE, d_cbSpecifySurf.isSelected());

      if (propsAffected(SURFACE))
         d_props.set(SURFACE, d_surfCombo.getSelectedItem());

      // With SPECIFY_COLOR, the color is written only while the apply box is checked and is
      // cleared to null otherwise.
      if (propsAffected(SPECIFY_COLOR))
      {
         d_props.set(SPECIFY_COLOR, d_cbSpecifyColor.isSelected());
         if (d_cbSpecifyColor.isSelected())
            d_props.set(COLOR, d_cbColor.getColor());
         else
            d_props.set(COLOR, null);
      }

      // Runs after the SPECIFY_COLOR block, so when both properties are present the combo decides
      // the final COLOR: null for "From Surface", the button's color otherwise.
      if (propsAffected(COLOR))
      {
         if (d_cbColorSpec.getSelectedItem() == COLOR_FROM_SURF)
            d_props.set(COLOR, null);
         else
            d_props.set(COLOR, d_cbColor.getColor());
      }

      if (propsAffected(THICKEN))
         d_props.set(THICKEN, d_cbThicken.isSelected());

      if (propsAffected(PERMIT_HOLES))
         d_props.set(PERMIT_HOLES, d_cbPermitHoles.isSelected());

      if (propsAffected(PARTICLES))
         d_props.set(PARTICLES, (Particle)d_partCombo.getSelectedItem());

      if (propsAffected(INSERTION))
         d_props.set(INSERTION, d_massDensPanel.saveData());

      if (propsAffected(DROP_COUNT))
         d_props.set(DROP_COUNT, d_dropCountPanel.saveData().get());

      // INIT is not replaced; the editor saves into the object already held under INIT, wrapped in
      // a one-element list.
      if (propsAffected(INIT))
         d_initEditor.save(EltaBex.getApp().getMediator(), asList(d_props.get(INIT)));

      if (propsAffected(DEVC))
      {
         DevicePnl<?> pnl = (DevicePnl<?>)d_devcTypeCB.getSelectedItem();
         // The selected panel produces the device from a null argument, and the device takes its
         // editor's default name before it is stored under DEVC.
         IDevice dev = pnl.save(null);
         dev.setName(pnl.getDevcEditor().getDefName());
         d_props.set(DEVC, dev);
      }

      if (propsAffected(CELL_TYPE, CELL_SIZE, CELL_COUNT))
      {
         // Only the array for the chosen mode is written; the other array keeps whatever value
         // props already held.
         MeshCellType type = (d_fixedCellCountRB.isSelected() ? MeshCellType.FIXED_COUNT : MeshCellType.FIXED_SIZE);
         d_props.set(CELL_TYPE, type);
         if (type == MeshCellType.FIXED_COUNT)
         {
            final int[] COUNTS =
            {
               (Integer)d_cellCountX.getValue(),
               (Integer)d_cellCountY.getValue(),
               (Integer)d_cellCountZ.getValue(),
            };
            d_props.set(CELL_COUNT, COUNTS);
         }
         else
         {
            final UnitDouble[] SIZES =
            {
               (UnitDouble)d_cellSizeX.getValue(),
               (UnitDouble)d_cellSizeY.getValue(),
               (UnitDouble)d_cellSizeZ.getValue(),
            };
            d_props.set(CELL_SIZE, SIZES);
         }
      }

      // A null selection is the "Automatic" entry, so AXIS is stored as null in that case.
      if (propsAffected(AXIS))
         d_props.set(AXIS, d_axisCB.getSelectedItem());

      if (propsAffected(SLICE_QUANTITY))
         d_props.set(SLICE_QUANTITY, d_sliceQuantityCB.getSelectedItem());

      if (propsAffected(SLICE_VECTOR))
         d_props.set(SLICE_VECTOR, d_sliceVectorCB.isSelected());
   }
}
