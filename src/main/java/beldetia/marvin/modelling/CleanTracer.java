package beldetia.marvin.modelling;

/**
 * Traces the task a clean is at and the exceptions it meets, on standard error.
 */
public class CleanTracer {
    private int taskID = 0;

    public void changeTaskID(int id) {
        taskID = id;
        System.err.println("TRACE: task " + id);
    }

    public void reportException(Exception ex) {
        System.err.println("TRACE: exception in task " + taskID + ": " + ex);
    }

    public void close() {
        System.err.println("TRACE: closed");
    }
}
