// Stand-in for the Helpshift support SDK's FAQ list controller.
package faqs;

import androidx.fragment.app.Fragment;

public class FaqListController extends Fragment {
    public void refreshList() {
        if (getView() != null) {
            getView().invalidate();
        }
    }
}
