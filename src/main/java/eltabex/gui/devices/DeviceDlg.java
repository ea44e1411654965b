package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.FDSRecordPreviewPanel;
import eltabex.gui.InvisibleSplitPane;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderRecord;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Device creation / editing dialog.
 */
public class DeviceDlg<T extends IDevice> extends guiDialog
{
    //---------------------------------------------------------------------------------------------
    //  members
    //---------------------------------------------------------------------------------------------

    /** Device editing panel. */
    private final DevicePnl<T> d_pnl;

    /** Custom FDS obj panel. Can be null. */
    private final CustomFDSPanel d_customPnl;

    /** Preview panel. Can be null if not enabled. */
    private final FDSRecordPreviewPanel d_previewPnl;

    /** Index of the advanced tab.  -1 if no tabbed pane. */
    private final int d_advancedIx;

    /** Loaded device, used for the preview. Can be null. */
    private T d_loaded = null;

    /** Advanced label. */
    private static final String ADVANCED = Intl.intl("Advanced");

    //---------------------------------------------------------------------------------------------
    //  ctor
    //---------------------------------------------------------------------------------------------

    /**
     * Initializing a new dialog.
     *
     * @param owner Owning frame.
     * @param mod Model.
     * @param cls Device class.
     * @param editor Device editor.
     */
    public DeviceDlg(JFrame owner, PyroMod mod, Class<T> cls, IDevcEditor<T> editor)
    {
        super(owner, editor.getDesc(), 9);

        this.d_pnl = new DevicePnl<T>(mod, cls, editor, 3);
        guiPanel dialogPane = this.getDialogPane();
        dialogPane.setLayout(new BorderLayout());
        JComponent topNode;

        if( editor.getCustomEnabled() )
        {
            this.d_pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            this.d_customPnl = new CustomFDSPanel(6);

            // We're going to add a tabbed pane with the main panel in the first tab and the custom panel in the second tab
            final JTabbedPane tabPnl = new JTabbedPane();
            tabPnl.add(Intl.intl("Properties"), this.d_pnl);
            // The advanced tab's index is taken before it is added, so it equals its final
            // position.
            this.d_advancedIx = tabPnl.getTabCount();
            tabPnl.add(ADVANCED, this.d_customPnl);

            // If the user changes the tab, we need to reset the indication of being different than default
            tabPnl.addChangeListener(evt -> tabPnl.setTitleAt(this.d_advancedIx, ADVANCED));

            // When a change is made, we need to update the indication of being different than default
            Semaphore semaphore = new Semaphore(1);
            dialogPane.addObserver((obs, arg) ->
            {
                // Only one update is enqueued at a time
                if (!semaphore.tryAcquire()) return;
                SwingUtilities.invokeLater(() ->
                {
                    this.updateCustomTypes(tabPnl);
                    semaphore.release();
                });
            });

            // Top-level component
            topNode = tabPnl;

            // Sets the custom types for the new device
            this.d_customPnl.load(Arrays.asList(editor.create()));
            this.updateCustomTypes(tabPnl);
        }
        else
        {
            // No Tab
            topNode = this.d_pnl;
            this.d_customPnl = null;
            this.d_advancedIx = -1;
        }

        // Do we have a preview panel? If so, embed it in a split pane with the property panel
        if( editor.getPreviewEnabled() && PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW) )
        {
            Set<?> previewTypes = editor.getFDSPreviewTypes();
            Predicate<FDSRenderRecord> filter = r -> previewTypes.contains(r.getType());
            this.d_previewPnl = new FDSRecordPreviewPanel(FDS.newRenderer(EltaBex.getApp().getMediator()),
                                                          EltaBex.getApp().getFDSRenderProps(), filter);
            this.d_previewPnl.setRenderDeps(true);

            // The preview is shown only if the editor enables it and the record-preview preference
            // is on.
            dialogPane.add(new InvisibleSplitPane(0,
                                                  true,
                                                  topNode,
                                                  this.d_previewPnl), BorderLayout.CENTER);
            // Every edit in the dialog pane triggers a new preview.
            dialogPane.addObserver((obs, arg) -> this.preview());
            this.preview();
        }
        else
        {
            this.d_previewPnl = null;
            dialogPane.add(topNode, BorderLayout.CENTER);
        }

        this.setResizable(true);
    }

    /**
     * Update the custom types and set the tab color if the user changed the default values
     * @param tabPnl Reference to the tabbed pane
     */
    private void updateCustomTypes(final JTabbedPane tabPnl)
    {
        /*Gets the custom types based on the current values in the main property panel*/
        Collection types = this.d_pnl.getDevcEditor().getCustomTypes();
        // Sets the custom types in the custom panel, if successful, assigns the color for the tab header
        if (this.d_customPnl.setTypes(types))
        {
            // The HTML italic title marks that the custom types differ from the default.
            tabPnl.setTitleAt(this.d_advancedIx, "<html><i>" + ADVANCED);
        }
    }

    //---------------------------------------------------------------------------------------------
    //  interface
    //---------------------------------------------------------------------------------------------

    /**
     * Load properties into the dialog.
     *
     * @param devc Device whose properties are to be loaded.
     */
    public void load(T devc)
    {
        this.d_pnl.load(devc);

        if (this.d_customPnl!=null)
            this.d_customPnl.load(Arrays.asList(devc));

        // The loaded device is kept only so the preview can clone it; save writes to the object
        // the caller passes in.
        this.d_loaded = devc;
        this.preview();
    }

    /**
     * Save properties to the given device.
     *
     * @param devc Object whose properties are to be saved.
     */
    public T save(T devc)
    {
        @SuppressWarnings("unchecked")
        T result = (T)this.d_pnl.save(devc);

        if (this.d_customPnl!=null)
            this.d_customPnl.save(Arrays.asList(result));

        return result;
    }

    //---------------------------------------------------------------------------------------------
    //  impl methods
    //---------------------------------------------------------------------------------------------

    /**
     * Update the preview record.
     */
    private void preview()
    {
        // If no preview panel, don't bother with this.
        if ( this.d_previewPnl==null )
            return;

        // If the dialog data is not valid, don't bother.
        if ( !this.getDialogPane().validateData(false, false) )
            return;

        SwingUtilities.invokeLater(() ->
        {
            try
            {
                IDevice t = null;
                // The loaded device is cloned so that saving panel values for the preview never
                // changes the real device. With nothing loaded, a null is passed to save.
                if ( this.d_loaded!=null )
                    t = (IDevice)this.d_loaded.clone();

                t = save((T)t);

                this.d_previewPnl.setRecord(t, true);
            }
            catch (Throwable tr)
            {
                System.err.println("[02338fc] FDS Preview Failed: " + tr.getMessage());
                tr.printStackTrace();
            }
        });
    }
}
