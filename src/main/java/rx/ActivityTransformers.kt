package rx

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.core.SingleTransformer

/**
 * Binds a stream to what shows its results: the stream ends when the view is detached from its
 * window, or when the activity or fragment is destroyed, so nothing is delivered to it afterwards.
 */
object ActivityTransformers {
    @JvmStatic
    fun <T : Any> forView(view: View): BindTransformer<T> = BindTransformer(detaches(view))

    @JvmStatic
    fun <T : Any> bindToView(view: View): BindTransformer<T> = forView(view)

    @JvmStatic
    fun <T : Any> bindToLifecycle(view: View): BindTransformer<T> = forView(view)

    @JvmStatic
    fun <T : Any> bindToLifecycle(owner: LifecycleOwner): BindTransformer<T> = forActivity(owner)

    @JvmStatic
    fun <T : Any> forActivity(owner: LifecycleOwner): BindTransformer<T> = BindTransformer(destroys(owner))

    @JvmStatic
    fun <T : Any> bindToActivity(owner: LifecycleOwner): BindTransformer<T> = forActivity(owner)

    @JvmStatic
    fun <T : Any> bindTo(owner: LifecycleOwner): BindTransformer<T> = forActivity(owner)

    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): BindTransformer<T> = forActivity(owner)

    @JvmStatic
    fun <T : Any> from(owner: LifecycleOwner): BindTransformer<T> = forActivity(owner)

    private fun detaches(view: View): Observable<Any> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                emitter.onNext(v)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }

    private fun destroys(owner: LifecycleOwner): Observable<Any> = Observable.create<Any> { emitter ->
        val lifecycle = owner.lifecycle
        // Already destroyed: nothing more would be dispatched, so the stream ends at once.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(owner)
            return@create
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(owner)
        }
        lifecycle.addObserver(observer)
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread()) // lifecycles are main-thread only

    /**
     * Ends an Observable or Maybe quietly at the first signal of [until]; a Single, which must
     * give a value, ends with a CancellationException instead.
     */
    class BindTransformer<T : Any>(private val until: Observable<Any>) :
        ObservableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.takeUntil(until)

        override fun apply(upstream: Single<T>): SingleSource<T> = upstream.takeUntil(until.firstOrError())

        override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(until.firstElement())
    }
}
