/*
 * Base view for a row of like, comment and share buttons with counts, plus text and media, kept in
 * step with an item's commentary. While attached, it observes the original of the source item's
 * primary item. Each change is posted through the shared manager to updateCounts, which writes the
 * three counts and then calls refreshButtons. refreshButtons remembers the last liked, has-likes
 * and inverted values, so it reconfigures buttons only on the first call or when one of those
 * values changes. Subclasses supply layout and setInverted, and can place children with
 * measureExactly and layoutInRow.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import res.R;
import app.common.AndroidExtensionsKt;

import java.util.List;

public abstract class CommentaryItemView extends ViewGroup implements FeedItem.CommentaryChangedObserver, AttributionSource {

    protected FlipboardActivity activity;
    protected AttributionButtonWithText shareButton;
    protected Section mSection;
    protected FeedItem sourceItem;
    /**
     * Whether the like count was above zero when the like button was last configured; a change
     * from 0 to 1 or back forces that button to be reconfigured even when the user's own liked
     * state is unchanged.
     */
    private boolean hasLikes;
    /**
     * Inversion value applied at the last refresh, compared with inverted to detect a
     * colour-scheme switch.
     */
    private boolean lastInverted;
    /**
     * Both sizes are read from resources when the view is constructed; spacing is the gap
     * layoutInRow leaves between neighbouring views.
     */
    protected final int edgeMargin = getResources().getDimensionPixelSize(R.dimen.container_margin_normal);
    protected final int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_small);

    protected FeedItem item;

    protected AttributionButtonWithText likeButton;

    protected AttributionButtonWithText commentButton;
    protected boolean inverted;

    /**
     * False until refreshButtons has run once, so the first call configures every button whatever
     * the cached state says.
     */
    protected boolean buttonsInitialized;

    protected List<View> views;

    protected FLTextView textView;

    protected FLMediaView mediaView;

    protected ImageView imageView;
    private boolean hasLiked;

    public CommentaryItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Measures the view at exactly the width and height in its layout params, so those params must
     * hold concrete pixel sizes rather than wrap or match values.
     */
    protected static void measureExactly(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Both specs use the exact measure mode, so the child cannot pick a different size.
        view.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, 1073741824), View.MeasureSpec.makeMeasureSpec(layoutParams.height, 1073741824));
    }

    // Lays out the visible views from left to right, each centered vertically on the tallest one.
    protected int layoutInRow(int left, int rowTop, List<View> views) {
        // The row height is taken over every view in the list, whatever its visibility, and is
        // returned so the caller can move down by it.
        int rowHeight = 0;
        for (View view : views) {
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
        }
        for (View view : views) {
            // Views with visibility 8 (gone) take no space and add no spacing.
            if (view.getVisibility() != 8) {
                // Centres the view on the row: with rowTop 100, rowHeight 40 and a view 20 pixels
                // tall, top is 100 + 20 - 10 = 110.
                int top = (rowHeight / 2) + rowTop - (view.getMeasuredHeight() / 2);
                int right = view.getMeasuredWidth() + left;
                view.layout(left, top, right, view.getMeasuredHeight() + top);
                // The next view starts at this view's right edge plus the spacing gap.
                left = right + this.spacing;
            }
        }
        return rowHeight;
    }

    protected void refreshButtons() {
        // Nothing is refreshed until an item is set.
        if (this.item == null) {
            return;
        }
        boolean hasLikesNow = this.item.getCommentary().likeCount > 0;
        String socialServiceName = this.item.socialServiceName();
        // Items without a social service use the flipboard config for button styling.
        if (socialServiceName == null) {
            socialServiceName = "flipboard";
        }
        ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(socialServiceName);
        // The like button is reconfigured on the first call, or when the liked state, the zero or
        // non-zero like count, or the inversion has changed since the last call.
        if (!this.buttonsInitialized || this.item.isLiked() != this.hasLiked || this.hasLikes != hasLikesNow || this.lastInverted != this.inverted) {
            boolean isLiked = this.item.isLiked();
            this.hasLiked = isLiked;
            AttributionButtonWithText attributionButtonWithText = this.likeButton;
            if (attributionButtonWithText != null) {
                attributionButtonWithText.configure(configService, AttributionButtonWithText.ActionType.like, isLiked, this.inverted);
            }
            this.hasLikes = hasLikesNow;
        }
        // Comment and share buttons and the text colour depend only on inversion, so they are
        // redone only on the first call or after setInverted changed it.
        if (!this.buttonsInitialized || this.lastInverted != this.inverted) {
            AttributionButtonWithText attributionButtonWithText2 = this.commentButton;
            if (attributionButtonWithText2 != null) {
                attributionButtonWithText2.configure(configService, AttributionButtonWithText.ActionType.comment, false, this.inverted);
            }
            AttributionButtonWithText attributionButtonWithText3 = this.shareButton;
            if (attributionButtonWithText3 != null) {
                attributionButtonWithText3.configure(configService, AttributionButtonWithText.ActionType.share, false, this.inverted);
            }
            Context context = getContext();
            // textView must already be set when this runs: the text is white when inverted,
            // otherwise the theme's standard text colour.
            this.textView.setTextColor(this.inverted ? AndroidExtensionsKt.getColorCompat(context, android.R.color.white) : AndroidExtensionsKt.getThemeValue(context, R.attr.textColorStandard));
        }
        // Recording the state last means the next call compares against what was just applied.
        this.buttonsInitialized = true;
        this.lastInverted = this.inverted;
    }

    /**
     * A null result leaves the counts untouched but still refreshes the button state.
     */
    protected void updateCounts(CommentaryResult.Item item) {
        if (item != null) {
            AttributionButtonWithText attributionButtonWithText = this.commentButton;
            if (attributionButtonWithText != null) {
                attributionButtonWithText.setNumber(item.commentCount);
            }
            AttributionButtonWithText attributionButtonWithText2 = this.likeButton;
            if (attributionButtonWithText2 != null) {
                attributionButtonWithText2.setNumber(item.likeCount);
            }
            AttributionButtonWithText attributionButtonWithText3 = this.shareButton;
            if (attributionButtonWithText3 != null) {
                attributionButtonWithText3.setNumber(item.shareCount);
            }
        }
        refreshButtons();
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FeedItem feedItem = this.sourceItem;
        if (feedItem != null) {
            // Registers on the original of the primary item, not on sourceItem itself, so
            // commentary changes reported on that underlying item reach this view.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override // flipboard.model.FeedItem.CommentaryChangedObserver
    public void onCommentaryChanged(final FeedItem feedItem) {
        // The counts are not applied inside the callback but posted through the shared manager,
        // using the commentary of the item that reported the change.
        FlipboardManager.getSharedInstance().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CommentaryItemView.this.updateCounts(feedItem.getCommentary());
            }
        });
    }

    @Override // android.view.View
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FeedItem feedItem = this.sourceItem;
        if (feedItem != null) {
            // Removal repeats the lookup done at attach, so sourceItem has to be the same item at
            // detach for this observer to be removed.
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }

    @Override
    public abstract void setInverted(boolean inverted);
}
