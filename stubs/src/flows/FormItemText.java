// Stand-in for the Helpshift support SDK's form item (FormItemText).
package flows;

public class FormItemText extends FormItem {
    public FormItemText(String title) {
        super(title);
    }
}
