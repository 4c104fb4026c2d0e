// Stand-in for the Google Mobile Ads SDK's custom-format native ad
// (com.google.android.gms.ads.nativead.NativeCustomFormatAd); the stand-in loader never delivers one.
package com.google.android.gms.ads.nativead;

import android.view.View;
import com.google.android.gms.ads.MediaContent;
import java.util.List;

public interface NativeCustomFormatAd {
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    String getCustomFormatId();

    List<String> getAvailableAssetNames();

    MediaContent getMediaContent();

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    void performClick(String assetName);

    void recordImpression();

    void destroy();
}
