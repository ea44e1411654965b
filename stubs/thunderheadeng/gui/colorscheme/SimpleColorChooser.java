/* Stand-in for the thunderheadeng Swing toolkit: the colour chooser dialog. */
package thunderheadeng.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiDialog;

/** OK/Cancel dialog around a colour chooser; with flag 1 it also offers the recent colours. */
public class SimpleColorChooser extends guiDialog
{
	/** Flag: show the colours of {@link ColorHistory} as buttons. */
	public static final int SHOW_HISTORY = 1;

	private final JColorChooser d_chooser = new JColorChooser();

	public SimpleColorChooser(Window owner, String title)
	{
		this(owner, title, 0);
	}

	public SimpleColorChooser(Window owner, String title, int flags)
	{
		super(owner, title, 9);
		getDialogPane().add(d_chooser, BorderLayout.CENTER);
		List<Color> hist = ColorHistory.get();
		if ((flags & SHOW_HISTORY) != 0 && !hist.isEmpty()) {
			JPanel recent = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
			for (int i = hist.size() - 1; i >= 0; i--) {
				Color c = hist.get(i);
				JButton b = new JButton(new ColorIcon(c, 16, 16, 1));
				b.addActionListener(e -> d_chooser.setColor(c));
				recent.add(b);
			}
			getDialogPane().add(recent, BorderLayout.SOUTH);
		}
	}

	public Color getColor()
	{
		return d_chooser.getColor();
	}

	public void setColor(Color color)
	{
		d_chooser.setColor(color);
	}
}
