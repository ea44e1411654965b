/* Stand-in for the thunderheadeng Swing toolkit: the source of the input events tools get. */
package thunderheadeng.gui.tool;

/** The input devices (mouse, keyboard) whose events reach the current tool. */
public interface IDeviceManager
{
}
