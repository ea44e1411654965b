package eltabex.legacy_2012_1.treeview;

import static eltabex.legacy_2012_1.treeview.TVEntryPoints.ep;

import java.awt.Font;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * How the 2012.1 tree view shows and edits objects of one or more related classes: category,
 * name, icon, font, children, pasting and dropping.
 */
public class TVEntryPoint<T>
{
	/**
	 * Shared by all entry points; getBaseFont gives the plain one unless a subclass overrides it.
	 */
	protected static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	protected static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);

	private final Icon d_icon;
	private final String d_categoryName;

	public TVEntryPoint(String categoryName)
	{
		// No icon, so getIcon returns null.
		this(null, categoryName);
	}

	public TVEntryPoint(Icon icon, String categoryName)
	{
		d_icon = icon;
		d_categoryName = categoryName;
	}

	public String getCategoryName()
	{
		return d_categoryName;
	}

	public String getName(T o)
	{
		// Falls back on toString for objects without a name, so o must not be null.
		return o instanceof INamed ? ((INamed) o).getName() : o.toString();
	}

	public String getDisplayName(T o)
	{
		return getName(o);
	}

	public boolean objectInModel(PyroMod md, T o)
	{
		// In the model only when its domain is this same model object, compared by identity.
		return o instanceof IPyroObject && ((IPyroObject) o).getDomain() == md;
	}

	public Object getTreeviewParent(PyroMod md, T o)
	{
		return o instanceof IPyroObject ? ((IPyroObject) o).getParent() : null;
	}

	public boolean canRename(PyroMod md, T o)
	{
		return o instanceof INamed;
	}

	public Icon getIcon(PyroMod md, T o)
	{
		return d_icon;
	}

	public Font getBaseFont(PyroMod md, T o)
	{
		return s_plain;
	}

	public boolean isVisible(PyroMod md, T o)
	{
		// Objects that are not geometry sources are always visible.
		return !(o instanceof IPyroGeomSrc) || ((IPyroGeomSrc) o).isVisible();
	}

	public boolean isLeaf(PyroMod md, T o)
	{
		// Objects that are not model objects are never leaves, even though getTreeviewChildren
		// gives them no children.
		return o instanceof IPyroObject && ((IPyroObject) o).getMembers().isEmpty();
	}

	/** Whether objects of this kind may be the target of references from others. */
	public boolean mayBeReferenced(PyroMod md)
	{
		return true;
	}

	/** @return the top-level member of the model that holds objects like o, or null */
	public Object getCategoryRoot(PyroMod md, T o)
	{
		for (Object cat : md.getMembers()) {
			// The first top-level member whose own entry point claims o wins; the order of md's
			// members decides ties.
			if (ep(cat).isContainer(md, cat, o))
				return cat;
		}
		return null;
	}

	public Collection<?> getTreeviewChildren(PyroMod md, T o)
	{
		// Objects that are not model objects have no children.
		return o instanceof IPyroObject ? ((IPyroObject) o).getMembers() : Collections.emptyList();
	}

	/** Whether o holds objects like child. */
	public boolean isContainer(PyroMod md, T o, Object child)
	{
		return false;
	}

	public boolean canDelete(PyroMod md, T o, Object child)
	{
		return false;
	}

	/** @return what a pasted object clashes with in o, or null */
	public Object getConflict(PyroMod md, T o, Object pasted)
	{
		return null;
	}

	/** @return the task that pastes obj into o, resolving the clash with existing as res says */
	public Task paste(PyroMod md, T o, Object obj, Object existing, ConflictResolution res, DepSnapshot deps)
	{
		// Does nothing by default, but returns an empty task rather than null.
		return EmptyTask.INSTANCE;
	}

	public boolean canDrop(PyroMod md, T o, Set<?> dragged, Object over)
	{
		return false;
	}

	/** Moves the dragged objects into o at index. */
	public void drop(PyroMod md, T o, int index, Collection<?> dragged)
	{
	}

	/** What a paste does with an object of the same name. */
	public static enum ConflictResolution
	{
		OVERWRITE_EXISTING, RENAME_NEW
	}
}
