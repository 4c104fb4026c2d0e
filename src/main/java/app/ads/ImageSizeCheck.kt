/*
 * Checks whether an image, once scaled, overshoots the view in each dimension by no more than a
 * scaled tolerance; canCropToFill is the same test.
 */
package app.ads

object ImageSizeCheck {
    @JvmStatic
    fun canCropToFill(imgWidth: Int, imgHeight: Int, viewWidth: Int, viewHeight: Int, scale: Float, fudge: Int) =
        isViewable(imgWidth, imgHeight, viewWidth, viewHeight, scale, fudge)

    @JvmStatic
    fun isViewable(
        imgWidth: Int, imgHeight: Int,
        viewWidth: Int, viewHeight: Int,
        scale: Float,
        fudge: Int
    ): Boolean {
        // Example: fudge 4 and scale 1.5 allow 12; a 200x100 image scales to 300x150, which in a
        // 290x150 view overshoots by 10 and 0, so it passes.
        val fudgeScaled = fudge * scale * 2
        return (imgWidth * scale) - viewWidth <= fudgeScaled &&
                (imgHeight * scale) - viewHeight <= fudgeScaled
    }
}
