// Stand-in for the Helpshift support SDK's setup screen renderer.
package renderers;

public interface SetupRenderer {
    void onRetry();
}
