/*
 * Shows a progress bar, a content view or an empty view, each toggled by one visibility state of a
 * loading view model. onViewCreated binds the views and creates the model. onResume attaches
 * observers and the network listener and then starts the model, onPause detaches both, and
 * onDestroyView releases the model. Network changes go to the model, while back and retry go to
 * the parent fragment's form listener.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.helpshift.util.HelpshiftContext;

import drawables.DrawableTint;
import presenters.DynamicFormListener;
import app.support.search.BaseFragment;
import app.support.search.FaqFlowHost;
import network.NetworkListener;
import network.NetworkReceiver;
import observers.ChangeObserver;
import observers.VisibilityState;
import renderers.SetupRenderer;
import res.R;
import core.TaskQueue;
import viewmodels.LoadingViewModel;

public class LoadingFragment extends BaseFragment
  implements SetupRenderer, NetworkListener {
  /**
   * Created in bindViews, so it is null before onViewCreated, and the lifecycle methods below that
   * use it depend on that order.
   */
  private LoadingViewModel viewModel;
  private View contentView;
  private View emptyView;
  private ProgressBar progressBar;

  /**
   * Each of the three view states drives one view's visibility; all observers run on the queue
   * of the SDK context.
   */
  private void observeViewModel() {
    TaskQueue queue = HelpshiftContext.getTaskQueue();
    viewModel.getProgressState()
      .observe(queue, new ChangeObserver() {
        @Override
        public void onChanged(Object state) {
          // Every emitted state is cast to VisibilityState; any other type throws
          // ClassCastException on the observing queue.
          if (((VisibilityState) state).isVisible()) {
            LoadingFragment.this.showProgress();
          } else {
            LoadingFragment.this.hideProgress();
          }
        }
      });

    viewModel.getContentState()
      .observe(queue, new ChangeObserver() {
        @Override
        public void onChanged(Object state) {
          if (((VisibilityState) state).isVisible()) {
            LoadingFragment.this.showContent();
          } else {
            LoadingFragment.this.hideContent();
          }
        }
      });

    viewModel.getEmptyState()
      .observe(queue, new ChangeObserver() {
        @Override
        public void onChanged(Object state) {
          if (((VisibilityState) state).isVisible()) {
            LoadingFragment.this.showEmptyView();
          } else {
            LoadingFragment.this.hideEmptyView();
          }
        }
      });
  }

  public LoadingFragment() {}

  private DynamicFormListener getPresenter() {
    // Requires the host returned by getParentFragment() to be a FaqFlowHost, otherwise the cast throws.
    return ((FaqFlowHost) this.getParentFragment()).getFormListener();
  }

  /**
   * These show and hide methods only set VISIBLE or GONE, and they need bindViews to have run
   * first.
   */
  public void hideEmptyView() {
    this.emptyView.setVisibility(View.GONE);
  }

  public void hideProgress() {
    this.progressBar.setVisibility(View.GONE);
  }

  public void hideContent() {
    this.contentView.setVisibility(View.GONE);
  }

  public void showEmptyView() {
    this.emptyView.setVisibility(View.VISIBLE);
  }

  public void showProgress() {
    this.progressBar.setVisibility(View.VISIBLE);
  }

  public void showContent() {
    this.contentView.setVisibility(View.VISIBLE);
  }

  private void bindViews(View root) {
    this.progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
    DrawableTint.apply(requireContext(),
      this.progressBar.getIndeterminateDrawable());
    this.contentView = root.findViewById(R.id.content_view);
    this.emptyView = root.findViewById(R.id.empty_view);
    ImageView icon = (ImageView) root.findViewById(R.id.icon);
    DrawableTint.applyThemeColor(requireContext(), icon.getDrawable(),
      16842806 /* attr android:textColorPrimary */);
    // Created only after the views are bound, because the observers added in onResume write to
    // those views.
    this.viewModel = HelpshiftContext.createLoadingViewModel(this);
  }

  public static LoadingFragment newInstance() {
    return new LoadingFragment();
  }

  private void unobserveViewModel() {
    // Mirrors observeViewModel for the same three states.
    this.viewModel.getProgressState()
      .removeObservers();
    this.viewModel.getContentState()
      .removeObservers();
    this.viewModel.getEmptyState()
      .removeObservers();
  }

  @Override
  public void onBackPressed() {
    this.getPresenter()
      .onBackPressed();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.loading_fragment, container, false);
  }

  @Override
  public void onDestroyView() {
    // Released on every view teardown; a new model is created when the view is bound again in
    // onViewCreated.
    this.viewModel.release();
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    // Observers and the network listener are removed here and re-added in onResume, keeping each
    // registered once.
    this.unobserveViewModel();
    NetworkReceiver.getInstance(HelpshiftContext.getApplicationContext())
      .removeListener(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Observers are attached before start, so states emitted when the model starts reach the
    // views.
    this.observeViewModel();
    this.setToolbarTitle(this.getString(R.string.toolbar_title));
    NetworkReceiver.getInstance(HelpshiftContext.getApplicationContext())
      .addListener(this);
    this.viewModel.start();
  }

  @Override
  public void onNetworkAvailable() {
    viewModel.onNetworkAvailable();
  }

  @Override
  public void onNetworkUnavailable() {
    viewModel.onNetworkUnavailable();
  }

  @Override
  public void onRetry() {
    // Retry is handled by the parent's form listener, not by the view model.
    getPresenter().onRetry();
  }

  @Override
  public boolean shouldShowToolbar() {
    return true;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Binding comes before super.onViewCreated, so the views and the view model already exist when
    // the base class's onViewCreated runs.
    this.bindViews(view);
    super.onViewCreated(view, savedInstanceState);
  }
}
