// Stand-in for the Helpshift support SDK's FAQ flow host: the fragment holding the flow screens.
package app.support.search;

import presenters.DynamicFormListener;
import presenters.FaqFlowPresenter;

public interface FaqFlowHost {
    DynamicFormListener getFormListener();

    void setFlowPresenter(FaqFlowPresenter presenter);

    void onFlowFragmentDestroyed();
}
