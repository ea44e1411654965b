/*
 * Builds and runs the main editing viewport: a render component surrounded by toolbars, plus the
 * drawing, transform and navigation tools, the snapping grids, the visibility filters and two view
 * modes. One mode uses a shared perspective camera and the other a set of orthographic preset
 * cameras. The constructor wires these parts in a fixed order: the display manager, draw props and
 * tool manager must exist before the objects that take them, and the toolbars must exist before
 * the first mode is activated. Model events arrive in update, which pauses rendering, refreshes
 * props, snappers, clipping and displays, and then resyncs the floor, group and
 * selection-dependent controls. Mode switches go through updateActiveViewMode, which deactivates
 * the old IViewMode, activates the new one and rebuilds the toolbars. Camera switches go through
 * setMainCamera, which gives every scene a matching camera and then notifies the camera change
 * listeners.
 */
package eltabex.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.Composite;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.ModelImage;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.FloorBGImageEditor;
import eltabex.gui.ManageFloorsDlg;
import eltabex.gui.MenuBuilder;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.tasks.ManageFloorsTask;
import thunderheadeng.util.Sets;
import thunderheadeng.gui.GridBagHelper;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.gui.EditSnapToGridDlg;
import eltabex.mv.gui.ToolPropertiesDlg;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DefaultIsectFilter;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawAARectangleTool;
import eltabex.mv.tools.DrawExtrudedPolyTool;
import eltabex.mv.tools.DrawGridCellTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawHvacDuctTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawPointTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawRoomTool;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.IToggleListener;
import eltabex.mv.tools.ManipFunc;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.MeshAutoAxisChooser;
import eltabex.mv.tools.MirrorTool;
import eltabex.mv.tools.Pyro3DSelector;
import eltabex.mv.tools.RotateTool;
import eltabex.mv.tools.SmokeViewNavigationFunc;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import eltabex.mv.tools.SwitchingToolFunc;
import eltabex.mv.tools.ToolMeta;
import eltabex.mv.tools.ToolUtil;
import eltabex.mv.tools.TranslateTool;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.constraint.NoConstraintGen;
import eltabex.mv.tools.constraint.OffsetPointConstraint;
import eltabex.mv.tools.constraint.WorkingPlaneConstraintGen;
import eltabex.mv.tools.popupmenu.CameraMenuBuilder;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;
import eltabex.mv.tools.popupmenu.SnapConstraintMenuBuilder;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.SwingAnimSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.gui.AbstractComponentListener;
import thunderheadeng.gui.ActionGroup;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.AxesScene;
import thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.MultiSceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.QuickSaveRestoreLayer;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderFile;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ATask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DisposableObject;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * The ModelView class manages the main visual display areas
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

    /**
     * Field of view of the shared perspective camera s_perspCam; reading it with
     * get(NonSI.DEGREE_ANGLE) gives 45, the value passed to that camera's constructor.
     */
    public static final UnitDouble DEFAULT_FOV = new UnitDouble(45., NonSI.DEGREE_ANGLE);
    //
    // IDs for built-in snappers
    //
    /** Snap mode where geometry is not snapped to any grid */
    public static final int SNAPPER_NONE = 0;
    /** Snap mode where geometry is snapped to a user-specified sketch grid */
    public static final int SNAPPER_SKETCH_GRID = 1;
    /** Snap mode where geometry is snapped to one of the model's mesh grids. */
    public static final int SNAPPER_MODEL_GRIDS = 2;

    //
    // indices of the filter actions registered by ModelView
    //
    /** ID for obstruction filter; IObstruction objects are passed to this filter for visibility determination. */
    public static final int FILTER_OBSTRUCTIONS = 1;
    /** ID for hole filter; IHole objects are passed to this filter for visibility determination. */
    public static final int FILTER_HOLES = FILTER_OBSTRUCTIONS + 1;
    /** ID for vent filter; Vent objects are passed to this filter for visibility determination. */
    public static final int FILTER_VENTS = FILTER_HOLES + 1;
    /** ID for init filter; InitRegion objects are passed to this filter for visibility determination. */
    public static final int FILTER_INIT = FILTER_VENTS + 1;
    /** ID for particle filter; PartCloud objects are passed to this filter for visibility determination. */
    public static final int FILTER_PARTCLOUDS = FILTER_INIT + 1;
    /** ID for device filter; IDevice objects are passed to this filter for visibility determination. */
    public static final int FILTER_DEVICES = FILTER_PARTCLOUDS + 1;
    /** ID for HVAC component filter; IHvacGeomComp objects are passed to this filter for visibility determination. */
    public static final int FILTER_HVAC = FILTER_DEVICES + 1;
    /** ID for zone filter; Zone objects are passed to this filter for visibility determination. */
    public static final int FILTER_ZONES = FILTER_HVAC + 2;
    /** ID for stats filter; IMeasurementStat objects are passed to this filter for visibility determination. */
    public static final int FILTER_STATISTICS = FILTER_ZONES + 1;
    /** ID for slice filter; Slice objects are passed to this filter for visibility determination. */
    public static final int FILTER_SLICES = FILTER_STATISTICS + 1;
    /** ID for input label filter; labels are passed to this filter for visibility determination. */
    public static final int FILTER_LABELS = FILTER_SLICES + 2;
    /** ID for input CAD line filter; GenericGeomSrc objects are passed to this filter for visibility determination. */
    public static final int FILTER_CAD = FILTER_LABELS + 1;
    /** ID for camera filter; CameraState objects are passed to this filter for visibility determination. */
    public static final int FILTER_CAMERAS = FILTER_CAD + 2;

    //
    // model scenes
    //
    private final AxesScene d_axes = new AxesScene();
    /**
     * Background fill layer. updateColors sets its color from the BACKGROUND_COLOR entry, and both
     * view modes add it first inside their save/restore target so it paints beneath all geometry.
     */
    private final ClearableBackground d_colorLayer = new ClearableBackground(true, true);
    /**
     * Scene for background images. It gets a copy of the main camera in setMainCamera, and
     * getModelSceneBounds includes it when cameras are fitted to the model.
     */
    private final ModelScene d_backgroundScene = new ModelScene();
    /**
     * The constructor adds the sketch grid to this scene as a renderable, and it is handed to both
     * display managers. Only the 2D layout draws it, together with the origin scene, and
     * getModelSceneBounds includes it.
     */
    private final ModelScene d_gridScene = new ModelScene();
    /**
     * Holds the origin marker, which updateOriginVisibility shows only with an orthographic main
     * camera and the Show Origin toggle on.
     */
    private final ModelScene d_originScene = new ModelScene();
    /**
     * Main model geometry split into main, caps, patch and no-clip scenes. Its main scene is the
     * one d_mainView picks from, and its camera is the one this class tests to tell 2D from 3D.
     */
    private final GeomScenes d_mainScenes = new GeomScenes();
    /**
     * Scene for manipulator handles. updatePrefs and applyRenderOptions treat it like the geometry
     * scenes, and both layouts draw it in the saved geometry pass.
     */
    private final ModelScene d_manipScene = new ModelScene();
    /**
     * Second set of geometry scenes, fed by the DisplayManager owned by d_xformMgr, so objects
     * being moved, rotated or mirrored draw alongside the model.
     */
    private final GeomScenes d_xformScenes = new GeomScenes();
    /**
     * Scene that ManipHook, ManipFunc and the transform tools draw into. Both layouts draw it
     * after the saved layer, and it is included in the depth-only pass.
     */
    private final ModelScene d_manipToolScene = new ModelScene();
    /**
     * Overlay holding the current CursorTool. updateCurrentTool clears it and adds the new tool,
     * and initLayouts places it on the on-screen layout but not the screenshot layout.
     */
    private final BasicRenderer d_toolLayer = new BasicRenderer();

    //
    // model view components
    //
    /** the render target component that the view uses to render */
    private final RenderComponent d_renderComp = new RenderComponent();
    /** the file render target that the view uses to generate screenshots */
    private final RenderFile d_renderFile = new RenderFile(d_renderComp);
    /** the main view whose scene is used for picking, etc */
    private final View d_mainView = new View(d_renderComp, d_mainScenes.scene);

    /**
     * Turns mouse picks on the render component into selection changes; the single Pyro3DSelector
     * behind every selection function wraps it.
     */
    private final MouseSelectionLogic d_selLogic;
    /**
     * Applies section boxes to the scenes. update forwards every event batch to it, and
     * setMainCamera and setFloor force a clipping refresh after scene cameras or floor visibility
     * change.
     */
    private final ClippingManager d_clipMgr;
    /**
     * Animation session handed out through getAnimSession.
     */
    private final SwingAnimSession d_animSession = new SwingAnimSession();

    // access variables
    private final PyroMod d_mediator;
    /** the colors for this view */
    private final EltaBexColors d_colors;

    // snapper objects
    private final OriginSnapper d_origin = new OriginSnapper();
    /**
     * User sketch grid. Its spacing starts from the DefaultSnapSpacing preference and is edited
     * through EditSnapSize. It is drawn only in orthographic views while it is the active snapper.
     */
    private final SnapToGrid d_sketchGrid;
    /**
     * Snaps to the model's mesh grids. update feeds it mesh events, reset empties and refills it,
     * and perspective views use it no matter which snapper is chosen.
     */
    private final CompositeModelGridSnapper d_modelGridSnapper;
    /**
     * Active snapper as set by setActiveSnapper: null for no snapping, d_sketchGrid, or
     * d_modelGridSnapper. It starts as the sketch grid, matching the initially selected snapping
     * action.
     */
    private IGridSnapper d_currentSnapper;

    // the current floor, and the pseudo floor that stands for all floors
    private Floor d_currentFloor;
    /**
     * Pseudo floor listed first in the floor box. Choosing it sets d_currentFloor to null, and
     * applyFloorToProps reads its own elevation, wall height and slab thickness to give the
     * default draw props.
     */
    private Floor d_allFloorsFloor = new Floor(Intl.intl("All Floors"));

    //
    // user interface objects
    // 
    private final BooleanAction d_showGridDivsAction;
    /**
     * The three mesh display toggles are FilterAction instances keyed on GridVis marker types, so
     * clearing one registers a hiding filter for that part of the mesh displays. savePreferences
     * writes their states back to the same preferences they start from.
     */
    private final BooleanAction d_showGridBoundaryAction;
    private final BooleanAction d_showGridOutlinesAction;
    private final BooleanAction d_showGuidesAction;
    private final BooleanAction d_showPointerAction;
    /**
     * Opens the sketch grid spacing dialog; setActiveSnapper enables it only while the sketch grid
     * is the active snapper.
     */
    private final EditSnapSize d_editGridSizeAction;
    private final BooleanAction d_showOriginAction;
    /**
     * Toggles background images through a ModelImage display filter; unlike the mesh toggles it
     * starts on instead of reading a preference.
     */
    private final BooleanAction d_showBackgroundImages;
    private final ConfigureBGImageAction d_configureBGImageAction;
    private final ManageFloorsAction d_manageFloorsAction;
    /**
     * Chooses between the two functions of the orbit tool's SwitchingToolFunc. Selected picks
     * index 1, the Smokeview-like function; cleared picks index 0, the composite orbit, zoom, pan
     * and select function.
     */
    private final BooleanAction d_useSVNavAction;
    private final ResetToAllObjectsAction d_resetToAllAction;
    private final ResetToSelectedObjectsAction d_resetToSelectedAction;
    private final FillViewAction d_fillViewAction;
    /**
     * The appearance, outline, smooth lighting, wireframe and solid toggles start cleared, except
     * Solid. AViewMode.applyRenderOptions resets them to the active mode's render options each
     * time a mode is activated.
     */
    private final BooleanAction d_showAppearancesAction;
    private final BooleanAction d_showOutlinesAction;
    private final BooleanAction d_useSmoothLightingAction;
    private final BooleanAction d_wireframeAction;
    private final BooleanAction d_solidAction;
    /**
     * Toggles hole cutting in obstruction displays. Its starting state is read from d_drawProps,
     * so the draw props must be built before it.
     */
    private final CutHolesAction d_cutHolesAction;

    /**
     * The three snapping choices. Each is a SelectGridAction carrying a SNAPPER_ constant, and the
     * constructor places all three in one ActionGroup; only the sketch grid choice starts
     * selected.
     */
    private final MutuallyExclusiveAction d_noSnapperAction;
    private final MutuallyExclusiveAction d_sketchGridAction;
    private final MutuallyExclusiveAction d_modelGridsAction;

    /**
     * Section box toggles. Index 0 enables clipping and index 1 shows the boxes of the active
     * view; reset returns both to their starting states when the model is replaced.
     */
    private final FilterActionInfo[] d_clipFilterActions;

    /**
     * Object visibility toggles in toolbar order, with null entries drawn as separators. The
     * FILTER_ constants index this array and step over the nulls. For example, FILTER_HVAC is 7
     * and slot 8 is a separator, so FILTER_ZONES is 7 + 2 = 9; FILTER_CAD is 14, so FILTER_CAMERAS
     * is 14 + 2 = 16. Slot 0 holds the FDS preview toggle, which no constant names.
     */
    private final FilterActionInfo[] d_filterActions;
    private final FilterActionInfo[] d_gridFilterActions;

    /**
     * Outer panel returned by getViewComponent. It holds the top panel in its center and the
     * status bar at the south; clear3dPanels and updateActiveViewMode tear this arrangement down
     * and rebuild it.
     */
    private JPanel d_3DPanel;
    /**
     * Holds the render component in its center. updateActiveViewMode adds the toolbar panel to its
     * north and the vertical creation toolbar to its west.
     */
    private JPanel d_3DTopPanel;
    /**
     * These toolbars are built once in the constructor and are added again to freshly made
     * container toolbars on every updateActiveViewMode call.
     */
    private final JToolBar d_viewOptionsToolbar;
    private final JToolBar d_floorToolbar;
    private final JToolBar d_editClipPlanesToolbar;
    private final JToolBar d_groupToolbar;
    private final JToolBar d_editToolbar;
    private final JToolBar d_createToolbar;
    private final JToolBar d_filterToolbar;
    private final guiStatusBar d_statusBar;
    private final guiStatusMessage d_statusMessage;

    /**
     * Floor chooser listing d_allFloorsFloor followed by the model floors. resetFloorBox refills
     * it, and FloorBoxRenderer labels each real floor with its elevation.
     */
    private final JComboBox d_floorBox;
    /**
     * Obstruction group chooser; getNewObstructionGroup returns its selection, and updateGroupBox
     * resets its root when groups change.
     */
    private final CompositeComboBox<IModelObj> d_groupBox;

    //
    // drawing tool objects
    //

    /** the tool manager */
    private final ToolManager d_tools;
    /**
     * Opens the properties dialog for the current tool. It registers itself as a tool change
     * listener in its constructor, so d_tools must exist first.
     */
    private final ToolPropsAction d_toolPropsAction;

    /** the geometry picker used for snapping and selection */
    private final GeomPicker d_snapper;

    /** the manipulator manager */
    private final ManipMgr d_manipMgr;
    /** the hook between the manipulators and the model */
    private final ManipHook d_manipListener;
    /** the transform manager */
    private final TransformMgr d_xformMgr;
    
    /**
     * Navigation tools paired with the NavTool type that saved views store. Each NavToolInfo also
     * adds itself to the static NAV_TOOLS list, which setNavTool and taskSaveViewState search.
     */
    private final NavToolInfo d_orbitTool;
    private final NavToolInfo d_modGameRoamTool;
    private final NavToolInfo d_dragTool;
    private final NavToolInfo d_zoomTool;
    private final NavToolInfo d_zoomBoxTool;

    // the drawing tools
    private final DrawToolBridge d_drawToolBridge;

    /**
     * Drawing tools. The constructor registers each with d_tools, together with a ToolMeta whose
     * object type ToolPropsAction reads and whose clearSelection flag the tool change listener
     * reads.
     */
    private final ADrawTool d_newSlabObstTool;
    private final ADrawTool d_newSlabHoleTool;
    private final ADrawTool d_newWallObstTool;
    private final ADrawTool d_newWallHoleTool;
    private final ADrawTool d_newGridObstTool;
    private final ADrawTool d_newGridHoleTool;
    private final ADrawTool d_gridSplitterTool;
    private final ADrawTool d_newRoomTool;
    private final ADrawTool d_newVentTool;

    private final ADrawTool d_newZoneTool;
    private final ADrawTool d_newPartCloudTool;
    private final ADrawTool d_newPartLocTool;
    private final ADrawTool d_newDevcTool;
    private final ADrawTool d_newInitTool;
    private final ADrawTool d_newGridTool;
    private final ADrawTool d_drawPlanarSliceTool;

    /**
     * HVAC tools. The node tool gets the point tool constraint menu through initPointTool; the
     * duct tool is given no menu builder here.
     */
    private final ADrawTool d_newHvacNodeTool;
    private final ADrawTool d_newHvacDuctTool;

    /**
     * The painter and picker share d_paintProps, and the picker is also handed most of the other
     * tools' props.
     */
    private final SurfacePainterTool d_surfPainterTool;
    private final SurfacePickerTool d_surfPickerTool;
    /**
     * The measuring tool; ToolPropsAction finds no editable properties for it, so the properties
     * action stays disabled while it is active.
     */
    private final MeasureTool d_measureTool;

    /**
     * Select/manipulate tools, one per mode. Each mode's tool filter rejects the other one, so
     * only the matching button is visible at a time.
     */
    private final NavToolInfo d_manipTool3D;
    private final NavToolInfo d_manipTool2D;
    /**
     * Transform tools; they are enabled only while the selection holds a geometry source, as
     * updateToolsThatTargetSelectedObjects decides.
     */
    private final CursorTool d_translateTool;
    private final CursorTool d_rotateTool;
    private final CursorTool d_mirrorTool;

    // the draw props
    /** the props used by the paint tool */
    private final DrawProps d_paintProps;
    /** the props used by the wall drawing tools */
    private final DrawProps d_wallProps;
    /** the props used by the grid drawing tools */
    private final DrawProps d_gridProps;
    /** the props used for AABox drawing tools (block/init) */
    private final DrawProps d_blockProps;
    /** the props used by the particle location tool */
    private final DrawProps d_partLocProps;
    /** the props used by the slab drawing tools */
    private final DrawProps d_slabProps;
    /** the props used for the vent drawing tool */
    private final DrawProps d_ventProps;
    /** the props used to draw device locations */
    private final DrawProps d_devcProps;

    /** the props used for the HVAC drawing tools */
    private final DrawProps d_hvacNodeProps;
    private final DrawProps d_hvacDuctProps;
    
    /**
     * Every DrawProps instance, gathered so update can pass each event batch to all of them.
     */
    private final DrawProps[] d_allProps;

    // view modes
    private final ViewMode3D d_mode3d;
    /**
     * Both mode objects live as long as the view, and each keeps its own render options, last tool
     * and camera toolbar between switches.
     */
    private final ViewMode2D d_mode2d;
    /**
     * Active mode. It is null only until the constructor's setMode call; from then on
     * updateActiveViewMode keeps it equal to d_mode2d or d_mode3d.
     */
    private IViewMode d_currViewMode;

    // draw props
    private final PyroNativeProps d_nDrawProps;
    /**
     * Shared draw props for the render view, wrapping the native props. They carry the hole
     * cutting flag and, while FDS preview is on, the rasterizer.
     */
    private final PyroDrawProps d_drawProps;

    /** a listener used to update display state when the active view's camera is modified */
    private final ViewModifiedListener d_cameraModifiedListener;
    /** list of camera change listeners */
    private Set<CameraChangeListener> d_cameraChangeListeners;

    /**
     * Display manager for the main geometry scenes, created in initDisplayManagers before anything
     * that takes it. Its mesh, floor, label and geometry sub-managers and its display filter are
     * reached directly throughout this class.
     */
    private DisplayManager d_dispMgr;

    // static props
    private static final List<NavToolInfo> NAV_TOOLS = new ArrayList<>();

    /**
     * Lightbulb overlays that newVisIcon places on filter icons, marking whether the filtered
     * objects are visible or hidden.
     */
    private static final Icon s_lbOnIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb16.png", 8);
    private static final Icon s_lbOffIcon = PyroGuiUtil.loadEltaBexIcon("lightbulb_off16.png", 8);

    // the shared perspective camera
    private static final PerspectiveCamera s_perspCam = new PerspectiveCamera(new Point3d(0., 0., 1.), new Point3d(0., 0., 0.), new Vector3d(0., 1., 0.), .1, 10000., DEFAULT_FOV.get(NonSI.DEGREE_ANGLE));

    /**
     * Create a new main view
     * 
     * @param d_mediator the application object
     * @param d_colors the colors for the view
     */
    public ModelView(PyroMod d_mediator, EltaBexColors d_colors) {
        // Construction order matters. Draw props and view modes come first, then the display
        // manager, which the clipping manager, ManipHook, model grid snapper and every
        // FilterAction need. The tool manager precedes the tool bridge, the tool properties action
        // and all tools, and the toolbars precede setMode, which installs them.
        this.d_mediator = d_mediator;
        this.d_colors = d_colors;

        // Only the render component is placed now; updateActiveViewMode adds the toolbars and
        // status bar around it later.
        d_3DPanel = new JPanel(new BorderLayout());
        d_3DTopPanel = new JPanel(new BorderLayout());
        d_3DTopPanel.add(d_renderComp, BorderLayout.CENTER);
        d_3DPanel.add(d_3DTopPanel, BorderLayout.CENTER);

        // set the draw props
        boolean cutHoles = PyroPrefs.getBoolean(PyroPrefs.PREF_CUT_HOLES);
        d_nDrawProps = new PyroNativeProps();
        d_drawProps = new PyroDrawProps(d_nDrawProps);
        d_drawProps.setCutHoles(cutHoles);

        //
        // set up our view modes
        //
        d_mode2d = new ViewMode2D(this);
        // ViewMode2D builds its camera actions against this view, but neither mode is activated
        // here; setMode activates one once the toolbars exist.
        d_mode3d = new ViewMode3D();

        d_currViewMode = null;

        // initialize scenes and display manager
        initDisplayManagers();

        // clipping stuff
        d_clipMgr = new ClippingManager(d_mediator, this, d_dispMgr.d_dispFilter);
        
        // The listener set must exist before the point tools are set up, because initPointTool
        // registers a camera change listener for each of them.
        d_cameraChangeListeners = new LinkedIdentityHashSet<>();
        d_cameraModifiedListener = new ViewModifiedListener();

        // object selection utilities
        PyroPickRoot root = new PyroPickRoot(d_mediator, this);
        // The picker walks the model through PyroPickRoot and works through d_mainView, so
        // snapping and selection follow the main geometry scene's camera.
        d_snapper = new GeomPicker(root, d_mainView);
        d_selLogic = new MouseSelectionLogic(d_mediator, d_renderComp);

        // manip manager
        d_manipMgr = new ManipMgr(d_dispMgr);
        // Links manipulator drags to model edits; it draws into d_manipToolScene and is given the
        // display filter.
        d_manipListener = new ManipHook(d_mediator, this, d_manipMgr, d_manipToolScene, d_dispMgr.d_dispFilter);

        d_paintProps = new DrawProps(d_mediator);
        d_wallProps = new DrawProps(d_mediator);
        d_gridProps = new DrawProps(d_mediator);
        d_blockProps = new DrawProps(d_mediator);
        d_partLocProps = new DrawProps(d_mediator);
        // Particle location props start with a constant droplet count of one.
        d_partLocProps.set(DrawProps.DROP_COUNT, new PartCloud.ConstDropletCount(1));
        d_slabProps = new DrawProps(d_mediator);
        d_ventProps = new DrawProps(d_mediator);
        d_devcProps = new DrawProps(d_mediator);
        
        d_hvacNodeProps = new DrawProps(d_mediator);
        d_hvacDuctProps = new DrawProps(d_mediator);
        
        d_allProps = new DrawProps[] {d_paintProps,
                                      d_wallProps,
                                      d_gridProps,
                                      d_blockProps,
                                      d_slabProps,
                                      d_ventProps,
                                      d_devcProps,
                                      d_hvacNodeProps,
                                      d_hvacDuctProps,
                                      d_partLocProps};

        // The sketch grid starts at the saved default spacing and becomes the first active
        // snapper.
        double gridSize = PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing);
        d_sketchGrid = new SnapToGrid(d_mainView, gridSize);
        d_modelGridSnapper = new CompositeModelGridSnapper(d_dispMgr.d_gridDispMan);
        d_currentSnapper = d_sketchGrid;

        // All three snappers are registered with the mediator's geometry locator, the same locator
        // update searches for objects inside new meshes.
        d_mediator.getGeomLocator().add(d_modelGridSnapper);
        d_mediator.getGeomLocator().add(d_sketchGrid);
        d_mediator.getGeomLocator().add(d_origin);

        d_showGridDivsAction = new FilterAction<GridVis.Divisions>(Intl.intl("Show Mesh Divisions"), PyroGuiUtil.loadEltaBexIcon("gridlines16.png"), GridVis.Divisions.class,
                PyroPrefs.ShowGridProp);
        d_showGridBoundaryAction = new FilterAction<GridVis.Boundary>(Intl.intl("Show Mesh Boundaries"), PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"), GridVis.Boundary.class,
                PyroPrefs.ShowBoundaryProp);
        d_showGridOutlinesAction = new FilterAction<GridVis.Outline>(Intl.intl("Show Mesh Outlines"), PyroGuiUtil.loadEltaBexIcon("boundary16.gif"), GridVis.Outline.class,
                PyroPrefs.ShowBoundaryLinesProp);
        // The guide, pointer, origin and Smokeview navigation toggles start from saved
        // preferences, and savePreferences writes them back.
        d_showGuidesAction = new ShowGuidesAction(PyroPrefs.getBoolean(PyroPrefs.ShowGuidesProp));
        d_showPointerAction = new ShowSystemMouseAction(PyroPrefs.getBoolean(PyroPrefs.ShowSystemMouseProp));
        d_editGridSizeAction = new EditSnapSize();
        d_showOriginAction = new ShowOriginAction(PyroPrefs.getBoolean(PyroPrefs.ShowOriginProp));
        d_showBackgroundImages = new FilterAction<ModelImage>(Intl.intl("Show Background Images"), PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"), ModelImage.class,
                true);
        d_configureBGImageAction = new ConfigureBGImageAction();
        d_manageFloorsAction = new ManageFloorsAction();
        d_useSVNavAction = new UseSVNavigationAction(PyroPrefs.getBoolean(PyroPrefs.UseSVNavProp));
        d_resetToAllAction = new ResetToAllObjectsAction();
        d_resetToSelectedAction = new ResetToSelectedObjectsAction();
        d_fillViewAction = new FillViewAction();
        // These start cleared here and are set to match the mode's render options when setMode
        // activates the first mode.
        d_showAppearancesAction = new ShowAppearancesAction(false);
        d_showOutlinesAction = new ShowOutlinesAction(false);
        d_useSmoothLightingAction = new UseSmoothLightingAction(false);
        // Wireframe and Solid share one class. The last argument is the DRAW_WIREFRAME value each
        // applies when selected, and createViewOptionsToolbar groups their buttons.
        d_wireframeAction = new UseWireframeAction("Wireframe", Intl.intl("Use wireframe rendering"), false, "eltabex/icons/wireframe.png", true);
        d_solidAction = new UseWireframeAction("Solid", Intl.intl("Use solid rendering"), true, "eltabex/icons/solid.png", false);

        ActionGroup group;

        // Only the sketch grid choice starts selected, which agrees with d_currentSnapper.
        d_noSnapperAction = new SelectGridAction(SNAPPER_NONE, false);
        d_sketchGridAction = new SelectGridAction(SNAPPER_SKETCH_GRID, true);
        d_modelGridsAction = new SelectGridAction(SNAPPER_MODEL_GRIDS, false);
        group = new ActionGroup();
        group.add(d_noSnapperAction);
        group.add(d_sketchGridAction);
        group.add(d_modelGridsAction);

        d_cutHolesAction = new CutHolesAction();

        // The camera entry hides all cameras when off. When on, it shows only cameras whose parent
        // is not the active view, and its event tester has the display filter re-check cameras
        // whenever the active view, a view's camera or any CameraState changes.
        d_filterActions = new FilterActionInfo[] {
                new FilterActionInfo(new FDSPreviewAction()),
                new FilterActionInfo(new FilterAction<IObstruction>(Intl.intl("Show Obstructions"), TVEntryPoints.ModelObjEP.ABLOCK_ICON, IObstruction.class, true)),
                new FilterActionInfo(new FilterAction<IHole>(Intl.intl("Show Holes"), TVEntryPoints.ModelObjEP.AHOLE_ICON, IHole.class, true)),
                new FilterActionInfo(new FilterAction<Vent>(Intl.intl("Show Vents"), TVEntryPoints.ModelObjEP.VENT_ICON, Vent.class, true)),
                new FilterActionInfo(new FilterAction<InitRegion>(Intl.intl("Show Init Regions"), TVEntryPoints.ModelObjEP.INIT_REGION_ICON, InitRegion.class, true)),
                new FilterActionInfo(new FilterAction<PartCloud>(Intl.intl("Show Particle Clouds"), TVEntryPoints.ModelObjEP.PART_CLOUD_ICON, PartCloud.class, true)),
                new FilterActionInfo(new FilterAction<IDevice>(Intl.intl("Show Devices"), PyroGuiUtil.loadEltaBexIcon("sprk3.gif"), IDevice.class, true)),
                new FilterActionInfo(new FilterAction<IHvacGeomComp>(Intl.intl("Show HVAC Components"), PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png"), IHvacGeomComp.class, true)),
                null,
                new FilterActionInfo(new FilterAction<Zone>(Intl.intl("Show Zones"), PyroGuiUtil.loadEltaBexIcon("zones16.png"), Zone.class, false)),
                new FilterActionInfo(new FilterAction<IMeasurementStat>(Intl.intl("Show Statistics Regions"), PyroGuiUtil.loadEltaBexIcon("stat16.png"), IMeasurementStat.class, false)),
                new FilterActionInfo(new FilterAction<Slice>(Intl.intl("Show Slices"), PyroGuiUtil.loadEltaBexIcon("slices16.png"), Slice.class, true)),
                null,
                new FilterActionInfo(new FilterAction<LabelMgr.Filter>(Intl.intl("Show Labels"), Intl.intl("LBL"), LabelMgr.Filter.class, true)),
                new FilterActionInfo(new FilterAction<GenericGeomSrc>(Intl.intl("Show Imported CAD Lines"), Intl.intl("CAD"), GenericGeomSrc.class, true)),
                null,
                new FilterActionInfo(new FilterAction<eltabex.domain.view.CameraState>(Intl.intl("Show Cameras"), TVEntryPoints.CameraStateEP.ICON, eltabex.domain.view.CameraState.class, Predicates.alwaysFalse(),
                        st -> d_mediator.getViews().getActiveView() != st.getParent(),
                        evts -> evts.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW) || evts.getEvents(eltabex.domain.view.View.class).hasChangedObjs(eltabex.domain.view.View.PROP_CAMERA) || evts.getEvents(eltabex.domain.view.CameraState.class).isModified(), false))
        };

        d_gridFilterActions = new FilterActionInfo[] {
                new FilterActionInfo(d_showGridDivsAction),
                new FilterActionInfo(d_showGridBoundaryAction),
                new FilterActionInfo(d_showGridOutlinesAction)
        };

        // The section box entry shows only boxes whose parent is the active view, and it re-checks
        // them when the active view changes.
        d_clipFilterActions = new FilterActionInfo[] {
                new FilterActionInfo(new FilterAction<ClippingManager.EnableClipping>(Intl.intl("Enable Section Boxes"), (Icon) null, ClippingManager.EnableClipping.class, true)),
                new FilterActionInfo(new FilterAction<SectionBox>(Intl.intl("Show Section Boxes"), (Icon) null, SectionBox.class, Predicates.alwaysFalse(),
                        (SectionBox box) -> d_mediator.getViews().getActiveView() == box.getParent(),
                        evts -> evts.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW), true))
        };
        
        d_clipFilterActions[0].action.putValue(Action.ACCELERATOR_KEY, Accelerators.ENABLE_SECTION_BOXES);
        d_clipFilterActions[1].action.putValue(Action.ACCELERATOR_KEY, Accelerators.SHOW_SECTION_BOXES);

        // the status bar
        d_statusBar = new guiStatusBar();
        d_statusBar.setLabelBorder(guiStatusBar.EMPTY_BORDER);
        d_statusMessage = new guiStatusMessage();
        d_statusBar.setStatusMessage(d_statusMessage);

        // floor and group list boxes for edit toolbar
        d_floorBox = new JComboBox();
        d_floorBox.setRenderer(new FloorBoxRenderer());
        // Picking a floor changes the working floor. Reselecting the current floor does nothing,
        // and the All Floors entry maps to a null current floor.
        d_floorBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                Object sel = d_floorBox.getSelectedItem();

                // resetFloorBox's final setSelectedItem also reaches this listener, so this early
                // return stops a refill that keeps the same floor from running setFloor again.
                if (sel == null || sel == d_currentFloor) {
                    return;
                }

                if (sel.equals(d_allFloorsFloor)) {
                    setFloor(null);
                } else {
                    setFloor((Floor) sel);
                }

                d_renderComp.repaint();
            }
        });

        // Uses a heavyweight popup window instead of a lightweight one; the group box below does
        // the same.
        d_floorBox.setLightWeightPopupEnabled(false);

        // groups
        d_groupBox = new CompositeComboBox<>(d_mediator.getObstructions());
        d_groupBox.setLightWeightPopupEnabled(false);

        // tools
        d_tools = new ToolManager(getRenderComponent());

        // The bridge ties the draw tools to the display and tool managers. ToolPropsAction calls
        // its updateProps after tool properties are saved.
        d_drawToolBridge = new DrawToolBridge(d_mediator, this, d_dispMgr, d_tools);

        d_toolPropsAction = new ToolPropsAction();

        //
        // create our tools and construct their respective menu builders.
        // the standard context menu content is shared between the tools
        // through a few common menu builders.
        //

        // this menu builder adds the color sub-menu
        IPopupMenuBuilder colorMenuBuilder = new IPopupMenuBuilder() {

            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
                menuBuilder.addSeparator();
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
                menuBuilder.addSeparator();
            }
        };

        // this menu builder also adds the surface sub-menu
        IPopupMenuBuilder surfMenuBuilder = new IPopupMenuBuilder() {

            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
                menuBuilder.addSeparator();
                // Obstruction tools offer the surfaces accepted by Obstruction's filter, and the
                // vent builder below uses Vent's filter instead; both builders also add the color
                // submenu.
                ToolUtil.addSurfSubmenu(d_mediator, tool.getProps(), Obstruction.getSurfaceFilter(), menuBuilder);
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
                menuBuilder.addSeparator();
            }
        };

        // this menu builder adds a vent surface sub-menu
        IPopupMenuBuilder ventMenuBuilder = new IPopupMenuBuilder() {

            @Override
            public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
                menuBuilder.addSeparator();
                ToolUtil.addSurfSubmenu(d_mediator, tool.getProps(), Vent.getSurfaceFilter(), menuBuilder);
                ToolUtil.addColorSubmenu(d_mediator, tool.getProps(), menuBuilder);
                menuBuilder.addSeparator();
            }
        };

        // new mesh tool
        d_newGridTool = new DrawGridGeomTool(this, d_gridProps);
        // Mesh and hole tools get the color-only builder, while wall, block, slab and room
        // obstruction tools get the surface builder.
        d_newGridTool.setMenuBuilder(colorMenuBuilder);
        d_tools.addTool(d_newGridTool, Intl.intl("New Mesh"), Intl.intl("Draw a Mesh"), PyroGuiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"), true, new ToolMeta(true, DrawProps.ObjType.MESH));

        // new wall obst tool
        d_newWallObstTool = new DrawWallGeomTool(this, d_wallProps);
        d_newWallObstTool.setMenuBuilder(surfMenuBuilder);
        d_tools.addTool(d_newWallObstTool, Intl.intl("New Wall"), Intl.intl("Draw a Wall Obstruction"), PyroGuiUtil.loadEltaBexIcon("block16_2.gif"), true, new ToolMeta(true,
                DrawProps.ObjType.OBSTRUCTION));

        // new wall hole tool
        d_newWallHoleTool = new DrawWallGeomTool(this, d_wallProps);
        d_newWallHoleTool.setMenuBuilder(colorMenuBuilder);
        d_tools.addTool(d_newWallHoleTool, Intl.intl("New Wall Hole"), Intl.intl("Draw a Wall Hole"), PyroGuiUtil.loadEltaBexIcon("wall_hole16.png"), true, new ToolMeta(
                true, DrawProps.ObjType.HOLE));

        // new block obst tool
        d_newGridObstTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridObstTool.setMenuBuilder(surfMenuBuilder);
        d_tools.addTool(d_newGridObstTool, Intl.intl("New Block"), Intl.intl("Draw a Block Obstruction"), PyroGuiUtil.loadEltaBexIcon("cube16.png"), true, new ToolMeta(true,
                DrawProps.ObjType.OBSTRUCTION));

        // new block hole tool
        d_newGridHoleTool = new DrawGridCellTool(this, d_blockProps);
        d_newGridHoleTool.setMenuBuilder(colorMenuBuilder);
        d_tools.addTool(d_newGridHoleTool, Intl.intl("New Block Hole"), Intl.intl("Draw a Block Hole"), PyroGuiUtil.loadEltaBexIcon("hole16.gif"), true, new ToolMeta(true,
                DrawProps.ObjType.HOLE));

        // new slab obst tool
        d_newSlabObstTool = new DrawExtrudedPolyTool(this, d_slabProps);
        d_newSlabObstTool.setMenuBuilder(surfMenuBuilder);
        d_tools.addTool(d_newSlabObstTool, Intl.intl("New Slab Obstruction"), Intl.intl("Draw a Slab Obstruction"), PyroGuiUtil.loadEltaBexIcon("floor16.png"), true, new ToolMeta(
                true, DrawProps.ObjType.OBSTRUCTION));

        // new slab hole tool
        d_newSlabHoleTool = new DrawExtrudedPolyTool(this, d_slabProps);
        d_newSlabHoleTool.setMenuBuilder(colorMenuBuilder);
        d_tools.addTool(d_newSlabHoleTool, Intl.intl("New Slab Hole"), Intl.intl("Draw a Slab Hole"), PyroGuiUtil.loadEltaBexIcon("floor_hole.png"), true, new ToolMeta(true,
                DrawProps.ObjType.HOLE));

        // create the room tool
        d_newRoomTool = new DrawRoomTool(this, d_wallProps);
        d_newRoomTool.setMenuBuilder(surfMenuBuilder);
        d_tools.addTool(d_newRoomTool, Intl.intl("New Room"), Intl.intl("Draw a Room"), PyroGuiUtil.loadEltaBexIcon("room16_2.png"), true, new ToolMeta(true,
                DrawProps.ObjType.OBSTRUCTION));

        // new zone tool
        d_newZoneTool = new DrawAABoxGeomTool(this, d_blockProps);
        // Zone, particle cloud and init region tools share d_blockProps and are given no menu
        // builder.
        d_tools.addTool(d_newZoneTool, Intl.intl("New Zone"), Intl.intl("Draw a Zone"), PyroGuiUtil.loadEltaBexIcon("zones16.png"), true, new ToolMeta(true, DrawProps.ObjType.ZONE));

        // new vent tool
        d_newVentTool = new DrawAARectangleTool(this, d_ventProps);
        d_newVentTool.setMenuBuilder(ventMenuBuilder);
        // let vents snap to faces, face edges and face vertices
        DefaultIsectFilter vertFilter = DrawAARectangleTool.getDefaultFilter();
        // Vents accept only face, face edge and face vertex hits, and the tool snaps in
        // FILTERED_TWO_PASS mode with that filter.
        vertFilter.geomType = DefaultIsectFilter.acceptGeomTypes(GeomType.FACE, GeomType.FACE_EDGE, GeomType.FACE_VERTEX);
        d_newVentTool.setSnapInfo(SnapMode.FILTERED_TWO_PASS, vertFilter);
        d_tools.addTool(d_newVentTool, Intl.intl("New Vent"), Intl.intl("Draw a Vent"), PyroGuiUtil.loadEltaBexIcon("vent16.gif"), true, new ToolMeta(true, DrawProps.ObjType.VENT));

        // new particle tool
        d_newPartCloudTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_newPartCloudTool, Intl.intl("New Particle Cloud"), Intl.intl("Draw a Particle Cloud"), PyroGuiUtil.loadEltaBexIcon("partCloud16.gif"),
                true, new ToolMeta(true, DrawProps.ObjType.PART_CLOUD));

        // particle location tool
        d_newPartLocTool = new DrawPointTool(this, d_partLocProps);
        // No extra constraint is passed, so this point tool's default perspective constraint is
        // the drawing plane lock.
        initPointTool(d_newPartLocTool, null, null);
        d_tools.addTool(d_newPartLocTool, Intl.intl("New Particle Location"), Intl.intl("Draw Particles at a Point"), PyroGuiUtil.loadEltaBexIcon("single_part16.gif"),
                true, new ToolMeta(true, DrawProps.ObjType.PART_CLOUD));

        // new init tool
        d_newInitTool = new DrawAABoxGeomTool(this, d_blockProps);
        d_tools.addTool(d_newInitTool, Intl.intl("New Init Region"), Intl.intl("Draw an Init Region"), PyroGuiUtil.loadEltaBexIcon("init16.png"), true, new ToolMeta(true,
                DrawProps.ObjType.INIT_REGION));

        // device tool
        d_newDevcTool = new DrawPointTool(this, d_devcProps);
        // The device tool gets one extra constraint choice in front of the standard ones, and that
        // choice becomes its default.
        initDeviceToolMenuBuilder(d_newDevcTool);
        d_tools.addTool(d_newDevcTool, Intl.intl("New Device"), Intl.intl("Draw a Device"), PyroGuiUtil.loadEltaBexIcon("sprk3.gif"), true, new ToolMeta(true,
                DrawProps.ObjType.POINT_DEVC));

        d_newHvacNodeTool = new DrawPointTool(this, d_hvacNodeProps);
        initPointTool(d_newHvacNodeTool, null, null);
        d_tools.addTool(d_newHvacNodeTool, Intl.intl("New HVAC Node"), Intl.intl("Draw an HVAC Node"), PyroGuiUtil.loadEltaBexIcon("hvac_node16.png"),
                true, new ToolMeta(true, DrawProps.ObjType.HVAC_NODE));

        d_newHvacDuctTool = new DrawHvacDuctTool(this, d_hvacDuctProps);
        d_tools.addTool(d_newHvacDuctTool, Intl.intl("New HVAC Duct"), Intl.intl("Draw an HVAC Duct"), PyroGuiUtil.loadEltaBexIcon("hvac_duct16.png"),
                true, new ToolMeta(true, DrawProps.ObjType.HVAC_DUCT));

        d_surfPainterTool = new SurfacePainterTool(d_mediator, this, d_dispMgr, d_paintProps);
        d_tools.addTool(d_surfPainterTool, Intl.intl("Surface Painter"), Intl.intl("Paint Obstruction Surfaces"), PyroGuiUtil.loadEltaBexIcon("paint_bucket16.png"),
                true, new ToolMeta(true, null));

        // surface picker
        d_surfPickerTool = new SurfacePickerTool(d_mediator, this, d_paintProps, d_paintProps, d_gridProps, d_devcProps,
                d_wallProps, d_blockProps, d_ventProps, d_slabProps, d_partLocProps);
        d_tools.addTool(d_surfPickerTool, Intl.intl("Surface Picker"), Intl.intl("Pick a Surface from an Obstruction"), PyroGuiUtil.loadEltaBexIcon("eye_dropper16.png"), true,
                new ToolMeta(true, null));

        // planar slices
        d_drawPlanarSliceTool = new DrawPlaneGeomTool(this, d_blockProps, false, true, new MeshAutoAxisChooser(d_mediator, false));
        d_tools.addTool(d_drawPlanarSliceTool, Intl.intl("New Planar Slice"), Intl.intl("Draw a Planar Slice"), PyroGuiUtil.loadEltaBexIcon("slices16.png"), true, new ToolMeta(true,
                DrawProps.ObjType.SLICE));

        // mesh splitting tool
        d_gridSplitterTool = new DrawPlaneGeomTool(this, d_wallProps, true, true, new MeshAutoAxisChooser(d_mediator, true));
        // The splitter's ToolMeta does not ask for the selection to be cleared; its tooltip says
        // it acts on the selected meshes.
        d_tools.addTool(d_gridSplitterTool, Intl.intl("Split Meshes"), Intl.intl("Split selected meshes along a grid division"), PyroGuiUtil.loadEltaBexIcon("splitmesh3_16.png"), true, new ToolMeta(
                false, DrawProps.ObjType.MESH_SPLIT));

        // Measuring also leaves the selection alone on activation.
        d_measureTool = new MeasureTool(this, d_blockProps);
        d_tools.addTool(d_measureTool, Intl.intl("Measure"), Intl.intl("Measure"), PyroGuiUtil.loadEltaBexIcon("ruler16.png"), true, new ToolMeta(false,
                null));

        // camera navigation tools
        OrbitFunc orbitFunc = new OrbitFunc();
        // These four navigation functions are shared by the composite tools below; the same
        // instances sit inside several tools at once.
        DragFunc dragFunc = new DragFunc();
        ZoomFunc zoomFunc = new ZoomFunc();
        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();

        // manip tool
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_snapper, d_manipToolScene);
        // One selection function is shared by the select, roam and orbit tools, and all of them
        // feed the same MouseSelectionLogic.
        SelectionFunc selectionFunc = new SelectionFunc(d_snapper, new Pyro3DSelector(d_selLogic));
        // Wraps any tool function in a CursorTool whose controller is this view.
        Function<IToolFunction, CursorTool> cursorFactory = (IToolFunction func) -> new CursorTool(this, func);

        // transform manager
        d_xformMgr = new TransformMgr(d_mediator, d_dispMgr, new DisplayManager(d_mediator, this, d_xformScenes.scene, null, d_xformScenes.patch, d_backgroundScene, d_gridScene, d_xformScenes.noclip));

        // translate tool
        d_translateTool = new TranslateTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        // Move, rotate and mirror share the tool scene and d_slabProps. Their actions are enabled
        // or disabled by the selection in updateToolsThatTargetSelectedObjects.
        d_tools.addTool(d_translateTool, Intl.intl("Move"), Intl.intl("Move Objects"), PyroGuiUtil.loadEltaBexIcon("move.png"), true, new ToolMeta(false, null));

        // rotate tool
        d_rotateTool = new RotateTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        d_tools.addTool(d_rotateTool, Intl.intl("Rotate"), Intl.intl("Rotate Objects"), PyroGuiUtil.loadEltaBexIcon("rotateObj.png"), true, new ToolMeta(false, null));

        // mirror tool
        d_mirrorTool = new MirrorTool(this, d_xformMgr, d_manipToolScene, d_slabProps);
        d_tools.addTool(d_mirrorTool, Intl.intl("Mirror"), Intl.intl("Mirror Objects"), PyroGuiUtil.loadEltaBexIcon("mirror16.png"), true, new ToolMeta(
                false, null));

        //
        // navigation and manipulation tools built from combined tool functions
        //

        // manip/nav tool (3D)
        MultiFunc manip3DFunc = new MultiFunc(manipFunc, selectionFunc, orbitFunc, dragFunc);
        // MultiFunc combines manipulation, selection and two camera functions; in this 3D variant,
        // orbit is the first camera function.
        d_manipTool3D = new NavToolInfo(cursorFactory.apply(manip3DFunc), eltabex.domain.view.View.NavTool.SELECT);
        d_tools.addTool(d_manipTool3D.tool, Intl.intl("Select/Manipulate"), Intl.intl("Select and Manipulate Objects"), PyroGuiUtil.loadTeciIcon("pointer16.gif"));

        // manip/nav tool (2D); uses the drag camera function in place of orbit
        MultiFunc manip2DFunc = new MultiFunc(manipFunc, selectionFunc, dragFunc, dragFunc);
        d_manipTool2D = new NavToolInfo(cursorFactory.apply(manip2DFunc), eltabex.domain.view.View.NavTool.SELECT);
        d_tools.addTool(d_manipTool2D.tool, Intl.intl("Select/Manipulate"), Intl.intl("Select and Manipulate Objects"), PyroGuiUtil.loadTeciIcon("pointer16.gif"));

        // roam mode navigation tool
        RoamFunc roamFunc = new RoamFunc(selectionFunc);
        d_modGameRoamTool = new NavToolInfo(cursorFactory.apply(roamFunc), eltabex.domain.view.View.NavTool.ROAM);
        d_tools.addTool(d_modGameRoamTool.tool, Intl.intl("Roam"), Intl.intl("Roam"), RoamFunc.ICON);

        // pan nav tool
        d_dragTool = new NavToolInfo(cursorFactory.apply(dragFunc), eltabex.domain.view.View.NavTool.PAN);
        d_tools.addTool(d_dragTool.tool, Intl.intl("Drag"), Intl.intl("Pan View"), DragFunc.ICON);

        // zoom nav tool
        d_zoomTool = new NavToolInfo(cursorFactory.apply(zoomFunc), eltabex.domain.view.View.NavTool.ZOOM);
        d_tools.addTool(d_zoomTool.tool, Intl.intl("Zoom"), Intl.intl("Zoom"), ZoomFunc.ICON);

        // zoom box nav tool
        d_zoomBoxTool = new NavToolInfo(cursorFactory.apply(zoomBoxFunc), eltabex.domain.view.View.NavTool.ZOOM_BOX);
        d_tools.addTool(d_zoomBoxTool.tool, Intl.intl("Zoom Box"), Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);

        // Index 0 of the SwitchingToolFunc is the composite orbit, zoom, pan and select function,
        // and index 1 is the Smokeview-like function. The index is set from the preference once
        // the listener below is in place.
        IToolFunction svNavFunc = makeSVNavFunc(selectionFunc);
        CompositeFunc nav3DFunc = NavtoolUtil.newCompositeNav3DTool(orbitFunc, zoomFunc, dragFunc, selectionFunc);
        SwitchingToolFunc orbitNav = new SwitchingToolFunc<>(0, (IToolFunction) nav3DFunc, svNavFunc);

        // orbit nav tool (the default tool of the 3D view)
        d_orbitTool = new NavToolInfo(cursorFactory.apply(orbitNav), eltabex.domain.view.View.NavTool.ORBIT);
        d_tools.addTool(d_orbitTool.tool, Intl.intl("3D Orbit Navigation"), Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // Every tool switch refreshes the cursor overlay. A tool whose ToolMeta asks for it clears
        // the selection afterwards on the event queue, not during the switch itself.
        d_tools.addToolChangeListener((oldTool, newTool) -> {
            updateCurrentTool();
            // tools flagged in their meta clear the selection when activated
            if (newTool != null) {
                Object meta = d_tools.getProps(newTool).meta;
                if (meta instanceof ToolMeta) {
                    ToolMeta toolMeta = (ToolMeta) meta;
                    if (toolMeta.clearSelection) {
                        // clear the selection later on the event queue
                        EventQueue.invokeLater(() -> d_mediator.getSelectionModel().clearSelection());
                    }
                }
            }
        });

        ((SwitchingToolFunc) d_orbitTool.tool.getFunction()).setCurrentFunc(d_useSVNavAction.isSelected() ? 1 : 0);

        // Toolbars are built only after every tool exists, because they fetch each tool's toolbar
        // button from d_tools.
        d_floorToolbar = createFloorToolbar();
        d_editClipPlanesToolbar = createClipToolbar();
        d_groupToolbar = createGroupToolbar();
        d_editToolbar = createEditToolbar();
        d_createToolbar = createCreationToolbar();
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_filterToolbar = createFilterToolbar();

        // force update of the particle buttons
        d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(d_mediator.getPartList().flatten().size() > 0);
        d_tools.getToolbarButton(d_newPartLocTool).setEnabled(d_mediator.getPartList().flatten().size() > 0);

        updateColors();

        // start in 3D mode
        setMode(ViewMode.MV_3D);
        // With a mode active, the floor box is filled and set to All Floors, the group box gets
        // its root, and the draw props take the All Floors defaults.
        resetFloorBox(true);
        updateGroupBox();
        applyFloorToProps(d_allFloorsFloor);

        // updatePrefs builds the overlay layouts from d_currViewMode, so it must follow setMode.
        updatePrefs();
        
        updateToolsThatTargetSelectedObjects();

        // add our sketch grid to the scene
        d_gridScene.addRenderableObjects(d_sketchGrid);
        // add the origin snapper to the origin scene
        d_originScene.addRenderableObjects(d_origin);

        // initialize the cameras on the first resize of the render component.
        // the listener removes itself after its first call.
        d_renderComp.addComponentListener(new AbstractComponentListener() {

            // The component has no size before its first resize, and camera fitting uses its width
            // and height, so both modes' cameras are fitted then. The listener removes itself so
            // later resizes keep the user's view.
            @Override
            public void componentResized(ComponentEvent ev) {
                d_renderComp.removeComponentListener(this);
                AABox bounds = getModelSceneBounds();
                d_mode2d.resetAllCameras(ModelView.this, bounds, true);
                d_mode3d.resetAllCameras(ModelView.this, bounds, true);
                d_renderComp.repaint();
            }
        });

        // The view registers for color scheme changes and model events only after everything that
        // update and colorChanged touch exists.
        d_colors.addColorChangedListener(this);
        d_mediator.getEvents().addObserver(this);
        
        d_renderComp.addKeyListener(new GCListener());
    }

    /**
     * Gives the device tool the point tool menu with an extra first choice. That choice locks Z to
     * the drawing plane when the chosen device is an IFreePointDevice, and returns no constraint
     * for any other device.
     */
    protected void initDeviceToolMenuBuilder(IPyroTool devTool) {
        final WorkingZConstraintGen fixedPlaneConstraint = new WorkingZConstraintGen();
        IConstraintGen lockZByDeviceGen = new IConstraintGen() {

            @Override
            public ISnapConstraint getConstraint(IPyroTool tool) {                
                Object devc = tool.getProps().get(DrawProps.DEVC);
                if (!(devc instanceof IFreePointDevice)) {
                    // only free point devices are locked to the working plane
                    return null;
                }

                return fixedPlaneConstraint.getConstraint(tool);
            }
        };

        initPointTool(devTool, Intl.intl("Lock Z by device type"), lockZByDeviceGen);
    }

    /**
     * Sets up a point tool's snap constraint choices: an optional extra choice, then lock Z to the
     * drawing plane, lock Z to the snap location, and offset Z from the snap location. The first
     * entry in the list becomes the tool's starting constraint.
     */
    protected void initPointTool(IPyroTool tool, Object prefDesc, IConstraintGen pref) {

        WorkingZConstraintGen wpConstraint = new WorkingZConstraintGen();        
        OffsetConstraintGen offsetConstraint = new OffsetConstraintGen();

        List<Pair<Object,IConstraintGen>> perspConstraints = new ArrayList<>();
        if (pref != null) {
            perspConstraints.add(new Pair<>(prefDesc, pref));
        }
        perspConstraints.add(new Pair<>(Intl.intl("Lock Z to drawing plane"), wpConstraint)); 
        perspConstraints.add(new Pair<>(Intl.intl("Lock Z to snap location"), NoConstraintGen.INSTANCE)); 
        perspConstraints.add(new Pair<>(Intl.intl("Offset Z from snap location"), offsetConstraint));

        SnapConstraintMenuBuilder perspMenuBuilder = new SnapConstraintMenuBuilder(perspConstraints);

        tool.setMenuBuilder(new CameraMenuBuilder(null, perspMenuBuilder));
        final IConstraintGen defPerspConstraint = perspConstraints.get(0).v2;
        tool.setConstraintGen(defPerspConstraint);

        tool.addToggleListener(new IToggleListener() {

            @Override
            public void toolToggled(IPyroTool tool) {
                // in perspective views, cycle the constraint through the snap menu
                ViewMode mode = tool.getView().getCamera() instanceof OrthoCamera ? ViewMode.MV_2D : ViewMode.MV_3D;
                if (mode != ViewMode.MV_2D) {
                    perspMenuBuilder.toggleCurrentConstraint(tool);
                }
            }
        });

        // Remembers the perspective choice across 2D visits. Entering an ortho camera stores the
        // current generator and forces the working plane constraint; leaving ortho restores the
        // stored one and clears it. Switching between two ortho presets, or between two
        // perspective cameras, changes nothing.
        addCameraChangeListener(new CameraChangeListener() {

            // the last 'free' tool constraint
            private IConstraintGen d_perspConstraint = defPerspConstraint;

            @Override
            public void cameraChanged(Camera oldCam, Camera newCam) {

                if (isOrtho(newCam) && !isOrtho(oldCam)) {

                    d_perspConstraint = tool.getConstraintGen();
                    // in 2D mode, force the working plane constraint
                    tool.setConstraintGen(WorkingPlaneConstraintGen.INSTANCE);
                } else  if (!isOrtho(newCam) && isOrtho(oldCam)) {

                    assert d_perspConstraint != null;
                    tool.setConstraintGen(d_perspConstraint);
                    d_perspConstraint = null;
                }
            }
        });
    }

    private static boolean isOrtho(Camera cam) {

        return (cam instanceof OrthoCamera);
    }
    
    public JPanel getViewComponent() {
        return d_3DPanel;
    }

    public ToolManager getToolManager() {
        return d_tools;
    }
    
    public void cancelCurrentTool() {
        d_tools.cancelCurrentTool();
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }
    
    public TransformMgr getTransformMgr() {
        return d_xformMgr;
    }
    
    /**
     * Get the spacing for our sketch grid, in LU
     */
    public double getSketchGridSpacing() {
        return d_sketchGrid.getSpacing();
    }

    /**
     * Set the spacing for our sketch grid
     * 
     * @param spacingInLu the spacing to set, in LU
     */
    public void setSketchGridSpacing(double spacingInLu) {
        d_sketchGrid.setSpacing(spacingInLu);
    }

    public SnapToGrid getSketchGrid() {
        return d_sketchGrid;
    }

    /**
     * Get the scenes used by the tools
     */
    public ModelScene[] getToolScenes() {
        return new ModelScene[] {d_manipScene, null};
    }

    /**
     * Get the object used to detect snappable points in the view
     */
    public GeomPicker getSnapper() {
        return d_snapper;
    }

    /**
     * Builds the layer that both modes wrap their saved passes in on screen. The
     * PREF_DRAWCOLORBUFFER and PREF_DRAWDEPTHBUFFER preferences decide whether it handles the
     * color and depth buffers.
     */
    private static QuickSaveRestoreLayer createQuickRestoreLayout() {
        EltaBex app = EltaBex.getApp();
        boolean drawColor = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWCOLORBUFFER);
        boolean drawDepth = app.getPrefs().getBoolean(PyroPrefs.PREF_DRAWDEPTHBUFFER);
        QuickSaveRestoreLayer layer = new QuickSaveRestoreLayer();
        layer.setColorEnabled(drawColor);
        layer.setDepthEnabled(drawDepth);
        return layer;
    }

    /**
     * Rebuilds both overlay layouts from the given mode. The on-screen layout also gets the axes
     * widget and the tool layer; the screenshot layout gets neither, so screenshots show no axes
     * or cursor. updatePrefs calls this, and setMainCamera calls it after every camera switch.
     */
    private void initLayouts(IViewMode mode) {
        
        OverlayLayout renderLayout = new OverlayLayout();
        OverlayLayout fileLayout = new OverlayLayout();

        mode.initLayout(this, renderLayout, true);
        mode.initLayout(this, fileLayout, false);

        //
        // everything beyond this point is common to both 2D and 3D views
        //
        // the axes widget is anchored to position 13 of the overlay
        renderLayout.add(d_axes, 13, 0.15f, 0.15f);

        //
        // always allow tools to draw on the render component layer
        //
        renderLayout.add(d_toolLayer);

        d_renderComp.getRootPanel().setLayoutManager(renderLayout);
        d_renderFile.getRootPanel().setLayoutManager(fileLayout);
    }

    /**
     * Splits tool events between two functions by index: events 0, 1 and 4 drive the
     * Smokeview-like navigation, and events 2, 8 and 5 go to the shared selection function.
     */
    private static IToolFunction<CursorTool> makeSVNavFunc(SelectionFunc selFunc) {
        // bind some tool events to the SmokeView-like navigation and
        // the remaining ones to the selection function.
        CompositeFunc cf = new CompositeFunc();
        cf.setToolEvents(new SmokeViewNavigationFunc(), new int[] {0, 1, 4});
        cf.setToolEvents((IToolFunction) selFunc, new int[] {2, 8, 5});
        return (IToolFunction) cf;
    }

    /**
     * Enables move, rotate, mirror and reset-to-selected only while the selection flattens to at
     * least one IPyroGeomSrc, and the mesh splitter button only while at least one Grid is
     * selected. Runs at construction and after any event batch that changes the selection.
     */
    private void updateToolsThatTargetSelectedObjects() {
        EltaBexSelectionModel selMdl = d_mediator.getSelectionModel();
        boolean enabled = !selMdl.flatten(IPyroGeomSrc.class).isEmpty();
        d_resetToSelectedAction.setEnabled(enabled);
        d_tools.getToolAction(d_translateTool).setEnabled(enabled);
        d_tools.getToolAction(d_rotateTool).setEnabled(enabled);
        d_tools.getToolAction(d_mirrorTool).setEnabled(enabled);
        enabled = !selMdl.flatten(Grid.class).isEmpty();
        d_tools.getToolbarButton(d_gridSplitterTool).setEnabled(enabled);
    }
    
    /**
     * Used after the model is replaced. The active view's mode is applied even when the view
     * stores none, falling back to ViewMode.getDefault(), and then its stored camera and nav tool
     * are applied.
     */
    private void initActiveView() {
        eltabex.domain.view.View currView = d_mediator.getViews().getActiveView();
        updateActiveViewMode(currView.getViewMode().orElse(ViewMode.getDefault()));
        updateActiveViewCam();
    }

    /**
     * Lighter than initActiveView: when the view stores no mode, both the current mode and the
     * camera stay as they are.
     */
    private void updateActiveView() {
        d_mediator.getViews().getActiveView().getViewMode().ifPresent((vm) -> {
            updateActiveViewMode(vm);
            updateActiveViewCam();
        });
    }
    
    /**
     * The mode is applied first, because setCameraState may switch the 2D preset and writes into
     * the main view's current camera. The camera record follows, then the nav tool when one is
     * given.
     */
    public void setView(CameraState cameraState, eltabex.domain.view.View.NavTool navTool) {
        updateActiveViewMode(cameraState.getViewMode());
        setCameraState(cameraState);
        if (navTool != null) {
            setNavTool(navTool);
        }
    }
    
    public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views) {
        // Saves with whichever mode object is current; anything other than the 2D mode counts as
        // 3D.
        return taskSaveViewState(mod, views, d_currViewMode == d_mode2d ?
                ViewMode.MV_2D :
                ViewMode.MV_3D);
    }

    /**
     * Captures the chosen mode's camera once and builds one composite task that writes the camera
     * and nav tool type into every given view. The nav tool type is found by identity in
     * NAV_TOOLS; any tool that is not a registered nav tool is saved as the orbit tool's type.
     */
    public Task taskSaveViewState(PyroMod mod, List<eltabex.domain.view.View> views, ViewMode viewMode) {
        IViewMode viewModeObj;
        switch (viewMode) {
        case MV_2D:
            viewModeObj = d_mode2d;
            break;
        default:
            viewModeObj = d_mode3d;
            break;
        }

        CameraRecord state = viewModeObj.getCamera(this).capture();
        Tool navTool = viewModeObj.getNavTool(this);
        eltabex.domain.view.View.NavTool navToolType = NAV_TOOLS.stream().filter((ti) -> ti.tool == navTool).findFirst().orElse(d_orbitTool).type;
        
        CompositeTask ct = new CompositeTask(mod);
        // Each view gets its own CameraState, built from the single captured record.
        ct.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_CAMERA, (v, i) -> new CameraState(state)));
        ct.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_NAV_TOOL, (v, i) -> navToolType));

        return ct;
    }
    
    /**
     * Does nothing when the view stores no camera. A stored camera without a nav tool keeps the
     * current tool.
     */
    private void updateActiveViewCam() {
        eltabex.domain.view.View currView = d_mediator.getViews().getActiveView();
        CameraState cameraState = currView.get(eltabex.domain.view.View.PROP_CAMERA);
        if (cameraState != null) {
            setCameraState(cameraState);
            eltabex.domain.view.View.NavTool navTool = currView.get(eltabex.domain.view.View.PROP_NAV_TOOL);
            if (navTool != null) {
                setNavTool(navTool);
            }
        }
    }
    
    /**
     * For an orthographic record, first looks for a 2D preset whose up vector and normalized view
     * vector match the record within 1e-6 per component, and installs that preset as the main
     * camera. The record is then applied to whatever camera the main view holds, so a tilted ortho
     * record that matches no preset lands on the current camera.
     */
    private void setCameraState(CameraState cameraState) {
        if (cameraState.get().frustum instanceof OrthoCamera.FrustumRecord) {
            //
            // attempt to match parallel camera to a preset
            //
            PredefCam matchedCamera = null;
            for (PredefCam cam : PredefCam.values()) {
                if (!cam.is2D()) {
                    continue;
                }

                Vector3d cameraUpVector = cameraState.get().up;
                Vector3d cameraViewVector = Util3D.vectorN(cameraState.get().loc, cameraState.get().ref);
                Vector3d presetUpVector = cam.cam.getUpVector();
                Vector3d presetViewVector = cam.cam.getViewVector();
                presetViewVector.normalize();

                if (cameraUpVector.epsilonEquals(presetUpVector, 1.0e-6)
                        && cameraViewVector.epsilonEquals(presetViewVector, 1.0e-6)) {
                    matchedCamera = cam;
                    break;
                }
            }

            if (matchedCamera != null) {
                d_mode2d.setCamera(this, matchedCamera);
            }
        }

        // update the camera
        Camera viewCam = d_mainView.getCamera();
        viewCam.apply(cameraState.get());
    }

    /**
     * Picks the first NAV_TOOLS entry of the requested type that belongs to this view's tool
     * manager and passes the current mode's filter. For example, SELECT in 2D skips the 3D select
     * tool, which ViewMode2D rejects, and takes the 2D one. When nothing matches, the current tool
     * stays.
     */
    public void setNavTool(eltabex.domain.view.View.NavTool navTool) {
        NavToolInfo navToolInfo = null;

        // look for a viable tool
        Predicate<Tool> toolFilter = getCurrentViewMode().getToolFilter(this);
        for (NavToolInfo navToolItem : NAV_TOOLS) {
            // NAV_TOOLS holds the tools of every view built in this JVM; only this view's count
            if (navToolItem.type == navTool && d_tools.getProps(navToolItem.tool) != null
                    && toolFilter.test(navToolItem.tool)) {
                navToolInfo = navToolItem;
                break;
            }
        }

        if (navToolInfo != null) {
            d_tools.setCurrentTool(navToolInfo.tool);
        }
    }

    /** 
     * Update the currently active view mode.
     * 
     * @param newViewMode the view mode to set
     * */
    private void updateActiveViewMode(ViewMode newViewMode) {        
        AViewMode newViewModeObj;
    
        switch (newViewMode) {
        case MV_2D:
            newViewModeObj = d_mode2d;
            break;
        default:
            newViewModeObj = d_mode3d;
            break;
        }

        // A switch happens only when the mode object changes. The tool is cancelled, the old mode
        // stores its tool and restores button visibility, and the new mode sets its camera, tool
        // and render options. The toolbars below are rebuilt on every call, even when the mode
        // does not change.
        if (d_currViewMode != newViewModeObj) {
            // cancel the current tool before deactivating the prior mode object
            cancelCurrentTool();
            if (d_currViewMode != null) {
                d_currViewMode.deactivate(this);
            }
            d_currViewMode = newViewModeObj;
            d_currViewMode.activate(this);
            d_renderComp.requestFocus();
        }

        //
        // everything beyond this point is common to both 2D and 3D views
        //

        clear3dPanels();

        // The upper row holds the camera presets, view options, navigation and group controls; the
        // lower row holds floors, mesh filters and object filters. Only the camera and grid filter
        // toolbars differ between modes.
        JToolBar viewTb = new JToolBar();
        viewTb.setFloatable(false);
        viewTb.add(getViewToolbar());
        viewTb.addSeparator();
        viewTb.add(getViewOptionsToolbar());
        viewTb.addSeparator();
        viewTb.add(getEditToolbar());
        viewTb.addSeparator();
        viewTb.add(getGroupToolbar());

        JToolBar dispTb = new JToolBar();
        dispTb.setFloatable(false);
        dispTb.add(getFloorToolbar());
        dispTb.addSeparator();
        dispTb.add(getGridFilterToolbar());
        dispTb.addSeparator();
        dispTb.add(getFilterToolbar());
        
        guiPanel viewPanel = new guiPanel();
        viewPanel.add(viewTb, BorderLayout.NORTH);
        viewPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
        viewPanel.add(dispTb, BorderLayout.SOUTH);

        d_3DTopPanel.add(viewPanel, BorderLayout.NORTH);
        d_3DPanel.add(getStatusBar(), BorderLayout.SOUTH);

        getCreateToolbar().setOrientation(SwingConstants.VERTICAL);
        d_3DTopPanel.add(getCreateToolbar(), BorderLayout.WEST);

        d_3DPanel.validate();
        getRenderComponent().repaint();
        getRenderComponent().requestFocus();
    }

    /**
     * Strips both panels back to the top panel and the render component, so the toolbars and
     * status bar can be added again without duplicates.
     */
    private void clear3dPanels() {

        // remove everything but the render component and top panel
        Component[] comps = d_3DPanel.getComponents();
        for (int i = 0; i < comps.length; ++i) {
            if (comps[i] != d_3DTopPanel) {
                d_3DPanel.remove(comps[i]);
            }
        }

        comps = d_3DTopPanel.getComponents();
        for (int i = 0; i < comps.length; ++i) {
            if (comps[i] != getRenderComponent()) {
                d_3DTopPanel.remove(comps[i]);
            }
        }
    }

    private void initDisplayManagers() {

        d_dispMgr = new DisplayManager(d_mediator, this, d_mainScenes.scene, d_mainScenes.caps, d_mainScenes.patch, d_backgroundScene, d_gridScene, d_mainScenes.noclip);
    }

    public DisplayManager getDisplayManager() {
        return d_dispMgr;
    }
    
    public ViewMode3D getViewMode3d() {
        return d_mode3d;
    }
    
    public ViewMode2D getViewMode2d() {
        return d_mode2d;
    }
    
    public IViewMode getCurrentViewMode() {
        return d_currViewMode;
    }

    public ISceneRenderOptions get3DRenderOptions() {
        return d_mode3d.getRenderOptions(this);
    }

    public ISceneRenderOptions get2DRenderOptions() {
        return d_mode2d.getRenderOptions(this);
    }

    public ISceneRenderOptions getCurrentRenderOptions() {
        return d_currViewMode.getRenderOptions(this);
    }

    /**
     * Get the native draw props object for the render view
     */
    public PyroNativeProps getNativeDrawProps() {
        return d_nDrawProps;
    }

    /**
     * Get the draw props object for the render view
     */
    public PyroDrawProps getDrawProps() {
        return d_drawProps;
    }

    /**
     * Length units reported through the tool controller interface: meters first, then the
     * application's current length unit.
     */
    @Override
    public Unit[] getLengthUnits() {
        return new Unit[] {SI.METER, EltaBex.getApp().getUnitSystem().getLengthUnit()};
    }

    @Override
    public Component getRenderComp() {
        return d_renderComp;
    }

    public guiStatusMessage getStatusMessage() {
        return d_statusMessage;
    }

    /**
     * The wireframe and solid buttons share a button group. The appearance, outline and smooth
     * lighting buttons are tied to the solid button through LinkStatus.
     */
    private final JToolBar createViewOptionsToolbar() {
        JToolBar viewOptTb = new JToolBar();
        viewOptTb.setFloatable(false);

        JToggleButton wiBtn = createToggleButton(d_wireframeAction);
        JToggleButton sdBtn = createToggleButton(d_solidAction);
        new guiButtonGroup(wiBtn, sdBtn);
        JToggleButton apBtn = createToggleButton(d_showAppearancesAction);
        JToggleButton olBtn = createToggleButton(d_showOutlinesAction);
        JToggleButton smBtn = createToggleButton(d_useSmoothLightingAction);
        LinkStatus.link(sdBtn, apBtn, olBtn, smBtn);

        viewOptTb.add(wiBtn);
        viewOptTb.add(sdBtn);
        viewOptTb.addSeparator();
        viewOptTb.add(apBtn);
        viewOptTb.add(olBtn);
        viewOptTb.add(smBtn);

        Utils.noToolBarFocus(viewOptTb);
        return viewOptTb;
    }

    /**
     * The floor box is capped at the height of the last component added, the Manage Floors button,
     * so the box does not stretch the toolbar vertically.
     */
    private final JToolBar createFloorToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(new guiLabel(Intl.intl("Show") + ": "));
        toolbar.add(d_floorBox);
        toolbar.add(getManageFloorsAction());
        int maxHeight = toolbar.getComponent(toolbar.getComponentCount() - 1).getPreferredSize().height;
        d_floorBox.setMaximumSize(new Dimension(d_floorBox.getPreferredSize().width, maxHeight));

        toolbar.add(d_configureBGImageAction);
        toolbar.add(createToggleButton(d_showBackgroundImages));
        
        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createClipToolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        for (FilterActionInfo clipFilter : d_clipFilterActions) {
           tb.add(createToggleButton(clipFilter.action)); 
        }
        
        Utils.noToolBarFocus(tb);
        return tb;
    }
    
    private final JToolBar createGroupToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        Dimension oldPref = toolbar.getPreferredSize();

        toolbar.add(new guiLabel(Intl.intl("Group") + ": "));
        toolbar.add(d_groupBox);

        // prevent the combo box's max width size from forcing the main window
        // edit tool bar to grow to that width.
        toolbar.setPreferredSize(oldPref);
        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createEditToolbar() {
        JToolBar editToolbar = new JToolBar();
        editToolbar.setFloatable(false);
        editToolbar.add(d_tools.getToolbarButton(d_manipTool3D.tool));
        editToolbar.add(d_tools.getToolbarButton(d_manipTool2D.tool));
        editToolbar.addSeparator();
        editToolbar.add(d_tools.getToolbarButton(d_orbitTool.tool));
        editToolbar.add(d_tools.getToolbarButton(d_modGameRoamTool.tool));
        editToolbar.add(d_tools.getToolbarButton(d_dragTool.tool));
        editToolbar.add(d_tools.getToolbarButton(d_zoomTool.tool));
        editToolbar.add(d_tools.getToolbarButton(d_zoomBoxTool.tool));
        editToolbar.add(d_resetToAllAction);
        editToolbar.add(d_resetToSelectedAction);
        editToolbar.add(d_fillViewAction);        
                
        Utils.noToolBarFocus(editToolbar);
        return editToolbar;
    }

    /**
     * Builds a toggle button for an action. With an icon, the text is dropped and the tooltip
     * falls back to the action name when no short description is set; the action is also added as
     * the button's item listener.
     */
    private static JToggleButton createToggleButton(SelectableAction action) {
        JToggleButton button = new JToggleButton(action);

        Icon smallIcon = (Icon) action.getValue(Action.SMALL_ICON);
        if (smallIcon != null) {
            button.setText("");
        }

        String shortDesc = (String) action.getValue(Action.SHORT_DESCRIPTION);
        if (shortDesc == null && smallIcon != null) {
            shortDesc = (String) action.getValue(Action.NAME);
        }

        button.setToolTipText(shortDesc);
        button.addItemListener(action);

        return button;
    }

    /**
     * Lays the creation tools out two per row in a grid bag, grouped by separators: transforms,
     * meshes, obstructions and holes, zones with particles, slices and devices, HVAC, surfaces and
     * measuring, then the icon-only tool properties button.
     */
    private final JToolBar createCreationToolbar() {
        JToolBar createToolbar = new JToolBar();
        createToolbar.setLayout(new GridBagLayout());
        createToolbar.setFloatable(false);

        GridBagHelper helper = new GridBagHelper(createToolbar, false, 1, 1);
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_translateTool), d_tools.getToolbarButton(d_rotateTool));
        helper.addRow(d_tools.getToolbarButton(d_mirrorTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_newGridTool), d_tools.getToolbarButton(d_gridSplitterTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_newSlabObstTool), d_tools.getToolbarButton(d_newSlabHoleTool));
        helper.addRow(d_tools.getToolbarButton(d_newWallObstTool), d_tools.getToolbarButton(d_newWallHoleTool));
        helper.addRow(d_tools.getToolbarButton(d_newGridObstTool), d_tools.getToolbarButton(d_newGridHoleTool));
        helper.addRow(d_tools.getToolbarButton(d_newVentTool), d_tools.getToolbarButton(d_newRoomTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_newZoneTool), d_tools.getToolbarButton(d_newInitTool));
        helper.addRow(d_tools.getToolbarButton(d_newPartCloudTool), d_tools.getToolbarButton(d_newPartLocTool));
        helper.addRow(d_tools.getToolbarButton(d_drawPlanarSliceTool), d_tools.getToolbarButton(d_newDevcTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_newHvacNodeTool), d_tools.getToolbarButton(d_newHvacDuctTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));
        helper.addRow(d_tools.getToolbarButton(d_surfPainterTool), d_tools.getToolbarButton(d_surfPickerTool));
        helper.addRow(d_tools.getToolbarButton(d_measureTool));
        helper.addFilledRow(new JSeparator(SwingConstants.HORIZONTAL));

        JButton toolProps = new JButton(d_toolPropsAction);
        toolProps.setText("");
        helper.addRow(toolProps);

        helper.finalizeRows();
        Utils.noToolBarFocus(createToolbar);
        return createToolbar;
    }

    /**
     * Null entries in d_filterActions become separators, so the groups on this toolbar follow the
     * same array layout the FILTER_ constants depend on.
     */
    private final JToolBar createFilterToolbar() {
        JToolBar filterToolbar = new JToolBar();
        filterToolbar.setFloatable(false);
        for (int i = 0; i < d_filterActions.length; ++i) {
            if (d_filterActions[i] == null) {
                filterToolbar.addSeparator();
            } else {
                filterToolbar.add(createToggleButton(d_filterActions[i].action));
            }
        }

        Utils.noToolBarFocus(filterToolbar);
        return filterToolbar;
    }

    /**
     * Builds a new toolbar on each call from the current mode, so d_currViewMode must be set.
     */
    public final JToolBar createGridFilterToolbar() {

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        d_currViewMode.initGridFilterToolbar(this, tb);
        Utils.noToolBarFocus(tb);
        return tb;
    }

    public void setMode(ViewMode newMode) {
        updateActiveViewMode(newMode);
    }

    /**
     * Reapplies preference-driven state. It rebuilds the overlay layouts, which re-reads the
     * buffer preferences, and puts every main and transform geometry scene, plus the manipulator
     * scene, into immediate drawing when vertex buffers are turned off.
     */
    private void updatePrefs() {

        EltaBex app = (EltaBex) Application.getApp();
        initLayouts(d_currViewMode);

        boolean useVB = app.getPrefs().getBoolean(PyroPrefs.PREF_USEVERTEXBUFFERS);
        Consumer<ModelScene> scCon = (scene) -> scene.forceImmediate(!useVB);
        d_mainScenes.getRenderScenes().forEach(scCon);
        d_xformScenes.getRenderScenes().forEach(scCon);
        scCon.accept(d_manipScene);
    }

    /**
     * Get the render component that this View renders to
     */
    public RenderComponent getRenderComponent() {
        return d_renderComp;
    }

    /**
     * Get the render file that this View renders screenshots to
     */
    public RenderFile getScreenshotGenerator() {
        return d_renderFile;
    }

    /**
     * Get the main scene displayed by this model view
     */
    public ModelScene getMainScene() {
        return d_mainScenes.scene;
    }

    /**
     * Get the patch scene
     */
    public ModelScene getPatchScene() {
        return d_mainScenes.patch;
    }

    public CutHolesAction getCutHolesAction() {
        return d_cutHolesAction;
    }

    @Override
    public EltaBexColors getColors() {
        return d_colors;
    }

    @Override
    public void colorChanged(ColorChangedEvent ev) {
        updateColors();
        d_renderComp.repaint();
    }

    /**
     * Pushes the color scheme into the background layer, axes widget, origin, sketch grid and
     * labels. The axes background reuses the first three components of the background color with
     * alpha 0.9, so a white background gives the axes a nearly opaque white box.
     */
    public void updateColors() {
        Color bg = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
        d_colorLayer.setColor(bg);

        float[] components = bg.getComponents(null);
        Color axisBg = new Color(components[0], components[1], components[2], 0.9f);
        d_axes.setBackgroundColor(axisBg);
        d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
        d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
        d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));

        d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
        d_sketchGrid.setColors(d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR), d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
        d_dispMgr.d_labelMan.updateColors(d_colors);
    }
    
    /**
     * Handles one batch of model events with rendering paused. Every draw props object is
     * refreshed first. An EventResult then collects which floor, group and selection-dependent
     * controls need work while snapping, clipping and displays process the batch. Those controls
     * are refreshed after the displays, and the active view's camera is checked last.
     */
    @Override
    public void update(Events evts) {        

        d_renderComp.pauseRender();
        
        d_nDrawProps.update(evts);
        
        for (DrawProps drawProp : d_allProps) {
            drawProp.update(evts);
        }

        EventResult er = new EventResult();

        IEventRecord mcEvts = evts.getEvents(ModelComposite.class);
        // Groups need a refresh on additions, removals, or any change that is not purely a
        // selection change.
        er.d_groupBoxUpdateNeeded |= mcEvts.hasAddedObjs() || mcEvts.hasRemovedObjs() || (mcEvts.hasChangedObjs() && !mcEvts.areChangesExclusiveTo(PyroMod.EVT_SEL)); 

        IEventRecord pobjEvts = evts.getEvents(IPyroObject.class);
        // The selection counts as changed when any object is added or removed, or any object
        // carries a selection event.
        er.d_selectionChanged = pobjEvts.hasAddedObjs() || pobjEvts.hasRemovedObjs() || pobjEvts.containsChange(PyroMod.EVT_SEL);
        
        er.d_floorBoxResetNeeded |= !evts.getAffectedChannels(Floor.class).isEmpty();

        Set<EventChannel> evtChans;
        evtChans = evts.getAffectedChannels(Grid.class);
        for (EventChannel aec : evtChans) {
            d_renderComp.repaint();
            // For example, adding the first mesh to a model that had none gives one mesh overall
            // and one added, so snapping moves to the model grids; adding a second mesh leaves the
            // snapper alone.
            if (!aec.getAddedObjs().isEmpty()) {
                // switch to model grid snapping when the added grids are the only grids
                if (d_mediator.getGridManager().flatten().size() == aec.getAddedObjs().size()) {
                    setActiveSnapper(SNAPPER_MODEL_GRIDS);
                }
            }

            if (aec.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
                updateSketchGridVisibility();
            }
        }
        
        evtChans = evts.getAffectedChannels(SnapToGrid.class);
        for (EventChannel aec : evtChans) {
            if (aec.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
                updateSketchGridVisibility();
                break;
            }
        }
        
        evtChans = evts.getAffectedChannels(PyroMod.class);
        for (EventChannel aec : evtChans) {
            if (aec.containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED)) {
                // floor labels show units
                d_floorBox.revalidate();
            }

            // A replaced model is rebuilt through reset and is also treated as a selection change.
            if (aec.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
                updateParticleOpts();

                d_renderComp.repaint();
                
                er.d_selectionChanged = true;

                // the model was replaced, so do a total resynch
                reset();
            }

            if (aec.containsChange(PyroMod.EVT_PREFS_CHANGED)) {
                updatePrefs();
            }
        }

        evtChans = evts.getAffectedChannels(Particle.class);
        for (EventChannel aec : evtChans) {
            if (aec.hasRemovedObjs() || aec.hasAddedObjs()) {
                updateParticleOpts();
            }
        }

        // After the mesh snapper sees the batch, losing the last mesh while snapping to meshes
        // falls back to the sketch grid.
        d_modelGridSnapper.processEvents(evts);
        if (d_mediator.getGridManager().flatten().isEmpty() && d_currentSnapper == d_modelGridSnapper) {
            setActiveSnapper(SNAPPER_SKETCH_GRID);
        }

        d_clipMgr.processEvents(evts);
        d_dispMgr.processEvents(evts, er);
        
        IEventRecord gridEvts = evts.getEvents(Grid.class);
        // With FDS preview on, a mesh change can change how blocks rasterize. A batch with no
        // removals whose changes are limited to selection, visibility or parent changes updates
        // only the FDSObjects found inside the added meshes' bounds, within 1e-6; if nothing was
        // added, it updates nothing. Any other mesh change re-rasterizes every FDSObject.
        if (isFDSPreviewEnabled() && gridEvts.isModified()) {
            // re-rasterize whenever a grid changes, except for removal-free
            // selection, visibility or parent changes.
            if (!gridEvts.hasRemovedObjs() && gridEvts.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED)) {
                if (gridEvts.hasAddedObjs()) {
                    Set<?> addedObjs = gridEvts.getAddedObjs();
                    Set<FDSObject> fdsObjs = new IdentityHashSet<>();
                    for (Grid grid : (Set<Grid>) addedObjs) {
                        AABox gridSpan = grid.getBounds();
                        // collect the objects within the bounds of the new grid
                        CollResult cr = new CollResult(FDSObject.class);
                        AABoxTest abt = new AABoxTest(gridSpan, 1.0e-6);
                        d_mediator.getGeomLocator().find(abt, cr, true);
                        fdsObjs.addAll(cr.coll);
                    }

                    // update the displays of the objects covered by the new grids
                    if (!fdsObjs.isEmpty()) {
                        d_dispMgr.updateDisplays(fdsObjs);
                        d_renderComp.repaint();
                    }
                }
            } else {
                // re-rasterize the FDS objects
                updateRasterizableObjs();
            }
        }
        
        // A floor box refill from events keeps the current choice when that floor still exists,
        // unlike the switch to All Floors during reset.
        if (er.d_floorBoxResetNeeded) {
            resetFloorBox(false);
        }
        
        if (er.d_groupBoxUpdateNeeded) {
            updateGroupBox();
        }
        
        if (er.d_selectionChanged) {
            updateToolsThatTargetSelectedObjects();
        }

        // Runs after the displays are updated, so a camera change coming from a model replacement
        // or a view edit applies to the refreshed scenes.
        d_cameraModifiedListener.update(evts);

        d_renderComp.resumeRender();
    }

    /**
     * The particle tools are usable only when the model defines at least one particle. If they
     * become unusable while one of them is the current tool, that tool is cancelled.
     */
    public void updateParticleOpts() {
        boolean enableDrawParts = !d_mediator.getPartList().flatten().isEmpty();
        Tool[] drawPartTools = new Tool[] {d_newPartCloudTool, d_newPartLocTool};
        for (Tool tool : drawPartTools) {
            d_tools.getToolbarButton(tool).setEnabled(enableDrawParts);
            if (!enableDrawParts && d_tools.getCurrentTool() == tool) {
                cancelCurrentTool();
            }
        }
    }

    /**
     * True only when the changed composite's flattened size equals the number just added, meaning
     * all its objects are new, and every composite in against is empty. For example, adding the
     * first two obstructions to a model with no meshes gives 2 equal to 2 and returns true. An
     * empty added collection returns false.
     */
    public static <T extends IPyroObject> boolean isCamResetNeeded(Composite<T> changed, Collection<? extends T> added, Composite<?>... against) {

        if (!added.isEmpty() && changed.flatten().size() == added.size()) {
            for (Composite<?> next : against) {
                if (!next.flatten().isEmpty()) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
    
    /**
     * Resynchronizes after a model replacement. It drops all displays and mesh snapping data,
     * refills the floor and group boxes with All Floors chosen, and returns the section box
     * toggles to their starting states. It then rebuilds displays and mesh snapping from the new
     * model, restores the All Floors draw props and applies the new model's active view, with
     * garbage collection requested before and after the rebuild.
     */
    public void reset() {

        // completely rebuild model graphics data based on the
        // data present in the new model.
        d_dispMgr.removeAll();
        d_modelGridSnapper.removeAll();
        System.gc();
        resetFloorBox(true);
        updateGroupBox();

        for (FilterActionInfo a : d_clipFilterActions) {
            a.reset();
        }

        d_dispMgr.addAll();
        d_modelGridSnapper.addAll(d_mediator);
        applyFloorToProps(d_allFloorsFloor);
        initActiveView();

        System.gc();
    }

    /**
     * Finds the preview toggle by type instead of by index, and returns false if the array holds
     * none.
     */
    public boolean isFDSPreviewEnabled() {
        for (FilterActionInfo afa : d_filterActions) {
            if (afa.action instanceof FDSPreviewAction) {
                return afa.action.isSelected();
            }
        }

        return false;
    }

    /**
     * The sketch grid is shown only with an orthographic main camera while it is the active
     * snapper.
     */
    private void updateSketchGridVisibility() {
        boolean vis = d_mainScenes.getCamera() instanceof OrthoCamera && d_currentSnapper == d_sketchGrid;
        d_sketchGrid.setVisibility(vis, vis);
    }

    private void updateOriginVisibility() {
        d_origin.setVisible(d_mainScenes.getCamera() instanceof OrthoCamera && d_showOriginAction.isSelected());
    }
    
    public void addCameraChangeListener(CameraChangeListener ccl) {
        d_cameraChangeListeners.add(ccl);
    }

    public void removeCameraChangeListener(CameraChangeListener ccl) {
        d_cameraChangeListeners.remove(ccl);
    }

    /**
     * Switches the camera of every scene. The main geometry scene holds newCam itself; every other
     * scene, including the main caps, patch and no-clip scenes and all transform scenes, gets a
     * copy, and the axes follow the main camera. Mesh and floor displays, grid and origin
     * visibility, the cursor tool, snapper visibility, clipping and layouts are refreshed next.
     * The listeners are told last, with the camera that was active before the switch.
     */
    private void setMainCamera(Camera newCam) {
        Camera oldCam = getMainView().getCamera();
        // update each scene to use a camera of the same type
        d_backgroundScene.setCamera(newCam.createCopyCam());
        d_gridScene.setCamera(newCam.createCopyCam());
        d_originScene.setCamera(newCam.createCopyCam());
        d_mainScenes.setCamera(newCam);
        d_xformScenes.setCamera(newCam);
        // Replaces the shared camera that the line above gave the transform set's main scene with
        // a copy.
        d_xformScenes.scene.setCamera(newCam.createCopyCam());
        d_manipScene.setCamera(newCam.createCopyCam());
        d_manipToolScene.setCamera(newCam.createCopyCam());
        d_axes.setBaseCamera(d_mainScenes.getCamera());
        // update the grid and floor displays for the new camera
        d_dispMgr.d_gridDispMan.updateDisplays(d_mediator.getGridManager().flatten());
        d_dispMgr.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().flatten());
        updateSketchGridVisibility();
        updateOriginVisibility();
        updateCurrentTool();
        updateSnapperVis();
        // force a clipping update once all scenes use the new camera
        d_clipMgr.forceSceneClippingUpdate();
        // re-layout for the new camera
        initLayouts(d_currViewMode);

        for (CameraChangeListener ccl : d_cameraChangeListeners) {
            ccl.cameraChanged(oldCam, newCam);
        }
    }

    /**
     * Get the current view
     */
    public View getMainView() {
        return d_mainView;
    }

    /**
     * Get the current snapper for our views
     * 
     * @see #SNAPPER_NONE
     */
    public int getCurrentSnapper() {
        // Returns a SNAPPER_ constant only in orthographic views; in perspective it returns -1,
        // whatever snapper is chosen.
        if (d_mainScenes.getCamera() instanceof OrthoCamera) {
            if (d_currentSnapper == null) {
                return SNAPPER_NONE;
            } else if (d_currentSnapper == d_sketchGrid) {
                return SNAPPER_SKETCH_GRID;
            } else {
                return SNAPPER_MODEL_GRIDS;
            }
        } else {
            return -1;
        }
    }

    /**
     * Perspective views always snap to the model grids, regardless of the chosen snapper.
     */
    public IGridSnapper getCurrentSnapperObj() {
        if (d_mainScenes.getCamera() instanceof OrthoCamera) {
            return d_currentSnapper;
        } else {
            return d_modelGridSnapper;
        }
    }

    public void setActiveSnapper(int snapper) {
        setActiveSnapper(snapper, true);
    }

    /**
     * Any value other than SNAPPER_NONE or SNAPPER_SKETCH_GRID selects the model grids.
     * SelectGridAction passes false for updateMenuState, since its own action is already selected.
     * Afterwards, snapper visibility, the spacing action, mesh displays, sketch grid visibility
     * and the cursor tool are all refreshed.
     */
    private void setActiveSnapper(int snapper, boolean updateMenuState) {
        if (snapper == SNAPPER_NONE) {
            d_currentSnapper = null;
            if (updateMenuState) {
                d_noSnapperAction.setSelected(true);
            }
        } else if (snapper == SNAPPER_SKETCH_GRID) {
            d_currentSnapper = d_sketchGrid;
            if (updateMenuState) {
                d_sketchGridAction.setSelected(true);
            }
        } else {
            d_currentSnapper = d_modelGridSnapper;
            if (updateMenuState) {
                d_modelGridsAction.setSelected(true);
            }
        }

        updateSnapperVis();
        d_editGridSizeAction.setEnabled(d_currentSnapper == d_sketchGrid);
        d_dispMgr.d_gridDispMan.updateDisplays(d_mediator.getGridManager().flatten());
        updateSketchGridVisibility();
        updateCurrentTool();
    }

    /**
     * Visibility follows the effective snapper, so in perspective only the mesh snapper is
     * visible.
     */
    private void updateSnapperVis() {
        IGridSnapper activeSnapper = getCurrentSnapperObj();
        d_sketchGrid.setVisible(activeSnapper == d_sketchGrid);
        d_modelGridSnapper.setVisible(activeSnapper == d_modelGridSnapper);
    }

    /**
     * Derives the drawing heights from a floor. With elevation 3 m, wall height 3 m and slab
     * thickness 0.2 m: devices and particle locations go to 3 + 1.5 = 4.5 m, and HVAC nodes to 3 +
     * (3 - 0.5) = 5.5 m. Walls, blocks and vents start at 3 m, with walls and blocks 3 m tall, and
     * slabs start at 3 - 0.2 = 2.8 m with a thickness of 0.2 m.
     */
    protected void applyFloorToProps(Floor benchmarkFloor) {

        d_devcProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation().add(benchmarkFloor.getWallHeight().scale(0.5)));
        d_partLocProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation().add(benchmarkFloor.getWallHeight().scale(0.5)));
        d_hvacNodeProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation().add(benchmarkFloor.getWallHeight().sub(new UnitDouble(0.5, SI.METER))));

        //
        // for the all-floors state, meshes start at the elevation and span the wall height;
        // otherwise they start at the slab bottom and also span the slab thickness
        //
        UnitDouble z = benchmarkFloor == d_allFloorsFloor ? benchmarkFloor.getElevation() : benchmarkFloor.getSlabBottom();
        // For a real floor, meshes also cover the slab: in the example above they start at the
        // slab bottom and are 3 + 0.2 = 3.2 m tall.
        UnitDouble zt = benchmarkFloor == d_allFloorsFloor ? benchmarkFloor.getWallHeight() : benchmarkFloor.getWallHeight().add(benchmarkFloor.getSlabThickness());
        d_gridProps.set(DrawProps.LOCATION, z);
        d_gridProps.set(DrawProps.HEIGHT, zt);

        d_wallProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation());
        d_wallProps.set(DrawProps.HEIGHT, benchmarkFloor.getWallHeight());

        d_blockProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation());
        d_blockProps.set(DrawProps.HEIGHT, benchmarkFloor.getWallHeight());

        d_slabProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation().sub(benchmarkFloor.getSlabThickness()));
        d_slabProps.set(DrawProps.THICKNESS, benchmarkFloor.getSlabThickness());

        d_ventProps.set(DrawProps.LOCATION, benchmarkFloor.getElevation());
    }

    /**
     * A null floor stands for All Floors. In that case the draw props keep their last values, and
     * the mesh displays and the mesh snapper receive null as the active floor.
     */
    protected void setFloor(Floor floor) {
        d_currentFloor = floor;
        if (floor != null) {
            applyFloorToProps(d_currentFloor);
        }

        // update floor scene visibility
        d_dispMgr.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().flatten());
        d_clipMgr.forceSceneClippingUpdate();

        d_dispMgr.d_gridDispMan.setActiveFloor(floor);
        d_modelGridSnapper.setActiveFloor(floor);
    }

    public Floor getCurrentFloor() {
        return d_currentFloor;
    }

    /**
     * Refills the floor box with All Floors first, then the floors in reverse of the CompareLevel
     * order. Listeners are detached while items are removed and added, and reattached before the
     * final selection, so only that selection reaches the floor listener. switchToAll forces All
     * Floors; otherwise the previous floor is kept if the model still contains it.
     */
    private void resetFloorBox(boolean switchToAll) {
        // save off the previous floor
        Floor prevFloor = (Floor) d_floorBox.getSelectedItem();

        // detach the action listeners, or else setting up floor box will
        // trigger a floor change
        ActionListener[] listeners = d_floorBox.getActionListeners();
        for (ActionListener next : listeners) {
            d_floorBox.removeActionListener(next);
        }

        FloorManager floorMgr = d_mediator.getFloorManager();

        d_floorBox.removeAllItems();
        d_floorBox.addItem(d_allFloorsFloor);
        List<Floor> floors = Util.sort(floorMgr.flatten(), new Floor.CompareLevel());
        for (int i = floors.size() - 1; i >= 0; --i) {
            d_floorBox.addItem(floors.get(i));
        }

        // revalidate the toolbar while the listeners are detached
        if (d_editToolbar != null) {
            d_editToolbar.revalidate();
        }

        // restore the listeners
        for (ActionListener listener : listeners) {
            d_floorBox.addActionListener(listener);
        }

        // attempt to restore the previously selected choice (which could have
        // been removed from the list, if it was deleted).        
        if (switchToAll) {
            d_floorBox.setSelectedItem(d_allFloorsFloor);
        } else {
            boolean containsPrev = prevFloor != null ? floorMgr.containsDeep(prevFloor) : false;
            if (containsPrev) {
                d_floorBox.setSelectedItem(prevFloor);
            } else {
                d_floorBox.setSelectedItem(d_allFloorsFloor);
            }
        }

        d_floorBox.setMaximumSize(d_floorBox.getPreferredSize());
    }

    /**
     * Points the group box at the current obstruction hierarchy, then removes and re-adds it at
     * the same index in its parent so the parent refreshes it. The box must already sit in the
     * group toolbar, which the constructor builds before the first call.
     */
    private void updateGroupBox() {

        ModelComposite groupHier = d_mediator.getObstructions();

        d_groupBox.setRoot(groupHier);
        d_groupBox.setMaximumSize(d_groupBox.getPreferredSize());

        // re-add the combo box to its parent at the same position,
        // so that the parent refreshes it.
        for (int i = 0; i < d_groupBox.getParent().getComponentCount(); ++i) {
            Component component = d_groupBox.getParent().getComponent(i);
            if (component == d_groupBox) {
                Container parentPanel = d_groupBox.getParent();
                parentPanel.remove(i);
                parentPanel.add(d_groupBox, i);
                break;
            }
        }
    }

    /**
     * Get the geometry bounds for the model geometry in this view
     */
    public AABox getModelSceneBounds() {
        // Covers the main geometry scenes, background images and the grid scene; the transform,
        // manipulator and origin scenes are not included.
        BoundsCalculator modelObjBounds = new BoundsCalculator();
        d_mainScenes.getBounds(modelObjBounds);
        modelObjBounds.add(d_backgroundScene);
        modelObjBounds.add(d_gridScene);
        return modelObjBounds.getBounds();
    }

    /**
     * Refits the current mode's camera to the whole model with autoFill true; the overload below
     * fits to the given objects with autoFill false.
     */
    public void resetCurrentCamera() {
        d_currViewMode.resetCurrentCamera(this, getModelSceneBounds(), true);
    }

    public void resetCurrentCamera(Collection<? extends Object3D> objs3d) {
        Object3D[] leaves = objs3d.toArray(new Object3D[objs3d.size()]);
        BoundsCalculator hackBounds = new BoundsCalculator();
        hackBounds.add(leaves);
        d_currViewMode.resetCurrentCamera(this, hackBounds.getBounds(), false);
    }

    /**
     * Fill the camera's view frustum with the model objects visible to this camera
     */
    public void fillCamera() {
        AABox modelBounds = getModelSceneBounds();
        fillCameras(modelBounds, d_mainView.getCamera());
    }

    /**
     * Fill the view frustums of the given cameras with the given AA box's bounds.
     * 
     * @param box the box to fill the view with
     */
    public void fillCameras(AABox box, Camera... cams) {
        for (Camera cam : cams) {
            AABox ezBox = new AABox(box);
            // Each camera works on its own copy of the box, adjusted by ensureValidForReset with
            // 5.0, then fills its view using the render component's current pixel size.
            cam.ensureValidForReset(ezBox, 5.0);
            cam.fillView(ezBox, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    public void beginWaitCursor() {
        EltaBex.getApp().beginWaitCursor();
    }

    public void endWaitCursor() {
        EltaBex.getApp().endWaitCursor();
    }

    /**
     * Get an obstruction group that a new obstruction should be added to, if applicable
     */
    public ModelComposite getNewObstructionGroup() {
        return (ModelComposite) d_groupBox.getSelectedItem();
    }

    public MutuallyExclusiveAction getNoGridAction() {
        return d_noSnapperAction;
    }

    public MutuallyExclusiveAction getSketchGridAction() {
        return d_sketchGridAction;
    }

    public MutuallyExclusiveAction getModelGridsAction() {
        return d_modelGridsAction;
    }

    public guiStatusBar getStatusBar() {
        return d_statusBar;
    }

    public BooleanAction getShowGuidesAction() {
        return d_showGuidesAction;
    }

    /**
     * Get a collection of BooleanActions that toggle the section box state in the view
     */
    public Collection<BooleanAction> getClipFilterActions() {
        return theUtil.map(Arrays.asList(d_clipFilterActions), fai -> fai.action);
    }
    
    public BooleanAction getShowPointerAction() {
        return d_showPointerAction;
    }
    
    public EditSnapSize getEditSnapSizeAction() {
        return d_editGridSizeAction;
    }

    public BooleanAction getShowOriginAction() {
        return d_showOriginAction;
    }

    public ManageFloorsAction getManageFloorsAction() {
        return d_manageFloorsAction;
    }

    public BooleanAction getShowBGImagesAction() {
        return d_showBackgroundImages;
    }
    
    public BooleanAction getUseSVNavAction() {
        return d_useSVNavAction;
    }
    
    public ResetToAllObjectsAction getResetToAllAction() {
        return d_resetToAllAction;
    }
    
    public ResetToSelectedObjectsAction getResetToSelectedAction() {
        return d_resetToSelectedAction;
    }
    
    public FillViewAction getFillViewAction() {
        return d_fillViewAction;
    }

    public BooleanAction getShowAppearancesAction() {
        return d_showAppearancesAction;
    }

    public BooleanAction getShowOutlinesAction() {
        return d_showOutlinesAction;
    }

    public BooleanAction getUseSmoothShadingAction() {
        return d_useSmoothLightingAction;
    }

    public BooleanAction getDrawWireframeAction() {
        return d_wireframeAction;
    }

    /**
     * Save the view options to the preferences.
     */
    public void savePreferences() {

        PyroPrefs.set(PyroPrefs.ShowGridProp, d_showGridDivsAction.isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowBoundaryProp, d_showGridBoundaryAction.isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowBoundaryLinesProp, d_showGridOutlinesAction.isSelected(), false);

        PyroPrefs.set(PyroPrefs.ShowSystemMouseProp, getShowPointerAction().isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowGuidesProp, getShowGuidesAction().isSelected(), false);
        PyroPrefs.set(PyroPrefs.ShowOriginProp, getShowOriginAction().isSelected(), false);

        PyroPrefs.set(PyroPrefs.UseSVNavProp, getUseSVNavAction().isSelected(), false);

        // Both modes' render options are written, each to its own 2D or 3D key, next to the
        // toggles and the hole cutting flag.
        ISceneRenderOptions rOpt2D = d_mode2d.getRenderOptions(this);
        ISceneRenderOptions rOpt3D = d_mode3d.getRenderOptions(this);
        
        PyroPrefs.set(PyroPrefs.DrawWireframeProp2D, rOpt2D.get(ISceneRenderOptions.DRAW_WIREFRAME), false);
        PyroPrefs.set(PyroPrefs.DrawWireframeProp3D, rOpt3D.get(ISceneRenderOptions.DRAW_WIREFRAME), false);
        
        PyroPrefs.set(PyroPrefs.ShowAppearancesProp2D, rOpt2D.get(ISceneRenderOptions.DRAW_MATERIALS), false);
        PyroPrefs.set(PyroPrefs.ShowAppearancesProp3D, rOpt3D.get(ISceneRenderOptions.DRAW_MATERIALS), false);
        
        PyroPrefs.set(PyroPrefs.ShowOutlinesProp2D, rOpt2D.get(ISceneRenderOptions.DRAW_OUTLINES), false);
        PyroPrefs.set(PyroPrefs.ShowOutlinesProp3D, rOpt3D.get(ISceneRenderOptions.DRAW_OUTLINES), false);

        PyroPrefs.set(PyroPrefs.UseSmoothLightingProp2D, rOpt2D.get(ISceneRenderOptions.SMOOTH_LIGHTING), false);
        PyroPrefs.set(PyroPrefs.UseSmoothLightingProp3D, rOpt3D.get(ISceneRenderOptions.SMOOTH_LIGHTING), false);

        PyroPrefs.set(PyroPrefs.PREF_CUT_HOLES, d_drawProps.cutHoles(), false);
    }

    public JToolBar getViewOptionsToolbar() {
        return d_viewOptionsToolbar;
    }
    
    public JToolBar getFloorToolbar() {
        return d_floorToolbar;
    }

    public JToolBar getClipPlanesToolbar() {
        return d_editClipPlanesToolbar;
    }

    public JToolBar getGroupToolbar() {
        return d_groupToolbar;
    }

    public JToolBar getEditToolbar() {
        return d_editToolbar;
    }

    /**
     * Delegates to the current mode's camera toolbar, which the mode builds once and then caches.
     */
    public JToolBar getViewToolbar() {
        return d_currViewMode.getCameraToolbar(this);
    }

    public JToolBar getCreateToolbar() {
        return d_createToolbar;
    }

    public JToolBar getFilterToolbar() {
        return d_filterToolbar;
    }

    /**
     * Builds a new toolbar on every call.
     */
    public JToolBar getGridFilterToolbar() {
        return createGridFilterToolbar();
    }
    
    /**
     * Returns null for text-only actions, so their SMALL_ICON stays empty and the button keeps its
     * text.
     */
    private static Icon newVisIcon(Icon ico, Icon ol) {
        if (ico == null) {
            return null;
        }

        return new DecoratedIcon(ico, ol, 3);
    }
    
    /**
     * Re-rasterizes every FDSObject in the obstruction hierarchy under a wait cursor.
     */
    private void updateRasterizableObjs() {
        EltaBex.getApp().beginWaitCursor();
        Collection<FDSObject> rasterObjs = d_mediator.getObstructions().flatten(FDSObject.class);
        d_dispMgr.d_geomDispMan.updateDisplays(rasterObjs);
        EltaBex.getApp().endWaitCursor();
    }

    /**
     * The roam tool gets the current model bounds. Any CursorTool gets the guide and pointer
     * toggles and the main view, and becomes the only entry of the tool overlay. A tool that is
     * not a CursorTool leaves the overlay as it was.
     */
    private void updateCurrentTool() {

        Tool tool = d_tools.getCurrentTool();

        if (tool == d_modGameRoamTool.tool) {
            AABox box = getModelSceneBounds();
            ((RoamFunc) d_modGameRoamTool.tool.getFunction()).setModelBounds(box);
        }

        // update our guides and set the view
        if (tool instanceof CursorTool) {
            CursorTool cTool = (CursorTool) tool;
            cTool.setGuidesVisible(d_showGuidesAction.isSelected());
            cTool.setPointerVisible(d_showPointerAction.isSelected());
            cTool.setView(getMainView());
            d_toolLayer.clear();
            d_toolLayer.add(cTool);
        }
    }

    public ClippingManager getClipManager() {
        return d_clipMgr;
    }

    /**
     * Should obstructions be drawn with holes cut away from them?
     */
    public boolean isHoleCuttingEnabled() {
        return d_drawProps.cutHoles();
    }

    private static String getSnappingName(int snappingMode) {

        if (snappingMode == SNAPPER_NONE) {
            return Intl.intl("Disable Grid Snapping");
        } else if (snappingMode == SNAPPER_SKETCH_GRID) {
            return Intl.intl("Snap to Sketch Grid");
        } else {
            return Intl.intl("Snap to Model Grids");
        }
    }

    public Action getToolPropsAction() {
        return d_toolPropsAction;
    }

    /**
     * Each 2D preset gets its own camera from this call, looking from (0,0,1) toward the origin
     * with +Y up and a far distance of 10000.
     */
    private static OrthoCamera newOrthoCam() {
        return new OrthoCamera(new Point3d(0., 0., 1.), new Point3d(0., 0., 0.), new Vector3d(0., 1., 0.), 0., 10000., 10.);
    }

    public IAnimSession getAnimSession() {
        return d_animSession;
    }

    public IDeviceManager getDevices() {
        return d_tools.getDevices();
    }
    
    /**
     * Reads the object filter toggles through the FILTER_ indices, which skip slot 0, the FDS
     * preview, and the separator slots.
     */
    public ModelViewFilterProps getFilterProps() {
        return new ModelViewFilterProps(d_filterActions[FILTER_OBSTRUCTIONS].getState(),
                                        d_filterActions[FILTER_HOLES].getState(),
                                        d_filterActions[FILTER_VENTS].getState(),
                                        d_filterActions[FILTER_INIT].getState(),
                                        d_filterActions[FILTER_PARTCLOUDS].getState(),
                                        d_filterActions[FILTER_DEVICES].getState(),
                                        d_filterActions[FILTER_HVAC].getState(),
                                        d_filterActions[FILTER_ZONES].getState(),
                                        d_filterActions[FILTER_STATISTICS].getState(),
                                        d_filterActions[FILTER_SLICES].getState(),
                                        d_filterActions[FILTER_LABELS].getState(),
                                        d_filterActions[FILTER_CAD].getState(),
                                        d_filterActions[FILTER_CAMERAS].getState());
    }

    /**
     * Pushes a saved filter set back into the same toggles that getFilterProps reads.
     */
    public void setViewFilters(ModelViewFilterProps mvfp) {
        d_filterActions[FILTER_OBSTRUCTIONS].setState(mvfp.showObstructions);
        d_filterActions[FILTER_HOLES].setState(mvfp.showHoles);
        d_filterActions[FILTER_VENTS].setState(mvfp.showVents);
        d_filterActions[FILTER_INIT].setState(mvfp.showInit);
        d_filterActions[FILTER_PARTCLOUDS].setState(mvfp.showClouds);
        d_filterActions[FILTER_DEVICES].setState(mvfp.showDevices);
        d_filterActions[FILTER_HVAC].setState(mvfp.showHvac);
        d_filterActions[FILTER_ZONES].setState(mvfp.showZones);
        d_filterActions[FILTER_STATISTICS].setState(mvfp.showStats);
        d_filterActions[FILTER_SLICES].setState(mvfp.showSlices);
        d_filterActions[FILTER_LABELS].setState(mvfp.showLabels);
        d_filterActions[FILTER_CAD].setState(mvfp.showCad);
        d_filterActions[FILTER_CAMERAS].setState(mvfp.showCameras);
    }
    
    /**
     * Serializable snapshot of the object filter toggles. The no-argument form matches the
     * toggles' starting states, with zones, statistics and cameras hidden.
     */
    public static class ModelViewFilterProps implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final boolean showObstructions;
        public final boolean showHoles;
        public final boolean showVents;
        public final boolean showInit;
        public final boolean showClouds;
        public final boolean showDevices;
        public final boolean showHvac;
        public final boolean showZones;
        public final boolean showStats;
        public final boolean showSlices;
        public final boolean showLabels;
        public final boolean showCad;
        public final boolean showCameras;
        
        public ModelViewFilterProps() {
            // a true state shows the associated objects
            this(true, true, true, true, true, true, true, false, false, true, true, true, false);
        }
        
        public ModelViewFilterProps(boolean showObstructions, boolean showHoles, boolean showVents, boolean showInit, boolean showClouds, boolean showDevices, boolean showHvac, boolean showZones, boolean showStats, boolean showSlices, boolean showLabels, boolean showCad, boolean showCameras) {
            this.showObstructions = showObstructions;
            this.showHoles = showHoles;
            this.showVents = showVents;
            this.showInit = showInit;
            this.showClouds = showClouds;
            this.showDevices = showDevices;
            this.showHvac = showHvac;
            this.showZones = showZones;
            this.showStats = showStats; 
            this.showSlices = showSlices;
            this.showLabels = showLabels;
            this.showCad = showCad;
            this.showCameras = showCameras;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ModelViewFilterProps)) {
                return false;
            }
            
            ModelViewFilterProps p = (ModelViewFilterProps) o;
            return this.showObstructions == p.showObstructions &&
                    this.showHoles == p.showHoles &&
                    this.showVents == p.showVents &&
                    this.showInit == p.showInit &&
                    this.showClouds == p.showClouds &&
                    this.showDevices == p.showDevices &&
                    this.showHvac == p.showHvac &&
                    this.showZones == p.showZones &&
                    this.showStats == p.showStats &&
                    this.showSlices == p.showSlices &&
                    this.showLabels == p.showLabels &&
                    this.showCad == p.showCad &&
                    this.showCameras == p.showCameras;
        }      
    }
    
    /**
     * Applies view changes after each batch. A model replacement reapplies the active view with a
     * mode fallback; otherwise, a camera change reapplies it only when the view stores a mode.
     */
    private class ViewModifiedListener {
        
        public ViewModifiedListener() {
        }
        
        public void update(Events events) {
            if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) {
                initActiveView();
            } else if (eltabex.domain.view.View.isCamChanged(d_mediator, events)) {
                updateActiveView();
            }
        }
    }

    /**
     * Tracks which mouse buttons are held: a press adds the button number and a release removes
     * it, so getAnyPressed is true while at least one button is down.
     */
    private static class MouseButtons extends MouseAdapter {

        private final Set<Integer> d_pressedBtns;

        public MouseButtons() {
            d_pressedBtns = new HashSet<>();
        }

        @Override
        public void mousePressed(MouseEvent me) {
            d_pressedBtns.add(me.getButton());
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            d_pressedBtns.remove(me.getButton());
        }

        public boolean getAnyPressed() {
            return !d_pressedBtns.isEmpty();
        }
    }

    /**
     * Orthographic mode. It works with one 2D preset at a time, starting at Top, and offers a
     * drop-down of actions that switch presets. It uses the 2D select tool, rejects the 3D select,
     * orbit and roam tools, and enables the room and wall tools only in the top and bottom views.
     */
    public static class ViewMode2D extends AViewMode {

        /** the entries in the drop-down menus for changing the camera */
        private final Map<PredefCam,ChangeViewListener> d_cameraActionMap;
        /** currently active camera */
        private PredefCam d_currCam = null;

        public ViewMode2D(ModelView mainView) {
            super(createRenderOptions());
            d_currCam = PredefCam.TOP_2D;        
            d_cameraActionMap = new IdentityHashMap<>();
            // One switching action per 2D preset, built once here and reused each time the toolbar
            // is built.
            for (PredefCam next : getCams()) {
                ChangeViewListener cvl = new ChangeViewListener(mainView, next);
                d_cameraActionMap.put(next, cvl);
            }
        }

        @Override
        public Camera getCamera(ModelView mv) {
            return d_currCam.cam;
        }

        /**
         * Render options start from the 2D preferences, kept separate from the 3D ones.
         */
        private static SceneRenderOptions createRenderOptions() {
            SceneRenderOptions srd = new SceneRenderOptions();
            srd.setLightingEnabled(true);
            srd.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp2D));
            srd.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp2D));
            srd.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp2D));
            srd.setSmoothLightingEnabled(PyroPrefs.getBoolean(PyroPrefs.UseSmoothLightingProp2D));
            return srd;
        }

        /**
         * Stacks the 2D passes. On screen, background, grid and origin, and geometry go inside a
         * quick save/restore layer, while the manipulator tool scene and a depth-only pass over
         * all geometry go outside it. For screenshots the same passes go straight into the layout.
         * The depth-only pass includes the tool scene, which the saved geometry pass does not.
         */
        @Override
        public void initLayout(ModelView mv, OverlayLayout layout, boolean forRender) {
            OverlayLayout saveRestoreTarget;

            if (forRender) {
                QuickSaveRestoreLayer saveRestoreLayer = createQuickRestoreLayout();
                saveRestoreTarget = new OverlayLayout();
                saveRestoreLayer.setLayoutManager(saveRestoreTarget);
                layout.add(saveRestoreLayer);
            } else {
                saveRestoreTarget = layout;
            }

            List<ModelScene> geomScenes = new ArrayList<>();
            mv.d_mainScenes.getRenderScenes(geomScenes);
            mv.d_xformScenes.getRenderScenes(geomScenes);
            geomScenes.add(mv.d_manipScene);

            saveRestoreTarget.add(mv.d_colorLayer);

            // draw the background.
            saveRestoreTarget.add(new BasicRenderer(mv.d_backgroundScene));

            // draw the grid/origin.
            saveRestoreTarget.add(new BasicRenderer(mv.d_gridScene.getCamera(), mv.d_gridScene, mv.d_originScene));

            saveRestoreTarget.add(new ClearableBackground(false, true));

            // draw our main geometry scenes.
            saveRestoreTarget.add(new BasicRenderer(mv.d_mainScenes.getCamera(), geomScenes.toArray(new IRenderable[geomScenes.size()])));

            layout.add(new ClearableBackground(false, true));

            // add the manip tool scene
            layout.add(new BasicRenderer(mv.d_manipToolScene));
            geomScenes.add(mv.d_manipToolScene);

            // draw the geometry scenes again in Z_FIT_ONLY mode
            BasicRenderer r = new BasicRenderer(mv.d_mainScenes.getCamera(), geomScenes.toArray(new IRenderable[geomScenes.size()]));
            r.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
            layout.add(r);
        }

        @Override
        public void initGridFilterToolbar(ModelView mv, JToolBar toolbar) {
            // the 2D view has only the outline toggle
            toolbar.add(createToggleButton(mv.d_showGridOutlinesAction));
        }

        @Override
        public JToolBar createCameraToolbar(ModelView mv) {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            List clvs = new ArrayList<>();
            for (PredefCam next : getCams()) {
                ChangeViewListener clv = d_cameraActionMap.get(next);
                clvs.add(clv);
            }

            toolbar.add(new DropDownButton(clvs));
            Utils.noToolBarFocus(toolbar);
            return toolbar;
        }

        @Override
        protected Tool getDefaultTool(ModelView mv) {
            return mv.d_manipTool2D.tool;
        }

        @Override
        public Predicate<Tool> getToolFilter(ModelView mv) {

            Predicate<Tool> pred = Filters.reject(
                    mv.d_manipTool3D.tool,
                    mv.d_orbitTool.tool,
                    mv.d_modGameRoamTool.tool);

            return pred;
        }
        
        private class ChangeViewListener extends guiAction {
            private final ModelView d_mv;
            private PredefCam d_camera;

            public ChangeViewListener(ModelView mv, PredefCam camera) {
                super(camera.name, camera.icon);
                d_mv = mv;
                putValue(Action.SHORT_DESCRIPTION, String.format(Intl.intl("Show %s View"), camera.name));
                d_camera = camera;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                setCamera(d_mv, d_camera);
                d_mv.d_renderComp.repaint();
            }
        }

        /**
         * The display manager learns the mode first, then the base class restores the tool and
         * render options, and finally the stored preset becomes the main camera.
         */
        @Override
        public void activate(ModelView mv) {
            mv.d_dispMgr.updateMode(this);
            super.activate(mv);
            setCamera(mv, d_currCam);
        }

        /**
         * Turns the room and wall tools back on, because ViewMode3D never changes their enabled
         * state.
         */
        @Override
        public void deactivate(ModelView mv) {
            setDrawingToolsEnabled(mv, true);
            super.deactivate(mv);
        }

        /**
         * Refits every 2D preset camera, not just the current one, so the other presets are
         * already fitted when chosen.
         */
        @Override
        public void resetAllCameras(ModelView mv, AABox bounds, boolean autoFill) {
            resetCameras(mv, bounds, autoFill, getCams());
        }

        @Override
        public void resetCurrentCamera(ModelView mv, AABox bounds, boolean autoFill) {
            resetCameras(mv, bounds, autoFill, d_currCam);
        }

        protected Collection<PredefCam> getCams() {
            return PredefCam.get(pc -> pc.is2D());
        }

        /**
         * Moving to a different preset cancels the active tool; reselecting the current preset
         * does not. Either way, the preset camera is installed through setMainCamera.
         */
        public void setCamera(ModelView mv, PredefCam changeToCam) {
            PredefCam oldCam = d_currCam;
            d_currCam = changeToCam;
            // the drawing tools are only enabled for top/bottom views
            setDrawingToolsEnabled(mv, changeToCam == PredefCam.TOP_2D || changeToCam == PredefCam.BOTTOM_2D);
            if (oldCam != changeToCam) {
                // cancel the current tool when the camera changes
                mv.cancelCurrentTool();
            }

            mv.setMainCamera(changeToCam.cam);
        }

        private void setDrawingToolsEnabled(ModelView mv, boolean enabled) {
            mv.d_tools.getToolAction(mv.d_newRoomTool).setEnabled(enabled);
            mv.d_tools.getToolAction(mv.d_newWallObstTool).setEnabled(enabled);
            mv.d_tools.getToolAction(mv.d_newWallHoleTool).setEnabled(enabled);
        }
    }

    /**
     * Preset camera directions. All 3D entries share s_perspCam, so resetting any of them moves
     * the one perspective camera; each 2D entry owns its own orthographic camera, which keeps its
     * position. resetZ and resetY are the two vectors passed to Camera.reset for the preset.
     */
    public enum PredefCam {

        TOP_3D(Intl.intl("Top"), s_perspCam, GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif"),
        BOTTOM_3D(Intl.intl("Bottom"), s_perspCam, GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif"),
        FRONT_3D(Intl.intl("Front"), s_perspCam, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif"),
        BACK_3D(Intl.intl("Back"), s_perspCam, GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif"),
        LEFT_3D(Intl.intl("Left"), s_perspCam, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif"),
        RIGHT_3D(Intl.intl("Right"), s_perspCam, GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif"),
        TOP_2D(Intl.intl("Top"), newOrthoCam(), GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif"),
        BOTTOM_2D(Intl.intl("Bottom"), newOrthoCam(), GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif"),
        FRONT_2D(Intl.intl("Front"), newOrthoCam(), GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif"),
        BACK_2D(Intl.intl("Back"), newOrthoCam(), GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif"),
        LEFT_2D(Intl.intl("Left"), newOrthoCam(), GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif"),
        RIGHT_2D(Intl.intl("Right"), newOrthoCam(), GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif");

        public final String name;
        public final Camera cam;
        public final Vector3d resetZ;
        public final Vector3d resetY;
        public final Icon icon;

        private PredefCam(String name, Camera cam, Vector3d resetZ, Vector3d resetY, String iconName) {
            this.name = name;
            this.cam = cam;
            this.resetZ = resetZ;
            this.resetY = resetY;
            this.icon = PyroGuiUtil.loadTeciIcon(iconName);
        }

        public boolean is3D() {
            return cam instanceof PerspectiveCamera;
        }

        public boolean is2D() {
            return cam instanceof OrthoCamera;
        }

        public static Collection<PredefCam> get(Predicate<PredefCam> test) {
            return theUtil.filter(Arrays.asList(values()), test);
        }
    }
    
    /**
     * Perspective mode. It always uses s_perspCam, defaults to the orbit tool and hides only the
     * 2D select tool. Its camera actions reset the shared camera to a preset direction fitted to
     * the model.
     */
    public static class ViewMode3D extends AViewMode {
        
        public ViewMode3D() {
            super(createRenderOptions());
        }

        private static SceneRenderOptions createRenderOptions() {
            SceneRenderOptions srd = new SceneRenderOptions();
            srd.setLightingEnabled(true);
            srd.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp3D));
            srd.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp3D));
            srd.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp3D));
            srd.setSmoothLightingEnabled(PyroPrefs.getBoolean(PyroPrefs.UseSmoothLightingProp3D));  
            return srd;
        }

        @Override
        public Camera getCamera(ModelView mv) {
            return s_perspCam;
        }

        @Override
        protected Tool getDefaultTool(ModelView mv) {
            return mv.d_orbitTool.tool;
        }

        @Override
        public Predicate<Tool> getToolFilter(ModelView mv) {
            Predicate<Tool> pred = Filters.reject(mv.d_manipTool2D.tool);
            return pred;
        }

        /**
         * The camera is switched before the display manager and tool are updated, the reverse of
         * ViewMode2D, which installs its camera last.
         */
        @Override
        public void activate(ModelView mv) {
            mv.setMainCamera(s_perspCam);
            mv.d_dispMgr.updateMode(this);
            super.activate(mv);
        }

        @Override
        public void deactivate(ModelView mv) {
            super.deactivate(mv);
        }

        /**
         * Both reset forms refit the shared perspective camera to look from the top preset.
         */
        @Override
        public void resetAllCameras(ModelView mv, AABox bounds, boolean autoFill) {
            resetCameras(mv, bounds, autoFill, PredefCam.TOP_3D);
        }

        @Override
        public void resetCurrentCamera(ModelView mv, AABox bounds, boolean autoFill) {
            resetCameras(mv, bounds, autoFill, PredefCam.TOP_3D);
        }

        /**
         * Like the 2D layout, but without the background, grid and origin scenes: the saved layer
         * holds only the color layer and the geometry, and the depth-only pass again adds the
         * manipulator tool scene.
         */
        @Override
        public void initLayout(ModelView mv, OverlayLayout layout, boolean forRender) {
            OverlayLayout saveRestoreTarget;
            if (forRender) {
                QuickSaveRestoreLayer saveRestoreLayer = createQuickRestoreLayout();
                saveRestoreTarget = new OverlayLayout();
                saveRestoreLayer.setLayoutManager(saveRestoreTarget);
                layout.add(saveRestoreLayer);
            } else {
                saveRestoreTarget = layout;
            }
            
            List<ModelScene> geomScenes = new ArrayList<>();
            mv.d_mainScenes.getRenderScenes(geomScenes);
            mv.d_xformScenes.getRenderScenes(geomScenes);
            geomScenes.add(mv.d_manipScene);

            saveRestoreTarget.add(mv.d_colorLayer);

            BasicRenderer mainR = new BasicRenderer(s_perspCam, geomScenes.toArray(new IRenderable[geomScenes.size()]));
            saveRestoreTarget.add(mainR);

            layout.add(new ClearableBackground(false, true));

            // add the manip tool scene
            layout.add(new BasicRenderer(mv.d_manipToolScene));
            geomScenes.add(mv.d_manipToolScene);

            // draw the geometry scenes again in Z_FIT_ONLY mode
            BasicRenderer renderer = new BasicRenderer(s_perspCam, geomScenes.toArray(new IRenderable[geomScenes.size()]));
            renderer.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
            layout.add(renderer);
        }

        protected Collection<PredefCam> getCams() {
            return PredefCam.get(pc -> pc.is3D());
        }

        @Override
        public void initGridFilterToolbar(ModelView mv, JToolBar toolbar) {
            // perspective has all three toggles
            toolbar.add(createToggleButton(mv.d_showGridDivsAction));
            toolbar.add(createToggleButton(mv.d_showGridBoundaryAction));
            toolbar.add(createToggleButton(mv.d_showGridOutlinesAction));
        }

        /**
         * New actions are made on each call, but getCameraToolbar calls this only once per mode.
         */
        @Override
        public JToolBar createCameraToolbar(ModelView mv) {
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            List clvs = new ArrayList<>();
            for (PredefCam next : getCams()) {
                ChangeViewListener clv = new ChangeViewListener(mv, next);
                clvs.add(clv);
            }

            toolbar.add(new DropDownButton(clvs));
            Utils.noToolBarFocus(toolbar);
            return toolbar;
        }

        /**
         * Resets the shared perspective camera to this preset's direction, fitted to the current
         * model bounds.
         */
        private class ChangeViewListener extends guiAction {
            private final ModelView d_mv;
            private PredefCam d_camera;

            public ChangeViewListener(ModelView mv, PredefCam camera) {
                super(camera.name, camera.icon);
                d_mv = mv;
                putValue(Action.SHORT_DESCRIPTION, String.format(Intl.intl("Reset to %s View"), camera.name));
                d_camera = camera;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AABox bounds = d_mv.getModelSceneBounds();
                AViewMode.resetCameras(d_mv, bounds, true, d_camera);
                d_mv.d_renderComp.repaint();
            }
        }
    }
    
    /**
     * Behaviour shared by both modes: render options for the main, patch and no-clip scenes, the
     * tool to restore on activation, the lazily built camera toolbar, and camera fitting.
     */
    public static abstract class AViewMode implements ModelView.IViewMode {

        public static final boolean USE_NEGATIVE_POLYOFFSET = false;

        /** the rendering options for the root 3D scene */
        private final SceneRenderOptions d_renderOptions;
        /** the rendering options for the patch scene */
        private final SceneRenderOptions d_patchRenderOptions;
        /** the rendering options for the noclip scene */
        private final SceneRenderOptions d_noclipRenderOptions;

        /** the last tool used by the view */
        private Tool d_lastTool;
        /** the camera toolbar for the view, created lazily */
        private JToolBar d_toolbar;

        public AViewMode(SceneRenderOptions opts) {
            d_lastTool = null;
            d_toolbar = null;
            d_renderOptions = opts;
            // Patch options start as a clone of the main options, so the two sets can then differ
            // in polygon offset.
            d_patchRenderOptions = d_renderOptions.clone();

            // the noclip scene draws outlines
            d_noclipRenderOptions = new SceneRenderOptions();
            // The no-clip options are built fresh with outlines on, instead of copying the mode's
            // preferences.
            d_noclipRenderOptions.setDrawOutlines(true);

            updateOffset();
        }

        @Override
        public ISceneRenderOptions getRenderOptions(ModelView mv) {
            return new MultiSceneRenderOptions(d_renderOptions, d_patchRenderOptions);
        }

        /**
         * For the active mode this is the tool manager's root tool. For an inactive mode it is the
         * tool it last had, or its default tool before it was ever activated.
         */
        @Override
        public Tool getNavTool(ModelView mv) {
            if (mv.d_currViewMode == this) {
                return mv.d_tools.getRootTool();
            }

            // without a last tool, fall back to the default
            if (d_lastTool == null) {
                return getDefaultTool(mv);
            }

            return d_lastTool;
        }

        @Override
        public void updateOffset() {
            // patches get less polygon offset than the main scene
            d_renderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {1.f, 1.f});
            d_renderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0.f, 0.f});
            d_patchRenderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {0.5f, 0.5f});
            d_patchRenderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0.0f, 0.0f});
        }

        protected abstract JToolBar createCameraToolbar(ModelView mv);

        protected abstract Tool getDefaultTool(ModelView mv);

        /**
         * Restores the last tool, or the default on first use, and hides the buttons of tools the
         * mode rejects, such as orbit and roam in 2D. It then pushes the mode's render options
         * into the scenes and view option toggles and reapplies the polygon offsets.
         */
        @Override
        public void activate(ModelView mv) {
            
            if (d_lastTool == null) {
                d_lastTool = getDefaultTool(mv);               
            }
            
            mv.d_tools.setCurrentTool(d_lastTool);

            // hide the buttons of the tools this mode doesn't accept
            for (Tool tool : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate())) {
                mv.d_tools.getToolbarButton(tool).setVisible(false);
            }

            applyRenderOptions(mv, d_renderOptions, d_patchRenderOptions, d_noclipRenderOptions);

            updateOffset();
        }

        /**
         * Stores the current tool for the next activation and shows the buttons hidden on
         * activation. updateActiveViewMode calls it before activating the other mode.
         */
        @Override
        public void deactivate(ModelView mv) {

            // update the last tool for re-activation
            d_lastTool = mv.d_tools.getCurrentTool();

            // make all our hidden tool buttons visible
            for (Tool tool : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate())) {
                mv.d_tools.getToolbarButton(tool).setVisible(true);
            }
        }

        /**
         * The toggles are set from the options after those options reach the scenes, so the view
         * option buttons reflect the mode being entered.
         */
        private void applyRenderOptions(ModelView mv, SceneRenderOptions opts, SceneRenderOptions patchOpts, SceneRenderOptions noClipOpts) {
            mv.d_xformScenes.setDrawProps(opts, patchOpts, noClipOpts);
            mv.d_mainScenes.setDrawProps(opts, patchOpts, noClipOpts);
            mv.d_manipScene.setDrawProps(opts);

            mv.d_useSmoothLightingAction.setSelected(opts.useSmoothLighting());
            mv.d_showAppearancesAction.setSelected(opts.showMaterials());
            mv.d_showOutlinesAction.setSelected(opts.drawOutlines());
            mv.d_wireframeAction.setSelected(opts.drawWireframe());
            mv.d_solidAction.setSelected(!opts.drawWireframe());
        }

        @Override
        public JToolBar getCameraToolbar(ModelView mv) {
            if (d_toolbar == null) {
                d_toolbar = createCameraToolbar(mv);
            }

            return d_toolbar;
        }

        static protected void resetCameras(ModelView mv, AABox bounds, boolean autoFill, PredefCam... cams) {
            resetCameras(mv, bounds, autoFill, Arrays.asList(cams));
        }

        /**
         * Fits each preset's camera to a copy of the bounds adjusted by ensureValidForReset with
         * 5.0, using the preset's reset vectors and the render component's current pixel size.
         */
        static protected void resetCameras(ModelView mv, AABox bounds, boolean autoFill, Collection<PredefCam> cams) {
            // reset each camera to its preset orientation, fitted to the bounds
            for (PredefCam next : cams) {
                Camera nextCam = next.cam;
                AABox ezBounds = nextCam.ensureValidForReset(new AABox(bounds), 5.0);
                nextCam.reset(next.resetZ, next.resetY, ezBounds, mv.d_renderComp.getWidth(), mv.d_renderComp.getHeight());
            }
        }
    }
    
    /**
     * Contract for the 2D and 3D modes; ModelView calls every method with itself as the argument.
     */
    public interface IViewMode {

        Camera getCamera(ModelView mv);

        Tool getNavTool(ModelView mv);

        void activate(ModelView mv);

        void deactivate(ModelView mv);

        /**
         * Reset the current camera to its default position.
         * 
         * @param bounds the bounds to fit the camera to
         */
        void resetCurrentCamera(ModelView mv, AABox bounds, boolean autoFill);

        void resetAllCameras(ModelView mv, AABox bounds, boolean autoFill);

        ISceneRenderOptions getRenderOptions(ModelView mv);

        JToolBar getCameraToolbar(ModelView mv);

        void initGridFilterToolbar(ModelView mv, JToolBar gridFilterToolbar);

        void initLayout(ModelView mv, OverlayLayout layout, boolean forRender);

        void updateOffset();

        Predicate<Tool> getToolFilter(ModelView mv);
    }
    
    /**
     * Shows All Floors by its name, and any other floor as its name plus its elevation in the
     * current length unit with at most two decimals. For example, an elevation of 3.456 shows as
     * 3.46 after the name, followed by the unit text. Each rendered cell also sets the box's
     * tooltip to that text.
     */
    private class FloorBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {

                String str;

                if (value == d_allFloorsFloor) {
                    str = d_allFloorsFloor.getName();
                } else {
                    Floor floorObj = (Floor) value;
                    Unit unit = ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();
                    NumberFormat format = NumberFormat.getNumberInstance();
                    format.setMaximumFractionDigits(2);

                    str = String.format("%1$s (%2$s %3$s)", floorObj.getName(), format.format(floorObj.getElevation().getValue(unit)), unit.toString());
                }

                setText(str);
                d_floorBox.setToolTipText(str);
            }

            return this;
        }
    }
    
    /**
     * Enables itself when the current tool has editable properties, and opens a dialog that fits
     * the kind of tool. Draw tools get their object type's properties, the painter gets surface
     * and color, and the picker gets only the two specify flags. A confirmed dialog saves the
     * props, pushes them to the draw tools through the bridge and repaints.
     */
    private class ToolPropsAction extends AbstractAction implements ToolManager.ToolChangeListener {

        public ToolPropsAction() {
            super(Intl.intl("Tool Properties...") , PyroGuiUtil.loadTeciIcon("Preferences16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Tool Properties"));
            d_tools.addToolChangeListener(this);
        }

        public void updateStatus() {
            Tool tool = d_tools.getCurrentTool();
            setEnabled(!getPropSet(tool).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent ev) {

            Tool tool = d_tools.getCurrentTool();

            Set<DrawProps.Prop<?>> props = getPropSet(tool);
            if (props.isEmpty()) {
                return;
            }

            DrawProps dp = getProps(tool);
            ToolPropertiesDlg dlg = null;

            if (tool instanceof ADrawTool && !(tool instanceof MeasureTool)) {
                ADrawTool drawTool = (ADrawTool) tool;
                DrawProps.ObjType ot = getMeta(tool).objCreateType;
                Class type = drawTool.getGeomType();
                dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(), d_mediator, getMainView().getCamera(), DrawProps.getNameKey(ot), dp.getThicknessDesc(ot, type), dp.getSurfFilter(ot, type), dp, props);
            } else if (tool instanceof SurfacePainterTool) {
                Predicate<Surface> filter = SurfacePainterTool.getSurfFilter();
                dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(), d_mediator, getMainView().getCamera(), null, null, filter, dp, Sets.fromArrayHS(DrawProps.SURFACE, DrawProps.COLOR, DrawProps.SPECIFY_COLOR, DrawProps.SPECIFY_SURFACE));
            } else if (tool instanceof SurfacePickerTool) {
                dlg = new ToolPropertiesDlg(EltaBex.getApp().getActiveFrame(), d_mediator, getMainView().getCamera(), null, null, Filters.<Surface>acceptAll(Surface.class), dp, Sets.fromArrayHS(DrawProps.SPECIFY_COLOR, DrawProps.SPECIFY_SURFACE));
            }

            // properties here are only applied to tools that allow the user to specify
            // them at creation-time.
            if (dlg != null) {
                // Only a dialog result of 1 saves; any other result discards the edits.
                if (dlg.doModal() == 1) {
                    dlg.saveProps();
                    d_drawToolBridge.updateProps();
                    d_renderComp.repaint();
                }
            }
        }

        @Override
        public void toolWillChanged(Tool oldTool, Tool newTool) {
            updateStatus();
        }

        private DrawProps getProps(Tool tool) {
            return tool instanceof IPyroTool ? ((IPyroTool) tool).getProps() : null;
        }

        private ToolMeta getMeta(Tool tool) {
            if (tool != null) {
                ToolManager.ToolProps toolProps = d_tools.getProps(tool);
                return toolProps.meta instanceof ToolMeta ? (ToolMeta) toolProps.meta : null;
            }

            return null;
        }

        /**
         * Empty for tools without DrawProps and for any tool outside the draw, painter and picker
         * kinds, the measuring tool included, which disables the action.
         */
        private Set<DrawProps.Prop<?>> getPropSet(Tool tool) {
            DrawProps dp = getProps(tool);

            if (dp == null) {
                return Collections.EMPTY_SET;
            }

            Set<DrawProps.Prop<?>> props;

            if (tool instanceof ADrawTool && !(tool instanceof MeasureTool)) {
                ADrawTool drawTool = (ADrawTool) tool;
                props = dp.getPropTypes(getMeta(tool).objCreateType, drawTool.getGeomType());

                // no thickness param for the mesh and AABox tools
                if (tool instanceof DrawGridGeomTool || tool instanceof DrawAABoxGeomTool) {
                    props.remove(DrawProps.THICKNESS);
                }
            } else if (tool instanceof SurfacePainterTool) {
                props = Sets.fromArrayHS(DrawProps.SURFACE, DrawProps.COLOR, DrawProps.SPECIFY_COLOR, DrawProps.SPECIFY_SURFACE);
            } else if (tool instanceof SurfacePickerTool) {
                props = Sets.fromArrayHS(DrawProps.SPECIFY_COLOR, DrawProps.SPECIFY_SURFACE);
            } else {
                props = Collections.emptySet();
            }

            return props;
        }
    }
    
    /**
     * Called by setMainCamera after each camera switch, with the previous main camera and the new
     * one.
     */
    public interface CameraChangeListener {
        void cameraChanged(Camera oldCamera, Camera newCamera);
    }
    
    /**
     * Action that chooses the current grid snapper
     */
    public class SelectGridAction extends MutuallyExclusiveAction {

        private final int d_grid;

        public SelectGridAction(int grid, boolean selected) {
            super(ModelView.getSnappingName(grid), selected);
            d_grid = grid;
        }

        @Override
        protected void stateChanged() {
            // Selecting one action in the group deselects the others. Only the newly selected
            // action acts, and it passes false so the menu state is not set a second time.
            if (!isSelected()) {
                return;
            }

            setActiveSnapper(d_grid, false);
            getRenderComponent().repaint();
        }
    }

    public class CutHolesAction extends BooleanAction {

        public CutHolesAction() {
            super(Intl.intl("Cut Holes From Obstructions"), d_drawProps.cutHoles());
        }

        @Override
        protected void stateChanged() {

            // Hole cutting changes both the geometry search setting and every geometry display,
            // all rebuilt under a wait cursor.
            EltaBex.getApp().beginWaitCursor();
            d_drawProps.setCutHoles(isSelected());
            // rebuild display objects based on the cut updates
            d_mediator.updateGeomSearchesEnabled(isHoleCuttingEnabled());
            d_dispMgr.d_geomDispMan.updateAll();
            d_renderComp.repaint();
            EltaBex.getApp().endWaitCursor();
        }
    }
    
    /**
     * Edits one floor's background image through BGImageDlg. A confirmed result becomes a new
     * ModelImage, installed on the floor by a task run through the task manager; a cancelled
     * dialog returns false. The graphics transfer object is disposed after each edit and released
     * in dispose.
     */
    private class EditModelImageAction extends DisposableObject implements FloorBGImageEditor.EditBGImageAction {

        private final IntermediateGraphicsXfer d_igx;

        public EditModelImageAction() {
            d_igx = new IntermediateGraphicsXfer();
        }

        @Override
        public boolean editFloor(Floor floor) {
            // Maps the dialog's color slots to this application's color keys.
            Map<BGImageDlg.Colors, Object> colors = new HashMap<>();
            colors.put(BGImageDlg.Colors.AXIS, EltaBexColors.AXIS_COLOR);
            colors.put(BGImageDlg.Colors.AXIS_BOX, EltaBexColors.AXIS_BOX_COLOR);
            colors.put(BGImageDlg.Colors.AXIS_TEXT, EltaBexColors.AXIS_TEXT_COLOR);
            colors.put(BGImageDlg.Colors.BACKGROUND, EltaBexColors.BACKGROUND_COLOR);
            colors.put(BGImageDlg.Colors.ORIGIN, EltaBexColors.ORIGIN2D_COLOR);

            ImageLoader loader = new ImageLoader();

            BGImageDlg.ImageInfo currentImage = null;
            // A floor with no image passes null, so the dialog opens with no current image.
            if (floor.getBgImage() != null) {
                ModelImage floorImage = floor.getBgImage();
                currentImage = new BGImageDlg.ImageInfo(floorImage.getImage(), floorImage.getLWTransform(), floorImage.getOpacity());
            }

            BGImageDlg.ImageInfo result = BGImageDlg.editImage(EltaBex.getApp().getActiveFrame(),
                    d_renderComp,
                    EltaBex.getApp().getColorManager(),
                    colors,
                    loader,
                    EltaBex.getApp().getUnitSystem().getLengthUnit(),
                    d_igx,
                    currentImage);


            try {
                if (result != null) {
                    // replace the floor's image with a new ModelImage
                    // rather than mutating the existing one.
                    ATask replaceImage = new ATask(false) {

                        @Override
                        public void undo() {
                        }

                        @Override
                        public void run() {
                            ModelImage newImage = new ModelImage(result.image, result.xform, result.opacity);
                            floor.setBgImage(newImage);
                        }
                    };
                    
                    d_mediator.getTaskManager().exec(replaceImage, Intl.intl("Edit Background Image"));

                    return true;
                } else {
                    return false;
                }
            } finally {
                d_igx.dispose();
            }
        }

        public void dispose() {
            d_igx.release();
        }
    }

    /**
     * Chooses and loads background image files for BGImageDlg.
     */
    private static class ImageLoader implements BGImageDlg.IImageLoader {
        /**
         * Alternating file extensions and descriptions, handed to the open-file dialog as filters.
         */
        private static final String[] FILTERS = new String[]{"bmp", Intl.intl("BMP Files"),
            "gif", Intl.intl("GIF Files"),
            "jpg", Intl.intl("JPEG Files"),
            "jpeg", Intl.intl("JPEG Files"),
            "jif", Intl.intl("JPEG Files"),
            "jpe", Intl.intl("JPEG Files"),
            "png", Intl.intl("PNG Files"),
            "tif", Intl.intl("TIF Files"),
            "tga", Intl.intl("TARGA Files"),
            "targa", Intl.intl("TARGA Files")
        };

        @Override
        public File choose(Component parent, File selFile) {
            return EltaBex.getFilenames().getOpenFile(EltaBex.getApp().getActiveFrame(), selFile, FILTERS);
        }

        /**
         * Loads through ImageManager. A null image, or running out of memory while loading, is
         * turned into an IOException for the dialog, and the returned pair carries no transform.
         */
        @Override
        public Pair<Image, BGImageXform> load(File file) throws IOException {
            // load the image through the ImageManager
            String imagePath = file.getAbsolutePath();
            try {
                IImage iImage = ImageManager.getImage(imagePath);
                if (iImage == null) {
                    throw new IOException(Intl.intl("Could not load image."));
                }

                return new Pair(iImage, null);
            } catch (OutOfMemoryError e) {
                throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
            }
        }
    }
    
    /**
     * Fits the current camera to the model bounds using fillView, which keeps the view direction.
     */
    private class FillViewAction extends guiAction {

        public FillViewAction() {
            super(Intl.intl("Fill View"), PyroGuiUtil.loadEltaBexIcon("fillview16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Fill view without resetting view angle"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.FILL_VIEW);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            fillCamera();
            d_renderComp.repaint();
        }
    }

    private class ResetToSelectedObjectsAction extends guiAction {
        public ResetToSelectedObjectsAction() {
            super(Intl.intl("Reset View to Selected Objects"), PyroGuiUtil.loadEltaBexIcon("ZoomSelectedObjs16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Reset View to Visible, Selected Objects"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_SELECTED);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only display objects that are Object3D instances are fitted; when there are none,
            // the camera is left alone.
            Collection<IPyroGeomSrc> selGeomSrcs = d_mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
            List<Object3D> objs3D = new ArrayList<>(selGeomSrcs.size());
            objs3D.addAll(theUtil.filter(d_dispMgr.getDisplayObjs(selGeomSrcs), Object3D.class));

            // do nothing when there are no visible, selected objects
            if (objs3D.isEmpty()) {
                return;
            }

            resetCurrentCamera(objs3D);
            d_renderComp.repaint();
        }
    }

    private class ResetToAllObjectsAction extends guiAction {
        public ResetToAllObjectsAction() {
            super(Intl.intl("Reset View to All Objects"), PyroGuiUtil.loadTeciIcon("ZoomFit16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Reset View to All Visible Objects"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_VIEW);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            resetCurrentCamera();
            d_renderComp.repaint();
        }
    }

    private class ManageFloorsAction extends guiAction {

        public ManageFloorsAction() {
            super(Intl.intl("Manage Floors...") , PyroGuiUtil.loadEltaBexIcon("managefloors16_2.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Define Floor Locations"));
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            EditModelImageAction editBGImageAction = new EditModelImageAction();
            ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator, editBGImageAction);
            editBGImageAction.release();

            // A confirmed floor dialog is applied as one ManageFloorsTask through the task
            // manager.
            if (dlg.doModal() == 1) {
                ManageFloorsTask changePropsTask = new ManageFloorsTask(dlg);
                d_mediator.getTaskManager().exec(changePropsTask, Intl.intl("Edit Floors"));
            }
        }
    }

    private class ConfigureBGImageAction extends guiAction {

        public ConfigureBGImageAction() {
            super(Intl.intl("Configure Background Image") + "...", PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Configure Background Image for the Current Floor"));
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // A specific floor is edited directly. With All Floors chosen there is no single floor
            // to attach an image to, so the user is offered the Floor Manager instead.
            if (d_currentFloor != null) {
                EditModelImageAction action = new EditModelImageAction();
                action.editFloor(d_currentFloor);
                action.release();
            } else {
                int option = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(),
                        Intl.intl("Background images are unique to each floor.  Set background images using the Floor Manager."),
                        Intl.intl("Configure Background Image"),
                        JOptionPane.OK_CANCEL_OPTION);

                if (option == JOptionPane.OK_OPTION) {
                    getManageFloorsAction().actionPerformed(ev);
                }
            }
        }
    }
    
    private class UseWireframeAction extends BooleanAction {

        private final boolean d_wireframe;

        public UseWireframeAction(String txt, String mtxt, boolean selected, String icon, boolean wireframe) {
            super(txt, selected, new ImageIcon(ClassLoader.getSystemResource(icon)));
            putValue(Action.SHORT_DESCRIPTION, mtxt);
            d_wireframe = wireframe;
        }

        @Override
        protected void stateChanged() {
            // The wireframe and solid toggles are a button group, so only the newly selected one
            // applies its flag. Otherwise the deselected one would undo it. Unchecking the
            // Wireframe menu item leaves no toggle selected, so it turns Solid back on.
            if (isSelected()) {
                getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, d_wireframe);
                getCurrentViewMode().updateOffset();
                d_renderComp.repaint();
            } else if (d_wireframe) {
                d_solidAction.setSelected(true);
            }
        }
    }
    
    private class UseSmoothLightingAction extends BooleanAction {

        public UseSmoothLightingAction(boolean selected) {
            super(Intl.intl("Use Smooth Lighting"), selected, new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/shaded.png")));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Use Smooth Lighting"));
        }

        @Override
        protected void stateChanged() {
            // Writes only to the active mode's options, so the 2D and 3D settings stay
            // independent; the outline and appearance actions below do the same.
            getCurrentRenderOptions().set(ISceneRenderOptions.SMOOTH_LIGHTING, isSelected());
            d_renderComp.repaint();
        }
    }

    private class ShowOutlinesAction extends BooleanAction {

        public ShowOutlinesAction(boolean selected) {
            super(Intl.intl("Show Object Outlines"), selected, new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/outlines.png")));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Object Outlines"));
        }

        @Override
        protected void stateChanged() {
            // Outline changes also reapply the mode's polygon offsets.
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, isSelected());
            getCurrentViewMode().updateOffset();
            d_renderComp.repaint();
        }
    }

    private class ShowAppearancesAction extends BooleanAction {

        public ShowAppearancesAction(boolean state) {
            super(Intl.intl("Show Appearances"), state, PyroGuiUtil.loadEltaBexIcon("textures.png"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Show Appearances"));
        }

        @Override
        protected void stateChanged() {
            getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, isSelected());
            d_renderComp.repaint();
        }
    }

    private class UseSVNavigationAction extends BooleanAction {
        
        public UseSVNavigationAction(boolean useSvNavByDefault) {
            super(Intl.intl("Use Smokeview-like Navigation"), useSvNavByDefault);
        }

        @Override
        protected void stateChanged() {
            SwitchingToolFunc stf = (SwitchingToolFunc) d_orbitTool.tool.getFunction();
            stf.setCurrentFunc(isSelected() ? 1 : 0);
        }
    }
    
    private class ShowSystemMouseAction extends BooleanAction {

        public ShowSystemMouseAction(boolean showPointer) {

            super(Intl.intl("Show System Mouse"), showPointer);
        }

        @Override
        protected void stateChanged() {
            updateCurrentTool();
            d_renderComp.repaint();
        }
    }

    private class ShowGuidesAction extends BooleanAction {

        public ShowGuidesAction(boolean showGuides) {
            super(Intl.intl("Show Cursor Guides"), showGuides);
        }

        @Override
        protected void stateChanged() {
            // Guide and pointer visibility reach the cursor through updateCurrentTool, which
            // copies both toggles into the current CursorTool.
            updateCurrentTool();
            d_renderComp.repaint();
        }
    }

    /**
     * Preview toggle for FDS block rasterization. Unlike the other filters, it also installs or
     * removes the rasterizer on the draw props.
     */
    private class FDSPreviewAction extends FilterAction {

        public FDSPreviewAction() {
            super(Intl.intl("Preview FDS Blocks"), 
                  PyroGuiUtil.loadEltaBexIcon("rasterized16.gif"), 
                  Filter.class, 
                  false);
        }

        @Override
        protected void stateChanged() {
            // The base class updates the icon and display filter right away. The rasterizer swap
            // and re-rasterization of every FDSObject run later on the event queue, reading the
            // selection state at that time.
            super.stateChanged();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    FDSRasterization rz;
                    rz = isSelected() ? 
                            d_mediator.getRasterizations() : 
                            null;
                    getDrawProps().setRasterizer(rz);
                    updateRasterizableObjs();
                    getRenderComponent().repaint();
                }
            });
        }

        /**
         * Private marker type used only as this toggle's display filter key.
         */
        private final class Filter {
        }
    }
    
    /**
     * Maps a toggle to a display filter for one type. When cleared it registers the hide
     * predicate; when set it registers the show predicate, or removes the filter entirely if the
     * show predicate is the always-true one. With the defaults, clearing Show Vents hides every
     * Vent, and setting it again removes the Vent filter.
     */
    private class FilterAction<T> extends BooleanAction implements IEventObserver {

        private final Class<T> d_filterType;
        private final Predicate<? super T> d_hideFilter;
        private final Predicate<? super T> d_showFilter;
        private final Icon d_visIcon;
        private final Icon d_hiddenIcon;
        private final Function<Events,Boolean> d_eventTester;

        /**
         * Text-only form: shortDesc becomes the button text, longDesc the tooltip, and there is no
         * icon, so newVisIcon yields null.
         */
        public FilterAction(String longDesc, String shortDesc, Class<T> type, boolean state) {
            this(shortDesc, null, type, Predicates.alwaysFalse(), state);
            putValue(Action.SHORT_DESCRIPTION, longDesc);
        }
        
        /**
         * Starting state is read from the given preference.
         */
        public FilterAction(String txt, Icon ico, Class<T> type, TypedProp<Boolean> vis) {
            this(txt, ico, type, PyroPrefs.getBoolean(vis));
        }
        
        public FilterAction(String txt, Icon ico, Class<T> type, boolean defVis) {       
            this(txt, ico, type, Predicates.alwaysFalse(), defVis);
        }

        public FilterAction(String txt, Icon ico, Class<T> type, Predicate<? super T> filter, boolean defVis) {
            this(txt, ico, type, filter, Predicates.alwaysTrue(), null, defVis);
        }
        
        public FilterAction(String txt, Icon ico, Class<T> type, Predicate<? super T> hiddenFilter, Predicate<? super T> visibleFilter, Function<Events,Boolean> eventTester, boolean defVis) {
            super(txt, defVis, ico);

            d_visIcon = newVisIcon(ico, s_lbOnIcon);
            d_hiddenIcon = newVisIcon(ico, s_lbOffIcon);
            d_filterType = type;
            d_hideFilter = hiddenFilter;
            d_showFilter = visibleFilter;
            d_eventTester = eventTester;

            // Only filters with an event tester observe model events, so update never runs with a
            // null tester.
            if (d_eventTester != null) {
                EltaBex.getApp().getMediator().getEvents().addObserver(this);                
            }
            
            updateIcon();
            updateState();
        }

        /**
         * When the tester fires, the display filter re-evaluates every object of the type. This
         * matters for predicates that depend on state outside the object, such as which view is
         * active.
         */
        @Override
        public void update(Events evts) {
            // if the event tester returns true, force the display
            // manager to update the visibility of all objects
            // covered by this filter.
            if (d_eventTester.apply(evts)) {
                d_dispMgr.d_dispFilter.changed(d_filterType);
            }
        }
        
        private void updateState() {
            if (!isSelected()) {
                d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_hideFilter);
            } else {
                if (Predicates.alwaysTrue(d_showFilter)) {
                    d_dispMgr.d_dispFilter.removeFilter(d_filterType);
                } else {
                    d_dispMgr.d_dispFilter.registerFilter(d_filterType, d_showFilter);
                }
            }
        }

        private void updateIcon() {
            if (isSelected()) {
                putValue(SMALL_ICON, d_visIcon);
            } else {
                putValue(SMALL_ICON, d_hiddenIcon);
            }
        }
        
        @Override
        protected void stateChanged() {
            EltaBex.getApp().beginWaitCursor();
            updateIcon();
            updateState();            
            getRenderComponent().repaint();
            EltaBex.getApp().endWaitCursor();
        }
    }
    
    private class ShowOriginAction extends BooleanAction {

        public ShowOriginAction(boolean showOrigin) {
            super(Intl.intl("Show Origin"), showOrigin);
        }

        @Override
        protected void stateChanged() {
            updateOriginVisibility();
            d_renderComp.repaint();
        }
    }

    public class EditSnapSize extends guiAction {

        public EditSnapSize() {
            super(Intl.intl("Set Sketch Grid Spacing") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            EditSnapToGridDlg dlg = new EditSnapToGridDlg(Application.getApp().getActiveFrame(), d_sketchGrid.getSpacing());
            if (dlg.doModal() == 1) {
                // A confirmed spacing goes straight to the sketch grid; nothing here writes it to
                // preferences.
                d_sketchGrid.setSpacing(dlg.getSpacing());
                d_renderComp.repaint();
            }
        }
    }

    /**
     * Adds itself to the static NAV_TOOLS list on construction, so the list grows with every
     * ModelView built.
     */
    private static class NavToolInfo {

        public final CursorTool tool;
        public final eltabex.domain.view.View.NavTool type;

        public NavToolInfo(CursorTool t, eltabex.domain.view.View.NavTool navType) {
            tool = t;
            type = navType;
            NAV_TOOLS.add(this);
        }
    }

    /**
     * Remembers the toggle's state at construction, so reset can restore it after a model
     * replacement.
     */
    private static class FilterActionInfo {

        private final BooleanAction action;
        private final boolean initState;

        public FilterActionInfo(BooleanAction action) {
            this.action = action;
            initState = action.isSelected();
        }

        private void reset() {
            action.setSelected(initState);
        }
        
        public void setState(boolean state) {
            action.setSelected(state);
        }
        
        public boolean getState() {
            return action.isSelected();
        }
    }

    /**
     * Constrains snaps to the horizontal plane at the tool's LOCATION height in LU. For example,
     * LOCATION 2 gives the plane 0x + 0y + 1z - 2 = 0, that is, z = 2.
     */
    protected static class WorkingZConstraintGen implements IConstraintGen {

        @Override
        public ISnapConstraint getConstraint(IPyroTool tool) {
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            Plane3d p3 = new Plane3d(0., 0., 1., -z);
            return new PlanarConstraint(p3);
        }
    }

    protected static class OffsetConstraintGen implements IConstraintGen {

        @Override
        public ISnapConstraint getConstraint(IPyroTool tool) {
            // translate the Z parameter into the offset vec
            double z = tool.getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
            // Keeps the snap location, then shifts it by (0,0,z). For example, LOCATION 2 turns
            // a snap at height 1 into height 3.
            return new OffsetPointConstraint(NoConstraintGen.INSTANCE.getConstraint(tool), new Vector3d(0., 0., z));
        }
    }

    private enum PointToolConstraint {

        AUTO,
    }

    /**
     * The four geometry scenes of one display manager. getRenderScenes lists them as patch, caps,
     * main, no-clip, the order in which the layouts hand them to a renderer. setCamera gives the
     * main scene the camera itself and the other three copies.
     */
    private static class GeomScenes {

        public final ModelScene scene;
        /** the scene that renders the cutaway caps */
        public final ModelScene caps;
        /** the scene that renders the patches */
        public final ModelScene patch;

        /** the scene that renders objects with clipping disabled */
        public final ModelScene noclip;

        public GeomScenes() {
            this.scene = new ModelScene();
            this.caps = new ModelScene();
            this.patch = new ModelScene();
            this.noclip = new ModelScene();
        }
        
        public void setDrawProps(SceneRenderOptions opts, SceneRenderOptions patchOpts, SceneRenderOptions noClipOpts) {
            scene.setDrawProps(opts);
            patch.setDrawProps(patchOpts);
            caps.setDrawProps(opts);
            noclip.setDrawProps(noClipOpts);
        }

        public Collection<ModelScene> getRenderScenes() {
            ArrayList<ModelScene> mss = new ArrayList<>();
            getRenderScenes(mss);
            return mss;
        }
        
        public void getRenderScenes(Collection<? super ModelScene> c) {
            c.add(patch);
            c.add(caps);
            c.add(scene);
            c.add(noclip);
        }

        public Camera getCamera() {
            return scene.getCamera();
        }

        public void setCamera(Camera cam) {
            scene.setCamera(cam);
            caps.setCamera(cam.createCopyCam());
            patch.setCamera(cam.createCopyCam());
            noclip.setCamera(cam.createCopyCam());
        }

        public void getBounds(BoundsCalculator bounds) {
            bounds.add(scene);
            bounds.add(caps);
            bounds.add(patch);
            bounds.add(noclip);
        }
    }

    /**
     * Key handler on the render component. F12 prints the memory in use, requests garbage
     * collection and finalization, then prints the memory in use, the amount freed, and the total
     * with free.
     */
    private static class GCListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F12) {
                // Each value is rounded down to whole megabytes before subtracting, so 512.9 MB
                // total and 200.4 MB free count as 512 - 200 = 312.
                long before = Runtime.getRuntime().totalMemory() / 1024 / 1024 - Runtime.getRuntime().freeMemory() / 1024 / 1024;
                System.out.printf("in use before: %d MB%n", before);
                System.gc();
                System.runFinalization();
                long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
                long after = total - free;
                System.out.printf("in use after: %d MB (freed %d MB)%n", after, before - after);
                System.out.printf("total: %d (%d) MB%n", total, free);
            }
        }
    }
}
