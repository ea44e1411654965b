/* Stand-in for the thunderheadeng Swing toolkit: a label whose text wraps over several lines. */
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/** Read-only text that looks like a label and wraps at word boundaries. */
public class MultiLineLabel extends javax.swing.JTextArea
{
	public MultiLineLabel(String text)
	{
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setFont(UIManager.getFont("Label.font"));
		setBorder(BorderFactory.createEmptyBorder());
		setColumns(Math.min(50, Math.max(1, text == null ? 1 : text.length())));
	}

	/** Wraps the text at width pixels; the height follows from the wrapped lines. */
	public void setPreferredWidth(int width)
	{
		setColumns(0);
		setPreferredSize(null);
		setSize(width, Short.MAX_VALUE);
		setPreferredSize(new Dimension(width, getPreferredSize().height));
	}
}
