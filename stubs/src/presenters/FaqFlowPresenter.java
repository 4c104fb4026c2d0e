// Stand-in for the Helpshift support SDK's FAQ flow presenter: keeps the flow's state across view rebuilds.
package presenters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import views.FaqFlowController;
import views.FaqFlowView;

public class FaqFlowPresenter implements FaqFlowController {
    private static final String STATE_STARTED = "faq_flow_started";

    private final FaqFlowView view;
    private final Bundle arguments;
    private FragmentManager fragmentManager;
    private boolean started;

    public FaqFlowPresenter(FaqFlowView view, Context context, FragmentManager fragmentManager, Bundle arguments) {
        this.view = view;
        this.fragmentManager = fragmentManager;
        this.arguments = arguments;
    }

    @Override
    public void start() {
        started = true;
        view.setProgressVisible(false);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_STARTED, started);
    }

    public void restoreState(Bundle savedState) {
        started = savedState.getBoolean(STATE_STARTED, started);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
