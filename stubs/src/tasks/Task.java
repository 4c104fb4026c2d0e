// Stand-in for the Helpshift support SDK's unit of work run on its task queue.
package tasks;

public interface Task extends Runnable {
}
