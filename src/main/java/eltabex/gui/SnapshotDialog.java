/*
 * Collects the render program, image size and POV-Ray options, then writes an image of a model
 * view to a file fixed at construction. The constructor creates the components and links the
 * POV-Ray checkboxes to the POV-Ray radio button. It then restores the last-used settings from
 * PyroPrefs in setInitialProperties and lays everything out in buildPanel. doModal shows the
 * dialog and, on confirmation, either renders through the view's screenshot generator (takeShot)
 * or exports through POVRayWriter (runPOV). Both paths store the size and the chosen program back
 * into PyroPrefs, so the next dialog opens with the same choices.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IntVR;

/**
 * Dialog to set snapshot properties.
 */


public class SnapshotDialog extends guiDialog {



   private static final String nl = System.getProperty("line.separator");

   /** output image file */
   private final File d_outFile;
   /**
    * Supplies the screenshot generator, whose maximum size bounds the fields for the EltaBex
    * render, and the render component, whose current size fills the width and height fields.
    */
   private final ModelView d_mv;
   /**
    * Provides the wait cursor around the write and the mediator handed to POVRayWriter.
    */
   private final EltaBex d_pyro;

   /**
    * Whether this button is selected when the dialog closes decides which writer doModal runs;
    * every other state goes to POV-Ray.
    */
   private final JRadioButton d_snapshotButton;
   private final JRadioButton d_povrayButton;

   private final JCheckBox d_antiAlias;
   private final JCheckBox d_shadows;
   private final JCheckBox d_povFile;  // whether to keep the POV file too
   private final TitleSeparator d_exportTypeTitle;
   private final guiPanel d_dlgPanel;
   /**
    * The ranges of these fields are replaced whenever the render program changes, so a typed value
    * is checked against the range of the current choice.
    */
   private guiIntField d_widthField;
   private guiIntField d_heightField;
   private final JButton d_useWindowSizeButton;

   /*
    * =========================================================================
    * public interface
    * =========================================================================
    */




   /**
    * Creates the dialog for writing a snapshot of the given model view to outFile.
    */
   public SnapshotDialog( JFrame frame, EltaBex pyro, ModelView mv, File outFile) {
      super( frame, Intl.intl( "Snapshot Properties"), 9);
      
      d_outFile= outFile;
      d_mv = mv;
      d_pyro = pyro;
      // The inherited dialog pane gets its own GridBagLayout before buildPanel adds the three
      // sub-panels to it.
      d_dlgPanel = super.getDialogPane();
      d_dlgPanel.setLayout( new GridBagLayout());

      // init components
      d_snapshotButton= new JRadioButton( Intl.intl( "EltaBex"));
      d_povrayButton= new JRadioButton( Intl.intl( "POV-Ray"));
      d_antiAlias= new JCheckBox( Intl.intl( "Anti-alias"));
      d_shadows= new JCheckBox( Intl.intl( "Shadows"));
      d_povFile= new JCheckBox( Intl.intl( "Export POV File"));
      d_exportTypeTitle= new TitleSeparator( Intl.intl( "Render Program"));
      d_widthField= new guiIntField();
      d_heightField= new guiIntField();
      d_useWindowSizeButton = new JButton( Intl.intl( "Use window size"));

      new guiButtonGroup( new AbstractButton[] { d_snapshotButton, d_povrayButton} );
      // Links the three POV-Ray-only options to the POV-Ray radio button; setInitialProperties
      // also sets their enabled state directly to match the starting selection.
      LinkStatus.link( d_povrayButton, new Component[] { d_antiAlias, d_shadows, d_povFile } );
      // Ranges, values and listeners are in place before buildPanel adds the fields, so the dialog
      // opens showing the restored state.
      setInitialProperties();

      // add components to dialog panel
      buildPanel();
   }



   /**
    * shows the dialog and, if confirmed, writes the snapshot with the
    * selected render program.
    * @return the result of the dialog
    */
   public int doModal()
   {
      // A result of 1 means the user confirmed; any other result writes nothing and is returned
      // unchanged.
      int result= super.doModal();
      if( result == 1) {
         d_pyro.beginWaitCursor();
         if( d_snapshotButton.isSelected()) {
            takeShot();
         }
         else {
            // Any choice other than the EltaBex render goes to POV-Ray.
            runPOV();
         }
         d_pyro.endWaitCursor();
      }
      return result;
   }






   /*
    * =========================================================================
    * private interface
    * =========================================================================
    */


   /**
    * Builds panel for dialog.
    */
   private void buildPanel() {
      final guiLabel sizeLabel = new guiLabel( Intl.intl( "Size") + ":");
      final guiLabel fastLabel = new guiLabel( Intl.intl( "(fast, medium quality)"));
      final guiLabel slowLabel = new guiLabel( Intl.intl( "(slow, high quality)"));
      final guiLabel xLabel= new guiLabel( "x");

      int row;  // row index for grid bag layout

      // build panel
      guiPanel sizePanel= new guiPanel( new GridBagLayout());
      row= 0;
      // The size panel has only this one row, so starting it at index 1 instead of 0 does not
      // change where it appears.
      row++;
      GridBagUtil.add( sizePanel, sizeLabel, 0, row, 1, 1, 0, 0, 0, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( sizePanel, d_widthField, 1, row, 1, 1, 0, 0, 0, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( sizePanel, xLabel, 2, row, 1, 1, 0, 0, 0, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( sizePanel, d_heightField, 3, row, 1, 1, 0, 0, 0, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( sizePanel, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

      guiPanel exportPanel= new guiPanel( new GridBagLayout());
      row= 0;
      // The title spans both columns; each radio button below it sits in column 0 with its speed
      // note in column 1.
      GridBagUtil.add( exportPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6, 0,
        GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( exportPanel, d_snapshotButton, 0, ++row, 1, 1, 0, 12, 2, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( exportPanel, fastLabel, 1, row, 1, 1, 0, 6, 2, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( exportPanel, d_povrayButton, 0, ++row, 1, 1, 0, 12, 2, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( exportPanel, slowLabel, 1, row, 1, 1, 0, 6, 2, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

      guiPanel optionsPanel= new guiPanel( new GridBagLayout());

      row= 0;
      GridBagUtil.add( optionsPanel, d_antiAlias, 0, row, 1, 1, 0, 24, 6, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( optionsPanel, d_shadows, 1, row, 1, 1, 0, 0, 6, 6,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( optionsPanel, d_povFile, 2, row, 1, 1, 0, 0, 6, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

      // add to dialog panel
      row= 0;
      // The export, options and size panels are added to the dialog here.
      GridBagUtil.add( d_dlgPanel, exportPanel, 0, ++row, 1, 1, 0, 0, 0, 0,
        GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( d_dlgPanel, optionsPanel, 0, ++row, 1, 1, 0, 0, 0, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add( d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, 6, 0,
        GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
   }








   /**
    * The size range depends on the last render program used: the screenshot generator's maximum
    * for EltaBex, otherwise 1 to 5000000.
    */
   private void setInitialProperties() {
      // set ranges depending on snapshot type
      if( PyroPrefs.getBoolean( PyroPrefs.LastScreenShotPyroButton)) {
         // if snapshot was last selected, set ranges according to mv
         Dimension max= d_mv.getScreenshotGenerator().getMaximumSize();
         // For the EltaBex render the bounds are 1 and the generator's maximum, e.g. a 4096 by
         // 4096 maximum allows widths from 1 to 4096.
         d_widthField.setValueRange( IntVR.between( 1, max.width, true, true));
         d_heightField.setValueRange( IntVR.between( 1, max.height, true, true));
      }
      else {
         // if povray was last selected, set ranges based on what megapov can handle
         // make maximums fairly large
         d_widthField.setValueRange( IntVR.between( 1, 5000000, true, true));
         d_heightField.setValueRange( IntVR.between( 1, 5000000, true, true));
      }
      d_widthField.setColumns( 5);
      d_heightField.setColumns( 5);
      
      // The view size is filled first as a fallback. Both preference values are read before either
      // is set, so if the height read throws NumberFormatException, neither stored value is
      // applied and the window size stays.
      fillSizeFromView();
      try {
      int iw= PyroPrefs.getInt( PyroPrefs.LastScreenShotWidth);
      int ih= PyroPrefs.getInt( PyroPrefs.LastScreenShotHeight);
      d_widthField.setValue( iw);
      d_heightField.setValue( ih);
      }catch (NumberFormatException nfe){
    	  //ignore
      }
      
      // Add the use window size button action listener
      d_useWindowSizeButton.addActionListener( new ActionListener() {
         // Overwrites any typed size with the render component's current pixel size.
         public void actionPerformed( ActionEvent e) {
            fillSizeFromView();
         }
      });
      
      // The last program used picks the starting radio button; the same flag also chose the ranges
      // above.
      boolean b= PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton);
      d_snapshotButton.setSelected( b);
      d_povrayButton.setSelected( !b);
      b= PyroPrefs.getBoolean( PyroPrefs.POVScreenShotAntiAlias);
      d_antiAlias.setSelected( b);
      // The POV-Ray options start disabled when the EltaBex render is selected, in step with the
      // link set up in the constructor.
      d_antiAlias.setEnabled( !d_snapshotButton.isSelected());
      b= PyroPrefs.getBoolean( PyroPrefs.POVScreenShotShadows);
      d_shadows.setSelected( b);
      d_shadows.setEnabled( !d_snapshotButton.isSelected());
      b= PyroPrefs.getBoolean( PyroPrefs.POVScreenShotPOVFile);
      d_povFile.setSelected( b);
      d_povFile.setEnabled( !d_snapshotButton.isSelected());
      
      // set up action listeners on buttons to enable/disable components
      d_snapshotButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e) {
            // change ranges accordingly
            Dimension max= d_mv.getScreenshotGenerator().getMaximumSize();
            d_widthField.setValueRange( IntVR.between( 1, max.width, true, true));
            d_heightField.setValueRange( IntVR.between( 1, max.height, true, true));            
         }
      });
      d_povrayButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e) {
            // The MegaPOV executable path comes from preferences; a null path or a file that does
            // not exist shows an error and moves the choice back to the EltaBex render.
            String megaPOVExe= PyroPrefs.getString( PyroPrefs.PREF_MPOVLOCATION);
            // check for valid megapov output parameters
            if (megaPOVExe==null || !new File(megaPOVExe).exists()) {
               JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(), Intl.intl( "The location specified for MegaPOV is invalid.  Please specify a valid file by\ngoing to \"File->Preferences.\""),
                  Intl.intl( "Invalid MegaPOV File Specified"), JOptionPane.ERROR_MESSAGE);
               // setSelected fires no action event, so the range listener on the EltaBex button
               // does not run here and the current ranges stay.
               d_snapshotButton.setSelected( true);  // don't leave it on megapov
               return;  // invalid megapov location, abort
            }
            else {
               // check for valid image types (png, tga, targa, and ppm for MegaPOV)
               String ext= FilenameManager.getExtension( d_outFile.getName());
               if (ext.equalsIgnoreCase( "png") || ext.equalsIgnoreCase( "tga") || ext.equalsIgnoreCase( "targa") || ext.equalsIgnoreCase( "ppm")) {
                  // change ranges accordingly
                  d_widthField.setValueRange( IntVR.above( 1, true));
                  d_heightField.setValueRange( IntVR.above( 1, true));                  
               }
               else {
                  JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(), Intl.intl( "Only PNG, TGA, and PPM files may be output by MegaPOV."),
                     Intl.intl( "Invalid File Type"), JOptionPane.ERROR_MESSAGE);
                  d_snapshotButton.setSelected( true);  // don't leave it on megapov
                  return;
               }
            }            
         }
      });
   }
   
   /**
    * Copies the render component's current width and height into the size fields; used at startup
    * and by the window-size button.
    */
   private void fillSizeFromView() {
      d_widthField.setValue( d_mv.getRenderComponent().getWidth());
      d_heightField.setValue( d_mv.getRenderComponent().getHeight());
   }

   
   private void runPOV() {
      // All inputs are read from the fields before writing, so the preferences below store exactly
      // what was passed to the writer.
      int iw= d_widthField.getValue();
      int ih= d_heightField.getValue();
      boolean aa= d_antiAlias.isSelected();
      boolean shad= d_shadows.isSelected();
      boolean keep= d_povFile.isSelected();
      // Size, anti-alias, shadows and the keep-POV-file flag go straight to the writer along with
      // the absolute output path.
      POVRayWriter.writePOVRayFile( d_pyro.getMediator(), d_outFile.getAbsolutePath(), iw, ih, aa, shad, keep);
      // if successful, set preferences
      PyroPrefs.set( PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
      PyroPrefs.set( PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);
      PyroPrefs.set( PyroPrefs.POVScreenShotAntiAlias, Boolean.valueOf( aa), false);
      PyroPrefs.set( PyroPrefs.POVScreenShotShadows, Boolean.valueOf( shad), false);
      PyroPrefs.set( PyroPrefs.POVScreenShotPOVFile, Boolean.valueOf( keep), false);
      // Marks POV-Ray as the last program, so the next dialog starts with POV-Ray selected and the
      // 1 to 5000000 ranges; only this last call passes true as its third argument.
      PyroPrefs.set( PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf( false), true);      
   }


   private boolean takeShot() {
      // The generator is sized from the fields before writing, so the image has the requested
      // dimensions instead of the window's.
      d_mv.getScreenshotGenerator().setSize( d_widthField.getValue(), d_heightField.getValue());
      d_mv.getScreenshotGenerator().writeFile( d_outFile.getAbsolutePath());
      // if successful, set preferences
      PyroPrefs.set( PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
      PyroPrefs.set( PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);
      // Marks the EltaBex render as last used; the POV-Ray option preferences are not written on
      // this path, so they keep their earlier stored values.
      PyroPrefs.set( PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf( true), true);      
      // refresh the view after writing the snapshot
      d_mv.getRenderComponent().repaint();
      return true;
   }
   
   
}
