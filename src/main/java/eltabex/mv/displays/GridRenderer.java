/*
 * Forwards display registration to its native counterpart; each call invokes the native method
 * selected by its index constant.
 */
package eltabex.mv.displays;

import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;

public class GridRenderer extends Object3D implements IRenderable
{
    /**
     * Native method indices; each value picks the method that execMethod runs.
     */
    private static final int method_addDisplay = 0,
                             method_removeDisplay = 1;
    
    @Override
    public Class resolveNativeClass() {
        return GridRenderer.class;
    }
    
    public void addDisplay(GridDisplay disp) {
        Native.manager.execMethod(GridRenderer.class, this, method_addDisplay, new Object[]{disp});
    }
    
    public void removeDisplay(GridDisplay disp) {
        Native.manager.execMethod(GridRenderer.class, this, method_removeDisplay, new Object[]{disp});
    }
}
