/*
 * Keeps the native material registry inherited from DefNativeDisplayProps in step with the model.
 * Bulk add and remove walk every surface flattened out of a PyroMod's surface manager. update
 * handles one event batch: it registers added materials, removes deleted ones and refreshes
 * changed ones. It then refreshes each surface whose appearance Material changed.
 */
package eltabex.mv;

import java.util.Set;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class PyroNativeProps extends DefNativeDisplayProps implements IEventObserver {

    /**
     * Surfaces are passed to the registry directly as material keys, one call per flattened
     * surface.
     */
    public void removeAllMats(PyroMod man) {
        for (final Surface s : man.getSurfaceMgr().flatten()) {
            removeMat(s);
        }
    }

    public void addAllMats(PyroMod man) {
        for (final Surface s : man.getSurfaceMgr().flatten()) {
            registerMat(s);
        }
    }

    @Override
    public void update(Events e) {
        final IEventRecord matEvts = e.getEvents(IMaterial.class);
        // The raw casts reinterpret each event set as IMaterial without a check, so the record for
        // IMaterial.class must hold only IMaterial objects. Adds are handled before removes and
        // changes.
        for (final IMaterial m : (Set<IMaterial>) (Set) matEvts.getAddedObjs()) {
            registerMat(m);
        }
        for (final IMaterial m : (Set<IMaterial>) (Set) matEvts.getRemovedObjs()) {
            removeMat(m);
        }
        for (final IMaterial m : (Set<IMaterial>) (Set) matEvts.getChangedObjs()) {
            updateMat(m);
        }

        // An appearance Material is a separate object from the surface that uses it, so a change
        // to it has to be traced back. The code scans every surface of the application mediator's
        // surface manager, skips surfaces with no appearance, and refreshes each surface whose
        // appearance is in the changed set.
        final IEventRecord colorEvts = e.getEvents(Material.class);
        if (colorEvts.hasChangedObjs()) {
            final Set<?> changedColors = colorEvts.getChangedObjs();
            for (final Surface surf : EltaBex.getApp().getMediator().getSurfaceMgr().flatten()) {
                if (surf.getAppearance() != null && changedColors.contains(surf.getAppearance())) {
                    updateMat(surf);
                }
            }
        }
    }
}
