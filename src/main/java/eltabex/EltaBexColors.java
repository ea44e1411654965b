/*
 * Defines the color keys used across the editor and registers four schemes with the inherited
 * manager. The four are a default scheme that starts out current, black- and white-background
 * schemes filled from fixed tables, and a custom scheme seeded from the black table. After every
 * load the black, white and default schemes are rewritten from code, so values read for them under
 * these keys are replaced. Store removes those three by name before delegating to the inherited
 * store.
 */
package eltabex;

import java.awt.Color;
import java.util.Properties;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

/**
 * Each Prop pairs a key string with a Color, and a scheme holds one color per key. A new key
 * therefore needs a line in both setBlackColors and setWhiteColors to get a value in those
 * schemes.
 */
public class EltaBexColors extends ColorMgr {
    // properties
    public static final IPropertySet.Prop<Color> BACKGROUND_COLOR         = new IPropertySet.Prop<>("background", new Color(0x54596E));
    public static final IPropertySet.Prop<Color> TEXT_COLOR               = new IPropertySet.Prop<>("text", Color.green);
    public static final IPropertySet.Prop<Color> OBST_HIGHLIGHT_COLOR     = new IPropertySet.Prop<>("obst.highlight", Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GROUP_HIGHLIGHT_COLOR    = new IPropertySet.Prop<>("group.highlight", Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GRID_COLOR               = new IPropertySet.Prop<>("grid", new Color(0x626262));
    public static final IPropertySet.Prop<Color> THCP_COLOR               = new IPropertySet.Prop<>("thcp", Color.ORANGE.brighter());
    public static final IPropertySet.Prop<Color> HEAT_DETECTOR_COLOR      = new IPropertySet.Prop<>("heatDetector", Color.RED);
    public static final IPropertySet.Prop<Color> SMOKE_DETECTOR_COLOR     = new IPropertySet.Prop<>("smokeDetector", Color.GREEN);
    public static final IPropertySet.Prop<Color> SPRK_COLOR               = new IPropertySet.Prop<>("sprk", Color.BLUE);
    public static final IPropertySet.Prop<Color> AXIS_COLOR               = new IPropertySet.Prop<>("axis", Color.YELLOW);
    public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR           = new IPropertySet.Prop<>("axis.box", new Color(0x696F89));
    public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR          = new IPropertySet.Prop<>("axis.text", new Color(0xCCCCCC));
    public static final IPropertySet.Prop<Color> BOUNDARY_LINE_COLOR      = new IPropertySet.Prop<>("boundary.line", Color.WHITE);
    public static final IPropertySet.Prop<Color> OBST_COLOR               = new IPropertySet.Prop<>("obst", Color.RED);
    public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR       = new IPropertySet.Prop<>("snapto.grid", new Color(0x61667F));
    public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR     = new IPropertySet.Prop<>("snapto.points", new Color(0x898FA9));
    public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR           = new IPropertySet.Prop<>("origin2D", new Color(0.65f, 0.65f, 0.65f));

    /**
     * These three reuse the Prop objects exposed by SceneColors instead of creating new ones, so
     * colors set under them in a scheme are stored against the same key objects.
     */
    public static final IPropertySet.Prop<Color> TOOL_COLOR               = SceneColors.TOOL_COLOR;
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR        = SceneColors.TOOL_GUIDES_COLOR;
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR         = SceneColors.SNAP_POINT_COLOR;

    /**
     * The seven FDS text keys get exactly these values again in both the black and white tables,
     * so they look the same in either of those schemes.
     */
    public static final IPropertySet.Prop<Color> FDS_SEL_COLOR            = new IPropertySet.Prop<>("fds.selection", new Color(225, 236, 255));
    public static final IPropertySet.Prop<Color> FDS_SEL_TEXT_COLOR       = new IPropertySet.Prop<>("fds.selection.text", Color.black);
    public static final IPropertySet.Prop<Color> FDS_KEYWORD_COLOR        = new IPropertySet.Prop<>("fds.keyword", new Color(127, 0, 85));
    public static final IPropertySet.Prop<Color> FDS_SPECIAL_COLOR        = new IPropertySet.Prop<>("fds.symbol", Color.black);
    public static final IPropertySet.Prop<Color> FDS_REFERENCE_COLOR      = new IPropertySet.Prop<>("fds.textval", new Color(0, 0, 196));
    public static final IPropertySet.Prop<Color> FDS_VALUE_COLOR          = new IPropertySet.Prop<>("fds.numberval", Color.black);
    public static final IPropertySet.Prop<Color> FDS_COMMENT_COLOR        = new IPropertySet.Prop<>("fds.comment", new Color(63, 127, 95));

    private ColorScheme d_defaultColors = null;
    /**
     * Kept in fields so load can refill these schemes from the tables and store can remove them by
     * name.
     */
    private ColorScheme d_blackBackground;
    private ColorScheme d_whiteBackground;
    private ColorScheme d_custom;

    // built-in schemes
    public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));


    /**
     * Registration order here is default, black, white, custom, and only the default scheme is
     * made current.
     */
    public EltaBexColors() {
        addScheme(DEFAULT);
        // DEFAULT gets no colors in the constructor; the three tool colors are set on it only when
        // load runs.
        setCurrentColorScheme(DEFAULT);

        // black background
        d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
        setBlackColors(d_blackBackground);
        addScheme(d_blackBackground);

        // white background
        d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
        setWhiteColors(d_whiteBackground);
        addScheme(d_whiteBackground);

        // custom scheme
        ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
        // The custom scheme starts with the same 27 values as the black scheme and is held only by
        // the manager after addScheme.
        setBlackColors(custom);
        addScheme(custom);
    }

    @Override
    public void load(Properties prop) {
        // The inherited load runs first so the fixed tables below are applied last. The custom
        // scheme is not touched afterwards and keeps whatever the inherited load gave it.
        super.load(prop);

        // update
        setBlackColors(d_blackBackground);
        setWhiteColors(d_whiteBackground);
        // Only the tool, tool-guide and snap-point keys are set on DEFAULT, and every other key
        // keeps what the scheme already holds.
        setDefaultColors(DEFAULT);
    }

    private void setDefaultColors(ColorScheme cs) {
        // Float channels map as (int)(f*255+0.5), so 0.576, 0.822 and 1.0 give the color 147, 210,
        // 255.
        cs.setColor(TOOL_COLOR,           new Color(0.576f, 0.822f, 1.0f));
        cs.setColor(TOOL_GUIDES_COLOR,    new Color(0.376f, 0.722f, 1.0f));
        cs.setColor(SNAP_POINT_COLOR,     Color.BLUE.brighter());
    }
    
    /**
     * Sets all 27 keys declared above, including the three SceneColors aliases, so the scheme is
     * complete after one call.
     */
    private void setBlackColors(ColorScheme cs) {
        cs.setColor(BACKGROUND_COLOR,        Color.BLACK);
        cs.setColor(TEXT_COLOR,              Color.WHITE);
        cs.setColor(OBST_HIGHLIGHT_COLOR,    Color.YELLOW.darker());
        cs.setColor(GROUP_HIGHLIGHT_COLOR,   Color.YELLOW.brighter());
        // Worked: 0.3*255+0.5 is 77.0, giving 77, and 0.4*255+0.5 is 102.5, giving 102, so the
        // grid is 77, 77, 102.
        cs.setColor(GRID_COLOR,              new Color(0.3f, 0.3f, 0.4f));
        cs.setColor(THCP_COLOR,              Color.ORANGE.brighter());
        cs.setColor(HEAT_DETECTOR_COLOR,     Color.RED);
        cs.setColor(SMOKE_DETECTOR_COLOR,    Color.GREEN);
        cs.setColor(SPRK_COLOR,              Color.BLUE);
        cs.setColor(AXIS_COLOR,              Color.YELLOW);
        cs.setColor(AXIS_BOX_COLOR,          Color.DARK_GRAY);
        cs.setColor(AXIS_TEXT_COLOR,         Color.WHITE);
        cs.setColor(OBST_COLOR,              Color.RED);
        cs.setColor(SNAP_TO_GRID_COLOR,      Color.DARK_GRAY);
        cs.setColor(ORIGIN2D_COLOR,          new Color(0.45f, 0.45f, 0.45f));
        cs.setColor(SNAP_TO_POINTS_COLOR,    Color.LIGHT_GRAY);
        cs.setColor(TOOL_COLOR,              Color.GREEN);
        // Each darker() multiplies a channel by 0.7 and truncates: 255 becomes 178, then 124, so
        // the guides are 0, 124, 0.
        cs.setColor(TOOL_GUIDES_COLOR,       Color.GREEN.darker().darker());
        cs.setColor(BOUNDARY_LINE_COLOR,     Color.WHITE);
        cs.setColor(SNAP_POINT_COLOR,        Color.GREEN.brighter());
        cs.setColor(FDS_SEL_COLOR,           new Color(225, 236, 255));
        cs.setColor(FDS_SEL_TEXT_COLOR,      Color.black);
        cs.setColor(FDS_KEYWORD_COLOR,       new Color(127, 0, 85));
        cs.setColor(FDS_SPECIAL_COLOR,       Color.black);
        cs.setColor(FDS_REFERENCE_COLOR,     new Color(0, 0, 196));
        cs.setColor(FDS_VALUE_COLOR,         Color.black);
        cs.setColor(FDS_COMMENT_COLOR,       new Color(63, 127, 95));
    }

    /**
     * Covers the same 27 keys as the black table and differs mainly in background, text, axis,
     * snap, origin, tool, guide and boundary colors.
     */
    private static void setWhiteColors(ColorScheme cs) {
        cs.setColor(BACKGROUND_COLOR,        Color.white);
        cs.setColor(TEXT_COLOR,              Color.black);
        cs.setColor(OBST_HIGHLIGHT_COLOR,    Color.YELLOW.darker());
        cs.setColor(GROUP_HIGHLIGHT_COLOR,   Color.YELLOW.brighter());
        cs.setColor(GRID_COLOR,              new Color(0.3f, 0.3f, 0.4f));
        cs.setColor(THCP_COLOR,              Color.ORANGE.brighter());
        cs.setColor(HEAT_DETECTOR_COLOR,     Color.RED);
        cs.setColor(SMOKE_DETECTOR_COLOR,    Color.GREEN);
        cs.setColor(SPRK_COLOR,              Color.BLUE);
        cs.setColor(AXIS_COLOR,              Color.blue);
        cs.setColor(AXIS_BOX_COLOR,          Color.lightGray);
        cs.setColor(AXIS_TEXT_COLOR,         Color.black);
        cs.setColor(OBST_COLOR,              Color.RED);
        cs.setColor(SNAP_TO_GRID_COLOR,      new Color(0.90f, 0.90f, 0.90f));
        // Pure black origin marker, the reverse of the mid-gray used on the black background.
        cs.setColor(ORIGIN2D_COLOR,          new Color(0.0f, 0.0f, 0.0f));
        cs.setColor(SNAP_TO_POINTS_COLOR,    new Color(0.55f, 0.55f, 0.55f));
        // 0.251*255+0.5 is about 64.5, truncated to 64, so the tool color is 64, 64, 255.
        cs.setColor(TOOL_COLOR,              new Color(0.251f, 0.251f, 1.0f));
        cs.setColor(TOOL_GUIDES_COLOR,       new Color(0.376f, 0.722f, 1.0f));
        cs.setColor(BOUNDARY_LINE_COLOR,     Color.BLACK);
        cs.setColor(SNAP_POINT_COLOR,        Color.BLUE.brighter());
        cs.setColor(FDS_SEL_COLOR,           new Color(225, 236, 255));
        cs.setColor(FDS_SEL_TEXT_COLOR,      Color.black);
        cs.setColor(FDS_KEYWORD_COLOR,       new Color(127, 0, 85));
        cs.setColor(FDS_SPECIAL_COLOR,       Color.black);
        cs.setColor(FDS_REFERENCE_COLOR,     new Color(0, 0, 196));
        cs.setColor(FDS_VALUE_COLOR,         Color.black);
        cs.setColor(FDS_COMMENT_COLOR,       new Color(63, 127, 95));
    }

    /**
     * The three schemes built from the tables are removed by name before the inherited store runs,
     * since load rewrites their values from code each time anyway.
     */
    @Override
    public void store(Properties prop) {
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());

        super.store(prop);
    }
}
