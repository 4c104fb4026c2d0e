// Stand-in for the Helpshift support SDK's form item: one row of a form; perform() runs it and tells the listener.
package flows;

import presenters.DynamicFormListener;

public class FormItem {
    public final String title;
    private DynamicFormListener listener;

    public FormItem(String title) {
        this.title = title;
    }

    public void setListener(DynamicFormListener listener) {
        this.listener = listener;
    }

    public void perform() {
        if (listener != null) {
            listener.onItemDone(this);
        }
    }
}
