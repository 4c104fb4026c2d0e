/*
 * Starts AccountLoginActivity with options read from this activity's own launching intent. It then
 * passes the login's result code back to its caller and finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import app.ui.LoginResult;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

@Deprecated
public class AccountSelectionActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the extra is missing, the flow is treated as login-only.
        boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
        boolean openedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);

        // A launch from the briefing overrides the caller-supplied origin with "briefing".
        AccountLoginActivity.startForResult(
			this,
			(openedFromBriefing) ? "briefing" : intent.getStringExtra("extra_nav_from"),
			null, loginOnly, false, openedFromBriefing, false, false, 9946,
            new Function1<LoginResult, Unit>() {
                @Override
                public Unit invoke(LoginResult result) {
                    // Whatever the login outcome, this activity closes right after forwarding its
                    // result code.
                    setResult(result.getResultCode());
                    finish();
                    return null;
                }
            });
    }

    @Override
    public String getScreenName() {
        return "account_selection";
    }
}
