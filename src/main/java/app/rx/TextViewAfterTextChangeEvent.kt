package app.rx

import android.text.Editable
import android.widget.TextView

/**
 * editable is nullable because initialValue reads view.editableText, which is null for non-editable views.
 */
data class TextViewAfterTextChangeEvent(val view: TextView, val editable: Editable?)
