/*
 * Lays out a numbered post entry: a number, the post title and its attribution. The number sits
 * left of the text in tablet mode and above it otherwise. onMeasure makes this choice and stores
 * it in numberPosition, which onLayout reads, so layout relies on a prior measure. setNumber must
 * run before bind, because bind copies the stored number into the number view.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionTextBuilder;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.resources.R;

public class PostItemEnumeratedView extends ViewGroup implements ItemView {
    private FeedItem item;
    private FLStaticTextView titleView;
    private FLStaticTextView authorView;
    private FLStaticTextView numberView;
    /**
     * Item spacing in pixels. It is the padding on every side on phones, the gap between number
     * and title in tablet mode, and the gap between title and author.
     */
    private final int padding;
    private int number;
    private NumberPosition numberPosition;

    enum NumberPosition {
        numberLeft,
        numberTop
    }

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        if (FlipboardManager.getSharedInstance().isPhone()) {
            setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(final Section section, Section parentSection, FeedItem item) {
        this.item = item;
        setTag(item);

        final String text = AttributionTextBuilder.buildTitle(item);
        titleView.setText(text);
        authorView.setText(AttributionTextBuilder.buildAttribution(item));
        // Shows whatever setNumber last stored, or 0 if it was never called.
        numberView.setText(String.valueOf(number));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = findViewById(R.id.title);
        authorView = findViewById(R.id.attribution);
        numberView = findViewById(R.id.number);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The number is placed at its measured size in the top-left padding corner.
        int right = left + numberView.getMeasuredWidth();
        int bottom = top + numberView.getMeasuredHeight();
        numberView.layout(left, top, right, bottom);

        // Tablet mode puts the title one padding right of the number's right edge. Otherwise the
        // title starts at the number's bottom, aligned with its left edge.
        if (numberPosition == NumberPosition.numberLeft) {
            left = right + padding;
        } else {
            top = bottom;
        }
        right = left + titleView.getMeasuredWidth();
        bottom = top + titleView.getMeasuredHeight();
        titleView.layout(left, top, right, bottom);

        // The author sits one padding under the title and shares its left edge.
        top = bottom + padding;
        right = left + authorView.getMeasuredWidth();
        bottom = top + authorView.getMeasuredHeight();
        authorView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Measure views
        numberView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        width -= getPaddingLeft() + getPaddingRight();
        height -= getPaddingTop() + getPaddingBottom();
        // Tablet mode takes the number's width plus the gap out of the text width; otherwise the
        // number's height comes off the text height.
        if (FlipboardManager.getSharedInstance().isTabletMode()) {
            numberPosition = NumberPosition.numberLeft;
            width -= numberView.getMeasuredWidth() + padding;
        } else {
            numberPosition = NumberPosition.numberTop;
            height -= numberView.getMeasuredHeight();
        }
        titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The author gets the height left after the title and one padding gap; for example, 400
        // available, a 120 title and 16 padding leave 264.
        height -= titleView.getMeasuredHeight() + padding;
        authorView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    public void setNumber(int i) {
        number = i;
    }

    @Override
    public void setActionClickListener(int action, OnClickListener actionClickListener) {

    }

    @Override
    public boolean setTopMargin(int i) {
        return false;
    }
}
