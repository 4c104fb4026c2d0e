/*
 * Draws a page indicator for a CarouselView, either as a row of dots with the nearest page
 * highlighted or as a full-width track with a one-page-wide highlight that slides with the scroll
 * offset. Bar style is chosen when the origin matches the bar origin resource, which also drops
 * the top inset to zero. The owner calls setIndicatorCount to size it and setScrollPosition on
 * each scroll to redraw. In bar style, colors switch or blend depending on whether the carousel
 * reports default colors for the current and next page.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.resources.R;

import app.common.ViewUtils;

/**
 * Indicator showing current position in the page.
 *
 */
public class PageIndicatorView extends View {
    /**
     * Number of pages; 0 makes onMeasure report a 0x0 size.
     */
    private int count = 0;
    private int position = 0;
    private boolean isBarStyle = false;
    /**
     * Fraction of the way from position toward the next page.
     */
    private float offset = 0.0f;

    private int barThickness;
    private int dotRadius;
    /**
     * Top inset in pixels from minSize: 14dp for dots, 0 for bars.
     */
    private int dotSize;
    private int spacing;

    private Paint paint;
    private CarouselView carousel;
    /**
     * Per instance: a bar-style instance sets it to 0, which affects only that indicator.
     */
    private float minSize = 14.0f;

    public PageIndicatorView(Context context, String origin, CarouselView carousel) {
        super(context);
        if (context.getString(R.string.origin_bar_indicator).equals(origin)) {
            minSize = 0.0f;
            isBarStyle = true;
        }

        this.carousel = carousel;
        init();
    }

    private void drawDots(Canvas canvas) {
        int y = dotSize + dotRadius;
        // Rounds to the nearest page, so the highlight jumps once a swipe passes halfway; position
        // 2 with offset 0.6 lights dot 3.
        int current = (int) (position + offset + 0.5f);
        int x = dotRadius;
        for (int i = 0; i < this.count; i++) {
            int color = (current == i) ? getSelectedColor() : getUnselectedColor();
            paint.setColor(color);
            canvas.drawCircle(x, y, dotRadius, paint);
            x += dotRadius + dotRadius + spacing;
        }
    }

    private void drawBars(Canvas canvas) {
        float selected;
        // Track width minus spacing on both sides, divided per page; the int division runs before
        // Math.round. Width 1080, spacing 48, count 4 gives 246.
        int barWidth = Math.round((getWidth() - 2 * spacing) / this.count);
        int topY = dotSize;
        int bottomY = topY + barThickness;
        // Left edge of the highlight: barWidth 246, position 1, offset 0.5 and spacing 48 give
        // 246*1.5+48 = 417.
        float currentIndex = (float) barWidth * (position + offset) + spacing;
        paint.setColor(getUnselectedColor());
        canvas.drawRect(spacing, topY, currentIndex, bottomY, this.paint);

        paint.setColor(getSelectedColor());
        selected = ((float) barWidth * (position + offset) + spacing) + barWidth;
        canvas.drawRect(currentIndex, topY, selected, bottomY, this.paint);

        paint.setColor(getUnselectedColor());
        canvas.drawRect(selected, topY, getWidth() - spacing, bottomY, this.paint);
    }

    private void init() {
        dotSize = ViewUtils.dpToPx(minSize, this.getContext());
        spacing = ViewUtils.dpToPx(16.0f, this.getContext());
        barThickness = ViewUtils.dpToPx(2.0f, this.getContext());
        dotRadius = ViewUtils.dpToPx(3.0f, this.getContext());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.indicator_unselected));
    }

    private boolean isTargetPageValid() {
        // Looks at the page being moved toward: the current page at rest, otherwise the next one.
        return (this.offset == 0.0f) ? this.carousel.usesDefaultColors(position) : this.carousel.usesDefaultColors(position + 1);
    }

    private boolean isTransitioning() {
        // True only mid-scroll between two pages whose default-color flags differ; this is when
        // bar colors blend.
        return (offset > 0.0f && carousel.usesDefaultColors(position) != carousel.usesDefaultColors(position + 1));
    }

    public void setScrollPosition(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    private int getSelectedColor() {
        int result = ContextCompat.getColor(getContext(), R.color.indicator_selected);
        int targetColor = ContextCompat.getColor(getContext(), R.color.indicator_selected_alt);
        if (isBarStyle) {
            if (isTransitioning()) {
                // Blends the default and alt colors by offset, with argument order set by whether
                // the target page uses default colors.
                result = (isTargetPageValid()) ? ViewUtils.blendColors(targetColor, result, this.offset) : ViewUtils.blendColors(result, targetColor, this.offset);
            } else if (!isTargetPageValid()) {
                result = targetColor;
            }
        }
        return result;
    }

    private int getUnselectedColor() {
        int result = ContextCompat.getColor(getContext(), R.color.indicator_unselected);
        int targetColor = ContextCompat.getColor(getContext(), R.color.indicator_unselected_alt);
        if (isBarStyle) {
            if (isTransitioning()) {
                result = (isTargetPageValid()) ? ViewUtils.blendColors(targetColor, result, this.offset) : ViewUtils.blendColors(result, targetColor, this.offset);
            } else if (!isTargetPageValid()) {
                result = targetColor;
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isBarStyle)  {
            drawBars(canvas);
        } else {
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (count == 0) {
            setMeasuredDimension(0, 0);
        } else if (isBarStyle) {
            int height = dotSize + barThickness;
            int width = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(width, height);
        } else {
            // Count diameters plus count-1 gaps; count 3, radius 9 and spacing 48 give 150. Height
            // leaves dotSize above and below the dots, which drawDots centres at dotSize +
            // dotRadius.
            int width = (dotRadius + dotRadius) * count + (count - 1) * spacing;
            setMeasuredDimension(width, dotSize + dotRadius + dotRadius + dotSize);
        }
    }

    public void setIndicatorCount(int indicatorCount) {
        // An unchanged count skips relayout and redraw.
        if (this.count != indicatorCount) {
            this.count = indicatorCount;
            requestLayout();
            invalidate();
        }
    }
}
