/* Stand-in for the thunderheadeng Swing toolkit: the application's part in crash reporting. */
package thunderheadeng.gui;

import java.util.List;

/** What the application adds when the program crashes. */
public interface ICrashHandler
{
	/** Folder for the crash log, or null for the default. */
	String getLogFileDir();

	/** Saves what can be saved and adds lines for the user to messages. */
	void cleanup(Application app, List<String> messages);
}
