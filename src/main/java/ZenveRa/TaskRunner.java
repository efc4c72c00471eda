package ZenveRa;

/**
 * <p>
 * An active "thread" representing a particular task.
 * </p>
 */

class TaskRunner extends Thread {
	private Task task;

	public TaskRunner(Task task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Exceptions from the task end the thread silently; a null task does nothing.
		try {
			if (task != null)
				task.perform();
		}
		catch (Exception ex) {
			// Failures of the task are ignored.
		}
	}
}
