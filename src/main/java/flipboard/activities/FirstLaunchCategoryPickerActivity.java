/*
 * Runs the first-launch onboarding screen as a horizontal FlipView with two pages, a cover and a
 * category selector, built by CategoryPagerAdapter from the first-launch config. Tile clicks
 * toggle sections in the shared manager's first-run section set, and Continue is enabled only
 * while that set holds at least minCategoryCount entries. Continue and create-account hand off to
 * first-launch setup or to account login, and loginCallback then either starts setup or marks
 * first launch done and restarts at LaunchActivity in a fresh task. Lifecycle callbacks and the
 * page-change listener submit enter and exit usage events, steered by the onboardingFinished,
 * lastPage and createAccountPressed fields. onDestroy schedules a reminder while first launch is
 * still pending, and onResume cancels it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import actions.FirstLaunchController;
import actions.FirstLaunchSetup;
import actions.UrlOpener;

import adapters.CategoryPagerAdapter;

import flipboard.service.InstallReferrerHandler;
import onboarding.LaunchState;

import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import resources.R;

import rx.ActivityTransformers;
import observers.ObserverAdapter;

import app.ui.LoginResult;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * This Activity's sole purpose is to lead the user through first launch steps and close down when it's done.
 * We use a FlipView to navigate between the different first launch splash screens.
 */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    /**
     * Lowest selection count that enables Continue; with 1, picking a single tile enables it and
     * deselecting the last one disables it again.
     */
    private static int minCategoryCount = 1;
    /**
     * Static, so shared by every instance; set when create-account is tapped so the onPause that
     * follows logs the exit with success 1, and cleared on every onResume.
     */
    private static boolean createAccountPressed;
    /**
     * Read in onDestroy, where true skips scheduling the reminder; in this class it is only ever
     * set back to false, in onResume.
     */
    private boolean reminderSuppressed;
    /**
     * True after a successful login or submitExitEvent; while true, onPause logs no drop-out exit
     * and onResume logs no enter event. A failed login sets it back to false.
     */
    private boolean onboardingFinished;
    /**
     * Page seen at the last IDLE scroll state; a difference from the current page marks a page
     * change and becomes the exit event's type.
     */
    private Page lastPage;
    /**
     * Read from the nav-from intent extra in onCreate and attached to exit and enter events; null
     * when the extra is absent.
     */
    private String navFrom;

    /**
     * Ordinals line up with FlipView page indices, cover 0 and category_selector 1, which
     * onSkipClicked relies on through ordinal().
     */
    public enum Page {
        cover,
        category_selector
    }

    private FlipView flipView;
    private CategoryPagerAdapter adapter;
    /**
     * Read from the usage partner id extra in onCreate and attached to exit and enter events
     * alongside navFrom.
     */
    private String partnerId;

    /**
     * Handles the login result. On success onboarding counts as finished; a user without sections
     * is sent to first-launch setup, while one with sections skips it, so first launch is marked
     * done, ads are disallowed, the redirect preference is cleared and LaunchActivity starts with
     * NEW_TASK and CLEAR_TASK, dropping this activity and the rest of the task. On failure onPause
     * will log a drop-out again.
     */
    private Function1<LoginResult, Unit> loginCallback = new Function1<LoginResult, Unit>() {
        @Override
        public Unit invoke(LoginResult loginResult) {
            if (loginResult.isSuccess()) {
                onboardingFinished = true;
                if (!FlipboardManager.getSharedInstance().getUser().hasSections()) {
                    FlipboardManager.getSharedInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            FirstLaunchSetup.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    FlipboardManager.getSharedInstance().markFirstLaunchDone();

                    FlipboardManager.getSharedInstance().setAdsAllowed(false);
                    FlipboardManager.getSharedInstance().getPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent i = LaunchActivity.createStartIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
            else {
                onboardingFinished = false;
            }
            return null;
        }
    };

    /**
     * Logs a successful exit from category_selector, tagged new or existing user, with nav-from
     * and partner id; the type is category_selector whatever page is showing.
     */
    private void submitExitEvent(boolean existingUser) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.type, Page.category_selector);
        if (existingUser) {
            event.set(UsageEvent.CommonEventData.method,  UsageEvent.MethodEventData.existing_user);
        } else {
            event.set(UsageEvent.CommonEventData.method,  UsageEvent.MethodEventData.new_user);
        }
        event.set(UsageEvent.CommonEventData.success, 1);
        event.submit();

        // keeps onPause from logging this as a drop out
        onboardingFinished = true;
    }

    /**
     * Toggles whether a section is selected, and returns the new state.
     */
    private boolean toggleSection(FirstRunSection section) {
        // The shared collection's remove result decides the new state: a section already present
        // is removed and reported unselected, any other is added and reported selected.
        boolean enabled = false;

        if (FlipboardManager.getSharedInstance().getFirstRunSections().remove(section)) {
            enabled = false;
        } else {
            FlipboardManager.getSharedInstance().getFirstRunSections().add(section);
            enabled = true;
        }

        // Recomputed after every toggle; e.g. with one section selected and a minimum of 1,
        // toggling it off leaves size 0 and disables Continue.
        adapter.setContinueEnabled(FlipboardManager.getSharedInstance().getFirstRunSections().size() >= minCategoryCount);
        return enabled;
    }

    /**
     * Sets the flag before login opens, so the pause caused by leaving counts as success in
     * onPause; manager state is saved first, and the login start differs from Continue's only in
     * its first boolean flag.
     */
    public void onCreateAccountClicked() {
        createAccountPressed = true;
        FlipboardManager.getSharedInstance().saveState(null);
        AccountLoginActivity.startForResult(this, "firstlaunch", null, true, true, false, false, false, 1337, loginCallback);
    }

    /**
     * The exit event goes out first, which also sets onboardingFinished so the pause from leaving
     * is not logged as a drop-out. With ads allowed it goes straight to setup; otherwise login
     * runs and loginCallback picks between setup and restart.
     */
    public void onContinueClicked() {
        submitExitEvent(false);

        if (FlipboardManager.getSharedInstance().isAdsAllowed()) {
            FirstLaunchSetup.startFirstLaunch(this);
        } else {
            AccountLoginActivity.startForResult(this, "firstlaunch", null, false, true, false,
                    false, false, 1337, loginCallback);
        }
    }


    /**
     * Each tile carries its FirstRunSection as its view tag; the section is toggled and the tile
     * and its title are restyled to the returned state.
     */
    public void onTileClicked(View tile) {
        FirstRunSection section = (FirstRunSection) tile.getTag();
        boolean selected = toggleSection(section);

        FLStaticTextView tileTitle = (FLStaticTextView) tile.findViewById(R.id.v4_item_tile_title);

        SelectCategoriesGrid.updateTileSelection(this, tile, tileTitle, section, selected);
    }

    public void onSkipClicked() {
        // Moves from the cover to the category selector using its ordinal as the page index, 1.
        flipView.scrollToPage(Page.category_selector.ordinal(), true);
    }

    @Override
    public String getScreenName() {
        return "firstlaunch";
    }

    /**
     * Gets the currently displayed Page.
     * 
     * @return a Page
     */
    public final Page currentPage() {
        // Index 0 is the cover; any other index is reported as category_selector.
        return flipView.getCurrentPageIndex() == 0 ?
                Page.cover :
                Page.category_selector;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to onboard once first launch is done, so the activity closes before any view is
        // built.
        if (!FlipboardManager.getSharedInstance().isFirstLaunch()) {
            finish();
            return;
        }

        final ConfigFirstLaunch configFirstLaunch = LaunchState.config();
        // Without the config there are no sections or pages to show, so the activity logs and
        // closes.
        if (configFirstLaunch == null) {
            FlipLog.main.e("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        swipeEnabled = false;

        // start from a clean state when no user is logged in
        if (!flipboardManager.getUser().isLoggedIn()) {
            // A logged-out user starts over with a reset user and ads disallowed, which later
            // sends Continue through login rather than straight to setup.
            flipboardManager.resetUser();
            flipboardManager.setAdsAllowed(false);
        }

        // Preselect preselected
        for (FirstRunSection section: configFirstLaunch.SectionsToChooseFrom) {
            // Sections flagged preselected are added to the shared set, so Continue can already be
            // enabled when the final check in onCreate runs.
            if (section.preselected) {
                FlipboardManager.getSharedInstance().getFirstRunSections().add(section);
            }
        }

        Intent extras = getIntent();

        navFrom = extras.getStringExtra("flipboard_nav_from");
        partnerId = extras.getStringExtra("usage_partner_id");

        if (extras.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // resolve the Play Store referral and open it, unless that took too long

            final long startTime = SystemClock.elapsedRealtime();
            // Waits for the install-referral URL on an io thread, delivered on the main thread and
            // bound to this activity's lifecycle. The elapsed time is measured from subscription.
            InstallReferrerHandler.referralUrlRequest.compose(ActivityTransformers.bindTo(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<LengthenURLResponse>() {
                        @Override
                        public void onNext(LengthenURLResponse response) {
                            long timeSpent = SystemClock.elapsedRealtime() - startTime;
                            // E.g. a response after 1500 ms opens the lengthened URL and finishes
                            // this activity; one after 2500 ms is only logged and onboarding
                            // carries on.
                            if (timeSpent > 2000) {
                                FlipLog.main.i("FirstLaunchCategoryPickerActivity handle timeout");
                            }
                            else {
                                FlipLog.main.i("FirstLaunchCategoryPickerActivity handling flipit referral");
                                UrlOpener.openLengthenedUrl(FirstLaunchCategoryPickerActivity.this, response.result, "firstlaunch", null);
                                FirstLaunchCategoryPickerActivity.this.finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }

        flipView = new FlipView(this);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);

        // plain header/footer views in the primary color
        View headerView = new View(this);
        headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        flipView.addHeaderView(headerView, null);

        View footerView = new View(this);
        footerView.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        flipView.addFooterView(footerView, null);

        setFlipView(flipView);

        // Acts only at IDLE when the page differs from lastPage: submits an exit event for
        // lastPage, with success 1 when leaving the cover and 0 when leaving the selector, and an
        // enter event for the new page, both tagged new or existing user, then stores the new
        // page. E.g. cover to selector logs exit cover success 1 and enter category_selector.
        flipView.setOnStateChangedListener(new Function1<FlipView.ScrollState, Unit>() {
            @Override
            public Unit invoke(FlipView.ScrollState state) {
                if (state == FlipView.ScrollState.IDLE) {
                    Page currentPage = currentPage();
                    if (lastPage != currentPage) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                        event.set(UsageEvent.CommonEventData.type, lastPage);
                        if (lastPage ==  Page.category_selector) {
                            event.set(UsageEvent.CommonEventData.success, 0);
                        }
                        else if (lastPage ==  Page.cover) {
                            event.set(UsageEvent.CommonEventData.success, 1);
                        }

                        UsageEvent event2 = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        event2.set(UsageEvent.CommonEventData.type, currentPage);

                        if (Page.cover == currentPage()) {
                            // Each entry to the cover bumps the persisted view count and attaches
                            // it; e.g. a stored 3 becomes 4, and a missing value becomes 1.
                            int appViewCount = FlipboardManager.getSharedInstance().getPrefs().getInt("app_view_count", 0) + 1;
                            FlipboardManager.getSharedInstance().getPrefs().edit().putInt("app_view_count", appViewCount).apply();
                            event2.set(UsageEvent.CommonEventData.view_count, appViewCount);
                        }

                        if (!FlipboardManager.getSharedInstance().getUser().isLoggedIn()) {
                            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                            event2.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                        }
                        else {
                            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                            event2.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                        }

                        event.submit();
                        event2.submit();
                        lastPage = currentPage;
                    }
                }
                return Unit.INSTANCE;
            }
        });

        // click listeners passed to the pager adapter
        View.OnClickListener onClickContinue = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        };
        View.OnClickListener onClickTile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTileClicked(v);
            }
        };

        // The notification open is tracked once and the extra is removed from this Intent object,
        // so later reads of it do not count the open again.
        if (extras.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.trackNotificationOpened();
            extras.removeExtra("extra_from_reminder_notification");
        }

        View.OnClickListener onClickSkip = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        };

        View.OnClickListener onClickCreateAccountText = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccountClicked();
            }
        };

        // The adapter builds both pages and wires these listeners to create-account, Continue,
        // tiles and Skip.
        adapter = new CategoryPagerAdapter(this, configFirstLaunch, onClickCreateAccountText, onClickContinue, onClickTile, onClickSkip);

        flipView.setAdapter(adapter);

        int startPage;
        // A restored position from onSaveInstanceState wins over the start-page extra;
        // Bundle.getInt gives 0 if the key is missing, and the extra's -1 default means no jump.
        if (savedInstanceState != null) {
            startPage = savedInstanceState.getInt("flip_position");
        }
        else {
            startPage = extras.getIntExtra("extra_first_launch_start_page", -1);
        }
        // E.g. an extra of 1 opens the category selector directly; any negative value leaves the
        // FlipView on its first page.
        if (startPage >= 0) {
            flipView.scrollToPage(startPage, false);
        }

        // Initial Continue state reflects the preselected sections; with none preselected and a
        // minimum of 1, Continue starts disabled.
        adapter.setContinueEnabled(FlipboardManager.getSharedInstance().getFirstRunSections().size() >= minCategoryCount);

        setContentView(flipView);
        // Seeds lastPage after any start-page jump, so the state listener reports only later page
        // changes.
        lastPage = currentPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Schedules a reminder when first launch is still pending and reminders are not
        // suppressed; onResume cancels it if the user comes back.
        if (!reminderSuppressed && FlipboardManager.getSharedInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A logged-out user leaving before onboarding finished counts as a drop-out from the
        // current page, with success 1 only when create-account caused the pause.
        boolean inFirstRunAccount = !FlipboardManager.getSharedInstance().getUser().isLoggedIn();
        if (!onboardingFinished && inFirstRunAccount) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.partner_id, partnerId);
            event.set(UsageEvent.CommonEventData.type, currentPage());
            if (!createAccountPressed) {
                event.set(UsageEvent.CommonEventData.success, 0);
            }
            else {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            event.submit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any pending reminder and clears the per-visit flags, so create-account must be
        // tapped again to count as a successful exit.
        FirstLaunchController.showStartupDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        reminderSuppressed = false;
        createAccountPressed = false;

        boolean inFirstRunAccount = !FlipboardManager.getSharedInstance().getUser().isLoggedIn();

        // no page logging once onboarding has finished
        if (!onboardingFinished) {
            Page currentPage = currentPage();
            // make sure to only create enter event for the new user case or if on category_selector directly
            if ((inFirstRunAccount && Page.cover == currentPage) || Page.category_selector == currentPage) {
                // Enter event for the page shown on resume, with nav-from and partner id, unlike
                // the listener's enter events which carry neither.
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.set(UsageEvent.CommonEventData.partner_id, partnerId);
                event.set(UsageEvent.CommonEventData.type, currentPage);

                if (inFirstRunAccount && Page.cover == currentPage) {
                    // count cover views for logged-out users
                    int appViewCount = FlipboardManager.getSharedInstance().getPrefs().getInt("app_view_count", 0) + 1;
                    FlipboardManager.getSharedInstance().getPrefs().edit().putInt("app_view_count", appViewCount).apply();
                    event.set(UsageEvent.CommonEventData.view_count, appViewCount);
                }

                // The user type is read at each resume, so a user who logged in elsewhere is
                // reported as existing here.
                if (inFirstRunAccount) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                }
                else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                event.submit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved page index is read back in onCreate and scrolled to without going through the
        // start-page extra.
        outState.putInt("flip_position", flipView.getCurrentPageIndex());
    }
}
