/*
 * Builds the two pages of a first-launch pager in code: page 0 offers account creation or
 * skipping, and page 1 shows a grid of the configured categories with a Continue button. Clicks go
 * to the listeners handed to the constructor, so the adapter itself keeps no choices. The Continue
 * state lives in a field and is pushed to the button whenever page 1 exists, so setContinueEnabled
 * may be called before, during or after that page is built.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;
import res.R;

/**
 * The pages of the tablet first launch: the cover (create an account or skip), then the
 * categories to pick from with the Continue button.
 */
public class CategoryPagerAdapter extends PagerAdapter {

    /**
     * With this value, seven categories fill rows of 3, 3 and 1.
     */
    private static final int COLUMNS = 3;

    private final Context context;
    private final ConfigFirstLaunch config;
    private final View.OnClickListener onCreateAccount;
    private final View.OnClickListener onContinue;
    private final View.OnClickListener onTile;
    private final View.OnClickListener onSkip;
    /**
     * Set only while page 1 exists, so that setContinueEnabled can reach the live button.
     */
    private Button continueButton;
    /**
     * Kept apart from the button so that a page built later starts in the state set last.
     */
    private boolean continueEnabled;

    public CategoryPagerAdapter(Context context, ConfigFirstLaunch config, View.OnClickListener onCreateAccount,
                                View.OnClickListener onContinue, View.OnClickListener onTile, View.OnClickListener onSkip) {
        this.context = context;
        this.config = config;
        this.onCreateAccount = onCreateAccount;
        this.onContinue = onContinue;
        this.onTile = onTile;
        this.onSkip = onSkip;
    }

    public void setContinueEnabled(boolean enabled) {
        continueEnabled = enabled;
        if (continueButton != null) {
            continueButton.setEnabled(enabled);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Any position other than 0 builds the categories page. The page view itself is the key
        // that isViewFromObject compares.
        View page = position == 0 ? createCover() : createCategories();
        container.addView(page);
        return page;
    }

    private View createCover() {
        LinearLayout cover = new LinearLayout(context);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        TextView createAccount = new TextView(context);
        createAccount.setText(R.string.first_launch_create_account);
        createAccount.setOnClickListener(onCreateAccount);
        Button skip = new Button(context);
        skip.setText(R.string.first_launch_skip);
        skip.setOnClickListener(onSkip);
        cover.addView(createAccount);
        cover.addView(skip);
        return cover;
    }

    private View createCategories() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        // A null list leaves the grid empty, with Continue still shown.
        if (config.SectionsToChooseFrom != null) {
            for (FirstRunSection section : config.SectionsToChooseFrom) {
                grid.addView(createTile(section));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        // A height of 0 with a weight of 1 lets the scroll take the space left over after
        // Continue, which keeps the button at the bottom.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        continueButton = new Button(context);
        continueButton.setText(R.string.continue_button);
        continueButton.setEnabled(continueEnabled);
        continueButton.setOnClickListener(onContinue);
        page.addView(continueButton);
        return page;
    }

    private View createTile(FirstRunSection section) {
        LinearLayout tile = new LinearLayout(context);
        // The tag lets the shared tile listener tell which section was clicked.
        tile.setTag(section);
        FLStaticTextView title = new FLStaticTextView(context);
        title.setId(R.id.v4_item_tile_title);
        title.setText(section.getDisplayTitle());
        tile.addView(title);
        tile.setOnClickListener(onTile);
        // A tile starts selected when the manager's first-run sections already contain its
        // section.
        boolean selected = FlipboardManager.getSharedInstance().getFirstRunSections().contains(section);
        SelectCategoriesGrid.updateTileSelection(context, tile, title, section, selected);
        return tile;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Clearing the reference stops setContinueEnabled from touching a button that is no longer
        // on screen.
        if (position == 1) {
            continueButton = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
