/*
 * Completes a service login once SocialLoginCallback posts it. Nothing happens if the login screen
 * is no longer resumed. Otherwise, given a section or a section id, it stores the section on the
 * activity. It then either shows a limited-access alert, whose dismissal opens the section, or
 * opens it at once. With neither, it only finishes the activity.
 */
package flipboard.activities;

import flipboard.service.Section;
import flipboard.service.ServiceUpdateDialogs;

class SectionLoadTask implements Runnable {
    final SocialLoginCallback callback;
    final Section section;

    SectionLoadTask(SocialLoginCallback socialLoginCallback, Section section) {
        callback = socialLoginCallback;
        this.section = section;
    }


    @Override
    public void run() {
        if (callback.loginActivity.isScreenResumed()) {
            if (section != null || callback.loginActivity.sectionId != null) {
                callback.loginActivity.section = section;
                if (!ServiceUpdateDialogs.tryShowLimitedAccessAlert(callback.loginActivity, callback.loginActivity.serviceName, false, new DismissCallback(this))) {
                    callback.openSectionAndFinish();
                }
            } else {
                callback.loginActivity.finish();
            }
        }
    }
}
