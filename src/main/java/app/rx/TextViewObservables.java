/*
 * Thin static wrappers that expose a TextView's editor actions and text changes as RxJava
 * Observables through RxBinding.
 */
package app.rx;

import android.widget.TextView;

import com.jakewharton.rxbinding4.widget.RxTextView;
import com.jakewharton.rxbinding4.widget.TextViewEditorActionEvent;

import io.reactivex.rxjava3.core.Observable;

final public class TextViewObservables {
  public static final Observable<TextViewEditorActionEvent> editorActions(
    final TextView view) {
    return RxTextView.editorActionEvents(view);
  }

  /**
   * RxBinding emits the current text on subscribe, before any change.
   */
  public static final Observable<CharSequence> textChanges(
    final TextView view) {
    return RxTextView.textChanges(view);
  }
}
