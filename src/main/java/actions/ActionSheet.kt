/*
 * Builds a bottom-sheet dialog of rows and shows it. Each add method creates or inflates a row,
 * appends it to actionContainer inside contentView and returns the same sheet, so calls can be
 * chained. The dialog receives contentView only in show(). actionCount counts the rows that make
 * the sheet worth showing: actions, views added through addView and the busy row. Headers and
 * spacers are not counted, and show() refuses to open while the count is zero. dismiss, the
 * listener setters and setConfirmClickListener all act on the one dialog.
 */
package actions

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.setImageOrHide
import app.common.setTextOrHide
import flipboard.gui.ViewBindings
import resources.R.attr as Attrs
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

/**
 * Display a list of actions as a bottom sheet.
 *
 * Use the addAction method to add actions.
 **/
public class ActionSheet internal constructor(private val context: Context) {
    /**
     * Lazy pixel size from the separator-height dimension, read through separatorHeight, so the
     * resource is looked up only when the first spacer needs it.
     */
    private val titleColor: Lazy<Int> = ViewBindings.lazyDimen(context, DimenRes.action_sheet_separator_height)
    /**
     * Lazy pixel size from the separator-margin dimension, read through separatorMargin.
     */
    private val subtitleColor: Lazy<Int> = ViewBindings.lazyDimen(context, DimenRes.action_sheet_separator_margin)
    /**
     * Theme color resolved once at construction, which addSpacer uses when no color resource is
     * given.
     */
    private val dividerColor: Int = getThemeValue(context, Attrs.separatorColor)
    /**
     * Default title and subtitle color in addAction, and the fallback for color resource 0 in
     * addActionFromResources.
     */
    private val defaultActionColor: Int = getThemeValue(context, Attrs.actionColor)
    private val defaultIconColor: Int = getThemeValue(context, Attrs.actionColor)
    private val dialog: BottomSheetDialog = BottomSheetDialog(context)
    /**
     * Inflated with no parent so the dialog can take it as its content in show().
     */
    private val contentView: ViewGroup = LayoutInflater.from(context).inflate(ResourceIdsK.action_sheet, null) as ViewGroup
    private val actionContainer: ViewGroup = contentView.findViewById(IdRes.bottom_sheet_content_view)
    private val doneButton: View = contentView.findViewById(IdRes.bottom_sheet_done_button)
    /**
     * The busy row while it is visible, null otherwise, so setToggleVisible neither adds a second
     * row nor removes one that is absent.
     */
    private var toggleView: BusyFrameLayout? = null
    /**
     * Rows that count as content, and show() needs at least one. addAction, addView and a shown
     * busy row raise it, and removing the busy row lowers it.
     */
    private var actionCount = 0

    /**
     * Add a header row.
     */
    public fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated against actionContainer with attachToRoot false, so it gets the container's
        // layout params but is added explicitly below. Headers do not raise actionCount, so a
        // sheet with only headers will not show.
        val header = LayoutInflater.from(context).inflate(ResourceIdsK.action_sheet_header, actionContainer, false) as TextView
        header.text = headerText
        actionContainer.addView(header)
        return this
    }

    /**
     * Add a header row.
     *
     * @param stringResId The [String] resource ID.
     */
    public fun addHeaderRes(@StringRes stringResId: Int): ActionSheet {
        return addHeader(actionContainer.context.resources.getString(stringResId))
    }

    /**
     * Adds a tappable row. A blank title, empty or whitespace only, adds nothing and leaves
     * actionCount unchanged, yet still returns this. Colors default to the theme's action color,
     * and a right drawable is placed at the end of the title.
     */
    public fun addAction(
        title: CharSequence,
        subtitle: CharSequence? = null,
        @ColorInt titleTextColor: Int = defaultActionColor,
        @ColorInt subtitleTextColor: Int = defaultActionColor,
        iconDrawable: Drawable? = null,
        @ColorInt iconColor: Int = defaultIconColor,
        showSelectedIcon: Boolean = false,
        rightDrawable: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        if (!title.isBlank()) {
            ActionListItemHolder(actionContainer).let {
                with(it) {
                    // The callback runs first and the dismiss comes after, so the callback still
                    // sees the sheet open; dismissOnClick false keeps it open.
                    itemView.setOnClickListener {
                        onActionClickListener(this)
                        if (dismissOnClick) dialog.dismiss()
                    }
                    titleView.text = title
                    titleView.setTextColor(titleTextColor)
                    descriptionView.setTextOrHide(subtitle)
                    descriptionView.setTextColor(subtitleTextColor)
                    if (rightDrawable != null) {
                        // A drawable with empty bounds gets its intrinsic size. setCompoundDrawables
                        // draws it at whatever bounds it then has.
                        if (rightDrawable.bounds.isEmpty) {
                            rightDrawable.setBounds(0, 0, rightDrawable.intrinsicWidth, rightDrawable.intrinsicHeight)
                        }
                        titleView.setCompoundDrawables(null, null, rightDrawable, null)
                        // Padding is set only when a right drawable is present, so rows without
                        // one keep the layout's padding.
                        titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.action_sheet_drawable_padding)
                    }

                    iconView.setImageOrHide(iconDrawable)
                    // The color filter is set even when no icon is given.
                    iconView.setColorFilter(iconColor)
                    selectedIconView.visibility = if (showSelectedIcon) View.VISIBLE else View.GONE
                    // Each row is added and then counted.
                    actionContainer.addView(itemView)
                    actionCount++
                }
            }
        }
        return this
    }

    /**
     * Add an action built from resource IDs.
     *
     * @see addAction
     */
    public fun addActionFromResources(
        @StringRes titleResId: Int,
        @StringRes subtitle: Int = 0,
        @ColorRes titleColor: Int = 0,
        @ColorRes subtitleColor: Int = 0,
        @DrawableRes iconDrawable: Int = 0,
        @ColorRes iconColor: Int = 0,
        showSelectedIcon: Boolean = false,
        rightDrawable: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        // Resource ID 0 means not given. A 0 title adds nothing, a 0 subtitle becomes null and 0
        // colors fall back to the theme defaults. rightDrawable is passed as a Drawable, not as a
        // resource.
        return if (titleResId != 0) {
            return addAction(
                title = context.resources.getString(titleResId),
                subtitle = if (subtitle != 0) context.resources.getString(subtitle) else null,
                titleTextColor = if (titleColor != 0) context.getColorCompat(titleColor) else defaultActionColor,
                subtitleTextColor = if (subtitleColor != 0) context.getColorCompat(subtitleColor) else defaultActionColor,
                iconDrawable = if (iconDrawable != 0) ContextCompat.getDrawable(context, iconDrawable) else null,
                iconColor = if (iconColor != 0) context.getColorCompat(iconColor) else defaultIconColor,
                showSelectedIcon = showSelectedIcon,
                dismissOnClick = dismissOnClick,
                rightDrawable = rightDrawable,
                onActionClickListener = onActionClickListener
            )
        } else {
            this
        }
    }

    /**
     * Add view to the action container.
     *
     * Make sure the view has a layout that matches the width of the content view.
     */
    public fun addView(view: View): ActionSheet {
        // Counted as content whatever the view is, so a sheet holding only a custom view can still
        // be shown.
        actionContainer.addView(view)
        actionCount++
        return this
    }

    /**
     * Adds a full-width colored line with side margins, with colorRes 0 choosing the theme
     * separator color. Spacers do not count toward actionCount.
     */
    public fun addSpacer(@ColorRes colorRes: Int = 0): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(if (colorRes != 0) context.getColorCompat(colorRes) else dividerColor)

        // Height and side margins come from the two lazy dimensions.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight)
        lp.leftMargin = separatorMargin
        lp.rightMargin = separatorMargin
        actionContainer.addView(divider, lp)
        return this
    }

    /**
     * Reading value resolves the lazy dimension on first use and reuses it afterwards.
     */
    private val separatorHeight: Int
        get() = titleColor.value

    private val separatorMargin: Int
        get() = subtitleColor.value

    public fun dismiss() {
        dialog.dismiss()
    }

    public fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    public fun setDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    /**
     * Show the ActionSheet.
     * Action sheet must have at least one action.
     */
    public fun show() {
        // With no counted rows the sheet is not shown. The exception is logged, not thrown, so the
        // caller carries on.
        if (actionCount < 1) {
            CrashLogger.logException(
                IllegalStateException("Must add at least one action."),
                "Displaying action sheet with zero actions"
            )
            return
        }
        // The content view is attached here rather than at construction, once rows have been
        // added.
        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Inflate an custom view.
     *
     * @param layoutResId The layout resource ID of the custom view to be inflated from XML.
     * @return The inflated [View].
     */
    public fun inflateView(@LayoutRes layoutResId: Int): View {
        // Inflated with the container's layout params but not attached. Pass the result to addView
        // to add it and count it.
        return LayoutInflater.from(context).inflate(layoutResId, actionContainer, false)
    }

    /**
     * Shows or hides a busy indicator row.
     */
    public fun setToggleVisible(visible: Boolean): ActionSheet {
        // Showing adds the row once, and asking to show it again while it exists does nothing.
        if (visible && toggleView == null) {
            toggleView = BusyFrameLayout(context).also {
                actionContainer.addView(it)
                actionCount++
            }
        } else {
            // Hiding removes and uncounts the row only if it exists, so repeated hides leave
            // actionCount unchanged.
            if (!visible) {
                toggleView?.also {
                    actionContainer.removeView(it)
                    actionCount--
                }
                toggleView = null
            }
        }
        return this
    }

    /**
     * Shows the done button and gives it the listener. It also sets the dialog's show listener,
     * replacing any earlier one, so the sheet opens fully expanded.
     */
    public fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.setVisibility(View.VISIBLE)
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            // 3 is the expanded state of the sheet
            dialog.behavior.setState(3)
        }
    }

    public companion object {
        /**
         * Create an empty ActionSheet.
         *
         * @return ActionSheet Bottom sheet model.
         */
        public fun create(context: Context): ActionSheet {
            // Each call returns a new, empty sheet. The constructor is internal, so outside
            // callers go through create or from.
            return ActionSheet(context)
        }

        public fun from(context: Context): ActionSheet = create(context)
    }
}
