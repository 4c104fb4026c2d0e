// Stand-in for the Helpshift support SDK's visibility state of a screen part.
package observers;

public class VisibilityState {
    private final boolean visible;

    public VisibilityState(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
