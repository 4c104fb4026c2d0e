package app.rx;

import android.widget.TextView;

import io.reactivex.rxjava3.core.Observable;

/**
 * Static factories for event streams from a TextView.
 */
final public class TextViewObservables {
  public static final Observable<EditorActionEvent> editorActions(
    final TextView view) {
    return EditorActionEventSource.create(view);
  }

  public static final Observable<CharSequence> textChanges(
    final TextView view) {
    return TextChangeSource.create(view);
  }
}
