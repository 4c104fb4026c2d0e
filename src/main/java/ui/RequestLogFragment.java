/*
 * Shows the logged network requests as a plain list, with one text line per entry made from its
 * HTTP method, status code and URL.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseFragment;
import flipboard.io.RequestLogger;
import flipboard.model.RequestLogEntry;

/**
 * The debug log of the app's network requests: method, status and URL of each logged request.
 */
public class RequestLogFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> rows = new ArrayList<>();
        // The entries are read once, when the view is created, and are kept in the order
        // readLogEntries returns; requests logged later show up only when the view is created
        // again.
        for (RequestLogEntry entry : RequestLogger.INSTANCE.readLogEntries()) {
            rows.add(entry.getHttpMethod() + " " + entry.getStatusCode() + " " + entry.getUrl());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        return list;
    }
}
