package eltabex.legacy_2012_1;

import thunderheadeng.util.Task;

/**
 * Runs the tasks that change a 2012.1 model.
 */
public class PyroTaskManager
{
	private final PyroMod d_model;

	public PyroTaskManager(PyroMod model)
	{
		d_model = model;
	}

	/** Runs the task with the model's notifications held until it ends. */
	public void exec(Task task, String description)
	{
		d_model.pauseUpdates();
		// finally resumes updates even when the task throws.
		try {
			task.run();
		} finally {
			d_model.resumeUpdates();
		}
	}
}
