/* Stand-in for the thunderheadeng Swing toolkit: IDeviceManager. */
package thunderheadeng.gui.tool;

/** IDeviceManager. */
public interface IDeviceManager
{
}
