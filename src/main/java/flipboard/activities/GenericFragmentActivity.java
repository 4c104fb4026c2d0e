/*
 * Hosts one fragment chosen by an integer type passed as an intent extra, so many screens share
 * one activity. createIntent and createIntentWithStyle pack the title, type, navigation source and
 * toolbar style. onCreate turns the type into a fragment, chooses a layout with or without a
 * toolbar, and commits the fragment into R.id.generic_fragment. getScreenName maps the same types
 * to analytics names, and onActivityResult forwards results to every attached fragment.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import resources.R;

import app.common.FileUtil;

import app.ui.AuthorizeFragment;
import app.ui.LicensesFragment;
import app.ui.MagazineContributorsFragment;
import app.ui.WebPageFragment;

import flipboard.gui.PinValidatorFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.FindFriendsPagerFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.PlaceholderFragment;
import flipboard.gui.section.SuggestedFollowersFragment;

import ui.RequestLogFragment;
import toc.AccountsFragment;
import discover.DiscoverFragment;

import java.util.List;

/**
 * For doing arbitrary work with fragments when the activity itself shouldn't be specialized.
 */
public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Stays null for an unrecognised type, in which case the layout is shown empty.
     */
    private Fragment contentFragment;
    private int fragmentType;
    /**
     * Types 16 and 26 use the layout without a toolbar, so they get no title.
     */
    private static final List<Integer> noToolbarTypes = FileUtil.listOf(new Integer[]{16, 26});

    public static Intent createIntent(Context context, String title, int fragmentType, String navFrom) {
        // Style 0 selects the standard toolbar layout.
        return createIntentWithStyle(context, title, fragmentType, navFrom, 0);
    }

    public static Intent createIntentWithStyle(Context context, String title, int fragmentType, String navFrom, int toolbarStyle) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", navFrom);
        intent.putExtra("extra_toolbar_style", toolbarStyle);
        return intent;
    }

    @Override
    public void finish() {
        super.finish();
        // Type 26 leaves with a slide-out-to-bottom animation instead of the default transition.
        if (fragmentType == 26) {
            overridePendingTransition(R.anim.tap_fade_in, R.anim.slide_out_bottom_anim);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment attached to the manager receives the result, not only contentFragment,
        // and null entries are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without extras there is no fragment type, so the activity finishes right after
        // super.onCreate.
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        // A missing type reads as 0, which matches no case, so no fragment is created.
        fragmentType = intentExtras.getInt("generic_fragment_type", 0);
        String navFrom = intentExtras.getString("extra_nav_from");
        switch (fragmentType) {
            case 4:
                SuggestedFollowersFragment suggestedFollowersFragment = new SuggestedFollowersFragment();
                contentFragment = suggestedFollowersFragment;
                // This fragment receives the whole extras bundle as its arguments, unlike the
                // factory methods below that take single values.
                suggestedFollowersFragment.setArguments(intentExtras);
                break;
            case 3:
                contentFragment = new RequestLogFragment();
                break;
            case 18:
                contentFragment = PinValidatorFragment.newInstance();
                break;
            case 10:
                contentFragment = MagazineGridFragment.newInstance(intentExtras.getString("extra_section_id"), navFrom);
                break;
            case 2:
                contentFragment = AccountsFragment.newInstance(false);
                break;
            case 13:
                Uri uri = intentExtras.getParcelable("extra_token_uri");
                contentFragment = AuthorizeFragment.newInstance(uri);
                break;
            case 12:
                contentFragment = new PlaceholderFragment();
                break;
            case 26:
                contentFragment = new DiscoverFragment();
                // Swiping is turned off for this screen and for type 5.
                swipeEnabled = false;
                break;
            case 27:
                String url = intentExtras.getString("extra_url");
                contentFragment = WebPageFragment.newInstance(url, navFrom);
                break;
            case 15:
                contentFragment = LicensesFragment.newInstance();
                break;
            case 5:
                String userId = intentExtras.getString("extra_user_id");
                contentFragment = FindFriendsPagerFragment.newInstance(userId, navFrom);
                swipeEnabled = false;
                break;
            case 16:
                contentFragment = MagazineContributorsFragment.newInstance(intentExtras.getString("extra_section_id"));
                break;
        }

        FLToolbar toolbar = null;
        String title = intentExtras.getString("fragment_title");
        if (noToolbarTypes.contains(fragmentType)) {
            setContentView(R.layout.activity_generic_fragment_no_toolbar);
        } else {
            int toolbarStyle = intentExtras.getInt("extra_toolbar_style", 0);
            // Any toolbar style other than 0 selects the small toolbar layout.
            if (toolbarStyle == 0) {
                setContentView(R.layout.activity_generic_fragment);
            } else {
                setContentView(R.layout.activity_generic_fragment_small_toolbar);
            }

            toolbar = (FLToolbar) findViewById(R.id.flToolbar);
            setToolbar(toolbar);
            if (fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }

        // The title applies only when a toolbar exists, so it is ignored for the no-toolbar types.
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }

        if (contentFragment != null) {
            // replace swaps out anything already in the container under the same tag; the visible
            // hint is set right after and cleared in onDestroy.
            getSupportFragmentManager().beginTransaction().replace(R.id.generic_fragment, contentFragment, "generic_fragment_type").commit();
            contentFragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentFragment != null) {
            contentFragment.setUserVisibleHint(false);
        }
    }

    @Override
    public String getScreenName() {
        String screenNameKey;
        // Uses the same type numbers as onCreate, and falls back to "unnamed_generic" for any
        // other type.
        switch (fragmentType) {
            case 3:
                screenNameKey = "request_log";
                break;
            case 10:
                screenNameKey = "magazine_grid";
                break;
            case 2:
                screenNameKey = "accounts";
                break;
            case 4:
                screenNameKey = "user_list";
                break;
            case 5:
                screenNameKey = "suggested_users";
                break;
            case 18:
                screenNameKey = "pin_validator";
                break;
            case 13:
                screenNameKey = "barcode_authenticator";
                break;
            case 12:
                screenNameKey = "magazine_empty";
                break;
            case 27:
                screenNameKey = "generic_webview";
                break;
            case 26:
                screenNameKey = "discover_generic";
                break;
            case 15:
                screenNameKey = "licenses";
                break;
            case 16:
                screenNameKey = "magazine_contributors";
                break;
            default:
                screenNameKey = "unnamed_generic";
                break;
        }
        return screenNameKey;
    }
}
