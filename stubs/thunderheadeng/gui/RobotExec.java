/* Stand-in for the thunderheadeng Swing toolkit: RobotExec. */
package thunderheadeng.gui;

/** RobotExec. */
public class RobotExec
{
}
