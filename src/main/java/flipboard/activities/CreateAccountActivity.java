/*
 * Forwards to the account login flow and relays its result. The briefing extra marks onboarding
 * and sets the nav source to "briefing"; otherwise the caller's extra_nav_from is used. When the
 * login flow reports, its result code becomes this activity's result and the activity finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;

import app.ui.LoginResult;
import kotlin.jvm.functions.Function1;

@Deprecated
public class CreateAccountActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fromBriefingKey = "extra_initialized_from_briefing";
        boolean isOnboarding = intent.getBooleanExtra(fromBriefingKey, false);
        String navFrom = isOnboarding ? "briefing" : intent.getStringExtra("extra_nav_from");
        AccountLoginActivity.startForResult(this, navFrom, null, false, false, isOnboarding, false,
                false, 9946, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        setResult(loginResult.getResultCode());
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "create_account";
    }
}
