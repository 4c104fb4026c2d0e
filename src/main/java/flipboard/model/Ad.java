/*
 * Holds one ad as described by JSON (Gson maps the public fields, with `order_id` bound to
 * orderId), plus client-side placement and timing state in transient fields that Gson neither
 * reads nor writes. Most behaviour is classification: ad_type, sub_type and the attached FeedItem
 * decide whether the ad is native, full page, third party, video, MRAID or no-ad, and isValid
 * combines these checks. getBestAssetToDisplay and the nested Asset class pick an image and map
 * its hot spots to the screen using the same fill-scale formula. The callers' setters supply
 * loading time, mediation adapter name, page, position and the expiry timestamp.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.ads.ImageSizeCheck;
import flipboard.model.ads.AdSize;
import flipboard.service.AdManager3;
import flipboard.util.FtvHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import base.Subscription;
import com.google.gson.annotations.SerializedName;

public class Ad extends Subscription {
	public static final String TYPE_FULL_PAGE = "full-page";
	public static final String TYPE_NATIVE_AD = "native";
	public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";
	public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";
	public static final String TYPE_NO_AD = "no-ad";
	public static final String TYPE_VAST = "video";

	public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";

	public static final String SUB_TYPE_MAGAZINE = "magazine";
	public static final String SUB_TYPE_FACEBOOK = "facebook";
	public static final String SUB_TYPE_NATIVE_ADX = "native_adx";
	public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";

	public static final String IMPRESSION_REASON_BRAND_SAFETY_DROPPED = "brand_safety_dropped";
	public static final String IMPRESSION_REASON_BRAND_SAFETY_FLINT_AD = "brand_safety_flint_ad";

	/**
	 * Every is* check keys off this value: null counts as no-ad in isNoAd and makes isValid return
	 * false.
	 */
	public String ad_type;
	@SerializedName("order_id")
	public String orderId;
	public String sub_type;

	public int ad_id;
	public String placement_id; // required for facebook and google native ads
	public int min_pages_before_shown = -1;
	public int min_items_before_shown;
	public String impression_value;
	/**
	 * Returned by getImpressionValue instead of impression_value only when the ad is a no-ad and
	 * this value is non-empty.
	 */
	public String no_ad_impression_value;
	public boolean deeplink_clicks = false;

	public List<Asset> assets;
	public List<String> impression_tracking_urls;
	public List<String> click_tracking_urls;
	public String click_value;
	public List<CompanionAds> companion_ads;
	public AdMetricValues metric_values;
	public VideoInfo video_info;
	public Boolean opensdk_preembedded = false;
	public ButtonInfo button_info;
	/**
	 * Not transient, so unlike the fields below it is written and read together with the server
	 * fields.
	 */
	public boolean impressionLogged = false;
	public transient AdManager3.AdSlot dfp_companion_ad;
	public FeedItem item;
	/**
	 * time used to determine whether this ad has expired
	 */
	private transient long time;
	private transient long loadingTime = 0;
	private transient String mediationAdapterClassName;
	/**
	 * Each instance gets its own random id when constructed; being transient, it is never
	 * serialized.
	 */
	public transient UUID queryId = UUID.randomUUID();
	public transient String sectionId;
	public transient Integer adDrift = null;
	public transient Integer placementIndex = null;
	public transient String franchiseType = null;
	public transient String lineItemId = null;
	public transient String franchiseId = null;

	private transient int page;
	private transient int position;
	public String impressionReason;
	public String brandsafety;
	public String flcpm;
	public String flint_bidder;
	public String flint_ad_id;

	public List<VendorVerification> vendor_verification_scripts = new ArrayList<>();

	/**
	 * All three must hold: an item, a unified native ad on that item, and a known mediation
	 * adapter name.
	 */
	private boolean isDfpNativeMediationAd() {
		return item != null && item.getDfpUnifiedNativeAd() != null && isDfpMediationAd();
	}

	/**
	 * Returns true if this ad requires a placement ID to request
	 *
	 * @return true if this ad requires a placement ID to request
	 */
	private boolean requiresPlacementId() {
		// isValid rejects these two ad types when placement_id is null.
		return isFacebookAd() || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
	}

	/**
	 * Picks the asset needing the smallest scale to fill the requested area. An asset counts as
	 * safe when it is letterboxable or when cropping keeps its safe zone, and replaces the current
	 * best only if it scales less; the unsafe fallback is used only if allowed. Zero or negative sizes return
	 * null.
	 */
	public Asset getBestAssetToDisplay(int desiredWidth, int desiredHeight, boolean allowUnsafeImage) {
		Asset bestSafeAsset = null;
		Asset bestUnsafeAsset = null;
		float minSafeScale = Float.MAX_VALUE;
		float minUnsafeScale = Float.MAX_VALUE;
		// With no assets or a zero or negative requested size the loop is skipped and the method
		// falls through to return null.
		if (assets != null && desiredWidth > 0 && desiredHeight > 0) {
			for (Asset asset : assets) {
				if (asset.hasImage()) {
					int assetWidth = asset.width;
					int assetHeight = asset.height;
					// The asset is scaled to cover the area, cropping the overflow. For a 400x300
					// area (ratio 1.33), an 800x400 asset (ratio 2.0) is wider, so the scale is
					// 300/400 = 0.75, giving 600x300. A 400x600 asset (ratio 0.67) scales by
					// 400/400 = 1.0, giving 400x600.
					float desiredRatio = desiredWidth * 1f / desiredHeight;
					float assetRatio = assetWidth * 1f / assetHeight;
					// Scale the asset to fill the desired area.
					float scaleFactor = assetRatio > desiredRatio ? desiredHeight * 1f / assetHeight : desiredWidth * 1f / assetWidth;
					// The comparison is strict, so on equal scales the earlier asset in the list
					// is kept. The crop check runs only when the scale already beats the current
					// safe best.
					if (scaleFactor < minSafeScale && (asset.allowLetterbox || ImageSizeCheck.canCropToFill(assetWidth, assetHeight, desiredWidth, desiredHeight, scaleFactor, asset.safe_zone))) {
						minSafeScale = scaleFactor;
						bestSafeAsset = asset;
					}
					// Tracked for every image asset, safe or not, so this ends up as the smallest
					// scale overall.
					if (scaleFactor < minUnsafeScale) {
						minUnsafeScale = scaleFactor;
						bestUnsafeAsset = asset;
					}
				}
			}
		}
		// A safe asset is returned even when allowUnsafeImage is true.
		if (bestSafeAsset != null) {
			return bestSafeAsset;
		}
		else if (bestUnsafeAsset != null && allowUnsafeImage) {
			AdManager3.log.info("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", desiredWidth, desiredHeight, this);
			return bestUnsafeAsset;
		}
		else if (TYPE_FULL_PAGE.equals(ad_type)) {
			AdManager3.log.info("couldn't find asset to display: %s %s %s", desiredWidth, desiredHeight, this);
		}
		return null;
	}

	public ButtonInfo getButtonInfo() {
		return button_info;
	}

	public String getImpressionValue() {
		if (isNoAd() && !TextUtils.isEmpty(no_ad_impression_value)) {
			return no_ad_impression_value;
		}
		else {
			return impression_value;
		}
	}

	public long getLoadingTime() {
		return loadingTime;
	}

	public String getMediationAdapterClassName() {
		return mediationAdapterClassName;
	}

	/**
	 * @return the ad's metric values if set, otherwise those of its item, or null if there is no item.
	 */
	public AdMetricValues getMetricValues() {
		if (metric_values != null) {
			return metric_values;
		}
		if (item != null) {
			return item.getAdMetricValues();
		}
		return null;
	}

	public int getPage() {
		return page;
	}

	public int getPosition() {
		return position;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Check whether this is a 300x250 MRAID ad
	 */
	public boolean is300x250Mraid() {
		// Without an item neither MRAID size check can match.
		if (item == null) {
			return false;
		}
		// For an MRAID item, only its single size decides the result; the DFP size list is not
		// consulted.
		if (item.isMraidAd()) {
			AdSize adSize = item.getSize();
			return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() ==  250;
		}
		// For an MRAID ADX item, any one of the listed DFP sizes matching 300x250 is enough.
		if (item.isMraidAdx()) {
			List<DfpAdSize> dfpAdSizes = item.getDfp_ad_sizes();
			if (dfpAdSizes != null && !dfpAdSizes.isEmpty()) {
				for (DfpAdSize dfpAdSize : dfpAdSizes) {
					if (dfpAdSize.getWidth() == 300 && dfpAdSize.getHeight() ==  250) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check whether this is a 300x600 MRAID ad
	 */
	public boolean is300x600Mraid() {
		if (item == null) {
			return false;
		}
		if (item.isMraidAd()) {
			AdSize adSize = item.getSize();
			return adSize != null && adSize.getWidth() == 300 && adSize.getHeight() ==  600;
		}
		if (item.isMraidAdx()) {
			List<DfpAdSize> dfpAdSizes = item.getDfp_ad_sizes();
			if (dfpAdSizes != null && !dfpAdSizes.isEmpty()) {
				for (DfpAdSize dfpAdSize : dfpAdSizes) {
					if (dfpAdSize.getWidth() == 300 && dfpAdSize.getHeight() ==  600) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isDfpMediationAd() {
		// An adapter name that is not a key of the table, including an unset one, makes this
		// false.
		return MEDIATION_ADAPTER_CLASS_NAMES.get(getMediationAdapterClassName()) != null;
	}

	public boolean isDfpPersistentVideo() {
		if (item == null) {
			return false;
		}
		// Stays 0 when the item has no media content. Zero is treated as unknown and accepted, as
		// is any ratio of 1 or more: 1.78 qualifies, 0.56 does not.
		float aspectRatio = 0;
		if (item.getDfpMediaContent() != null) {
			aspectRatio = item.getDfpMediaContent().getAspectRatio();
		}
		return isDfpVideoAd() && !isDfpNativeMediationAd() && (aspectRatio == 0 || aspectRatio >= 1);
	}

	public boolean isDfpVideoAd() {
		return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
	}

	public boolean isExpired(long now) {
		// A time of 0 or less never expires. Otherwise, for example, time 1000 is expired from now
		// = 601000 on, and not at 600999.
		return time > 0 && now - time >= 600000L;
	}

	public boolean isFacebookAd() {
		return ad_type != null && ad_type.equals(TYPE_FACEBOOK_NATIVE_AD);
	}

	public boolean isFullPage() {
		return ad_type != null && this.ad_type.equals(TYPE_FULL_PAGE);
	}

	public boolean isNative() {
		// Video (VAST) and industry-standard ads count as native along with the three native
		// types.
		return ad_type != null && (ad_type.equals(TYPE_NATIVE_AD) || isFacebookAd() || ad_type.equals(TYPE_GOOGLE_NATIVE_AD) || isVast() || ad_type.equals(AD_TYPE_INDUSTRY_STANDARD));
	}

	public boolean isNoAd() {
		// A missing type is treated the same as an explicit no-ad.
		return ad_type == null || ad_type.equals(TYPE_NO_AD);
	}

	public boolean isThirdPartyNetworkAd() {
		return ad_type != null && (TYPE_GOOGLE_NATIVE_AD.equals(ad_type) || isFacebookAd() || SUB_TYPE_DFP_REDIRECT.equals(sub_type));
	}

	public boolean isValid() {
		if (ad_type == null) {
			return false;
		}
		// Checked before the item, so a missing placement ID fails even when the item would pass.
		if (requiresPlacementId() && placement_id == null) {
			return false;
		}

		if (item != null) {
			// For ads with an item, isValid returns false when a VAST item appears while
			// FtvHelper.isSignedOut() is false, or when an MRAID item has no script.
			boolean hasSignedOutVastAd = item.isVast() && !FtvHelper.isSignedOut();
			boolean missingRemoteVideoScript = item.isMraidAd() && item.getScript() == null;
			return !hasSignedOutVastAd && !missingRemoteVideoScript;
		}
		else {
			// no item? no problem... move along.
			return true;
		}
	}

	public boolean isVast() {
		return ad_type != null && ad_type.equals(TYPE_VAST);
	}

	public void setLoadingTime(long loadingTime) {
		this.loadingTime = loadingTime;
	}

	public void setMediationAdapterClassName(String mediationAdapterClassName) {
		this.mediationAdapterClassName = mediationAdapterClassName;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Sizes and hot-spot coordinates are in the asset's own pixel space; the methods below scale
	 * them to the display.
	 */
	public static class Asset extends Subscription {
		public String url;
		public String dfp_asset_id;
		public int width;
		public int height;
		public int safe_zone;
		public boolean allowLetterbox;
		public List<HotSpot> hot_spots;
		public transient Drawable drawable;

		/**
		 * Assumes the scaled image is centred on the display. Example: a 1000x500 asset, hot spot
		 * at (600,200) sized 100x50, scale 0.5 and a 400x300 display. Centring gives (100,-50),
		 * scaling gives (50,-25), and shifting to the display centre gives left 250 and top 125.
		 * The result is the rect (250,125,300,150).
		 */
		public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int displayWidth, int displayHeight) {
			// First translate the crop box in widget coordinates to the full size of the scaled image
			float translatedX = hotSpot.x - width / 2f;
			float translatedY = hotSpot.y - height / 2f;
			// Next, Zoom the full size of the image to correspond to the first step's crop size
			float zoomedX = translatedX * scaleFactor;
			float zoomedY = translatedY * scaleFactor;
			// Last, translate the top left of the crop box to the screen coordinates of the center
			float hotspotLeft = zoomedX + displayWidth / 2f;
			float hotspotTop = zoomedY + displayHeight / 2f;
			float hotspotWidth = hotSpot.width * scaleFactor;
			float hotspotHeight = hotSpot.height * scaleFactor;
			return new RectF(hotspotLeft, hotspotTop, hotspotLeft + hotspotWidth, hotspotTop + hotspotHeight);
		}

		/**
		 * Uses the same cover scale as getBestAssetToDisplay; pass the result into
		 * getHotspotScreenRectF so hot spots line up with the drawn image.
		 */
		public float getScaleFactor(int displayWidth, int displayHeight) {
			float desiredRatio = displayWidth * 1f / displayHeight;
			float assetRatio = width * 1f / height;
			return assetRatio > desiredRatio ? displayHeight * 1f / height : displayWidth * 1f / width;
		}

		public boolean hasImage() {
			// Either a non-empty URL or an already loaded drawable counts as an image.
			return !TextUtils.isEmpty(url) || drawable != null;
		}
	}

	public static class Button extends Subscription {
		/**
		 * getColor parses this with Color.parseColor, which throws on text it cannot parse.
		 */
		public String color = "#000000";
		public String text;
		public String icon_url;
		public String click_url;
		public String click_value;
		/**
		 * Enable button for VAST players
		 */
		public boolean video_supported;

		public int getColor() {
			return Color.parseColor(color);
		}
	}

	public static class ButtonInfo extends Subscription {
		public boolean disable_gradient;
		public List<Button> buttons;
	}

	public static class HotSpot extends Subscription {
		public String id;
		public int x;
		public int y;
		public int width;
		public int height;
		public String click_url;
		public String click_value;
		/**
		 * Explicitly define whether a HotSpot is Video supported
		 */
		public boolean video_supported;
		public List<String> click_tracking_urls;
	}

	public static class VideoInfo extends Subscription {
		public String url;
		public boolean vertical;
		public AdMetricValues metric_values;
	}

	/**
	 * Maps mediation adapter class names to short labels; isDfpMediationAd only tests whether a
	 * name is present as a key.
	 */
	public static final ArrayMap<String, String> MEDIATION_ADAPTER_CLASS_NAMES = new ArrayMap<>();

	static {
		MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookAdapter", "facebook");
		MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.inmobi.InMobiAdapter", "inmobi");
		MEDIATION_ADAPTER_CLASS_NAMES.put("com.mopub.mobileads.dfp.adapters.MoPubAdapter", "mopub");
	}
}
