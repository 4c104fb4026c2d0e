/*
 * Shows a status post: its text, an optional image and an action bar. bind fills the text from the
 * original item. onMeasure picks a large, medium or small text size by comparing the free area
 * with a rough estimate of the area the text needs at each size. It then caps the line count to
 * fit, and hides the image and comment box decoration when they no longer fit below the text.
 * setTopMargin pushes the content down by an offset that measure subtracts.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipLog;

import app.common.AndroidExtensionsKt;
import app.resources.R;

public class StatusItemView extends MarginViewGroup implements ItemView {
    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView imageView;
    private FeedItem item;
    /**
     * Offset from setTopMargin. onMeasure takes it off the height, and onLayout starts the top
     * from it.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    private void setTextSizes(int textSize) {
        textView.applyTextSize(0, textSize);
    }

    @Override
    public void setActionClickListener(int action, OnClickListener actionClickListener) {
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(actionClickListener);
        }
    }

    @Override
    public boolean setTopMargin(int offset) {
        topOffset = offset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        this.item = item;

        // Non-status items are logged and skipped. item is still stored, so onMeasure later reads
        // its text.
        if (!item.isStatus()) {
            FlipLog.mainLogger.warning("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);

        FeedItem original = item.findOriginal();

        String text = original.getPlainText();
        // Empty text falls back to the first URL of the original item.
        if (TextUtils.isEmpty(text) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            text = original.getUrls().get(0);
        }

        CharSequence sequence = FLTextUtil.getFormattedText(
                text,
                original.getSectionLinks(),
                parentSection,
                item.getFlintAd(),
                "layout",
                AndroidExtensionsKt.getThemeValue(getContext(), R.attr.link_color),
                FlipboardManager.getSharedInstance().getBoldSerifTypeface());

        textView.setText(sequence);
        actionBar.bind(parentSection, item);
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
        textView = (FLTextView) findViewById(R.id.status_text);
        actionBar = (ItemActionBar) findViewById(R.id.status_action_bar);
        imageView = (ImageView) findViewById(R.id.status_image);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = topOffset;
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();

        top += getPaddingTop();
        // With an image, the image and then the text stack from the top. Without one, the text and
        // action bar block is centred in the full height, ignoring padding and topOffset.
        if (imageView.getVisibility() != GONE) {
            layoutTop(imageView, top, left, right, Gravity.START);
            top += getMeasuredHeightWithMargins(imageView);
        } else {
            int textContentHeight = getMeasuredHeightWithMargins(textView);
            int actionContentHeight = getMeasuredHeightWithMargins(actionBar);
            int contentHeight = textContentHeight + actionContentHeight;
            top = ((b - t) - contentHeight) / 2;
        }
        layoutTop(textView, top, left, right, Gravity.START);
        // The action bar always hangs from the bottom padding edge.
        layoutAboveBottom(actionBar, bottom, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int remainingHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
        // The decoration is switched back on at each measure; the end of this method may hide it
        // again.
        actionBar.setShowCommentBoxDecoration(true);
        remainingHeight = Math.max(remainingHeight - actionBar.getMeasuredHeight(), 0);

        // The area is compared in dp², so the thresholds below do not depend on screen density.
        float density = getResources().getDisplayMetrics().density;
        float widthDp = width / density;
        float heightDp = remainingHeight / density;
        float screenSqDp = widthDp * heightDp;

        String text = item.findOriginal().getPlainText();
        int largeThreshold = 0;
        int smallThreshold = 0;
        if (text != null) {
            int textSize = (int) (FlipboardManager.getSharedInstance().getResources().getDimensionPixelSize(R.dimen.status_text_large) / density);
            int smallTextSize = (int) (FlipboardManager.getSharedInstance().getResources().getDimensionPixelSize(R.dimen.status_text_medium) / density);

            // Estimates characters per line as width over text size, divided by 0.8, then the area
            // needed as lines × width × size. Example: 360 dp wide at size 24 gives 18 characters
            // per line, so 90 characters make 5 lines. With scaledDensity equal to density, the
            // threshold is 5×360×24 = 43200 dp².
            int charsPerLine = (int) (widthDp / textSize / 0.8f);
            int approxLineCount = (int) Math.ceil((float) text.length() / (float) charsPerLine);
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            largeThreshold = (int) (approxLineCount * widthDp * textSize * displayMetrics.scaledDensity / density);

            charsPerLine = (int) (widthDp / smallTextSize / 0.8f);
            approxLineCount = (int) Math.ceil((float) text.length() / (float) charsPerLine);
            smallThreshold = (int) (approxLineCount * widthDp * smallTextSize * displayMetrics.scaledDensity / density);
        }

        // With null text both thresholds stay 0, so the choice rests only on the 400×400 dp test
        // and the small size is never picked.
        if (screenSqDp >= largeThreshold && screenSqDp > 400 * 400) { // Use large text if the screen is larger than 400x400dp
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_large));
        } else if (screenSqDp >= smallThreshold) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_medium));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.status_text_small));
        }

        TextPaint paint = textView.getPaint();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.bottom - metrics.top;
        float spacingOffset = lineHeight * textView.getLineSpacingMultiplier() + textView.getLineSpacingExtra();
        // Caps lines at how many full line spacings fit. For example, 300 px left with 40 px lines
        // and no extra spacing allows 7 lines.
        int lineCount = (int) Math.floor(remainingHeight / spacingOffset);
        textView.setMaxLines(lineCount);

        measureChildView(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
        remainingHeight -= getMeasuredHeightWithMargins(textView);

        // The image is made visible before measuring so its size counts. If it and the comment box
        // decoration need more than the height left after the text, both are hidden for this pass.
        imageView.setVisibility(VISIBLE);
        measureChildView(imageView, widthMeasureSpec, heightMeasureSpec);

        int contentHeight = getMeasuredHeightWithMargins(imageView) + getMeasuredHeightWithMargins(actionBar.getCommentBoxDecorationView());
        if (contentHeight > remainingHeight) {
            imageView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    /**
     * Only index 0 maps to a view: the action bar's flip button when visible. Any other index
     * returns null, which setActionClickListener skips.
     */
    public View getActionView(int index) {
        switch (index) {
            case 0: {
                return actionBar.getFlipButtonIfVisible(index);
            }
            default: {
                return null;
            }
        }
    }
}
