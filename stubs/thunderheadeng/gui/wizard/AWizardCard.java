/* Stand-in for the thunderheadeng Swing toolkit: AWizardCard. */
package thunderheadeng.gui.wizard;

/** AWizardCard. */
public abstract class AWizardCard<T> extends thunderheadeng.gui.guiPanel
{
}
