/* Stand-in for the thunderheadeng Swing toolkit: the dialog that lists warnings. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Shows a message over a table of warnings, with the columns of the report (line, problem, action taken...). */
public class WarningDlg extends guiDialog
{
	public WarningDlg(Window owner, String title, String message, WarningReport<? extends Warning> warnings)
	{
		super(owner, title, 1);
		setResizable(true);
		int[] infos = warnings.getInfoTypes();
		DefaultTableModel model = new DefaultTableModel(warnings.getHeaders(), 0) {
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		for (Warning w : warnings.getWarnings()) {
			Object[] row = new Object[infos.length];
			for (int i = 0; i < infos.length; i++)
				row[i] = w.getWarningInfo(infos[i]);
			model.addRow(row);
		}
		JTable table = new JTable(model);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(600, 250));
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 12));
		pane.add(new MultiLineLabel(message), BorderLayout.NORTH);
		pane.add(scroll, BorderLayout.CENTER);
	}

	/** A warning dialog over the window of parent. */
	public static WarningDlg create(Component parent, String title, String message, WarningReport<? extends Warning> warnings)
	{
		Window w = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		return new WarningDlg(w, title, message, warnings);
	}
}
