/*
 * Writes an evacuation person type as a PERS record that carries only the properties differing
 * from a baseline person. The baseline is the predefined person named by DEFAULT_PROPERTIES, or
 * the static DEFAULTS person when no name is set. Pers.diff compares the two over a list of
 * property names. The five distribution groups go through addDistRec, which writes a whole group
 * whenever any field used by its distribution type differs. The remaining loose properties are
 * written one by one when they differ.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class PersRenderer extends AFDS6Renderer {
    /**
     * Baseline used when a person names no predefined default set.
     */
    static public Pers DEFAULTS = new Pers("__defaults__");
    /**
     * Thirty names in five groups of six: distribution type, mean, two parameters, low and high.
     * render passes each group to addDistRec in this same order.
     */
    static public Collection<String> DIST_PROPS = new HashSet(Sets.fromArrayHS(
            "DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH", 
            "PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH", 
            "DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH", 
            "VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH", 
            "TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH"
            ));

    /**
     * render writes ID, FYI and DEFAULT_PROPERTIES separately and removes them from its copy of
     * this set; each remaining name is written on its own when it differs from the baseline.
     */
    static public Collection<String> LOOSE_PROPS = new HashSet(Sets.fromArrayHS( 
            "ID", "FYI", "DEFAULT_PROPERTIES",
            "FCONST_A", "FCONST_B", "L_NON_SP", "C_YOUNG", "KAPPA",
            "D_TORSO_MEAN", "D_SHOULDER_MEAN", "TAU_ROT", "M_INERTIA"
            ));
    
    static public Collection<String> GLOBAL_PROPS = new HashSet(Sets.fromArrayHS(
            "FAC_A_WALL", "FAC_B_WALL", "LAMBDA_WALL", "FC_DAMPING",
            "V_ANGULAR", "NOISEME", "NOISETH", "NOISECM",
            "HUMAN_SMOKE_HEIGHT", "TDET_SMOKE_DENS", "FED_DOOR_CRIT", "SMOKE_MIN_SPEED",
            "DENS_INIT", "EVAC_DT_MAX", "EVAC_DT_MIN",
            "NOT_RANDOM", "COLOR_METHOD",
            "OUTPUT_SPEED", "OUTPUT_FED", "OUTPUT_CONTACT_FORCE", "OUTPUT_TOTAL_FORCE"
            ));

    static public Collection<String> GLOBAL_PROPS_SPECIAL = new HashSet(Sets.fromArrayHS(
            "AVATAR_COLOR", "AVATAR_RGB", "DEAD_COLOR", "DEAD_RGB"));

    private final PersList d_persList;

    public PersRenderer(PersList persList) {
        d_persList = persList;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Pers.class);
    }
    
    @Override
    public boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
        Pers pers = (Pers)obj;
        
        FDSRenderRecord rr = FDS6Const.newRenderRecord("PERS");
        // A null key selects DEFAULTS; a named key must exist in PersList.PREDEFINED, as the
        // assertion checks.
        String key = (String)pers.getProp("DEFAULT_PROPERTIES");
        Pers defaults = DEFAULTS;
        if (key != null) {
            defaults = PersList.PREDEFINED.get(key);
            assert defaults != null;
        }
        rr.setValue("ID", pers.getName());
        String fyi = (String)pers.getProp("FYI");
        // FYI is left out when it is null or empty.
        if ( !(fyi == null || fyi.isEmpty()) ) {
            rr.setValue("FYI", pers.getProp("FYI"));
        }
        // DEFAULT_PROPERTIES is always written, as the text "null" when no predefined set is
        // named.
        rr.setValue("DEFAULT_PROPERTIES", key != null ? key : "null");
        
        // addDistRec treats every name returned here as changed.
        Collection<String> distProps = Pers.diff(DIST_PROPS, defaults, pers);
        
        addDistRec(rr, pers, distProps,
                "DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH");
        addDistRec(rr, pers, distProps,
                "PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH");
        addDistRec(rr, pers, distProps,
                "DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH");
        addDistRec(rr, pers, distProps,
                "VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH");
        addDistRec(rr, pers, distProps,
                "TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH");       

        // Works on a copy so the static LOOSE_PROPS set keeps all its names for later calls.
        Collection<String> looseProps = new HashSet(LOOSE_PROPS);
        looseProps.removeAll(Arrays.asList("ID", "FYI", "DEFAULT_PROPERTIES"));
        
        Collection<String> otherDiffs = Pers.diff(looseProps, defaults, pers);
        
        // Keys are visited in HashSet order, not in the order LOOSE_PROPS lists them.
        for (String name : looseProps) {
            if (otherDiffs.contains(name)) {
                rr.setValue(name, pers.getProp(name));
            }
        }
                
        renderer.render(rr, obj);
        
        return true;
    }
    
    // each distribution type writes only the fields it uses, and only if one of them differs from the defaults
    private void addDistRec(FDSRenderRecord rr, Pers pers, Collection<String> distProps,
            String distTypeField,
            String meanField,
            String paramField, String param2Field,
            String lowField, String highField) {
        // The type is unboxed to int, so this property must be present. Every other field is read
        // even when the type does not use it.
        int distType = (Integer)pers.getProp(distTypeField);
        UnitDouble mean = (UnitDouble)pers.getProp(meanField);

        UnitDouble lowRange = (UnitDouble)pers.getProp(lowField);
        UnitDouble highRange = (UnitDouble)pers.getProp(highField);
        
        Double param = (Double)pers.getProp(paramField);
        Double param2 = (Double)pers.getProp(param2Field);
        
        // Each case writes the type plus its own fields when any of them changed, so a changed
        // field also re-emits the type. Example: type 1 with only the mean changed writes nothing,
        // because the mean is not one of its fields, while a changed low value writes type, low
        // and high. A type outside 0 to 10 writes nothing.
        switch (distType) {
            case 0: {
                if (changed(distProps,  distTypeField, meanField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(meanField, mean);
                }
            } break;
            case 1: {
                if (changed(distProps, distTypeField, lowField, highField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(lowField, lowRange);
                    rr.setValue(highField, highRange);
                }
            } break;
            case 2: {
                if (changed(distProps, distTypeField, meanField,
                        paramField, lowField, highField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(meanField, mean);
                    rr.setValue(paramField, param);
                    rr.setValue(lowField, lowRange);
                    rr.setValue(highField, highRange);
                }
                
            } break;
            case 3: {
                if (changed(distProps, distTypeField, paramField, param2Field)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(paramField, param);
                    rr.setValue(param2Field, param2);
                }

            } break;
            case 4: {
                if (changed(distProps, distTypeField, meanField,
                        paramField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(meanField, mean);
                    rr.setValue(paramField, param);
                }
            } break;
            case 5: {
                if (changed(distProps, distTypeField, meanField,
                        paramField, highField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(meanField, mean);
                    rr.setValue(paramField, param);
                    rr.setValue(highField, highRange);
                }
            } break;
            case 6: {
                if (changed(distProps, distTypeField, paramField, param2Field)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(paramField, param);
                    rr.setValue(param2Field, param2);
                }
            } break;
            case 7: {
                if (changed(distProps, distTypeField, meanField,
                        lowField, highField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(meanField, mean);
                    rr.setValue(lowField, lowRange);
                    rr.setValue(highField, highRange);
                }
            } break;
            case 8: {
                // Types 3, 6, 8 and 9 share the same field set: the two parameters.
                if (changed(distProps, distTypeField,
                        paramField, param2Field)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(paramField, param);
                    rr.setValue(param2Field, param2);
                }
            } break;
            case 9: {
                if (changed(distProps, distTypeField,
                        paramField, param2Field)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(paramField, param);
                    rr.setValue(param2Field, param2);
                }
            } break;
            case 10: {
                if (changed(distProps, distTypeField, paramField)) {
                    rr.setValue(distTypeField, distType);
                    rr.setValue(paramField, param);
                }
            } break;
        }
    }

    /**
     * Returns true as soon as any given name is in props; with no names it returns false.
     */
    private boolean changed(Collection<String> props, String ... values) {
        for (String val : values) {
            if (props.contains(val)) return true;
        }
        
        return false;
    }
    
}
