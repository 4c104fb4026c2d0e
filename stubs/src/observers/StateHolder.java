// Stand-in for the Helpshift support SDK's observable state: its observers are told each new value on the given queue.
package observers;

import java.util.ArrayList;
import java.util.List;

import core.TaskQueue;

public class StateHolder {
    private final List<ChangeObserver> observers = new ArrayList<>();
    private final List<TaskQueue> queues = new ArrayList<>();
    private Object value;

    public synchronized void observe(TaskQueue queue, ChangeObserver observer) {
        observers.add(observer);
        queues.add(queue);
        if (value != null) {
            notify(queue, observer, value);
        }
    }

    public synchronized void removeObservers() {
        observers.clear();
        queues.clear();
    }

    public synchronized void setValue(Object newValue) {
        value = newValue;
        for (int i = 0; i < observers.size(); i++) {
            notify(queues.get(i), observers.get(i), newValue);
        }
    }

    private static void notify(TaskQueue queue, final ChangeObserver observer, final Object state) {
        queue.post(() -> observer.onChanged(state));
    }
}
