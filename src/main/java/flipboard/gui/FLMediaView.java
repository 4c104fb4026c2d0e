package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import flipboard.util.ImageLoader;

/**
 * A frame for one image: holds the image view, keeps the image's aspect ratio when it knows the
 * image size, shows download progress, and for images loaded on demand waits for a tap to load.
 */
public class FLMediaView extends FrameLayout {
    private ImageView imageView;
    private ProgressBar progressBar;
    private int imageWidth;
    private int imageHeight;
    private ImageLoader.LoadBuilder onDemandLoader;

    public FLMediaView(Context context) {
        super(context);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView getOrCreateImageView() {
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return imageView;
    }

    /** The size of the image shown; the frame keeps its aspect ratio when only its width is fixed. */
    public void setImageSize(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            requestLayout();
        }
    }

    /** Shows how much of the image is downloaded, from 0 to 1; at 1 the progress goes away. */
    public void setDownloadProgress(float progress) {
        if (progress >= 1f) {
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
            return;
        }
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress((int) (Math.max(0f, progress) * 100));
    }

    /** The image is not loaded until the user taps the frame; then [loader] loads it. */
    public void setOnDemandImageUrl(ImageLoader.LoadBuilder loader) {
        onDemandLoader = loader;
        setOnClickListener(v -> {
            ImageLoader.LoadBuilder pending = onDemandLoader;
            if (pending != null) {
                onDemandLoader = null;
                setOnClickListener(null);
                setClickable(false);
                pending.loadImageView(getOrCreateImageView());
            }
        });
    }

    /** Whether any part of the frame is on screen. */
    /** Runs an animated image while the view is on the active page, and stops it otherwise. */
    public void setActive(boolean active) {
        Drawable drawable = getOrCreateImageView().getDrawable();
        if (drawable instanceof android.graphics.drawable.Animatable) {
            if (active) {
                ((android.graphics.drawable.Animatable) drawable).start();
            } else {
                ((android.graphics.drawable.Animatable) drawable).stop();
            }
        }
    }

    public boolean isOnScreen() {
        return isAttachedToWindow() && isShown() && getGlobalVisibleRect(new Rect());
    }

    public void setBitmap(Bitmap bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap);
    }

    public void setDrawable(Drawable drawable) {
        getOrCreateImageView().setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        getOrCreateImageView().setImageResource(resId);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        getOrCreateImageView().setScaleType(scaleType);
    }

    public ImageView.ScaleType getScaleType() {
        return getOrCreateImageView().getScaleType();
    }

    /** Takes the image away. */
    public void clear() {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        onDemandLoader = null;
        setDownloadProgress(1f);
    }

    /** Takes the image away and forgets its size. */
    public void reset() {
        clear();
        imageWidth = 0;
        imageHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageWidth > 0 && imageHeight > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * imageHeight / imageWidth);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
