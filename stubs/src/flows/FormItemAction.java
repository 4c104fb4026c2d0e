// Stand-in for the Helpshift support SDK's form item (FormItemAction).
package flows;

public class FormItemAction extends FormItem {
    public FormItemAction(String title) {
        super(title);
    }
}
