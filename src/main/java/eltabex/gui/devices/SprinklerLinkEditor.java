package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * guiEditor for a SprinklerLink
 */
@SuppressWarnings("serial")
public class SprinklerLinkEditor extends ADevcEditor<SprinklerLink> {

    /**
     * A panel for the data of a particular <tt>Device</tt>
     */
    private final SprinklerLinkDataPanel  d_dataPanel;

    /**
     * Constructor
     */
    public SprinklerLinkEditor(PyroMod pyMod) {
        d_dataPanel = new SprinklerLinkDataPanel(pyMod);
    }

    /**
     * @return a user-friendly description of this editor
     */
    public String getDesc() {
        return Intl.intl("Sprinkler Link");
    }

    /**
     * @return the default quick name string, without an extension
     */
    public String getDefName() {
        return Intl.intl("SLINK");
    }

    /**
     * Overridden to create the geometry editor
     *
     * @return the new geometry editor
     */
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    /**
     * @return the data panel
     */
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    /**
     * Always accepts; the panel's validateData is what requires a link model.
     */
    public boolean validateData(Component c, SprinklerLink s, boolean msg, boolean focus) {
        return true;
    }

    public SprinklerLink create() {
        // The name is left empty, and the link model is whatever the panel currently shows.
        return new SprinklerLink("", d_dataPanel.getSprinklerLinkModel(), new FreePointLoc());
    }

    public void load(SprinklerLink s) {
        d_dataPanel.setSprinklerLinkModel(s.getModel());
    }

    public void save(SprinklerLink s) {
        s.setModel(d_dataPanel.getSprinklerLinkModel());
    }

    // PRIVATE INNER CLASSES======================================
    /**
     * A panel for the data of a particular <tt>Device</tt>
     */
    public static class SprinklerLinkDataPanel extends guiPanel {

        private final guiComboBox<SprinklerLinkModel> d_typeCombo;

        /**
         * Constructor
         */
        public SprinklerLinkDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());

            // BEGIN WIDGETS
            d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            // Stops the layout from shrinking the combo below its preferred width.
            d_typeCombo.setMinimumSize(d_typeCombo.getPreferredSize());
            JButton manageLinks = new JButton(Intl.intl("Edit") + "...");
            // END WIDGETS

            // BEGIN LISTENERS
            manageLinks.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Actions.editSprinklerLinkModels((SprinklerLinkModel) d_typeCombo.getSelectedItem());
                    // If editing the models cleared the selection, the first remaining model is
                    // selected.
                    if (d_typeCombo.getSelectedItem() == null && (d_typeCombo.getItemCount() > 0))
                        d_typeCombo.setSelectedIndex(0);
                }
            });
            // END LISTENERS

            // BEGIN LAYOUT
            GridBagHelper gbh = new GridBagHelper(this);

            // The label string, the combo and the button fill one row; the trailing 0 ends the row
            // spec in the GridBagHelper format.
            gbh.addRow(new Object[]{Intl.intl("Type:"),
                        d_typeCombo,
                        manageLinks,
                        0});

            gbh.finalizeRows();
            // END LAYOUT
        }

        /**
         * @return the selected link model
         */
        public SprinklerLinkModel getSprinklerLinkModel() {
            return (SprinklerLinkModel) d_typeCombo.getSelectedItem();
        }

        /**
         * Selects the specified link model
         *
         * @param l the model to select
         */
        public void setSprinklerLinkModel(SprinklerLinkModel l) {
            d_typeCombo.setSelectedItem(l);
        }

        /**
         * Overridden to validate the data of this page
         *
         * @param displayMessages if <code>true</code>, messages are displayed
         * @param takeFocus if <code>true</code>, the focus is changed if the
         * data on this page is invalid
         *
         * @return <code>true</code>, if the data is valid on this page, or
         * <code>false</code> if not
         */
        public boolean validateData(boolean displayMessages, boolean takeFocus) {
            // check superclass
            if (!super.validateData(displayMessages, takeFocus)) {
                return false;
            }

            // must choose a link model
            if (d_typeCombo.getSelectedItem() == null) {
                if (displayMessages) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a type."));
                }
                if (takeFocus) {
                    d_typeCombo.requestFocus();
                }
                return false;
            }
            return true;
        }
    }
}
