package actions;

import android.content.pm.PackageManager;

import flipboard.service.AppManager;
import flipboard.util.AppLog;

import w7.a_2;
import w7.b_2;
import w7.c_2;
import w7.d_2;

public class YouTubeSupport {
    public static final AppLog log = AppLog.getLogger("youtube");

    // -1 unchecked, 0 app missing, 1 app installed, 2 player service available
    private static int installState = -1;

    private static void checkInstallState() {
        if (installState == -1) {
            b_2 result = a_2.b(
                    AppManager.getSharedInstance().getAppContext());
            // Player service success wins; otherwise checks for the installed app package.
            if (result.equals(b_2.SUCCESS)) {
                installState = 2;
            } else {
                PackageManager pm = AppManager.getSharedInstance().getAppContext().getPackageManager();
                try {
                    pm.getPackageInfo("com.google.android.youtube",
                            PackageManager.GET_ACTIVITIES);
                    installState = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    installState = 0;
                }
            }
        }
    }

    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * Creates the player fragment initialized with the key and listener.
     */
    public static d_2 createPlayer(c_2.b_2 listener) {
        d_2 playerFragment = d_2.S3();
        playerFragment.R3(YOUTUBE_API_KEY, listener);
        return playerFragment;
    }

    public static int getInstallState() {
        checkInstallState();
        return installState;
    }
}
