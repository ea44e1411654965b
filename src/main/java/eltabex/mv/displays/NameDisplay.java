/*
 * Shows an INamed object's name as a text string, and the renderer serves as its own scene object.
 * The constructor calls update right away, so a subclass override runs before the subclass's own
 * fields are initialized.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.Collection;

import eltabex.domain.INamed;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;

/** Name display object */
public class NameDisplay extends StringRenderer implements IPyroDisplay {

    public final INamed d_object;


    public NameDisplay(INamed obj) {
        d_object = obj;
        update();
    }


    public INamed getObject() {
        return d_object;
    }


    @Override
    public void setSelected(boolean sel) {
        if (sel) {
            setColor(Color.YELLOW);
        } else {
            // A null color removes the yellow selection highlight.
            setColor(null);
        }
    }


    @Override
    public void update() {
        setString(d_object.getName());
    }


    @Override
    public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> tab) {
        switch (target) {
            case NORMAL:
                //only this renderer itself is displayed for the normal target
                tab.add(this);
                break;
            // Other render targets get no objects from a name label.
            default:
                break;
        }
    }

}
