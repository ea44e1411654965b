package eltabex.mv.tools;

/**
 * What the model view registers with each tool: whether activating it clears the selection, and
 * which kind of object a drawing tool creates (null for tools that create none).
 */
public class ToolMeta {
	public final boolean clearSelection;
	public final DrawProps.ObjType objCreateType;

	/**
	 * Fields are final, so a registered tool's meta never changes.
	 */
	public ToolMeta(boolean clearSelection, DrawProps.ObjType objCreateType) {
		this.clearSelection = clearSelection;
		this.objCreateType = objCreateType;
	}
}
