/*
 * When the limited-access alert shown after a service login is dismissed, opens the target section
 * and finishes the login activity, as a direct open would.
 */
package flipboard.activities;

import androidx.fragment.app.DialogFragment;

import dialogs.DialogCallback;

class DismissCallback extends DialogCallback {
    final SectionLoadTask sectionLoadTask;

    DismissCallback(SectionLoadTask sectionLoadTask) {
        super();
        this.sectionLoadTask = sectionLoadTask;
    }

    @Override
    public void onDialogDismissed(DialogFragment dialogFragment) {
        sectionLoadTask.callback.openSectionAndFinish();
    }
}
