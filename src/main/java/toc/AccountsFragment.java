/*
 * Shows the display names of the services the user is signed in to, one plain text row per
 * service. The newInstance factory puts the selection-mode flag into the fragment's arguments.
 * When the view is created, the names are read once from the logged-in services into an array
 * adapter.
 */
package toc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseFragment;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;

/**
 * The services the user is signed in to.
 */
public class AccountsFragment extends BaseFragment {

    private static final String ARG_SELECTION_MODE = "selection_mode";

    /** selectionMode: whether the list is shown to pick an account from. */
    public static AccountsFragment newInstance(boolean selectionMode) {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        // Arguments stay with the fragment when the system recreates it, so the flag survives
        // that.
        args.putBoolean(ARG_SELECTION_MODE, selectionMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        // The names are read only when the view is created and keep the order the services come
        // in. A service signed in to later appears only once the view is built again.
        for (ConfigService service : FlipboardManager.getSharedInstance().getLoggedInServices()) {
            names.add(service.displayName());
        }
        ListView list = new ListView(inflater.getContext());
        // Each row of simple_list_item_1 shows one name as a single line of text.
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        return list;
    }
}
