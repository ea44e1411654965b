/* Stand-in for the thunderheadeng Swing toolkit: a text field with a browse button. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/** A text field followed by a "..." button whose command fills the field. */
public class guiTFWithButton extends javax.swing.JPanel
{
	/** Command that lets the user pick a file with a chooser and puts its path into a field. */
	public static class BrowseFileCmd implements ActionListener
	{
		private final JTextField d_field;
		private final JFileChooser d_chooser;

		public BrowseFileCmd(JTextField field, JFileChooser chooser)
		{
			d_field = field;
			d_chooser = chooser;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			String text = d_field.getText().trim();
			if (!text.isEmpty())
				d_chooser.setSelectedFile(new File(text));
			if (d_chooser.showOpenDialog(d_field) == JFileChooser.APPROVE_OPTION)
				d_field.setText(d_chooser.getSelectedFile().getAbsolutePath());
		}
	}

	private final guiTextField d_field = new guiTextField();
	private final JButton d_button = new JButton("...");
	private ActionListener d_command;

	public guiTFWithButton()
	{
		super(new BorderLayout(3, 0));
		d_field.setColumns(20);
		add(d_field, BorderLayout.CENTER);
		add(d_button, BorderLayout.EAST);
	}

	public JTextField getTextField()
	{
		return d_field;
	}

	/** Sets what the button does. */
	public void setButtonCommand(ActionListener command)
	{
		if (d_command != null)
			d_button.removeActionListener(d_command);
		d_command = command;
		d_button.addActionListener(command);
	}
}
