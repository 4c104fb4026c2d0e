/*
 * Binds the arguments of one native ad request at construction. When applied to a value from a
 * reactive stream, it calls NativeAdHelper.requestAd with those arguments followed by that value,
 * and returns that call's result as its output.
 */
package actions;

import app.ads.AdRequestOptions;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import ads.BrandSafetyTargetingKeys;

import io.reactivex.rxjava3.functions.Function;

import rx.Result;

/**
 * Captures ad request arguments and forwards them with the incoming advertising-id Result to
 * NativeAdHelper.requestAd.
 */
public final class AdItemMapper implements Function {
  /**
   * All fourteen fields are final and are set only by the constructor, so every apply call on one
   * instance uses the same arguments.
   */
  public final Ad ad;
  public final int recyclerPosition;
  public final Ad otherAd;
  public final FeedItem previousItem;
  public final Section section;
  public final int listIndex;
  public final int scrollY;
  public final AdRequestOptions requestOptions;
  public final boolean hasImage;
  public final boolean sponsored;
  public final boolean appInstall;
  public final BrandSafetyTargetingKeys targetingKeys;
  public final boolean refresh;
  public final boolean prefetch;

  /**
   * Parameters come in the order apply forwards them, so a new argument needs a parameter here, a
   * field and a place in the call in apply.
   */
  public AdItemMapper(Ad ad, int recyclerPosition, Ad otherAd,
               FeedItem previousItem, Section section, int listIndex,
               int scrollY, AdRequestOptions requestOptions,
               boolean hasImage, boolean sponsored, boolean appInstall,
               BrandSafetyTargetingKeys targetingKeys, boolean refresh, boolean prefetch) {
    this.ad = ad;
    this.recyclerPosition = recyclerPosition;
    this.otherAd = otherAd;
    this.previousItem = previousItem;
    this.section = section;
    this.listIndex = listIndex;
    this.scrollY = scrollY;
    this.requestOptions = requestOptions;
    this.hasImage = hasImage;
    this.sponsored = sponsored;
    this.appInstall = appInstall;
    this.targetingKeys = targetingKeys;
    this.refresh = refresh;
    this.prefetch = prefetch;
  }

  @Override
  public final Object apply(Object it) {
    // The incoming value is cast to Result<String> without a check, so a value that is not a
    // Result fails here with ClassCastException.
    return NativeAdHelper.requestAd(ad, recyclerPosition, otherAd, previousItem, section, listIndex, scrollY,
      requestOptions, hasImage, sponsored, appInstall, targetingKeys, refresh, prefetch, (Result<String>) it);
  }
}
