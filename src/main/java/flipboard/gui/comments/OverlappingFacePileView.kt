/*
 * Lays out up to MAX_IMAGES avatars in a single horizontal row, each placed avatarSpacing to the
 * right of the previous one so neighbours overlap by avatarOverlap pixels. setFacePileList creates
 * avatar views on demand, reuses them across calls, loads each face and hides the surplus.
 * onMeasure then hides any avatar that would not fit the available width, and onLayout places the
 * visible ones left to right.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.common.LateInitDelegate
import app.resources.R.dimen as DimenRes
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTextBuilder

class OverlappingFacePileView(context: Context, attrs: AttributeSet) :
        MarginViewGroup(context, attrs) {

    private val avatarSizeDelegate = LateInitDelegate(AvatarSizeProvider(this))
    var avatarSize by avatarSizeDelegate
    private val avatarOverlapDelegate = LateInitDelegate(AvatarOverlapProvider(this))
    private var avatarOverlap by avatarOverlapDelegate
    /**
     * Horizontal step between avatar left edges; for example, size 40 and overlap 10 give 30.
     */
    private val avatarSpacing
        get() = avatarSize - avatarOverlap

    private val borderThicknessDelegate = ViewBindings.bindDimen(this, DimenRes.facePileBorderThickness)
    private val borderThicknessPx by borderThicknessDelegate

    private var facePileBorderColor = Color.WHITE
    private var faces = listOf<AvatarInfo>()
    /**
     * Grows but never shrinks; surplus views stay as children and are hidden with GONE.
     */
    private val avatarViews = ArrayList<FLMediaView>()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var childLeft = paddingLeft
        val childTop = paddingTop
        val childBottom = b - t - paddingBottom

        avatarViews.forEach { child ->
            if (child.visibility != View.GONE) {
                MarginViewGroup.layoutLeft(child, childLeft, childTop, childBottom, Gravity.CENTER)
                childLeft += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val usableWidth = (specWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        // Each avatar after the first adds avatarSpacing, so n avatars need avatarOverlap + n *
        // avatarSpacing; with width 100, size 40 and overlap 10, (100 - 10) / 30 = 3 avatars fit.
        val maxViews = (usableWidth - avatarOverlap) / avatarSpacing
        avatarViews.forEachIndexed { idx, view ->
            if (idx >= maxViews) {
                view.visibility = View.GONE
            }
            if (view.visibility != View.GONE) {
                measureChildView(view, widthMeasureSpec, heightMeasureSpec)
            }
        }
        val childCount = avatarViews.count { it.visibility != View.GONE }

        // With no visible avatars, avatarSize - avatarSpacing leaves a width of avatarOverlap plus
        // padding.
        setMeasuredDimension(
                childCount.let { avatarSize + (it - 1) * avatarSpacing } + paddingLeft + paddingRight,
                avatarSize + paddingTop + paddingBottom
        )
    }

    /**
     * Only affects avatars loaded by later setFacePileList calls; avatars already shown are not
     * reloaded.
     */
    fun setFacePileBorderColor(borderColor: Int) {
        facePileBorderColor = borderColor
    }

    fun setFacePileList(facePileList: List<AvatarInfo>) {
        faces = facePileList
        val numberOfImages = faces.size.coerceAtMost(MAX_IMAGES)

        // Negative when enough views already exist, so repeat then creates nothing.
        val numViewsToCreate = numberOfImages - avatarViews.size
        repeat(numViewsToCreate) {
            val avatar = FLMediaView(context)
            // New views take the avatarSize current at creation; reused views keep their earlier
            // size.
            avatar.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            avatarViews.add(avatar)
            addView(avatar)
        }
        avatarViews.forEachIndexed { i, view ->
            if (i < numberOfImages) {
                view.visibility = VISIBLE
                val media = faces[i]
                AttributionTextBuilder.loadAvatar(context, media.displayName, media.avatarUrl,
                        view, avatarSize, borderThicknessPx, facePileBorderColor)
            } else {
                view.visibility = GONE
            }
        }
        // Visibility changes can alter the measured width, so a new measure and layout pass is
        // requested.
        requestLayout()
    }

    class AvatarInfo(val displayName: String, val avatarUrl: String?)

    companion object {
        const val MAX_IMAGES = 20
    }
}
