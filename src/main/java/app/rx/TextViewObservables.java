package app.rx;

import android.widget.TextView;

import streams.EventStream;

/**
 * Static factories for event streams from a TextView.
 */
final public class TextViewObservables {
  public static final EventStream<EditorActionEvent> editorActions(
    final TextView view) {
    return EditorActionEventSource.create(view);
  }

  public static final EventStream<CharSequence> textChanges(
    final TextView view) {
    return TextChangeSource.create(view);
  }
}
