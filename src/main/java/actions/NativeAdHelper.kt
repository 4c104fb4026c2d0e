package actions

import flipboard.model.AdHints
import flipboard.model.DfpAdSize

object NativeAdHelper {

    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): String? = adHints.dfpAdUnitId

    /**
     * Lists render with their default toString, e.g. "k=[a, b]".
     */
    private object MultiValueEntryFormatter : ((Map.Entry<String, List<String>>) -> CharSequence)  {
        override fun invoke(it: Map.Entry<String, List<String>>) = "${it.key}=${it.value}"
    }
    private object ObjectEntryFormatter : ((Map.Entry<String, Any>) -> CharSequence)  {
        override fun invoke(it: Map.Entry<String, Any>) = "${it.key}=${it.value}"
    }
    private object DfpSizeFormatter : ((DfpAdSize) -> CharSequence)  {
        override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
    }
    /**
     * Gives the same output as DfpSizeFormatter, e.g. width 300 and height 250 give "300x250".
     */
    private object DfpSizeFormatterAlt : ((DfpAdSize) -> CharSequence)  {
        override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
    }
}
