/*
 * Describes an image with pixel size, optional lower- or higher-resolution alternates and a focus
 * point measured against a reference size. bestUrlForSize walks the alternates to step down to a
 * smaller image that still covers about three quarters of the target. biggest picks the largest
 * alternate that has a URL, and getRelativeFocus turns the focus into fractions of the reference
 * size.
 */
package flipboard.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BoxerImage {

    @Expose
    public String url;

    @Expose
    public long width;

    @Expose
    public long height;

    @Expose
    public boolean graphic;

    @Expose
    public List<BoxerImage> alternates = Collections.emptyList();

    @Expose
    public long refWidth;

    @Expose
    public long refHeight;

    @Expose
    public Point focus;

    /**
     * Starts from this image and replaces the current best with any alternate that is strictly
     * smaller in both dimensions yet still above 75% of the desired size.
     */
    public String bestUrlForSize(int desiredWidth, int desiredHeight) {
        BoxerImage bestFit = this;
        for (BoxerImage alternate : this.alternates) {
            // For a 400x300 target the limits are 300x225. Starting at 1200x900 and going through
            // alternates 800x600, 600x450 and 280x210 in that order, the method picks 800x600,
            // then 600x450, and rejects 280x210. The result can depend on the order of the
            // alternates.
            if (alternate.width < bestFit.width && alternate.height < bestFit.height && (double) alternate.width > (double) desiredWidth * 0.75 && (double) alternate.height > (double) desiredHeight * 0.75) {
                bestFit = alternate;
            }

        }

        return bestFit.url;
    }

    public BoxerImage biggest() {
        BoxerImage biggest = this;
        Iterator<BoxerImage> iterator = this.alternates.iterator();

        while (iterator.hasNext()) {
            BoxerImage alternate = iterator.next();
            // Alternates without a URL are skipped, and an alternate must be larger in both width
            // and height to win.
            if (alternate.url != null && alternate.width > biggest.width && alternate.height > biggest.height) {
                biggest = alternate;
            }
        }

        return biggest;
    }

    public PointF getRelativeFocus() {
        // Returns null unless a focus exists and both reference sizes are positive. For example,
        // focus (300,150) with a 600x300 reference gives (0.5, 0.5).
        return this.focus != null && this.refHeight > 0L && this.refWidth > 0L ? new PointF((float) this.focus.x / (float) this.refWidth, (float) this.focus.y / (float) this.refHeight) : null;
    }
}
