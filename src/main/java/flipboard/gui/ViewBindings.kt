/*
 * Provides two kinds of deferred lookups for views, view holders, activities and contexts. The
 * first kind is Kotlin lazy values that read a color, dimension, integer or string resource on
 * first access. The second is read-only property delegates that find a view by id on first read.
 * Either kind does its work when the property is first read, not when it is declared, and a
 * missing view id throws IllegalStateException naming the id and the property. Most public
 * functions are aliases that forward to a few underlying builders, and the object exposes some of
 * them as Java statics.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Each Lazy resolves the color on its first value read and then returns the cached Int.
 */
fun Context.lazyContextColor(@ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, id) }
fun View.lazyViewColor(@ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }
fun RecyclerView.ViewHolder.lazyViewHolderColor(@ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(itemView.context, id) }

/**
 * getDimensionPixelSize rounds to whole pixels and gives at least one pixel for a nonzero
 * dimension.
 */
fun Context.lazyContextDimenPixels(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }
fun Resources.lazyResourcesDimenPixels(@DimenRes id: Int): Lazy<Int> = lazy { getDimensionPixelSize(id) }
fun View.lazyViewDimenPixels(@DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }
fun RecyclerView.ViewHolder.lazyViewHolderDimenPixels(@DimenRes id: Int): Lazy<Int> = lazy { itemView.resources.getDimensionPixelSize(id) }

fun Context.lazyContextInteger(@IntegerRes id: Int): Lazy<Int> = lazy { resources.getInteger(id) }


fun Context.lazyContextString(@StringRes id: Int): Lazy<String> = lazy { getString(id) }
fun View.lazyViewString(@StringRes id: Int): Lazy<String> = lazy { resources.getString(id) }
fun RecyclerView.ViewHolder.lazyViewHolderString(@StringRes id: Int): Lazy<String> = lazy { itemView.resources.getString(id) }

/**
 * The Nothing return type lets this sit on the right of ?: while the expression keeps the view's
 * type.
 */
private fun failViewNotFound(@IdRes id: Int, desc: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${desc.name}' not found.")

/**
 * Each binder pairs the id with a finder for its owner type; the finder searches the owner on
 * which the property is read.
 */
fun <V : View> Activity.bindActivityView(@IdRes id: Int): ReadOnlyProperty<Activity, V> = createViewLookup<Activity, V>(id, activityFinder(this))
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> = createViewLookup<View, V>(id, viewFinder(this))
fun <V : View> ViewHolder.bindViewHolderView(@IdRes id: Int): ReadOnlyProperty<ViewHolder, V> = createViewLookup<ViewHolder, V>(id, viewHolderFinder(this))

fun <V : View> ViewHolder.bindViewHolderViews(@IdRes vararg ids: Int): ReadOnlyProperty<ViewHolder, List<V>> = createViewsLookup<ViewHolder, V>(ids, viewHolderFinder(this))

private fun activityFinder(activity: Activity) = { target: Activity, id: Int -> target.findViewById<View>(id) }
private fun viewFinder(view: View) = { target: View, id: Int -> target.findViewById<View>(id) }
private fun viewHolderFinder(viewHolder: ViewHolder) = { target: ViewHolder, id: Int -> target.itemView.findViewById<View>(id) }

/**
 * Inside the lambda, this is the owner the delegate is read on, and desc supplies the property
 * name for the error message; the found view is cast to the requested type V.
 */
private fun <T: Any, V : View> createViewLookup(@IdRes id: Int, finder: (T, Int) -> View?) =
        DeferredValue<T, V> { desc: KProperty<*> -> (finder(this, id) ?: failViewNotFound(id, desc)) as V }

/**
 * Looks the ids up in the given order, and the first missing id throws, so the list is produced
 * only when every view is found.
 */
private fun <T: Any, V : View> createViewsLookup(@IdRes ids: IntArray, finder: (T, Int) -> View?) =
        DeferredValue<T, List<V>> { desc: KProperty<*> -> ids.map { (finder(this, it) ?: failViewNotFound(it, desc)) as V } }

/*
 * The same bindings under the names the screens use: bindView in activities and view holders,
 * bindDimen, bindString and bindColor wherever a view, view holder or context is at hand.
 */
fun <V : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, V> = bindActivityView(id)
fun <V : View> ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<ViewHolder, V> = bindViewHolderView(id)
fun <V : View> ViewHolder.bindViews(@IdRes vararg ids: Int): ReadOnlyProperty<ViewHolder, List<V>> = bindViewHolderViews(*ids)

/**
 * Without a distinct JVM name, this function and the View.bindView extension would both compile to
 * a static bindView(View, int) and clash.
 */
@JvmName("bindViewOf")
fun <V : View> bindView(owner: View, @IdRes id: Int): ReadOnlyProperty<View, V> = owner.bindView(id)
fun <V : View> View.bind(@IdRes id: Int): ReadOnlyProperty<View, V> = bindView(id)

fun View.bindDimen(@DimenRes id: Int): Lazy<Int> = lazyViewDimenPixels(id)
fun ViewHolder.bindDimen(@DimenRes id: Int): Lazy<Int> = lazyViewHolderDimenPixels(id)

fun View.bindString(@StringRes id: Int): Lazy<String> = lazyViewString(id)
fun ViewHolder.bindString(@StringRes id: Int): Lazy<String> = lazyViewHolderString(id)
fun Activity.bindString(@StringRes id: Int): Lazy<String> = lazyContextString(id)

fun View.bindColor(@ColorRes id: Int): Lazy<Int> = lazyViewColor(id)

/** The bindings for callers that name their owner explicitly. */
object ViewBindings {
    // @JvmStatic lets Java call these as ViewBindings methods without going through INSTANCE; the
    // same-named overloads differ only by owner type.
    @JvmStatic
    fun <V : View> bindView(view: View, @IdRes id: Int): ReadOnlyProperty<View, V> = view.bindView(id)

    @JvmStatic
    fun <V : View> bindView(activity: Activity, @IdRes id: Int): ReadOnlyProperty<Activity, V> = activity.bindActivityView(id)

    @JvmStatic
    fun <V : View> bind(activity: Activity, @IdRes id: Int): ReadOnlyProperty<Activity, V> = activity.bindActivityView(id)

    @JvmStatic
    fun bindColor(context: Context, @ColorRes id: Int): Lazy<Int> = context.lazyContextColor(id)

    @JvmStatic
    fun bindDimen(view: View, @DimenRes id: Int): Lazy<Int> = view.lazyViewDimenPixels(id)

    @JvmStatic
    fun lazyDimen(context: Context, @DimenRes id: Int): Lazy<Int> = context.lazyContextDimenPixels(id)

    @JvmStatic
    fun lazyDimen(view: View, @DimenRes id: Int): Lazy<Int> = view.lazyViewDimenPixels(id)
}

fun <V : View> ViewHolder.bind(@IdRes id: Int): ReadOnlyProperty<ViewHolder, V> = bindViewHolderView(id)
fun <V : View> View.id(@IdRes id: Int): ReadOnlyProperty<View, V> = bindView(id)

fun View.lazyString(@StringRes id: Int): Lazy<String> = lazyViewString(id)
fun View.bindStringLazy(@StringRes id: Int): Lazy<String> = lazyViewString(id)
fun View.lazyDimen(@DimenRes id: Int): Lazy<Int> = lazyViewDimenPixels(id)
fun ViewHolder.lazyDimen(@DimenRes id: Int): Lazy<Int> = lazyViewHolderDimenPixels(id)
fun View.lazyColor(@ColorRes id: Int): Lazy<Int> = lazyViewColor(id)
fun ViewHolder.lazyColor(@ColorRes id: Int): Lazy<Int> = lazyViewHolderColor(id)
fun Context.bindIntegerRes(@IntegerRes id: Int): Lazy<Int> = lazyContextInteger(id)
/**
 * For code that holds only Resources; the dimension is still read on first access.
 */
fun createDimenLazy(resources: Resources, @DimenRes id: Int): Lazy<Int> = resources.lazyResourcesDimenPixels(id)
