/*
 * Hosts one FAQ flow inside a parent fragment that implements FaqFlowHost and hands the flow logic
 * to a FaqFlowPresenter. The presenter is created on first attach from the child fragment manager
 * and arguments, then kept across later attaches. On each resume it is registered with the host
 * and started, and its state is saved and restored through the fragment's bundle. The fragment
 * itself only toggles the progress and contact views and refreshes the FAQ list child. onDestroy
 * drops the presenter and views and tells the host.
 */
package app.support.search;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import faqs.FaqListController;
import flows.FormItem;
import flows.FormItemUtil;
import helpers.FaqFlowHelper;
import presenters.FaqFlowPresenter;
import app.R;
import views.FaqFlowController;
import views.FaqFlowView;

public class FaqFlowFragment extends BaseFragment implements FaqFlowView {

    private List<FormItem> items;
    private FaqFlowPresenter presenter;
    private View progressView;
    private View contactView;

    public static FaqFlowFragment newInstance(Bundle args, List<FormItem> items) {
        FaqFlowFragment fragment = new FaqFlowFragment();
        fragment.setArguments(args);
        fragment.items = items;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are prepared before the presenter starts; the presenter is null when onAttach
        // failed, and then only the contact view is updated.
        FormItemUtil.prepareItems(items);
        if (presenter != null) {
            getFlowHost().setFlowPresenter(presenter);
            presenter.start();
        }
        updateContactVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.saveState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress_view);
        contactView = view.findViewById(R.id.contact_view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores only when there is saved state and onAttach produced a presenter.
        if (savedInstanceState != null && presenter != null) {
            presenter.restoreState(savedInstanceState);
        }
    }

    public List<FormItem> getItems() {
        return items;
    }

    public FaqFlowPresenter getPresenter() {
        return presenter;
    }

    public void refreshPresenterView() {
        // Finds the FAQ list among the child fragments; if none is present there is nothing to
        // refresh.
        FaqListController list = FaqFlowHelper.findFaqList(getChildFragmentManager());
        if (list != null) {
            list.refreshList();
        }
    }

    public void setProgressVisible(boolean visible) {
        if (progressView != null) {
            if (visible) {
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    public void updateContactVisibility() {
        // Only large screens manage the contact view: it is shown while flow_fragment_container
        // holds no child fragment and hidden once one fills it. On other screens its visibility is
        // left as it is.
        if (isScreenLarge()) {
            if (contactView != null) {
                if (getChildFragmentManager().findFragmentById(R.id.flow_fragment_container) == null) {
                    setContactVisible(true);
                } else {
                    setContactVisible(false);
                }
            }
        }
    }

    public void setContactVisible(boolean visible) {
        if (contactView != null) {
            if (visible) {
                contactView.setVisibility(View.VISIBLE);
            } else {
                contactView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public FaqFlowController getFlowController() {
        return getPresenter();
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
        } catch (Exception e) {
            Log.e("Helpshift_FaqFlowFrag", "Caught exception in FaqFlowFragment.onAttach()", e);
            return;
        }
        if (presenter == null) {
            presenter = new FaqFlowPresenter(this, context,
                    getChildFragmentManager(), getArguments());
        } else {
            // A presenter kept from an earlier attach keeps its state and only receives the
            // current child fragment manager.
            presenter.setFragmentManager(getChildFragmentManager());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faq_flow_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter = null;
        progressView = null;
        contactView = null;
        getFlowHost().onFlowFragmentDestroyed();
    }

    @Override
    public boolean isFormScreen() {
        return false;
    }

    @Override
    public FaqFlowHost getFlowHost() {
        // The fragment must be nested directly under a fragment implementing FaqFlowHost for this
        // cast to succeed.
        return (FaqFlowHost) getParentFragment();
    }

}
