/*
 * Shows up to three FAQ search results, read from the fragment's argument bundle, in a vertical
 * list and reports taps to a SearchResultListener. newInstance stores the bundle and listener,
 * onViewCreated finds the list and builds both click handlers, and onResume rebuilds the adapter
 * from the bundle. The handlers exist before populateResults runs because view creation precedes
 * resume.
 */
package app.support.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.Faq;

import java.util.ArrayList;
import java.util.List;

import app.support.adapters.FaqResultsAdapter;
import app.R;
import app.support.listeners.SearchResultListener;

public class SearchResultsFragment extends BaseFragment {

    /**
     * Set only through newInstance or setListener, never restored from the bundle; both click
     * handlers call it directly, so it must be set before any tap.
     */
    SearchResultListener listener;

    RecyclerView resultsList;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener footerClickListener;

    public static SearchResultsFragment newInstance(Bundle requestBundle, SearchResultListener listener) {
        SearchResultsFragment f = new SearchResultsFragment();
        f.setArguments(requestBundle);
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_results_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultsList = view.findViewById(R.id.search_results_list);
        resultsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        itemClickListener = clickedView -> {
            // Result items carry the FAQ id as their tag
            String qid = (String) clickedView.getTag();
            FaqResultsAdapter adapter = (FaqResultsAdapter) resultsList.getAdapter();
            Faq f = adapter.getFaq(qid);
            // When the adapter has no Faq for the id, the id is still reported, with null tags.
            ArrayList<String> tags = f != null ? f.tags : null;
            listener.onResultClicked(qid, tags);
        };
        footerClickListener = clickedView -> listener.onFooterClicked();
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.search_results_title));
        // Rebuilds the adapter on each resume, so the list reflects whatever results the bundle
        // holds at that point.
        populateResults();
    }

    private void populateResults() {
        List<Faq> results = getArguments().getParcelableArrayList("search_fragment_results");
        //Only showing a maximum of 3 results.
        if(results != null && results.size() > 3) {
            // With five results, only indices 0 to 2 reach the adapter; a null list is passed on
            // unchanged.
            results = results.subList(0, 3);
        }
        // Takes the handlers built in onViewCreated, so this must run after that callback.
        FaqResultsAdapter adapter = new FaqResultsAdapter(results, itemClickListener, footerClickListener);
        resultsList.setAdapter(adapter);
    }

    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

}
