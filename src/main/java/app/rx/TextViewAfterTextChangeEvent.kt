package app.rx

import android.text.Editable
import android.widget.TextView

/**
 * editable is nullable because Q0 reads view.editableText, which is null for non-editable views.
 */
data class TextViewAfterTextChangeEvent(val view: TextView, val editable: Editable?)
