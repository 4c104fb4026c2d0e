// Stand-in for the Helpshift support SDK's loading screen model: shows progress, then content when the network is there, or
// the empty view when it is not.
package viewmodels;

import observers.StateHolder;
import observers.VisibilityState;
import renderers.SetupRenderer;

public class LoadingViewModel {
    private final StateHolder progressState = new StateHolder();
    private final StateHolder contentState = new StateHolder();
    private final StateHolder emptyState = new StateHolder();
    private SetupRenderer renderer;

    public LoadingViewModel(SetupRenderer renderer) {
        this.renderer = renderer;
    }

    public StateHolder getProgressState() {
        return progressState;
    }

    public StateHolder getContentState() {
        return contentState;
    }

    public StateHolder getEmptyState() {
        return emptyState;
    }

    public void start() {
        show(true, false, false);
    }

    public void onNetworkAvailable() {
        show(false, true, false);
    }

    public void onNetworkUnavailable() {
        show(false, false, true);
    }

    private void show(boolean progress, boolean content, boolean empty) {
        progressState.setValue(new VisibilityState(progress));
        contentState.setValue(new VisibilityState(content));
        emptyState.setValue(new VisibilityState(empty));
    }

    public void release() {
        renderer = null;
        progressState.removeObservers();
        contentState.removeObservers();
        emptyState.removeObservers();
    }
}
