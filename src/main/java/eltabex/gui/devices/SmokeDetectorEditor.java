/*
 * Edits smoke detectors, whose editable data is the smoke link model they use. One data panel is
 * built in the constructor and reused: load copies a detector's model into the panel's combo box,
 * create builds a new detector from the current selection, and save writes the selection back. The
 * nested panel lists the domain's smoke link models and has an Edit button that opens the model
 * editor and afterwards restores a selection if none is left. The panel's validateData rejects an
 * empty selection, while the editor's own validateData accepts every detector.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SmokeLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class SmokeDetectorEditor extends ADevcEditor<SmokeDetector>
{
    /**
     * Built once and returned by every getDataPanel call, so its selection carries over from one
     * load to the next.
     */
    private final SmokeDetectorDataPanel d_dataPanel;

	public SmokeDetectorEditor(PyroMod domain)
	{
        d_dataPanel = new SmokeDetectorDataPanel(domain);
    }

	@Override
    public String getDesc() { return Intl.intl("Smoke Detector"); }

    @Override
    public String getDefName() {
        return Intl.intl("SD");
    }

    @Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override public SmokeDetector create() {
		// Uses whichever model is selected in the panel at the moment of the call; the new
		// detector's name starts empty.
		return new SmokeDetector("", d_dataPanel.getSmokeLinkModel());
	}

	@Override public void load( SmokeDetector dev ) {
		d_dataPanel.setSmokeLinkModel( dev.getModel() );
	}

	@Override public boolean validateData( Component c, SmokeDetector dev, boolean showMsg, boolean takeFocus ) {
		return true;
	}

	@Override public void save( SmokeDetector dev ) {
		dev.setModel( d_dataPanel.getSmokeLinkModel());
	}

	public static class SmokeDetectorDataPanel extends guiPanel {

	    private final guiComboBox<SmokeLinkModel> d_modelCombo;

	    public SmokeDetectorDataPanel(PyroMod qom){
	        setLayout(new GridBagLayout());

	        d_modelCombo = new SmokeLinkModelComboBox(qom.getSmokeLinkModels());
	        // Pins the minimum size to the preferred size so the layout cannot shrink the combo
	        // below its content.
	        d_modelCombo.setMinimumSize(d_modelCombo.getPreferredSize());

	        JButton editModelButton = new JButton(Intl.intl("Edit") +"...");
	        editModelButton.addActionListener(new ActionListener() {
		        @Override
		        public void actionPerformed( ActionEvent e ) {
	                Actions.editSmokeLinkModels( d_modelCombo.getSelectedItem() );
                    // If the combo has no selection after editing but still holds items, the first
                    // item is selected so a model is still chosen.
                    if ( d_modelCombo.getSelectedItem() == null && d_modelCombo.getItemCount() > 0 )
                        d_modelCombo.setSelectedIndex(0);
		        }
	        });

	        GridBagHelper h = new GridBagHelper(this);
	        h.addRow(Intl.intl("Model:"), d_modelCombo, editModelButton, 0);
	        h.finalizeRows();
	    }

	    public SmokeLinkModel getSmokeLinkModel() {
	        return d_modelCombo.getSelectedItem();
	    }

	    public void setSmokeLinkModel( SmokeLinkModel sm ) { d_modelCombo.setSelectedItem(sm); }


	    @Override public boolean validateData( boolean showMsg, boolean takeFocus ) {
	        if ( !super.validateData(showMsg, takeFocus) )
	            return false;


	        // Runs after the base checks; an empty model selection fails, and the message and the
	        // focus request each happen only if their flag is set.
	        if ( d_modelCombo.getSelectedItem() == null ) {
	            if (showMsg)
	                guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a model."));
	            if ( takeFocus )
	                d_modelCombo.requestFocus();

	            return false;
	        }
	        return true;
	    }
	}


}
