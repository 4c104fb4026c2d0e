/*
 * Shows one magazine as a carousel page. It has a cover sized to the page, a title and author over
 * the cover, an optional sponsored label near the cover's bottom edge, and a description and
 * follow button beneath. The carousel must call setPageSize before measuring, and setPageOffset
 * fades parts of the page while it scrolls. onMeasure sizes the children against that page size,
 * onLayout centres the whole stack vertically, and setItem fills the children and decides whether
 * the sponsored label shows.
 */
package flipboard.gui.section.item;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.resources.R;

public class PaginatedMagazineTile extends MarginViewGroup implements CarouselView.CarouselPageListener {
    private FLTextView titleView;
    private FLTextView authorView;
    private FLTextView sponsoredView;
    private View coverView;
    private FLTextView descriptionView;
    public FollowButton followButton;
    /**
     * Gap from the cover's top to the title, inset on each side of the text widths, and distance
     * between the sponsored label and the cover's bottom.
     */
    private int spacing;
    /**
     * Height reserved in onLayout for the follow button, taken from the follow icon's intrinsic
     * height rather than the button's measured height.
     */
    private int iconHeight;
    /**
     * Page size stored by setPageSize. It stays zero until the carousel calls it.
     */
    private int width;
    private int height;

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setPageOffset(float offset) {
        // Offset 0 gives full opacity and offset ±1 gives 0. The description stays 0.25 dimmer, so
        // at offset 0.5 it is 0.25 while the follow button is 0.5.
        float alpha = 1 - Math.abs(offset);
        if (descriptionView != null) {
            descriptionView.setAlpha(alpha - 0.25f);
        }
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.setAlpha(alpha);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        authorView = findViewById(R.id.author);
        sponsoredView = findViewById(R.id.sponsored_label);
        coverView = findViewById(R.id.cover);
        descriptionView = findViewById(R.id.description);
        followButton = findViewById(R.id.follow_button);
        if (followButton != null) {
            // The follow button is hidden when the user is follow-blocked. Later code checks for
            // GONE, so a hidden button gets no alpha, no measure and no section.
            boolean isCurrentUser = FlipboardManager.getSharedInstance().getUser().isFollowBlocked();
            followButton.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        }
        spacing = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        Drawable followDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_icon, null);
        iconHeight = followDrawable.getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();

        // Space left after the cover, the follow icon, and three description lines plus their
        // margins; half of it goes above the stack to centre it. Example: 1000 inner height, 600
        // cover, 40 icon, and 3×20 lines with 20 of margin leave 280, so the cover starts 140
        // below the top padding.
        int remainingSpace = bottom - top;
        remainingSpace -= getMeasuredHeightWithMargins(coverView);

        if (followButton != null && followButton.getVisibility() != View.GONE) {
            remainingSpace -= iconHeight;
        }
        if (descriptionView != null) {
            MarginLayoutParams params = (MarginLayoutParams) descriptionView.getLayoutParams();
            remainingSpace -= (descriptionView.getLineHeight() * 3 + params.topMargin + params.bottomMargin);
        }
        int y = top;

        y += remainingSpace / 2;

        // coverBottom holds the position past the cover, where the description will start. y is
        // not advanced here.
        int coverBottom = y + layoutTop(coverView, y, left, right, Gravity.CENTER_HORIZONTAL);
        // title and author are drawn on top of the cover
        y += spacing;

        y += layoutTop(titleView, y, left, right, Gravity.CENTER_HORIZONTAL);
        layoutTop(authorView, y, left, right, Gravity.CENTER_HORIZONTAL);
        if (sponsoredView != null && sponsoredView.getVisibility() != View.GONE) {
            // Recomputes the cover's top and puts the label's bottom one spacing above the cover's
            // measured bottom edge.
            int sponsoredBottom = top + remainingSpace / 2 + coverView.getMeasuredHeight() - spacing;
            layoutAboveBottom(sponsoredView, sponsoredBottom, left, right, Gravity.CENTER_HORIZONTAL);
        }
        // The description starts at coverBottom and the follow button goes directly under it, both
        // centred.
        y = coverBottom + layoutTop(descriptionView, coverBottom, left, right, Gravity.CENTER_HORIZONTAL);
        layoutTop(followButton, y, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferredPageWidthPixels = width;
        int preferredPageHeightPixels = height;

        // The cover is forced to exactly the page size. Title, author and sponsored label get at
        // most the page width minus spacing on each side, and any height.
        coverView.measure(MeasureSpec.makeMeasureSpec(preferredPageWidthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(preferredPageHeightPixels, MeasureSpec.EXACTLY));
        titleView.measure(MeasureSpec.makeMeasureSpec(preferredPageWidthPixels - spacing * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (sponsoredView != null && sponsoredView.getVisibility() != View.GONE) {
            sponsoredView.measure(MeasureSpec.makeMeasureSpec(preferredPageWidthPixels - spacing * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        authorView.measure(MeasureSpec.makeMeasureSpec(preferredPageWidthPixels - spacing * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The description may use at most the height left after padding, the page-height cover and
        // the measured follow button.
        int remainingSpace = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - preferredPageHeightPixels;
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            remainingSpace -= followButton.getMeasuredHeight();
        }
        if (descriptionView != null) {
            descriptionView.measure(MeasureSpec.makeMeasureSpec(preferredPageWidthPixels - spacing * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingSpace, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        String author = item.getAuthorDisplayName() != null ? item.getAuthorDisplayName() : "";
        // The byline is blank when the author name is null or empty; otherwise
        // author_byline_format is filled with the name.
        authorView.setText(!author.isEmpty() ? String.format(getResources().getString(R.string.author_byline_format), item.getAuthorDisplayName()) : "");

        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }
        // The follow button is configured only when visible, bound to a Section built from this
        // item and tagged as coming from pagebox.
        if (followButton != null && followButton.getVisibility() != View.GONE) {
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.setFollowingButtonCentered(true);
            followButton.setFrom("pagebox");
        }

        if (sponsoredView != null) {
            // Sponsored items show the reason text when it is non-empty, else the generic
            // sponsored string. Other items hide the label, which also drops it from measure and
            // layout.
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    sponsoredView.setText(item.getReason().getText());
                } else {
                    sponsoredView.setText(getResources().getString(R.string.sponsored));
                }
                sponsoredView.setVisibility(View.VISIBLE);
            } else {
                sponsoredView.setVisibility(View.GONE);
            }
        }
    }
}
