/* Stand-in for the thunderheadeng Swing toolkit: the check box with a mixed state. */
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Check box with three states: 0 unchecked, 1 checked, 2 mixed (the edited objects disagree). A
 * click or setSelected leaves the mixed state.
 */
public class guiMultiStateCheckBox extends javax.swing.JCheckBox
{
	private boolean d_mixed;

	public guiMultiStateCheckBox(String text)
	{
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected)
	{
		super(text, selected);
		addActionListener(e -> {
			d_mixed = false;
			repaint();
		});
	}

	public int getState()
	{
		return d_mixed ? 2 : isSelected() ? 1 : 0;
	}

	public void setState(int state)
	{
		super.setSelected(state == 1);
		d_mixed = state == 2;
		repaint();
	}

	@Override
	public void setSelected(boolean b)
	{
		d_mixed = false;
		super.setSelected(b);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Icon icon = UIManager.getIcon("CheckBox.icon");
		if (!d_mixed || icon == null)
			return;
		Insets in = getInsets();
		int y = (getHeight() - icon.getIconHeight()) / 2;
		g.setColor(getForeground());
		g.fillRect(in.left + 3, y + icon.getIconHeight() / 2 - 1, icon.getIconWidth() - 6, 3);
	}
}
