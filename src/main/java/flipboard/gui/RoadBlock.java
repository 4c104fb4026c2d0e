/*
 * A vertical, horizontally centred block with a service label, a subscribe button and a sign-in
 * button. The owner supplies each click listener through the setters, and setService fills the
 * label. The three children are made in the constructor but attached only in onFinishInflate, so
 * they appear when the view is inflated from a layout. The block reports one view type and keeps
 * the metering exit path it is given, for callers to read back.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.util.MeteringHelper;
import flipboard.util.ViewTypeProvider;
import res.R;

/**
 * Shown in place of a metered item the user may not read: the content service's name (tapping it
 * opens the service), a subscribe button and a sign-in button.
 */
public class RoadBlock extends LinearLayout implements ViewTypeProvider {

    /**
     * The single constant is the value that getViewType returns.
     */
    public enum ViewType {
        roadblock
    }

    private final TextView logoView;
    private final Button subscribeButton;
    private final Button signInButton;
    private MeteringHelper.MeteringExitPath exitPath;

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        logoView = new TextView(context);
        subscribeButton = new Button(context);
        subscribeButton.setText(R.string.roadblock_subscribe);
        signInButton = new Button(context);
        signInButton.setText(R.string.roadblock_sign_in);
    }

    @Override
    protected void onFinishInflate() {
        // Added after the superclass call, so these children come after any children declared in
        // the layout XML.
        super.onFinishInflate();
        addView(logoView);
        addView(subscribeButton);
        addView(signInButton);
    }

    public void setService(String service) {
        // If the config has no entry for the name, the raw name is shown. A null service skips the
        // lookup and leaves the label empty.
        ConfigService configService = service != null ? FlipboardManager.getSharedInstance().getConfigService(service) : null;
        logoView.setText(configService != null ? configService.displayName() : service);
    }

    public void setLogoClickListener(OnClickListener listener) {
        logoView.setOnClickListener(listener);
    }

    public void setSubscribeClickListener(OnClickListener listener) {
        subscribeButton.setOnClickListener(listener);
    }

    public void setSignInClickListener(OnClickListener listener) {
        signInButton.setOnClickListener(listener);
    }

    @Override
    public Object getViewType() {
        return ViewType.roadblock;
    }

    @Override
    public void setExitPath(MeteringHelper.MeteringExitPath exitPath) {
        this.exitPath = exitPath;
    }

    public MeteringHelper.MeteringExitPath getExitPath() {
        return exitPath;
    }
}
