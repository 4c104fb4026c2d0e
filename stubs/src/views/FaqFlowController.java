// Stand-in for the Helpshift support SDK's FAQ flow controller.
package views;

public interface FaqFlowController {
    void start();
}
