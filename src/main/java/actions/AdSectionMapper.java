/*
 * Holds the arguments of a unified ad load. When applied to a map from a reactive stream, it calls
 * NativeAdHelper.loadUnifiedAfterTam with those arguments, the current value of a shared flag
 * holder, and that map as the last argument.
 */
package actions;

import app.ads.AdRequestOptions;

import flipboard.model.Ad;
import flipboard.service.AdManager3;
import flipboard.service.Section;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.functions.Function;

import kotlin.jvm.internal.Ref;

public final class AdSectionMapper implements Function {
  public final Ad ad;
  public final long startIndex;
  public final AdManager3.AdSlot adSlot;
  public final Section section;
  public final boolean prefetch;
  public final int listIndex;
  public final int scrollY;
  public final List items;
  public final Map dynamicParameters;
  public final AdRequestOptions requestOptions;
  /**
   * Only the holder's reference is kept, so code sharing the same Ref can change the flag after
   * construction.
   */
  public final Ref.ObjectRef ref;
  public final Ad otherAd;
  public final boolean refresh;

  public AdSectionMapper(Ad ad, long startIndex, AdManager3.AdSlot adSlot,
                  Section section, boolean prefetch, int listIndex, int scrollY,
                  List items, Map dynamicParameters,
                  AdRequestOptions requestOptions, Ref.ObjectRef ref,
                  Ad otherAd, boolean refresh) {
    this.ad = ad;
    this.startIndex = startIndex;
    this.adSlot = adSlot;
    this.section = section;
    this.prefetch = prefetch;
    this.listIndex = listIndex;
    this.scrollY = scrollY;
    this.items = items;
    this.dynamicParameters = dynamicParameters;
    this.requestOptions = requestOptions;
    this.ref = ref;
    this.otherAd = otherAd;
    this.refresh = refresh;
  }

  @Override
  public final Object apply(Object it) {
    // ref.element is read and cast to Boolean at apply time, not in the constructor, so the value
    // most recently set on the holder is the one passed on.
    return NativeAdHelper
      .loadUnifiedAfterTam(ad, startIndex, adSlot, section, prefetch, listIndex,
        scrollY, items, dynamicParameters, requestOptions, (Boolean) ref.element, otherAd, refresh, (Map) it);
  }
}
