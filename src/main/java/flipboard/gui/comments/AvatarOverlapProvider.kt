/*
 * Reads the face pile's avatar overlap in pixels from a dimension resource when invoked.
 */
package flipboard.gui.comments

import app.resources.R.dimen as DimenRes

internal class AvatarOverlapProvider(private val owner: OverlappingFacePileView)
    : Function0<Int> {
    override fun invoke(): Int {
        return owner.resources.getDimensionPixelSize(DimenRes.facePileAvatarOverlap)
    }
}
