/*
 * Shows a prompt asking the user to rate the app, with yes, no and feedback controls. Either
 * answer is saved as rate_state in the shared preferences and as the user's rate-me reply. It is
 * also reported as a rate_app usage event that carries how many times the prompt was shown. Yes
 * opens the rating page and swaps in thanks text after a second. No animates the buttons and
 * prompt out and brings a follow-up message and the feedback link in.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import actions.AppNavigator;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import resources.R;

public class RateMeItemView extends FrameLayout implements ItemView {
    private FeedItem item;
    View yesButton;
    View noButton;
    View promptView;
    TextView thanksText;
    TextView subtitleText;
    private FLTextView linkText;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void denyRating() {
        FlipboardManager.getSharedInstance().getPrefs().edit().putString("rate_state", "no").apply();
        FlipboardManager.getSharedInstance().getUser().setRateMeReply("no");
        // generate usage event for the rating
        UsageEvent u = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        u.set(UsageEvent.CommonEventData.type, "rate_app");
        u.set(UsageEvent.CommonEventData.target_id, "rate denied");
        // rate_me_shown_count defaults to 0 when it was never stored.
        int rateMeShown = FlipboardManager.getSharedInstance().getPrefs().getInt("rate_me_shown_count", 0);
        u.set(UsageEvent.CommonEventData.number_items, rateMeShown);
        u.submit();

        thanksText.setText(getResources().getString(R.string.rate_followup));

        // Children slide past this view's edges during the animations below. Turning off clipping
        // keeps them drawn while they are outside the bounds.
        setClipChildren(false);

        yesButton.animate().translationY(yesButton.getHeight()).alpha(0).setDuration(400).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0).setDuration(400).start();
        promptView.animate().translationY(-promptView.getHeight()).alpha(0).setDuration(400).start();

        thanksText.setVisibility(View.VISIBLE);
        linkText.setVisibility(View.VISIBLE);

        // The thanks text starts one own height below its resting place and the link one height
        // above. Both then fade in and slide to zero over the same 400 ms the buttons take to
        // leave.
        thanksText.setTranslationY(thanksText.getHeight());
        linkText.setTranslationY(-linkText.getHeight());

        thanksText.setAlpha(0);
        linkText.setAlpha(0);

        thanksText.animate().alpha(1).translationY(0).setDuration(400).start();
        linkText.animate().alpha(1).translationY(0).setDuration(400).start();
        // Redraws once the 400 ms animations have ended.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    public void acceptRating() {
        FlipboardManager.getSharedInstance().getPrefs().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getSharedInstance().getUser().setRateMeReply("yes");
        ConfigSetting c = ConfigSettingsKt.getConfigSetting();

        // Briefing builds use a separate rating URL from the config settings.
        Uri uri = Uri.parse(FlipboardManager.getSharedInstance().isBriefingBuild() ? c.getAppRatingBriefingURL() : c.getAppRatingURL());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
        // generate usage event for the rating
        UsageEvent u = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        u.set(UsageEvent.CommonEventData.type, "rate_app");
        u.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        int rateMeShown = FlipboardManager.getSharedInstance().getPrefs().getInt("rate_me_shown_count", 0);
        u.set(UsageEvent.CommonEventData.number_items, rateMeShown);
        u.submit();
        // The same shown count is also logged to analytics as quantity in a willing_to_rate event.
        Bundle b = new Bundle();
        b.putInt("quantity", rateMeShown);
        FlipboardManager.getSharedInstance().getAnalytics().logEvent("willing_to_rate", b);

        // One second later the thanks and follow-up texts appear and the buttons and prompt become
        // INVISIBLE. INVISIBLE keeps their space, so the card's content does not shift.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                thanksText.setText(getResources().getString(R.string.rate_thanks));
                subtitleText.setText(getResources().getString(R.string.rate_followup));
                thanksText.setVisibility(VISIBLE);
                subtitleText.setVisibility(VISIBLE);
                yesButton.setVisibility(INVISIBLE);
                noButton.setVisibility(INVISIBLE);
                promptView.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    public void openFeedback() {
        AppNavigator.showFeedback((Activity) getContext(), "layout");
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        this.item = item;
        // Binding only records the item and sets the background; no item data is shown.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rate_me_background));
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
        yesButton = findViewById(R.id.rate_yes);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRating();
            }
        });

        noButton = findViewById(R.id.rate_no);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                denyRating();
            }
        });

        // rate_feedback is also kept below as linkText, which denyRating fades in.
        findViewById(R.id.rate_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        promptView = findViewById(R.id.rate_prompt);
        thanksText = (TextView) findViewById(R.id.rate_message);
        subtitleText = (TextView) findViewById(R.id.rate_subtitle);
        linkText = findViewById(R.id.rate_feedback);
        // Adds underline to the existing paint flags, keeping any flags already set.
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setActionClickListener(int action, OnClickListener actionClickListener) {

    }

    @Override
    public boolean setTopMargin(int position) {
        return false;
    }
}
