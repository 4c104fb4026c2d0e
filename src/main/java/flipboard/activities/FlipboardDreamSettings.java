/*
 * Lets the user choose when the Daydream screensaver may fetch items, stored by enum name under
 * "daydream_fetch_items" in the shared prefs. The list shows a header at position 0 and one row
 * showing the current choice. Tapping the row opens a single-choice dialog; the pick updates
 * fetchItems, the prefs and the row. getFetchItems is static, so other code can read the setting
 * without this screen.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import resources.R;

import dialogs.DialogBuilder;
import dialogs.DialogCallback;

import flipboard.gui.FLTextView;
import flipboard.service.FlipboardManager;

/**
 * A settings screen for controlling the Daydream screensaver.
 */
public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * The current choice, loaded in onCreate and replaced by dialog picks.
     */
    FetchItems fetchItems;
    SettingsAdapter settingsAdapter;
    /**
     * Label i belongs to FetchItems.values()[i], so this order must match the enum order.
     */
    final int[] optionLabels = getFetchLabels();

    /**
     * Parses the stored name back into the enum; with nothing stored it returns WIFI_ONLY.
     */
    public static FetchItems getFetchItems() {
        return FetchItems.valueOf(FlipboardManager.getSharedInstance().getPrefs()
                .getString("daydream_fetch_items", FetchItems.WIFI_ONLY.name()));
    }

    private static int[] getFetchLabels() {
        return new int[]{R.string.daydream_item_fetch_wifi, R.string.daydream_item_fetch_always, R.string.daydream_item_fetch_never};
    }

    /**
     * Ordinals index optionLabels and the dialog items, so adding or reordering constants also
     * needs matching labels.
     */
    public enum FetchItems {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchItems = getFetchItems();
        setContentView(R.layout.daydream_settings_activity);
        getToolbar().setTitle(getText(R.string.daydream_settings));
        ListView optionList = (ListView) findViewById(R.id.daydream_settings_list);
        optionList.setAdapter(settingsAdapter = new SettingsAdapter());
        optionList.setOnItemClickListener(this);

        // Opened from outside the app, the navigation source is recorded as "system_settings".
        if (!launchedByFlipboard) {
            FlipboardManager.getSharedInstance().setNavFrom("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that arrive during a touch drag are ignored.
        if (flipboardManager.isTouchDragging()) {
            return;
        }
        if (settingsAdapter.getItemViewType(position) == 0) return; // Ignore section header views

        final DialogBuilder builder = new DialogBuilder();
        String[] labels = new String[optionLabels.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getResources().getString(optionLabels[i]);
        }
        // Preselects the current choice by its ordinal.
        builder.setSingleChoiceItems(labels, fetchItems.ordinal());
        builder.setCallback(new DialogCallback() {
            @Override
            public void onItemSelected(DialogFragment dialog, int which) {
                // The dialog index maps straight to the enum constant; the name is saved with
                // apply, so the write happens asynchronously.
                fetchItems = FetchItems.values()[which];
                FlipboardManager.getSharedInstance().getPrefs().edit().putString("daydream_fetch_items", fetchItems.name()).apply();
                settingsAdapter.notifyDataSetChanged();

                dialog.dismiss();
            }

        });
        builder.show(getSupportFragmentManager(), "daydream_update");
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    /**
     * Two fixed positions: a header of view type 0 and the fetch setting row of view type 1.
     */
    class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // Only the header reuses convertView; the row below is inflated again on each
                // call.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_section_header, parent, false);
                }
                FLTextView label = (FLTextView) convertView.findViewById(R.id.settings_section_label);
                label.setText("");
            } else if (position == 1) {
                convertView = getLayoutInflater().inflate(R.layout.settings_two_line_row_item, parent, false);
                FLTextView label = (FLTextView) convertView.findViewById(R.id.title);
                FLTextView metadata = (FLTextView) convertView.findViewById(R.id.metadata);

                label.setText(getResources().getString(R.string.daydream_update_label));
                // Shows the label of the current choice, so the row changes after
                // notifyDataSetChanged.
                metadata.setText(getResources().getString(optionLabels[fetchItems.ordinal()]));
                metadata.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
