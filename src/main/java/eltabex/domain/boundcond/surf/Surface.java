/*
 * Models a named surface that also serves as a 3D material. It holds a default diffuse color, an
 * optional appearance Material that overrides the rendering attributes, a surface description, a
 * free-text note and custom FDS properties. Setters report changes through changedEvt, which drops
 * the cached icons whenever color or appearance may have changed. The dependency hooks register
 * the appearance as a weak dependency, swap it by reference through an undoable replace task, and
 * pass appearance changes on as geometry changes of this surface.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Surface extends NamedPyroObject
    implements IMaterial, IDirectDependent, ICustomFDSPropsContainer
{
    static final long serialVersionUID = 1L;

    //change event tags
    public static final Object EVT_APPEARANCE = new Object();
    public static final Object EVT_COLOR = new Object();
    public static final Object EVT_FYI = new Object();

    static {TVEntryPoint.registerReferencedUpdateTypes(Material.class);}

    /**
     * Uses the same color as the predefined INERT surface, no appearance and a basic Inert
     * description.
     */
    public Surface(String name) {this(name, new Color(255, 204, 102), null);}
    public Surface(String name, Color color, Material appearance) {this(name, color, appearance, newBasicDesc());}
    public Surface(String name, Color color, Material appearance, ISurfDesc desc)
    {
        super(name);
        d_defAttrs = new MatAttrs(color, null, 0);
        d_appearance = appearance;
        d_surfDesc = desc;
        d_fyi = "";
        // Starts with CustomFDSProps.EMPTY so getters and equals never see null.
        d_customFDSProps = CustomFDSProps.EMPTY;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        // Objects read from a stream without this field come back with null, which is normalized
        // to EMPTY here.
        if (d_customFDSProps == null) d_customFDSProps = CustomFDSProps.EMPTY;
    }

    public Surface clone() {return (Surface) super.clone(); }

    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Surface)) return false;
        Surface s = (Surface) obj;

        // Both sides need non-null default attributes. Only this side's attributes pass through
        // MatUtil.makeImagesHashable before the comparison. Appearances are compared with
        // pseudoEquals.
        return super.equals(obj) && (d_defAttrs != null) && (s.d_defAttrs != null) &&
            MatUtil.makeImagesHashable(d_defAttrs).equals(s.d_defAttrs) && equal(d_appearance, s.d_appearance) &&
            d_surfDesc.equals(s.d_surfDesc)  && d_customFDSProps.equals(s.d_customFDSProps);
    }

    private static boolean equal(Material a, Material b)
    {
        // A null appearance equals only another null.
        return (a == null) ? (b == null) : a.pseudoEquals(b);
    }

    public static ISurfDesc newBasicDesc() {return new SurfDescStatic.Inert();}

    /**
     * Tests the class only, so any Inert instance counts as basic.
     */
    public static boolean isBasicDesc(ISurfDesc desc) {return desc instanceof SurfDescStatic.Inert;}

    ///////////////////////
    //ICustomFDSPropsContainer
    ///////////////////////

    public void getCustomFDSTypes(Collection<String> out) {out.add("SURF");}
    /**
     * The type argument is ignored; getCustomFDSTypes reports only SURF, and this single property
     * set serves it.
     */
    public CustomFDSProps getCustomFDSProps(String type) {return d_customFDSProps;}
    public void setCustomFDSProps(String type, CustomFDSProps props)
    {
        d_customFDSProps = props;
        changedEvt();
    }

    ///////////////////////
    //IMaterial implementation
    /////////////////////////

    public Color getColor() {return d_defAttrs.getColor(MatChannel.DIFFUSE);}
    public void setColor(Color c)
    {
        // Setting the same color fires no event and keeps the cached icons.
        if (getColor().equals(c)) return;
        d_defAttrs = d_defAttrs.applyColor(MatChannel.DIFFUSE, c);
        changedEvt(EVT_COLOR);
    }

    public Material getAppearance() {return d_appearance;}

    public void setAppearance(Material a)
    {
        // Appearances are compared by identity, so an equal but distinct Material still replaces
        // the current one and fires an event.
        if (d_appearance == a) return;
        d_appearance = a;
        changedEvt(EVT_APPEARANCE);
    }

    public IMatAttrs getAttributes()
    {
        // While an appearance is set, its attributes replace the stored color for rendering; the
        // color is kept for when the appearance is cleared.
        return (d_appearance != null) ? d_appearance.getAttributes() : d_defAttrs;
    }

    public ISurfDesc getSurfDesc() {return d_surfDesc;}
    public void setSurfDesc(ISurfDesc desc)
    {
        // An equal description is skipped, so no event is fired.
        if (theUtil.equal(d_surfDesc, desc)) return;
        d_surfDesc = desc;
        changedEvt();
    }

    public String getFYI() {return d_fyi;}
    public void setFYI(String str)
    {
        // Fires EVT_FYI even when the text is unchanged; that tag alone does not invalidate icons.
        d_fyi = str;
        changedEvt(EVT_FYI);
    }

    /**
     * An untagged call, as made by setSurfDesc and setCustomFDSProps, counts as a possible visual
     * change and also clears the icons.
     */
    public boolean changedEvt(Object... eventTypes)
    {
        //anywhere where appearance or color has been changed, we need to invalidate the icons
        if ((eventTypes.length == 0) || theUtil.contains(EVT_COLOR, eventTypes) || theUtil.contains(EVT_APPEARANCE, eventTypes))
            invalidateIcon();

        return super.changedEvt(eventTypes);
    }

    private void invalidateIcon() {d_icons = null;}

    public Icon[] getIcons(int width, int height)
    {
        // Icons are built once and reused until invalidated, so the size of the first call wins:
        // after getIcons(16, 16), a call to getIcons(32, 32) still returns the 16-pixel icons.
        if (d_icons == null) {
            Material mat = getAppearance();
            if (mat != null) {
                final int BORDER = 3;
                // Builds a normal icon and a disabled icon from the appearance, with a 3-pixel
                // border.
                d_icons = PyroGuiUtil.getIcons(mat, width, height, BORDER,
                    new guiUtil.ImageFilter[] {guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED});
            } else {
                ColorIcon ci = new ColorIcon(getColor(), width, height, 3);
                // The color fallback uses one icon for both the normal and disabled slots.
                d_icons = new Icon[] {ci, ci};
            }
        }
        return d_icons;
    }

    /** The icon of the surface at the given size (the first of its icons). */
    public Icon getIcon(int width, int height)
    {
        return getIcons(width, height)[0];
    }

    public boolean isPredefined()
    {
        // A surface is predefined when its name matches any PredefSurf constant name, such as
        // INERT.
        for (PredefSurf surf : PredefSurf.values()) {
            if (isPredefined(surf)) return true;
        }
        return false;
    }

    public boolean isPredefined(PredefSurf surf)
    {
        return theUtil.equal(getName(), surf.name());
    }

    @Override
    public String toString()
    {
        return "Surface: " + getName() + " (" + d_fyi + ")";
    }

    /////////////////////////////////////
    //IDirectDependent
    ////////////////////////////////

    public void takeDepSnapshot(DepList dm) {dm.add(DLink.WEAK, d_appearance);}
    /**
     * Candidates are filtered only when the item being replaced is a Material.
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T forItem, Set< T > items) {
        if (forItem instanceof Material)
            Util.keepIfNullOr(items, Material.class);
     }
    /**
     * Only the current appearance instance gets a replace task. The task sets the new value
     * through setAppearance, so the icons and events follow.
     */
    public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep)
    {
        //compare by reference, not equals
        final Task ret = (oldDep == d_appearance) ? new AReplaceRefTask< Material >(oldDep, newDep) {
            protected void set(Material value) {setAppearance(value);}
         } : EmptyTask.INSTANCE;

        return ret;
    }

    public Task taskUpdateDep(IPyroObject changed, Collection< Object > eventTypes)
    {
       // An appearance change is reported as a geometry change of this surface; any other change
       // needs no task.
       final Task ret =  (changed == d_appearance) ? GeomUtil.taskChanged(this) : EmptyTask.INSTANCE;
       return ret;
    }

    private MatAttrs d_defAttrs; //by default, the appearance should be the diffuse color
    private Material d_appearance;
    /**
     * Transient and skipped for dependencies; after deserialization it is null, so getIcons
     * rebuilds it.
     */
    @SkipDep private transient Icon[] d_icons = null;

    private ISurfDesc d_surfDesc = null;
    private String d_fyi;

    private CustomFDSProps d_customFDSProps;
}
