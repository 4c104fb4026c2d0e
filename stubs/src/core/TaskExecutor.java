// Stand-in for the Helpshift support SDK's task executor: prepares a task to run on the caller's thread.
package core;

public class TaskExecutor {
    public Runnable prepare(final Task2 task) {
        return task;
    }
}
