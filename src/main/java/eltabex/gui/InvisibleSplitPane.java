/*
 * JSplitPane whose updateUI always installs a BasicSplitPaneUI variant that clears the pane's
 * border and uses a divider with an empty paint method, so the divider keeps its place between the
 * components but draws nothing. The constructors only pass their arguments to JSplitPane.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * JSplitPane that replaces the UI with a variant that draws no border and no divider.
 */
public class InvisibleSplitPane extends JSplitPane {
    private static final long serialVersionUID = 429222851935165219L;
    public InvisibleSplitPane() {
        super();
    }
    
    public InvisibleSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent,
            Component newRightComponent) {
        super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
    }
    
    public InvisibleSplitPane(int newOrientation, boolean newContinuousLayout) {
        super(newOrientation, newContinuousLayout);
    }
    
    public InvisibleSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
        super(newOrientation, newLeftComponent, newRightComponent);
    }
    
    public InvisibleSplitPane(int newOrientation) {
        super(newOrientation);
    }

    /**
     * Basic UI with divider that does not paint
     */
    private static class InvisibleSplitPaneUI extends BasicSplitPaneUI {
        public InvisibleSplitPaneUI() {
            super();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            // Cleared after the superclass installs its defaults, so the border it sets is
            // removed.
            splitPane.setBorder(null);
        }

        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            BasicSplitPaneDivider div = new BasicSplitPaneDivider(this) {
                private static final long serialVersionUID = 225334791139486944L;

                // Leaving paint empty hides the divider while it still takes its width in the
                // layout.
                @Override
                public void paint(Graphics g) {
                    // Don't paint divider
                }
            };
            
            // The divider's own border is removed as well, so no line appears where it sits.
            div.setBorder(null);
            return div;
        }
    }

    @Override
    public void updateUI() {
        // JSplitPane calls updateUI while it is constructed and on look-and-feel changes, so every
        // instance gets this UI and keeps it; revalidate lays the pane out again.
        setUI(new InvisibleSplitPaneUI());
        revalidate();
    }
}
