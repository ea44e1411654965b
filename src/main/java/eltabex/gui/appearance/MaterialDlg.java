/*
 * Runs a resizable dialog for browsing, editing, importing and removing the materials held by a
 * MaterialDB. The left side is an IconsPanel that uses radio buttons and a CardLayout to switch
 * between a list view and a wrapping grid of toggle buttons. The right side is an EditorPnl that
 * edits a clone of the chosen material and previews it live; the real material changes only when
 * the edits are committed. Selections in either view arrive as ItemEvents carrying a Material, or
 * null for the no-material entry, and the dialog asks whether to save unsaved edits before it
 * switches or closes. While the dialog is shown it observes the application's event stream, so
 * materials added or removed elsewhere are merged into its sorted list.
 */
package eltabex.gui.appearance;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Keeps d_choice as the material the editor was last loaded from. The constructor, the selection
 * handling, closePressed and update(Events) all route selection changes through setChoice, so the
 * remove button, the view selection and the editor stay in step.
 */
public class MaterialDlg extends guiDialog implements IEventObserver,DlgListener
{
   //
   //********************************** Fields ************************************
   //

   public static final String MATERIAL_DLG_VIEW="MaterialDlg.View";

   /**
    * Preference value stored under MATERIAL_DLG_VIEW while the list view is showing; IconsPanel
    * compares the stored preference against this string when it is built.
    */
   public static final String LIST_OPTION="list option";

   /**
    * Preference value stored under MATERIAL_DLG_VIEW while the icon grid is showing.
    */
   public static final String ICONS_OPTION="icons option";

   /**
    * Every material shown, as a sorted copy of the database contents. When allowNothing is passed,
    * it also holds one null entry that stands for no material and sorts first. update(Events) adds
    * and removes entries in place.
    */
   private List<Material> d_materials;

   /**
    * Material currently loaded in the editor and selected in the view. Null means no material,
    * which disables the remove button and makes the editor show its defaults.
    */
   private Material d_choice;

   /**
    * Source of the material list, the permanent-entry test, the import file filters and the domain
    * used for delete tasks.
    */
   private final MaterialDB d_texDB;

   /**
    * Single editor shared by both views; its modified flag decides whether a selection change or a
    * close has to prompt first.
    */
   private final EditorPnl d_editor;

   /**
    * Holds both selection views; only the visible one is rebuilt when the list changes.
    */
   private final IconsPanel d_iconsPanel;

   /**
    * Enabled only while d_choice is non-null; setChoice keeps it in step.
    */
   private final JButton d_removeBtn;

   //
   //******************************* Constructor **********************************
   //

   public MaterialDlg(JFrame owner,String title,MaterialDB texDB,Material curr,
      boolean allowNothing)
   {
      super(owner,title,11);
      
      super.setResizable(true);

      //
      // Save the material library
      //

      d_choice=null;
      d_texDB=texDB;

      //
      // Create the editor fields
      //

      d_editor=new EditorPnl();

      //
      // Create some buttons
      //

      d_removeBtn=new JButton(new RemoveAction());
      JButton impBtn=new JButton(new ImportAction());

      //
      // Create the icons panel
      //

      d_iconsPanel=new IconsPanel(d_editor);
      d_iconsPanel.setPreferredSize(new Dimension(200,400));
      // The views sit on the left and the editor on the right, so the user can trade width between
      // them.
      JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,d_iconsPanel,
         d_editor);

      //
      // Need the implementation of the dialog pane here
      //

      Container contentPnl=super.getDialogPane();

      //
      // Setup the layout of the dialog
      //

      contentPnl.setLayout(new GridBagLayout());
      // The split spans both grid columns and takes all extra space; the import and remove buttons
      // share the row beneath it.
      GridBagUtil.add(contentPnl,split,0,0,2,1,
         0,0,0,0,1,1.0,1.0);
      GridBagUtil.add(contentPnl,impBtn,0,1,1,1,
         12,12,0,0,0,0.0,0.0);
      GridBagUtil.add(contentPnl,d_removeBtn,1,1,1,1,
         12,6,0,0,0,0.0,0.0);
      // Registers this object as a DlgListener of its own dialog, the interface whose callbacks
      // (okPressed, applyPressed, closePressed and the rest) this class overrides.
      addDlgListener(this);

      //
      // Setup escape key handling
      //

      CloseListener closeLnr=new CloseListener();
      KeyStroke escape=KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
      // Any existing Escape binding on the root pane is dropped first, so only CloseListener
      // reacts to Escape.
      getRootPane().unregisterKeyboardAction(escape);
      getRootPane().registerKeyboardAction(closeLnr,escape,
         JComponent.WHEN_IN_FOCUSED_WINDOW);
      // With DO_NOTHING_ON_CLOSE the window is not hidden automatically; closePressed hides it
      // with setVisible(false) only after any save prompt is settled.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // The base class's cancel listener is removed so that closing the window no longer takes the
      // cancel route; CloseListener handles it instead.
      removeWindowListener(super.d_cancelListener);
      addWindowListener(closeLnr);

      //
      // Select listener
      //

      d_iconsPanel.addItemListener(new ItemListener()
      {
         // Handles a selection made by the user in either view. Programmatic reselection does not
         // come back here, because the updateSel of both views strips their listeners while
         // selecting.
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            //
            // Only care about selections
            //

            if (e.getStateChange()!=ItemEvent.SELECTED)
               return;

            //
            // Get the choice and the message handling
            //

            Material item=(Material)e.getItem();

            // Reselecting the current material needs no prompt and no editor reload.
            if (item==d_choice)
               return;

            //
            // Handle saving
            //

            if (d_choice==null || !d_editor.isModified())
            {
               // With nothing chosen before, or no unsaved edits, the switch happens at once and
               // the editor is loaded from the new item.
               setChoice(item);
               return;
            }

            // JOptionPane returns CLOSED_OPTION when the prompt is dismissed, and that lands in
            // the default branch just like Cancel.
            switch(showConfirm())
            {
               //
               // Attempt to save
               //

               case JOptionPane.YES_OPTION:

                  // A failed save leaves the edits in the editor and puts the view back on the old
                  // material. A successful save has no break, so it falls through into the NO case
                  // and the new item is loaded.
                  if (!handleYes())
                  {
                     d_iconsPanel.setSelectedItem(d_choice);
                     break;
                  }

               //
               // Nothing wrong with the new choice
               //

               case JOptionPane.NO_OPTION:

                  // Loading the new choice reinitialises the editor, which discards any edits that
                  // the YES branch did not save.
                  setChoice(item);
                  break;

               //
               // Reset back to the old choice
               //

               case JOptionPane.CANCEL_OPTION:
               default:

                  // The view has already moved to the new item, so it is pointed back at d_choice;
                  // the editor still holds the unsaved edits.
                  d_iconsPanel.setSelectedItem(d_choice);
                  break;
            }
         }
      });

      //
      // Load up the list
      //

      updateMaterialsList(allowNothing);

      //
      // Setup the initial choice
      //

      setChoice(curr);
   }

   //
   //********************************* Methods ************************************
   //

   @Override
   public int doModal()
   {
      // The dialog observes application events only while the modal call runs; the observer is
      // removed as soon as super.doModal() returns.
      EltaBex.getApp().getMediator().getEvents().addObserver(this);
      int ret=super.doModal();
      EltaBex.getApp().getMediator().getEvents().removeObserver(this);

      return ret;
   }

   //
   //******************************************************************************
   //

   @Override
   public boolean doModeless()
   {
      // Same observer registration as doModal for the modeless case; the modeless show returns at
      // once, so the observer is dropped when the dialog is disposed.
      EltaBex.getApp().getMediator().getEvents().addObserver(this);
      boolean ret=super.doModeless();

      return ret;
   }

   //
   //******************************************************************************
   //

   @Override
   public void dispose()
   {
      // Drops the registration made by doModeless; after doModal this repeats a removal that has
      // already been made there.
      EltaBex.getApp().getMediator().getEvents().removeObserver(this);
      super.dispose();
   }

   //
   //******************************************************************************
   //

   protected final boolean preSave()
   {
      // Returns true when it is fine to go on: there were no edits, the user saved them, or the
      // user chose to discard them. Cancel, a dismissed prompt or a failed save return false.
      if (!d_editor.isModified())
         return true;

      switch(showConfirm())
      {
         case JOptionPane.YES_OPTION:

            if (!handleYes())
               return false;

            break;

         case JOptionPane.NO_OPTION:

            // Discarding reloads the editor from d_choice, which clears the modified state without
            // changing the selection.
            d_editor.init(d_choice);
            break;

         case JOptionPane.CANCEL_OPTION:
         default:
            return false;
      }

      return true;
   }

   //
   //******************************************************************************
   //

   public int showConfirm()
   {
      // d_choice must be non-null here because its name goes into the prompt; the selection
      // listener checks for null before it calls this. The two-argument showConfirmDialog offers
      // Yes, No and Cancel.
      Material curr=d_choice;
      String message=String.format(Intl.intl("Save changes to: %s?"),
         curr.getName());

      return JOptionPane.showConfirmDialog(this,message);
   }

   //
   //******************************************************************************
   //

   protected boolean handleYes()
   {
      // Validates with both flags set before anything is written. On failure the view returns to
      // d_choice and the edits stay. On success commit queues a task that applies the fields to
      // d_choice and writes it to the appearance file.
      if (!d_editor.validateData(true,true))
      {
         d_iconsPanel.setSelectedItem(d_choice);
         return false;
      }

      d_editor.commit(d_choice,false);
      return true;
   }

   //
   //******************************************************************************
   //

   @Override
   public void okPressed()
   {
      applyPressed();
   }

   //
   //******************************************************************************
   //

   @Override
   public void applyPressed()
   {
      // Commits only when there are edits, then repaints the icons panel so the list row or button
      // reflects the changed material.
      if (d_editor.isModified())
      {
         d_editor.commit(d_choice,false);
         d_iconsPanel.repaint();
      }
   }

   //
   //******************************************************************************
   //

   @Override
   public void cancelPressed()
   {
      return;
   }

   //
   //******************************************************************************
   //

   @Override
   public void helpPressed()
   {
      return;
   }

   //
   //******************************************************************************
   //

   @Override
   public void resetPressed()
   {
      return;
   }

   //
   //******************************************************************************
   //

   @Override
   public void closePressed()
   {
      // Without edits the dialog simply hides, and d_choice remains the result that
      // getSelectedEntry returns.
      if (!d_editor.isModified())
      {
         setVisible(false);
         return;
      }

      //
      // Ask the user if they want to save changes
      //

      switch(showConfirm())
      {
         case JOptionPane.YES_OPTION:

            // A failed save keeps the dialog open with its edits. A successful save falls through
            // into the NO case, which closes the dialog.
            if (!handleYes())
            {
               d_iconsPanel.setSelectedItem(d_choice);
               break;
            }

         case JOptionPane.NO_OPTION:

            // setChoice reloads the editor from d_choice, so after No the unsaved edits are
            // dropped and the next showing starts clean.
            setChoice(d_choice);
            setVisible(false);
            break;

         // Cancel keeps the dialog open with the unsaved edits and reselects the current material
         // in the view.
         default:

            d_iconsPanel.setSelectedItem(d_choice);
            break;
      }
   }

   //
   //******************************************************************************
   //

   public Material getSelectedEntry()
   {
      // Returns the last chosen material, or null for no material, whether or not edits to it were
      // saved.
      return d_choice;
   }

   //
   //******************************************************************************
   //

   private void setChoice(Material choice)
   {
      // d_choice is set before the view is reselected. Any selection event that did reach the
      // dialog's listener would then see item==d_choice and return.
      d_choice=choice;

      //
      // Enable/Disable the appropriate options
      //

      d_removeBtn.setEnabled(d_choice!=null);

      //
      // Change the choices and editor fields to reflect the current choice
      //

      d_iconsPanel.setSelectedItem(choice);
      // init clones the material and clears the modified flag, so after each setChoice the editor
      // starts with no pending edits.
      d_editor.init(choice);
   }

   //
   //******************************************************************************
   //

   protected void showException(Exception ex,String title)
   {
      PyroGuiUtil.showError(this,Intl.intl("Error"),title,ex);
   }

   //
   //******************************************************************************
   //

   protected void updateMaterialsList(boolean allowNothing)
   {
      // A new list is built here, so update(Events) can add and remove entries without touching
      // the database's own collection.
      d_materials=new ArrayList<Material>(d_texDB.flatten());

      // The null entry becomes the no-material choice in both views.
      if (allowNothing)
         d_materials.add(null);

      //
      // Sort and update
      //

      sortMaterials();
      // IconsPanel keeps a reference to this same list and uses it to refill a view when the user
      // switches views.
      d_iconsPanel.update(d_materials);
   }

   //
   //******************************************************************************
   //

   private void sortMaterials()
   {
      // Sorts the null entry first, then by name ignoring case; for example, "brick", null and
      // "Asphalt" come out as null, "Asphalt", "brick".
      Collections.sort(d_materials,new Comparator<Material>()
         {
            @Override
            public int compare(Material m1,Material m2)
            {
               if (m1==null && m2==null)
                  return 0;

               if (m1==null)
                  return -1;

               if (m2==null)
                  return 1;

               // Names that differ only in case compare as 0, and Collections.sort is stable, so
               // such entries keep their relative order.
               return m1.getName().compareToIgnoreCase(m2.getName());
            }
         });
   }

   //
   //******************************************************************************
   //

   @Override
   public void update(Events events)
   {
      // Only Material events are read; a batch with no Material changes returns at once, leaving
      // the editor untouched.
      IEventRecord texs=events.getEvents(Material.class);

      if (!texs.isModified())
         return;

      boolean added=false;
      boolean modified=false;
      // newChoice starts as the current choice and changes only in the two cases below. For
      // example, if d_choice is null and two materials are added, the first one met in the added
      // set becomes newChoice.
      Material newChoice=d_choice;

      // The raw cast is needed because the record hands back an untyped set. When nothing was
      // chosen, the first added material becomes the choice, so an import into an empty selection
      // is shown in the editor.
      for(Material tex:(Set<Material>)(Set)texs.getAddedObjs())
      {
         //
         // Make sure the choice is defined
         //

         if (newChoice==null)
            newChoice=tex;

         d_materials.add(tex);
         added=modified=true;
      }

      // If the chosen material is removed, the choice drops to null, and setChoice below then
      // shows the editor's no-material defaults.
      for(Material tex:(Set<Material>)(Set)texs.getRemovedObjs())
      {
         //
         // Make sure we clean up the window
         //

         if (tex.equals(d_choice))
            newChoice=null;

         d_materials.remove(tex);
         modified=true;
      }

      // Removing entries cannot break the sort order, so only additions need a re-sort.
      if (added)
         sortMaterials();

      if (modified)
      {
         // Rebuilding the view loses its selection, so the branch below always selects an item
         // again.
         d_iconsPanel.update(d_materials);
         repaint();
      }

      // When the list changed but the choice did not, unsaved edits are kept and only the view is
      // reselected; otherwise the editor is reloaded from the choice.
      if (modified && newChoice==d_choice && d_editor.isModified())
         d_iconsPanel.setSelectedItem(d_choice);
      else
         setChoice(newChoice);
   }

   //
   //********************************** Classes ***********************************
   //

   private class RemoveAction extends guiAction
   {
      /**
       * The label ends in an ellipsis because removing a permanent entry asks for confirmation
       * first.
       */
      public RemoveAction()
      {
         super(Intl.intl("Remove")+"...");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         //
         // Nothing to do?
         //

         if (d_choice==null)
            return;

         //
         // Get the name to display to the user
         //

         String name=d_choice.getName();

         //
         // Do some confirmations if dealing with a permanent one
         //

         boolean doAlloc=false;

         // Only permanent database entries get the warning and set doAlloc, which is passed to
         // Actions.getDeleteTask as its last argument. Other entries are removed without a prompt.
         if (d_texDB.isPermanent(d_choice))
         {
            //
            // Get the confirmation message
            //

            String str=String.format(Intl.intl("Permanently remove database appearance: %s?<br><b>NOTE:</b> This operation cannot be undone."),
               name);

            //
            // Render the string and options
            //

            if (JOptionPane.showConfirmDialog(null,"<html>"+str+"</html>",Intl.intl("Remove Appearance?"),
               JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)
            {
               // Any answer other than Yes, including closing the prompt, cancels the removal.
               return;
            }

            //
            // Deleting from the database
            //

            doAlloc=true;
         }

         //
         // Retrieve the delete task
         //

         PyroMod mediator=(PyroMod)d_texDB.getDomain();
         // A null task means the delete cannot go ahead, and nothing is run. When the task runs,
         // the dialog learns of the removal through update(Events), which drops the material from
         // d_materials and clears the choice; this action does not edit the list itself.
         Task tsk=Actions.getDeleteTask(mediator,Arrays.asList(d_choice),doAlloc);

         //
         // Was there a problem?
         //

         if (tsk==null)
            return;

         //
         // Need a wrapper to handle the addition / removal
         //

         if (d_texDB.isPermanent(d_choice))
         {
            // For permanent entries, the task manager receives an AOneTimeTask whose run only
            // delegates to the delete task, instead of the task returned by Actions.
            final Task undoableTsk=tsk;

            tsk=new AOneTimeTask()
            {
               @Override
               public void run()
               {
                  undoableTsk.run();
               }
            };
         }

         //
         // Actually run the thing
         //

         EltaBex.getApp().getMediator().getTaskManager().exec(tsk,
            Intl.intl("Remove Appearance"),1);
      }
   }

   //
   //******************************************************************************
   //

   private class ImportAction extends guiAction
   {
      public ImportAction()
      {
         super(Intl.intl("Import")+"...");
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         //
         // Query the user for the locations of the images to import
         //

         guiFileChooser chooser=EltaBex.getFilenames().getFileChooser(d_texDB.getFileFilters());
         // Several files can be picked at once; each file becomes one material.
         chooser.setMultiSelectionEnabled(true);

         // Any result other than approval, including cancelling the chooser, imports nothing.
         if (chooser.showOpenDialog(MaterialDlg.this)!=JFileChooser.APPROVE_OPTION)
            return;

         File[] imgFiles=chooser.getSelectedFiles();

         //
         // Create a wrapper task to import them into the local appearance database
         // file
         //

         final File[] texfiles=imgFiles;
         // These lists are final so that the anonymous task can fill them.
         final List<Material> newMaterials=new ArrayList<Material>(texfiles.length);
         final List<Exception> exceptions=new ArrayList<Exception>();
         final PyroMod mediator=EltaBex.getApp().getMediator();
         AOneTimeTask task=new AOneTimeTask()
         {
            @Override
            public void run()
            {
               // The try encloses the whole loop, so the first file that fails stops the import.
               // Files before it stay in the database, and the rest are skipped.
               try
               {
                  for(File file:texfiles)
                  {
                     //
                     // Create the image
                     //

                     IImage image=ImageManager.getImage(file.getAbsolutePath(),3,0);

                     //
                     // Create a material named after the file
                     //

                     String name=FilenameManager.splitFilename(file.getName())[0];
                     // Each material takes the first part returned by splitFilename as its name,
                     // plus a repeated texture on the "uvset" UV set over white. "uvset" is also
                     // the name that apply falls back on.
                     Texture tex=Texture.repeated(image,"uvset");
                     MatAttrs attrs=new MatAttrs(Color.WHITE,tex,1.0);
                     Material mat=new Material(name,attrs);

                     //
                     // Add the new entry and remember it
                     //

                     d_texDB.add(mat);
                     // The material is added to the open database and then passed to importToDB.
                     // The dialog list picks it up through update(Events), not here.
                     d_texDB.importToDB(mat);

                     newMaterials.add(mat);
                  }
               }
               catch (Exception ex)
               {
                  // Because the loop ends on the first exception, at most one is stored; the
                  // dialog shows only the first entry of the list.
                  exceptions.add(ex);
               }
            }
         };

         //
         // Actually run the task
         //

         mediator.getTaskManager().exec(task,Intl.intl("Import Appearances"),1);

         //
         // Display any errors to the user
         //

         if (!exceptions.isEmpty())
            showException(exceptions.get(0),Intl.intl("Error importing appearance."));
      }
   }

   //
   //******************************************************************************
   //

   private static class TiledPanel extends guiPanel
   {
      /**
       * Channel whose texture or colour is drawn; the editor passes DIFFUSE.
       */
      private final MatChannel d_channel;

      /**
       * Material drawn, either the editor's preview clone or null.
       */
      private Material d_choice;

      //
      //***************************** Constructor ********************************
      //

      public TiledPanel(MatChannel channel)
      {
         d_channel=channel;
      }

      //
      //********************************* Methods ********************************
      //

      public void setMaterial(Material choice)
      {
         // Repaints at once so that each change made in the editor shows up in the preview.
         d_choice=choice;
         repaint();
      }

      //
      //**************************************************************************
      //

      @Override
      public void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         Graphics2D g2d=(Graphics2D)g;
         Rectangle bounds=getBounds();

         //
         // Listen for a 'no material' case
         //

         if (d_choice==null)
         {
            FontMetrics metrics=g2d.getFontMetrics();
            String str=Intl.intl("No Material");
            Rectangle2D strBounds=metrics.getStringBounds(str,g2d);

            // Centres the text. For a 400 by 300 panel and a string 80 wide and 14 high, x is
            // 200-40=160 and y is 150-7=143, and drawString takes y as the baseline.
            int x=bounds.width/2-(int)(strBounds.getWidth()/2.0);
            int y=bounds.height/2-(int)(strBounds.getHeight()/2.0);

            g2d.setColor(Color.BLACK);
            g2d.drawString(str,x,y);
         }

         //
         // Else fill with the color or tile the image
         //

         else if (d_choice.getAttributes().getTexture(d_channel)==null)
         {
            // Without a texture, the whole panel is filled with the channel colour, alpha
            // included.
            g2d.setColor(d_choice.getAttributes().getColor(d_channel));
            g2d.fillRect(0,0,getWidth(),getHeight());
         }
         else
         {
            //
            // Create the controlling buffered image
            //

            IImage iimg=d_choice.getAttributes().getTexture(d_channel).image;
            BufferedImage bimg=PyroGuiUtil.getBufferedImage(iimg);

            // If the image cannot be turned into a BufferedImage, nothing more is drawn.
            if (bimg==null)
               return;

            //
            // Determine the right offsets
            //

            int width=bimg.getWidth();
            int height=bimg.getHeight();
            // Ceiling division, so partly visible tiles at the right and bottom edges are drawn
            // too. A 400-wide panel with 128-wide tiles gives (400+127)/128 = 4 columns, covering
            // 512 pixels.
            int numX=(bounds.width+width-1)/width;
            int numY=(bounds.height+height-1)/height;

            for(int x=0;x < numX;x++)
               for(int y=0;y < numY;y++)
                  g2d.drawImage(bimg,null,x*width,y*height);
         }
      }
   }

   //
   //******************************************************************************
   //

   private static class ImagePanel extends guiPanel
   {
      private Material d_choice;

      private final MatChannel d_channel;

      //
      //******************************* Constructor ******************************
      //

      public ImagePanel(MatChannel channel)
      {
         d_channel=channel;
      }

      //
      //********************************* Methods ********************************
      //

      public void setMaterial(Material choice)
      {
         d_choice=choice;
         repaint();
      }

      //
      //******************************************************************************
      //

      @Override
      public void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         Graphics2D g2d=(Graphics2D)g;
         Rectangle bounds=getBounds();

         //
         // Listen for a 'no material' case
         //

         if (d_choice==null)
         {
            FontMetrics metrics=g2d.getFontMetrics();
            String str=Intl.intl("No Material");
            Rectangle2D strBounds=metrics.getStringBounds(str,g2d);

            int x=bounds.width/2-(int)(strBounds.getWidth()/2.0);
            int y=bounds.height/2-(int)(strBounds.getHeight()/2.0);

            g2d.setColor(Color.BLACK);
            g2d.drawString(str,x,y);
         }

         //
         // Else draw the color box or the scaled image
         //

         else if (d_choice.getAttributes().getTexture(d_channel)==null)
         {
            //
            // Just draw a box with the given color
            //

            Color color=d_choice.getAttributes().getColor(d_channel);

            // A colour-only material shows as a fixed 128 by 128 swatch centred in the panel; in a
            // 400 by 300 panel its corner is at (136, 86).
            double wid=128;
            double ht=128;

            double xmid=getWidth()*0.5;
            double ymid=getHeight()*0.5;

            g2d.setColor(color);
            g2d.fillRect((int)Math.round(xmid-wid*0.5),(int)Math.round(ymid-ht*0.5),(int)wid,
               (int)ht);
         }
         else
         {
            //
            // Create the controlling buffered image
            //

            IImage iimg=d_choice.getAttributes().getTexture(d_channel).image;
            BufferedImage bimg=PyroGuiUtil.getBufferedImage(iimg);

            if (bimg==null)
               return;

            //
            // Determine the scaling to use
            //

            int width=bimg.getWidth();
            int height=bimg.getHeight();

            // Takes the smallest of the width ratio, the height ratio and 1, so the image is
            // shrunk to fit but never enlarged. For an 800 by 400 image in a 400 by 300 panel the
            // ratios are 0.5 and 0.75, so the scale is 0.5.
            double scale1=(double)getWidth()/(double)width;
            double scale2=(double)getHeight()/(double)height;
            double scale=scale1;

            scale=Math.min(scale,1.0);
            scale=Math.min(scale,scale2);
            scale=Math.min(scale,1.0);

            //
            // Determine the right offsets
            //

            double scaledWidth=scale*(double)width;
            double scaledHeight=scale*(double)height;
            // Centres the scaled image and clamps at 0; the 400 by 200 result from the example
            // above gets offsets 0 and 50.
            double xOffset=(double)getWidth()-scaledWidth;
            double yOffset=(double)getHeight()-scaledHeight;
            xOffset/=2.0;
            yOffset/=2.0;
            xOffset=Math.max(0.0,xOffset);
            yOffset=Math.max(0.0,yOffset);

            //
            // Create the transform
            //

            AffineTransform trans=new AffineTransform();
            // The translation is added before the scale, so the offsets stay in panel pixels and
            // only the image is scaled.
            trans.translate(xOffset,yOffset);
            trans.scale(scale,scale);

            //
            // Render the image using the transform
            //

            g2d.drawImage(bimg,trans,this);
         }
      }
   }

   //
   //******************************************************************************
   //

   private static class EditorPnl extends guiPanel implements Observer
   {
      private final guiLabel d_title;

      /**
       * Exclusive pair that chooses between a plain colour and a texture image for the diffuse
       * channel; apply reads d_imgRB to decide whether a texture is kept.
       */
      private final guiRadioButton d_colorRB,d_imgRB;

      private final ColorButton d_colorBtn;

      private final ImageBtn d_imgBtn;

      /**
       * Displayed in percent and limited to 0 through 100 by its validator; init and apply
       * exchange the value as a fraction in Unit.ONE.
       */
      private final ValueField<UnitDouble> d_opacityFld;

      /**
       * Width and height passed to Material.setSize; they belong to the image option's link group.
       */
      private final ValueField<UnitDouble> d_wid,d_ht;

      private final ImageBtnListener d_imgBtnLnr;

      private final ImagePanel d_preview;

      private final TiledPanel d_tiled;

      /**
       * Clone of the material being edited. Each field change is applied to it in real time and
       * both previews draw it, while the real material changes only through commit with realtime
       * false.
       */
      private Material d_previewObj;

      //
      //******************************** Constructor ********************************
      //

      public EditorPnl()
      {
         //
         // Instantiate the preview
         //

         d_preview=new ImagePanel(MatChannel.DIFFUSE);
         d_preview.setPreferredSize(new Dimension(400,300));

         //
         // Instantiate the tiled panel
         //

         d_tiled=new TiledPanel(MatChannel.DIFFUSE);
         d_tiled.setPreferredSize(new Dimension(400,300));

         //
         // Instantiate the basic fields
         //

         d_title=new guiLabel();
         d_title.setFont(new Font("Sans Serif",Font.BOLD,11));

         //
         // Create the interesting fields
         //

         d_colorRB=new guiRadioButton(Intl.intl("Color:"));
         d_imgRB=new guiRadioButton(Intl.intl("Texture Image:"));
         // Picking the image option with no image yet opens the image chooser. If no image is
         // picked, the colour option is selected again.
         d_imgRB.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               if (!chooseImage())
                  d_colorRB.setSelected(true);
            }
         });

         // Kept only by the buttons it joins, which is enough to make the two options exclusive.
         new guiButtonGroup(d_colorRB,d_imgRB);
         d_colorBtn=new ColorButton(1);
         d_colorBtn.addObserver(new Observer()
            {
               @Override
               public void update(Observable o,Object arg)
               {
                  // A colour edit marks the panel modified, the flag that the dialog's save
                  // prompts and the views' italic styling read.
                  setModified(true);
               }
            });

         //
         // Create the image panels and listeners
         //

         d_imgBtn=new ImageBtn();
         d_imgBtn.addObserver(new IObserver()
         {
            @Override
            public void update(IObservable o,Object arg)
            {
               setModified(true);
            }
         },false);
         d_imgBtnLnr=new ImageBtnListener();
         d_imgBtn.addActionListener(d_imgBtnLnr);

         //
         // Create the dimensional fields
         //

         IUnitSrc unitSrc=UnitSystem.getSource(0);
         guiLabel wLbl=new guiLabel(Intl.intl("Width:"));
         d_wid=ValueFields.udFld(unitSrc);
         guiLabel hLbl=new guiLabel(Intl.intl("Height:"));
         d_ht=ValueFields.udFld(unitSrc);

         //
         // Make sure the lengths don't expand
         //

         d_wid.setMinimumSize(d_wid.getPreferredSize());
         // Pinning the minimum size to the preferred size keeps the layout from squeezing these
         // fields.
         d_ht.setMinimumSize(d_ht.getPreferredSize());

         //
         // Opacity field
         //

         d_opacityFld=ValueFields.udFld(UnitSystem.getSource(84),
            UnitDoubleVR.between(0,100,NonSI.PERCENT,true,true));

         //
         // Link the appropriate enable and value handling
         //

         LinkStatus.link(d_colorRB,d_colorBtn);
         // LinkStatus ties each radio button to the controls it governs, so the size fields and
         // their labels go with the image option.
         LinkStatus.link(d_imgRB,d_imgBtn,d_wid,d_ht,wLbl,hLbl);

         //
         // Make the actual panels
         //

         JTabbedPane tabPane=new JTabbedPane();
         tabPane.setTabPlacement(JTabbedPane.BOTTOM);
         tabPane.add(Intl.intl("Image"),d_preview);
         tabPane.add(Intl.intl("Tiled"),d_tiled);

         //
         // Create the panel
         //

         GridBagHelper helper=new GridBagHelper(this,true);
         helper.addRow(Intl.intl("Name:"),d_title,0);
         helper.addRow(d_colorRB,d_colorBtn,0);
         helper.addRow(d_imgRB,d_imgBtn,0);
         helper.indent();
         helper.addRow(wLbl,d_wid,0);
         helper.addRow(hLbl,d_ht,0);
         helper.unindent();
         helper.addRow(Intl.intl("Opacity:"),d_opacityFld,0);
         helper.addFilledRow(new TitleSeparator(Intl.intl("Preview")));
         helper.addIdentRow(tabPane,new double[] { 1.0,1.0 },new int[] { 0,0 });
         helper.finalizeRows();

         //
         // Register for changes
         //

         d_comm.addObserver(this);
      }

      //
      //******************************* Methods **********************************
      //

      private boolean chooseImage()
      {
         // An image that is already present counts as a success, so re-selecting the image option
         // does not reopen the chooser.
         if (d_imgBtn.getImage()!=null)
            return true;

         return d_imgBtnLnr.chooseNewImage(d_imgBtn);
      }

      //
      //******************************************************************************
      //

      @Override
      public void update(Observable o,Object arg)
      {
         // Observes the panel's comm. When the fields pass validation with both flags false, they
         // are applied to the preview clone only and both previews repaint; invalid input leaves
         // the previews as they were.
         if (d_previewObj!=null && validateData(false,false))
         {
            commit(d_previewObj,true);
            d_preview.repaint();
            d_tiled.repaint();
         }
      }

      //
      //******************************************************************************
      //

      public void init(Material obj)
      {
         //
         // Init the field before possibly clearing out
         //

         d_previewObj=(obj!=null ? obj.clone():null);
         // The clone is taken before any field is set, so the previews have something to draw.
         // Editing is enabled only when the attributes are MatAttrs, because apply casts them to
         // that class.
         setEnabled(obj!=null && obj.getAttributes() instanceof MatAttrs);

         //
         // Define the value of the object
         //

         if (obj==null)
         {
            //
            // Just use defaults
            //

            d_title.setText(Intl.intl("no material"));
            // Defaults for no material: zero size, white, full opacity, no image.
            d_wid.setValue(new UnitDouble(0.0,SI.METER));
            d_ht.setValue(new UnitDouble(0.0,SI.METER));
            d_colorBtn.setSelected(true);
            d_colorBtn.setColor(Color.WHITE);
            d_opacityFld.setValue(new UnitDouble(100,NonSI.PERCENT));
            d_imgBtn.setImage(null);
         }
         else
         {
            //
            // Pick up the name
            //

            String name=obj.getName();
            d_title.setText(name);
            d_wid.setValue(obj.getWidth());
            d_ht.setValue(obj.getHeight());

            //
            // Pick up the texture settings
            //

            IMatAttrs attrs=obj.getAttributes();
            Texture tex=attrs.getTexture(MatChannel.DIFFUSE);

            //
            // Color button value
            //

            d_colorBtn.setColor(attrs.getColor(MatChannel.DIFFUSE));

            //
            // State of the textured button
            //

            if (tex==null)
            {
               d_colorRB.setSelected(true);
               d_imgBtn.setImage(null);
            }
            else
            {
               d_imgRB.setSelected(true);
               d_imgBtn.setImage(tex.image);
            }

            //
            // Load in the opacity
            //

            double opacity=((double)attrs.getColor(MatChannel.DIFFUSE).getAlpha())/255.0;

            d_opacityFld.setValue(new UnitDouble(opacity,Unit.ONE));
         }

         //
         // Clear out all changes
         //

         d_preview.setMaterial(d_previewObj);
         d_tiled.setMaterial(d_previewObj);
         // Cleared last, so the values set while loading do not count as user edits.
         setModified(false);
      }

      //
      //******************************************************************************
      //

      public void commit(final Material entry,boolean realtime)
      {
         // A realtime commit changes only the given material, with no task and no file write; this
         // is how the preview clone is updated.
         if (realtime)
         {
            apply(entry);
            return;
         }

         //
         // Create and execute the full task
         //

         final PyroMod mod=EltaBex.getApp().getMediator();
         AOneTimeTask tsk=new AOneTimeTask()
         {
            @Override
            public void run()
            {
               try
               {
                  apply(entry);
                  // The material is changed first and then written by the appearance database, so
                  // a failed write leaves the change in memory.
                  mod.getAppearances().updateFile(entry);
               }
               catch(final IOException exp)
               {
                  // The error is posted to the event dispatch thread, where Swing expects dialogs
                  // to be shown, whichever thread runs the task.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        PyroGuiUtil.showError(EditorPnl.this,Intl.intl("Error"),
                           Intl.intl("Error saving appearance to file."),exp);
                     }
                  });
               }
            }
         };

         mod.getTaskManager().exec(tsk,Intl.intl("Edit Appearance"),1);
      }

      //
      //******************************************************************************
      //

      private void apply(Material o)
      {
         //
         // Apply changes
         //

         MatAttrs origAttr=(MatAttrs)o.getAttributes();

         o.setSize((UnitDouble)d_wid.getValue(),(UnitDouble)d_ht.getValue());

         //
         // Determine the alpha level
         //

         double alpha=((UnitDouble)d_opacityFld.getValue()).getValue(Unit.ONE);

         //
         // Apply the color
         //

         Color newColor=d_colorBtn.getColor();
         // The opacity fraction replaces the alpha of the chosen colour and is truncated: 0.5
         // gives (int)127.5 = 127, and 1.0 gives 255.
         newColor=new Color(newColor.getRed(),newColor.getGreen(),newColor.getBlue(),
            (int)((double)alpha*255.0));
         // applyColor returns a new MatAttrs, and the texture is then set on that result.
         MatAttrs updAttrs=origAttr.applyColor(MatChannel.DIFFUSE,newColor);

         //
         // Determine the texture
         //

         Texture tex=updAttrs.getTexture(MatChannel.DIFFUSE);
         Texture newTex=null;

         // The texture is kept only when the image option is selected and an image is present;
         // otherwise null is passed to applyTexture for the diffuse channel.
         if (d_imgRB.isSelected() && d_imgBtn.getImage()!=null)
         {
            // The existing UV set name is reused. A material with no texture yet gets "uvset", the
            // same name the import uses.
            String uvSet=((tex!=null) ? tex.uvSet:"uvset");
            newTex=Texture.repeated(d_imgBtn.getImage(),uvSet);
         }

         //
         // Update the attrs
         //

         o.setAttributes(updAttrs.applyTexture(MatChannel.DIFFUSE,newTex));
      }
   }

   //
   //******************************************************************************
   //

   private static class FlowPanel extends guiPanel implements IconView,
      ItemListener
   {
      /**
       * Editor panel whose modified flag decides which button is drawn in italics.
       */
      private final guiPanel d_changeTrackPnl;

      /**
       * These listeners receive events that name this panel as source and carry the Material, not
       * the button.
       */
      private final List<ItemListener> d_listeners;

      //
      //******************************** Constructor *****************************
      //

      public FlowPanel(guiPanel changeTrackPnl)
      {
         super(new FlowLayout(FlowLayout.LEFT));
         d_changeTrackPnl=changeTrackPnl;
         // Each notification from the editor's comm re-evaluates which button is marked as
         // modified.
         d_changeTrackPnl.getComm().addObserver(new Observer()
            {
               @Override
               public void update(Observable o,Object arg)
               {
                  updateModified();
               }
            });
         setBackground(UIManager.getDefaults().getColor("List.background"));
         d_listeners=new ArrayList<ItemListener>();
      }

      //
      //********************************* Methods ********************************
      //

      private void updateModified()
      {
         // Only the selected button can be italic, and only while the editor has unsaved edits;
         // every other button is set back to plain.
         for(MaterialButton btn:getButtons())
            btn.setModified(btn.isSelected() && d_changeTrackPnl.isModified());
      }

      //
      //******************************************************************************
      //

      @Override
      public Object[] getSelectedObjects()
      {
         // Returns a one-element array holding the selected material, or null when no button is
         // selected or the no-material button is.
         Material mat=getSelectedButton().v1!=null ? getSelectedButton().v1.d_ti:null;

         return (mat!=null ? new Object[] { mat } : new Object[] { null });
      }

      //
      //******************************************************************************
      //

      @Override
      public void addItemListener(ItemListener lnr)
      {
         d_listeners.add(lnr);
      }

      //
      //******************************************************************************
      //

      @Override
      public void removeItemListener(ItemListener lnr)
      {
         d_listeners.remove(lnr);
      }

      //
      //******************************************************************************
      //

      @Override
      public JComponent getPanel()
      {
         //
         // Need to track the resizing to keep the math intact
         //

         JScrollPane pane=new JScrollPane(this)
         {
            @Override
            public void setBounds(int x,int y,int width,int height)
            {
               super.setBounds(x,y,width,height);

               // Recomputes this panel's preferred size each time the scroll pane is laid out, so
               // FlowLayout wraps to the visible width and the vertical scroll bar gets the right
               // extent. All buttons are sized from the first component's preferred size.
               int num=getButtons().size();
               int hgap=((FlowLayout)FlowPanel.this.getLayout()).getHgap();
               int vgap=((FlowLayout)FlowPanel.this.getLayout()).getVgap();
               int avail=width;

               //
               // Determine the size of the elements
               //

               int elemWidth=0;
               int elemHeight=0;

               if (FlowPanel.this.getComponentCount()!=0)
               {
                  Dimension elemSize=FlowPanel.this.getComponent(0).getPreferredSize();
                  elemWidth=(int)elemSize.getWidth();
                  elemHeight=(int)elemSize.getHeight();
               }

               //
               // Determine the horizontal count
               //

               int numWide=(avail-hgap)/(elemWidth+hgap);

               // Columns are as many gap-plus-button widths as fit, and at least one: a width of
               // 300, hgap 5 and 40-pixel buttons give (300-5)/45 = 6.
               if (numWide < 1)
                  numWide=1;

               //
               // Determine the vertical count
               //

               int numHigh=num/numWide;

               // Rows are rounded up: 20 buttons in 6 columns need 4 rows, and with 40-pixel
               // buttons and vgap 5 the height is 4*40+5*5 = 185.
               if (numHigh*numWide!=num)
                  numHigh++;

               //
               // Determine the needed height of the panel
               //

               int neededHeight=numHigh*elemHeight+(numHigh+1)*vgap;

               //
               // Leave room for the vertical scroll bar if the content is too tall
               //

               if (neededHeight>height)
               {
                  // If that height does not fit, the vertical scroll bar will take width, so
                  // columns and rows are recomputed without the scroll bar's preferred width.
                  int altAvail=width-getVerticalScrollBar().getPreferredSize().width;
                  numWide=(altAvail-hgap)/(elemWidth+hgap);

                  if (numWide < 1)
                     numWide=1;

                  numHigh=num/numWide;

                  if (numHigh*numWide!=num)
                     numHigh++;

                  neededHeight=numHigh*elemHeight+(numHigh+1)*vgap;
               }

               //
               // Set the necessary settings on the panel
               //

               FlowPanel.this.setPreferredSize(new Dimension(
                  numWide*elemWidth+(numWide+1)*hgap,neededHeight));
            }
         };

         // Horizontal scrolling is turned off so the grid wraps instead; in the example above the
         // preferred width is 6*40+7*5 = 275 of the 300 available.
         pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

         return pane;
      }

      //
      //******************************************************************************
      //

      @Override
      public void update(List<Material> entries)
      {
         // Rebuilds every button under a new ButtonGroup, so no button is selected until updateSel
         // runs.
         removeAll();
         ButtonGroup grp=new ButtonGroup();
         for(Material obj:entries)
         {
            MaterialButton btn=new MaterialButton(obj);
            btn.addItemListener(this);
            add(btn);
            grp.add(btn);
         }
      }

      //
      //******************************************************************************
      //

      @Override
      public void updateSel(Material choice)
      {
         for(MaterialButton btn:getButtons())
            if (theUtil.equal(btn.d_ti,choice))
            {
               // Listeners are stripped while selecting, so the programmatic change never reaches
               // the dialog's selection listener. The loop stops at the first match and leaves the
               // selection alone when nothing matches.
               IListenerStripper stripper=PyroGuiUtil.stripListeners(btn);
               btn.setSelected(true);
               stripper.restore();
               // Scrolls so the selected button is in view within the scroll pane.
               scrollRectToVisible(btn.getBounds());
               break;
            }
      }

      //
      //******************************************************************************
      //

      @Override
      public void itemStateChanged(ItemEvent e)
      {
         //
         // Only deal with selection events
         //

         if (e.getStateChange()!=ItemEvent.SELECTED)
            return;

         //
         // Determine the mapping of the item
         //

         MaterialButton btn=(MaterialButton)e.getItem();
         // Re-sends the event with this panel as source and the button's Material as item, which
         // is what the dialog's listener casts to Material.
         Material item=(btn!=null ? btn.d_ti:null);

         //
         // Recreate the event and send it on
         //

         ItemEvent elnr=new ItemEvent(this,e.getID(),item,e.getStateChange());

         for(ItemListener lnr:d_listeners)
            lnr.itemStateChanged(elnr);
      }

      //
      //******************************************************************************
      //

      private Pair<MaterialButton,Integer> getSelectedButton()
      {
         // The index counts MaterialButtons only; when none is selected, the pair holds a null
         // button and -1.
         int index=0;
         for(MaterialButton btn:getButtons())
         {
            if (btn.isSelected())
               return new Pair<MaterialButton,Integer>(btn,index);

            index++;
         }

         return new Pair<MaterialButton,Integer>(null,-1);
      }

      //
      //******************************************************************************
      //

      private List<MaterialButton> getButtons()
      {
         // Filters the children down to MaterialButtons, in layout order.
         List<MaterialButton> ret=new ArrayList<MaterialButton>();

         for(int loop=0;loop < getComponentCount();loop++)
         {
            Component comp=getComponent(loop);

            if (comp instanceof MaterialButton)
               ret.add((MaterialButton)comp);
         }

         return ret;
      }

      //
      //********************************** Classes ***********************************
      //

      private static class MaterialButton extends JToggleButton
      {
         private final Material d_ti;

         //
         //****************************** Constructor *******************************
         //

         public MaterialButton(Material ti)
         {
            d_ti=ti;
            // Builds the button's 32 by 32 look from the material, including the null no-material
            // case.
            PyroGuiUtil.initButton(this,ti,32,32);
         }

         //
         //******************************** Methods *********************************
         //

         public void setModified(boolean modified)
         {
            // Derives from the current font, so only the style changes and the family and size are
            // kept.
            if (modified)
               setFont(getFont().deriveFont(Font.ITALIC));
            else
               setFont(getFont().deriveFont(Font.PLAIN));
         }
      }
   }

   //
   //******************************************************************************
   //

   private static class ListPanel extends guiPanel implements IconView
   {
      private final guiPanel d_changeTrackPnl;

      private final JList d_selList;

      //
      //******************************** Constructor *****************************
      //

      public ListPanel(guiPanel changeTrackPnl)
      {
         super(new GridBagLayout());
         d_changeTrackPnl=changeTrackPnl;

         // Repaints on each editor notification, so the renderer can italicise the selected row
         // while edits are pending.
         d_changeTrackPnl.getComm().addObserver(new Observer()
            {
               @Override
               public void update(Observable o,Object arg)
               {
                  repaint();
               }
            });
         d_selList=new JList();
      }

      //
      //******************************************************************************
      //

      @Override
      public Object[] getSelectedObjects()
      {
         // One-element array, holding null when nothing is selected or the no-material row is.
         return new Object[] { d_selList.getSelectedValue() };
      }

      //
      //******************************************************************************
      //

      @Override
      public JComponent getPanel()
      {
         return new JScrollPane(this);
      }

      //
      //******************************************************************************
      //

      @Override
      public void addItemListener(ItemListener lnr)
      {
         // Each ItemListener gets its own SelListener wrapper; removeItemListener finds that
         // wrapper again by comparing the wrapped listener by identity.
         d_selList.addListSelectionListener(new SelListener(lnr));
      }

      //
      //******************************************************************************
      //

      @Override
      public void removeItemListener(ItemListener lnr)
      {
         SelListener toRemove=null;
         for(ListSelectionListener single:d_selList.getListSelectionListeners())
            if (single instanceof SelListener && ((SelListener)single).ilistener==lnr)
            {
               toRemove=(SelListener)single;
               break;
            }

         //
         // Remove the listener
         //

         if (toRemove!=null)
            d_selList.removeListSelectionListener(toRemove);
      }

      //
      //******************************************************************************
      //

      @Override
      public void update(List<Material> entries)
      {
         //
         // Recompute a new list
         //

         remove(d_selList);

         // JList.setListData clears the selection itself while listeners are attached. Clearing it
         // beforehand with listeners stripped leaves nothing for that second clear to report to
         // the dialog.
         Vector<Material> list=new Vector<Material>(entries);
         IListenerStripper stripper=PyroGuiUtil.stripListeners(d_selList);
         d_selList.clearSelection();
         stripper.restore();
         d_selList.setListData(list);
         d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // The renderer replaces each row's text with the material name and adds its icon.
         d_selList.setCellRenderer(new MaterialListCellRenderer());
         GridBagUtil.add(this,d_selList,0,0,1,1,
            0,0,0,0,1,1.0,1.0,17);
      }

      //
      //******************************************************************************
      //

      @Override
      public void updateSel(Material choice)
      {
         //
         // Update the selected item
         //

         IListenerStripper stripper=PyroGuiUtil.stripListeners(d_selList);

         // JList.setSelectedValue with null clears the selection rather than selecting a null
         // element, so the no-material row at index 0 is selected by index.
         if (choice==null && d_selList.getModel().getSize() > 0 &&
            d_selList.getModel().getElementAt(0)==null)
         {
            d_selList.setSelectedIndex(0);
         }
         else
         {
            // setSelectedValue scrolls to the match and clears the selection when the value is not
            // in the list.
            d_selList.setSelectedValue(choice,true);
         }

         stripper.restore();
      }

      //
      //********************************** Classes ***********************************
      //

      private class SelListener implements ListSelectionListener
      {
         public final ItemListener ilistener;

         //
         //****************************** Constructor *******************************
         //

         public SelListener(ItemListener lnr)
         {
            ilistener=lnr;
         }

         //
         //******************************** Methods *********************************
         //

         @Override
         public void valueChanged(ListSelectionEvent e)
         {
            // Reports the list's current value as a SELECTED event on every change notification,
            // without checking getValueIsAdjusting; an empty selection reports null.
            Material choice=(Material)d_selList.getSelectedValue();
            ItemEvent ie=new ItemEvent(ListPanel.this,ItemEvent.ITEM_STATE_CHANGED,
               choice,ItemEvent.SELECTED);
            ilistener.itemStateChanged(ie);
         }
      }

      //
      //******************************************************************************
      //

      private class MaterialListCellRenderer extends DefaultListCellRenderer
      {
         //
         //******************************** Methods *********************************
         //

         @Override
         public Component getListCellRendererComponent(JList list,Object value,
            int index,boolean isSelected,boolean cellHasFocus)
         {
            // The superclass call sets the colours and border for the selection state; icon, font
            // and text are then replaced.
            super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);

            //
            // Setup the font and title
            //

            Material choice=(Material)value;

            Font newFont=getFont();
            String title;

            if (choice==null)
            {
               // The null entry is shown in bold so the no-material row stands apart from the
               // names.
               newFont=newFont.deriveFont(Font.BOLD);
               title=Intl.intl("<No Material>");
            }
            else
            {
               title=choice.getName();
            }

            // Italic marks the selected row while the editor holds unsaved edits, matching the
            // italic button in the icon view.
            if (d_changeTrackPnl.isModified() && isSelected)
               newFont=newFont.deriveFont(Font.ITALIC);

            //
            // Pick up the correct icon
            //

            Icon icon=PyroGuiUtil.getIcons((Material)value,32,32,0,guiUtil.ImageFilter.NORMAL)[0];

            //
            // Return the good stuff
            //

            setIcon(icon);
            setFont(newFont);
            setText(title);

            return this;
         }
      }
   }

   //
   //********************************** Interfaces ********************************
   //

   private static interface IconView extends ItemSelectable
   {
      /**
       * Replaces the displayed entries; afterwards nothing is selected until updateSel runs.
       */
      public abstract void update(List<Material> entries);

      /**
       * Selects the entry without notifying item listeners.
       */
      public abstract void updateSel(Material choice);

      /**
       * Returns the component placed in the card panel; both views build a new scroll pane around
       * themselves on each call.
       */
      public abstract JComponent getPanel();
   }

   //
   //******************************************************************************
   //

   private static class IconsPanel extends guiPanel implements ItemSelectable
   {
      private final CardLayout d_cards;

      private final guiPanel d_cardPanel;

      /**
       * The two views, list first; the first is the default when no stored preference matches.
       */
      private final List<View> d_views;

      private View d_currView;

      /**
       * Last list passed to update, kept so that a view switched to later can be filled from it.
       */
      private List<Material> d_materials;

      //
      //******************************* Constructor ******************************
      //

      public IconsPanel(guiPanel panel)
      {
         // Starts empty, so the selectedPanel call in this constructor has a list to pass.
         d_materials=Collections.emptyList();
         d_views=Arrays.asList(new View[] {
            new View(Intl.intl("List"),new ListPanel(panel),LIST_OPTION),
            new View(Intl.intl("Icons"),new FlowPanel(panel),ICONS_OPTION),
         });

         d_cards=new CardLayout(0,0);
         d_cardPanel=new guiPanel(d_cards);
         setLayout(new GridBagLayout());

         //
         // Add in the buttons for selection and the cards
         //

         ButtonGroup grp=new ButtonGroup();
         int xpos=0;
         for(View view:d_views)
         {
            grp.add(view.btn);
            // Selecting a view's radio button switches to that view; deselection events are
            // ignored.
            view.btn.addItemListener(new ItemListener()
            {
               @Override
               public void itemStateChanged(ItemEvent e)
               {
                  if (e.getStateChange()!=ItemEvent.SELECTED)
                     return;

                  selectedPanel(view);
               }
            });
            JComponent comp=view.iv.getPanel();
            d_cardPanel.add(comp,view.pref);
            d_cards.addLayoutComponent(comp,view.pref);

            GridBagUtil.add(this,view.btn,xpos++,0,1,1,
               6,6,0,0,0,0.0,0.0);
         }

         //
         // Update the gui
         //

         GridBagUtil.add(this,d_cardPanel,0,1,2,1,
            12,6,6,6,1,1.0,1.0);

         //
         // Set the initial option
         //

         d_currView=d_views.get(0);

         // The stored preference picks the starting view, and selecting its button runs
         // selectedPanel through the listener above.
         String pref=Application.getApp().getPreference(MATERIAL_DLG_VIEW);

         for(View view:d_views)
            if (view.pref.equals(pref))
            {
               // When no preference matches, no button is selected, and the direct selectedPanel
               // call that follows is what shows the first view's card.
               view.btn.setSelected(true);
               break;
            }

         //
         // Directly call to make sure everything is updated
         //

         selectedPanel(d_currView);
      }

      //
      //********************************* Method *********************************
      //

      @Override
      public void addItemListener(ItemListener lnr)
      {
         // Listeners are added to every view, not only the visible one, so they keep working after
         // a switch.
         for(View view:d_views)
            view.iv.addItemListener(lnr);
      }

      //
      //******************************************************************************
      //

      @Override
      public void removeItemListener(ItemListener lnr)
      {
         for(View view:d_views)
            view.iv.removeItemListener(lnr);
      }

      //
      //******************************************************************************
      //

      @Override
      public Object[] getSelectedObjects()
      {
         // Reads from whichever view is current.
         return d_currView.iv.getSelectedObjects();
      }

      //
      //******************************************************************************
      //

      private void selectedPanel(View bpnl)
      {
         //
         // Grab the current selection
         //

         Object[] objs=d_currView!=null ? d_currView.iv.getSelectedObjects() : new Object[] { null };

         //
         // Go ahead and do the change
         //

         d_currView=bpnl;
         // The new view is refilled from d_materials because update rebuilds only the current
         // view, and the selection read from the old view is then applied to it. Switching from
         // the list with a material selected therefore keeps that material selected in the icon
         // grid.
         update(d_materials);
         setSelectedItem((Material)objs[0]);

         //
         // Show the new deal
         //

         d_cards.show(d_cardPanel,d_currView.pref);

         // Remembers the view for the next time the dialog opens, as the LIST_OPTION or
         // ICONS_OPTION string.
         Application.getApp().setPreference(MATERIAL_DLG_VIEW,d_currView.pref);
      }

      //
      //******************************************************************************
      //

      public void update(List<Material> entries)
      {
         // Only the visible view is rebuilt; the other view gets the list when selectedPanel
         // switches to it.
         d_materials=entries;
         d_currView.iv.update(d_materials);
      }

      //
      //******************************************************************************
      //

      public void setSelectedItem(Material entry)
      {
         // Delegates to the current view, which selects without firing item events.
         d_currView.iv.updateSel(entry);
      }

      //
      //********************************* Classes ********************************
      //

      private class View
      {
         /**
          * Radio button that shows this view when selected.
          */
         public final guiRadioButton btn;

         public final IconView iv;

         /**
          * Card name in the CardLayout and value saved under MATERIAL_DLG_VIEW.
          */
         public final String pref;

         //
         //**************************** Constructor *****************************
         //

         public View(String title,IconView iv,String pref)
         {
            btn=new guiRadioButton(title);
            this.iv=iv;
            this.pref=pref;
         }
      }
   }

   //
   //******************************************************************************
   //

   private class CloseListener extends WindowAdapter implements ActionListener
   {
      /**
       * Escape and the window's close box both go through the same close method.
       */
      @Override
      public void actionPerformed(ActionEvent e)
      {
         close();
      }

      @Override
      public void windowClosing(WindowEvent e)
      {
         close();
      }

      private void close()
      {
         // Both paths set the same status value on the dialog and then fire it through the base
         // dialog's button handling.
         d_status=16;
         fireButtonPressed(16);
      }
   }
}
