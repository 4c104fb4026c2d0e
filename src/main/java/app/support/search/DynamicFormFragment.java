/*
 * Shows form items in a RecyclerView and, when one is tapped, gives it the shared
 * DynamicFormListener and runs it. Items and listener come in through newInstance, while the
 * argument bundle supplies the toolbar title read in onCreate. The adapter is rebuilt on every
 * resume. Open and close analytics events come from onStart and onStop, skipped during
 * configuration changes and around an item tap.
 */
package app.support.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.util.HelpshiftContext;

import java.util.List;

import adapters.FormItemAdapter;
import analytics.AnalyticsEvent;
import flows.FormItem;
import flows.FormItemAction;
import flows.FormItemButton;
import flows.FormItemDropdown;
import flows.FormItemSwitch;
import flows.FormItemText;
import presenters.DynamicFormListener;
import app.R;

public class DynamicFormFragment extends BaseFragment implements View.OnClickListener {

    private String title;
    private RecyclerView recyclerView;
    private List<FormItem> items;
    private DynamicFormListener listener;
    // Cleared when an item is clicked, so leaving for that item's screen and coming back
    // logs no form close/open events; reset on the next resume.
    private boolean analyticsEnabled = true;

    public static DynamicFormFragment newInstance(Bundle args, List<FormItem> items, DynamicFormListener listener) {
        DynamicFormFragment fragment = new DynamicFormFragment();
        fragment.setArguments(args);
        fragment.items = items;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Each form item type has its own setListener, so the listener is handed over by concrete
     * type; any other FormItem type runs with no listener set. perform comes last so the listener
     * is in place before the item acts.
     */
    private void handleItem(FormItem item) {
        if (item instanceof FormItemAction) {
            ((FormItemAction) item).setListener(listener);
        } else if (item instanceof FormItemText) {
            ((FormItemText) item).setListener(listener);
        } else if (item instanceof FormItemSwitch) {
            ((FormItemSwitch) item).setListener(listener);
        } else if (item instanceof FormItemDropdown) {
            ((FormItemDropdown) item).setListener(listener);
        } else if (item instanceof FormItemButton) {
            ((FormItemButton) item).setListener(listener);
        }
        item.perform();
    }

    /**
     * items is set only by newInstance, so a fragment created any other way leaves the list
     * without an adapter. The fragment passes itself as click handler, which routes taps to
     * onClick.
     */
    private void setupAdapter() {
        if(items!=null){
            recyclerView.setAdapter(new FormItemAdapter(items, this));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        setToolbarTitle(title);
        setupAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped on configuration changes and when coming back from a tapped item, so one visit
        // to the form logs one open.
        if (!isChangingConfigurations() && analyticsEnabled)
            HelpshiftContext.getAnalytics().log(AnalyticsEvent.DYNAMIC_FORM_OPEN);
        // Re-armed here, after the check, so only the single stop/start pair around an item tap
        // goes unlogged.
        analyticsEnabled = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isChangingConfigurations() && analyticsEnabled)
            HelpshiftContext.getAnalytics().log(AnalyticsEvent.DYNAMIC_FORM_CLOSE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.flow_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    public void setListener(DynamicFormListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without an arguments bundle the title stays null; a missing or empty flow_title falls
        // back to the default string.
        if (bundle != null) {
            title = bundle.getString("flow_title");
            if(TextUtils.isEmpty(title)) {
                title = getString(R.string.default_flow_title);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The view tag must be an Integer index into items; a missing tag fails unboxing and an
        // out-of-range one fails in get.
        int tag = (int) view.getTag();
        FormItem item = items.get(tag);
        analyticsEnabled = false;
        handleItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dynamic_form_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public boolean isFormScreen() {
        return true;
    }
}
