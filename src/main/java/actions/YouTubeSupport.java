/*
 * Reports whether YouTube playback is possible on the device and creates player fragments. The
 * install state is computed on the first getInstallState call and cached in a static field for the
 * life of the process.
 */
package actions;

import android.content.pm.PackageManager;

import flipboard.service.FlipboardManager;
import flipboard.util.FlipLog;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;

public class YouTubeSupport {
    public static final FlipLog log = FlipLog.getLogger("youtube");

    // -1 unchecked, 0 app missing, 1 app installed, 2 player service available
    private static int installState = -1;

    private static void checkInstallState() {
        // -1 means not yet checked; any other value returns at once, so installing or removing the
        // app later is not noticed until the process restarts.
        if (installState == -1) {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(
                    FlipboardManager.getSharedInstance().getAppContext());
            if (result.equals(YouTubeInitializationResult.SUCCESS)) {
                installState = 2;
            } else {
                PackageManager pm = FlipboardManager.getSharedInstance().getAppContext().getPackageManager();
                try {
                    // Reached only when the player service is unavailable: a found package gives
                    // 1, while a missing one throws NameNotFoundException and gives 0.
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

    public static YouTubePlayerSupportFragmentX createPlayer(YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayerSupportFragmentX playerFragment = YouTubePlayerSupportFragmentX.newInstance();
        // Initialization completes asynchronously and reports through the listener, so the
        // returned fragment may not be ready yet.
        playerFragment.initialize(YOUTUBE_API_KEY, listener);
        return playerFragment;
    }

    public static int getInstallState() {
        checkInstallState();
        return installState;
    }
}
