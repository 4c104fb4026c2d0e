package flipboard.activities;

import app.common.ResultCallback;

import flipboard.gui.section.SectionNavigator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * After login, opens the section given by the intent extras, if any, and finishes the activity.
 */
class SocialLoginCallback implements ResultCallback<FlipboardManager, Section, Object> {
    final ServiceLoginActivity loginActivity;

    SocialLoginCallback(ServiceLoginActivity activity) {
        loginActivity = activity;
    }

    void openSectionAndFinish() {
        // Go to the intended destination if necessary
        if (loginActivity.sectionId != null) {
            SectionNavigator.forSectionId(loginActivity.sectionId).open(loginActivity, "social_login");
        } else if (loginActivity.viewSectionAfterSuccess) {
            SectionNavigator.forSection(loginActivity.section).open(loginActivity, "social_login");
        }
        loginActivity.finish();
    }

    @Override
    public void onResult(FlipboardManager flipboardManager, Section section, Object val) {
        flipboardManager.runOnMain(new SectionLoadTask(this, section));
    }
}
