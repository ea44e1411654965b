package eltabex.mv.displays;

import java.util.Collection;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * The display of one model object: the displayable objects it puts into each render target, kept
 * in step with the object's state.
 */
public interface IPyroDisplay {
    /**
     * Adds the objects to be put into the scene of the given target.
     */
    void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> objsOut);

    /**
     * Shows or hides the display as a whole.
     */
    void setVisible(boolean visible);

    void setSelected(boolean selected);

    /** Rebuilds the display after its object changed. */
    void update();

    /** @return the model object shown, or null */
    default Object getObject() {
        // With no object, getSelectionObject gives null as well unless it is overridden.
        return null;
    }

    /** @return the object that is selected when the display is picked */
    default Object getSelectionObject() {
        // Defaults to the shown object; override this where picking should select another.
        return getObject();
    }
}
