/*
 * Shows a profile's magazines in a grid. newInstance stores the section id in the fragment's
 * arguments, and onCreateView reads it back to look up the section through the current user. The
 * grid is then filled from one of two sources. If the section belongs to the current user, or has
 * no user id, it uses the user's own magazine list. Otherwise it fetches that user's magazines
 * from the server.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.section.MagazineGridController;
import app.ui.BaseFragment;
import flipboard.model.MagazineListResult;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import observers.ObserverAdapter;

/**
 * The magazines of a profile section's user in a grid: the user's own magazines for their own
 * profile, else those the server lists for that user.
 */
public class MagazineGridFragment extends BaseFragment {

    private static final String ARG_SECTION_ID = "extra_section_id";
    private static final String ARG_NAV_FROM = "extra_nav_from";

    /**
     * Fragments must be made through this factory, because onCreateView calls requireArguments,
     * which throws when no arguments were set.
     */
    public static MagazineGridFragment newInstance(String sectionId, String navFrom) {
        MagazineGridFragment fragment = new MagazineGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_ID, sectionId);
        args.putString(ARG_NAV_FROM, navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        final MagazineGridController controller = new MagazineGridController(recyclerView, false, false, null);
        User2 user = FlipboardManager.getSharedInstance().getUser();
        Section section = user.getOrCreateSectionById(requireArguments().getString(ARG_SECTION_ID));
        String userId = section.getUserId();
        // A section without a user id counts as the viewer's own profile, so no request is made.
        if (userId == null || userId.equals(user.uid)) {
            controller.setMagazines(user.getAllMagazines());
        } else {
            // The request runs on the io scheduler, and results reach the controller on the main
            // thread, where the RecyclerView may be touched.
            FlipboardManager.getSharedInstance().getFlapClient().getClient().getMagazines(userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<MagazineListResult>() {
                        @Override
                        public void onNext(MagazineListResult result) {
                            controller.setMagazines(result.magazines);
                        }
                    });
        }
        // The view is returned at once; the magazines from the other user arrive later through the
        // controller.
        return recyclerView;
    }
}
