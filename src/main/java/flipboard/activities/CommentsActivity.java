/*
 * Hosts the comment thread for one feed item and lets the user post a comment or a reply. onCreate
 * finds the section and item from the extras written by createIntentWithFilter and picks the
 * service config that a post needs. It then wires the input, the send button and the CommentsView,
 * and on phones shows the list in a bottom sheet whose drag position slides the reply bar and
 * fades the send button. sendComment posts through the flap client off the main thread and clears
 * the box at once; the main-thread callbacks then reload the comments or restore the text. The
 * CommentaryHandler is shared by the input, the comments view and sendComment, so the chosen reply
 * target decides the thread id. Unsent text survives in a static comment cache written in
 * onSaveInstanceState and read back in onResume.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import actions.MentionBuilder;
import actions.SocialActions;
import actions.UserCommsPresenter;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.comments.item.CommentaryHandler;
import app.common.FileUtil;
import app.common.ViewUtils;
import app.follow.GroupJoinPrompts;
import alerts.AlertBuilder;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.comments.CommentReplyTarget;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.AdManager3;
import flipboard.service.CommentDialogs;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.CoverItemUtils;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceUpdateDialogs;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardNavigator;
import flipboard.util.SignInManager;

import kotlin.Unit;
import kotlin.text.StringsKt;
import rx.ActivityTransformers;
import observers.ObserverAdapter;
import resources.R;
import app.rx.TextViewObservables;
import app.provider.IoSchedulers;
import app.ui.LoginResult;
import app.ui.NavigationTabTwo;
import app.usage.AdTracker;

import java.util.List;
import java.util.Map;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.functions.Function1;

public final class CommentsActivity extends FlipboardActivity {
    CommentsView commentsView;
    /**
     * Extra right padding, in pixels, added to the input on top of the send button's width so
     * typed text does not run under the button; read from a dimension resource in onCreate.
     */
    int sendButtonPadding;
    FloatingActionButton sendButton;
    FLMentionEditText commentInput;
    /**
     * Service whose account a post requires; chosen in onCreate from the item's social context,
     * and replaced by the returned service after a successful login prompt in sendComment.
     */
    ConfigService serviceConfig;
    Section section;
    /**
     * The item as found in the section and then normalized; it supplies ad metrics, the section
     * for usage events and the cache key.
     */
    FeedItem commentItem;
    /**
     * The primary item reported by commentItem; it supplies the service, the reply permission and
     * the default mentions.
     */
    FeedItem primaryItem;
    View replyContainer;
    /**
     * Created in onCreate once the input exists; it holds the reply mode, the target comment and
     * the target feed item that sendComment reads.
     */
    private CommentaryHandler commentState;

    /**
     * Usage filter passed through the intent; when it is null, no filter field is added to the
     * view or comment events.
     */
    private UsageEvent.Filter filterType = null;

    /**
     * Same as createIntentWithFilter with a null filter, so events from this screen carry no
     * filter field.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String navFrom, boolean showKeyboard) {
        return createIntentWithFilter(context, section, item, navFrom, showKeyboard, null);
    }

    /**
     * Caches the item before building the intent because only ids go into the extras, and onCreate
     * looks the item up again by id through the section. The filter is stored as a Serializable,
     * and onCreate reads it back as a Filter.
     */
    public static Intent createIntentWithFilter(Context context, Section section, FeedItem item, String navFrom, boolean showKeyboard, UsageEvent.Filter filterType) {
        FeedItemCache.cacheItem(section, item);

        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("flipboard_filter", filterType);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    /**
     * On phones the base class decides orientation; on tablets the user's orientation setting is
     * followed.
     */
    @Override
    protected void applyOrientation() {
        if (FlipboardManager.getSharedInstance().isPhone()) {
            super.applyOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Evaluated once, when the activity object is constructed; when true, the input is disabled,
     * the reply bar is hidden and the keyboard is never opened automatically.
     */
    private final boolean readOnly = FlipboardManager.getSharedInstance().getUser().isLocalOnly();

    /**
     * Hides the keyboard and empties the box, including tracked mentions. When the service config
     * enables default share text, the box is refilled with mentions built from primaryItem. Called
     * once in onCreate and after every post attempt.
     */
    private void resetInput() {
        ViewUtils.hideKeyboard(this);
        commentInput.clearMentions();
        final Editable commentInputText = commentInput.getText();
        if (commentInputText != null) {
            commentInputText.clear();
        }
        if (serviceConfig.defaultShareTextEnabled) {
            final String text = MentionBuilder.buildMentions(primaryItem);
            commentInput.setText(text);
            //Don't forget to move carat to end of text
            commentInput.setSelection(text.length());
        }
    }

    /**
     * isRetry is sent to the server; it is true only when the user chooses to post anyway after a
     * toxic-content warning.
     */
    public void sendComment(final boolean isRetry) {
        Account account = flipboardManager.getUser().findAccount(serviceConfig.id);
        // With no account for the service nothing is posted. Either the login flow runs and sends
        // again on success, or a service login prompt is shown and the user must tap send again.
        if (account == null) {
            // Pending sign-in details for the app's own service route to the account login flow
            // with request code 2421; only a successful result sends again, as a non-retry post.
            if ("flipboard".equals(serviceConfig.id) && SignInManager.hasPendingAccountDetails()) {
                AccountLoginActivity.startForResult(this, "social_card_view", new NavigationTabTwo(null), false, false, false, false, true, 2421, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        if (loginResult.isSuccess()) {
                            sendComment(false);
                        }
                        return Unit.INSTANCE;
                    }
                });
                return;
            }

            SocialActions.promptServiceLogin(this, serviceConfig, new SocialActions.LoginObserver() {
                @Override
                public void onLoginResult(boolean result, ConfigService service) {
                    if (result) {
                        serviceConfig = service;
                    }
                }
            });
            return;
        }

        // Mentions and stripped text are captured before resetInput clears the box, because the
        // callbacks use them later to count mentions and to put the text back.
        final List mentions = commentInput.getMentions();
        final String text = commentInput.getStrippedText();

        // The reply state's target item wins when set; otherwise the comment goes to the primary
        // item.
        FeedItem feedItem = commentState.getFeedItem();
        if (feedItem == null) {
            feedItem = this.primaryItem;
        }

        Commentary commentTarget = commentState.getComment();
        String threadTarget = null;
        // In reply-to-comment mode the thread id is the target's parent id, falling back to the
        // target's own id, so replies stay in the top-level thread. Example: a reply to comment B
        // whose parent is A posts with thread A, and a reply to A also posts with thread A. Other
        // modes send null.
        if (commentState.getReplyMode() == CommentReplyTarget.REPLY_TO_COMMENT && commentTarget != null) {
            threadTarget = commentTarget.parentCommentId;
            if (threadTarget == null) {
                threadTarget = commentTarget.id;
            }
        }

        // The request runs on the IO scheduler and results come back on the main thread, which the
        // view and dialog work below requires.
        FlipboardManager.getSharedInstance().getFlapClient().getClient()
                .postReply(feedItem.getFeedItemSocialId(), String.valueOf(text), mentions, threadTarget, isRetry)
                .subscribeOn(IoSchedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ObserverAdapter<FlapObjectResult<Map<String, Object>>>() {
                            @Override
                            public void onNext(FlapObjectResult<Map<String, Object>> result) {
                                // Three exclusive cases are handled: success, failure with a
                                // result map, and error code 1108 without a result map. Any other
                                // unsuccessful response has no branch here.
                                if (result.success) {
                                    // Comment usage event for the primary item. For a section
                                    // item, the section's remote id goes in the method field, and
                                    // the mention count is recorded as tap_count.
                                    UsageEvent event = AdTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService(), -1);
                                    if (commentItem.isSection() && commentItem.getSection() != null) {
                                        event.set(UsageEvent.CommonEventData.method, commentItem.getSection().remoteid);
                                    }
                                    event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                                    if (filterType != null) {
                                        event.set(UsageEvent.CommonEventData.filter, filterType);
                                    }
                                    event.submit(true);

                                    // The ad comment metric is logged only when the item carries
                                    // ad metric values.
                                    AdMetricValues adMetricValues = commentItem.getAdMetricValues();
                                    if (adMetricValues != null) {
                                        AdManager3.logAdMetricDefault(adMetricValues.getComment(), commentItem.getFlintAd(), true, false);
                                    }
                                    // Reloads the comment list, passing along the from_user extra.
                                    commentsView.setupComments(true, getIntent().getStringExtra("from_user"));
                                } else if (result.result != null) {
                                    // Only the action key is read; a relogin action restores the
                                    // text and opens the login screen for this service, marked as
                                    // a relogin origin.
                                    Map<?, ?> dict = (Map) result.result;
                                    Object action = dict.get("action");
                                    if ("relogin".equals(action)) {
                                        commentInput.setText(text);
                                        Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                        intent.putExtra("service", serviceConfig.getService());
                                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                        startActivity(intent);
                                    }
                                } else if (result.errorcode == 1108) {
                                    // putback the text so the user can edit it
                                    commentInput.setText(text);
                                    if (ConfigSettingsKt.getConfigSetting().getDisableUserCommsApi()) {
                                        // The exit event is built here but submitted only when the
                                        // dialog is dismissed, so a post-anyway choice recorded on
                                        // it goes out with it.
                                        UsageEvent toxicWarningExitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                        toxicWarningExitEvent.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                        toxicWarningExitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                        commentInput.setText(text);
                                        AlertDialog dialog;
                                        // The negative button posts anyway as a retry. The
                                        // positive button puts the caret after the restored text
                                        // and opens the keyboard for editing.
                                        dialog = new AlertBuilder(CommentsActivity.this)
                                                .setTitle(R.string.toxic_comment_warning_title)
                                                .setMessage(Html.fromHtml(getString(R.string.toxic_comment_warning_message, ConfigSettingsKt.getConfigSetting().getCommunityGuidelinesURLString())))
                                                .setNegativeButton(R.string.toxic_comment_warning_post_anyway, (dialogInterface, i) -> onNegativeClick(toxicWarningExitEvent, dialogInterface, i))
                                                .setPositiveButton(R.string.toxic_comment_warning_edit, (dialogInterface, i) -> onPositiveClick(text, dialogInterface, i))
                                                .setOnDismissListener(dialogInterface -> onDismiss(toxicWarningExitEvent, dialogInterface)).create();
                                        dialog.show();
                                        // The message view is looked up after show(), once the
                                        // dialog has built its views; link movement makes the
                                        // guidelines link in the HTML message tappable.
                                        View messageFromDialog = dialog.findViewById(android.R.id.message);
                                        if (messageFromDialog instanceof TextView) {
                                            ((TextView) messageFromDialog).setMovementMethod(LinkMovementMethod.getInstance());
                                        }
                                        // The enter event is submitted right away, when the dialog
                                        // appears.
                                        UsageEvent toxicWarningEnterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                        toxicWarningEnterEvent.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                        toxicWarningEnterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                        toxicWarningEnterEvent.submit();
                                    } else {
                                        // The presenter reports the pressed button: positive
                                        // edits, negative sends again as a retry, and any other or
                                        // null value does nothing.
                                        UserCommsPresenter.INSTANCE.showToxicWarning(CommentsActivity.this, (choice, which) -> onUserCommChoice(text, choice, which));
                                    }
                                }
                            }

                            // Transport failure. The message depends on whether the device is
                            // online when the error arrives; the title is the same in both cases.
                            @Override
                            public void onError(Throwable e) {
                                String errorMessage;
                                String errorTitle;
                                if (FlipboardManager.getSharedInstance().getNetworkMonitor().isOnline()) {
                                    errorMessage = getString(R.string.comment_post_failed_message);
                                    errorTitle = getString(R.string.comment_post_failed_title);
                                } else {
                                    errorMessage = getString(R.string.comment_post_failed_offline_message);
                                    errorTitle = getString(R.string.comment_post_failed_title);
                                }
                                // putback the text so the user can try again
                                commentInput.setText(text);
                                CommentDialogs.showDialog(CommentsActivity.this, errorTitle, errorMessage, false);
                            }

                            private void onNegativeClick(UsageEvent exitEvent, DialogInterface dialogInterface, int i) {
                                exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                                sendComment(true);
                            }

                            private void onPositiveClick(String text, DialogInterface dialogInterface, int i) {
                                commentInput.setSelection(text.length());
                                ViewUtils.showKeyboard(CommentsActivity.this, commentInput, 0);
                            }

                            private static void onDismiss(UsageEvent exitEvent, DialogInterface dialogInterface) {
                                exitEvent.submit();
                            }

                            // Returns Unit.INSTANCE because the presenter takes a Kotlin function.
                            private Unit onUserCommChoice(String text, String choice, Integer which) {
                                if (which != null) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        commentInput.setSelection(text.length());
                                        ViewUtils.showKeyboard(CommentsActivity.this, commentInput, 0);
                                    } else {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            sendComment(true);
                                        }
                                    }
                                }
                                return Unit.INSTANCE;
                            }
                        }

                );

        // This runs right after subscribing, before the server replies, so the box is empty while
        // the post is in flight. Error 1108, a re-login request or a failed request puts the text back.
        resetInput();
    }

    /**
     * On phones the exit transition is replaced with zero animations; overridePendingTransition
     * comes after super.finish so it applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        // if we're on a phone, skip the default animation
        if (FlipboardManager.getSharedInstance().isPhone()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android O and later the window resizes around the keyboard and starts with the
        // keyboard hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        this.setBottomSheetEnabled(false);

        setContentView(R.layout.comment_activity);
        ViewStub viewStub = ((ViewStub) findViewById(R.id.comment_container));
        // Phones get a layout holding a BottomSheetLayout, and the CommentsView is inflated
        // separately below; other devices inflate the comments view into the stub and find it by
        // id.
        viewStub.setLayoutResource(FlipboardManager.getSharedInstance().isPhone() ? R.layout.comments_layout : R.layout.comments_view);
        viewStub.inflate();

        if (FlipboardManager.getSharedInstance().isTabletMode()) {
            // In tablet mode a touch outside the window does not close the activity.
            setFinishOnTouchOutside(false);
        }

        replyContainer = findViewById(R.id.reply_container);


        commentInput = findViewById(R.id.comment_input);
        commentInput.setEnabled(!readOnly);
        sendButton = (FloatingActionButton) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendComment(false);
            }
        });
        sendButtonPadding = getResources().getDimensionPixelSize(R.dimen.edit_text_padding);
        applyNavigationState(false, false);

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // A section missing from the user's list gets a placeholder registered as pending, so
        // section is non-null for the item lookup.
        if (sectionId != null) {
            section = flipboardManager.getUser().findSectionByRemoteId(sectionId);
            if (section == null) {
                // section not found, so create a placeholder
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getSharedInstance().getUser().addPendingSection(section);
            }
        }

        // is this a reply comment
        String fromUser = intent.getStringExtra("from_user");
        // For a reply, the hint shows the name from the from_user extra through a format string.
        if (!TextUtils.isEmpty(fromUser)) {
            String message = getString(R.string.comment_reply_hint_format);
            commentInput.setHint(String.format(message, fromUser));
        }

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action sends; returning true consumes it, and other actions
                // fall through to default handling.
                boolean isDoneActionId = actionId == EditorInfo.IME_ACTION_DONE;
                if (isDoneActionId) {
                    sendComment(false);
                }
                return isDoneActionId;
            }
        });

        String itemId = intent.getStringExtra("item_id_string");
        // The item is looked up by id in the section, which relies on createIntentWithFilter
        // having cached it, and is then normalized.
        if (itemId != null && section != null) {
            commentItem = section.findItem(itemId);
            commentItem = CoverItemUtils.normalize(commentItem);
        }

        // Without both a section and an item the screen closes; the return keeps the rest of
        // onCreate from using null values.
        if (commentItem == null || section == null) {
            // we don't have a section or item to render comments for
            finish();
            return;
        }

        primaryItem = commentItem.getPrimaryItem();

        // Items with social context, or flagged by isGoogleReaderItem, post through the primary
        // item's service; all others use the app's own service config.
        if (commentItem.hasSocialContext() || commentItem.isGoogleReaderItem()) {
            serviceConfig = FlipboardManager.getSharedInstance().getConfigService(primaryItem.getService());
        } else {
            serviceConfig = FlipboardManager.getSharedInstance().getConfigService("flipboard");
        }

        // The reply bar shows only if the primary item allows replies and the user is not
        // local-only. The padding runs in a posted runnable because the send button's measured
        // width is only known after layout.
        if (primaryItem.getCanReply() && !readOnly) {
            replyContainer.setVisibility(View.VISIBLE);
            commentInput.post(new Runnable() {
                @Override
                public void run() {
                    commentInput.setPadding(commentInput.getPaddingLeft(), commentInput.getPaddingTop(), commentInput.getPaddingRight() + sendButton.getMeasuredWidth() + sendButtonPadding, commentInput.getPaddingBottom());
                }
            });
            resetInput();
        } else {
            // Hiding both views leaves the screen read-only.
            replyContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        commentInput.setupMentions(this, primaryItem.getService(), commentState);

        boolean focusReply = intent.getBooleanExtra("show_preview", false);
        BottomSheetLayout sheet = null;
        if (FlipboardManager.getSharedInstance().isPhone()) {
            sheet = (BottomSheetLayout) findViewById(R.id.bottom_sheet);
        }
        commentsView = (CommentsView) (FlipboardManager.getSharedInstance().isPhone() ? getLayoutInflater().inflate(R.layout.comments_view, sheet, false) : findViewById(R.id.comments_view));
        commentState = new CommentaryHandler(commentInput);
        commentsView.bindItem(section, commentItem, fromUser, commentState, focusReply);

        // Tapping the preview opens the item's link, with social_card as the source.
        commentsView.setPreviewClickListener(v -> FlipboardNavigator.openItemLink(CommentsActivity.this, commentItem, "social_card"));

        // keep the end of the comment list clear of the reply bar and half of the send button
        final ViewGroup recyclerView = commentsView.getCommentaryRecyclerView();
        // The reply bar's own bottom padding is captured once. On every layout the list's bottom
        // padding becomes that value plus the bar height plus half the button height. Example: 8 +
        // 56 + 56/2 gives 92 px.
        final int bottomPadding = replyContainer.getPaddingBottom();
        replyContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBotom) ->
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottomPadding + v.getMeasuredHeight() + sendButton.getMeasuredHeight() / 2));

        if (sheet != null) {
            final BottomSheetLayout bottomSheetLayout = sheet;
            // The sheet peeks at two thirds of screen height; a 1800 px screen gives 1200 px.
            bottomSheetLayout.setPeekSheetTranslation(ViewUtils.getScreenHeight() * 2 / 3);
            bottomSheetLayout.setShouldDimContentView(true);
            // The send button starts fully transparent and fades in as the sheet opens.
            sendButton.setAlpha(0f);
            bottomSheetLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetLayout.showWithSheetView(commentsView, new BaseViewTransformer() {
                        @Override
                        public void transformView(float ratio, float rawRatio, float offset, BottomSheetLayout sheet, View peekView) {
                            if (replyContainer.getVisibility() == View.GONE) {
                                return;
                            }
                            // progress is ratio over offset, clamped to 0..1. At 0 the reply bar
                            // is pushed down by its full height and the button by half its height;
                            // at 1 both sit in place. Example: bar height 100 at progress 0.25
                            // moves it down 75.
                            float progress = FileUtil.clamp(ratio / offset, 0f, 1f);
                            replyContainer.setTranslationY(replyContainer.getHeight() - replyContainer.getHeight() * progress);
                            sendButton.setTranslationY(sendButton.getHeight() - sendButton.getHeight() * (progress / 2f + 0.5f));
                            // At the two end values the layer is dropped; in between, a hardware
                            // layer backs the alpha change.
                            if (ratio == 0f || ratio == sheet.getHeight()) {
                                ViewUtils.setLayerType(sendButton, View.LAYER_TYPE_NONE);
                            } else {
                                ViewUtils.setLayerType(sendButton, View.LAYER_TYPE_HARDWARE);
                            }
                            sendButton.setAlpha(progress);
                        }
                    });
                }
            });
            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Hiding the sheet closes the activity; the listener removes itself so this
                    // runs only once.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheetLayout.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Read back as the Filter written by createIntentWithFilter; sendComment also attaches it
        // to comment events.
        filterType = (UsageEvent.Filter) getIntent().getSerializableExtra("flipboard_filter");

        // One social-card-view event per creation, with the nav source and the optional filter.
        UsageEvent event = AdTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null, -1);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        if (filterType != null) {
            event.set(UsageEvent.CommonEventData.filter, filterType);
        }
        event.submit(true);

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View commentInput, boolean hasFocus) {
                // On focus, at most one prompt runs, checked in order: a private profile, a
                // community section the user has not joined, then an unconfirmed email on the
                // account. Whichever applies also drops focus and hides the keyboard.
                if (hasFocus) {
                    final User2 user = FlipboardManager.getSharedInstance().getUser();
                    Account feedAccount = user.findAccount("flipboard");
                    final UserService userService = feedAccount != null ? feedAccount.getUserService() : null;
                    final boolean privateProfile = user.privateProfile;
                    if (privateProfile) {
                        ServiceUpdateDialogs.INSTANCE.showMakeProfilePublicDialog(CommentsActivity.this, "comment");
                        commentInput.clearFocus();
                        ViewUtils.hideKeyboard(CommentsActivity.this);
                    } else if (section.isCommunity() && !section.getMeta().isMember()) {
                        GroupJoinPrompts.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                        commentInput.clearFocus();
                        ViewUtils.hideKeyboard(CommentsActivity.this);
                    } else if (userService != null && !userService.getConfirmedEmail()) {
                        ServiceUpdateDialogs.INSTANCE.showEmailConfirmation(CommentsActivity.this, section.getRemoteId(), section.getDisplayTitle(), userService.getEmail(), "comment", "social_card");
                        commentInput.clearFocus();
                        ViewUtils.hideKeyboard(CommentsActivity.this);
                    }

                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Emits only when emptiness flips, and only while the activity is alive. Becoming empty
        // shrinks the button over 100 ms, then hides it and restores scale 1. Becoming non-empty
        // cancels any shrink and grows the button from 0 to 1.
        TextViewObservables.textChanges(commentInput)
                .map(new Function<CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence a) {
                        return TextUtils.isEmpty(a);
                    }
                })
                .distinctUntilChanged()
                .compose(ActivityTransformers.bindToActivity(this))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean empty) {
                        if (empty) {
                            ViewCompat.animate(sendButton)
                                    .scaleX(0)
                                    .scaleY(0)
                                    .setDuration(100)
                                    .setInterpolator(interpolator)
                                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(View view) {
                                            sendButton.setVisibility(View.INVISIBLE);
                                            sendButton.setScaleX(1);
                                            sendButton.setScaleY(1);
                                        }
                                    })
                                    .start();
                        } else {
                            ViewCompat.animate(sendButton).cancel();
                            sendButton.setScaleX(0);
                            sendButton.setScaleY(0);
                            sendButton.setVisibility(View.VISIBLE);
                            ViewCompat.animate(sendButton)
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setDuration(100)
                                    .setInterpolator(interpolator)
                                    .setListener(null)
                                    .start();
                        }
                    }
                });

        // auto open the keyboard if requested
        boolean showKeyboard = getIntent().getBooleanExtra("show_keyboard", false);
        // The keyboard opens automatically only when requested and the user is not local-only.
        if (showKeyboard && !readOnly) {
            commentInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores unsent text and the reply target from the static cache only when it was saved
        // for an equal item.
        final CommentsView.CommentCache commentCache = CommentsView.getCommentCache();
        if (commentCache != null && commentCache.getSocialCardItem().equals(commentItem)) {
            commentInput.setText(commentCache.getComment());
            commentState.setThreadTarget(commentCache.getCommentItem());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String text = commentInput.getStrippedText();
        CommentsView.CommentCache cache = CommentsView.getCommentCache();
        // Non-blank text is cached with the item and the current reply target item; blank text
        // clears the cache, so a later resume leaves the box as resetInput left it.
        if (!StringsKt.isBlank(text)) {
            cache = new CommentsView.CommentCache(commentItem, text, commentState.getFeedItem());
            CommentsView.setCommentCache(cache);
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    public String getScreenName() {
        return "social_card";
    }
}
