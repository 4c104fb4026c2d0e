package actions

import android.view.View
import common.findActivityContext
import flipboard.activities.FlipboardActivity
import jk.m_2
import lifecycle.ActivityTransformers

fun <T> m_2<T>.bindTo(bindable: View): m_2<T> = i(ActivityTransformers.forView(bindable))

fun <T> m_2<T>.bindToActivity(bindable: FlipboardActivity): m_2<T> = i(ActivityTransformers.forActivity(bindable))

/**
 * With a null activity the receiver is returned unchanged.
 */
fun <T> m_2<T>.bindToActivityIfNotNull(activity: FlipboardActivity?): m_2<T> = activity?.let { bindToActivity(it) }
        ?: this

/**
 * Throws ClassCastException when the view's context does not resolve to a FlipboardActivity.
 */
fun View.getActivity(): FlipboardActivity = context.findActivityContext() as FlipboardActivity
