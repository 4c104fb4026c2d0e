package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import jl.y_2;

import app.ui.LoginResult;

/**
 * Sends the user straight to AccountLoginActivity and hands back its result code. The screen has
 * no UI of its own.
 */
@Deprecated
public class CreateAccountActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fromBriefingKey = "extra_initialized_from_briefing";
        boolean isOnboarding = intent.getBooleanExtra(fromBriefingKey, false);
        // Coming from the briefing counts as onboarding and overrides any nav-from extra.
        String navFrom = isOnboarding ? "briefing" : intent.getStringExtra("extra_nav_from");
        AccountLoginActivity.startForResult(this, navFrom, null, false, false, isOnboarding, false,
                false, 9946, new ul.l_2<LoginResult, y_2>() {
                    @Override
                    public y_2 invoke(LoginResult loginResult) {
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
