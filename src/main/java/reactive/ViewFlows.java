/*
 * Adapts RxBinding view observables for callers that want Kotlin Unit events or booleans from
 * plain Android views. Layout changes and clicks pass straight through, and drag events are
 * reduced to Unit. Visibility is derived by re-reading getVisibility at each layout.
 */
package reactive;

import android.view.View;

import kotlin.Unit;

import com.jakewharton.rxbinding4.InitialValueObservable;
import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

public final class ViewFlows {

    public static final Observable<Unit> layoutChanges(View view) {
        return RxView.layoutChanges(view);
    }

    /** Whether the view is VISIBLE: the current state first, then each change seen at a layout. */
    public static final InitialValueObservable<Boolean> visibilityStates(final View view) {
        return new InitialValueObservable<Boolean>() {
            @Override
            protected Boolean getInitialValue() {
                return view.getVisibility() == View.VISIBLE;
            }

            @Override
            protected void subscribeListener(Observer<? super Boolean> observer) {
                // Seeds the stream with the current value so distinctUntilChanged compares against
                // it, then skips that seed because InitialValueObservable emits the initial value
                // itself. For example, visible followed by several layouts while still visible and
                // then one while gone yields only false here.
                RxView.layoutChanges(view)
                        .map(unit -> view.getVisibility() == View.VISIBLE)
                        .startWithItem(getInitialValue())
                        .distinctUntilChanged()
                        .skip(1)
                        .subscribe(observer);
            }
        };
    }

    public static final Observable<Unit> clicks(View view) {
        return RxView.clicks(view);
    }

    public static final Observable<Unit> dragEvents(View view) {
        return RxView.drags(view).map(event -> Unit.INSTANCE);
    }
}
