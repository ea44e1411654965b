/* Stand-in for the thunderheadeng Swing toolkit: a simple x-y line chart. */
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/** Line chart of {@link Series} with a title, axis titles, ticks and a legend; axes fit the data. */
public class Graph extends javax.swing.JPanel
{
	private static final int MARGIN = 50;
	private static final int TICKS = 5;

	private final List<Series> d_series = new ArrayList<>();
	private String d_title = "";
	private String d_xTitle = "";
	private String d_yTitle = "";

	public Graph()
	{
		setBackground(Color.WHITE);
	}

	/** Removes every series. */
	public void reset()
	{
		d_series.clear();
		repaint();
	}

	public void setTitle(String title)
	{
		d_title = title;
	}

	public void setXTitle(String title)
	{
		d_xTitle = title;
	}

	public void setYTitle(String title)
	{
		d_yTitle = title;
	}

	public void addSeries(Series s)
	{
		d_series.add(s);
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double[] r = range();
		int x0 = MARGIN + 20, y0 = getHeight() - MARGIN, w = getWidth() - x0 - 20, h = y0 - MARGIN;
		if (w <= 0 || h <= 0)
			return;
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		g.drawRect(x0, MARGIN, w, h);
		g.setFont(g.getFont().deriveFont(Font.BOLD));
		g.drawString(d_title, x0 + (w - g.getFontMetrics().stringWidth(d_title)) / 2, MARGIN / 2);
		g.setFont(getFont());
		g.drawString(d_xTitle, x0 + (w - fm.stringWidth(d_xTitle)) / 2, getHeight() - 10);
		AffineTransform at = g.getTransform();
		g.rotate(-Math.PI / 2);
		g.drawString(d_yTitle, -(MARGIN + (h + fm.stringWidth(d_yTitle)) / 2), 15);
		g.setTransform(at);
		for (int i = 0; i <= TICKS; i++) {
			String xs = tick(r[0] + (r[1] - r[0]) * i / TICKS), ys = tick(r[2] + (r[3] - r[2]) * i / TICKS);
			int px = x0 + w * i / TICKS, py = y0 - h * i / TICKS;
			g.drawLine(px, y0, px, y0 + 4);
			g.drawString(xs, px - fm.stringWidth(xs) / 2, y0 + 4 + fm.getAscent());
			g.drawLine(x0 - 4, py, x0, py);
			g.drawString(ys, x0 - 6 - fm.stringWidth(ys), py + fm.getAscent() / 2);
		}
		int legendY = MARGIN + 4;
		for (Series s : d_series) {
			g.setColor(s.d_color);
			g.setStroke(new BasicStroke(s.d_lineWidth));
			int n = Math.min(s.d_x.length, s.d_y.length);
			int[] px = new int[n], py = new int[n];
			for (int i = 0; i < n; i++) {
				px[i] = x0 + (int) Math.round((s.d_x[i] - r[0]) / (r[1] - r[0]) * w);
				py[i] = y0 - (int) Math.round((s.d_y[i] - r[2]) / (r[3] - r[2]) * h);
				if (s.d_markerSize > 0)
					g.fillRect(px[i] - s.d_markerSize / 2, py[i] - s.d_markerSize / 2, s.d_markerSize, s.d_markerSize);
			}
			g.drawPolyline(px, py, n);
			g.setFont(getFont().deriveFont((float) s.d_fontSize));
			legendY += g.getFontMetrics().getHeight();
			g.drawString(s.d_title, x0 + w - 8 - g.getFontMetrics().stringWidth(s.d_title), legendY);
		}
		g.dispose();
	}

	/** {xmin, xmax, ymin, ymax} over all series, never empty. */
	private double[] range()
	{
		double[] r = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Series s : d_series)
			for (int i = 0; i < Math.min(s.d_x.length, s.d_y.length); i++) {
				r[0] = Math.min(r[0], s.d_x[i]);
				r[1] = Math.max(r[1], s.d_x[i]);
				r[2] = Math.min(r[2], s.d_y[i]);
				r[3] = Math.max(r[3], s.d_y[i]);
			}
		for (int i = 0; i < 4; i += 2) {
			if (r[i] > r[i + 1]) {
				r[i] = 0;
				r[i + 1] = 1;
			} else if (r[i] == r[i + 1]) {
				r[i] -= 1;
				r[i + 1] += 1;
			}
		}
		return r;
	}

	private static String tick(double v)
	{
		return String.format("%.3g", v);
	}
}
