package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.SyntaxMap;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.theUtil;

/**
 * The text view of the pyro model that shows its FDS records with syntax highlighting. It highlights
 * the objects selected in the EltaBex model and selects the model objects whose records are selected in the text.
 * <br> The record view does not allow changes of the content. The user can only select text and copy it.
 * <br> Only unprocessed(unknown) records can be edited.
 * 
 */
public class RecordView extends guiPanel implements IEventObserver, ColorChangedListener {
    /**
     * The reference to Eltabex model.
     */
    private PyroMod d_mediator;
    /**
     * A text pane that shows unknown FDS records.
     */
    private JTextPane d_unproc;
    /**
     * The component that shows PyroObject's FDS records.
     */
    private TextPane d_proc;
    /**
     * The record text pane with line numbers.
     */
    private TextPaneWithLineNumbers d_lineNos;
    /**
     * The scroll pane that shows PyroObjects FDS records with line numbers.
     * 
     * @see #d_lineNos
     * @see #d_proc
     */
    private JScrollPane d_procScroller;
    /**
     * The scroll pane that shows the unknown FDS records. The editor
     * panel, that contains the FDS records is placed in this scroll pane.
     * 
     * @see #d_unproc
     */
    private JScrollPane d_unprocScroller;
    /**
     * The split pane that contains the FDS records view panels of PyroObjects and unknown records panel.
     * 
     * @see #d_proc
     * @see #d_procScroller
     * @see #d_unproc
     */
    private JSplitPane d_splitter;
    /**
     * Set when the content of the unknown record view panel changes; the changes are applied
     * to the model when the panel loses focus.
     * @see PyroMod#setUnprocessedRecords(java.lang.String) 
     */
    private boolean d_modified;
    /**
     * Set when an event modifies the model content, so the panels that display the FDS records
     * are re-rendered.
     * @see #paint(java.awt.Graphics) 
     */
    private boolean d_dirty;
    /**
     * Set when an event modifies the selection in the model, so the selection in
     * the panels that display the FDS records is updated.
     * @see #paint(java.awt.Graphics) 
     */
    private boolean d_selDirty;
    /**
     * A flag set true while the records or the selection are being updated.
     */
    private boolean d_renderingRecords = false;
    /**
     * The map of EltaBex objects to the display data (ObjDisp) of their FDS records.
     * @see  ObjDisp#ObjDisp(eltabex.domain.IPyroObject, int, int, eltabex.io.fds.FDSRenderRecord) 
     * @see FDSRenderRecord
     */
    private Map<IPyroObject,ObjDisp> d_displays;
    /**
     * The FDS records display data (ObjDisp) for each FDS object of PyroModel domain objects.
     * @see  ObjDisp#ObjDisp(eltabex.domain.IPyroObject, int, int, eltabex.io.fds.FDSRenderRecord)
     * @see FDSRenderRecord
     */
    private ArrayList<ObjDisp> d_displayList;
    /**
     * The selected FDS records view data (ObjDisp) in the TextPane d_proc.
     * Selected records are shown in d_proc with the selection style. This list
     * keeps the selected objects so that only their syntax has to be restored
     * when the selection changes.
     * @see ObjDisp#ObjDisp(eltabex.domain.IPyroObject, int, int, eltabex.io.fds.FDSRenderRecord) 
     * @see  #select(int, int) 
     * @see  #clearSelection() 
     */
    private ArrayList<ObjDisp> d_selDisplays;
    /**
     * A Uneditable text style for FDS element name/KEYWORD style for d_proc panel
     * @see  #d_proc
     */
    Style d_keyWordStyle; 
    /**
     * A Uneditable text style for FDS special character style for d_proc panel
     * @see  #d_proc
     */
    Style d_specCharStyle;
    /**
     * A Uneditable text style for FDS element's parameter/reference style for d_proc panel
     * @see  #d_proc
     */
    Style d_referenceStyle;
    /**
     * A Uneditable text style for FDS element's parameter's value style for d_proc panel
     * @see  #d_proc
     */
    Style d_valueStyle;
    /**
     * A Uneditable text style for FDS element's comment text
     * @see  #d_proc
     */
    Style d_commentStyle;
    
    private final static String s_selStyle = "sel";

    /**
     * The increase font size action.
     */
    private final guiAction FontBiggerAction = new FontBiggerAction();
    /**
     * The decrease font size action.
     */
    private final guiAction FontSmallerAction = new FontSmallerAction();
    
    /**
     * Constructor of RecordView, to initialize the widgets and the listeners. 
     * @param mediator a reference to model
     */
    public RecordView(PyroMod mediator) {
    	d_mediator = mediator;
	    d_displays = Collections.emptyMap();
	    d_displayList = new ArrayList<ObjDisp>(0);
	    d_selDisplays = d_displayList;
	    d_dirty = true;
	    d_selDirty = true;
	    
	    d_mediator.getEvents().addObserver(this);
	    
        guiPanel rawfds = new guiPanel();
        {
            rawfds.setLayout(new BorderLayout());
            
            rawfds.add(new JLabel(Intl.intl("Model Records (Read-Only)")+":"), BorderLayout.NORTH);
        
            d_proc = new TextPane(createStyledDocument(),new SyntaxMap());
            d_proc.setEditable(false); // FDS records Text is read only.
            d_proc.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    // Caret moves made while this view is rendering or highlighting do not push a
                    // selection back into the model.
                    if (d_renderingRecords) {
                        return;
                    }
                    // The deferral lets the caret and selection settle before the model selection
                    // is rebuilt from it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateModelSel();
                        }
                    });
                }
            });
            d_proc.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // A left click removes the highlight styling at once; the new model selection
                    // then comes through the caret listener.
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        clearSelection();
                    }
                }
            });
            d_lineNos = new TextPaneWithLineNumbers(d_proc);
            
            d_procScroller = new JScrollPane(d_lineNos);
            d_procScroller.getViewport().setBackground(d_proc.getBackground());
            d_procScroller.addMouseWheelListener(new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent e) {
                        // Ctrl and the wheel change the font size by one point per notch, wheel up
                        // making it larger. Without Ctrl the pane scrolls as usual.
                        if (e.isControlDown()) {
                            setTextSize(d_proc.getFont().getSize() + -e.getWheelRotation());
                        }
                }
            });
            
            rawfds.add(d_procScroller, BorderLayout.CENTER);
        }
        
        guiPanel unprocessed = new guiPanel();
        {
            unprocessed.setLayout(new BorderLayout());
            
            unprocessed.add(new JLabel(Intl.intl("Additional Records")+":"), BorderLayout.NORTH);

            d_unproc = new JTextPane();
            d_unproc.setFont(d_proc.getFont());
            d_unproc.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    recsModified();
                }
                
                public void removeUpdate(DocumentEvent e) {
                    recsModified();
                }
                
                public void changedUpdate(DocumentEvent e) {
                    recsModified();
                }
                
                private void recsModified() {
                    d_modified = true;
                }
            });
            d_unproc.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                }
                
                // Edits to the additional records are pushed to the model once, when focus leaves,
                // not on each keystroke.
                public void focusLost(FocusEvent e) {
                    if (d_modified) {
                        applyChanges();
                        d_modified = false;
                    }
                }
            });

            d_unprocScroller = new JScrollPane(d_unproc);

            unprocessed.add(d_unprocScroller, BorderLayout.CENTER);
        }

        // split between the two text views.
        d_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, rawfds, unprocessed);
        
        setLayout(new BorderLayout());

        // The model records get three quarters of any extra height.
        d_splitter.setResizeWeight(0.75);

        // A null font makes updateFontSizes choose the base typeface; later calls keep the current
        // face and change only the size.
        updateFontSizes(null);
        
    	// make toolbar
        guiToolBar toolBar = new guiToolBar();
        {
            toolBar.setFloatable(false);
            toolBar.add(new FontBiggerAction());
            toolBar.add(new FontSmallerAction());
    		Utils.noToolBarFocus(toolBar);
        }

        // finish up panel
        add(toolBar, BorderLayout.NORTH);
        add(d_splitter, BorderLayout.CENTER);
        

        // disable the accelerators of these actions in d_proc.
        guiAction[] acts = new guiAction[]{
            Actions.getDeleteAction(),
            Actions.getPasteAction(),
            Actions.getCutAction(),
            Actions.getCopyAction()
        };
        
        for (guiAction act : acts) {
            for (KeyStroke aKS : act.getAccelerators()) {
                // Binding the editing and copy shortcuts to "none" stops the global actions from
                // firing while focus is in the read-only text.
                d_proc.getInputMap().put(aKS, "none");
            }
        }
    }

    @Override
    public void colorChanged(ColorChangedEvent aEvt) {
    	updateColors();
    	d_proc.updateSyntax();
    }

    /**
     * Update the fonts of d_proc, d_unproc and the line numbers to the font size from the preferences.
     * If the font is null, Consolas or else a monospaced font is used.
     * @param font the font to rescale.
     */
    private void updateFontSizes(Font font) {
        // The 12-point default is used when no application is running, as when the view is built
        // with no app.
        float sz = 12;
        if (EltaBex.getApp() != null) {
            sz = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
        }
        if (font == null) {
            for (Font fe : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                if (fe.getFamily().equals("Consolas")) {
                    // use this.
                    font = fe.deriveFont(Font.PLAIN, 12);
                    break;
                }
            }
    
            // if there is no consolas, use something else.
            if (font == null) {
                font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
            }
        }
        
        // The size from preferences always wins over the size of the base font passed in.
        font = font.deriveFont(sz);
        
        d_proc.setFont(font);
        d_unproc.setFont(font);
        d_lineNos.setFont(font);
    }
    
    private StyledDocument createStyledDocument() {
        StyledDocument doc = new DefaultStyledDocument();
        d_keyWordStyle = doc.addStyle("SYMBOL_KEYWORD", null);
        d_specCharStyle = doc.addStyle("SYMBOL_SPECIAL", null);
        d_referenceStyle = doc.addStyle("SYMBOL_REFERENCE", null);
        d_valueStyle = doc.addStyle("SYMBOL_VALUE", null); // defaul style
        d_commentStyle = doc.addStyle("SYMBOL_COMMENT", null);
        // This style has no attributes; the empty-style markers at record starts reset text to
        // plain.
        doc.addStyle("SYMBOL_EMPTY", null); // default style, added just for filling up the gap of break lines.
        updateStyles();
        return doc;
    }

    private void updateStyles() {
        // Style colors come from the application's color scheme, so an application instance must
        // exist.
        ColorScheme scheme = EltaBex.getApp().getColorScheme();
        StyleConstants.setForeground(d_keyWordStyle, scheme.getColor(EltaBexColors.FDS_KEYWORD_COLOR));
        StyleConstants.setBold(d_keyWordStyle, true);

        StyleConstants.setForeground(d_specCharStyle, scheme.getColor(EltaBexColors.FDS_SPECIAL_COLOR));
        StyleConstants.setBold(d_specCharStyle, true);

        StyleConstants.setForeground(d_referenceStyle, scheme.getColor(EltaBexColors.FDS_REFERENCE_COLOR));
        StyleConstants.setBold(d_referenceStyle, true);
        
        StyleConstants.setForeground(d_valueStyle, scheme.getColor(EltaBexColors.FDS_VALUE_COLOR));

        StyleConstants.setForeground(d_commentStyle, scheme.getColor(EltaBexColors.FDS_COMMENT_COLOR));
        StyleConstants.setItalic(d_commentStyle, true);
    }

    /**
     * Updates the FDS records syntax styles and the selection colors of d_proc.
     */
    private void updateColors() {
    	updateStyles();
    	if (d_proc != null) {
        	d_proc.updateColors();
        }
    }

    /**
     * Checks the state of changes in unknown records displayed in d_unproc.
     *@return true if unknown records deleted/modified else false
     */
    public boolean isModified() {
        return d_modified;
    }

    public void setModified(boolean mod) {
        d_modified = mod;
    }

    /**
     * Applies the text of d_unproc to EltaBex model's unprocessed FDS records, unless the records are
     * about to be re-rendered.
     * @see PyroMod#setUnprocessedRecords(java.lang.String)
     */
    public void applyChanges() {
        // While a re-render is pending, d_unproc may still hold text from an older model state, so
        // it is not written back; the edit is lost and the next render overwrites it from the
        // model.
        if (!d_dirty) {
            d_mediator.setUnprocessedRecords(d_unproc.getText());
        }
    }
 
    /**
     * Override the default paint implementation to keep d_proc up to date. This is
     * far more efficient than listening for changes because we have at least documentEvents
     * and selection changed events to contend with which (all) must be verified as needing
     * action... instead we'll catch everything in one swoop.
     */
    @Override
    public void paint(Graphics g) {
    	// Records must be rendered before the selection is applied, because selection relies on
    	// the offsets in d_displays.
    	updateText(true);
        updateTextSel();
        super.paint(g);
    }

	/**
	 * Implementation of IEventObserver update method.
	 *  Checks the events before updating the states, to keep this class updated when the contents in the EltaBex
	 * model changes.
	 * 
	 * {@inheritDoc}
	 */
	public void update(Events aEvt) {
		// nuke all of our caches, and get out for now.
		if (d_renderingRecords) {
		    return;
		}
		d_renderingRecords = true;

		boolean needsReinject = false;
		boolean selectionChange = false;
		
		// check for changes in model that need update.
		IEventRecord record = aEvt.getEvents(PyroMod.class);
		needsReinject |= (record.containsChange(PyroMod.EVT_MODEL_CHANGED) ||
				  	      record.containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED) ||
				  	      record.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED) ||
				  	      record.containsChange(PyroMod.EVT_RAST_PROPS) ||
				  	      record.containsChange(PyroMod.EVT_PREFS_CHANGED) ||
				  	      record.containsChange(PyroMod.EVT_FILENAME_CHANGED));
		
		IEventRecord objRecord = aEvt.getEvents(Object.class,PyroMod.class);
		selectionChange |= objRecord.isModified();
		// An object change means re-rendering unless it is only a selection change; a
		// selection-only change refreshes just the highlighting.
		needsReinject |= objRecord.isModified() && (!objRecord.areChangesOnly() || !objRecord.areChangesExclusiveTo(PyroMod.EVT_SEL));
	
		// repaint() will invoke paint() which will update everything as needed.
		if (needsReinject) {
	    	if (record.containsChange(PyroMod.EVT_PREFS_CHANGED)) {
	    		updateFontSizes(d_proc.getFont());
			}
		}
		
		// need to update if the records need reinjecting
		d_dirty |= needsReinject;
		
		// need to update selection if it was dirty to start, if the model changed or the selection changed.
		d_selDirty |= needsReinject || selectionChange;

		// The old document and displays are dropped at once, so offsets from the old render are
		// never used against a newer model.
		if (d_dirty) {
		    clearCache();
		}
		
		// The actual re-render happens in paint, so a burst of events costs one render.
		repaint();
		
		d_renderingRecords = false;
	}
    
    /**
     * Release all the memory used in display data of PyroObjects and 
     * FDS records in d_proc TextPane.
     */
    private void clearCache() {
        // The collection is only requested if something sizeable was actually dropped.
        boolean needsGC = (d_displayList.size() > 0 || d_proc.getDocument().getLength() > 0);
        
        d_displayList = new ArrayList<ObjDisp>(0);
        d_selDisplays = d_displayList;
        d_displays = Collections.emptyMap();
        d_proc.setDocument(createStyledDocument());
        
        // request a garbage collection of the released data later.
        if (needsGC) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    System.gc();
                }
            });
        }
    }
    
    /**
     * Renders the FDS records of the model into d_proc. For heavy models (#obstructions and #holes)
     * syntax highlighting could be made enable/disable or limited to a number of records using the PyroPrefs. 
     * @param initUnproc  whether the unprocessed records of the model are also loaded into d_unproc
     */
    private void updateText(boolean initUnproc) {
        if (d_renderingRecords) {
            return;
        }
        // nothing to do.
        if (!d_dirty) {
            return;
        }
        
        d_renderingRecords = true; // don't generate events.
        
        // create collections
        d_displayList = new ArrayList<ObjDisp>();
        d_displays = new IdentityHashMap<IPyroObject,ObjDisp>();
        
        // save scroll pos
        final int pos = d_procScroller.getVerticalScrollBar().getValue();
        
        // render the document
        FDS6Renderer rend = (FDS6Renderer) FDS.newRenderer(d_mediator);
        FDSRenderProps rProps = EltaBex.getApp().getFDSRenderProps();
        SyntaxMap sMap = d_proc.getSyntaxMap();
        sMap.clearSyntax();
        StyledDocument iDoc = createStyledDocument();
        Renderer iRend = new Renderer(rProps,iDoc,sMap);
        
        String filename = EltaBex.getApp().getFilename();
        if (filename == null) {
            // The file name only decides the names the renderer derives; it is forced to end in
            // ".fds". "model.psm" becomes "model.fds", and a name with no dot gets ".fds"
            // appended.
            filename = "untitled.fds";
        } else if (!filename.endsWith(".fds")) {
            int dot = filename.lastIndexOf(".");
            filename = (dot >= 0 ? filename.substring(0, dot) : filename)+".fds";
        }
        
        FDSRenderer.Filenames filenames = new FDSRenderer.Filenames(new File(filename));
        Collection<IPyroObject> objs = rend.collectPyroObjects();
        System.out.println("Number of objs: "+objs.size());
        DepSnapshot snap = FDSRenderer.collectDependedOns(objs);
        
        try {
            // An IOException leaves whatever was rendered before it. The flags below are still
            // reset, so the partial text stays until the next model change.
            rend.renderFileForVersion(filenames, rProps, objs, snap, iRend, Collections.emptyMap());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // trim down
        d_displayList.trimToSize();
        d_proc.setDocument(iDoc);
        
        // restore scroll pos
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                d_procScroller.getVerticalScrollBar().setValue(pos);
            }
        });
        
        // update unprocessed if requested.
        if (initUnproc) {
            // Replacing the text fires document events, which set d_modified; the text is the
            // model's, so it is not written back on the next focus loss.
            d_unproc.setText(d_mediator.getUnprocessedRecords());
            d_modified = false;
        }

        d_dirty = false;
        
        d_renderingRecords = false;
    }
   
    private static Style getSelectionStyle(JTextPane aTP) {
        Style sel = aTP.getStyle(s_selStyle);
        // The selection style is made once per document and cached by name. clearCache and
        // updateText swap in a new document, so it is created again with the current colors.
        if (sel == null) {
            sel = aTP.addStyle(s_selStyle, null);
            StyleConstants.setBackground(sel, EltaBex.getApp().getColorScheme().getColor(EltaBexColors.FDS_SEL_COLOR));
            StyleConstants.setForeground(sel, EltaBex.getApp().getColorScheme().getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
        }
        return sel;
    }

    /**
     * Clean the selection style in d_proc by restoring the syntax styles. If more than 3/4 of the
     * objects are selected, the syntax of the whole document is restored instead of each selected object.
     * 
     * @see #select(int, int) 
     */
    public void clearSelection() {
        // If more than three quarters of all displays are selected, one pass over the whole
        // document is cheaper than many ranged passes. With 100 displays, 76 selected ones trigger
        // the full pass. When nothing is rendered (0 displays), any selection size of 0 still
        // takes the full pass.
        // The text is made plain first: a record rendered without syntax (highlighting off, or past
        // the OBST/HOLE limit) has no syntax entries that would take the selection style off.
        if (d_selDisplays.size() > (d_displayList.size() * 3 / 4)) {
            d_proc.getStyledDocument().setCharacterAttributes(0, d_proc.getDocument().getLength(), d_proc.getStyle(SyntaxMap.SYMBOL_EMPTY), true);
            d_proc.updateSyntax();
            return;
        }
            
        // only process things that are actually selected.
        for (ObjDisp aDisp : d_selDisplays) {
            d_proc.getStyledDocument().setCharacterAttributes(aDisp.start, aDisp.end - aDisp.start + 1, d_proc.getStyle(SyntaxMap.SYMBOL_EMPTY), true);
            d_proc.updateSyntax(aDisp.start,aDisp.end);
        }
    }
    
    /**
     * Apply selection to the text in range (start, end).
     * @param start the starting point of text to select.
     * @param end the end point of text to select.
     * @see #getSelectionStyle(javax.swing.JTextPane) 
     * @see #select(javax.swing.text.Style, int, int) 
     */
    public void select(int start, int end) {
        select(getSelectionStyle(d_proc), start, end);
    }
    
    /**
     * Set the selection to the text in range (start, end) as the cursor current position for given style.
     * @param selStyle the style used for selection area.
     * @param start the starting point of text to select.
     * @param end the end point of text to select.
     */
    private void select(Style selStyle, int start, int end) {
        // apply selection text to proc component - hilight. this fires selection events that must be ignored.
        d_proc.setCaretPosition(start);
        d_proc.moveCaretPosition(end);
        // The selection style replaces the syntax attributes over the range; clearSelection puts
        // the syntax back from the syntax map.
        d_proc.setCharacterAttributes(selStyle, true);
    }
    
    /**
     * Apply the selections in the EltaBex model on d_proc's text position. Once it highlights
     * all the selected items in the d_proc, the first selected item in the model selection is used to position the
     * cursor to ensure that the item is visible to a user. It stores the highlighted items in the list 
     * d_selDisplays. Updating is skipped if the flag d_selDirty is not set.
     * @see #d_selDirty
     */
    private void updateTextSel() {
        if (d_renderingRecords) {
            return;
        }
        if (!d_selDirty) {
            return;
        }
        d_renderingRecords = true;

        Collection<IPyroObject> selection = d_mediator.getSelectionModel().flatten(IPyroObject.class);
        Style selStyle = getSelectionStyle(d_proc);
        int prevPos = d_proc.getCaretPosition();
        clearSelection();
        // A new list is made here, never cleared in place, because d_selDisplays may be the same
        // object as d_displayList after clearCache or the constructor.
        d_selDisplays = new ArrayList<ObjDisp>();
        for (Iterator<IPyroObject> it = selection.iterator(); it.hasNext();) {
            IPyroObject obj = it.next();
            ObjDisp aDisp = d_displays.get(obj);
            if (aDisp == null) {
                continue;
            }
            select(selStyle,aDisp.start,aDisp.end);
            d_selDisplays.add(aDisp);
        }
        // trim down
        d_selDisplays.trimToSize();

        // ensure the caret is in a sane position. this must always be a subelement of the top selection.
        if (d_selDisplays.size() > 0) {
            ObjDisp disp = d_selDisplays.get(0);
            d_proc.setCaretPosition(disp.start);
            d_proc.moveCaretPosition(disp.end);
        } else {
            d_proc.setCaretPosition(prevPos);
            d_proc.moveCaretPosition(prevPos);
        }
            
        d_selDirty = false;
        d_renderingRecords = false;
    }
    
    private void updateModelSel() {
        // don't update the model in response to changes we make here.
        if (d_renderingRecords) {
            return;
        }
        
        d_renderingRecords = true;

        // clear present selection
        d_mediator.pauseUpdates();
        d_mediator.getSelectionModel().clearSelection();

        int start = d_proc.getSelectionStart();
        int end = d_proc.getSelectionEnd();
        // select any objects within selection

        if ((end >= start) && !d_displayList.isEmpty()) {
            int firstIx = getDisplayIndex(start);
            // A range ends at its last character, end - 1; a caret takes the record it stands on.
            int lastIx = getDisplayIndex(end > start ? end - 1 : end);
            
            for (int i = firstIx; i <= lastIx; ++i) {
                ObjDisp disp = d_displayList.get(i);
                boolean visible = !(start > disp.end || end < disp.start);
                if (!visible) {
                    continue;
                }
                // make that selection
                d_mediator.getSelectionModel().select(disp.obj);
            }
        }

        // The order of resumeUpdates against clearing the flag differs by case. For a caret with
        // no range, the flag is cleared first, so the events fired on resume re-sync the text
        // highlighting. For a real range, the flag is still set while events fire, so update()
        // returns at once and the user's text selection is not redrawn over.
        if (start == end) {
            d_renderingRecords = false;
            d_mediator.resumeUpdates();
        } else {
            d_mediator.resumeUpdates();
            d_renderingRecords = false;
        }
    }
    
    /**
     * Returns the index of the last display starting at or before aIx, found by binary search on
     * start. An insertion point p becomes p - 1, clamped to 0. For starts {0, 50, 120} and aIx =
     * 60, the insertion point 2 gives index 1. This relies on d_displayList being ordered by
     * start, which holds because records are appended in document order.
     */
    private int getDisplayIndex(int aIx) {
        ObjDisp key = new ObjDisp(null,aIx,aIx,null);
        int ix = theUtil.binarySearch(d_displayList,key, new Comparator<ObjDisp>() {
            public int compare(ObjDisp aObjDisp1, ObjDisp aObjDisp2) {
                return aObjDisp1.start - aObjDisp2.start;
            }
        });
        // An exact hit on a start is that display. A position before the first display gives
        // index 0, so callers still check the range.
        if (ix < 0) {
            ix = -1 - ix;
            if (ix > 0) {
                ix -= 1;
            }
        }
        return ix;
    }
    
    private ObjDisp getDisplay(int aIx) {
        int sel = getDisplayIndex(aIx);
        if ((sel >= 0) && (sel < d_displayList.size())) {
            ObjDisp disp = d_displayList.get(sel);
            // A position between two displays, or past the last one, maps to no display.
            if ((aIx >= disp.start) && (aIx <= disp.end)) {
                return disp;
            }
        }
        return null;
    }

    private void setTextSize(float sz) {
        // The font size is kept between 1 and 36 points.
        if (sz < 1) {
            sz = 1;
        }
        if (sz > 36) {
            sz = 36;
        }
        
        try {
            // A failure to save the size is only logged; the font is still resized to sz.
            PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE, sz, true);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        
        updateFontSizes(d_proc.getFont());
    }
    
    private class FontSmallerAction extends guiAction {
        public FontSmallerAction() {
            super(Intl.intl("Font Size Decrease"),
    	          PyroGuiUtil.loadEltaBexIcon("font-smaller.png", 16));
    	      putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Font Size Decrease"));
        }

    	public void actionPerformed(ActionEvent aEvt) {
    			setTextSize(d_proc.getFont().getSize()-1);
    	}
	}
	
	private class FontBiggerAction extends guiAction {
        public FontBiggerAction() {
            super(Intl.intl("Font Size Increase"),
    	          PyroGuiUtil.loadEltaBexIcon("font-bigger.png", 16));
            putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Font Size Increase"));
        }
        
        public void actionPerformed(ActionEvent aEvt) {
            setTextSize(d_proc.getFont().getSize()+1);
        }
    }
   
    
    /**
     * ObjDisp is a model <--> FDS records binder. The FDS records view panel d_proc   keeps
     * this format of objects (obj,start,end,rec) to keep the interaction between model and FDS records.
     * 
     */
    private static class ObjDisp {
        public final IPyroObject obj;
        public int start;
        public int end;
        public final FDSRenderRecord rec;
        public ObjDisp(IPyroObject aObj, int aStart, int aEnd, FDSRenderRecord aRec) {
            obj = aObj;
            start = aStart;
            end = aEnd;
            rec = aRec;
        }
        
        /**
         * Only the end moves; a display keeps the start of the first record it covered.
         */
        public void append(int aStart, int aEnd) {
            end = aEnd;
        }
    }
    
    private static class DocWriter extends Writer {
        private final StyledDocument d_doc;
        private final StringBuilder d_buffer;
        
        public DocWriter(StyledDocument aDoc) {
            d_doc = aDoc;
            d_buffer = new StringBuilder();
        }
        
        @Override
        public void close() throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }
        
        public int size() {
            return d_doc.getLength()+d_buffer.length();
        }
        
        @Override
        public void write(char[] aBuffer, int aOffset, int aLen) throws IOException {
            write(new String(aBuffer,aOffset,aLen));
        }
        
        @Override
        public void write(String aLine) throws IOException {
            int start = 0;
            int index = aLine.indexOf('\n');
            // Each newline starts the next buffered chunk (start = index), so the newline goes in
            // with the following line and the text before it is inserted on its own.
            while ((index >= 0) && (index < aLine.length())) {
                d_buffer.append(aLine, start,index);
                try {
                    d_doc.insertString(d_doc.getLength(), d_buffer.toString(), null);
                } catch (BadLocationException blexp) {
                    assert false;
                }
                d_buffer.setLength(0);
                start = index;
                index = aLine.indexOf('\n',index+1);
            }
            // Text after the last newline stays buffered until the next newline. size() counts it,
            // but Renderer.size() only reads the document, so the offsets of a record whose output
            // does not end with a newline leave that tail out.
            d_buffer.append(aLine,start,aLine.length());
        }
    }
    
    private class Renderer extends FDSPrintRenderer {
        private final StyledDocument d_doc;
        private IPyroObject d_prev = null;
        private final SyntaxMap d_sMap;
        private int d_syntaxCounter;
        public Renderer(FDSRenderProps aProps, StyledDocument aDoc,SyntaxMap sMap) {
            super(new PrintWriter(new DocWriter(aDoc)), aProps);
            d_doc = aDoc;
            d_sMap = sMap;
            d_syntaxCounter = 0;
        }
        
        private int size() {
            return d_doc.getLength();
        }
        
        @Override
        public void render(FDSRenderRecord aRec, IPyroObject aOrigin) {
            int start = size();
            SyntaxMap rsMap = renderWithSyntax(aRec, aOrigin);
            int end = size();
            // mark the start of the record with the empty style
            d_sMap.put(start, "SYMBOL_EMPTY");

            // Records with no origin, or whose origin has no domain, get no ObjDisp and so can
            // never be selected from the text.
            if ((aOrigin != null) && (aOrigin.getDomain() != null)) {
                // consecutive records of the same object extend its display.
                int dispend = end > start ? end-1 : end;
                ObjDisp disp = d_displays.get(aOrigin);
                if (disp == null) {
                    disp = new ObjDisp(aOrigin, start, dispend, aRec);
                    d_displays.put(aOrigin, disp);
                    d_displayList.add(disp);
                } else if (aOrigin == d_prev){
                    disp.append(start, dispend);
                }
            }
            d_prev = aOrigin;
            // check if syntax highlighting enable
            boolean syntax = true;
            int holeobstlim = 4000;
            if (EltaBex.getApp() != null) {
                syntax = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
                holeobstlim = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
            }
            // if exceeded highlight limit for obst/holes
            boolean nosyntax = false;
            if (aRec.getType().equals("OBST") || aRec.getType().equals("HOLE")) {
                d_syntaxCounter++;
                // Highlighting stops once the running count of OBST and HOLE records passes the
                // limit. With the default limit of 4000, record 4001 and every later one of these
                // types stays unstyled. Other record types are still styled.
                nosyntax = (holeobstlim < d_syntaxCounter);
            }
            // apply syntax to the inserted text in d_doc
            if (syntax && !nosyntax && (rsMap != null)) {
                Iterator<Map.Entry<Integer, String>> it = rsMap.getMap().entrySet().iterator();
                int currIx = d_sMap.getCurrIx();
                int prevIx = currIx;
                while (it.hasNext()) {
                    Map.Entry<Integer, String> e = it.next();
                    // rsMap keys are offsets relative to the record, so currIx (the record's base
                    // offset in the global map) is added to turn them into document offsets. Each
                    // span runs from the previous end up to this key and takes this entry's style.
                    d_doc.setCharacterAttributes(prevIx,e.getKey()+currIx-prevIx, d_proc.getStyle(e.getValue()), true);
                    prevIx = currIx+e.getKey();
                }
                // merge rsMap to global syntax map
                d_sMap.mergeSyntaxToRoot(rsMap);
            }
        }
        
        // render the record and return its syntax map
        public SyntaxMap renderWithSyntax(final FDSRenderRecord rec, final IPyroObject aOrigin) {
            return rec.renderRecord(this.d_writer, props(), d_fieldRenderer);
        }
    }
    
    private class TextPane extends JTextPane {
        /**
         * The syntax highlight map of style IDs and start positions in d_proc 
         * @see #updateSyntax() 
         * @see #updateSyntax(int, int) 
         */
        private SyntaxMap d_sMap = null;
        
        public TextPane(StyledDocument aDoc, SyntaxMap sMap) {
            super(aDoc);
            d_sMap = sMap;
            updateColors();
        }

        public void setSyntaxHighlighting(SyntaxMap aSyntax) {
            d_sMap = aSyntax;
        }

        public SyntaxMap getSyntaxMap() {
            return d_sMap;
        }
        
        public void updateColors() {
            ColorScheme scheme = EltaBex.getApp().getColorScheme();
            setSelectionColor(scheme.getColor(EltaBexColors.FDS_SEL_COLOR));
            setSelectedTextColor(scheme.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
        }
        
        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2D = (Graphics2D)g;
            
            // graphics settings
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2D.setRenderingHints(hints);

            super.paintComponent(g);
        }
        
        // right click: move the caret unless an already selected object was clicked, then show the context menu
        protected void processMouseEvent(final MouseEvent e) {
            int id = e.getID();
            if (e.getButton() == MouseEvent.BUTTON3) {
                // Only the press of the right button is handled; its release and click are
                // swallowed so the caret does not move again.
                if (id != MouseEvent.MOUSE_PRESSED) {
                    return; // move along.
                }
                
                int pos = viewToModel(e.getPoint());
                ObjDisp disp = getDisplay(pos);

                // Right-clicking an object that is already selected keeps the current
                // multi-selection so the context menu acts on all of it; otherwise the caret moves
                // and the selection follows it.
                if ((disp == null) || !d_mediator.getSelectionModel().isSelected(disp.obj)) {
                    d_proc.setCaretPosition(pos);
                }
                
                // The menu is built later so the model selection has been updated by the caret
                // change first.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JPopupMenu pMenu = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
                        if (pMenu != null) {
                            pMenu.show(TextPane.this, e.getX(), e.getY());
                        }                        
                    }
                });
            } else {
                super.processMouseEvent(e);
            }
        }
        
        /**
         * Clear the stored syntax styles.
         * @see SyntaxMap#clearSyntax() 
         */
        public void clearSyntax() {
            d_sMap.clearSyntax();
        }
        
        /**
         * Overriding {@link JTextPane#getScrollableTracksViewportWidth()} so that the text
         * is not wrapped to the viewport width.
         * 
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // disable word wraps
            return false;
        }
        
        /**
         * Reset the syntax highlighting style to entire document. 
         * @see SyntaxMap#getMap() 
         */
        public void updateSyntax() {
            updateSyntax(d_sMap.getMap(),0);
        }
        
        /**
         * Reset syntax highlight to the portion of document between start and end position in document d_proc.
         * @param start start position to reset
         * @param end end position to be resetted.
         * @see SyntaxMap#getMap() 
         */
        public void updateSyntax(int start, int end) {
            // Only syntax entries whose start offsets fall inside [start, end] are reapplied,
            // sorted by offset, because updateSyntax(Map, int) walks them in order and styles each
            // gap up to the next key. A LinkedHashMap keeps that order; duplicate keys cannot
            // occur here, so the merge function just keeps the first.
            updateSyntax(d_sMap.getMap().entrySet().stream().
                    filter(x -> x.getKey() >= start && x.getKey() <= end).
                    sorted((o1, o2) -> Integer.compare(o1.getKey(), o2.getKey())).
                    collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                    (e1, e2) -> e1, LinkedHashMap::new)),start);
        }
        
        /**
         * Apply the syntax styles given in the syntax map {@code sMap} to the document d_proc given start position {@code start} .
         * @param sMap The syntax map
         * @param start the start position to apply syntax
         */
        public void updateSyntax(Map<Integer,String> sMap,int start) {
            StyledDocument doc = d_proc.getStyledDocument();
            int prevIx = start;
            for (Map.Entry<Integer,String> e : sMap.entrySet()) {
                // Each entry's key is where a run ends, so the style named by the entry covers
                // prevIx up to the key. An entry whose key lies below prevIx gives a negative
                // length.
                doc.setCharacterAttributes(prevIx, e.getKey()-prevIx, doc.getStyle(e.getValue()), true);
                prevIx = e.getKey();
            }
        }
    }

    /**
     * A text component in scroll pane with line numbers and syntax highlighting.
     * The line numbers are drawn in fixed colors.
     */
    private static class TextPaneWithLineNumbers extends guiPanel implements Scrollable {
        private static Color COLOR_FG = new Color(0x7f, 0x7f, 0x7f);
        private static Color COLOR_BG = new Color(0xed, 0xed, 0xed);
        private TextPane d_textPane;
        private JComponent d_rowHeader;
        
        /**
         * Constructor to create a text pane (RecordView d_proc) with line numbers and color highlighting.
         * @param textPane  The text pane displays the FDS records with syntax highlighting
         * @see  TextPane
         */
        public TextPaneWithLineNumbers(TextPane textPane) {
            d_textPane = textPane;
            setLayout(new BorderLayout());
            add(d_textPane, BorderLayout.CENTER);
            d_rowHeader = new JComponent() {
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
 
                    Rectangle r = getBounds();
                    Rectangle clip = g.getClipBounds();
                    FontMetrics metrics = g.getFontMetrics();
                    
                    final int RIGHT_MARGIN = 4;
                    final int LEFT_MARGIN = 4;
                    final int MIN_WIDTH = RIGHT_MARGIN + LEFT_MARGIN;
                    
                    int maxwidth = MIN_WIDTH;
                    
                    int fh = metrics.getHeight();
                    g.setColor(COLOR_FG);
                    // The first visible line index is clip.y / fh, capped at fh; with fh = 15 and
                    // clip.y = 300 that is min(15, 20) = 15, so lines 16 to 20 of a far-scrolled
                    // view are not drawn. Lines are numbered from 1 with baseline fh * i - 1, so
                    // line 1 ends on the first text row.
                    int i1 = Math.min(fh, clip.y / fh);
                    // One extra line past the clip bottom covers a partly visible row; with clip.y
                    // = 0, height = 100 and fh = 15 this gives 100 / 15 + 1 = 7.
                    int i2 = (clip.y + clip.height) / fh + 1;
                    for (int i = i1; i <= i2; ++i) {
                        String text = Integer.toString(i);
                        Rectangle2D rect = metrics.getStringBounds(text, g);
                        int width = RIGHT_MARGIN + (int)rect.getWidth() + LEFT_MARGIN;
                        maxwidth = Math.max(maxwidth, width);
                        g.drawString(text, r.width - RIGHT_MARGIN - (int)rect.getWidth() , fh * i - 1);
                    }
                    
                    // The gutter only ever grows: it widens to fit the widest number painted and
                    // never shrinks back.
                    if (getPreferredSize().width < maxwidth) {
                        d_rowHeader.setPreferredSize(new Dimension(maxwidth, 1));
                        d_rowHeader.revalidate();
                    }
                }
            };
            d_rowHeader.setFont(d_textPane.getFont());
            setBackground(COLOR_BG);
            setOpaque(true);
            
            // initial width of the line number column
            d_rowHeader.setPreferredSize(new Dimension(40, 1));
            add(d_rowHeader, BorderLayout.WEST);
        }
        
        @Override
        public void setFont(Font aFont) {
            super.setFont(aFont);
            if (d_rowHeader != null) {
                d_rowHeader.setFont(aFont);
            }
            if (d_textPane != null) {
                d_textPane.setFont(aFont);
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return d_textPane.getPreferredScrollableViewportSize();
        }

        /**
         * Both unit and block scrolling move by one text line.
         */
        @Override
        public int getScrollableUnitIncrement(Rectangle aVisibleRect, int aOrientation, int aDirection) {
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle aVisibleRect, int aOrientation, int aDirection) {
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return d_textPane.getScrollableTracksViewportWidth();
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return d_textPane.getScrollableTracksViewportHeight();
        }
    }
}
