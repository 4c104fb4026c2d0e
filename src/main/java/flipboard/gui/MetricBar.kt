package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import app.common.StringUtils
import flipboard.gui.section.AttributionTextBuilder
import flipboard.model.Metric

/**
 * A row of counts (magazines, followers, ...), each its value over its name. Some can be selected
 * like tabs: a tap on one tells the listener its type, and the selected one shows in its own color.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private class Entry(val type: String, val view: TextView, val selectable: Boolean) {
        var value: String = ""
        var label: String = type
    }

    private val entries = LinkedHashMap<String, Entry>()
    private var onMetricClick: ((String) -> Unit)? = null
    private var selectedType: String? = null
    @ColorInt
    private var selectedTextColor = 0xff000000.toInt()
    @ColorInt
    private var unselectedTextColor = 0x8a000000.toInt()

    init {
        orientation = HORIZONTAL
    }

    /** Shows [metrics] in order; [isSelectable] tells which types can be tapped and selected. */
    fun setMetrics(metrics: List<Metric>, isSelectable: (String) -> Boolean) {
        removeAllViews()
        entries.clear()
        for (metric in metrics) {
            val type = metric.type
            val entry = Entry(type, newMetricView(), isSelectable(type))
            entry.label = metric.displayName ?: type
            entries[type] = entry
            addView(entry.view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            entry.value = AttributionTextBuilder.formatMetric(context, metric) ?: ""
            if (entry.selectable) entry.view.setOnClickListener { onMetricClick?.invoke(type) }
            render(entry, false)
        }
    }

    /** Updates the shown value of [metric]'s type; [hideIfZero] hides a metric with no count. */
    @JvmOverloads
    fun setMetric(metric: Metric, hideIfZero: Boolean = false) {
        val entry = entries[metric.type] ?: return
        entry.value = AttributionTextBuilder.formatMetric(context, metric) ?: ""
        render(entry, hideIfZero && metric.raw == 0)
    }

    /** Shows [count] for the metric of [type]; [hideIfZero] hides it when the count is zero. */
    @JvmOverloads
    fun setMetricCount(type: String, count: Int, hideIfZero: Boolean = false) {
        val entry = entries[type] ?: return
        entry.value = AttributionTextBuilder.formatCount(count)
        render(entry, hideIfZero && count == 0)
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    fun setSelectedMetric(type: String?) {
        selectedType = type
        entries.values.forEach { render(it, it.view.visibility == View.GONE) }
    }

    fun setSelectedTextColor(@ColorInt color: Int) {
        selectedTextColor = color
        setSelectedMetric(selectedType)
    }

    fun setUnselectedTextColor(@ColorInt color: Int) {
        unselectedTextColor = color
        setSelectedMetric(selectedType)
    }

    private fun newMetricView() = TextView(context).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }

    private fun render(entry: Entry, hidden: Boolean) {
        entry.view.visibility = if (hidden) View.GONE else View.VISIBLE
        entry.view.text = StringUtils.format("%s\n%s", entry.value, entry.label)
        val selected = entry.selectable && entry.type == selectedType
        entry.view.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
        entry.view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }
}
