/*
 * Shows name labels for named devices and HVAC geometry components, each anchored to a 3D object
 * already built by one of the supplied geometry display managers. addAll gathers devices and
 * IHvacGeomComp obstructions that pass the object filter. createDisplay builds a NameDisplay, or a
 * DuctDisplay for ducts, and attaches it to the matching base display, so base displays must exist
 * before their labels are created. All labels share one TextRenderer whose color follows the text
 * color setting. Any filter change refreshes every label.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexColors;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public class LabelMgr extends APyroDisplayMgr<IPyroGeomSrc, NameDisplay> {

    public static class Filter {
    }


    /** Duct name display, with "/[Thing]" suffix for the airflow object */
    protected static class DuctDisplay extends NameDisplay {

        /**
         * The superclass constructor already calls the overridden update, so the suffixed text is
         * set before the offset is applied.
         */
        public DuctDisplay(HvacDuct duct) {
            super(duct);
            setOffset(StringRenderer.Offset.CENTER);
        }


        @Override
        public void update() {
            HvacDuct d = (HvacDuct) d_object;

            // The name is followed by a slash and the airflow item, so a duct "D1" with fan "F2"
            // reads "D1/F2" and a duct with NONE reads "D1".
            String val = d.getName();
            final HvacDuct.AirflowObj airflow = (HvacDuct.AirflowObj) d.getProp("opt_none_damper_fan");
            if (airflow != HvacDuct.AirflowObj.NONE) {
                val += "/";
                switch (airflow) {
                    case DAMPER:
                        val += Intl.intl("Damper");
                        break;
                    case FAN:
                        val += ((HvacFan) d.getProp("FAN_ID")).getName();
                        break;
                    case AIRCOIL:
                        val += ((HvacAircoil) d.getProp("AIRCOIL_ID")).getName();
                        break;
                    case VOLFLOW:
                        val += Intl.intl("Volume Flow");
                        break;
                    default:
                        break;
                }
            }
            setString(val);
        }
    }


    private final TextRenderer d_tr;
    /**
     * These are searched in order, and the first one that has a display for the object supplies
     * the label's anchor.
     */
    private final GeomDisplayMgr[] d_baseMgrs;


    public LabelMgr(PyroMod m, ModelView view, ModelScene scene,
            DisplayFilter df, IPyroDisplayMgr.ObjFilter<IPyroGeomSrc> objfilter,
                GeomDisplayMgr... baseMgrs) {
        super(m, view, newSceneMap(scene), df, objfilter);

        d_baseMgrs = baseMgrs;

        // Every label shares this renderer, so font, padding and color changes apply to all of
        // them at once.
        d_tr = new TextRenderer();
        d_tr.setFontSize(12);
        d_tr.setFontColor(Color.GREEN);
        d_tr.setPadding(new int[] {10,10,10,10});
    }


    public void updateColors(EltaBexColors colors) {
        final Color textColor = colors.getColor(EltaBexColors.TEXT_COLOR);
        d_tr.setFontColor(textColor);
    }


    @Override
    protected Collection<? extends Class<?>> getFilterTypes() {
        // The Filter marker class is listed first, which lets the display filter hide all labels
        // with one switch alongside the base types.
        List<Class<?>> types = new ArrayList<>();
        types.add(Filter.class);
        types.addAll(super.getFilterTypes());
        return types;
    }


    @Override
    protected void filterChanged(DisplayFilter df, Class filterType) {
        // Every label is refreshed no matter which filter type changed.
        updateAll();
    }


    @Override
    public void addAll() {
        // Devices and HVAC obstructions pass through the same predicate, which combines the
        // accepted type, the rejected types and the filter.
        Predicate pred = getObjFilter().toArbitraryPredicate();
        addDisplays(getMediator().getDevices().flatten(pred));
        addDisplays(getMediator().getObstructions().flatten(IHvacGeomComp.class, pred));
    }


    @Override
    protected NameDisplay createDisplay(IPyroGeomSrc object, boolean isVis, boolean isSel) {
        assert (object instanceof INamed);
        // Ducts get the suffixed label, and every other object shows only its name.
        NameDisplay retval = (object instanceof HvacDuct) ?
                            new DuctDisplay((HvacDuct) object) :
                            new NameDisplay((INamed) object);

        GeomDisplayMgr.CapDisplay base = null;
        for (GeomDisplayMgr m : d_baseMgrs) {
            base = m.getDisplay(object);
            if (null != base) {
                break;
            }
        }
        assert (null != base);
        // Only the base display's NORMAL-target objects are examined.
        List<IDisplayable> displays = new ArrayList<>(1);
        base.getDisplayObjs(RenderTarget.NORMAL, displays);

        // The label is anchored at the origin of the first Object3D found; later ones are ignored,
        // and if there is none no location is set.
        for (IDisplayable d : displays) {
            if (d instanceof Object3D) {
                retval.setLocation(GeomConstants.PNT3D_ORIGIN, (Object3D) d);
                break;
            }
        }

        retval.setRenderer(d_tr);

        retval.setVisible(isVis);
        retval.setSelected(isSel);
        return retval;
    }


    @Override
    protected boolean isFiltered(Object obj) {
        // A label is hidden when all labels are filtered or when the object's exact runtime class
        // is filtered.
        return getFilter().isFilteringAllOf(Filter.class) ||
                getFilter().isFilteringAllOf(obj.getClass());
    }


    @Override
    protected boolean isVisible(IPyroGeomSrc obj) {
        // An object that is enabled but not visible gets no visible label.
        return obj.isEnabled() && obj.isVisible() && !isFiltered(obj);
    }
}
