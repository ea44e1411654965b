package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.SimpleColorChooser;

/**
 * A helper class for color-choosing GUI elements.
 *
 */
public class ColorChooser
{
    private Window d_owner;
    private String d_title;
    private Color  d_color;

    private SimpleColorChooser d_chooser;

    /**
     * Creates a new ColorChooser with the specified parent window and
     * dialog title.
     */
    public ColorChooser(Window parent, String title) {
        // With no initial color, the default background of a plain button is used.
        this(
            parent, title, new JButton().getBackground());
    }

    /**
     * Creates a new ColorChooser with the specified parent window,
     * dialog title, and initial color.
     */
    public ColorChooser(Window parent, String title, Color initial) {
        d_owner = parent;
        d_title = title;

        // A null initial color falls back to gray, so painting always has a color.
        if (initial == null) {
            d_color = Color.GRAY;
        } else {
            d_color = initial;
        }
    }

    /**
     * Creates a color editor button whose settings are bound to this color
     * chooser.
     */
    public JButton createEditorButton() {
        ColorButton button = new ColorButton();
        button.setColor(d_color);
        button.setModified(false);
        return button;
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
    }

    /**
     * Inner class: it reads and writes the enclosing chooser's color and shared dialog, so all
     * buttons from one chooser show and change the same color.
     */
    class ColorButton
        extends JButton
        implements Modifiable
    {
        private boolean d_modified = false;

        public ColorButton() {
            super();
            this.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    // Lazily initialize the chooser, to avoid
                    // incurring the cost unless we need it.
                    if ( d_chooser == null ) {
                        d_chooser = new SimpleColorChooser(
                            d_owner, d_title );
                    }

                    d_chooser.setColor( d_color );
                    // Anything but 1 (the dialog's OK result) leaves the color and modified flag
                    // untouched.
                    if ( d_chooser.doModal() != 1 )
                        return;

                    // they hit OK, so try to set/fire the color.
                    setColor( d_chooser.getColor() );
                }
            } );

            // Leave space for our paintComponent.
            this.setText( "MMM" );
        }

        public void setColor(Color color) {
            d_color    = color;
            // Any programmatic set also marks the button modified, not only changes made through
            // the dialog.
            d_modified = true;
            repaint();
        }

        public Color getColor() {
            return d_color;
        }

        public void paintComponent(Graphics graphics) {
            Rectangle bounds = getVisibleRect();

            graphics.setColor( getBackground() );
            graphics.fillRect(
                0, 0, bounds.width, bounds.height );

            super.paintBorder( graphics );

            // Fill an inset area to avoid the border.
            int xo = 6;
            int yo = 5;
            // Shrinks the swatch by the insets on both sides plus one pixel, since drawRect paints
            // one pixel beyond its width and height. A 60x25 button gives a 47x14 swatch at (6,5).
            bounds.width  = bounds.width  - 2*xo - 1;
            bounds.height = bounds.height - 2*yo - 1;

            graphics.setColor( d_color );
            graphics.fillRect(
                xo, yo, bounds.width, bounds.height );

            graphics.setColor( Color.black );
            graphics.drawRect(
                xo, yo, bounds.width, bounds.height );
        }

        /**
         * Clients can use this method to determine if the color
         * was modified via the dialog.
         */
        public boolean isModified() {
            return d_modified;
        }

        public void setModified(boolean modified) {
            d_modified = modified;
        }
    }
}
