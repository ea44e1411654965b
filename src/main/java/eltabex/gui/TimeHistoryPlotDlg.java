package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.io.Error;
import eltabex.io.TimeHistoryData;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.Series;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiMenu;

/**
 * Frame that plots the series of a simulation time history file.
 */
public class TimeHistoryPlotDlg extends guiFrame {

    private static final Color LINE_COLOR = new Color(0, 64, 128);

    /** Current set of files being displayed. */
    private TimeHistoryData d_data;

    private final Graph d_graph;

    private final JList d_list;

    /**
     * Tracks index selected, index is needed to pull correct data series from
     * set.
     */
    private int d_showindex;

    /**
     * @param data time history data object built from .csv
     */
    public TimeHistoryPlotDlg(JFrame owner, TimeHistoryData data) {
        super("Time History Plots");
        super.setResizable(true);
        d_showindex = 0;

        d_data = data;
        d_list = new JList(new ListData());
        d_list.addListSelectionListener(new ListReactor());

        d_graph = new Graph();
        d_graph.setPreferredSize(new Dimension(500, 400));

        Container c = super.getContentPane();
        c.setLayout(new BorderLayout());
        c.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildNav(), buildVis()), BorderLayout.CENTER);
        this.setJMenuBar(buildMenuBar());

        d_list.setSelectedIndex(0);
        this.pack();
        this.center();
    }

    /** Builds a menu bar for dialog. */
    private JMenuBar buildMenuBar() {
        JMenuBar mb = new JMenuBar();
        JMenu fileMenu = new guiMenu(Intl.intl("File"));
        fileMenu.add(new RefreshAction());
        fileMenu.add(new ExportAction());
        mb.add(fileMenu);

        return mb;
    }

    private Container buildNav() {
        JScrollPane listPane = new JScrollPane(d_list);
        listPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        Dimension listDim = listPane.getPreferredSize();
        listPane.setMinimumSize(new Dimension(listDim));

        listDim.width = Math.max(100, listDim.width);// Preferred width is at least 100
        listPane.setPreferredSize(listDim);

        return listPane;
    }

    private Container buildVis() {
        return d_graph;
    }

    // Set data based on which index is selected
    public void showDataFor(final int whichdata) {
        d_graph.reset();
        // Column 0 is time, so list index i maps to data column i + 1; an index of -1 (no
        // selection) reads column 0.
        final String title = d_data.getLabels().get(whichdata + 1);
        final String xLabel = d_data.getQuantities().get(whichdata + 1);
        final String unit = d_data.getUnits().get(whichdata + 1);

        d_graph.setTitle(title);
        d_graph.setXTitle(Intl.intl("Time") + " (s)");
        d_graph.setYTitle(xLabel + " (" + unit + ")");

        final int nValues = d_data.getNumValues();

        final double[] xData = new double[nValues];
        final double[] yData = new double[nValues];

        // Minimum and maximum start at opposite extremes so the first sample sets both; with no
        // samples they keep these values.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;

        for (int i = 0; i < nValues; i++) {
            xData[i] = d_data.getValues(i).get(0);
            yData[i] = d_data.getValues(i).get(whichdata + 1);

            // Update coordinate min/max to display
            xMin = Math.min(xMin, xData[i]);
            xMax = Math.max(xMax, xData[i]);
            yMin = Math.min(yMin, yData[i]);
            yMax = Math.max(yMax, yData[i]);
        }

        final Series series = new Series(xData, yData, title, LINE_COLOR, 13, 0, 3);

        d_graph.addSeries(series);

        // Repaint is queued on the event thread once the series is added.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                d_graph.repaint();
            }
        });
    }

    /**
     * Reloads the time history data and redraws the selected series.
     */
    private class RefreshAction extends guiAction {

        public RefreshAction() {
            super(Intl.intl("Refresh..."));
            this.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        }

        public void actionPerformed(ActionEvent e) {
            // Refresh returns a new data object; the current one is replaced only when reading had
            // no error or only the last row could not be read.
            TimeHistoryData newData = d_data.refresh();

            // Other read errors keep the previous data and selection.
            if (report(TimeHistoryPlotDlg.this, newData.getError())
                    || newData.getError() == Error.ERROR_VALUES_BASE) {
                int selected = d_list.getSelectedIndex();
                d_data = newData;
                // a new run may have written other columns
                d_list.setModel(new ListData());
                d_list.setSelectedIndex(Math.min(selected, d_list.getModel().getSize() - 1));
                showDataFor(d_list.getSelectedIndex());
            }
        }
    }

    /** Tells of a read error; true when there was none. */
    private static boolean report(Component parent, Error error) {
        if ((error == Error.ERROR_VALUES_BASE)) {
            JOptionPane.showMessageDialog(parent, error.toString(),
                    Intl.intl("Incomplete CSV File"), JOptionPane.WARNING_MESSAGE);
        } else if (error != Error.ERROR_NONE) {
            JOptionPane.showMessageDialog(parent, error.toString(),
                    Intl.intl("Error Reading CSV File"), JOptionPane.ERROR_MESSAGE);
        }
        return error == Error.ERROR_NONE;
    }

    /**
     * Opens the plot of the data, telling of a read error as Refresh does; a file whose last row
     * could not be read (FDS may still be writing it) is plotted as far as it was read.
     */
    public static void open(JFrame owner, TimeHistoryData data) {
        if (report(owner, data.getError()) || data.getError() == Error.ERROR_VALUES_BASE) {
            new TimeHistoryPlotDlg(owner, data).setVisible(true);
        }
    }

    private class ListData extends AbstractListModel {

        @Override
        public int getSize() {
            // Labels include the time column at index 0, which is not listed; three labels give
            // two list entries.
            return d_data.getLabels().size() - 1; // -1 to account for (Time)
                                                           // array index[0]
        }

        @Override
        public Object getElementAt(int i) {
            return d_data.getLabels().get(i + 1);
        }
    }

    private class ListReactor implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only show when finished adjusting
            if (e.getValueIsAdjusting())
                return;

            d_showindex = d_list.getSelectedIndex();
            showDataFor(d_showindex);
        }
    }

    /**
     * Saves the current graph as a PNG image. The user is prompted for the
     * file; ".png" is appended when the name lacks it.
     */
    private class ExportAction extends guiAction {

        public ExportAction() {
            super(Intl.intl("Image Capture..."));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            File file = EltaBex.getFilenames().getSaveFile(TimeHistoryPlotDlg.this, new File("untitled.png"),
                    new String[]{"png", Intl.intl("Portable Network Graphics Images")});
            if (file == null) {
                return;
            } else {
                // The image takes the graph's current on-screen size; a graph with zero width or
                // height makes this constructor throw.
                BufferedImage i = new BufferedImage(d_graph.getWidth(), d_graph.getHeight(), BufferedImage.TYPE_INT_ARGB);

                Graphics2D gr = i.createGraphics();
                d_graph.paint(gr);
                gr.dispose();

                try {
                    // The check ignores case, so "plot.PNG" is kept while "plot" is saved as
                    // "plot.png".
                    if (file.getName().toLowerCase().endsWith(".png")) {
                        ImageIO.write(i, "png", file);
                    } else {
                        ImageIO.write(i, "png", new File(file.getPath() + ".png"));
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(TimeHistoryPlotDlg.this,
                            Intl.intl("Error saving image: ") + e.getMessage());
                }
            }
        }
    }
}
