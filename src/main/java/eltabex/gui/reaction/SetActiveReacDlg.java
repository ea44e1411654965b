/*
 * Shows a dialog for choosing the active reaction from a given list, with a "None" entry at the
 * top. Each combo entry wraps a reaction, or null for "None", in a RefWrapper. The renderer names
 * each entry through the caller's name function and marks the entry that was active when the
 * dialog opened. After the dialog closes, getSelectedReac unwraps the chosen entry, giving null
 * for "None".
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.reaction.Reaction;
import eltabex.util.RefWrapper;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class SetActiveReacDlg extends guiDialog {

    private final guiComboBox<RefWrapper<Reaction>> d_combo;
    
    public SetActiveReacDlg(List<Reaction> reacs, Function<Reaction, String> fnNameMap, Reaction activeReac)
    {
	super(Application.getApp().getMainFrame(), Intl.intl("Set Active Reaction"), 9);
	
	d_combo = buildCombo(reacs, fnNameMap, activeReac);
	
	guiLabel label = new guiLabel(Intl.intl("Please set an active reaction:"));
	guiLabel reacLabel = new guiLabel(Intl.intl("Reaction:"));
	
	guiPanel pnl = getDialogPane();
	pnl.setLayout(new GridBagLayout());
	GridBagUtil.add(pnl, label, 0, 0, 2, 1, 0, 0, 12, 0, 2, 1, 0, GridBagConstraints.WEST);
	GridBagUtil.add(pnl, reacLabel, 0, 1, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
	GridBagUtil.add(pnl, d_combo, 1, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0);
	GridBagUtil.addGlue(pnl);
    }
    
    private guiComboBox<RefWrapper<Reaction>> buildCombo(List<Reaction> reacs, Function<Reaction, String> fnNameMap, Reaction activeReac)
    {
	// The list is copied so that inserting the null "None" row at index 0 leaves the caller's list
	// unchanged.
	List<Reaction> materialList = new ArrayList<>(reacs);
	materialList.add(0, null);
	// The match is by identity. A null activeReac selects index 0 ("None"). An activeReac that is
	// not in the list leaves selIx at -1, so nothing is selected. Example: reacs [A, B] with B
	// active gives [null, A, B] and selIx 2.
	int selIx = -1;
	for (int i=0; i<materialList.size(); i++) {
	    if (materialList.get(i) == activeReac) {
		selIx = i;
		break;
	    }
	}
	
	// The null row is wrapped too, so it becomes a RefWrapper whose obj is null rather than a null
	// item.
	guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<>(materialList.stream().map(x -> new RefWrapper<Reaction>(x)).collect(Collectors.toList()));
	combo.setRenderer(new ReactionListCellRenderer(activeReac, fnNameMap));
	// An index of -1 leaves the combo without a selection, and getSelectedReac then returns null.
	combo.setSelectedIndex(selIx);
	return combo;
    }
    
    @SuppressWarnings("unchecked")
    public Reaction getSelectedReac()
    {
	// Returns null when "None" is chosen or nothing is selected.
	RefWrapper<Reaction> sel = (RefWrapper<Reaction>) d_combo.getSelectedItem();
	return sel == null ? null : sel.obj;
    }
    
    private static class ReactionListCellRenderer extends DefaultListCellRenderer {
	
	private final Reaction d_active;
	private final Function<Reaction, String> d_nameMapper;

	public ReactionListCellRenderer(Reaction active, Function<Reaction, String> fnNameMap) {
	    d_active = active;
	    d_nameMapper = fnNameMap;
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	    // The super call applies the standard list colours and selection state; setText then
	    // replaces only the label text.
	    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    String strNone = Intl.intl("None");
	    String strActive = Intl.intl("Active");
	    
	    // The four branches cover each pairing of "None or a reaction" with "active or not". The
	    // active entry is bold and "None" is italic. Example: with no active reaction, "None" is
	    // drawn bold italic and every reaction in plain text.
	    Reaction otherReac = value == null ? null : ((RefWrapper<Reaction>) value).obj;
	    if (otherReac == null && otherReac == d_active) {
		setText(String.format("<html><i><b>%s</b></i>", strNone));
	    } else if (otherReac == null && otherReac != d_active) {
		setText(String.format("<html><i>%s</i>", strNone));
	    } else if (otherReac != null && otherReac == d_active) {
		setText(String.format("<html><b>%s (%s)</b>", d_nameMapper.apply(otherReac), strActive));
	    } else if (otherReac != null && otherReac != d_active) {
		setText(String.format("<html>%s", d_nameMapper.apply(otherReac)));
	    }
	    
	    return this;
	}
	
    }
    
}
