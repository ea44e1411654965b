/* Stand-in for the thunderheadeng Swing toolkit: a button that shows and edits a colour. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.Modifiable;

/**
 * Button showing a colour swatch; clicking it opens a {@link SimpleColorChooser}. A colour chosen
 * there marks the button modified and is told to the observers; setColor does neither.
 */
public class ColorButton extends javax.swing.JButton implements Modifiable
{
	private final int d_flags;
	private final Observable d_observable = new Observable() {
		@Override
		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private Color d_color = Color.GRAY;
	private boolean d_modified;

	public ColorButton()
	{
		this(0);
	}

	/** @param flags flags of the chooser, see {@link SimpleColorChooser} */
	public ColorButton(int flags)
	{
		super("MMM");
		d_flags = flags;
		addActionListener(e -> editColor());
	}

	public Color getColor()
	{
		return d_color;
	}

	/** Shows color (null shows no swatch). */
	public void setColor(Color color)
	{
		d_color = color;
		repaint();
	}

	public void addObserver(Observer o)
	{
		d_observable.addObserver(o);
	}

	/** Lets the user choose the colour; a new choice marks the button modified and notifies the observers. */
	public void editColor()
	{
		SimpleColorChooser dlg = new SimpleColorChooser(SwingUtilities.getWindowAncestor(this), Intl.intl("Choose Color"), d_flags);
		if (d_color != null)
			dlg.setColor(d_color);
		if (dlg.doModal() != 1)
			return;
		Color c = dlg.getColor();
		if (c.equals(d_color))
			return;
		setColor(c);
		d_modified = true;
		d_observable.notifyObservers(c);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (d_color == null)
			return;
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right - 1, h = getHeight() - in.top - in.bottom - 1;
		g.setColor(isEnabled() ? d_color : getBackground());
		g.fillRect(in.left, in.top, w, h);
		g.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
		g.drawRect(in.left, in.top, w, h);
	}
}
