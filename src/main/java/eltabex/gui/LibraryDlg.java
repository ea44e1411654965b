/*
 * Runs a Swing dialog that moves objects of one chosen category between the open model (left list)
 * and a separate library model (right list) that is read from and written to an FDS-format file. A
 * static registry maps each object class to a retriever that finds that category's manager in any
 * PyroMod, supplies its label, and may supply a filter. Every list refresh asks the retriever
 * selected in the category combo box for the objects of either model, so changing the category
 * reloads both lists. Transfers and deletions go through the Actions helpers. Afterwards the
 * affected list is reloaded and reselected, and a dirty flag makes the dialog offer to save the
 * library before it is replaced or the dialog is hidden.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Maintains a list of objects in a "library file"
 * 
 */
public class LibraryDlg extends guiDialog {
    /**
     * Internal Interface for organizing the different types of files that may go into a library
     * 
     * @param <T> Kind of IPyroObject
     */
    public static interface IMgrRetriever<T extends IPyroObject> {
        /**
         * Obtain the manager for a given PyroMod
         * 
         * @param mod Model
         * @return manager
         */
        Composite<T>    getManager(PyroMod mod);

        /**
         * Get a description of the objects in this library list
         * 
         * @return Objects descriptor
         */
        String          getDescription();

        /**
         * Get the type of element being manipulated
         * 
         * @return Element type
         */
        Class<T>        getType();

        /**
         * An optional filter to prevent duplications with default objects
         * 
         * @return null if no filter needed, Filter otherwise
         */
        Predicate<T>    getFilter();
    }

    /**
     * Abstract basic manager retriever
     * 
     * @param <T> Kind of object stored
     */
    public static abstract class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T> {
        /**
         * Element class; registerRetriever uses it as the registry key, and getObjects uses it to
         * pick matching objects when flattening a manager.
         */
        private final Class<T> d_type;

        /**
         * Label shown in the category combo box; the combo box is also sorted by this text.
         */
        private final String d_desc;

        /**
         * Optional predicate; null means that every object of the type is listed.
         */
        private final Predicate<T> d_filter;

        /**
         * Create a manager retriever with a given description
         * 
         * @param desc Description
         */
        public AMgrRetriever(String desc, Class<T> type) {
            // Delegates with a null filter, so the category lists all objects of its type.
            this(desc, type, null);
        }

        /**
         * Create a manager retriever with a given description
         * 
         * @param desc Description
         */
        public AMgrRetriever(String desc, Class<T> type, Predicate<T> filter) {
            d_desc = desc;
            d_filter = filter;
            d_type = type;
        }

        @Override
        public String getDescription() {
            return d_desc;
        }

        @Override
        public Class<T> getType() {
            return d_type;
        }

        @Override
        public Predicate<T> getFilter() {
            return d_filter;
        }
    }

    private static final Map<Class<? extends IPyroObject>, IMgrRetriever<? extends IPyroObject>> s_retrievers = new HashMap<>();

    /**
     * Add a retriever to the static list
     */
    private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> ret) {
        // Keyed by element class, so registering a second retriever for the same class replaces
        // the first one.
        s_retrievers.put(ret.getType(), ret);
    }

    /**
     * Load all of the retrievers with their functions.
     */
    static {
        // Each anonymous retriever only binds a category label and class to the matching manager
        // getter of a PyroMod, and the same getter serves both the open model and the library
        // model.
        registerRetriever(new AMgrRetriever<Material>(Intl.intl("Materials"), Material.class) {
            @Override
            public Composite<Material> getManager(PyroMod mod) {
                return mod.getMaterialMgr();
            }
        });

        // Keeps predefined surfaces out of both lists and out of saved libraries, so built-in
        // surfaces are never duplicated in a library file.
        Predicate<Surface> filter = new Predicate<Surface>() {
            @Override
            public boolean test(Surface surf) {
                return !surf.isPredefined();
            }
        };
        registerRetriever(new AMgrRetriever<Surface>(Intl.intl("Surfaces"), Surface.class, filter) {
            @Override
            public Composite<Surface> getManager(PyroMod mod) {
                return mod.getSurfaceMgr();
            }
        });

        registerRetriever(new AMgrRetriever<Reaction>(Intl.intl("Gas-phase Reactions"), Reaction.class) {
            @Override
            public Composite<Reaction> getManager(PyroMod mod) {
                return mod.getReactions();
            }
        });

        registerRetriever(new AMgrRetriever<SmokeLinkModel>(Intl.intl("Smoke Detector Models"), SmokeLinkModel.class) {
            @Override
            public Composite<SmokeLinkModel> getManager(PyroMod mod) {
                return mod.getSmokeLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<HeatLinkModel>(Intl.intl("Heat Detector Models"), HeatLinkModel.class) {
            @Override
            public Composite<HeatLinkModel> getManager(PyroMod mod) {
                return mod.getHeatLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<SprinklerLinkModel>(Intl.intl("Sprinkler Link Models"), SprinklerLinkModel.class) {
            @Override
            public Composite<SprinklerLinkModel> getManager(PyroMod mod) {
                return mod.getSprinklerLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<SprayModel>(Intl.intl("Spray Models"), SprayModel.class) {
            @Override
            public Composite<SprayModel> getManager(PyroMod mod) {
                return mod.getSprayModels();
            }
        });

        registerRetriever(new AMgrRetriever<Particle>(Intl.intl("Particles"), Particle.class) {
            @Override
            public Composite<Particle> getManager(PyroMod mod) {
                return mod.getPartList();
            }
        });

        registerRetriever(new AMgrRetriever<ExSpec>(Intl.intl("Species"), ExSpec.class) {
            @Override
            public Composite<ExSpec> getManager(PyroMod mod) {
                return mod.getExSpecList();
            }
        });
    }

    /**
     * Mark the dialog as cancelled when the window is closed
     */
    private class CloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			// Stores a status in the inherited d_status field; the constructor removes every other
			// window listener, so this listener alone handles the window closing.
			d_status = 8;
		}
    }
    
    /**
     * Cell renderer for displaying object names.
     */
    @SuppressWarnings("serial")
    private class ManagerRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The cast holds because loadList fills both lists only with IPyroObject instances;
            // the visible text is the object's name rather than its toString.
            setText(Util.getName(((IPyroObject) value)));
            return this;
        }
    }

    /**
     * Cell renderer for manager type.
     */
    @SuppressWarnings("serial")
    private class RetrieverRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Combo items are the registered retrievers, so the category's description is shown in
            // place of the object.
            setText(((IMgrRetriever<?>) value).getDescription());
            return this;
        }
    }

    /**
     * Copy selection from one list to another
     */
	private class SaveToLibraryAction implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	    	Application.getApp().beginWaitCursor();
	        // Copies the model selection into the library model; the library is marked unsaved
	        // only when copyListSelection reports success.
	        if (copyListSelection(d_modelObjs, d_libObjs, d_mediator, d_libModel)) {
	            d_libUnsaved = true;
	        }
	    	Application.getApp().endWaitCursor();
	    }
	}
	
    /**
     * Copy selection from library list to model list
     */
	private class LoadFromLibraryAction implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	    	Application.getApp().beginWaitCursor();
	        // Copies the library selection into the open model; the library file is not affected,
	        // so the unsaved flag is left alone.
	        copyListSelection(d_libObjs, d_modelObjs, d_libModel, d_mediator);
	    	Application.getApp().endWaitCursor();
	    }
	}

    /**
     * Save current library file
     */
	private class SaveLibraryAction implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	        saveLibrary();
	    }
	}

    /**
     * Dialog to handle loading of library files
     */
	private class LoadLibraryAction implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	        // The library list is refilled only when a new file was actually parsed; a cancelled
	        // or failed load leaves it untouched.
	        if (loadLibraryModel()) {
	            loadList(d_libModel, d_libObjs);
	        }
	    }
	}

    /**
     * Create new library action
     */
	private class CreateLibraryAction implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	        // createLibrary may return early if the user cancels the save prompt, and in that case
	        // this call just refills the list from the unchanged library.
	        createLibrary();
	        loadList(d_libModel, d_libObjs);
	    }
	}
	
    /**
     * Delete selected model objects
     */
	private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	        deleteObjs(d_modelObjs, d_mediator);
	    }
	    
	    @Override
        public void keyReleased(KeyEvent evt) {
	        // Lets the Delete key on the focused model list act like the delete button.
	        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteObjs(d_modelObjs, d_mediator);
	        } else {
	            // Other keys fall through to the KeyAdapter default.
	            super.keyReleased(evt);
	        }
	    }
	}

    /**
     * Delete selected library objects
     */
	private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener {
	    @Override
        public void actionPerformed(ActionEvent evt) {
	        deleteSurfs();
	    }

	    @Override
        public void keyReleased(KeyEvent evt) {
	        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
	            deleteSurfs();
	        } else {
	            super.keyReleased(evt);
	        }
	    }

	    private void deleteSurfs() {
            // Only a deletion that actually ran marks the library as changed.
            if (deleteObjs(d_libObjs, d_libModel)) {
                d_libUnsaved = true;
            }
	    }
	}

    /**
     * The application's open model, backing the left-hand list; transfers to and from the library
     * change it directly.
     */
    private final PyroMod                                                      d_mediator;

    private final guiComboBox<IMgrRetriever<? extends IPyroObject>>            d_libCB;

    private final JList<IPyroObject>                                           d_modelObjs;

    private final JList<IPyroObject>                                           d_libObjs;

    private final JButton                                                      d_loadFromLibBtn;

    private final JButton                                                      d_saveToLibBtn;

    private final JButton                                                      d_chooseLibBtn;

    private final JButton                                                      d_saveLibBtn;

    private final JButton                                                      d_newLibBtn;

    private final JButton                                                      d_deleteLibObjBtn;

    private final JButton                                                      d_deleteModelObjBtn;

    private final guiLabel                                                     d_libLbl;

    /**
     * Path of the current library file; setCurrentLibrary sets it and setVisible(false) stores it
     * as a preference.
     */
    private String                                                             d_currentLib  = "";

    /**
     * Separate in-memory model holding the library's objects. It stays null until loadLastLibrary
     * runs in the constructor, and it is replaced by create and load.
     */
    private PyroMod                                                            d_libModel    = null;

    /**
     * True when the library model differs from its file; checkSaveNewLib uses it to decide whether
     * to prompt before the library is replaced or the dialog is hidden.
     */
    private boolean                                                            d_libUnsaved  = false;

    private guiFileChooser                                                d_libChooser;

    /**
     * Create a new library window with the indicated manager
     * 
     * @param startVal Value to begin at or null for default
     */
    public LibraryDlg(JFrame owner, Class<? extends IPyroObject> startVal) {
        super(owner, Intl.intl("EltaBex Libraries"), 16);
        int i;

        // Takes the model from the running application once, so the dialog always works on the
        // model that was open when it was created.
        d_mediator = EltaBex.getApp().getMediator();

        WindowListener[]   list;
        list = getWindowListeners();
        // Removes the window listeners installed by the superclass, so that closing the window
        // runs only CloseListener.
        for (i=0; i<list.length; i++) {
        	removeWindowListener(list[i]);
        }
        addWindowListener(new CloseListener());

        // init combo box
        d_libCB = new guiComboBox<>();
        d_libCB.setRenderer(new RetrieverRenderer());
        // Item events fire for both the deselected and the selected entry, so a category change
        // may reload both lists twice; the reload is idempotent.
        d_libCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ev) {
                updateLibSelection();
            }
        });
        
        // choose file dialog
        d_libChooser = new guiFileChooser();
        // The filter list offers both all files and .fds files.
        d_libChooser.setAcceptAllFileFilterUsed(true);
        d_libChooser.addChoosableFileFilter(new ExampleFileFilter("fds", "Database File"));
        
        // init lists and scroll panes
        d_modelObjs = new JList<>(new DefaultListModel<IPyroObject>());
        d_libObjs = new JList<>(new DefaultListModel<IPyroObject>());

        JScrollPane modelPane = new JScrollPane(d_modelObjs);
        JScrollPane libPane = new JScrollPane(d_libObjs);
        modelPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        libPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        modelPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        libPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

        // set preferred sizes
        Dimension d = new Dimension(170, 200);
        libPane.setPreferredSize(d);
        modelPane.setPreferredSize(d);

        // init buttons
        d_loadFromLibBtn = new JButton("<--");
        d_saveToLibBtn = new JButton("-->");
        d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
        d_saveLibBtn = new JButton(Intl.intl("Save Current Library..."));
        d_newLibBtn = new JButton(Intl.intl("Create New Library"));
        d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));

        // listeners
        d_chooseLibBtn.addActionListener(new LoadLibraryAction());
        d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
        d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
        d_saveLibBtn.addActionListener(new SaveLibraryAction());
        d_newLibBtn.addActionListener(new CreateLibraryAction());
        
        // layout
        guiLabel                     modLbl;
        modLbl = new guiLabel(Intl.intl("Current Model"));
        d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));
        Dimension   dim;
        dim = d_libLbl.getPreferredSize();
        dim.width = d.width;
        d_libLbl.setPreferredSize(dim);

        // Row counter for the grid layout, incremented once for each component added to a column.
        i = 0;
        guiPanel  libPan;
        libPan = new guiPanel(new GridBagLayout());
        GridBagUtil.add(libPan, d_libLbl, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(libPan, libPane, 0, i++, 1, 1, 0, 12, 6, 12, 1, 1.0, 1.0, 17);
        GridBagUtil.add(libPan, d_newLibBtn, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(libPan, d_chooseLibBtn, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(libPan, d_saveLibBtn, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(libPan, d_deleteLibObjBtn, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        
        i = 0;
        guiPanel  modPan;
        modPan = new guiPanel(new GridBagLayout());
        GridBagUtil.add(modPan, modLbl, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(modPan, modelPane, 0, i++, 1, 1, 0, 12, 6, 12, 1, 1.0, 1.0, 17);
        GridBagUtil.add(modPan, d_deleteModelObjBtn, 0, i++, 1, 1, 0, 12, 6, 12, 2, 1.0, 0.0, 17);

        JPanel                linkPan;
        linkPan = new JPanel(new GridLayout(2, 1, 0, 6));
        linkPan.add(d_loadFromLibBtn);
        linkPan.add(d_saveToLibBtn);

        i = 0;
        guiPanel  watPan;
        watPan = new guiPanel(new GridBagLayout());
        GridBagUtil.add(watPan, modPan, 0, 1, 1, 4, 0, 0, 6, 0, 3, 0.0, 1.0, 17);
        GridBagUtil.add(watPan, linkPan, 1, 1, 1, 4, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(watPan, libPan, 2, 1, 1, 4, 0, 0, 6, 0, 3, 0.0, 1.0, 17);

        i = 0;
        guiPanel  dPan;
        dPan = getDialogPane();
        dPan.setLayout(new GridBagLayout());
        GridBagUtil.add(dPan, new guiLabel(Intl.intl("Category:")), 0, i, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(dPan, d_libCB, 1, i++, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(dPan, new JSeparator(SwingConstants.HORIZONTAL), 0, i++, 10, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        GridBagUtil.add(dPan, watPan, 0, i++, 10, 1, 0, 0, 6, 6, 1, 1.0, 1.0, 17);

        ListSelectionListener     listener;
        listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                updateActions();
            }
        };
        // One listener serves both lists, because updateActions recomputes all four button states
        // from both selections.
        d_modelObjs.addListSelectionListener(listener);
        d_libObjs.addListSelectionListener(listener);
        
        DeleteModelObjectsAction    d1;
        DeleteLibraryObjectsAction  d2;
        
        // Each delete action is attached both as a key listener on its list and as an action
        // listener on its button, so the key and the button follow the same path.
        d1 = new DeleteModelObjectsAction();
        d2 = new DeleteLibraryObjectsAction();
        d_modelObjs.addKeyListener(d1);
        d_libObjs.addKeyListener(d2);
        d_deleteLibObjBtn.addActionListener(d2);
        d_deleteModelObjBtn.addActionListener(d1);
        
        ManagerRenderer   mr;
        
        mr = new ManagerRenderer();
        // The same renderer is shared by both lists; this works because it configures itself fresh
        // for each cell.
        d_modelObjs.setCellRenderer(mr);
        d_libObjs.setCellRenderer(mr);

        // start with these disabled
        d_saveToLibBtn.setEnabled(false);
        d_loadFromLibBtn.setEnabled(false);
        d_deleteModelObjBtn.setEnabled(false);
        d_deleteLibObjBtn.setEnabled(false);

        // loadLastLibrary must run before the combo items are set, because setting them fires
        // updateLibSelection, which reads d_libModel.
        loadLastLibrary();
        
        // order combo by name
        Collection<IMgrRetriever<? extends IPyroObject>> vals;
        // Categories appear alphabetically by description rather than in HashMap iteration order,
        // which is unspecified.
        vals = theUtil.sort(new ANameSorter<IMgrRetriever<? extends IPyroObject>>() {
			@Override
			protected String getName(IMgrRetriever<? extends IPyroObject> val) {
				return (val.getDescription());
			}}, s_retrievers.values());
        
        d_libCB.setItems(vals);
        
        // set default value
        if (startVal != null) {
            // The registry maps the requested class to its retriever, so a caller can open the
            // dialog on a specific category.
            d_libCB.setSelectedItem(s_retrievers.get(startVal));
        } else {
            d_libCB.setSelectedIndex(0);
        }

        // Fills both lists explicitly rather than relying on the item listener having fired for
        // the initial selection.
        updateLibSelection();
    }

    /**
     * Reload the model and library lists for the selected category.
     */
    private void updateLibSelection() {
        loadList(d_mediator, d_modelObjs);
        loadList(d_libModel, d_libObjs);
    }

    /**
     * Retrieve current manager (use library lists)
     */
    private Composite getManager(PyroMod mod) {
        // Uses a raw cast of the combo item, so the result is untyped; callers use it only for
        // containsDeep checks.
        return ((IMgrRetriever) d_libCB.getSelectedItem()).getManager(mod);
    }

    /**
     * Retrieve current filter
     */
    private Predicate<? extends IPyroObject> getFilter() {
        // Like getManager, this reads the category selected at the moment of the call.
        return ((IMgrRetriever) d_libCB.getSelectedItem()).getFilter();
    }

    /**
     * Enable the delete and transfer buttons according to the list selections.
     */
    private void updateActions() {
        boolean modSel;
        boolean libSel;
        
        // Each side's buttons depend only on that side's selection; for example, selecting library
        // items enables the library delete and load buttons.
        modSel = !d_modelObjs.isSelectionEmpty();
        libSel = !d_libObjs.isSelectionEmpty();
        
        d_deleteLibObjBtn.setEnabled(libSel);
        d_loadFromLibBtn.setEnabled(libSel);
        d_deleteModelObjBtn.setEnabled(modSel);
        d_saveToLibBtn.setEnabled(modSel);
    }

    /**
     * Save library preference before we go
     */
    @Override
    public void setVisible(boolean v) {
    	// Hiding goes through the save prompt first; if the user cancels, or a chosen save fails,
    	// the method returns and the dialog stays visible. Showing is never blocked.
    	if (!v) {
    		if (!checkSaveNewLib()) {
    			return;
    		}
            // The library path is remembered only when the dialog is actually being hidden, so the
            // next dialog can reopen the same file.
            PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, d_currentLib, true);
    	}
    	super.setVisible(v);
    }
    
    /**
     * Load the previous library, if it exists, otherwise create a new one.
     */
    private boolean loadLastLibrary() {
    	List<String>   libs;
        String         v;
        
        // Builds the list of paths to try: the remembered library first, then the preference
        // default. For example, remembered "a.fds" with default "b.fds" tries a.fds and then
        // b.fds; if the two are equal, it is tried only once.
        v = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);
        libs = new ArrayList<>();
        libs.add(v);
        if (!v.equals(PyroPrefs.PREF_LASTLIBRARY.defVal)) {
        	libs.add(PyroPrefs.PREF_LASTLIBRARY.defVal);
        }
        for (String l : libs) {
	        // Loads without showing parse warnings, because this runs during construction before
	        // the dialog is shown.
	        if (loadLibraryModelFromFile(l, false)) {
	        	setCurrentLibrary(l);
	            return true;
	        }
        }
        // Used when no candidate file parses. At construction d_libUnsaved is still false, so
        // createLibrary does not prompt.
        createLibrary();
        // createLibrary marks the new library as unsaved; clearing the flag here means that an
        // empty untitled library made at start-up does not trigger a save prompt on close.
        d_libUnsaved = false;
        return true;
    }

    /**
     * Set the library model and update the display to reflect the new name.
     */
    private void setCurrentLibrary(String fileName) {
    	File	file;
    	String	title;
    	String	tip;
    	
        d_currentLib = fileName;
        file = new File(d_currentLib);
        // Records the file's directory, so later file choosers start next to the current library.
        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), file);
        
    	// The label shows only the file name, while the tooltip carries the full absolute path.
    	title = String.format(Intl.intl("Library: ...%s"), file.getName());
    	tip = String.format(Intl.intl("Library: %s"), file.getAbsolutePath());
        d_libLbl.setText(title);
        d_libLbl.setToolTipText(tip);
    }

    /**
     * Create a new untitled library.
     */
    public void createLibrary() {
        // If the user cancels the save prompt, the current library and its unsaved flag are left
        // as they were.
        if (!checkSaveNewLib()) {
            return;
        }
        // A fresh, empty PyroMod becomes the library. It counts as unsaved, so leaving it prompts
        // for a save, and "untitled.fds" is only the suggested file name.
        d_libModel = new PyroMod();
        d_libUnsaved = true;
        setCurrentLibrary("untitled.fds");
    }

    /**
     * Check to see if the current library should be saved
     * @return true to continue, false to abort
     */
    private boolean checkSaveNewLib() {
        int     result;

        if (d_libUnsaved) {
            // YES saves first and aborts if the save is cancelled or fails, NO discards the
            // changes, and CANCEL aborts.
            result = JOptionPane.showConfirmDialog(this,
                    Intl.intl("The current library has not been saved.  Would you like to do so now?"), Intl.intl("Save New Library")
                            + "?", JOptionPane.YES_NO_CANCEL_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                if (!saveLibrary())
                    return false;
            } else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.DEFAULT_OPTION) {
                // Closing the prompt window returns -1, which equals DEFAULT_OPTION, so closing is
                // treated like CANCEL.
                return false;
            }
        }
        return true;
    }

    /**
     * Load a library model.
     */
    private boolean loadLibraryModel() {
        File   file;
        
        if (!checkSaveNewLib()) {
            return false;
        }
        
        // The chooser opens at the current library if it exists as a file; otherwise, as with
        // "untitled.fds", it opens at the remembered library directory.
        file = new File(d_currentLib);
        if (file.isFile()) {
            d_libChooser.setSelectedFile(file);
        } else {
            d_libChooser.setCurrentDirectory(EltaBex.getApp().getLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString()));
        }
        // Cancelling the chooser returns false, so the caller does not reload the list.
        if (d_libChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        file = d_libChooser.getSelectedFile();
        // An explicit load shows parse warnings, unlike the silent start-up load, and only a
        // successful parse changes the current library path.
        if (loadLibraryModelFromFile(file.getAbsolutePath(), true)) {
            setCurrentLibrary(file.getAbsolutePath());
            return true;
        }
        JOptionPane.showMessageDialog(this, String.format(Intl.intl("The file \"%s\" could not be read."), file.getAbsolutePath()));
        return false;
    }

    /**
     * Save the library file.
     */
    public boolean saveLibrary() {
        File                 file;

        Collection<IPyroObject>           coll;

        coll = new ArrayList<>();
        // Saves objects of every category, not just the one shown. Each category passes through
        // getObjects, so filtered-out objects such as predefined surfaces are not written.
        for (IMgrRetriever<? extends IPyroObject> mgr : s_retrievers.values()) {
            coll.addAll(getObjects(d_libModel, (IMgrRetriever) mgr));
        }

        // Exports through the shared export action, starting from the current library path; a null
        // result means that nothing was written.
        file = Actions.exportToFile(this, new File(d_currentLib), d_libModel, coll, PyroPrefs.LastFDSDatabaseDirProp.key.toString());
        if (file == null) {
            return false;
        }
        // The user may have chosen a different file in the export dialog, so the current path is
        // updated to the file actually written.
        setCurrentLibrary(file.getAbsolutePath());
        d_libUnsaved = false;
        return true;
    }

    /**
     * Load the model.
     * 
     * @param warn show parse warnings
     */
    public boolean loadLibraryModelFromFile(String fileName, boolean warn) {
        // Records the directory before parsing, so the remembered directory moves even when the
        // parse fails.
        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), new File(fileName));
        try {
            FDSParseResult           result;
        	
            PyroMod                  mod;

            // The library model is replaced only after parsing succeeds. A failed parse therefore
            // leaves d_libModel as the previous library.
            mod = new PyroMod();
            // The parser fills the fresh model passed to it and returns a result whose warning
            // report is shown only on request.
            result = FDS.newParser(6).parseFile(fileName, mod);
            d_libModel = mod;
            if (warn) {
            	result.warningReport.showWarnings(this, false);
            }
            // A freshly parsed library matches its file, so the unsaved flag is cleared.
            d_libUnsaved = false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Remove the selected objects in a given list from a given mediator.
     * 
     * @return true if anything was removed
     */
    private boolean deleteObjs(JList<IPyroObject> list, PyroMod med) {
        List<IPyroObject>           vals;

        // Both the button and the Delete key reach this method; with nothing selected it returns
        // false at once.
        vals = list.getSelectedValuesList();
        if (vals.isEmpty()) {
            return false;
        }
        Task                  t;
        
        // The delete helper may return null, in which case nothing is executed and the caller
        // leaves the unsaved flag alone.
        t = Actions.getDeleteTask(med, vals);
        if (t == null) {
        	return false;
        }
        // Runs the deletion through the model's task manager under the label "Delete Objects",
        // rather than removing the objects directly.
        med.getTaskManager().exec(t, Intl.intl("Delete Objects"));
        // Reloads from the model, so removed objects disappear from the list before the selection
        // is restored.
        loadList(med, list);
        // Reselects any of the chosen objects that are still in the manager after the task, for
        // example items the deletion left in place.
        preserveSelection(vals, list, getManager(med));
        return true;
    }
    
    /**
     * Preserve items selected before deletion
     * 
     * @param preserved preserved selection
     * @param list list to load selection
     * @param mgr manager to use
     */
    private void preserveSelection(Collection<? extends IPyroObject> preserved, JList<IPyroObject> list, Composite<? extends IPyroObject> mgr) {
        List<Integer>           idxs;

        idxs = new ArrayList<>();
        // Starts from an empty selection, so only the preserved objects still present end up
        // selected.
        list.clearSelection();
        for (IPyroObject val : preserved) {
            // An object is reselected only if the manager still holds it at any depth, so deleted
            // objects are skipped.
            if (mgr.containsDeep(val)) {
                // Looks up the position in the freshly loaded list model, because indices from
                // before the reload may no longer match.
                idxs.add(indexOf(list, val));
            }
        }
        list.setSelectedIndices(theUtil.toIntArray(idxs));
    }
    
    /**
     * Find element
     * 
     * @param list list to search
     * @param val value to find
     * @return location if found, -1 otherwise
     */
    private int indexOf(JList<IPyroObject> list, IPyroObject val) {
        int             i;
        ListModel<IPyroObject>       model;
        
        model = list.getModel();
        for (i=0; i<model.getSize(); i++) {
            // Compares references, not equals, so only the exact object instance from the manager
            // is found.
            if (model.getElementAt(i) == val) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Obtain objects manager from mediator
     * 
     * @param <T> type of objects
     * @param med mediator
     * @param ret manager retriever
     * @return objects
     */
    private static <T extends IPyroObject> Collection<T> getObjects(PyroMod med, IMgrRetriever<T> ret) {
        Composite<T> mgr;
        Predicate<T> flt;

        // The manager comes from the given model, so the same retriever lists objects for either
        // the open model or the library.
        mgr = ret.getManager(med);
        flt = ret.getFilter();
        // Flattens nested objects of the retriever's type, applying the filter when there is one,
        // and returns them sorted.
        return (Util.sort(flt != null ? mgr.flatten(ret.getType(), flt) : mgr.flatten(ret.getType())));
    }
    
    /**
     * Load a list of object managed by a retriever
     * 
     * @param list list to load list into
     */
    private void loadList(PyroMod med, JList<IPyroObject> list) {
    	// Replaces the list's whole data set, which also drops its current selection; callers that
    	// need a selection call preserveSelection afterwards.
    	list.setListData(theUtil.toArray(getObjects(med, (IMgrRetriever) d_libCB.getSelectedItem()), IPyroObject.class));
    }

    /**
     * Construct a set of the contents of one list
     *
     * @param list list
     * @return contents
     */
    private Set<? extends IPyroObject> getListContents(JList<IPyroObject> list) {
        Set<IPyroObject>               ret;
        ListModel<IPyroObject>         model;
        int                          i;
        
        // A snapshot of the list's objects, used by copyListSelection to tell existing entries
        // from new ones.
        ret = new LinkedIdentityHashSet<IPyroObject>();
        model = list.getModel();
        for (i=0; i<model.getSize() ; i++) {
            ret.add(model.getElementAt(i));
        }
        return (ret);
    }
    
    /**
     * Copy the selected items from a list to another list and associated mediator.
     * 
     */
    public boolean copyListSelection(JList<IPyroObject> src, JList<IPyroObject> dst, PyroMod srcMed, PyroMod dstMed) {
        Set<? extends IPyroObject>  prev;
        List<IPyroObject>               vals;

        // Snapshots the destination list before the transfer, so the objects added by it can be
        // identified afterwards.
        prev = getListContents(dst);
        vals = src.getSelectedValuesList();
        // An empty selection counts as success even though nothing is transferred.
        if (vals.isEmpty()) {
        	return true;
        }
        try {
            // The transfer helper copies the selected objects from the source model into the
            // destination model. On an I/O failure the stack trace is printed and false is
            // returned, so the save-to-library action does not mark the library unsaved.
            Actions.doTransfer(srcMed, dstMed, vals);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Refills the destination list from its model, so it shows the transferred objects.
        loadList(dstMed, dst);
        Set<? extends IPyroObject> cur;
        cur = getListContents(dst);
        // Leaves only the objects that are new. For example, a destination holding A and B that
        // now holds A, B and C leaves only C, which then becomes the selection.
        cur.removeAll(prev);
        // Selects the newly added objects that the destination manager holds.
        preserveSelection(cur, dst, getManager(dstMed));
        return true;
    }
}
