package eltabex.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalBorders;

/* class definition */

/**
 * <code>ResizableWindow</code> is a JWindow with resize capability similar to
 * those of JInternalFrame.  After constructing the window, add in the contents
 * as usual, via getContentPane().xxx, but do not try to set it's size or
 * location (use window.pack() for that).
 */

public class ResizableWindow extends JWindow {

   /* private static */


   private static final int RZ_NORTH = 0x01;
   /**
    * Edge flags are distinct bits so corners are the OR of two edges, as in the switch in
    * getCursor.
    */
   private static final int RZ_WEST = 0x02;
   private static final int RZ_SOUTH = 0x04;
   private static final int RZ_EAST = 0x08;



   /* public interface */
   /***********************/


   public ResizableWindow() { this( null); }
   public ResizableWindow( Window owner) {
      super( owner);

      // mouse listener
      ResizeListener rze = new ResizeListener();
      addMouseListener( rze);
      addMouseMotionListener( rze);

      // border
      Border rzb = UIManager.getBorder( "InternalFrame.border");
      // Falls back to the Metal internal frame border when the look and feel defines none, so the
      // insets used for hit testing are always available.
      if( rzb == null)
         rzb = new MetalBorders.InternalFrameBorder();
      getRootPane().setBorder( rzb);
   }



   /**
    * returns cursor based on mouse location relative to this window.
    */
   public Cursor getCursor() {
      // calculate mouse position
      Point mp = MouseInfo.getPointerInfo().getLocation();   //mouse position
      Point wp = getLocation();   //window position
      // Converts the screen pointer position to window coordinates; the clone keeps the position
      // object returned by MouseInfo untouched.
      mp = (Point) mp.clone();
      mp.x -= wp.x;
      mp.y -= wp.y;

      // converting between resizing flags and cursor codes
      int ctype = Cursor.DEFAULT_CURSOR;
      // Any flag combination with no case, such as no edge at all, falls back to the default
      // cursor.
      switch( getResize( mp)) {
      case RZ_NORTH:
         ctype = Cursor.N_RESIZE_CURSOR;
         break;
      case RZ_WEST:
         ctype = Cursor.W_RESIZE_CURSOR;
         break;
      case RZ_NORTH | RZ_WEST:
         ctype = Cursor.NW_RESIZE_CURSOR;
         break;
      case RZ_SOUTH:
         ctype = Cursor.S_RESIZE_CURSOR;
         break;
      case RZ_SOUTH | RZ_WEST:
         ctype = Cursor.SW_RESIZE_CURSOR;
         break;
      case RZ_EAST:
         ctype = Cursor.E_RESIZE_CURSOR;
         break;
      case RZ_NORTH | RZ_EAST:
         ctype = Cursor.NE_RESIZE_CURSOR;
         break;
      case RZ_SOUTH | RZ_EAST:
         ctype = Cursor.SE_RESIZE_CURSOR;
         break;
      }

      return Cursor.getPredefinedCursor( ctype);
   }

   /**
    * Returns flags for the given point, if it's on a resizable edge.  <p>
    * For example, if the point is on the left side that flag will be switched on
    * and otherwise not.
    */
   private int getResize( Point pt) {
      Dimension size = getSize();
      Insets brdr = getRootPane().getBorder().getBorderInsets( this);
      int resize = 0;
      // West takes priority over east and north over south, so a window narrower than both borders
      // reports only the west or north edge. Points outside the window give no flag.
      if( pt.getX() <= brdr.left && pt.getX() >= 0)
         resize |= RZ_WEST;
      else if( pt.getX() >= size.width -brdr.right && pt.getX() <= size.width)
         resize |= RZ_EAST;
      if( pt.getY() <= brdr.top && pt.getY() >= 0)
         resize |= RZ_NORTH;
      else if( pt.getY() >= size.height -brdr.bottom && pt.getY() <= size.height)
         resize |= RZ_SOUTH;
      return resize;
   }








   /* private interface */
   /************************/



   private class ResizeListener extends MouseAdapter {
      private int d_resizeFlags = 0;
      private Point d_resizeLoc = null;

      private Rectangle d_originalBounds = null;

      public void mouseMoved( MouseEvent me) {
         // update the cursor according to the location
         setCursor( getCursor());
      }
      /**
       * While a drag is in progress the pointer can leave the window, so the resize cursor is kept
       * until release.
       */
      public void mouseExited( MouseEvent me) {
         // remember to reset if not just finished from a drag
         if( !isClicked())
            setCursor( Cursor.getDefaultCursor());
      }
      public void mousePressed( MouseEvent me) {
         // process left button presses
         if( me.getButton() == MouseEvent.BUTTON1) {
            // Flags and start data are captured only on a press inside the border; a press
            // elsewhere leaves them cleared, so dragging does nothing.
            d_resizeFlags = getResize( me.getPoint());
            if( d_resizeFlags != 0) {
               // got one so save current info
               d_originalBounds = (Rectangle) getBounds().clone();
               d_resizeLoc = me.getLocationOnScreen();
            }
         }
      }
      public void mouseReleased( MouseEvent me) {
         // end resizing
         if( me.getButton() == MouseEvent.BUTTON1) {
            d_resizeFlags = 0;
            d_originalBounds = null;
            d_resizeLoc = null;
         }
      }

      /**
       * returns true that all bits of flag are ON in the flags word.
       */
      private boolean testFlag( int flags, int flag) {
         return ((flags & flag) == flag);
      }

      private boolean isClicked() {
         return d_originalBounds != null;
      }

      public void mouseDragged( MouseEvent me) {
         // process a drag, updating the size/position of the window
         if( d_originalBounds != null && d_resizeFlags != 0) {
            // prepare min sizes
            Insets brdr = getRootPane().getBorder().getBorderInsets( ResizableWindow.this);
            // The smallest size allowed is the border alone, so the window can never go inside
            // out.
            int minwdt = (brdr.left+brdr.right);
            int minhgt = (brdr.bottom+brdr.top);

            // get boundaries
            int left = d_originalBounds.x;
            int right = d_originalBounds.x +d_originalBounds.width;
            int top = d_originalBounds.y;
            int bot = d_originalBounds.y +d_originalBounds.height;

            // calculate displacement
            Point dispP = me.getLocationOnScreen();
            // Offsets are measured in screen coordinates from the press, not from the last event,
            // because the window moves under the pointer; for example a press at x 100 and a drag
            // to x 130 widens an east edge by 30.
            int chgX = (int) (dispP.x -d_resizeLoc.x);
            int chgY = (int) (dispP.y -d_resizeLoc.y);

            // constrain and assign changes
            if( testFlag( d_resizeFlags, RZ_NORTH)) {
               // top edge needs change
               top += chgY;
               // The minimum is applied by moving the dragged edge, so the opposite edge stays
               // fixed.
               if( bot-top < minhgt)
                  top = bot -minhgt;
            }
            if( testFlag( d_resizeFlags, RZ_SOUTH)) {
               // bottom edge needs change
               bot += chgY;
               if( bot-top < minhgt)
                  bot = top +minhgt;
            }
            if( testFlag( d_resizeFlags, RZ_WEST)) {
               // left edge needs change
               left += chgX;
               if( right-left < minwdt)
                  left = right -minwdt;
            }
            if( testFlag( d_resizeFlags, RZ_EAST)) {
               // right edge needs change
               right += chgX;
               if( right-left < minwdt)
                  right = left +minwdt;
            }

            // set the bounds
            setBounds( new Rectangle( left, top, right-left, bot-top));
         }
      }
   }

}
