/*
 * Lists the current user's sections whose service id matches the intent's account extra, showing
 * each by display title and opening the tapped one. Two lists are filled side by side, so each row
 * position indexes the same section in both.
 */
package flipboard.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardNavigator;

/**
 * The user's sections from one service account (key_account_id), titled key_title; tapping one
 * opens it.
 */
public class ServiceListActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serviceId = getIntent().getStringExtra("key_account_id");
        setTitle(getIntent().getStringExtra("key_title"));
        // Sections and titles are added in the same order, and the adapter gets only titles. The
        // click handler therefore looks up the section by row position.
        final List<Section> sections = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (Section section : FlipboardManager.getSharedInstance().getUser().sections) {
            // A missing key_account_id extra gives a null serviceId, which equals no service id,
            // so the list comes up empty.
            if (section.getServiceId().equals(serviceId)) {
                sections.add(section);
                titles.add(section.getDisplayTitle());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                FlipboardNavigator.openSectionDetail(this, sections.get(position), "service_list"));
        setContentView(list);
    }

    @Override
    public String getScreenName() {
        return "service_list";
    }
}
