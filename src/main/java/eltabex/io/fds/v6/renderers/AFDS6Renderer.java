/*
 * Provides the shared base for FDS 6 renderers, which turn domain objects into FDS render records.
 * The collection entry points call the protected per-object hooks once for each object; the hooks
 * do nothing until a subclass overrides them. After the loop, `doneRendering` runs once for the
 * whole batch. The static helpers write common properties into a single record: evacuation flags,
 * colors, boxes, points, time functions, variants and custom properties. Ramps referenced by a
 * record are collected into a caller-supplied map keyed by their generated IDs.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public abstract class AFDS6Renderer implements IFDS6Renderer {

    // IFDS6Renderer: Default Implementations:
    @Override
    public boolean markDependency(DepSnapshot snapshot, IPyroObject obj, boolean onlyIncludeHigherLevels) {
        // The default accepts every object, whatever the snapshot or level flag.
        return true;
    }
    @Override
    public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
        // The default returns the same collection unchanged, in its original order.
        return objs;
    }
    protected void doneRendering(IFDSRecordRenderer rec) { /* do nothing */ }
    public void fillSingletonRecords(SingletonRecords records, IPyroObject... modifiedObjs) {
        // Wraps the varargs in a list and uses the collection overload, which calls the per-object
        // hook for each element.
        fillSingletonRecords(records, Arrays.asList(modifiedObjs));
    }

    // SINGLETONS:
    @Override
    public void fillSingletonRecords(SingletonRecords records, Collection<? extends IPyroObject> modifiedObjs) {
        for (IPyroObject obj : modifiedObjs) {
            fillSingletonRecords(records, obj);
        }
    }
    // default implementation
    protected void fillSingletonRecords(SingletonRecords records, IPyroObject modifedObj) { /* no-op */ }

    // PYRO OBJECTS:
    public void render(IFDSRecordRenderer rec, IPyroObject... objs) {
        render(rec, Arrays.asList(objs));
    }
    @Override
    public boolean render(IFDSRecordRenderer rec, Collection<? extends IPyroObject> objs) {
        // The result is true if any single object rendered; an empty collection yields false.
        boolean rendered = false;
        for (IPyroObject obj : objs) {
            rendered |= render(rec, obj);
        }
        // Runs once after the whole batch, including an empty one, so subclasses can finish
        // per-batch work.
        doneRendering(rec);
        return rendered;
    }

    // subclasses should override this method
    protected boolean render(IFDSRecordRenderer rec, IPyroObject obj) {
        return false;
    }

    protected static void renderEvac(FDSRenderRecord record, String fdsName, String meshRef, EvacProps evacProps) {
        // An evacuation value of 1 writes false and 2 writes true; any other value writes no flag,
        // leaving only the mesh reference.
        switch (evacProps.evacuation) {
            case 1:
                record.setValue(fdsName, Boolean.valueOf(false));
                break;
            case 2:
                record.setValue(fdsName, Boolean.valueOf(true));
                break;
            default:
                // record contains only the MESH_ID property
                break;
        }
        if (evacProps.mesh != null) {
            record.setValue(meshRef, evacProps.mesh.getName());
        }
    }

    protected static void renderColor(
            FDSRenderRecord record, boolean visible, Color color,
            String fdsColorRGBName, String fdsColorName, String fdsTransparencyName)
    {
        // When the object is invisible, only the color name is written as `INVISIBLE`, and both
        // RGB and transparency are skipped.
        if (!visible) {
            // we don't set the transparency or color if the object is invisible
            record.setValue(fdsColorName, "INVISIBLE");
            return;
        }

        if (color != null) {
            // A named color from `FDS6Colors` is preferred; the RGB triple is written only when no
            // name exists or no name property is given.
            boolean setAsString = false;
            if (fdsColorName != null) {
                String colorName = FDS6Colors.getName(color);
                if (colorName != null) {
                    record.setValue(fdsColorName, colorName, false);
                    setAsString = true;
                }
            }

            if (!setAsString) {
                if (fdsColorRGBName != null) {
                    // Color components stay on the 0–255 scale, so RGB (10, 20, 30) becomes the
                    // array 10.0, 20.0, 30.0.
                    FDSArray arr = new FDSArray(
                            Double.valueOf(color.getRed()),
                            Double.valueOf(color.getGreen()),
                            Double.valueOf(color.getBlue()));
                    record.setValue(fdsColorRGBName, arr, false);
                }
            }

            if (fdsTransparencyName != null) {
                // Alpha is scaled to 0–1, so an alpha of 51 gives 0.2 and 255 gives 1.0; this is
                // written even when the color was set by name.
                record.setValue(fdsTransparencyName, Double.valueOf(color.getAlpha() / 255.0), false);
            }
        }
    }

    protected static void renderAABox(FDSRenderRecord rec, String fdsName, AABox box) {
        renderXB(rec, fdsName, box.getMin(), box.getMax());
    }

    protected static void renderAABox(FDSRenderRecord rec, String fdsName, UnitAABox box) {
        renderXB(rec, fdsName, box.getMin(), box.getMax());
    }

    protected static void renderXB(FDSRenderRecord rec, String fdsName, Point3d min, Point3d max) {
        // Coordinates are interleaved per axis rather than grouped by corner: min (0, 1, 2) and
        // max (3, 4, 5) give 0, 3, 1, 4, 2, 5.
        rec.setValue(fdsName, new FDSArray(
                lv(min.x), lv(max.x),
                lv(min.y), lv(max.y),
                lv(min.z), lv(max.z)));      
    }

    private static UnitDouble lv(double d) {
        // Wraps raw doubles in the geometry length unit, so a plain `Point3d` renders like a
        // `UnitPoint3D`.
        return new UnitDouble(d, Geometry.GEOM_LENGTH_UNIT);
    }

    protected static void renderXB(FDSRenderRecord rec, String fdsName, UnitPoint3D min, UnitPoint3D max) {
        rec.setValue(fdsName, new FDSArray(
                min.xu(), max.xu(),
                min.yu(), max.yu(),
                min.zu(), max.zu()));
    }

    protected static void renderTextureOrigin(FDSRenderRecord rec, String fdsName, FDSObject obj, TexOrigin texOrigin) {
        UnitPoint3D loc = texOrigin.getWorld(obj);
        // The origin is written only when its world location differs from `TexOrigin.DEF_LOC`.
        if (!loc.equals(TexOrigin.DEF_LOC)) {
            renderLoc(rec, fdsName, loc, true);
        }
    }

    protected static void renderLoc(FDSRenderRecord rec, String fdsName, UnitPoint3D loc) {
        // This overload always marks the location as required.
        renderLoc(rec, fdsName, loc, true);
    }

    protected static void renderLoc(FDSRenderRecord rec, String fdsName, UnitPoint3D loc, boolean required) {
        rec.setValue(fdsName, new FDSArray(loc.xu(), loc.yu(), loc.zu()), required);
    }

    protected static void renderTVal(
            FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, String id, TimeBasedValue tVal, 
            String fdsVal, String fdsRampID, String fdsTauVal, boolean required)
    {
        // The constant part is written first, then the time function adds its tau or ramp
        // reference to the same record.
        rec.setValue(fdsVal, tVal.val, required);
        renderTimeFunc(rec, nameMap, ramps, id, tVal.func, fdsRampID, fdsTauVal);
    }

    protected static void renderTimeFunc(
            FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, String id, TimeFunction tFunc,
            String fdsRampID, String fdsTauVal)
    {
        // `TanH` uses only a tau value and writes it only when a tau property name is given.
        if (tFunc instanceof TimeFunction.TanH) {
            // no RAMP_ID
            if (fdsTauVal != null) {
                rec.setValue(fdsTauVal, tFunc.val, false);
            }
        }
        else if (tFunc instanceof TimeFunction.TSquared) {
            // no RAMP_ID
            // flip sign of TAU_T2:
            rec.setValue(fdsTauVal, ((TimeFunction.TSquared) tFunc).val.negate(), false);
        }
        else {
            assert fdsRampID != null;
            assert tFunc instanceof TimeFunction.Custom;
            Ramp r = (Ramp) tFunc.val;
            // Any other function is a custom ramp: an ID is generated from the name map, the
            // object ID and the ramp property name, and the ramp is stored in `ramps` under that
            // ID. A repeated ID replaces the earlier entry.
            String rampID = RampRenderer.createID(nameMap, id, fdsRampID);
            ramps.put(rampID, r);
            rec.setValue(fdsRampID, rampID, false);
        }        
    }

    // Variants:
    protected void renderVariant(
            IFDSRecordRenderer rec, FDSRenderRecord record, FDSNameMap nameMap, Map<String, Ramp> ramps, String id, Variant variant,
            String fdsConstantName, String fdsRampName)
    {
        // A ramp is written only when a ramp property name is given, and a constant only when a
        // constant name is given; otherwise nothing is written.
        if (variant.isRamp() && fdsRampName != null) {
            String rampID = RampRenderer.createID(nameMap, id, fdsRampName);
            ramps.put(rampID, (Ramp) variant.val);
            record.setValue(fdsRampName, rampID, false);
        }
        else if (variant.isConstant() && fdsConstantName != null) {
            record.setValue(fdsConstantName, (UnitDouble) variant.val);
        }
    }

    // AARectangle:
    protected static void renderAARectangle(FDSRenderRecord record, final String xbName, AARectangle rect) {
        // Renders the rectangle through its axis-aligned bounding box, using the same XB layout as
        // boxes.
        renderAABox(record, xbName, rect.getBoundingBox(new AABox()));
    }

    // VelocitySign:
    /** returns null if velocity sign is always positive */
    protected static Integer renderVelocitySign(VelocitySign v) {
        // The values 1, 2 and 3 select the U, V and W velocity components; `ALWAYS_POSITIVE` and
        // unmatched cases give null, so no value is written.
        switch (v) {
        case ALWAYS_POSITIVE:
            return null;
        case MATCH_U:
            return 1;
        case MATCH_V:
            return 2;
        case MATCH_W:
            return 3;
        default:
            return null;
        }
    }

    // custom properties:
    protected static void renderCustomFDSProps(FDSRenderRecord rec, ICustomFDSPropsContainer propCont) {
        // Only the custom properties registered for this record's FDS type are used.
        renderCustomFDSProps(rec, propCont.getCustomFDSProps(rec.getType()));
    }
    protected static void renderCustomFDSProps(FDSRenderRecord rec, CustomFDSProps customProps) {
        for (Map.Entry<String, String> me : customProps.getProps().entrySet()) {
            // Each value is passed on as a one-element list of raw text, without parsing or unit
            // handling.
            rec.addUnknownProp(me.getKey(), Arrays.asList(me.getValue()));
        }
    }

    // utility methods:
    protected static Color resolveSurfaceColor(Color defaultColor, Surface surf) {
        Color color = defaultColor;
        // The surface's diffuse color replaces the default only when the surface has an appearance
        // and that appearance has no diffuse texture.
        if (surf != null && surf.getAppearance() != null &&
                surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) == null)
        {
            // without a texture, the color comes directly from the appearance
            color = surf.getAppearance().getAttributes().getColor(MatChannel.DIFFUSE); 
        }
        return color;
    }

}
