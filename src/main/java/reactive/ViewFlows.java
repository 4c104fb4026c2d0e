package reactive;

import android.view.View;

import kotlin.Unit;

import io.reactivex.rxjava3.core.Observable;

import valuestreams.ValueObservable;

/**
 * Static entry points that wrap a view in an observable stream; each call builds its flow for the
 * given view.
 */
public final class ViewFlows {

    public static final Observable<Unit> layoutChanges(View view) {
        return LayoutChangeFlow.from(view);
    }

    public static final ValueObservable<Boolean> visibilityStates(View view) {
        return VisibilityStateFlow.from(view);
    }

    public static final Observable<ViewEvent> clicks(View view) {
        return ClickFlow.from(view);
    }

    public static final Observable<Unit> dragEvents(View view) {
        return DragEventFlow.from(view);
    }
}
