/*
 * Builds a PIN screen in code: a masked numeric field and an OK button in a vertical layout.
 * Tapping OK passes the typed text to the shared manager's isValidPin. A match sets RESULT_OK on
 * the host activity and finishes it; otherwise the field is cleared for another try.
 */
package flipboard.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.ui.BaseFragment;
import flipboard.service.FlipboardManager;

/**
 * Asks for a PIN and checks it against the config's accepted PINs; a valid PIN ends the screen
 * with RESULT_OK.
 */
public class PinValidatorFragment extends BaseFragment {

    public static PinValidatorFragment newInstance() {
        return new PinValidatorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText pinInput = new EditText(inflater.getContext());
        // The number class with the password variation gives a digits keyboard and hides the typed
        // characters.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button okButton = new Button(inflater.getContext());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            if (FlipboardManager.getSharedInstance().isValidPin(pinInput.getText().toString())) {
                // requireActivity throws if the fragment is no longer attached when the button is
                // tapped.
                Activity activity = requireActivity();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                pinInput.setText("");
                pinInput.setError("");
            }
        });
        layout.addView(pinInput);
        layout.addView(okButton);
        return layout;
    }
}
