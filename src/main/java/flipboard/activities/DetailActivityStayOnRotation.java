package flipboard.activities;

import android.content.pm.ActivityInfo;

/**
 * The detail screen that keeps the orientation it was opened in: turning the device does not
 * rotate it.
 */
public class DetailActivityStayOnRotation extends DetailActivity {

    @Override
    protected void applyOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
