/*
 * Renders a magazine or section cover: a full-bleed background image with a bottom gradient, a
 * title, a subtitle and contributor attribution stacked from the top, and an info line, a metric
 * bar and a privacy icon stacked from the bottom. bindItem stores the section and cover item,
 * picks the background image, and shows metrics, either cached ones or ones fetched
 * asynchronously. onAttachedToWindow then subscribes to contributor-loaded events to fill in the
 * author text, avatars and invite button. An invite button click builds a shortened share link and
 * shares it with a screenshot. onMeasure and onLayout place the children by hand rather than
 * through a layout file's rules.
 */
package flipboard.gui.section.cover

import actions.SocialActions
import ads.MagazineActions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.common.ViewUtils
import app.common.getColorCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FlipToast
import flipboard.gui.MarginViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlin.math.min
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import rx.ActivityTransformers
import observers.ObserverAdapter
import rx.Result

class SectionCover(
    context: Context,
    attrs: AttributeSet
) : MarginViewGroup(context, attrs), ItemView {
    private val backgroundImageView: FLMediaView by bindView(IdRes.section_cover_background)
    private val bottomGradient: View by bindView(IdRes.section_cover_bottom_gradient)
    private val titleTextView: TextView by bindView(IdRes.section_cover_title)
    private val subtitleTextView: TextView by bindView(IdRes.section_cover_subtitle)
    private val contributorInfo: View by bindView(IdRes.section_cover_contributor_info)
    private val authorTextView: TextView by bindView(IdRes.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(IdRes.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(IdRes.section_cover_invite_button)
    private val infoTextView: TextView by bindView(IdRes.section_cover_info)
    private val metricBar: MetricBar by bindView(IdRes.section_cover_metric_bar)
    private val privacyIcon: View by bindView(IdRes.section_cover_privacy_icon)

    /**
     * Set by bindItem to the passed item, or else to the section's own cover item.
     * onAttachedToWindow only subscribes when this and section are both non-null.
     */
    private var coverItem: FeedItem? = null
    private var section: Section? = null
    /**
     * Count of the latest contributor list from the event subscription. It stays 0 until that list
     * arrives, so a click before then takes the single-contributor branch.
     */
    private var contributorCount = 0

    private fun setProfileMetrics(metrics: List<Metric>) {
        // Only the first four metrics are shown. A list of 6 shows indices 0 to 3, a list of 2
        // shows both, and an empty list passes an empty sublist.
        metricBar.setMetrics(metrics.subList(0, min(4, metrics.size))) { false }
    }

    private fun setTitleText(sectionTitle: String?) {
        if (sectionTitle.isNullOrBlank()) {
            titleTextView.visibility = View.GONE
            return
        }

        // The usable width subtracts 32dp on each side, so 64dp converted to pixels is taken off
        // the screen width.
        val horizontalMargin2x = ViewUtils.dpToPx(32F, context) * 2
        var textSize =
            ViewUtils.pxToDp(resources.getDimensionPixelSize(DimenRes.section_cover_title_text_size), context)
        val startSize = textSize
        // Example: a 30dp start size gives 25.5, which truncates to 25. The loop below then tries
        // 30, 29, 28, 27, 26 and 25, six sizes in all, and exits after trying 25 because the
        // post-decrement compares 25 with minSize.
        val minSize = (startSize * .85f).toInt()
        val maxTextWidth = ViewUtils.getScreenWidth() - horizontalMargin2x
        // The view stays INVISIBLE while sizes are tried so the intermediate sizes are never
        // drawn, but it still takes part in measurement.
        titleTextView.visibility = View.INVISIBLE
        titleTextView.text = sectionTitle
        if (minSize <= textSize) {
            // Shrink from the start size down to the minimum until the title fits; fall back to the start size
            do {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
                // UNSPECIFIED specs measure the title on a single unconstrained line, so
                // measuredWidth is the full natural text width.
                titleTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                if (titleTextView.measuredWidth < maxTextWidth) {
                    break
                }
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, startSize.toFloat())
            } while (textSize-- != minSize)
        }
        titleTextView.visibility = View.VISIBLE
    }

    /**
     * Requires a section, a "flipboard" account and a display title. If any is missing, it shows
     * an error toast instead. The context must be a FlipboardActivity, or the cast throws.
     */
    private fun showInviteDialog() {
        val currentSection = section
        val activity = context as FlipboardActivity
        val flAccount = FlipboardManager.instance.user.getAccount("flipboard")
        val sectionTitle = currentSection?.displayTitle

        if (currentSection != null && flAccount != null && sectionTitle != null) {
            // The chain is: fetch the magazine target, shorten the section link using that target,
            // then share. bindToView ties the subscription's lifetime to this view.
            MagazineActions.fetchMagazineTarget(currentSection.remoteId)
                .flatMap { createInviteRequest(activity, currentSection, it) }
                .doOnNext { (inviteUrl, imageUrl) ->
                    // Hide the invite dialog button to avoid it being visible in the screenshot
                    inviteButton.visibility = View.INVISIBLE
                    // The screenshot is taken synchronously between hiding and showing the button,
                    // so the button is restored right after capture.
                    val imageUri = SocialActions.captureScreenshotUri(activity)
                    inviteButton.visibility = View.VISIBLE

                    SocialActions.shareContributorInvite(
                        activity,
                        flAccount.name,
                        sectionTitle,
                        inviteUrl,
                        imageUrl,
                        imageUri,
                        currentSection.remoteId,
                        currentSection.partnerId,
                        "magazine_cover"
                    )
                }
                .compose(ActivityTransformers.bindToView(this))
                .subscribe(ObserverAdapter())
        } else {
            FlipToast.showError(activity, activity.getString(StringRes.section_cover_invite_error))
        }
    }

    /**
     * The fetched target's root topic remote id is passed along, or null when the result has no
     * value or no root topic. The returned pair is destructured as invite URL and image URL.
     */
    private fun createInviteRequest(
        activity: FlipboardActivity,
        section: Section,
        result: Result<TocSection?>
    ) = FlipboardManager
        .instance
        .flapClient
        .shortenSection(
            activity,
            section.remoteId,
            section.displayTitle,
            section.imageUrl?.originalURL,
            true,
            result.value?.rootTopic?.remoteid
        )

    override fun getItem(): FeedItem? {
        return coverItem
    }

    override fun bindItem(previous: Section?, section: Section?, sectionItem: FeedItem?) {
        // A null section returns early and leaves any previously bound state untouched.
        if (section == null) return
        this.section = section
        val cover = sectionItem ?: section.coverItem
        coverItem = cover

        // The privacy icon is shown only for sections that are not public magazines.
        privacyIcon.visibility = if (section.isPublicMagazine) View.GONE else View.VISIBLE

        if (cover != null) {
            setBackgroundImageView(cover)
            val metrics = cover.commentary.profileMetrics

            // Metrics are fetched when none are cached or the item reports its activity as stale
            // at the current time. The fetch needs an activity id, and nothing is shown without
            // one.
            if (metrics == null || cover.shouldFetchActivity(System.currentTimeMillis())) {
                cover.itemActivityId?.let {
                    FlipboardManager.instance.fetchCommentaryBatch(listOf(it)) { result ->
                        val profileMetrics = result.profileMetrics
                        if (profileMetrics != null) {
                            // The fetch callback may arrive off the main thread, so the metric bar
                            // is updated through runOnMain.
                            FlipboardManager.instance.runOnMain {
                                setProfileMetrics(profileMetrics)
                            }
                        }
                    }
                }
            } else {
                setProfileMetrics(metrics)
            }

            setTitleText(cover.title)
            ViewUtils.setTextOrGone(subtitleTextView, cover.description)
        }

        // With more than one contributor, a click opens the section by id, and only if its
        // contributor list is non-empty. Otherwise it follows the profile section link when one
        // exists.
        contributorInfo.setOnClickListener {
            if (contributorCount > 1) {
                if (section.contributors?.isNotEmpty() == true) {
                    FlipboardNavigator.openSectionById(context, section.remoteId, "magazine_cover")
                }
            } else {
                section.meta.profileSectionLink?.also {
                    SectionNavigator.fromLink(it).open(context, "magazine_cover")
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        if (section != null && coverItem != null) {
            // The subscription is set up before loadContributors is called below, so a
            // ContributorsLoaded event raised by that call can pass through this filter.
            Section.eventBus.events()
                .filter { it is Section.SectionEvent.ContributorsLoaded && it.section.isSameSection(section) }
                .compose(ActivityTransformers.bindToView(this))
                .map { AttributionTextBuilder.getContributorsList(it.section, coverItem) }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    if (it.size > 1) {
                        // Tries to name 3 contributors, then 2, then 1, until the text plus both
                        // side margins is narrower than the screen. If none fits, the loop ends
                        // with the count-1 text still set, because count reaches 0 only after that
                        // attempt.
                        var count = 3
                        val sideMargin = resources.getDimensionPixelSize(DimenRes.section_cover_horizontal_margin) * 2
                        authorTextView.visibility = View.INVISIBLE
                        do {
                            val text = AttributionTextBuilder.getContributorsText(it, count)
                            authorTextView.text = text
                            authorTextView.measure(
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                            )
                            if (authorTextView.measuredWidth + sideMargin < ViewUtils.getScreenWidth()) {
                                break
                            } else {
                                count--
                            }
                        } while (count >= 1)
                        authorTextView.visibility = View.VISIBLE
                    } else {
                        ViewUtils.setTextOrGone(authorTextView, AttributionTextBuilder.getContributorsText(it, 1))
                    }

                    val currentSection = this.section
                    // Non-owners may invite only when the section is a magazine with a target, the
                    // user is a contributor to that target, and the magazine lets contributors
                    // invite others.
                    val userCanInvite =
                        currentSection != null && currentSection.isMagazine
                                && currentSection.meta.magazineTarget?.let {
                            FlipboardManager.instance.user.isContributorMagazine(it)
                                    && currentSection.meta.magazineContributorsCanInviteOthers
                        } == true
                    // The invite button shows for magazines the current user owns, or when
                    // userCanInvite is true. In every other case it is GONE.
                    inviteButton.visibility =
                        if (currentSection != null && currentSection.isMagazine
                            && (currentSection.isOwnedBy(FlipboardManager.instance.user) || userCanInvite)
                        ) View.VISIBLE
                        else View.GONE

                    contributorCount = it.size
                    contributorAvatars.visibility = View.VISIBLE
                    // The face pile shows at most five avatars, taken in list order, each keyed by
                    // contributor key with its small image URL.
                    contributorAvatars.setFacePileList(it
                        .map { contributor ->
                            OverlappingFacePileView.AvatarInfo(
                                contributor.key,
                                contributor.image?.smallURL
                            )
                        }
                        .take(5))
                }
                .subscribe(ObserverAdapter())
            section.loadContributors()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inviteButton.setOnClickListener {
            showInviteDialog()
        }

        metricBar.setUnselectedTextColor(getColorCompat(context, ColorRes2.metric_bar_unselected_text))
        // The gradient color comes from a resource. The two extra arguments go to createGradient
        // as given.
        bottomGradient.background =
            AttributionTextBuilder.createGradient(getColorCompat(context, ColorRes2.section_cover_gradient), 0x8, 0x50)
        // The avatar size is set here, once after inflation, before any face pile list is bound.
        contributorAvatars.avatarSize = resources.getDimensionPixelSize(DimenRes.section_cover_avatar_size)
    }

    private fun openSourceUrl(sourceURL: String, view: View) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceURL)))
    }

    private fun setInfoText(coverItem: FeedItem) {
        ViewUtils.setTextOrGone(infoTextView, AttributionTextBuilder.getInfoText(coverItem))
        val sourceURL = coverItem.sourceURL
        // The click-to-open listener is attached only when the item has a source URL.
        sourceURL?.also {
            infoTextView.setOnClickListener { openSourceUrl(sourceURL, it) }
        }
    }

    private fun setBackgroundImageView(coverItem: FeedItem) {
        val mainItem = coverItem.mainItem
        val mainItemImage = mainItem?.availableImage
        // Image sources are tried in order: the main item's image, the cover item's cover image,
        // an item with an image found among the section's items, and finally the configured
        // default magazine image. The info text is set in the first three cases only.
        val imageRequest = if (mainItemImage != null) {
            ImageLoader.newBuilder(context).loadImage(mainItemImage).also { setInfoText(mainItem!!) }
        } else if (coverItem.coverImage != null) {
            ImageLoader.newBuilder(context).loadImage(coverItem.coverImage).also { setInfoText(coverItem) }
        } else {
            // The section's items are searched here, with 10 passed as the second argument.
            val imageOwner = AttributionTextBuilder.findItemWithImage(section?.items, 10)
            if (imageOwner != null) {
                ImageLoader.newBuilder(context).loadImage(imageOwner.availableImage).also { setInfoText(imageOwner) }
            } else {
                ImageLoader.newBuilder(context)
                    .loadUrl(getConfigSetting().defaultMagazineImageURLString)
            }
        }
        imageRequest.into(backgroundImageView)
    }

    override fun onLayout(isChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are placed in this view's own coordinates: 0..width, 0..height.
        backgroundImageView.layout(0, 0, right - left, bottom - top)
        // The gradient's top edge is placed its own measured height above the bottom.
        bottomGradient.layout(
            0,
            bottom - top - bottomGradient.measuredHeight,
            right - left,
            bottom - top
        )

        val paddedLeft = paddingLeft
        // paddedRight is measured from this view's own left edge, matching the child coordinates
        // used above.
        val paddedRight = right - left - paddingRight
        var nextTop = 0

        run {
            // Each layoutTop result is added to nextTop, so the subtitle starts below the title
            // and the contributor info starts below the subtitle.
            nextTop += layoutTop(titleTextView, nextTop, paddedLeft, paddedRight, Gravity.START)
            nextTop += layoutTop(subtitleTextView, nextTop, paddedLeft, paddedRight, Gravity.START)
            layoutTop(contributorInfo, nextTop, paddedLeft, paddedRight, Gravity.START)
        }

        run {
            // The bottom stack starts at the inner bottom edge. The info text is centered there,
            // and the amount returned for it moves nextTop up.
            nextTop = bottom - top - paddingBottom
            val dif = layoutAboveBottom(infoTextView, nextTop, paddedLeft, paddedRight, Gravity.CENTER_HORIZONTAL)
            nextTop -= dif

            // The metric bar and privacy icon share the same bottom line above the info text, one
            // at the start edge and one at the end edge.
            layoutAboveBottom(metricBar, nextTop, paddedLeft, paddedRight, Gravity.START)
            layoutAboveBottom(privacyIcon, nextTop, paddedLeft, paddedRight, Gravity.END)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This view takes exactly the sizes offered by the parent specs, whatever their mode.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )

        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // The privacy icon must be measured first, because its width including margins is passed
        // as used width so the metric bar's width leaves room for the icon.
        val privacyLeft = getMeasuredWidthWithMargins(privacyIcon)
        measureChildWithMargins(metricBar, widthMeasureSpec, privacyLeft, heightMeasureSpec, 0)
    }

    /**
     * Action click listeners are ignored for this item view.
     */
    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {}

    fun isPositionSelectable(position: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    /**
     * The cover always reports that it cannot be dismissed.
     */
    override fun isDismissable(): Boolean {
        return false
    }
}
