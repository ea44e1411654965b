/*
 * Implements a paint-bucket tool that sets the surface and/or color of single faces, or of whole
 * objects while SHIFT is held, on objects that carry per-face surfaces and colors. Mouse events go
 * through ToolFunc to updatePickFace, which finds the face under the cursor and builds a preview
 * of it, and to paintCurrentFace, which swaps each touched object for a clone in the display,
 * expands the clone's per-face arrays and paints them. On button release, finish compresses the
 * clones' arrays back, packs them into PaintRecords and runs them as one undoable PaintTask. reset
 * then puts the original objects back on display. The maps of clones, original geometries and
 * pending FacePainters are shared state that reset clears.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.gui.SurfaceHover;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.ElementFlattened;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Surface paint bucket tool (for coloring/surfacing faces of obstructions)
 */
public class SurfacePainterTool extends APyroTool
{
   //---------------------------    C O N S T A N T S    -------------------------

   public static final Cursor CURSOR = guiUtil.createCursor( "PaintBucket32",
      "eltabex/icons/paint_bucket32.png", 3, 27 );
   /**
    * Key whose held state, read through getPressedKeys, switches picking from a single face to the
    * whole object.
    */
   private static final int PAINT_WHOLE_OBJ_KEY = KeyEvent.VK_SHIFT;

   //----------------------------    N E S T E D    -------------------------------

   /** metadata for finish() method to store paint info */
   private static class PaintRecord
   {
      public final ISurfObj obj;
      /**
       * Values to install on obj. A null field means PaintTask.run leaves that property as it is.
       */
      public Color[] colors;
      public Surface[] surfs;
      public IGeomNode geom;

      public PaintRecord( ISurfObj obj, Color[] colors, Surface[] surfs, IGeomNode geom )
      {
         this.obj = obj;
         this.colors = colors;
         this.surfs = surfs;
         this.geom = geom;
      }

      /**
       * Starts with every property null. compressPaintedObjs fills in only the properties that
       * were painted.
       */
      public PaintRecord( ISurfObj obj )
      {
         this( obj, null, null, null );
      }
   }


   /** store paint metadata for one object */
   private static class ObjPainted
   {
      /**
       * Set when at least one painter for the object painted surface or color, collected by OR
       * over all its FacePainters.
       */
      public boolean surf = false;
      public boolean color = false;
      /**
       * Indices of the faces painted on the object, passed to compressSurf to choose which faces
       * take the clone's texture coordinates.
       */
      public Set<Integer> mfaces = new HashSet<>();
   }

   /** currently hovered face or object */
   private static class Selection
   {
      public final ISurfObj obj;
      /**
       * Index into the FaceCache face list of obj. In whole object mode it is the face under the
       * cursor, and paintCurrentFace uses every face instead.
       */
      public final int faceIx;
      public final boolean wholeObj;

      public Selection( ISurfObj obj, int faceIx, boolean wholeObj )
      {
         this.obj = obj;
         this.faceIx = faceIx;
         this.wholeObj = wholeObj;
      }

      @Override
      public boolean equals( Object obj )
      {
         return obj == this || obj instanceof Selection && ( (Selection)obj ).obj == obj &&
                                          ( (Selection)obj ).faceIx == faceIx &&
                                          ( (Selection)obj ).wholeObj == wholeObj;
      }
   }


   /** class used only to perform deeply undoable domain action */
   public static class PaintTask extends AUndoableTask
   {
      /**
       * run swaps each entry in place, so after run it holds the values that were replaced, ready
       * for the next call.
       */
      private final PaintRecord[] records;

      public PaintTask( Collection<PaintRecord> records )
      {
         this.records = theUtil.toArray( records, PaintRecord.class );
      }

      protected PyroMod getDomain()
      {
         // An empty task has no domain to pause, and run then loops zero times.
         if ( records.length == 0 ) return null;
         // All records are taken to share the first record's domain.
         return (PyroMod)records[0].obj.getDomain();
      }

      @Override
      public void run()
      {
         PyroMod domain = getDomain();
         // Updates are paused around the whole loop so the domain reacts once, after every record
         // is applied.
         if ( domain != null ) domain.pauseUpdates();
         for ( int i = 0; i < records.length; ++i )
         {
            PaintRecord record = records[i];
            // Captures the object's current values only for the properties this record sets, so
            // the swapped-in record restores exactly those properties and no others.
            PaintRecord newRecord = new PaintRecord( record.obj,
               record.colors != null ? record.obj.getColors() : null,
               record.surfs != null ? record.obj.getSurfaces() : null,
               record.geom != null ? record.obj.getGeom() : null );
            if ( record.colors != null ) record.obj.setColors( record.colors );
            if ( record.surfs != null ) record.obj.setSurfaces( record.surfs );
            if ( record.geom != null ) record.obj.setGeom( record.geom );
            // Replacing the record with the captured values makes run its own inverse: a second
            // call puts the old values back.
            records[i] = newRecord;
         }
         if ( domain != null ) domain.resumeUpdates();
      }


      @Override
      public void undo()
      {
         // run swaps stored and current values, so running it again reverts the paint, and a redo
         // after that reapplies it.
         this.run();
      }
   }


   /** ToolFunc subclass intended to automatically update display */
   protected static class ToolFunc extends APyroTool.ToolFunc<SurfacePainterTool>
   {
      @Override
      public void mouseMoved( SurfacePainterTool that, MouseEvent event )
      {
         // Moving without a button only refreshes the hovered face and its preview.
         super.mouseMoved( that, event );
         that.updatePickFace();
      }

      @Override
      public void mousePressed( SurfacePainterTool that, MouseEvent event )
      {
         super.mousePressed( that, event );
         that.updatePickFace();
         // Painting happens only while button 1 is held, and only after the selection has been
         // refreshed to the current cursor position.
         if ( that.isDragging( MouseEvent.BUTTON1 ) ) that.paintCurrentFace();
      }

      @Override
      public void mouseDragged( SurfacePainterTool that, MouseEvent event )
      {
         super.mouseDragged( that, event );
         that.updatePickFace();
         // Each drag step paints whatever face is now under the cursor. paintCurrentFace skips
         // faces already painted in this stroke.
         if ( that.isDragging( MouseEvent.BUTTON1 ) ) that.paintCurrentFace();
      }

      @Override
      public void mouseReleased( SurfacePainterTool that, MouseEvent event )
      {
         super.mouseReleased( that, event );
         that.updatePickFace();
         if ( event.getButton() == MouseEvent.BUTTON1 )
         {
            that.paintCurrentFace();
            // Commits once per stroke, so a whole drag becomes a single undoable step. A release
            // with nothing painted does not call finish.
            if ( that.d_facePainters.size() > 0 ) that.finish();
         }
      }
   }



   /**
    * used to store paint props and display of a specific face
    */
   public static class FacePainter
   {
      /**
       * obst is the original object, used for identity in equals and hashCode. clone is the copy
       * that apply edits.
       */
      public final ISurfObj obst, clone;
      public final int ix;
      /**
       * Flags and values are taken from the tool's DrawProps when the painter is made.
       */
      public final boolean paintSurf;
      public final Surface newSurf;
      public final boolean paintColor;
      public final Color newColor;

      /**
       * Keeps both the original and the cloned object: painting is done on the clone,
       * so the original can be shown again if painting is cancelled.
       */
      public FacePainter( ISurfObj obst, ISurfObj clone, int ix, boolean specSurf,
         Surface newSurf, boolean specColor, Color newColor )
      {
         this.obst = obst;
         this.clone = clone;
         this.ix = ix;
         this.paintSurf = specSurf;
         this.newSurf = newSurf;
         this.paintColor = specColor;
         this.newColor = newColor;
      }

      @Override
      public boolean equals( Object obj )
      {
         // Equality ignores the paint values. Two painters for the same original object and face
         // index are equal, so d_facePainters holds at most one per face until reset.
         return obj == this || obj instanceof FacePainter && ( (FacePainter)obj ).obst == obst
                  && ( (FacePainter)obj ).ix == ix;
      }

      @Override
      public int hashCode()
      {
         // Uses the identity hash of obst to match the identity comparison in equals.
         return -1842044929 + ix + System.identityHashCode( obst );
      }

      public void apply()
      {
         // Writes newSurf and/or newColor into entry ix of the clone's arrays. It indexes them
         // directly, so decompressSurf and decompressColor must have expanded them to one entry
         // per face first, as paintCurrentFace does.
         if ( paintSurf )
         {
            int numFaces = clone.getNumFaces();
            IGeomNode geom = clone.getGeom();
            Surface[] surfs = clone.getSurfaces();
            // An unchanged surface skips both the write and the texture reset, so the face keeps
            // its texture coordinates.
            if ( surfs[ix] != newSurf )
            {
               surfs[ix] = newSurf;
               clone.setSurfaces( surfs );
               // remove the texture of this face
               assert clone.getGeom().getChildren().isEmpty();
               // For each UV channel of the clone's flattened geometry, the decompressed entry for
               // this face is set to the default texture mapper, so a newly surfaced face does not
               // keep its old texture mapping.
               IElemSource def = FDSUtil.getDefaultTexMapper();
               for ( Object val : ( (Map)geom.getLocalElements().get( Elements.UV ) ).entrySet() )
               {
                  IElemSource elem = (IElemSource)( (Map.Entry)val ).getValue();
                  Elements.decompress( elem, 0, numFaces, false ).getArray()[ix] = def;
               }
            }
         }
         if ( paintColor )
         {
            Color[] colors = clone.getColors();
            colors[ix] = newColor;
            clone.setColors( colors );
         }
      }

      public boolean isNull()
      {
         // Returns true when painting would change nothing on this face. Arrays of length one are
         // read as one value shared by every face, so the check works before and after
         // decompression.
         if ( paintSurf )
         {
            Surface[] oldSurfs = clone.getSurfaces();
            // With surfs of length 1 holding S and ix 4, oldSurf is S. With six entries it is
            // surfs[4].
            Surface oldSurf = oldSurfs.length == 1 ? oldSurfs[0] : oldSurfs[ix];
            if ( oldSurf != newSurf ) return false;
         }
         if ( paintColor )
         {
            Color[] oldColors = clone.getColors();
            Color oldColor = oldColors.length == 1 ? oldColors[0] : oldColors[ix];
            // Colors are compared by value through theUtil.equal, while surfaces above are
            // compared by reference.
            if ( !theUtil.equal( oldColor, newColor ) ) return false;
         }
         return true;
      }


      /**
       * Decompress and return old geom so it can be restored
       */
      public static IGeomNode decompressSurf( ISurfObj obst, ISurfObj obj, FaceCache faceCache )
      {
         // Expands the surfaces to one per face and replaces the object's geometry with a flat one
         // whose UV elements are per primitive, so apply can change a single face's texture. The
         // geometry in place before the change is returned, and the caller keeps it for
         // compressSurf.
         int numFaces = obj.getNumFaces();
         obj.setSurfaces( GeomUtil.matchPrimCount( obj.getSurfaces(), Surface.class, true,
            numFaces ) );
         IGeomNode ret = obj.getGeom();
         IGeomNode geom;
         // With a cache, the flat geometry is rebuilt from the cached faces and elements of obst,
         // the original, so face indices match those used by updatePickFace. Without one, the
         // current geometry is flattened.
         if ( faceCache != null )
         {
            FaceCache.Faces orig = faceCache.getFaces( obst );
            geom = GeomNodeUtil.newNode( thunderheadeng.geometry.objs.GeomUtil.group( orig.faces ),
               orig.elems );
         }
         else
         {
            geom = ret.flatten();
         }

         // Works on a copy of the elements. newUVMap starts as a copy of the UV map, and each
         // channel is replaced by its decompressed form.
         IPropertySet elems = Elements.copyOf( geom.getLocalElements() );
         Map<String, IElemSource> uvMap = (Map<String, IElemSource>)elems.get( Elements.UV );
         ListMap<String, IElemSource> newUVMap = new ListMap<>( uvMap );
         int numPrims = geom.getLocalGeom().getNumPrims( 7 );
         for ( Object entry : uvMap.entrySet() )
         {
            Map.Entry<String, IElemSource> uvEntry =
                  (Map.Entry<String, IElemSource>)entry;
            newUVMap.put( uvEntry.getKey(),
               Elements.decompress( uvEntry.getValue(), 0, numPrims, true ) );
         }
         elems.set( Elements.UV, newUVMap );
         obj.setGeom( geom.applyLocalElements( elems ) );
         return ret;
      }

      public static void compressSurf( ISurfObj obj, IGeomNode orig, Set<Integer> unmPaintedFaceIxs )
      {
         // Reverses decompressSurf on the clone: surfaces are optimized back to a compact form and
         // the geometry is rebuilt from orig. For each UV channel, faces whose index is in
         // unmPaintedFaceIxs take the clone's flattened UV entry, and all other faces keep orig's
         // value x.
         obj.setSurfaces( GeomUtil.optimize( obj.getSurfaces() ) );
         IGeomNode geomNode = orig;
         assert obj.getGeom().getChildren().isEmpty();
         for ( Object uvObj : ( (Map)obj.getGeom().getLocalElements().get( Elements.UV ) ).entrySet() )
         {
            final Map.Entry<String, ElementFlattened> uvEntry =
                  (Map.Entry<String, ElementFlattened>)uvObj;
            geomNode = geomNode.applyUVElements( uvEntry.getKey(), ( i, x ) ->
            {
               // With painted faces {2, 5}, primitive 2 gets the clone's entry at index 2 (the
               // default mapper if apply changed its surface), while primitive 3 keeps orig's
               // value.
               return unmPaintedFaceIxs.contains( i ) ? uvEntry
                     .getValue().getArray()[(int)i] : x;
            } );
         }
         obj.setGeom( geomNode );
      }

      public static void decompressColor( ISurfObj obj )
      {
         // Expands colors to one entry per face, so apply can write colors[ix] for any face.
         obj.setColors( GeomUtil.matchPrimCount( obj.getColors(), Color.class, true,
            obj.getNumFaces() ) );
      }

      public static void compressColor( ISurfObj obj )
      {
         // Reverses decompressColor through GeomUtil.optimize before the colors are recorded.
         obj.setColors( GeomUtil.optimize( obj.getColors() ) );
      }
   }

   //-----------------------------    F I E L D S    --------------------------------

   private final PyroMod d_domain;
   private final DisplayManager d_mgr;
   private final GenericGeomSrc d_displayObj; // for drag preview
   /**
    * Flat face lists per object, used both to find the face under the cursor and to build the
    * geometry of decompressed clones. reset clears it.
    */
   private final FaceCache d_faceCache;
   /**
    * Face or object under the cursor, or null when nothing paintable is hovered. Only a change to
    * it triggers a preview rebuild.
    */
   private Selection d_selection;
   /**
    * Keyed by identity on the original object. The value is the clone's geometry before
    * decompressSurf, which compressSurf needs.
    */
   private final Map<ISurfObj, IGeomNode> d_surfPaintedObjs; // original geoms
   /**
    * Keys are originals and values their clones, in insertion order. reset uses both sides to swap
    * displays back.
    */
   private final Map<ISurfObj, ISurfObj> d_objClones; // any painted objs are represented here
   /**
    * Face edits made since the last finish or reset, in paint order. Equality on object and face
    * index keeps one per face.
    */
   private final Set<FacePainter> d_facePainters;
   private SurfaceHover d_hover;

   //------------------------    C O N S T R U C T O R    ---------------------------

   public SurfacePainterTool( PyroMod domain, ModelView view, DisplayManager mgr,
            DrawProps props )
   {
      super( view, props, new ToolFunc() );
      d_domain = domain;
      d_mgr = mgr;
      d_faceCache = new FaceCache( domain );
      d_displayObj = new GenericGeomSrc( "", GeomNodeUtil.EMPTY_NODE, DisplayGeom.EMPTY.props );
      d_surfPaintedObjs = new IdentityHashMap<>();
      d_facePainters = new LinkedHashSet<>();
      d_objClones = new LinkedIdentityHashMap<>();
      // Each toggle chooses the next surface specs in the shared props and refreshes the preview
      // to match.
      addToggleListener( new IToggleListener()
      {
         @Override
         public void toolToggled( IPyroTool tool )
         {
            SurfaceUtil.chooseNextSurfaceSpecs( getProps() );
            updatePickFace();
         }
      } );
   }

   //-----------------------------    M E T H O D S    ------------------------------

   protected SurfaceHover getHoverWindow()
   {
      // Created lazily because the attached component is needed to build it.
      if ( d_hover == null ) d_hover = new SurfaceHover( getAttachedComponent() );
      return d_hover;
   }

   @Override
   public void activate()
   {
      // Repaint is paused so activating and adding the preview object cause a single repaint.
      pauseRepaint();
      super.activate();
      d_mgr.add( d_displayObj );
      resumeRepaint( true );
      getHoverWindow().attach();
   }

   @Override
   public void deactivate()
   {
      // Teardown runs in the reverse order of activate: hover first, then the preview object,
      // before super.deactivate.
      getHoverWindow().detach();
      pauseRepaint();
      d_mgr.remove( d_displayObj );
      super.deactivate();
      resumeRepaint( true );
   }

   public static Predicate<Surface> getSurfFilter()
   {
      // Accepts surfaces usable by obstructions or vents, and of those only enabled ones. This
      // filter feeds the surface submenu.
      return Obstruction.getSurfaceFilter().or( Vent.getSurfaceFilter() )
               .and( new Predicate<Surface>() {

                  @Override
                  public boolean test( Surface surf )
                  {
                     return ( (Surface)surf ).isEnabled();
                  }
               } );
   }

   protected Pair<SnapMode, IIsectFilter> getSnapInfo()
   {
      // Picks only faces of ISurfObj objects in one filtered pass, so updatePickFace can cast the
      // first snap to ISurfObj.
      return new Pair<>( SnapMode.FILTERED_ONE_PASS, new DefaultFilter( ISurfObj.class, GeomType.FACE ) );
   }

   @Override
   public ISnapConstraint getSnapConstraint()
   {
      // No snap constraint applies to painting.
      return null;
   }

   public void pointAdded( MouseHistory hist, MouseHistory.Point point )
   {
      // not used
   }

   @Override
   protected void addContextMenuActions( MenuBuilder menu )
   {
      // The three actions are the modes surface only, color only, or both, and each sets the two
      // specify flags.
      menu.addMutuallyExclusive( new PickPropAction( true, false ), new PickPropAction( false,
               true ), new PickPropAction( true, true ) );
      menu.addSeparator();
      // Surface and color submenus appear only for the properties the current mode paints.
      if ( getProps().get( DrawProps.SPECIFY_SURFACE ) )
      {
         ToolUtil.addSurfSubmenu( d_domain, getProps(), getSurfFilter(), menu );
      }
      if ( getProps().get( DrawProps.SPECIFY_COLOR ) )
      {
         ToolUtil.addColorSubmenu( d_domain, getProps(), menu );
      }
      super.addContextMenuActions( menu );
   }

   private boolean getPickPropState( boolean surf, boolean color )
   {
      // True when both flags match the given pair, which sets the initial check of each mode
      // action.
      return getProps().get( DrawProps.SPECIFY_SURFACE ) == surf && getProps()
               .get( DrawProps.SPECIFY_COLOR ) == color;
   }

   private static String getPickPropDesc( boolean surf, boolean color )
   {
      return surf && color ? Intl.intl( "Paint Surface + Color" ) : surf ? Intl
               .intl( "Paint Surface only" ) : Intl.intl( "Paint Color only" );
   }

   protected void setSurface( Surface newSurf )
   {
      getProps().set( DrawProps.SURFACE, newSurf );
      updatePickFace();
   }

   protected void setColor( Color color )
   {
      getProps().set( DrawProps.COLOR, color );
      // A null color is stored in props but not added to the color history.
      if ( color != null ) ColorHistory.add( color );
      updatePickFace();
   }

   /**
    * Get whether should currently pick whole obstructions. Holding down the SHIFT key
    * selects whole obstructions rather than individual faces.
    */
   protected boolean getWholeObjMode()
   {
      return getPressedKeys().contains( PAINT_WHOLE_OBJ_KEY );
   }

   protected String getStatusMessage()
   {
      // The hint is hidden while SHIFT is held, since whole object mode is then already active.
      return getWholeObjMode() ? "" : Intl.intl( "Hold SHIFT to paint whole object" );
   }

   /**
    * Sets the pick face for painting. This is where the main logic for handling display
    * even during a drag takes place.
    */
   protected void updatePickFace()
   {
      // Stays null unless a paintable face is found below, meaning nothing is selected.
      Selection newSelection = null;
      boolean wholeObjMode = getWholeObjMode();
      DrawProps deets = getProps();
      boolean specColor = deets.get( DrawProps.SPECIFY_COLOR );
      Color color = deets.get( DrawProps.COLOR );
      boolean specSurf = deets.get( DrawProps.SPECIFY_SURFACE );
      Surface surf = deets.get( DrawProps.SURFACE );

      Collection snaps = getP1().snaps;
      // Nothing is picked when neither property is painted or the pick returned no snaps. Only the
      // first snap is used.
      if ( ( specColor || specSurf ) && !snaps.isEmpty() )
      {
         IsectInfo isect = (IsectInfo)snaps.iterator().next();
         assert isect.obj instanceof ISurfObj;
         ISurfObj obj = (ISurfObj)isect.obj;
         // first, restrict to only looking at surfaces that meet filter criteria
         if ( !specSurf || obj.getSurfFilter().test( surf ) )
         {
            FaceCache.Faces faces = d_faceCache.getFaces( obj );
            // Finds the first cached face whose plane contains the hit point (projection moves it
            // by at most 1e-06) and which classifies the projected point as positive. Its index
            // becomes faceIx.
            for ( int i = 0; i < faces.faces.length; ++i )
            {
               IFace face = faces.faces[i];
               Point3d proj = face.project( isect.isectPoint );
               if ( proj.epsilonEquals( isect.isectPoint, 1e-06 ) )
               {
                  if ( face.classify( proj, 1e-06 ).positive )
                  {
                     newSelection = new Selection( obj, i, wholeObjMode );
                     break;
                  }
               }
            }
         }
      }

      // now check if requires a display update
      if ( !theUtil.equal( d_selection, newSelection ) )
      {
         d_selection = newSelection;
         if ( d_selection == null )
         {
            clearDisplay();
         }
         else
         {
            IGeomNode geom = d_selection.obj.getGeom();
            IElemSource texMapper =
                  FDSUtil.getUsableTexMapperPrim( geom, d_selection.obj.getTextureOrigin() );
            IGeomNode node;
            // Whole object mode previews the object's full geometry. Face mode builds a node from
            // the single cached face and its own elements. Both get texture coordinates from the
            // object's usable mapper.
            if ( d_selection.wholeObj )
            {
               node = geom.initUVElements( texMapper );
            }
            else
            {
               FaceCache.Faces faces = d_faceCache.getFaces( d_selection.obj );
               node =
                     GeomNodeUtil.newNode( faces.faces[d_selection.faceIx], Elements
                        .getPrimElements( faces.elems, d_selection.faceIx ) )
                           .initUVElements( texMapper );
            }
            d_displayObj.setGeom( node );
            // The preview shows the new color when color is painted, or null otherwise. It shows
            // the new surface when surface is painted, or else the face's current one, so a
            // color-only paint keeps the existing surface in the preview.
            IPrimProps.Face temp = FDSUtil.newObstFaceProps( specColor ? color : null,
                                                             specSurf ? surf
                                                                      : getSurface( d_selection.obj,
                                                                         d_selection.faceIx ),
                                                                      0 );
            d_displayObj.setDisplayProps( new UniformProps( temp ) );
         }

         // if there was a display
         Collection oldDisps = d_mgr.getDisplayObjs( d_displayObj );
         // The preview object's displays are refreshed and marked selected only when some already
         // exist.
         if ( !oldDisps.isEmpty() )
         {
            d_mgr.updateDisplays( d_displayObj );

            for ( Iterator iterator = theUtil.filter( oldDisps, GeomDisplay.class ).iterator(); iterator.hasNext(); )
            {
               GeomDisplay geomDisplay = (GeomDisplay)iterator.next();
               geomDisplay.setSelected( true );
            }


         }
         // Repaint happens only on a selection change.
         repaintSurface();
      }

      // update hover message
      String msg = wholeObjMode ? Intl.intl( "Paint Whole Object" ) : Intl.intl( "Paint Face" );
      // Hover text is refreshed on every call, even without a selection change, so mode and
      // property changes show at once.
      getHoverWindow().update( msg, specSurf, surf, specColor, color );
   }

   /**
    * Convenience function for broadcasted single color
    */
   protected Color getColor( ISurfObj obj, int faceIx )
   {
      Color colors[] = obj.getColors();
      // A one-entry array is a single value shared by all faces, so length 1 returns colors[0] for
      // any faceIx. Otherwise faceIx indexes the array.
      return colors.length == 1 ? colors[0] : colors[faceIx];
   }

   /**
    * Convenience function for broadcasted single surf
    */
   protected Surface getSurface( ISurfObj obj, int faceIx )
   {
      Surface surfs[] = obj.getSurfaces();
      // Same rule as getColor. Used for the preview when surface is not being painted.
      return surfs.length == 1 ? surfs[0] : surfs[faceIx];
   }


   /**
    * Paints the selected face (or every face of the selected object in whole object
    * mode). On first paint the object is replaced in the display by a clone, whose
    * surfaces and colors are decompressed to one entry per face before painting.
    */
   protected void paintCurrentFace()
   {
      // A press or drag over empty space paints nothing.
      if ( d_selection == null ) return;

      DrawProps deets = getProps();
      boolean specSurf = deets.get( DrawProps.SPECIFY_SURFACE );
      Surface surf = deets.get( DrawProps.SURFACE );
      boolean specColor = deets.get( DrawProps.SPECIFY_COLOR );
      Color color = deets.get( DrawProps.COLOR );

      int range[];
      // Half-open face range: face 3 gives [3, 4), and whole object mode on a six-face object
      // gives [0, 6).
      if ( !d_selection.wholeObj )
         range = new int[] { d_selection.faceIx, d_selection.faceIx + 1 };
      else
         range = new int[] { 0, d_selection.obj.getNumFaces() };

      // The first paint of an object clones it and swaps the clone in for it in the display
      // manager. Later paints reuse that clone, so the original is not edited before finish.
      ISurfObj obj =
            d_objClones.computeIfAbsent( d_selection.obj, ( otherObj ) ->
                {
                   ISurfObj clonedObj;
                   try
                   {
                      clonedObj = (ISurfObj)otherObj.clone();
                   }
                   catch ( Throwable exc )
                   {
                      // The generic rethrow lets a checked exception from clone leave the lambda
                      // unchanged. The throw keyword tells the compiler this branch ends.
                      throw sneakyRethrow( exc );
                   }
                   d_mgr.remove( otherObj );
                   d_mgr.add( clonedObj );
                   return clonedObj;
                } );
      if ( specSurf )
      {
         // Surfaces are decompressed once per object. The map keeps the returned pre-decompression
         // geometry for compressSurf.
         d_surfPaintedObjs.computeIfAbsent( d_selection.obj, ( otherObj ) ->
            FacePainter.decompressSurf( otherObj, obj, d_faceCache ) );
      }
      // Colors are expanded on every call with color on, before any painter writes colors[ix].
      if ( specColor ) FacePainter.decompressColor( obj );

      // only update displays if some face actually changed
      boolean modified = false;

      // A painter is applied and stored only if it changes something and its face was not yet
      // painted since the last reset.
      for ( int ix = range[0]; ix < range[1]; ++ix )
      {
         FacePainter painter =
               new FacePainter( d_selection.obj, obj, ix, specSurf, surf, specColor, color );
         if ( !painter.isNull() && !d_facePainters.contains( painter ) )
         {
            painter.apply();
            d_facePainters.add( painter );
            modified = true;
         }
      }
      // Displays update and repaint only when some face changed.
      if ( modified )
      {
         d_mgr.updateDisplays( obj );
         repaintSurface();
      }
   }

   /**
    * Updates the preview when SHIFT is pressed or released, switching between face and
    * whole object mode.
    */
   @Override
   public void keyPressed( KeyEvent e )
   {
      // Repaint is paused so key handling and the preview refresh show as one repaint. Only SHIFT
      // changes the mode.
      pauseRepaint();
      super.keyPressed( e );
      if ( e.getKeyCode() == PAINT_WHOLE_OBJ_KEY ) updatePickFace();
      resumeRepaint();
   }

   @Override
   public void keyReleased( KeyEvent e )
   {
      pauseRepaint();
      super.keyReleased( e );
      // Releasing SHIFT returns to single face mode at once.
      if ( e.getKeyCode() == PAINT_WHOLE_OBJ_KEY ) updatePickFace();
      resumeRepaint();
   }

   /**
    * Stores data about any modified objects/faces, and decompressed geometries (so these
    * things can be undone properly), returns unique set of objects.
    */
   private Collection<PaintRecord> compressPaintedObjs()
   {
      // map original object to its paint info
      Map<ISurfObj, ObjPainted> objProps = new LinkedIdentityHashMap<>();
      // Groups pending painters by original object in first-painted order, OR-ing the painted
      // properties and collecting face indices.
      for ( Object obj : d_facePainters )
      {
         // create record for this object if it does not yet exist...
         FacePainter facePainter = (FacePainter)obj;
         ObjPainted props = objProps.computeIfAbsent( ( (FacePainter)obj ).obst, ( obj1 ) ->
         {
            return new ObjPainted();
         } );
         // then update properties
         props.surf |= facePainter.paintSurf;
         props.color |= facePainter.paintColor;
         props.mfaces.add( ( (FacePainter)obj ).ix );
      }

      // finally convert to records
      List<PaintRecord> compressed = new ArrayList<>( objProps.size() );
      for ( Object entry : objProps.entrySet() )
      {
         Map.Entry<ISurfObj, ObjPainted> mapEntry = (Map.Entry<ISurfObj, ObjPainted>)entry;
         ISurfObj obj = mapEntry.getKey();
         ObjPainted props = mapEntry.getValue();
         // Skips objects with no property painted.
         if ( !( props.surf || props.color ) ) continue;
         // paintCurrentFace cloned every original that has a painter, so its clone is looked up
         // here.
         ISurfObj painted = d_objClones.get( obj );
         assert painted != null;
         PaintRecord newRecord = new PaintRecord( obj );
         compressed.add( newRecord );
         // Compression runs on the clone. The record stores the clone's resulting geometry and
         // arrays, which PaintTask later installs on the original.
         if ( props.surf )
         {
            FacePainter.compressSurf( painted, d_surfPaintedObjs.get( obj ), props.mfaces );
            newRecord.geom = painted.getGeom();
            newRecord.surfs = painted.getSurfaces();
         }
         if ( props.color )
         {
            FacePainter.compressColor( painted );
            newRecord.colors = painted.getColors();
         }
      }
      return compressed;
   }

   @Override
   public void finish()
   {
      pauseRepaint();

      // With no painted faces no task is created, but reset and super.finish still run.
      if ( !d_facePainters.isEmpty() )
      {
         Collection<PaintRecord> records = compressPaintedObjs();
         // apply the painted properties to the original objects with undo
         AUndoableTask task = new PaintTask( records );
         // The task runs through the task manager under the label Paint Faces, which makes the
         // stroke undoable.
         d_domain.getTaskManager().exec( task, Intl.intl( "Paint Faces" ), 1 );
      }
      // reset then brings back the originals' displays, which now hold the painted values.
      reset();
      super.finish();
      resumeRepaint();
   }

   @Override
   public void cancel()
   {
      pauseRepaint();
      // Cancelling discards the clones without applying them, so the originals are shown
      // unchanged.
      reset();
      super.cancel();
      resumeRepaint();
   }

   @Override
   public void reset()
   {
      // Clears the preview and refreshes its displays before the clone displays are swapped back
      // for the originals.
      clearDisplay();
      d_mgr.updateDisplays( d_displayObj );
      d_mgr.removeDisplays( d_objClones.values() );
      d_mgr.addDisplays( d_objClones.keySet() );
      repaintSurface();
      // The maps are cleared only after the display swap, which reads both their keys and values.
      d_objClones.clear();
      d_faceCache.clear();
      d_facePainters.clear();
      d_surfPaintedObjs.clear();
      d_selection = null;
   }

   protected void clearDisplay()
   {
      // The empty node and empty props make the preview draw nothing.
      d_displayObj.setGeom( GeomNodeUtil.EMPTY_NODE );
      d_displayObj.setDisplayProps( DisplayGeom.EMPTY.props );
   }

   /**
    * Rethrows the given throwable unchanged, checked or not.
    */
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyRethrow( Throwable thrown ) throws T
   {
      // At the call site T is inferred as RuntimeException, so no throws clause is required, while
      // the thrown object keeps its real type.
      throw (T)thrown;
   }
   //-----------------------   I N N E R    C L A S S E S   -------------------

   @SuppressWarnings( "serial" )
   protected class PickPropAction extends BooleanAction
   {
      private final boolean d_surface;
      private final boolean d_color;

      public PickPropAction( boolean surface, boolean color )
      {
         // Label and initial check state come from the given flags and the current props.
         super( getPickPropDesc( surface, color ), getPickPropState( surface, color ) );
         d_surface = surface;
         d_color = color;
      }

      protected void stateChanged()
      {
         // Only selection writes both flags and refreshes the preview. Deselection does nothing.
         if ( isSelected() )
         {
            getProps().set( DrawProps.SPECIFY_SURFACE, d_surface );
            getProps().set( DrawProps.SPECIFY_COLOR, d_color );
            updatePickFace();
         }
      }
   }


}
