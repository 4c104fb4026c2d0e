package reactive

import io.reactivex.rxjava3.core.Observer

/** Told of the sections once a refresh of them has finished. */
typealias SectionsObserver<T> = Observer<T>
