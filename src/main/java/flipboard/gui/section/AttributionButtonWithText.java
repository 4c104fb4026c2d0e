package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import res.R;
import app.common.AndroidExtensionsKt;

/**
 * A like, comment or share button of a commentary row: it shows the action's word and count and
 * marks the like button selected when the user has liked the item.
 */
public class AttributionButtonWithText extends FLTextView {

    public enum ActionType {
        like, comment, share
    }

    private ActionType actionType;
    private String word = "";

    public AttributionButtonWithText(Context context) {
        super(context);
    }

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the action this button stands for, whether it is on (liked) and whether it is drawn on
     * a dark background.
     */
    public void configure(ConfigService service, ActionType type, boolean on, boolean inverted) {
        this.actionType = type;
        setSelected(on);
        setContentDescription(type.name());
        Context context = getContext();
        word = context.getString(type == ActionType.like ? R.string.like : type == ActionType.comment ? R.string.comments : R.string.share);
        setText(word);
        setTextColor(inverted ? AndroidExtensionsKt.getColorCompat(context, android.R.color.white)
                : AndroidExtensionsKt.getThemeValue(context, R.attr.textColorStandard));
    }

    public ActionType getActionType() {
        return actionType;
    }

    /** Shows the word and the count; no count is shown for zero. */
    public void setNumber(int number) {
        setText(number > 0 ? word + " " + number : word);
    }
}
