package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * For flatMap: emits the elements of each list one by one.
 */
class ListFlattener<T : Any> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
