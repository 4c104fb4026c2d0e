// Stand-in for the Helpshift support SDK's FAQ flow screen.
package views;

import app.support.search.FaqFlowHost;

public interface FaqFlowView {
    FaqFlowController getFlowController();

    FaqFlowHost getFlowHost();

    void setProgressVisible(boolean visible);
}
