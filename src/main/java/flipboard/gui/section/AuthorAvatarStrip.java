/*
 * Shows a row of circular author avatars with a count caption under them. setItems rebuilds the
 * avatar children from a list of feed items and sets the caption. onMeasure then hides avatars
 * that don't fit the given width, and onLayout places the visible ones left to right at the top,
 * with the caption at the bottom left. initViews, run from the constructor, fixes the cap on how
 * many avatars setItems may create, based on the screen width.
 */
package flipboard.gui.section;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.common.StringUtils;
import app.common.ViewUtils;
import app.resources.R;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a horizontal row of author avatars above a caption
 */
public class AuthorAvatarStrip extends MarginViewGroup {
    private FLStaticTextView captionView;
    private List<ImageView> avatarViews;

    private int maxAvatars;
    private int itemWidth;
    private int itemMargin;

    public AuthorAvatarStrip(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();

        this.captionView = new FLStaticTextView(context);
        this.captionView.setTextColor(ContextCompat.getColor(context, R.color.captionText));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the caption text is 13 dp and scales with
        // screen density.
        this.captionView.setTextSize(1, 13);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.captionTopMargin);
        addView(captionView, lp);

        this.itemWidth = getResources().getDimensionPixelSize(R.dimen.avatarSize);
        this.itemMargin = getResources().getDimensionPixelSize(R.dimen.avatarSpacing);
        int width = ViewUtils.getScreenWidth();
        // Caps avatar creation at the number of avatar-plus-spacing slots across the whole screen.
        // For example, a 1080 px screen with 96 px avatars and 24 px spacing gives 1080 / 120 = 9.
        this.maxAvatars = width / (itemWidth + itemMargin);
        this.avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int height = b - t - getPaddingBottom();

        for (ImageView avatarView : avatarViews) {
            // x grows by what layoutStart returns, so each avatar starts after the previous one
            // instead of on top of it.
            x += MarginViewGroup.layoutStart(avatarView, x, y, height, Gravity.TOP);
        }

        // The caption starts back at the left padding with bottom gravity within the content
        // height, so it sits under the avatar row.
        MarginViewGroup.layoutStart(captionView, getPaddingLeft(), y, height, Gravity.BOTTOM);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = 0;
        int totalWidth = 0;
        int visibleCount;
        // A zero width size skips the avatar loop entirely, so no avatar is measured or made
        // visible again, and only the caption sets the size.
        if (width > 0) {
            // This uses the width actually offered, not the screen width. For example, 600 px /
            // 120 = 5 keeps avatars 0 to 4 visible and sets the rest to GONE.
            visibleCount = width / (itemWidth + itemMargin);
            final int size = avatarViews.size();
            for (int i = 0; i < size; i++) {
                View child = avatarViews.get(i);
                if (i < visibleCount) {
                    child.setVisibility(VISIBLE);
                    measureView(child, widthSpec, heightSpec);
                    totalWidth += getMeasuredWidthWithMargins(child);
                    height = Math.max(height, getMeasuredHeightWithMargins(child));
                } else {
                    child.setVisibility(GONE);
                }
            }
        }

        measureView(captionView, widthSpec, heightSpec);

        // The width is the wider of the avatar row and the caption. The height stacks the tallest
        // avatar on top of the caption.
        setMeasuredDimension(Math.max(totalWidth, getMeasuredWidthWithMargins(captionView)), height + getMeasuredHeightWithMargins(captionView));
    }

    public void setInverted(boolean isInverted) {
        captionView.setTextColor(ContextCompat.getColor(getContext(), isInverted ? R.color.captionTextInverted : R.color.captionText));
    }

    public void setItems(List<FeedItem> authors) {
        // Old avatars are removed first, so repeated calls replace the row instead of adding to
        // it.
        for (View view : avatarViews) {
            removeView(view);
        }
        avatarViews.clear();

        int validCount = 0;
        int size = authors.size();
        // Stops once maxAvatars avatars have been added, even if more authors remain.
        for (int i = 0; i < size && validCount < maxAvatars; i++) {
            final FeedItem item = authors.get(i);
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink sectionLink = item.getAuthorSectionLink();
                if (sectionLink != null) {
                    ImageView view = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(itemWidth, itemWidth);
                    // Only avatars after the first get a left margin, so spacing appears between
                    // avatars but not before the first.
                    if (validCount > 0) {
                        lp.leftMargin = itemMargin;
                    }
                    ImageLoader.newBuilder(getContext()).
                            circle().
                            placeholder(R.drawable.avatarPlaceholder).
                            load(item.getAuthorImage()).
                            into(view);
                    addView(view, lp);
                    avatarViews.add(view);

                    view.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {
                            // Each listener captures its own item's section link, so tapping an
                            // avatar opens that author's section.
                            SectionNavigator.forLink(sectionLink).open(getContext(), "layout");
                        }
                    });
                    validCount++;
                }
            }
        }

        // The count is the number of avatars actually added, so skipped or capped authors are not
        // included.
        captionView.setText(StringUtils.format(getResources().getString(R.string.authorCountFormat), validCount));
    }
}
