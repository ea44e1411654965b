/* Stand-in for the thunderheadeng Swing toolkit: a button that looks like a link. */
package thunderheadeng.gui;

import java.awt.Cursor;

/** Borderless button showing its (HTML) text like a link. */
public class HTMLBtn extends javax.swing.JButton
{
	public HTMLBtn(String text)
	{
		super(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setHorizontalAlignment(LEADING);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void setText(String text)
	{
		super.setText(text == null || text.isEmpty() || text.startsWith("<html>") ? text : "<html><u>" + text + "</u></html>");
	}
}
