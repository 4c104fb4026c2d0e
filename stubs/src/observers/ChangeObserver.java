// Stand-in for the Helpshift support SDK's state observer.
package observers;

public interface ChangeObserver {
    void onChanged(Object state);
}
