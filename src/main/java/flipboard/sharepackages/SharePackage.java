package flipboard.sharepackages;

import android.net.Uri;

/**
 * What one share sends: the item's id and link, the short links made for it, the rendered share
 * image and the message text.
 */
public class SharePackage {
    public String id;
    public String sourceURL;
    public String shortURL;
    public String shortFlipboardPreviewUrl;
    public String sectionUrl;
    public Uri imageUri;
    public String text;
}
