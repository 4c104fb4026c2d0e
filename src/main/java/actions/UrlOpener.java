/*
 * Opens the URL of a lengthened-URL result. URLs whose scheme matches the one checked below go to
 * FlipboardUrlHandler with the account and intent; any other URL opens through a plain ACTION_VIEW
 * intent.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public class UrlOpener {
    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result, String account, Intent intent) {
        Uri uri = Uri.parse(result.url);
        if (uri.getScheme().equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(context, uri, account, intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
            context.startActivity(i);
        }
    }

    public static boolean hasResultUrl(LengthenURLResponse response) {
        // True only when the response exists, reports success and carries a result with a non-null
        // url; openLengthenedUrl reads result.url without these checks.
        return !(response == null || !response.success || response.result == null || response.result.url == null);
    }
}
