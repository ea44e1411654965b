/*
 * A Swing panel that loads points and triangles from "triangle.data" in the working directory and
 * paints them. The constructor reads the file once, and paint fills all triangles light grey, then
 * strokes the same path, which holds the triangle outlines plus any edges, in red. A transform
 * maps the unit square into the panel with y pointing up. The file holds a count line, that many
 * "x,y" lines, a second count line, that many space-separated vertex index triples, and any
 * remaining lines, which are echoed to standard output.
 */
package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

public class Triangles extends JPanel {
	/**
	 * Tri and Edge hold indices into this list; an index read from the file that is out of range
	 * makes paint throw.
	 */
	private Vector<Point2d> d_points = new Vector<>();
	private Vector<Edge> d_edges = new Vector<>();
	private Vector<Tri> d_tris = new Vector<>();
	private AffineTransform d_transform = new AffineTransform();
	/**
	 * Panel width divided by 800, set in setBounds and used by drawCircle to scale marker size.
	 */
	private float d_size = 0;

	/**
	 * Opens the panel in a frame; closing the window exits the JVM.
	 */
	public static void main(String[] args) {
		System.out.println("Triangle...");

		JFrame frame = new JFrame("Triangle");

		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

		});

		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(new Triangles());

		frame.pack();
		frame.setVisible(true);
	}

	public Triangles() {
		readFile();

		setPreferredSize(new Dimension(800, 800));
	}

	/**
	 * An IOException is printed and stops loading, keeping whatever was read so far; a bad number
	 * throws NumberFormatException, which is not caught here.
	 */
	private void readFile() {
		d_points.clear();
		d_tris.clear();

		try(BufferedReader in = new BufferedReader(new FileReader("triangle.data"))) {
			String numPtsLine = in.readLine();
			assert numPtsLine != null;
			int numPts = Integer.parseInt(numPtsLine);

			for(int i = 0; i < numPts; i++) {
				String ptLine = in.readLine();
				assert ptLine != null;
				// "0.25,0.5" becomes the point (0.25, 0.5); only the first two fields are used.
				String[] pt = ptLine.split(",");

				double x = Double.parseDouble(pt[0]);
				double y = Double.parseDouble(pt[1]);
				d_points.add(new Point2d(x, y));
			}

			String numTrisLine = in.readLine();
			assert numTrisLine != null;
			int numTris = Integer.parseInt(numTrisLine);
			for(int i = 0; i < numTris; i++) {
				String triLine = in.readLine();
				assert triLine != null;
				// Indices are split on single spaces, so "0 1 2" becomes Tri(0,1,2).
				String[] tri = triLine.split(" ");

				int p1 = Integer.parseInt(tri[0]);
				int p2 = Integer.parseInt(tri[1]);
				int p3 = Integer.parseInt(tri[2]);

				d_tris.add(new Tri(p1, p2, p3));
			}

			String line;
			while((line = in.readLine()) != null) {
				System.out.println(line);
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;

		// The background is cleared with the system window colour first because this method paints
		// the whole panel.
		g2.setColor(SystemColor.window);
		Rectangle r = new Rectangle(getSize());

		g2.fill(r);

		// The transform is recomputed on each paint so a resize takes effect.
		updateTransform();

		// One path gathers every triangle so a single fill call paints them all.
		Path2D.Double path = new Path2D.Double();

		g2.setPaint(Color.LIGHT_GRAY);
		for(int i = 0; i < d_tris.size(); i++) {
			Tri tri = d_tris.get(i);

			Point2d pa = d_points.get(tri.p1);
			Point2d pb = d_points.get(tri.p2);
			Point2d pc = d_points.get(tri.p3);

			Point2D.Double t1 = new Point2D.Double(pa.x, pa.y);
			Point2D.Double t2 = new Point2D.Double(pb.x, pb.y);
			Point2D.Double t3 = new Point2D.Double(pc.x, pc.y);

			d_transform.transform(t1, t1);
			d_transform.transform(t2, t2);
			d_transform.transform(t3, t3);

			path.moveTo(t1.x, t1.y);
			path.lineTo(t2.x, t2.y);
			path.lineTo(t3.x, t3.y);
			path.lineTo(t1.x, t1.y);
		}

		g2.fill(path);
		g2.setColor(Color.RED);

		for(int i = 0; i < d_edges.size(); i++) {
			Edge edge = d_edges.get(i);
			Point2d pa = d_points.get(edge.p1);
			Point2d pb = d_points.get(edge.p2);

			Point2D.Double t1 = new Point2D.Double(pa.x, pa.y);
			Point2D.Double t2 = new Point2D.Double(pb.x, pb.y);

			d_transform.transform(t1, t1);
			d_transform.transform(t2, t2);

			path.moveTo(t1.x, t1.y);
			path.lineTo(t2.x, t2.y);
		}

		g2.draw(path);
	}

	private void updateTransform() {
		double minX = 0;
		double maxX = 1;
		double minY = 0;
		double maxY = 1;

		Dimension d = getSize();
		d_transform.setToIdentity();

		// The world box [0,1] is padded by 20% on each side, giving 1.4 widths; an 800×600 panel
		// gets scale min(800/1.4, 600/1.4) ≈ 428.57.
		double scale = Math.min(d.width / (maxX - minX) / 1.4, d.height / (maxY - minY) / 1.4);

		// The negative y scale flips the axis so y points up; the translate of (0.2, -1.2) maps
		// world (0,0) to pixel (0.2·scale, 1.2·scale).
		d_transform.scale(scale, -scale);
		d_transform.translate(-(minX - .2 * (maxX - minX)), -(maxY + .2 * (maxY - minY)));
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x,  y,  width,  height);

		updateTransform();
		d_size = width / 800.0f;
	}

	/**
	 * Circle of diameter 7·d_size centred at (x, y); style 0 draws the outline and any other value
	 * fills it.
	 */
	private void drawCircle(Graphics2D g, double x, double y, int style) {
		Arc2D.Double circle = new Arc2D.Double(x - 3.5f * d_size, y - 3.5f * d_size, 7 * d_size, 7 * d_size, 0, 360, Arc2D.OPEN);

		if(style == 0)
			g.draw(circle);
		else
			g.fill(circle);
	}

	/**
	 * Vertex indices into d_points.
	 */
	private static class Tri {
		public int p1,p2,p3;

		public Tri(int p1, int p2, int p3) {
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
		}
	}

	private static class Edge {
		public int p1;
		public int p2;

		public Edge(int p1, int p2) {
			this.p1 = p1;
			this.p2 = p2;
		}
	}
}
