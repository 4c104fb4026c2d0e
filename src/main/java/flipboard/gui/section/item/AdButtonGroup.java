/*
 * Keeps the latest button info, click-tracking URLs and ad, and rebuilds the whole row from them
 * whenever bind or setVideoInfo changes any of them, so the two calls can come in either order.
 * Each button logs the click through AdManager3 with the stored tracking URLs and ad, then opens
 * its link.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import flipboard.model.Ad;
import flipboard.service.AdManager3;
import flipboard.service.Section;

/**
 * The call-to-action buttons of an ad: tapping one logs the ad click and opens the button's link.
 * For a video ad only the buttons meant for video players are shown.
 */
public class AdButtonGroup extends LinearLayout {

    private Ad.ButtonInfo buttonInfo;
    private List<String> clickTrackingUrls;
    private Ad ad;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void bind(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        this.buttonInfo = buttonInfo;
        this.clickTrackingUrls = clickTrackingUrls;
        showButtons();
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        showButtons();
    }

    private void showButtons() {
        // Clearing first keeps a second call, such as setVideoInfo after bind, from adding the
        // buttons twice.
        removeAllViews();
        if (buttonInfo == null || buttonInfo.buttons == null) {
            return;
        }
        // Until setVideoInfo has given an ad, nothing counts as a video ad and every button is
        // shown.
        boolean videoAd = ad != null && ad.item != null && ad.item.isVideoAd();
        for (final Ad.Button info : buttonInfo.buttons) {
            if (videoAd && !info.video_supported) {
                continue;
            }
            Button button = new Button(getContext());
            button.setText(info.text);
            button.setBackgroundColor(info.getColor());
            button.setOnClickListener(v -> {
                // The click is logged even when the button has no link to open.
                AdManager3.logAdClick(info.click_value, clickTrackingUrls, ad, false);
                if (info.click_url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.click_url));
                    // The view's context need not be an activity, and starting one from another
                    // context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
            // Zero width with weight 1 splits the row evenly, so three shown buttons each take a
            // third.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
