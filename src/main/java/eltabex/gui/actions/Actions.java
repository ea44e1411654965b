/*
 * Holds the model-object actions that the views share (cut, copy, paste, delete, hide, show, edit
 * and the context menu) and the static helpers behind them, which dialogs and transfers between
 * models also call. Copy serializes the selection twice: a standalone copy with FDS text goes to
 * the system clipboard, and a second copy that keeps referring to the model's own objects stays in
 * memory while the clipboard still holds the first. Paste reads the clipboard into fresh copies
 * and plans them with taskPasteObjects. That method decides where each incoming object and its
 * dependencies go and how each conflict is settled, and the whole paste then runs as one selecting
 * task. Delete walks the references to the deleted objects in waves, letting strong ones cascade,
 * moving required surfaces to the default and dropping the rest, and asks the user before building
 * its task. Edit looks at the first selected object and opens the dialog for its kind.
 */
package eltabex.gui.actions;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.vecmath.Vector3d;

import eltabex.Accelerators;
import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.ScaleTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.tasks.TransformTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.gui.ExSpecEditor;
import eltabex.gui.HvacEditor;
import eltabex.gui.ManagerDlg;
import eltabex.gui.MenuBuilder;
import eltabex.gui.NewDlg;
import eltabex.gui.NewGroupDialog;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.RenameAction;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.TransformDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.output.StatisticsPanel;
import eltabex.gui.particle.ParticleParamPanel;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.reaction.SetActiveReacDlg;
import eltabex.gui.view.SectionBoxDlg;
import eltabex.gui.zones.ZoneDlg;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.mv.ModelView;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The actions on model objects that every view offers: cut, copy and paste through the
 * clipboard, delete, and edit, which opens the editor of the object's kind; and the paste and
 * delete logic behind them, also used by dialogs, the library and the transform tools.
 */
public class Actions
{
	/** model objects, serialized, with the FDS text that could not be read into objects */
	public static final DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "EltaBex Objects");
	/** model objects as FDS input text */
	public static final DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

	/**
	 * One shared instance; getContextMenu refreshes its enabled state each time it builds a menu,
	 * before adding it.
	 */
	static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();

	/** Creates a dry pipe in its device dialog. */
	public static final guiAction NEW_DRY_PIPE_ACTION = getNewDeviceAction(Intl.intl("New Dry Pipe..."), DryPipe.class);

	/**
	 * @return an action that creates a device of class cls in its editor and adds it to the model
	 * @param name the action's name, ending in "..."
	 */
	public static <T extends IDevice> guiAction getNewDeviceAction(String name, Class<T> cls)
	{
		// The returned action captures name and cls; each run builds a new editor and dialog.
		return new guiAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The model is looked up when the action runs, not when it is built, so the action
				// works on whichever model is current at that moment.
				PyroMod mod = EltaBex.getApp().getMediator();
				IDevcEditor<T> ed = DevcEditorFactory.create(mod, cls, IDevcEditor.Mode.CREATE, 0);
				DeviceDlg<T> dlg = new DeviceDlg<T>(frame(), mod, cls, ed);
				// The dialog starts from a fresh object made by the editor; nothing reaches the
				// model unless the dialog returns 1.
				dlg.load(ed.create());
				if (dlg.doModal() != 1)
					return;
				// Adding the device and selecting it go into one task, so a single undo reverses
				// both.
				T devc = dlg.save(null);
				SelectTask sel = new SelectTask(mod, devc);
				sel.addTask(new AddTask<IDevice>(mod.getDevices(), devc));
				// The undo label is the action name without its dots, e.g. "New Dry Pipe..."
				// becomes "New Dry Pipe".
				mod.getTaskManager().exec(sel, name.replace("...", ""));
			}
		};
	}

	/** An action that runs FDS on the model: it knows the input file it writes. */
	public interface IRunFDSAction
	{
		/** @return the FDS input file written for the model saved in modelFile */
		File getFDSFile(File modelFile, PyroMod mod);
	}

	/**
	 * The parent of every dialog this class opens is the application's active frame.
	 */
	private static JFrame frame()
	{
		return EltaBex.getApp().getActiveFrame();
	}

	// ---------------------------------------------------------------------------------------------
	// paste
	// ---------------------------------------------------------------------------------------------

	/** What to do with an incoming object that conflicts with one in the model. */
	public enum PasteOverwrite
	{
		/**
		 * The two answers a callback can give; a cancel is signalled by throwing
		 * CancellationException, not by a third value.
		 */
		REPLACE_EXISTING, KEEP_EXISTING
	}

	/** What a paste did with one incoming object. */
	public static class PasteCommand
	{
		/** the object was not pasted */
		public static final int SKIP = 0;
		/** param is the model object standing for the incoming one: itself, or the one kept */
		public static final int MAP = 1;

		/**
		 * Either SKIP or MAP.
		 */
		public final int command;
		/**
		 * For MAP, the model-side object (the incoming one itself, or the existing one kept); null
		 * for SKIP.
		 */
		public final Object param;

		public PasteCommand(int command, Object param)
		{
			this.command = command;
			this.param = param;
		}
	}

	/** A paste not run yet: its task, and the command planned for each incoming object. */
	public static class PasteInfo
	{
		/**
		 * Keyed by identity of the incoming object.
		 */
		public final Map<IPyroObject, PasteCommand> commands;
		/**
		 * Nothing in the model has changed until this task runs.
		 */
		public final Task task;

		public PasteInfo(Map<IPyroObject, PasteCommand> commands, Task task)
		{
			this.commands = commands;
			this.task = task;
		}
	}

	/** The answers a paste needs; throwing CancellationException cancels the paste. */
	public abstract static class APasteCallback
	{
		/** @return the container the object is pasted into, or null when it has none */
		public Object getPasteLocation(PyroMod domain, Object obj)
		{
			// By default the tree-view entry point of the object's own kind says where it belongs.
			return TVEntryPoints.ep(obj).getPasteLocation(domain, obj);
		}

		/** Decides between an incoming object and the model object it conflicts with. */
		public abstract PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject incoming)
			throws CancellationException;

		/**
		 * @param reactions the reactions of the model after the paste
		 * @param commands the commands of the incoming reactions
		 * @param defaultReaction the reaction proposed
		 * @return the reaction active after the paste
		 */
		public Reaction getActiveReaction(Collection<Reaction> reactions, Map<Reaction, PasteCommand> commands,
			Reaction defaultReaction) throws CancellationException
		{
			// The default keeps the proposed reaction without asking.
			return defaultReaction;
		}
	}

	/** Asks the user. */
	public static class UIPasteCallback extends APasteCallback
	{
		private final PyroMod d_mod;

		public UIPasteCallback(PyroMod mod)
		{
			d_mod = mod;
		}

		@Override
		public PasteOverwrite getReplaceModelObject(IPyroObject existing, IPyroObject incoming)
			throws CancellationException
		{
			// The order of the options matters: index 0 means replace, 1 means keep.
			Object[] opts = { Intl.intl("Replace"), Intl.intl("Keep Existing"), Intl.intl("Cancel") };
			// The name shown is the existing object's display name, taken from its entry point.
			int rv = JOptionPane.showOptionDialog(frame(),
				String.format(Intl.intl("%s already exists in the model. Replace it with the pasted one?"),
					TVEntryPoints.ep(existing).getDisplayName(existing)),
				Intl.intl("Paste"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
			if (rv == 0)
				return PasteOverwrite.REPLACE_EXISTING;
			if (rv == 1)
				return PasteOverwrite.KEEP_EXISTING;
			// Both the Cancel button (index 2) and closing the dialog (JOptionPane.CLOSED_OPTION,
			// -1) end here and cancel the whole paste.
			throw new CancellationException();
		}

		@Override
		public Reaction getActiveReaction(Collection<Reaction> reactions, Map<Reaction, PasteCommand> commands,
			Reaction defaultReaction) throws CancellationException
		{
			// The list offered holds every reaction the model will have after the paste, labelled
			// by name.
			SetActiveReacDlg dlg = new SetActiveReacDlg(new ArrayList<Reaction>(reactions), Util::getName,
				defaultReaction);
			// Anything but 1 (OK) cancels the whole paste.
			if (dlg.doModal() != 1)
				throw new CancellationException();
			return dlg.getSelectedReac();
		}
	}

	/**
	 * Pastes objects (copies, not in the model) and runs the paste as one undoable task;
	 * incoming objects whose names are taken get new names.
	 *
	 * @throws CancellationException when the callback cancels
	 */
	public static void pasteObjects(PyroMod mod, Collection<? extends IPyroObject> objs, String unprocessed,
		APasteCallback callback) throws CancellationException
	{
		// A name clash always renames the incoming object here, so the callback is only asked
		// about conflicts that are not by name.
		PasteInfo info = taskPasteObjects(mod, objs, unprocessed, PyroMod.PasteOption.PASTE_MAKE_INCOMING_UNIQUE,
			callback);
		// Collects what gets selected after the paste: the model object that stands for each
		// pasted or kept object.
		List<Object> pasted = new ArrayList<Object>();
		// Only the objects passed in are looked at, so dependencies pasted along with them and
		// skipped objects are not selected.
		for (IPyroObject o : objs)
		{
			PasteCommand cmd = info.commands.get(o);
			if (cmd != null && cmd.command == PasteCommand.MAP)
				pasted.add(cmd.param);
		}
		// The selection task wraps the paste task, so the paste and the new selection are done and
		// undone together.
		SelectTask sel = new SelectTask(mod, pasted);
		sel.addTask(info.task);
		mod.getTaskManager().exec(sel, Intl.intl("Paste"));
	}

	/** Plans the insertion of objects and of what they depend on; see {@link #taskPasteObjects}. */
	public static PasteInfo taskInsertObjects(PyroMod mod, Collection<? extends IPyroObject> objs,
		APasteCallback callback, int nameConflict) throws CancellationException
	{
		// The empty text means no unprocessed records are appended.
		return taskPasteObjects(mod, objs, "", nameConflict, callback);
	}

	/**
	 * Plans a paste of objects and of the objects they depend on that are not in the model yet.
	 * Each goes where the callback says. An object whose name is taken is handled as nameConflict
	 * says (a {@link PyroMod.PasteOption} command: keep the model's, replace it, or rename the
	 * incoming one); any other conflict is put to the callback.
	 *
	 * @param unprocessed FDS text to add to the model's unprocessed records
	 */
	public static PasteInfo taskPasteObjects(PyroMod mod, Collection<? extends IPyroObject> objs, String unprocessed,
		int nameConflict, APasteCallback callback) throws CancellationException
	{
		// A dependency snapshot of the incoming copies; it supplies both the objects they depend
		// on and, for a kept object, the incoming objects that refer to it.
		DepSnapshot incoming = new DepSnapshot();
		for (IPyroObject o : objs)
			incoming.takeSnapshot(o);
		// An identity set in insertion order: the objects depended on come first, so they are
		// planned before the objects that use them.
		Set<IPyroObject> all = new LinkedIdentityHashSet<IPyroObject>();
		all.addAll(incoming.getAllDependedOn());
		all.addAll(objs);
		// members come along with their group
		Set<IPyroObject> nested = new LinkedIdentityHashSet<IPyroObject>();
		// Every member at any depth of an object in the set is collected and then removed, so a
		// member is pasted only inside its group, never twice.
		for (IPyroObject o : all)
			addMembers(o, nested);
		all.removeAll(nested);

		// Fetched only at the first replacement, since only an overwrite needs the model's
		// dependencies.
		DepSnapshot model = null;
		Map<IPyroObject, PasteCommand> commands = new IdentityHashMap<IPyroObject, PasteCommand>();
		// Insertion order matters: with no active reaction in the model, the first incoming
		// reaction is proposed.
		Map<Reaction, PasteCommand> reacCommands = new LinkedHashMap<Reaction, PasteCommand>();
		CompositeTask<PyroMod> task = new CompositeTask<PyroMod>(mod);
		// run after the objects keeping their names, so that a new name avoids theirs too
		CompositeTask<PyroMod> renamed = new CompositeTask<PyroMod>(mod);
		for (IPyroObject o : all)
		{
			// Objects already in this model are not pasted and get no command.
			if (o.getDomain() == mod || commands.containsKey(o))
				continue;
			Object loc = callback.getPasteLocation(mod, o);
			@SuppressWarnings("unchecked")
			TVEntryPoint<Object> ep = loc == null ? null : TVEntryPoints.ep(loc);
			// An object the location refuses is recorded as SKIP and not pasted.
			if (ep == null || !ep.canPaste(mod, loc, o))
			{
				commands.put(o, new PasteCommand(PasteCommand.SKIP, null));
				continue;
			}
			// The model object the incoming one clashes with, if any.
			Object conflict = ep.getConflict(mod, loc, o);
			boolean keep = false, replace = false;
			// A conflict that is the object itself counts as none.
			if (conflict != null && conflict != o)
			{
				// a predefined surface is every model's own: the incoming objects use the model's
				if (o instanceof Surface && ((Surface) o).isPredefined())
					keep = true;
				// so is a predefined species left as defined
				else if (o instanceof ExSpec && ExSpecList.equalsPredefinedSpecies((ExSpec) o)
					&& ExSpecList.equalsPredefinedSpecies((ExSpec) conflict))
					keep = true;
				// only a named object can clash by name; others (isosurfaces, slices) clash by value
				else if (o instanceof INamed && Util.isKeyedByName(mod, o))
				{
					// With PASTE_MAKE_INCOMING_UNIQUE both flags stay false, so the object is
					// pasted under a new name.
					keep = nameConflict == PyroMod.PasteOption.PASTE_KEEP_EXISTING;
					replace = nameConflict == PyroMod.PasteOption.PASTE_REPLACE_EXISTING;
				}
				else
				{
					// The callback may throw CancellationException here; the model is still
					// untouched, because the tasks gathered so far have not run.
					PasteOverwrite answer = callback.getReplaceModelObject((IPyroObject) conflict, o);
					keep = answer == PasteOverwrite.KEEP_EXISTING;
					// Any answer other than KEEP_EXISTING replaces.
					replace = !keep;
				}
			}
			else
			{
				// Cleared so the self-conflict case is pasted as if there were no conflict.
				conflict = null;
			}
			// A kept object is not pasted at all; the model's object stands in for it.
			if (keep)
			{
				// the incoming objects refer to the model's object instead
				for (Dependency dep : incoming.getDependents(o))
					DepUtil.getReplacementTask(incoming, dep.source, o, (IPyroObject) conflict).run();
				commands.put(o, new PasteCommand(PasteCommand.MAP, conflict));
				continue;
			}
			// The model snapshot is taken once, at the first overwrite. In the step below, an
			// object with no conflict or one replacing the model's goes into task, and one pasted
			// under a new name goes into renamed.
			if (replace && model == null)
				model = mod.getDependencies();
			(conflict == null || replace ? task : renamed).addTask(ep.paste(mod, loc, o, conflict,
				replace ? TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING : TVEntryPoint.ConflictResolution.RENAME_NEW,
				model));
			// A pasted object maps to itself.
			PasteCommand cmd = new PasteCommand(PasteCommand.MAP, o);
			commands.put(o, cmd);
			// Incoming reactions are remembered so the active reaction can be chosen once
			// everything is planned.
			if (o instanceof Reaction)
				reacCommands.put((Reaction) o, cmd);
		}
		// Renamed objects are added last; see the comment on renamed.
		task.addTask(renamed);

		if (!reacCommands.isEmpty())
		{
			// The model's reactions, flattened, followed by the incoming ones in paste order.
			List<Reaction> reacs = new ArrayList<Reaction>(mod.getReactions().flatten());
			reacs.addAll(reacCommands.keySet());
			Reaction active = mod.getReactions().getActiveReaction();
			// The proposal is the model's active reaction; when the model has none, it is the
			// first incoming reaction.
			Reaction def = active != null ? active : reacCommands.keySet().iterator().next();
			Reaction chosen = callback.getActiveReaction(reacs, reacCommands, def);
			// A task is added only when the choice differs, and it comes after the pastes, so an
			// incoming reaction can be made active once it is in the model.
			if (chosen != active)
				task.addTask(mod.getReactions().taskSetActiveReaction(chosen));
		}
		// Null or blank text adds no task.
		if (unprocessed != null && !unprocessed.trim().isEmpty())
			task.addTask(new AppendUnprocessedTask(mod, unprocessed));
		return new PasteInfo(commands, task);
	}

	private static void addMembers(IPyroObject o, Set<IPyroObject> into)
	{
		// Depth-first; add returns false for a member already collected, so no member is visited
		// twice.
		for (IPyroObject m : o.getMembers())
			if (into.add(m))
				addMembers(m, into);
	}

	/** Adds FDS text that could not be read into objects to the model's unprocessed records. */
	private static class AppendUnprocessedTask extends AUndoableTask
	{
		private final PyroMod d_mod;
		private final String d_text;
		/**
		 * The text before run, kept for undo; it may be null.
		 */
		private String d_old;

		AppendUnprocessedTask(PyroMod mod, String text)
		{
			d_mod = mod;
			d_text = text;
		}

		@Override
		public void run()
		{
			// The old value is read at run time, so undo restores exactly what was there, null
			// included.
			d_old = d_mod.getUnprocessedRecords();
			String old = d_old == null ? "" : d_old;
			// A newline is put between the two texts only when the old one is non-empty and does
			// not already end in one: "A" and "B" give "A\nB", "A\n" and "B" give "A\nB", and ""
			// and "B" give "B".
			d_mod.setUnprocessedRecords(old.isEmpty() || old.endsWith("\n") ? old + d_text : old + "\n" + d_text);
		}

		@Override
		public void undo()
		{
			d_mod.setUnprocessedRecords(d_old);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// copy
	// ---------------------------------------------------------------------------------------------

	/**
	 * Copies model objects for the clipboard, in the given flavors.
	 *
	 * @param internal for a paste into the same model: the copies keep referring to the model's
	 *        objects outside the copied set instead of copying them too
	 */
	public static ObjectSelection copyObjects(PyroMod mod, Collection<? extends IPyroObject> objs, boolean internal,
		DataFlavor... flavors) throws IOException
	{
		// One data entry per flavor, in the same order; ObjectSelection pairs them by index.
		Object[] data = new Object[flavors.length];
		for (int i = 0; i < flavors.length; i++)
		{
			// Flavors are matched by identity with the two constants, and FDS_DATA_FLAVOR is the
			// same object as DataFlavor.stringFlavor.
			if (flavors[i] == PYRO_DATA_FLAVOR)
				data[i] = new PyroDataContainer(copy(mod, objs, internal));
			else if (flavors[i] == FDS_DATA_FLAVOR)
			{
				FDSStringRenderer r = new FDSStringRenderer(EltaBex.getApp().getFDSRenderProps());
				// The FDS text holds the objects as FDS records, so other programs can paste it as
				// plain text.
				FDS.newRenderer(mod).renderObjects(r, objs, Collections.emptyMap());
				data[i] = r.toString();
			}
			else
				throw new IOException("Unsupported flavor " + flavors[i]);
		}
		// A flavor matching neither constant has already thrown, so every entry is filled.
		return new ObjectSelection(flavors, data);
	}

	/** Serializes and reads back the objects; with keepRefs, model objects outside them are kept as they are. */
	@SuppressWarnings("unchecked")
	private static List<IPyroObject> copy(PyroMod mod, Collection<? extends IPyroObject> objs, boolean keepRefs)
		throws IOException
	{
		// Identity set of the copied objects and all their members; only model objects outside it
		// are kept by reference.
		Set<Object> inside = new LinkedIdentityHashSet<Object>();
		inside.addAll(objs);
		inside.addAll(Hierarchy.flatten(objs, IPyroObject.class));
		// The model objects kept by reference; a Ref's index points into this list.
		List<Object> refs = new ArrayList<Object>();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Without keepRefs, replacement is off and every object reachable from the list is
		// serialized, so the copy stands alone.
		try (ObjectOutputStream out = new ObjectOutputStream(buf) {
			{
				enableReplaceObject(keepRefs);
			}

			@Override
			protected Object replaceObject(Object obj)
			{
				// A model object of mod outside the copied set is written as a Ref holding its
				// index; the third such object becomes Ref(2).
				if (obj instanceof IPyroObject && ((IPyroObject) obj).getDomain() == mod && !inside.contains(obj))
				{
					refs.add(obj);
					return new Ref(refs.size() - 1);
				}
				return obj;
			}
		})
		{
			// The objects go in as one ArrayList, so one readObject gets them all back, and
			// objects shared among them stay shared in the copy.
			out.writeObject(new ArrayList<IPyroObject>(objs));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())) {
			{
				// Resolution is on exactly when replacement was, so a Ref is always turned back
				// into its object.
				enableResolveObject(keepRefs);
			}

			@Override
			protected Object resolveObject(Object obj)
			{
				// A Ref becomes the very model object it stood for, so the copies refer to the
				// model's originals and not to duplicates of them.
				return obj instanceof Ref ? refs.get(((Ref) obj).d_ix) : obj;
			}
		})
		{
			return (List<IPyroObject>) in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			// Every class written was loaded to write it, but readObject still declares this
			// exception, so it is passed on as an IOException.
			throw new IOException(e);
		}
	}

	/** Stands for a model object kept by reference in an internal copy. */
	private static class Ref implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Index into the refs list of the copy being made.
		 */
		final int d_ix;

		Ref(int ix)
		{
			d_ix = ix;
		}
	}

	/**
	 * @return fresh copies of the objects a clipboard holds (still referring to the objects of dest
	 *         they refer to), read from FDS text if need be, or null when it holds none
	 */
	public static PyroDataContainer getClipboardObjects(Transferable t, PyroMod dest)
	{
		try
		{
			// No clipboard contents gives null, the same as contents in neither flavor.
			if (t == null)
				return null;
			// The object flavor is preferred over the FDS text when both are offered.
			if (t.isDataFlavorSupported(PYRO_DATA_FLAVOR))
			{
				PyroDataContainer c = (PyroDataContainer) t.getTransferData(PYRO_DATA_FLAVOR);
				// The clipboard's container is not handed out itself: each paste gets a fresh
				// copy, and objects of dest stay referenced instead of duplicated.
				return new PyroDataContainer(copy(dest, c.getObjects(), true), c.getUnprocessedRecords());
			}
			if (t.isDataFlavorSupported(FDS_DATA_FLAVOR))
			{
				String text = (String) t.getTransferData(FDS_DATA_FLAVOR);
				PyroMod tmp = new PyroMod();
				tmp.setAutoProxUpdate(false);
				FDSParseResult res = FDS.newParser(FDS.V6).parseBuffer(text, tmp, dest);
				StringBuilder unprocessed = new StringBuilder();
				// Records the parser could not turn into objects are kept, one per line, as
				// unprocessed text.
				for (FDSParseRecord rec : res.unparsedRecords)
					unprocessed.append(rec).append('\n');
				List<IPyroObject> objs = new ArrayList<IPyroObject>();
				// Only top-level objects are kept: an object whose parent was also extracted comes
				// along inside that parent.
				for (IPyroObject o : res.extractedObjs)
					if (o.getParent() == null || !res.extractedObjs.contains(o.getParent()))
						objs.add(o);
				return new PyroDataContainer(theUtil.serialCopy(new ArrayList<IPyroObject>(objs)), unprocessed.toString());
			}
		}
		catch (Exception e)
		{
			// Any failure (a flavor that vanished, a parse or I/O error) is printed and gives
			// null, which the paste action treats as nothing to paste.
			e.printStackTrace();
		}
		return null;
	}

	/** Copies objects of one model into another (between the model and a library). */
	public static void doTransfer(PyroMod src, PyroMod dst, Collection<? extends IPyroObject> objs) throws IOException
	{
		try
		{
			// A standalone copy, since objects of src cannot be referred to from dst.
			PyroDataContainer c = (PyroDataContainer) copyObjects(src, objs, false, PYRO_DATA_FLAVOR)
				.getTransferData(PYRO_DATA_FLAVOR);
			// The user settles conflicts; a cancel leaves dst unchanged.
			pasteObjects(dst, c.getObjects(), c.getUnprocessedRecords(), new UIPasteCallback(dst));
		}
		catch (UnsupportedFlavorException e)
		{
			throw new IOException(e);
		}
		catch (CancellationException e)
		{
			// nothing is transferred
		}
	}

	/** @return the selected model objects that may be copied or deleted */
	private static List<IPyroObject> getSelectedObjects(PyroMod mod)
	{
		// Root lists, which have no parent, are left out, as is any object whose direct parent is
		// selected, because copying or deleting the group already covers it; only the direct
		// parent is checked.
		List<IPyroObject> rv = new ArrayList<IPyroObject>();
		for (Object o : mod.getSelectionModel().getSelection())
			if (o instanceof IPyroObject && ((IPyroObject) o).getParent() != null
				&& !mod.getSelectionModel().isSelected(((IPyroObject) o).getParent()))
				rv.add((IPyroObject) o);
		return rv;
	}

	/** While the clipboard holds the last copy: the same copy for a paste into its model, still referring to its objects. */
	private static ObjectSelection s_internal;
	/**
	 * The model the internal copy came from; a paste uses that copy only when pasting into this
	 * model.
	 */
	private static PyroMod s_internalMod;

	private static void copySelection(PyroMod mod) throws IOException
	{
		List<IPyroObject> sel = getSelectedObjects(mod);
		// An empty selection leaves the clipboard and the internal copy untouched.
		if (sel.isEmpty())
			return;
		// What goes to the system clipboard: a standalone object copy and the FDS text.
		ObjectSelection data = copyObjects(mod, sel, false, PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR);
		// Kept only in memory, never put on the clipboard, because its references to model objects
		// make sense only inside this model.
		ObjectSelection internal = copyObjects(mod, sel, true, PYRO_DATA_FLAVOR);
		// When something else takes the clipboard, the internal copy is dropped, but only if it is
		// still this copy, so a newer copy is not lost.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, (cb, t) -> {
			if (s_internal == internal)
				s_internal = null;
		});
		// Together with s_internalMod, this tells the paste action which copy to use.
		s_internal = internal;
		s_internalMod = mod;
	}

	/**
	 * Copy, bound to Ctrl+C.
	 */
	private static final guiAction s_copy = new guiAction(Intl.intl("Copy")) {
		private static final long serialVersionUID = 1L;

		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				copySelection(EltaBex.getApp().getMediator());
			}
			catch (IOException ex)
			{
				PyroGuiUtil.showError(EltaBex.getApp(), Intl.intl("Error"), Intl.intl("Could not copy the objects."), ex);
			}
		}
	};

	/**
	 * Cut, bound to Ctrl+X.
	 */
	private static final guiAction s_cut = new guiAction(Intl.intl("Cut")) {
		private static final long serialVersionUID = 1L;

		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mod = EltaBex.getApp().getMediator();
			try
			{
				List<IPyroObject> sel = getSelectedObjects(mod);
				// The delete task is built first, and building it may ask the user; a null
				// (nothing deletable, or the user said no) returns before the clipboard is
				// touched.
				Task t = getDeleteTask(mod, sel);
				if (t == null)
					return;
				// The copy is made before the delete runs, while the objects are still in the
				// model.
				copySelection(mod);
				mod.getTaskManager().exec(t, Intl.intl("Cut"));
			}
			catch (IOException ex)
			{
				PyroGuiUtil.showError(EltaBex.getApp(), Intl.intl("Error"), Intl.intl("Could not copy the objects."), ex);
			}
		}
	};

	/**
	 * Paste, bound to Ctrl+V.
	 */
	private static final guiAction s_paste = new guiAction(Intl.intl("Paste")) {
		private static final long serialVersionUID = 1L;

		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mod = EltaBex.getApp().getMediator();
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Pasting into the model the last copy came from, while the clipboard still holds that
			// copy, uses the internal copy so the pasted objects keep referring to the model's
			// objects; otherwise the system clipboard is read.
			PyroDataContainer c = getClipboardObjects(mod == s_internalMod && s_internal != null ? s_internal
				: cb.getContents(EltaBex.getApp()), mod);
			// An empty or unreadable clipboard does nothing.
			if (c == null || c.getObjects().isEmpty())
				return;
			try
			{
				pasteObjects(mod, c.getObjects(), c.getUnprocessedRecords(), new UIPasteCallback(mod));
			}
			catch (CancellationException ex)
			{
				// the user cancelled: nothing is pasted
			}
		}
	};

	/**
	 * Delete, bound to Delete; unlike cut, it does not touch the clipboard.
	 */
	private static final guiAction s_delete = new guiAction(Intl.intl("Delete")) {
		private static final long serialVersionUID = 1L;

		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mod = EltaBex.getApp().getMediator();
			Task t = getDeleteTask(mod, getSelectedObjects(mod));
			if (t != null)
				mod.getTaskManager().exec(t, Intl.intl("Delete"));
		}
	};

	/**
	 * Properties, bound to Enter.
	 */
	private static final guiAction s_edit = new guiAction(Intl.intl("Properties...")) {
		private static final long serialVersionUID = 1L;

		{
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			editSelectedNode();
		}
	};

	/**
	 * The getters return the same shared instances to every caller.
	 */
	public static guiAction getCopyAction()
	{
		return s_copy;
	}

	public static guiAction getCutAction()
	{
		return s_cut;
	}

	public static guiAction getPasteAction()
	{
		return s_paste;
	}

	public static guiAction getDeleteAction()
	{
		return s_delete;
	}

	public static guiAction getEditNodeAction()
	{
		return s_edit;
	}

	/** @return the action run on a double click: editing the selection */
	public static guiAction getDefaultAction(PyroMod mod)
	{
		// Null when nothing is selected, so a double click on empty space does nothing.
		return mod.getSelectionModel().isEmpty() ? null : s_edit;
	}

	public static guiAction getHideAction()
	{
		return s_hide;
	}

	public static guiAction getShowAction()
	{
		return s_show;
	}

	/** @return the menu of actions on the objects, or null when there is none */
	public static JPopupMenu getContextMenu(Collection<?> objs)
	{
		// No menu for an empty selection or for one holding anything that is not a model object.
		if (objs.isEmpty() || !canEdit(objs))
			return null;
		PyroMod mod = EltaBex.getApp().getMediator();
		@SuppressWarnings("unchecked")
		List<IPyroObject> sel = new ArrayList<IPyroObject>((Collection<IPyroObject>) objs);
		// The non-group model objects at any depth inside the selection.
		Collection<IModelObj> leaves = Hierarchy.flatten(sel, IModelObj.class, o -> !(o instanceof Composite));
		// Obstructions and holes among those leaves.
		List<IModelObj> fdsObjs = new ArrayList<IModelObj>(theUtil.filter(leaves, IObstruction.class));
		fdsObjs.addAll(theUtil.filter(leaves, IHole.class));
		List<GenericGeomSrc> generic = new ArrayList<GenericGeomSrc>(theUtil.filter(leaves, GenericGeomSrc.class));
		// The selected objects a transform would move.
		Collection<IPyroObject> moved = getTransformObjs(EltaBex.getApp(), mod, sel);
		MenuBuilder mb = new MenuBuilder();
		mb.add(s_edit);
		mb.addSeparator();
		mb.add(s_cut);
		mb.add(s_copy);
		mb.add(s_paste);
		mb.add(s_delete);
		mb.addSeparator();
		// Hide and Show appear only when the selection holds model objects to act on.
		if (!leaves.isEmpty())
		{
			mb.add(s_hide);
			mb.add(s_show);
		}
		// Root lists have no parent and cannot be enabled or disabled, so a selection holding one
		// offers neither action.
		boolean members = sel.stream().allMatch(o -> o.getParent() != null);
		// With a mixed selection both Disable and Enable are enabled.
		mb.add(action(Intl.intl("Disable"), members && sel.stream().anyMatch(IPyroObject::isEnabled),
			() -> setEnabled(mod, sel, false)));
		mb.add(action(Intl.intl("Enable"), members && sel.stream().anyMatch(o -> !o.isEnabled()),
			() -> setEnabled(mod, sel, true)));
		mb.addSeparator();
		// New Group needs every object to be a model object in a model group, because newGroup
		// casts the first object's parent to ModelComposite.
		boolean modelObjs = sel.stream().allMatch(o -> o instanceof IModelObj && o.getParent() instanceof ModelComposite);
		mb.add(action(Intl.intl("New Group..."), modelObjs, () -> newGroup(mod, sel)));
		List<Composite> groups = theUtil.filter(sel, Composite.class);
		// All selected groups are sorted in one undoable step.
		mb.add(action(Intl.intl("Sort by Name"), !groups.isEmpty(), () -> {
			CompositeTask<PyroMod> t = new CompositeTask<PyroMod>(mod);
			for (Composite<?> g : groups)
				t.addTask(new SortByNameTask(g));
			mod.getTaskManager().exec(t, Intl.intl("Sort by Name"));
		}));
		// Both FDS objects and generic geometry can be exploded together.
		mb.add(action(Intl.intl("Explode"), !fdsObjs.isEmpty() || !generic.isEmpty(), () -> {
			List<IModelObj> targets = new ArrayList<IModelObj>(fdsObjs);
			targets.addAll(generic);
			mod.getTaskManager().exec(new ExplodeTask(mod, targets), Intl.intl("Explode"));
		}));
		mb.addSeparator();
		// Each transform dialog gets the same moved objects and runs its own task when the user
		// confirms.
		mb.add(action(Intl.intl("Translate..."), !moved.isEmpty(), () -> new TranslateDialog(mod, moved).doModal()));
		mb.add(action(Intl.intl("Rotate..."), !moved.isEmpty(), () -> new RotateDialog(mod, moved).doModal()));
		mb.add(action(Intl.intl("Mirror..."), !moved.isEmpty(), () -> new MirrorDialog(mod, moved).doModal()));
		mb.add(action(Intl.intl("Scale..."), !moved.isEmpty(), () -> new ScaleDialog(mod, moved).doModal()));
		mb.addSeparator();
		mb.add(action(Intl.intl("Combine into Obstruction"), !fdsObjs.isEmpty(), () -> mod.getTaskManager().exec(
			new GroupGeomTask(mod, fdsObjs, GroupGeomTask.ConvertType.OBSTRUCTION), Intl.intl("Combine into Obstruction"))));
		mb.add(action(Intl.intl("Combine into Hole"), !fdsObjs.isEmpty(), () -> mod.getTaskManager().exec(
			new GroupGeomTask(mod, fdsObjs, GroupGeomTask.ConvertType.HOLE), Intl.intl("Combine into Hole"))));
		// Combining geometry needs at least two generic sources.
		mb.add(action(Intl.intl("Combine Geometry"), generic.size() > 1, () -> mod.getTaskManager().exec(
			new GroupGeomTask(mod, generic, GroupGeomTask.ConvertType.GENERIC), Intl.intl("Combine Geometry"))));
		// Only the FDSObject entries among the obstructions and holes are passed on.
		mb.add(action(Intl.intl("Convert to FDS Blocks"), !fdsObjs.isEmpty(), () -> mod.getTaskManager().exec(
			new RasterizeTask(mod, theUtil.filter(fdsObjs, FDSObject.class), mod.getRastOptions()),
			Intl.intl("Convert to FDS Blocks"))));
		mb.add(action(Intl.intl("Convert CAD Lines to Walls..."), !generic.isEmpty(), () -> convertToWalls(mod, generic)));
		mb.addSeparator();
		// Each view action below is built new, or refreshed if shared, against the model's events
		// before it is added.
		Events evts = mod.getEvents();
		ViewActions.AddViewAction addView = new ViewActions.AddViewAction(true);
		addView.updateEnabled(mod, evts, true);
		mb.add(addView);
		SET_ACTIVE_VIEW_ACTION.updateEnabled(mod, evts, true);
		mb.add(SET_ACTIVE_VIEW_ACTION);
		ViewActions.DuplicateView dupView = new ViewActions.DuplicateView();
		dupView.updateEnabled(mod, evts, true);
		mb.add(dupView);
		ViewActions.SaveViewpoint saveVp = new ViewActions.SaveViewpoint(true);
		saveVp.updateEnabled(mod, evts, true);
		mb.add(saveVp);
		ViewActions.ShowViewpoint showVp = new ViewActions.ShowViewpoint(true);
		showVp.updateEnabled(mod, evts, true);
		mb.add(showVp);
		ViewActions.AddSectionBox addBox = new ViewActions.AddSectionBox(true);
		addBox.updateEnabled(mod, evts, true);
		mb.add(addBox);
		ViewActions.ResetSectionBox resetBox = new ViewActions.ResetSectionBox(true);
		resetBox.updateEnabled(mod, evts, true);
		mb.add(resetBox);
		return mb.buildPopupMenu();
	}

	/** @return an action that runs run, enabled as given (a menu builder leaves out disabled ones) */
	private static guiAction action(String name, boolean enabled, Runnable run)
	{
		// The returned action just runs run; it holds no state of its own.
		guiAction a = new guiAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				run.run();
			}
		};
		// The menu builder leaves out disabled actions, so the enabled flag decides whether an
		// entry appears.
		a.setEnabled(enabled);
		return a;
	}

	/**
	 * Hide sets every leaf to not visible; the model and selection are read when the action runs.
	 */
	private static final guiAction s_hide = action(Intl.intl("Hide"), true, () -> setVisible(
		EltaBex.getApp().getMediator(), EltaBex.getApp().getMediator().getSelectionModel().getSelection(), o -> false,
		Intl.intl("Hide")));

	/**
	 * Show sets every leaf to visible.
	 */
	private static final guiAction s_show = action(Intl.intl("Show"), true, () -> setVisible(
		EltaBex.getApp().getMediator(), EltaBex.getApp().getMediator().getSelectionModel().getSelection(), o -> true,
		Intl.intl("Show")));

	/**
	 * Static initializers run in textual order, so this block has to come after s_hide and s_show
	 * are assigned, or it would find them null.
	 */
	static
	{
		s_hide.putValue(Action.ACCELERATOR_KEY, Accelerators.HIDE);
		s_show.putValue(Action.ACCELERATOR_KEY, Accelerators.SHOW);
	}

	/** Shows or hides the model objects in objs and their groups (undoably), as visible says. */
	public static void setVisible(PyroMod mod, Collection<?> objs, Predicate<IModelObj> visible, String desc)
	{
		// Both maps are filled when the call is made, so later changes to the selection do not
		// affect the task or its undo.
		Map<IModelObj, Boolean> before = new LinkedHashMap<IModelObj, Boolean>(), after = new LinkedHashMap<IModelObj, Boolean>();
		// Only non-group model objects are changed; a selected group is shown or hidden through
		// its members.
		for (IModelObj o : Hierarchy.flatten(objs, IModelObj.class, o -> !(o instanceof Composite)))
		{
			before.put(o, o.isVisible());
			after.put(o, visible.test(o));
		}
		// Undo restores each object's own earlier state rather than inverting the predicate, so
		// objects that were already hidden stay hidden after undoing a Hide.
		mod.getTaskManager().exec(new AUndoableTask() {
			@Override
			public void run()
			{
				after.forEach(IModelObj::setVisible);
			}

			@Override
			public void undo()
			{
				before.forEach(IModelObj::setVisible);
			}
		}, desc);
	}

	/** Enables or disables the objects (undoably). */
	private static void setEnabled(PyroMod mod, Collection<IPyroObject> objs, boolean enable)
	{
		// Each object's state is recorded before the change so undo can restore it one by one.
		Map<IPyroObject, Boolean> before = new LinkedHashMap<IPyroObject, Boolean>();
		for (IPyroObject o : objs)
			before.put(o, o.isEnabled());
		mod.getTaskManager().exec(new AUndoableTask() {
			@Override
			public void run()
			{
				// Run gives every object the same state; undo restores each one's previous state.
				before.keySet().forEach(o -> o.setEnabled(enable));
			}

			@Override
			public void undo()
			{
				before.forEach(IPyroObject::setEnabled);
			}
		}, enable ? Intl.intl("Enable") : Intl.intl("Disable"));
	}

	/** Puts the model objects into a new group the user names and places. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void newGroup(PyroMod mod, List<IPyroObject> objs)
	{
		// The cast needs the first object's parent to be a ModelComposite, which getContextMenu
		// checks before offering this action.
		NewGroupDialog<IModelObj> dlg = new NewGroupDialog<IModelObj>(frame(), mod.getObstructions(),
			(ModelComposite) objs.get(0).getParent());
		if (dlg.doModal() != 1)
			return;
		Composite parent = dlg.getParentComposite();
		// The group is only created here; it enters the model through the task below.
		Composite group = parent.newGroup(dlg.getCompositeDescription());
		// a group cannot go into itself
		List<IPyroObject> members = new ArrayList<IPyroObject>(objs);
		for (IPyroObject p = parent; p != null; p = p.getParent())
			members.remove(p);
		SelectTask sel = new SelectTask(mod, group);
		// The group is added to the parent and selected in one task.
		sel.addTask(new AddAutoRenameTask(parent, group));
		// The remaining objects are moved into the group at position 0; if none remain, the group
		// stays empty.
		if (!members.isEmpty())
			sel.addTask(new ReorderObjectsTask(group, 0, members));
		mod.getTaskManager().exec(sel, Intl.intl("Create Group"));
	}

	/** Replaces imported CAD geometry by walls standing on its lines, as high and thick as the user says. */
	private static void convertToWalls(PyroMod mod, List<GenericGeomSrc> srcs)
	{
		ConvertCadLinesDlg dlg = new ConvertCadLinesDlg(frame());
		if (dlg.doModal() != 1)
			return;
		// Both values are read in the geometry's length unit.
		double height = dlg.getWallHeight().getValue(Geometry.LU), thick = dlg.getWallThickness().getValue(Geometry.LU);
		List<IPyroObject> olds = new ArrayList<IPyroObject>(), walls = new ArrayList<IPyroObject>();
		for (GenericGeomSrc src : srcs)
		{
			List<IModelObj> made = new ArrayList<IModelObj>();
			// Each geometry piece is taken with its transform, and the transform is applied before
			// its primitives are visited.
			for (Pair<TransformInfo, IGeom> p : src.getGeom().quickFlatten(1))
				p.v2.transform(p.v1, 0).getAll((prim, c) -> {
					// Only linear curves with at least two vertices make a wall; each becomes its
					// own obstruction named after the source and faced with the model's default
					// surface.
					if (prim instanceof ILinearCurve && ((ILinearCurve) prim).getNumVerts() > 1)
						made.add(new Obstruction(src.getName(), GeomNodeUtil.newNode(new WallGeom((ILinearCurve) prim,
							WallGeom.Alignment.CENTER, thick, height)), new Surface[] { mod.getDefaultSurface() }));
				});
			// A source with no such lines is left as it is and is not replaced.
			if (made.isEmpty())
				continue;
			// A single wall replaces the source directly; several go into a group named after it,
			// so three polylines give a group of three obstructions.
			IPyroObject wall = made.get(0);
			if (made.size() > 1)
			{
				ModelComposite group = new ModelComposite(src.getName());
				group.addAll(made);
				wall = group;
			}
			olds.add(src);
			walls.add(wall);
		}
		// When no source held any line, the model is left unchanged and the user is told.
		if (walls.isEmpty())
		{
			JOptionPane.showMessageDialog(frame(), Intl.intl("The selected objects hold no lines."));
			return;
		}
		SelectTask sel = new SelectTask(mod, walls);
		// Sources and their walls are replaced and selected in one undoable task.
		sel.addTask(Tasks.replace(olds, walls, true));
		mod.getTaskManager().exec(sel, Intl.intl("Convert CAD Lines to Walls"));
	}

	/** Scales objects about a base point, in place or as copies. */
	private static class ScaleDialog extends TransformDialog
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Three entries each, X, Y and Z in that order; setBase and taskTransform rely on indices
		 * 0 to 2.
		 */
		private final List<ValueField<Double>> d_scale = new ArrayList<ValueField<Double>>();
		private final List<ValueField<UnitDouble>> d_base = new ArrayList<ValueField<UnitDouble>>();

		ScaleDialog(PyroMod mod, Collection<? extends IPyroObject> objs)
		{
			super(Intl.intl("Scale"), mod, objs, true, true);
			GridBagHelper h = new GridBagHelper(getDialogPane());
			h.addFilledRow(getModePanel());
			for (String axis : new String[] { "X", "Y", "Z" })
			{
				// Each scale factor starts at 1.0 and is limited to values above zero.
				d_scale.add(ValueFields.doubleFld(1.0, DoubleVR.above(0.0, false)));
				d_base.add(ValueFields.udFld(UnitSystem.getSource(0)));
				h.addRow(String.format(Intl.intl("%s Scale:"), axis), d_scale.get(d_scale.size() - 1),
					String.format(Intl.intl("%s Base:"), axis), d_base.get(d_base.size() - 1));
			}
			// Puts the button that sets the base to the center at the end of the rows.
			h.addRow("", "", "", getCenterForBaseButton());
			h.finalizeRows();
			init();
		}

		@Override
		protected void setBase(UnitPoint3D base)
		{
			// A base point from the dialog fills the three base fields.
			d_base.get(0).setValue(base.xu());
			d_base.get(1).setValue(base.yu());
			d_base.get(2).setValue(base.zu());
		}

		@Override
		protected String getTaskDesc()
		{
			// A positive number of copies means the originals stay and scaled copies are made.
			return getNumCopies() > 0 ? Intl.intl("Copy/Scale Objects") : Intl.intl("Scale Objects");
		}

		@Override
		protected TransformTask taskTransform(Collection<? extends IPyroObject> objs)
		{
			// The task gets the copy count, the base point and one factor per axis; a factor of 2
			// on X doubles the distances from the base along X.
			return new ScaleTask(getMediator(), objs, getNumCopies(),
				new UnitPoint3D(d_base.get(0).getValue(), d_base.get(1).getValue(), d_base.get(2).getValue()),
				new Vector3d(d_scale.get(0).getValue(), d_scale.get(1).getValue(), d_scale.get(2).getValue()));
		}
	}

	/**
	 * An empty collection counts as editable; getContextMenu rejects it separately.
	 */
	private static boolean canEdit(Collection<?> objs)
	{
		for (Object o : objs)
			if (!(o instanceof IPyroObject))
				return false;
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// delete
	// ---------------------------------------------------------------------------------------------

	public static Task getDeleteTask(PyroMod mod, Collection<? extends IPyroObject> objs)
	{
		// Appearance files are left alone.
		return getDeleteTask(mod, objs, false);
	}

	/**
	 * @return the task deleting the objects that may be deleted, after the user agreed that what
	 *         refers to them loses the reference; null when nothing is deleted
	 * @param deleteFiles whether appearances are also removed from the database files (not undoable)
	 */
	public static Task getDeleteTask(PyroMod mod, Collection<? extends IPyroObject> objs, boolean deleteFiles)
	{
		// Only objects whose parent's entry point allows deletion are kept; root lists, which have
		// no parent, are never deleted.
		List<IPyroObject> del = new ArrayList<IPyroObject>();
		for (IPyroObject o : objs)
		{
			IPyroObject parent = o.getParent();
			if (parent != null && TVEntryPoints.ep(parent).canDelete(mod, parent, o))
				del.add(o);
		}
		if (del.isEmpty())
			return null;
		// Everything that leaves the model, members included.
		Set<IPyroObject> gone = new LinkedIdentityHashSet<IPyroObject>();
		gone.addAll(del);
		gone.addAll(Hierarchy.flatten(del, IPyroObject.class));
		// Dependencies on everything that goes; it also answers for objects added to the deletion
		// in later waves.
		DepSnapshot snap = mod.getDependencies(new ArrayList<IPyroObject>(gone));
		CompositeTask<PyroMod> task = new CompositeTask<PyroMod>(mod);
		// Display names of the objects that lose a reference or are deleted with the others,
		// without duplicates, in the order found.
		List<String> users = new ArrayList<String>();
		// by the strength of each reference: what cannot live without a deleted object is deleted
		// too (and so on), a required surface becomes the default one, any other reference is dropped
		for (List<IPyroObject> next = new ArrayList<IPyroObject>(gone); !next.isEmpty();)
		{
			// Each wave handles the objects added in the wave before: deleting X, which a strong
			// reference from Y needs, adds Y to the next wave, and the references to Y are then
			// handled there.
			List<IPyroObject> current = next;
			next = new ArrayList<IPyroObject>();
			for (IPyroObject o : current)
				for (Dependency dep : snap.getDependents(o))
				{
					// a reference held by a part (a surface's particle injection) is shown as its object
					Set<?> owners = dep.source instanceof IPyroObject ? Collections.singleton(dep.source)
						: snap.getAncestors(IPyroObject.class, dep.source);
					// A reference held only by objects that are themselves going needs no action;
					// a source with no owners is still handled.
					if (!owners.isEmpty() && gone.containsAll(owners))
						continue;
					for (Object u : owners)
						if (!users.contains(TVEntryPoints.ep(u).getDisplayName(u)))
							users.add(TVEntryPoints.ep(u).getDisplayName(u));
					// A strong reference whose holder may be deleted takes the holder, and its
					// members, out of the model too.
					if (dep.link == DLink.STRONG && Util.canDelete(mod, dep.source))
					{
						IPyroObject src = (IPyroObject) dep.source;
						del.add(src);
						gone.add(src);
						gone.addAll(Hierarchy.flatten(Collections.singleton(src), IPyroObject.class));
						next.add(src);
						continue;
					}
					// A strong reference whose holder cannot be deleted ends up here as well and
					// is dropped like a weak one.
					IPyroObject with = null;
					// A required reference can be moved only from a surface to the model's default
					// surface; for any other kind, or when the default surface itself goes, the
					// whole deletion is refused.
					if (dep.link == DLink.REQUIRED)
					{
						with = o instanceof Surface ? mod.getDefaultSurface() : null;
						if (with == null || gone.contains(with))
						{
							// The names listed are the users found so far, not only the holder of
							// this reference.
							JOptionPane.showMessageDialog(frame(), String.format(Intl.intl("%s cannot be deleted: %s needs it."),
								TVEntryPoints.ep(o).getDisplayName(o), String.join(", ", users)), Intl.intl("Delete"),
								JOptionPane.ERROR_MESSAGE);
							return null;
						}
					}
					// With a null replacement the reference is dropped; otherwise it is moved to
					// the default surface.
					task.addTask(DepUtil.getReplacementTask(snap, dep.source, o, with));
				}
		}
		// The user is asked only when something outside the deletion refers to it; the list shows
		// at most 20 names, so 25 users show the first 20.
		if (!users.isEmpty())
		{
			String msg = String.format(Intl.intl("These objects refer to the objects deleted and lose the reference (or are deleted with them):%n%s%nDelete anyway?"),
				String.join("\n", users.subList(0, Math.min(users.size(), 20))));
			if (JOptionPane.showConfirmDialog(frame(), msg, Intl.intl("Delete"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return null;
		}
		// Appearance materials are taken out of the plain deletion and removed from the appearance
		// list with its files, in a task that runs once.
		if (deleteFiles)
		{
			List<eltabex.domain.appearance.Material> apps = theUtil.filter(del, eltabex.domain.appearance.Material.class);
			del.removeAll(apps);
			task.addTask(new AOneTimeTask() {
				@Override
				public void run()
				{
					mod.getAppearances().removeAll(apps, true);
				}
			});
		}
		// The remaining objects are deleted last, after their references have been moved or
		// dropped.
		if (!del.isEmpty())
			task.addTask(Tasks.delete(del));
		return task;
	}

	/** @return whether anything outside the objects refers to them or to their members */
	public static boolean isObjectInUse(PyroMod mod, Collection<? extends IPyroObject> objs, DepSnapshot snapshot)
	{
		// The objects and all their members; references among them do not count as use.
		Set<IPyroObject> set = new LinkedIdentityHashSet<IPyroObject>();
		set.addAll(objs);
		set.addAll(Hierarchy.flatten(objs, IPyroObject.class));
		// The first dependent outside the set answers true.
		for (IPyroObject o : set)
			for (Dependency dep : snapshot.getDependents(o))
				if (!set.contains(dep.source))
					return true;
		return false;
	}

	/** @return the selected objects a transform moves: those with geometry whose group is not selected too */
	public static Collection<IPyroObject> getTransformObjs(EltaBex app, PyroMod mod, Collection<IPyroObject> sel)
	{
		// Identity set of the selection, for the ancestor checks below.
		Set<IPyroObject> set = new LinkedIdentityHashSet<IPyroObject>();
		set.addAll(sel);
		List<IPyroObject> rv = new ArrayList<IPyroObject>();
		for (IPyroObject o : sel)
		{
			boolean inSelected = false;
			// All ancestors are checked, not just the parent, and the walk stops at the first
			// selected one.
			for (IPyroObject p = o.getParent(); p != null && !inSelected; p = p.getParent())
				inSelected = set.contains(p);
			// The object must be, or contain at any depth, a geometry source; anything else cannot
			// be moved.
			if (!inSelected && !Hierarchy.flatten(Collections.singleton(o), IPyroGeomSrc.class).isEmpty())
				rv.add(o);
		}
		return rv;
	}

	// ---------------------------------------------------------------------------------------------
	// edit
	// ---------------------------------------------------------------------------------------------

	/** Opens the editor of the selected objects' kind. */
	public static void editSelectedNode()
	{
		PyroMod mod = EltaBex.getApp().getMediator();
		List<Object> sel = new ArrayList<Object>(mod.getSelectionModel().getSelection());
		if (sel.isEmpty())
			return;
		// Only the first selected object picks the editor; slices, section boxes and model objects
		// also take the other selected objects of their kind.
		Object first = sel.get(0);
		// A list's node opens the editor of its records with none chosen.
		if (first == mod.getSurfaceMgr())
			editSurfaces(null);
		else if (first == mod.getMaterialMgr())
			editMaterials(null);
		else if (first == mod.getReactions())
			editReactions(null);
		else if (first == mod.getGridManager())
			editMeshes(null);
		else if (first == mod.getZoneMgr())
			editZones(null);
		else if (first == mod.getControls())
			editControls(null);
		else if (first == mod.getHvacList())
			editHvac(null);
		else if (first == mod.getMsrStatMgr() || first instanceof IMeasurementStat)
			editStatistics(first instanceof IMeasurementStat ? (IMeasurementStat) first : null);
		else if (first == mod.getSlcfList() || first instanceof Slice)
		{
			// Every selected slice is chosen in the dialog at the start.
			SlcfDialog dlg = new SlcfDialog(frame());
			dlg.setInitialSel(theUtil.filter(sel, Slice.class));
			dlg.doModal();
		}
		else if (first instanceof Surface)
			editSurfaces((Surface) first);
		else if (first instanceof eltabex.domain.boundcond.mat.Material)
			editMaterials((eltabex.domain.boundcond.mat.Material) first);
		else if (first instanceof Reaction)
			editReactions((Reaction) first);
		else if (first instanceof Grid)
			editMeshes((Grid) first);
		else if (first instanceof Zone)
			editZones((Zone) first);
		else if (first instanceof ControlBridge)
			editControls((ControlBridge) first);
		else if (first instanceof Particle)
			editParticles((Particle) first);
		else if (first instanceof ExSpec)
			editSpecies((ExSpec) first);
		else if (first instanceof HeatLinkModel)
			editHeatLinkModels((HeatLinkModel) first);
		else if (first instanceof SmokeLinkModel)
			editSmokeLinkModels((SmokeLinkModel) first);
		else if (first instanceof SprinklerLinkModel)
			editSprinklerLinkModels((SprinklerLinkModel) first);
		else if (first instanceof SprayModel)
			editSprayModel((SprayModel) first);
		else if (first instanceof IDevice)
			editDevice(mod, (IDevice) first);
		else if (first instanceof SectionBox)
		{
			// All selected section boxes are edited together and saved in one task.
			List<SectionBox> boxes = theUtil.filter(sel, SectionBox.class);
			SectionBoxDlg dlg = new SectionBoxDlg(frame(), boxes);
			if (dlg.doModal() == 1)
				mod.getTaskManager().exec(dlg.taskSave(boxes), Intl.intl("Edit Section Boxes"));
		}
		else if (first instanceof IModelObj)
		{
			// All selected model objects are edited together; other kinds in the selection are
			// ignored.
			List<IPyroObject> objs = new ArrayList<IPyroObject>();
			for (Object o : sel)
				if (o instanceof IModelObj)
					objs.add((IPyroObject) o);
			// The object's group is passed to the dialog; when it is not a model group, the
			// obstructions root is used.
			IPyroObject parent = ((IPyroObject) first).getParent();
			ModelObjectDialog dlg = new ModelObjectDialog(frame(), mod, objs,
				parent instanceof ModelComposite ? (ModelComposite) parent : mod.getObstructions(), ModelObjectDialog.EDIT);
			if (dlg.doModal() == 1)
				dlg.saveValues(objs);
		}
		else if (first instanceof IHvacObject)
			editHvac((IHvacObject) first);
	}

	/** Adds obj, a new model object, to the group new objects go to, once the user has edited it. */
	public static void addModelObject(IModelObj obj)
	{
		PyroMod mod = EltaBex.getApp().getMediator();
		// Without a model view, new objects go to the obstructions root.
		ModelView view = EltaBex.getApp().getModelView();
		List<IModelObj> objs = Collections.singletonList(obj);
		ModelObjectDialog dlg = new ModelObjectDialog(frame(), mod, objs,
			view != null ? view.getNewObstructionGroup() : mod.getObstructions(), ModelObjectDialog.ADD);
		// Saving happens only when the dialog returns 1.
		if (dlg.doModal() == 1)
			dlg.saveValues(objs);
	}

	/** Edits the fans, filters and aircoils. */
	public static void editHvac(IHvacObject sel)
	{
		new HvacManagerDlg(EltaBex.getApp().getMediator().getHvacList(), sel).doModal();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void editDevice(PyroMod mod, IDevice devc)
	{
		// The device's own class selects its editor.
		Class cls = devc.getClass();
		IDevcEditor ed = DevcEditorFactory.create(mod, cls, IDevcEditor.Mode.EDIT, 0);
		// A device class with no editor opens nothing.
		if (ed == null)
			return;
		DeviceDlg dlg = new DeviceDlg(frame(), mod, cls, ed);
		dlg.load(devc);
		if (dlg.doModal() != 1)
			return;
		// The changed values are saved through the task manager under "Edit Device".
		mod.getTaskManager().exec(new AOneTimeTask() {
			@Override
			public void run()
			{
				dlg.save(devc);
			}
		}, Intl.intl("Edit Device"));
	}

	/**
	 * Each of these editors opens the manager dialog of its kind on the model's list, with sel
	 * chosen, or none when sel is null; the dialog makes the changes itself.
	 */
	public static void editSurfaces(Surface sel)
	{
		SurfaceManagerDlg dlg = new SurfaceManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getSurfaceMgr(), sel);
		dlg.doModal();
	}

	public static void editMaterials(eltabex.domain.boundcond.mat.Material sel)
	{
		MaterialManagerDlg dlg = new MaterialManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getMaterialMgr(), sel);
		dlg.doModal();
	}

	public static void editReactions(Reaction sel)
	{
		ReactionManagerDlg dlg = new ReactionManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getReactions(), sel);
		dlg.doModal();
	}

	public static void editMeshes(Grid sel)
	{
		GridManagerDlg dlg = new GridManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getGridManager(), sel);
		dlg.doModal();
	}

	public static void editZones(Zone sel)
	{
		// The zone dialog also gets the model itself.
		ZoneDlg dlg = new ZoneDlg(frame(), EltaBex.getApp().getMediator());
		dlg.init(EltaBex.getApp().getMediator().getZoneMgr(), sel);
		dlg.doModal();
	}

	public static void editControls(ControlBridge sel)
	{
		ControlDlg dlg = new ControlDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getControls(), sel);
		dlg.doModal();
	}

	public static void editHeatLinkModels(HeatLinkModel sel)
	{
		HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getHeatLinkModels(), sel);
		dlg.doModal();
	}

	public static void editSmokeLinkModels(SmokeLinkModel sel)
	{
		SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getSmokeLinkModels(), sel);
		dlg.doModal();
	}

	public static void editSprinklerLinkModels(SprinklerLinkModel sel)
	{
		SprinklerLinkModelManagerDlg dlg = new SprinklerLinkModelManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getSprinklerLinkModels(), sel);
		dlg.doModal();
	}

	public static void editSprayModel(SprayModel sel)
	{
		SprayModelManagerDlg dlg = new SprayModelManagerDlg(frame());
		dlg.init(EltaBex.getApp().getMediator().getSprayModels(), sel);
		dlg.doModal();
	}

	public static void editParticles(Particle sel)
	{
		// Particle types use the manager dialog defined below.
		new ParticleManagerDlg(EltaBex.getApp().getMediator().getPartList(), sel).doModal();
	}

	public static void editSpecies(ExSpec sel)
	{
		// Species use the manager dialog defined below.
		new SpeciesManagerDlg(EltaBex.getApp().getMediator().getExSpecList(), sel).doModal();
	}

	/** Edits the model's statistics (they are made by importing FDS input). */
	public static void editStatistics(IMeasurementStat sel)
	{
		// Statistics use the manager dialog defined below, which can rename and delete them but
		// not create them.
		new StatisticsManagerDlg(EltaBex.getApp().getMediator().getMsrStatMgr(), sel).doModal();
	}

	/** @return whether a species may be used: chosen, and a lumped species made of something */
	public static boolean isValidSpecies(ExSpec spec)
	{
		// Null counts as not valid.
		if (spec == null)
			return false;
		// Only lumped species need a composition: a lumped species with an empty or null
		// composition is not valid, while a primitive one is valid without one.
		boolean lumped = spec.getType() == ExSpec.TYPE_LUMPED_MASS || spec.getType() == ExSpec.TYPE_LUMPED_VOLUME;
		return !lumped || (spec.getComposition() != null && !spec.getComposition().isEmpty());
	}

	// ---------------------------------------------------------------------------------------------
	// export
	// ---------------------------------------------------------------------------------------------

	/**
	 * Writes the objects, and what they depend on, to an FDS file the user chooses.
	 *
	 * @param lastDirKey preference key of the folder chosen last
	 * @return the file written, or null when cancelled or failed
	 */
	public static File exportToFile(Component parent, File defaultFile, PyroMod mod,
		Collection<? extends IPyroObject> objs, String lastDirKey)
	{
		// The starting folder falls back to the folder chosen last when the default file has none:
		// a default "model.fds" with no folder starts in the last folder D as D/model.fds.
		File start = defaultFile;
		String lastDir = PyroPrefs.instance().getString(lastDirKey);
		if ((start == null || start.getParentFile() == null) && lastDir != null)
			start = new File(lastDir, start == null ? "" : start.getName());
		// The filter pairs the extension with its label.
		File file = EltaBex.getFilenames().getSaveFile(parent, Intl.intl("Export"), start,
			new String[] { "fds", Intl.intl("FDS Files") });
		if (file == null)
			return null;
		try
		{
			// A write error shows its message and returns null.
			FDS.newRenderer(mod).renderFile(file, EltaBex.getApp().getFDSRenderProps(), objs);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// The folder is remembered only after a successful write.
		if (file.getParentFile() != null)
			PyroPrefs.instance().set(lastDirKey, file.getParentFile().getAbsolutePath());
		return file;
	}

	// ---------------------------------------------------------------------------------------------
	// editors of the kinds that have no dialog of their own
	// ---------------------------------------------------------------------------------------------

	/** A manager dialog whose buttons add new records, each named by the user first. */
	private abstract static class NewRecordManagerDlg<T extends INamed, M extends Composite<T>> extends ManagerDlg<T, M>
	{
		private static final long serialVersionUID = 1L;

		NewRecordManagerDlg(String title)
		{
			// Every such dialog is modal and parented on the active frame.
			super(frame(), title, true);
		}

		<U extends T> guiAction newAction(M mgr, String label, String kind, Class<U> cls, Function<String, U> create)
		{
			return Actions.action(label, true, () -> {
				// Pending edits in the dialog are committed first; if that fails, nothing is
				// added.
				if (!preSave())
					return;
				// The new-name dialog works against mgr, the list the record joins.
				NewDlg<U> dlg = new NewDlg<U>(mgr, cls, kind);
				if (dlg.doModal() != 1)
					return;
				// The record is built from the chosen name only; its other values are defaults set
				// by create.
				U obj = create.apply(dlg.getName());
				addNew(mgr, obj, String.format(Intl.intl("New %s"), kind));
				// The list is rebuilt from mgr and the new record selected, so the editor shows it
				// at once.
				getList().updateModelView(mgr);
				getList().select(obj);
			});
		}
	}

	/** Lists particle types with their editor. */
	private static class ParticleManagerDlg extends NewRecordManagerDlg<Particle, ParticleList>
	{
		private static final long serialVersionUID = 1L;

		ParticleManagerDlg(ParticleList mgr, Particle sel)
		{
			super(Intl.intl("Edit Particles"));
			// The rename action needs the list it renames in; without init it does nothing.
			RenameAction<Particle> rename = new RenameAction<Particle>(this, Intl.intl("particle type"));
			rename.init(mgr);
			// New particle types are tracers; the buttons are new, library, rename and delete, in
			// that order.
			init(mgr, new ParticleParamPanel(this), new Action[] { newAction(mgr, Intl.intl("New") + "...",
				Intl.intl("Particle Type"), Particle.class, name -> new Particle(name, Particle.Type.TRACER, new Output(10), null)),
				new LibraryAction(Particle.class), rename, new DeleteAction() }, sel);
			setPreviewTypes("PART");
		}
	}

	/** Lists species with their editor. */
	private static class SpeciesManagerDlg extends NewRecordManagerDlg<ExSpec, ExSpecList>
	{
		private static final long serialVersionUID = 1L;

		SpeciesManagerDlg(ExSpecList mgr, ExSpec sel)
		{
			super(Intl.intl("Edit Species"));
			RenameAction<ExSpec> rename = new RenameAction<ExSpec>(this, Intl.intl("species"));
			rename.init(mgr);
			// New species are primitive.
			init(mgr, new ExSpecEditor(this), new Action[] { newAction(mgr, Intl.intl("New") + "...", Intl.intl("Species"),
				ExSpec.class, name -> new ExSpec(name, ExSpec.TYPE_PRIMITIVE)), new LibraryAction(ExSpec.class), rename,
				new DeleteAction() }, sel);
			setPreviewTypes("SPEC");
		}
	}

	/** Lists the statistics with their editor. */
	private static class StatisticsManagerDlg extends ManagerDlg<IMeasurementStat, StatisticMgr>
	{
		private static final long serialVersionUID = 1L;

		StatisticsManagerDlg(StatisticMgr mgr, IMeasurementStat sel)
		{
			// Only rename and delete are offered.
			super(frame(), Intl.intl("Edit Statistics"), true);
			RenameAction<IMeasurementStat> rename = new RenameAction<IMeasurementStat>(this, Intl.intl("statistic"));
			rename.init(mgr);
			init(mgr, new StatisticsPanel(mgr.getDomain()), new Action[] { rename, new DeleteAction() }, sel);
			setPreviewTypes("DEVC");
		}
	}

	/** Lists the fans, filters and aircoils with their editor. */
	private static class HvacManagerDlg extends NewRecordManagerDlg<IHvacObject, HvacList>
	{
		private static final long serialVersionUID = 1L;

		HvacManagerDlg(HvacList mgr, IHvacObject sel)
		{
			super(Intl.intl("Edit HVAC Components"));
			RenameAction<IHvacObject> rename = new RenameAction<IHvacObject>(this, Intl.intl("HVAC component"));
			rename.init(mgr);
			// One new-record button for each HVAC kind, followed by rename and delete.
			init(mgr, new HvacEditor(mgr.getDomain(), EltaBex.getApp().getUnitSystem()),
				new Action[] { newAction(mgr, Intl.intl("Fan"), HvacFan.class, HvacFan::new),
					newAction(mgr, Intl.intl("Filter"), HvacFilter.class, HvacFilter::new),
					newAction(mgr, Intl.intl("Aircoil"), HvacAircoil.class, HvacAircoil::new), rename, new DeleteAction() },
				sel);
			setPreviewTypes("HVAC");
		}

		private <T extends IHvacObject> guiAction newAction(HvacList mgr, String kind, Class<T> cls,
			Function<String, T> create)
		{
			// The label is built from the kind and "..." is added, so "Fan" becomes "New Fan..."
			// while the kind passed on stays "Fan".
			return newAction(mgr, String.format(Intl.intl("New %s..."), kind), kind, cls, create);
		}
	}

	private static <T extends IPyroObject> void addNew(Composite<T> mgr, T obj, String desc)
	{
		// The record is added and selected in one task, so one undo removes it.
		PyroMod mod = mgr.getDomain();
		SelectTask sel = new SelectTask(mod, obj);
		sel.addTask(new AddTask<T>(mgr, obj));
		mod.getTaskManager().exec(sel, desc);
	}
}
