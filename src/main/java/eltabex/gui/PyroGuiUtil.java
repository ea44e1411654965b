package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.domain.appearance.Material;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;

/**
 * Swing helpers of the program: icons shipped with it, material swatches, menus, tool bar buttons
 * and messages.
 */
public class PyroGuiUtil
{
	/** resource folder of the program's own icons */
	public static final String ICON_DIR = "eltabex/icons/";

	private static ImageIcon loadIcon(String path)
	{
		URL url = PyroGuiUtil.class.getClassLoader().getResource(path);
		if (url == null)
		{
			System.err.println("Missing icon " + path);
			// A missing resource yields a blank, transparent 16x16 icon instead of failing.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}

	/** @return the named icon of eltabex/icons */
	public static ImageIcon loadEltaBexIcon(String name)
	{
		return loadIcon(ICON_DIR + name);
	}

	/** @return the named icon of eltabex/icons, scaled to size x size pixels */
	public static ImageIcon loadEltaBexIcon(String name, int size)
	{
		ImageIcon icon = loadEltaBexIcon(name);
		// The result is square whatever the image's shape.
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	/** @return the named icon of the framework's icon set */
	public static ImageIcon loadTeciIcon(String name)
	{
		return guiUtil.loadTeciIcon(name);
	}

	/** @return the image of the given image, or null */
	public static BufferedImage getBufferedImage(IImage img)
	{
		return img == null ? null : img.toBufferedImage();
	}

	/**
	 * Paints a swatch of the material (its diffuse color, or its diffuse texture tiled) over the
	 * clip of g; no material paints nothing.
	 */
	public static void paintComponent(JComponent c, Graphics g, Material mat)
	{
		if (mat == null)
			return;
		// The clip is null when none is set; then the whole component is painted.
		Rectangle r = g.getClipBounds();
		if (r == null)
			r = new Rectangle(0, 0, c.getWidth(), c.getHeight());
		paintSwatch((Graphics2D) g, mat, r);
	}

	private static void paintSwatch(Graphics2D g, Material mat, Rectangle r)
	{
		Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
		BufferedImage img = tex == null ? null : getBufferedImage(tex.image);
		// Textures with no pixels fall back to the diffuse color, and that to light gray.
		if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0)
		{
			Color col = mat.getAttributes().getColor(MatChannel.DIFFUSE);
			g.setColor(col != null ? col : Color.LIGHT_GRAY);
			g.fillRect(r.x, r.y, r.width, r.height);
			return;
		}
		// scale the texture so it fills the swatch's shorter side, then tile it
		double scale = Math.min(r.width, r.height) / (double) Math.max(img.getWidth(), img.getHeight());
		// Example: a 64x32 texture in a 16x24 swatch scales by 16/64 = 0.25 to 16x8 tiles; the max
		// of 1 keeps tiles nonempty so the loops end.
		int tw = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int th = Math.max(1, (int) Math.round(img.getHeight() * scale));
		// Clips a copy of g, so the caller's clip and state are left unchanged.
		Graphics2D gc = (Graphics2D) g.create();
		gc.clipRect(r.x, r.y, r.width, r.height);
		for (int x = r.x; x < r.x + r.width; x += tw)
			for (int y = r.y; y < r.y + r.height; y += th)
				gc.drawImage(img, x, y, tw, th, null);
		gc.dispose();
	}

	/**
	 * Swatch icons of a material, one for each filter.
	 *
	 * @param width the width, or the height when not positive
	 * @param border the width of the frame around the swatch
	 */
	public static Icon[] getIcons(Material mat, int width, int height, int border,
			guiUtil.ImageFilter... filters)
	{
		// A non-positive width gives a square icon.
		if (width <= 0)
			width = height;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		if (border > 0)
		{
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		if (mat != null)
			paintSwatch(g, mat, new Rectangle(border, border, width - 2 * border, height - 2 * border));
		g.dispose();
		Icon[] rv = new Icon[filters.length];
		for (int i = 0; i < filters.length; i++)
		{
			// DISABLED gives a grayed copy; any other filter uses the image unchanged.
			Image fimg = filters[i] == guiUtil.ImageFilter.DISABLED ? GrayFilter.createDisabledImage(img) : img;
			rv[i] = new ImageIcon(fimg);
		}
		return rv;
	}

	/** Shows the material's name as the button's tip. */
	public static void initButton(AbstractButton btn, Material mat)
	{
		btn.setToolTipText(mat != null ? mat.getName() : Intl.intl("None"));
	}

	/** Shows a swatch of the material of the given size on the button and its name as the tip. */
	public static void initButton(AbstractButton btn, Material mat, int width, int height)
	{
		initButton(btn, mat);
		// Index 0 is the normal icon and 1 the disabled one, in the order of the filters.
		Icon[] icons = getIcons(mat, width, height, 0, guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED);
		btn.setIcon(icons[0]);
		btn.setDisabledIcon(icons[1]);
	}

	/**
	 * Takes the listeners off a button or list, so a change made by the program fires nothing;
	 * restore() gives them back.
	 */
	public static IListenerStripper stripListeners(final JComponent c)
	{
		final ActionListener[] als;
		final ItemListener[] ils;
		final ChangeListener[] cls;
		final ListSelectionListener[] lls;
		// Listeners are captured and removed together; restore adds back exactly those, and
		// listeners added in between stay.
		if (c instanceof AbstractButton)
		{
			AbstractButton b = (AbstractButton) c;
			als = b.getActionListeners();
			ils = b.getItemListeners();
			cls = b.getChangeListeners();
			for (ActionListener l : als)
				b.removeActionListener(l);
			for (ItemListener l : ils)
				b.removeItemListener(l);
			for (ChangeListener l : cls)
				b.removeChangeListener(l);
		}
		else
		{
			als = new ActionListener[0];
			ils = new ItemListener[0];
			cls = new ChangeListener[0];
		}
		// Only buttons and lists lose listeners; any other component has nothing removed.
		if (c instanceof JList)
		{
			lls = ((JList<?>) c).getListSelectionListeners();
			for (ListSelectionListener l : lls)
				((JList<?>) c).removeListSelectionListener(l);
		}
		else
		{
			lls = new ListSelectionListener[0];
		}
		return new IListenerStripper()
		{
			@Override
			public void restore()
			{
				if (c instanceof AbstractButton)
				{
					AbstractButton b = (AbstractButton) c;
					for (ActionListener l : als)
						b.addActionListener(l);
					for (ItemListener l : ils)
						b.addItemListener(l);
					for (ChangeListener l : cls)
						b.addChangeListener(l);
				}
				// lls is empty unless c is a JList, so the cast is reached only for lists.
				for (ListSelectionListener l : lls)
					((JList<?>) c).addListSelectionListener(l);
			}
		};
	}

	/**
	 * Adds the actions as a group of radio items, of which one is selected: each item follows its
	 * action's {@link Action#SELECTED_KEY}.
	 */
	public static void addMEMenuItems(JComponent menu, List<? extends Action> actions)
	{
		// The group keeps at most one item selected.
		ButtonGroup group = new ButtonGroup();
		for (Action a : actions)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
			group.add(item);
			menu.add(item);
		}
	}

	/** Adds a check box item that follows the action's selected state. */
	public static void addSelectableMenuItem(JComponent menu, SelectableAction action)
	{
		menu.add(new JCheckBoxMenuItem(action));
	}

	/** @return a tool bar button for the action: its icon only, with its name as the tip */
	public static JButton createToolbarButton(Action action)
	{
		return initToolbarButton(new JButton(action), action);
	}

	/** @return a tool bar toggle button for the action */
	public static JToggleButton createToolbarToggleButton(Action action)
	{
		return initToolbarButton(new JToggleButton(action), action);
	}

	private static <B extends AbstractButton> B initToolbarButton(B btn, Action action)
	{
		// Text is hidden only when the action has an icon, so icon-less actions still show their
		// name.
		if (action.getValue(Action.SMALL_ICON) != null)
			btn.setHideActionText(true);
		// An explicit description stays the tip; otherwise the name is used.
		if (action.getValue(Action.SHORT_DESCRIPTION) == null)
			btn.setToolTipText((String) action.getValue(Action.NAME));
		// Not focusable, so clicking the button leaves focus where it was.
		btn.setFocusable(false);
		return btn;
	}

	/** @return a label with a tool tip */
	public static guiLabel label(String text, String toolTip)
	{
		guiLabel lbl = new guiLabel(text);
		lbl.setToolTipText(toolTip);
		return lbl;
	}

	/**
	 * Formats a value and its unit.
	 *
	 * @param decimals number of decimal places, or 0 for up to six significant digits
	 */
	public static String format(UnitDouble val, int decimals)
	{
		double v = val.getValueNoUnit();
		String num;
		// A fixed count of decimals uses the default locale.
		if (decimals > 0)
			num = String.format("%." + decimals + "f", v);
		else
			num = new DecimalFormat("0.######").format(Double.parseDouble(String.format(Locale.ROOT, "%.6g", v)));
		return num + " " + val.getUnit();
	}

	/** @return the text as an html label: special characters escaped, line breaks kept */
	public static String encodeToHtmlLabel(String text)
	{
		// & is escaped first so the entities added after it are not escaped again.
		String esc = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html>" + esc.replace("\n", "<br>") + "</html>";
	}

	/**
	 * Reports an invalid entry: shows the message when warn is set and puts the focus on the
	 * field when focus is set.
	 *
	 * @return false, so validation can return it
	 */
	public static boolean invalidateFld(Component parent, boolean warn, boolean focus, Component fld, String msg)
	{
		if (warn)
			JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
		// With a null field only the message is shown.
		if (focus && fld != null)
			fld.requestFocusInWindow();
		return false;
	}

	/** @return the size a tabbed pane needs to show the largest of the given tab panels */
	public static Dimension determineMinimumTabbedPaneSize(Component... panels)
	{
		int w = 0, h = 0;
		for (Component c : panels)
		{
			// Null panels are skipped.
			if (c == null)
				continue;
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Insets in = UIManager.getInsets("TabbedPane.contentBorderInsets");
		// Falls back to 2-pixel insets when the look and feel gives none.
		if (in == null)
			in = new Insets(2, 2, 2, 2);
		FontMetrics fm = new JButton().getFontMetrics(UIManager.getFont("TabbedPane.font") != null
				? UIManager.getFont("TabbedPane.font") : new JButton().getFont());
		// The tab row is taken as the font height plus 12 pixels; 4 more pixels are added on each
		// axis.
		int tabHeight = fm.getHeight() + 12;
		return new Dimension(w + in.left + in.right + 4, h + in.top + in.bottom + tabHeight + 4);
	}

	/** Packs the window that holds the component. */
	public static void pack(Component c)
	{
		Window w = getWindow(c);
		if (w != null)
			w.pack();
	}

	/** @return the component itself if it is a window, else the window that holds it */
	public static Window getWindow(Component c)
	{
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * Shows an error and its cause, and prints the cause's stack trace.
	 *
	 * @param parent the component or the application the message is shown over
	 */
	public static void showError(Object parent, String title, String msg, Throwable ex)
	{
		// ex must not be null; its stack trace is printed before the dialog.
		ex.printStackTrace();
		Component c = parent instanceof Component ? (Component) parent
			: parent instanceof Application ? ((Application) parent).getActiveFrame() : null;
		String detail = ex.getLocalizedMessage();
		// The cause's localized message, when there is one, follows on its own line.
		JOptionPane.showMessageDialog(c, detail == null ? msg : msg + "\n" + detail, title,
				JOptionPane.ERROR_MESSAGE);
	}

	/** Runs the code on the event thread, waits for it and returns its result. */
	public static <T> T ui(Supplier<T> code)
	{
		// On the event thread the code runs directly, since invokeAndWait throws when called
		// there.
		if (EventQueue.isDispatchThread())
			return code.get();
		AtomicReference<T> rv = new AtomicReference<T>();
		try
		{
			EventQueue.invokeAndWait(() -> rv.set(code.get()));
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			// Runtime exceptions from the code are rethrown as they are; checked exceptions and
			// errors are wrapped.
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new RuntimeException(t);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag before failing.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		return rv.get();
	}
}
