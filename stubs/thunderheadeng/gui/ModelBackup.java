/* Stand-in for the thunderheadeng Swing toolkit: ModelBackup. */
package thunderheadeng.gui;

/** ModelBackup. */
public final class ModelBackup
{
}
