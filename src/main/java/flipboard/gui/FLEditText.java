package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import android.content.res.ColorStateList;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import edittext.EditTextListener;

/**
 * The app's text field: can cap its length and check its text with listeners; the error shown
 * clears as soon as the text becomes valid again.
 */
public class FLEditText extends AppCompatEditText {
    private final List<EditTextListener> listeners = new ArrayList<>();
    private EditTextListener validator;

    public FLEditText(Context context) {
        super(context);
        init();
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getError() != null && check(false)) {
                    setError(null);
                }
            }
        });
    }

    public void addListener(EditTextListener listener) {
        listeners.add(listener);
    }

    /** The listener that decides whether the text is valid, in place of the one set before. */
    public void setValidator(EditTextListener validator) {
        if (this.validator != null) {
            listeners.remove(this.validator);
        }
        this.validator = validator;
        if (validator != null) {
            listeners.add(validator);
        }
    }

    public void setMaxCharacters(int maxCharacters) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharacters)});
    }

    /** Whether every listener accepts the text as final. */
    public boolean isValid() {
        return check(true);
    }

    /** Checks the text again; whether it is valid. */
    public boolean validate() {
        return isValid();
    }

    /** Shows text under the field, in the TextInputLayout that holds it. */
    public void setHelperText(CharSequence text) {
        TextInputLayout layout = findTextInputLayout();
        if (layout != null) {
            layout.setHelperText(text);
        }
    }

    public void setHelperTextColor(int color) {
        TextInputLayout layout = findTextInputLayout();
        if (layout != null) {
            layout.setHelperTextColor(ColorStateList.valueOf(color));
        }
    }

    private TextInputLayout findTextInputLayout() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        return (TextInputLayout) parent;
    }

    private boolean check(boolean strict) {
        CharSequence text = getText() == null ? "" : getText();
        for (EditTextListener listener : listeners) {
            if (!listener.validate(text, strict)) {
                return false;
            }
        }
        return true;
    }
}
