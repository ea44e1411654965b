package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.TextFldNameSource;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CollectionMetrics;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Dialog that allows editing values of one or more IModelObj objects.
 */
public class ModelObjectDialog extends guiDialog {
	/** Title of Editor tab. */
	public static final String EDITOR_PROPS_TAB = Intl.intl("General");

	/** Title of Geometry editor tab. */
	public static final String GEOMETRY_PROPS_TAB = Intl.intl("Geometry");

	public static final int ADD = 0;
	public static final int EDIT = 1;

	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;
	private final ModelComposite d_parent;
	private final JTabbedPane d_tabbedPane;
	private final guiTextField d_id, d_desc;
	private final CompositeComboBox<IModelObj> d_group;
	private final ControlSelPnl d_controlPnl;
	private final guiMultiStateCheckBox d_cbSpecifyColor;
	private final ColorButton d_cbColor;
	private final IEditor d_objEditor;
	private final IGeomEditor d_geomEditor;
	private final AABoxGeomEditor d_boundsPanel;
	private final CustomFDSPanel d_customFDSPanel;
	private final guiPanel d_geomPanel;

	private int d_type;

	/** Constructor */
	public ModelObjectDialog(JFrame frame, PyroMod mediator, Collection<? extends IPyroObject> objs, ModelComposite parent, int type) {
		super(frame, null, 9);

		d_objs = objs;
		d_parent = parent;
		d_type = type;
		// The mediator comes from the running application rather than from the mediator parameter.
		// The parameter only supplies the control list.
		d_mediator = ((EltaBex) Application.getApp()).getMediator();
		d_id = new guiTextField();
		d_desc = new guiTextField();
		d_group = new CompositeComboBox<>(d_mediator.getObstructions());
		d_cbSpecifyColor = new guiMultiStateCheckBox(Intl.intl("Specify Color"), false);
		d_cbColor = new ColorButton();
		LinkStatus.link(d_cbSpecifyColor, new Component[] { d_cbColor });
		d_controlPnl = new ControlSelPnl(mediator.getControls());

		// The raw collection of flattened model objects is shared by the control panel and the
		// geometry editor factory.
		Collection collection = Hierarchy.flatten(d_objs, IModelObj.class);

		d_controlPnl.setNameSrc(d_id, collection);
		d_geomEditor = GeomGuiUtil.newEditor(collection);
		d_objEditor = createObjEditor(d_mediator, d_objs, d_geomEditor);
		d_boundsPanel = new AABoxGeomEditor(false, true);
		d_boundsPanel.setEnabled(false);
		d_customFDSPanel = new CustomFDSPanel(6);

		guiPanel formPanel = new guiPanel(new GridBagLayout());
		GridBagHelper gbh = new GridBagHelper(formPanel, false);

		gbh.addRow(Intl.intl("ID:"), d_id, 1.0, 0);
		gbh.addRow(Intl.intl("Description:"), d_desc, 1.0, 0);
		gbh.addRow(Intl.intl("Group:"), d_group, 0);

		if (d_objEditor != null)
			d_objEditor.add(this, gbh);

		guiPanel boundsPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(boundsPanel, new TitleSeparator(Intl.intl("Bounding Box")), 0, 0, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(boundsPanel, d_boundsPanel, 0, 1, 1, 1, 0, 12, 0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);

		guiPanel generalPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(generalPanel, formPanel, 0, 0, 2, 1, 0, 0, 12, 0, 2, 1.0, 0.0);
		GridBagUtil.add(generalPanel, boundsPanel, 0, 1, 2, 1, 0, 0, 0, 0, 2, 1.0, 0.0);
		GridBagUtil.addGlue(generalPanel);

		d_tabbedPane = new JTabbedPane();
		d_tabbedPane.add(EDITOR_PROPS_TAB, createTab(generalPanel));

		if (d_geomEditor != null) {
			d_geomPanel = new guiPanel(new GridBagLayout());
			TitleSeparator separator = new TitleSeparator(String.format(Intl.intl("%s Properties"), d_geomEditor.getGeomName()));
			GridBagUtil.add(d_geomPanel, separator, 0, 0, 2, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_geomPanel, d_geomEditor.getPanel(), 0, 1, 2, 1, 0, 12, 0, 0, 1, 1.0, 1.0,
					GridBagConstraints.WEST);

			d_tabbedPane.add(GEOMETRY_PROPS_TAB, createTab(d_geomPanel));
		} else {
			// An empty panel stands in when there is no geometry editor, so d_geomPanel is never
			// null.
			d_geomPanel = new guiPanel();
		}

		if (d_objEditor != null) {
			for (Pair<String, guiPanel> p : (List<Pair<String, guiPanel>>) d_objEditor.getExtraTabs())
				d_tabbedPane.add(p.v1, createTab(p.v2));
		}

		getDialogPane().add(d_tabbedPane, BorderLayout.CENTER);
		setTitle(determineTitle(d_objEditor, d_objs));

		loadValues(d_objs);

		// Focus goes back to the ID field each time the window gains focus.
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				d_id.requestFocusInWindow();
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
			}
		});
	}

	/**
	 * Get the name source associated with this dialog.
	 */
	public ControlSelPnl.INameSource getNameSource() {
		return new TextFldNameSource(d_id);
	}

	/**
	 * Get the mode for editing the object, one of ADD or EDIT.
	 */
	public int getMode() {
		return d_type;
	}

	/**
	 * Remove the extra tab with the given (localized) name.
	 */
	protected void removeExtraTab(String name) {
		// This guards against calls made before the tabbed pane exists during construction.
		if (d_tabbedPane == null)
			return;

		int i = d_tabbedPane.indexOfTab(name);

		if (i < 0)
			return;

		d_tabbedPane.removeTabAt(i);
	}

	/**
	 * Add an extra tab containing the given panel.
	 */
	protected void addExtraTab(String name, guiPanel panel) {
		// Adding is skipped if a tab with this title already exists, so repeated calls do not
		// duplicate it.
		if (d_tabbedPane.indexOfTab(name) >= 0)
			return;

		d_tabbedPane.addTab(name, createTab(panel));
	}

	/**
	 * Turn the "Geometry" tab on or off.
	 */
	public void setGeomTabVis(boolean on) {
		if (d_geomEditor == null)
			return;

		if (on) {
			addExtraTab(GEOMETRY_PROPS_TAB, d_geomPanel);
		} else
			removeExtraTab(GEOMETRY_PROPS_TAB);
	}

	/**
	 * Returns the Control management UI
	 */
	public ControlSelPnl getControlPanel() {
		return d_controlPnl;
	}

	private IEditor createObjEditor(PyroMod mediator, Collection<? extends IPyroObject> objs, IGeomEditor geomEditor) {
		Collection set = Hierarchy.flatten(objs, IModelObj.class);
		CollectionMetrics metrics = new CollectionMetrics(set);
		int numHoles = metrics.getNum(IHole.class);
		int numObs = metrics.getNum(IObstruction.class);
		int numPCs = metrics.getNum(PartCloud.class);
		int numVents = metrics.getNum(Vent.class);
		int numInits = metrics.getNum(InitRegion.class);
		int numGenerics = metrics.getNum(GenericGeomSrc.class);
		int numNodes = metrics.getNum(HvacNode.class);
		int numDucts = metrics.getNum(HvacDuct.class);
		int numFDSObjs = metrics.getNum(FDSObject.class);
		boolean canEdit = true;
		boolean hasUnknown = numFDSObjs > 0;

		// Only the eight concrete kinds are counted; FDSObject instances feed hasUnknown instead.
		// If none of the eight are present, for example a selection of bare groups, the general
		// group editor is used. If two or more kinds are mixed, the multi-select editor is used.
		int numTypes = (int) IntStream.of(numHoles, numObs, numPCs, numVents, numInits, numGenerics, numNodes, numDucts).filter(i -> i != 0).count();

		if (numTypes == 0)
			return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Group Properties"), false, false);

		if (numTypes > 1)
			return new DefModelObjEditor<>(IModelObj.class, Intl.intl("Multi-select Properties"), canEdit, hasUnknown);

		// A specific editor is chosen only when one kind accounts for every flattened item. For
		// example, three obstructions plus one FDSObject give a count of 3 against a size of 4,
		// and no specific editor matches, so null is returned.
		int numItems = set.size();
		if (isExclusive(numObs, numItems))
			return new ObstructionEditor(mediator, geomEditor);
		else if (isExclusive(numVents, numItems))
			return new VentEditor(this, mediator);
		else if (isExclusive(numHoles, numItems))
			return new HoleEditor(mediator);
		else if (isExclusive(numPCs, numItems))
			return new PartCloudEditor(this, mediator);
		else if (isExclusive(numInits, numItems))
			return new InitEditor(mediator);
		else if (isExclusive(numGenerics, numItems))
			return new GenericEditor();
		else if (isExclusive(numNodes, numItems))
			return new NodeEditor(this, mediator, geomEditor);
		else if (isExclusive(numDucts, numItems))
			return new DuctEditor(mediator, d_id);
		else
			return null;
	}

	/**
	 * Both tests are needed. A zero count must not match an empty selection, where 0 == 0 would
	 * otherwise pick the first editor in the chain.
	 */
	private static boolean isExclusive(int count, int size) {
		return count != 0 && count == size;
	}

	/**
	 * Dialog override
	 */
	@Override
	public boolean validateData(boolean warn, boolean fixIt) {
		if (!super.validateData(warn, fixIt))
			return false;

		Collection deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);

		if (d_objEditor != null && !d_objEditor.validateData(this, warn, fixIt))
			return false;

		if (d_geomEditor != null && !d_geomEditor.validateData(deepObjs, warn, fixIt))
			return false;

		// The move check runs only for edits, because added objects are placed by
		// AddAutoRenameTask instead.
		if (d_type == ModelObjectDialog.EDIT) {
			Composite snk = (Composite) d_group.getSelectedItem();

			if (snk != null) {
				IPyroObject src = Hierarchy.getCommonParent(d_objs);
				// The drop check works on the top-level selection by identity, not on the
				// flattened objects.
				IdentityHashSet<IPyroObject> objs = new IdentityHashSet(d_objs);

				if (!TVEntryPoints.ep(snk).canDrop(d_mediator, snk, objs, src)) {
					if (fixIt)
						d_group.requestFocusInWindow();

					if (warn)
						showInvalidEntryMessage(this, String.format(Intl.intl("Cannot move selected objects to group, \"%s.\""), snk.getName()));

					return false;
				}
			}
		}

		try {
			// Duplicate or invalid names are rejected by an exception. Its localized message is
			// the warning shown to the user.
			ModelDialogsUtil.validateName(d_mediator, d_type != EDIT, d_objs, d_id);
		} catch (Exception ex) {
			if (warn)
				showInvalidEntryMessage(this, ex.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Add a color row to the given panel starting at row <code>y</code>.
	 * 
	 * @return New row position
	 */
	protected int addColor(guiPanel parent, int y) {
		GridBagUtil.add(parent, d_cbSpecifyColor, 0, y, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		// The row counter is post-incremented, so the returned value is the next free row.
		GridBagUtil.add(parent, d_cbColor, 1, y++, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		return y;
	}

	/**
	 * Add a color row to the given helper.
	 */
	protected void addColor(GridBagHelper gbh) {
		gbh.addRow(d_cbSpecifyColor, d_cbColor);
	}

	/**
	 * Add control input to given panel starting at row y.
	 */
	protected int addControlInput(guiPanel parent, int y) {
		return d_controlPnl.add(parent, 0, y, 0, 0, 6, 0);
	}

	/**
	 * Add control input using the given helper.
	 */
	protected void addControlInput(GridBagHelper gbh) {
		d_controlPnl.add(gbh);
	}

	/**
	 * Create a tab using the specified panel. Function is to setup common properties.
	 */
	private static guiPanel createTab(guiPanel pnl) {
		guiPanel tab = pnl;

		// This mutates and returns the same panel, giving every tab a 12-pixel margin.
		tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		return tab;
	}

	/**
	 * Determine the dialog's title.
	 */
	private static String determineTitle(IEditor editor, Collection<? extends IPyroObject> objs) {
		if (editor != null)
			return editor.getDialogTitle();
		else
			return Intl.intl("Object Properties");
	}

	/**
	 * Initialize the dialog.
	 */
	private void loadValues(Collection<? extends IPyroObject> objs) {
		// The group combo shows the parent when adding, or when every object shares it. A mixed
		// selection shows a blank group.
		if (d_type == ModelObjectDialog.ADD || sameParent(d_parent, objs))
			d_group.setSelectedComposite(d_parent);
		else
			// Make selected group... blank in this case.
			d_group.setSelectedComposite(null);

		d_group.setEnabled(true);

		Collection collection = Hierarchy.flatten(objs, IModelObj.class);

		ModelDialogsUtil.loadName(objs, d_id);
		ModelDialogsUtil.loadString(collection, d_desc, IModelObj.descProp);
		ModelDialogsUtil.loadColor(collection, d_cbSpecifyColor, d_cbColor);

		AABox bounds = GeomUtil.getBounds(collection);

		d_boundsPanel.load(new AABoxGeom(bounds));

		if (d_geomEditor != null)
			d_geomEditor.load(collection);

		if (d_objEditor != null)
			d_objEditor.load(d_mediator, collection);

		d_controlPnl.load(getEventPins(collection));

		// If any objects hold custom FDS properties, show them
		Collection objs2 = theUtil.filter(collection, ICustomFDSPropsContainer.class);
		// When no object holds custom FDS properties, no Advanced tab is added.
		if (objs2.isEmpty())
			d_tabbedPane.remove(d_boundsPanel);
		else {
			d_tabbedPane.addTab(Intl.intl("Advanced"), d_customFDSPanel);
			d_customFDSPanel.load(objs2);
		}

		// Loading fills fields through their setters, so the modified flag is reset afterwards.
		// This keeps an untouched dialog from counting as edited.
		setModified(false);
	}

	/**
	 * Save GUI values back into objs.
	 */
	public void saveValues(final Collection<? extends IPyroObject> collObjs) {
		final Collection deepObjs = Hierarchy.flatten(collObjs, IModelObj.class);
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				// The name is saved first.
				ModelDialogsUtil.saveName(d_mediator, d_type == ADD, collObjs, d_id);
				ModelDialogsUtil.saveString(deepObjs, d_desc, IModelObj.descProp);
				ModelDialogsUtil.saveColor(d_mediator, deepObjs, d_cbSpecifyColor, d_cbColor);

				// set.v1 holds objects the editor can both type-match and control. Their event
				// pins are saved from the panel. set.v2 holds the rest, which have their pins
				// disconnected.
				Pair<Collection<IModelObj>, Collection<IModelObj>> set = filterControllableObjs(deepObjs);

				// A changed event fires on every object only when the control panel reports that
				// something changed.
				if (d_controlPnl.save(getEventPins(set.v1))) {
					// Controls changed object...
					for (IModelObj obj : (Collection<IModelObj>) deepObjs)
						obj.changedEvt();
				}

				for (OneLogicInPin pin : getEventPins(set.v2))
					pin.disconnectAll();

				for (IModelObj obj : set.v2)
					obj.changedEvt();

				// Geometry is saved only while the Geometry tab is present. Hiding the tab with
				// setGeomTabVis(false) leaves the geometry untouched.
				if (d_geomEditor != null && d_tabbedPane.indexOfTab(GEOMETRY_PROPS_TAB) >= 0) {
					d_geomEditor.save(deepObjs);
					// Transforms are baked right after the geometry save, so that the stored
					// geometry includes them.
					ModelDialogsUtil.bakeTransforms(d_mediator, deepObjs);
				}

				if (d_objEditor != null)
					d_objEditor.save(d_mediator, deepObjs);

				// Save custom FDS properties
				d_customFDSPanel.save(theUtil.filter(deepObjs, ICustomFDSPropsContainer.class));
			}
		};

		Composite parent = (Composite) d_group.getSelectedItem();

		// In ADD mode the field values are written directly, outside the task manager, before the
		// object is in the model. Only the add and select step is recorded as the undoable action.
		if (d_type == ADD) {
			t.run();

			// The first flattened object is taken to be the one being added. This fails on an
			// empty selection.
			IModelObj obj = (IModelObj) deepObjs.iterator().next();
			AddAutoRenameTask add = new AddAutoRenameTask(parent, obj);
			SelectTask sel = new SelectTask(d_mediator, obj);

			// The add task is nested inside the select task, so one exec both inserts and selects
			// the object.
			sel.addTask(add);
			d_mediator.getTaskManager().exec(sel, Intl.intl("Add Object"));
		} else if (d_type == EDIT) {
			// In EDIT mode the property writes and any regrouping run as one composite task, so a
			// single undo reverts both.
			CompositeTask tasks = new CompositeTask(d_mediator);

			tasks.addTask(t);

			// A null group means the selection spans several parents and no group was chosen. In
			// that case nothing is moved.
			if (parent != null) {
				List list = new ArrayList();

				for (IPyroObject obj : collObjs) {
					if (obj.getParent() != parent)
						list.add(obj);
				}

				if (!list.isEmpty())
					tasks.addTask(new ReorderObjectsTask(parent, parent.getMembers().size(), list));
			}

			d_mediator.getTaskManager().exec(tasks, Intl.intl("Edit Obstructions"));
		}
	}

	/**
	 * Returns true if every object has the given parent.
	 */
	private boolean sameParent(Composite<? extends IPyroObject> parent, Collection<? extends IPyroObject> objs) {
		// Returns true for an empty collection, because count and size are both 0.
		int count = 0;

		for (IPyroObject obj : objs) {
			if (Objects.equals(obj.getParent(), parent)) {
				count++;
				continue;
			}
			return false;
		}

		return count == objs.size();
	}

	/**
	 * Split the objects into those the editor can control and the rest.
	 */
	private Pair<Collection<IModelObj>, Collection<IModelObj>> filterControllableObjs(Collection<? extends IModelObj> objs) {
		// Without an object editor no control input is shown, so the pins are left untouched.
		if (d_objEditor == null)
			return new Pair(new ArrayList<IModelObj>(), new ArrayList<IModelObj>());

		Predicate<IModelObj> controllable = new Predicate<IModelObj>() {
			@Override
			public boolean test(IModelObj obj) {
				// d_objEditor is non-null here, as the null case returns above.
				return d_objEditor.getType().isInstance(obj) && d_objEditor.isControllable(obj);
			}
		};

		return new Pair(theUtil.filter(objs, controllable), theUtil.filter(objs, controllable.negate()));
	}

	/**
	 * Returns the single logic input pins of the signal sinks among the objects.
	 */
	private Collection<OneLogicInPin> getEventPins(Collection<? extends IModelObj> objs) {
		return theUtil.filter(Util.getInputPins(theUtil.filter(objs, ISignalSink.class).iterator()), OneLogicInPin.class);
	}

	/**
	 * An interface that can be implemented to create objects specific dialogs.
	 * The interface makes it possible to show appropriate controls for any arbitrary set of
	 * objects.
	 * 
	 * @param <T> Type of object that will be edited by any instance of this interface.
	 */
	public interface IEditor<T extends IModelObj> {
		/**
		 * Returns the dialog title to use for created editors (e.g. "Properties of X")
		 */
		public String getDialogTitle();

		/**
		 * Returns the class of objects that the editor edits.
		 */
		public Class<T> getType();

		/**
		 * Add controls to the specified GridBagHelper.
		 */
		public void add(ModelObjectDialog context, GridBagHelper gbh);

		/**
		 * Items are added to the tab in the order of the list.
		 * 
		 * @return Key/value pairs for the extra tabs supported by the type. Note, the key is
		 *         translated already to the user's language.
		 */
		public List<Pair<String, guiPanel>> getExtraTabs();

		/** Returns true if the given object is controllable. */
		public boolean isControllable(T obj);

		/** Load the object's values into the fields. */
		public void load(PyroMod mediator, Collection<? extends T> objs);

		/** Save values from the fields into the object. */
		public void save(PyroMod mediator, Collection<? extends T> objs);

		/** Returns true if the form data is valid. */
		public boolean validateData(Component parent, boolean showFix, boolean showMsg);
	}
}
