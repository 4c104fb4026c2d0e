/*
 * Extensions that apply an ActivityTransformers transformer to an Observable through compose, for
 * a view or a FlipboardActivity, and that find the FlipboardActivity of a view.
 */
package actions

import android.view.View
import app.common.ViewUtils
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import rx.ActivityTransformers

fun <T : Any> Observable<T>.bindTo(bindable: View): Observable<T> = compose(ActivityTransformers.forView(bindable))

fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> = compose(ActivityTransformers.forActivity(bindable))

/** [bindToActivity] under the name the view form has. */
fun <T : Any> Observable<T>.bindTo(bindable: FlipboardActivity): Observable<T> = bindToActivity(bindable)

/**
 * With a null activity the observable is returned unchanged.
 */
fun <T : Any> Observable<T>.bindToActivityIfNotNull(activity: FlipboardActivity?): Observable<T> = activity?.let { bindToActivity(it) }
        ?: this

/**
 * The cast throws if the found activity is not a FlipboardActivity.
 */
fun View.getActivity(): FlipboardActivity = ViewUtils.findActivity(context) as FlipboardActivity

/** [getActivity] as a property, for callers that read `view.activity`. */
val View.activity: FlipboardActivity
    /**
     * JvmName avoids a clash with getActivity() on the JVM.
     */
    @JvmName("activityOf") get() = getActivity()
