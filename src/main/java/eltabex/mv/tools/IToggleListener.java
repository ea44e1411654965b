package eltabex.mv.tools;

/**
 * Told when the user toggles a tool (presses CTRL while it is active).
 */
public interface IToggleListener {
	/**
	 * Gets the toggled tool, so one listener can serve several tools.
	 */
	void toolToggled(IPyroTool tool);
}
