package flipboard.gui;

/** What the app's text views have in common. */
public interface FLTextIntf {

    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
