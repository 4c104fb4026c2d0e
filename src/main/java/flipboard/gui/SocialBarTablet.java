/*
 * A horizontal bar with like, comment and share buttons, plus a section button that starts hidden.
 * bind sets each button's type and the item's counts. It then either clears the click listeners or
 * wires them to SocialActions with "detail" as the nav source. bindSection reveals the section
 * button and points it at the section's detail page. Each bind replaces the previous item's
 * listeners.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import actions.SocialActions;
import flipboard.gui.section.AttributionButtonWithText;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardNavigator;

/**
 * The tablet detail screen's bar of like, comment and share buttons for the item shown, with an
 * optional button back to the section the item was opened from.
 */
public class SocialBarTablet extends LinearLayout {

    /**
     * The nav source that this bar passes to every social action.
     */
    private static final String NAV_FROM = "detail";

    private final AttributionButtonWithText likeButton;
    private final AttributionButtonWithText commentButton;
    private final AttributionButtonWithText shareButton;
    private final Button sectionButton;

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        likeButton = new AttributionButtonWithText(context);
        commentButton = new AttributionButtonWithText(context);
        shareButton = new AttributionButtonWithText(context);
        sectionButton = new Button(context);
        // Stays hidden until bindSection supplies a section.
        sectionButton.setVisibility(GONE);
        addView(likeButton);
        addView(commentButton);
        addView(shareButton);
        addView(sectionButton);
    }

    /** Shows the item's counts; the buttons act on the item only when actionsEnabled. */
    public void bind(final FeedItem item, final Section section, boolean actionsEnabled) {
        // Items with no social service use the "flipboard" entry when the like button's config is
        // looked up.
        String service = item.socialServiceName() != null ? item.socialServiceName() : "flipboard";
        likeButton.configure(FlipboardManager.getSharedInstance().getConfigService(service), AttributionButtonWithText.ActionType.like, item.isLiked(), false);
        commentButton.configure(null, AttributionButtonWithText.ActionType.comment, false, false);
        shareButton.configure(null, AttributionButtonWithText.ActionType.share, false, false);
        likeButton.setNumber(item.getCommentary().likeCount);
        commentButton.setNumber(item.getCommentary().commentCount);
        shareButton.setNumber(item.getCommentary().shareCount);
        // The actions need an Activity, so with a non-Activity context the buttons stay inert, as
        // they do when actions are disabled. Clearing also drops listeners left over from an
        // earlier bind.
        if (!actionsEnabled || !(getContext() instanceof Activity)) {
            likeButton.setOnClickListener(null);
            commentButton.setOnClickListener(null);
            shareButton.setOnClickListener(null);
            return;
        }
        final Activity activity = (Activity) getContext();
        likeButton.setOnClickListener(v -> {
            SocialActions.toggleLike(item, activity, section, NAV_FROM);
            // The selected state is read from the item's liked flag right after the toggle call.
            likeButton.setSelected(item.isLiked());
        });
        commentButton.setOnClickListener(v -> SocialActions.openComments(item, section, activity, NAV_FROM, true));
        shareButton.setOnClickListener(v -> SocialActions.shareItem(activity, item, section, NAV_FROM));
    }

    /** Adds a button titled title that opens the section the item came from. */
    public void bindSection(final Section section, final String navFrom, String title) {
        // A null title falls back to the section's own title.
        sectionButton.setText(title != null ? title : section.getTitle());
        sectionButton.setVisibility(VISIBLE);
        // This button uses the navFrom passed in here, not NAV_FROM.
        sectionButton.setOnClickListener(v -> FlipboardNavigator.openSectionDetail(getContext(), section, navFrom));
    }
}
